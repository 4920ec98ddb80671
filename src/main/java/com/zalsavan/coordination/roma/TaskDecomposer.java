package com.zalsavan.coordination.roma;

import java.util.List;

/**
 * Strategy for splitting a task into sub-tasks.
 *
 * <p>Part of the ROMA pattern.
 *
 * @see RecursiveTaskSolver
 */
@FunctionalInterface
public interface TaskDecomposer {

    /**
     * Split a task into sub-tasks.
     *
     * @param task the task description
     * @param depth the current recursion depth
     * @return the sub-tasks; an empty list means the task is solved directly
     */
    List<String> decompose(String task, int depth);
}
