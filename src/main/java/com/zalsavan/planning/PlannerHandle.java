package com.zalsavan.planning;

import java.util.List;
import java.util.Map;

/**
 * View of an agent's goal planner.
 */
public interface PlannerHandle {

    /**
     * @return the goals the planner knows
     */
    List<String> getRegisteredGoals();

    /**
     * @return the registered goals that the given world state does not satisfy
     */
    List<String> getUnsatisfiedGoals(Map<String, Object> state);
}
