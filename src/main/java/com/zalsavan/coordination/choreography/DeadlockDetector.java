package com.zalsavan.coordination.choreography;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds interactions of a {@link ChoreographySpec} that wait on one another forever.
 * <p>
 * An interaction waits for its trigger event; interaction A feeds interaction B when
 * A's emitted event is B's trigger. Interactions that can ever run are those reachable
 * from the initial events. A cycle of feeding among interactions that can never run is
 * a deadlock: each waits for an event only another member of the cycle would emit, so
 * the choreography waits until its timeout. A cycle that the initial events reach is
 * not a deadlock (it loops; see {@link LivelockDetector}).
 */
public final class DeadlockDetector {

    /**
     * Result of a deadlock check.
     *
     * @param cycles each deadlocked cycle, as interaction ids in feeding order
     */
    public record Result(List<List<String>> cycles) {
        public Result {
            cycles = List.copyOf(cycles);
        }

        /** @return true if any deadlocked cycle was found */
        public boolean hasDeadlock() {
            return !cycles.isEmpty();
        }
    }

    private DeadlockDetector() {
    }

    /**
     * Checks a specification for deadlocked cycles.
     *
     * @param spec the choreography to check
     * @return the cycles found (empty when none)
     */
    public static Result detect(ChoreographySpec spec) {
        List<ChoreographySpec.Interaction> interactions = spec.interactions();

        // Interactions the initial events can reach, following emitted events.
        Set<String> emitted = new HashSet<>(spec.initialEvents());
        Set<ChoreographySpec.Interaction> reachable = new HashSet<>();
        Deque<String> pending = new ArrayDeque<>(emitted);
        while (!pending.isEmpty()) {
            for (var i : spec.triggeredBy(pending.poll())) {
                if (reachable.add(i) && i.emitEvent() != null && emitted.add(i.emitEvent())) {
                    pending.add(i.emitEvent());
                }
            }
        }

        // Cycles among the others: depth-first search, one cycle per edge back onto the path.
        List<List<String>> cycles = new ArrayList<>();
        Set<ChoreographySpec.Interaction> visited = new HashSet<>(reachable);
        for (var start : interactions) {
            if (!visited.contains(start)) {
                search(spec, start, new ArrayList<>(), visited, cycles);
            }
        }
        return new Result(cycles);
    }

    private static void search(ChoreographySpec spec, ChoreographySpec.Interaction current,
                               List<ChoreographySpec.Interaction> path,
                               Set<ChoreographySpec.Interaction> visited, List<List<String>> cycles) {
        visited.add(current);
        path.add(current);
        List<ChoreographySpec.Interaction> next = current.emitEvent() == null
                ? List.of() : spec.triggeredBy(current.emitEvent());
        for (var fed : next) {
            int onPath = path.indexOf(fed);
            if (onPath >= 0) {
                cycles.add(path.subList(onPath, path.size()).stream()
                        .map(ChoreographySpec.Interaction::id).toList());
            } else if (!visited.contains(fed)) {
                search(spec, fed, path, visited, cycles);
            }
        }
        path.remove(path.size() - 1);
    }
}
