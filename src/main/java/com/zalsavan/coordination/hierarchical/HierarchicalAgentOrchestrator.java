/*
 * Runs a goal through three rounds of agent chat. The strategic agent's reply is parsed into
 * sub-goals. Each sub-goal goes to the tactical agent, whose reply is parsed into operations. The
 * operations then run on pool workers, or on the tactical agent, either at the same time on
 * virtual threads or one by one. Every task lives in a shared concurrent registry keyed by task
 * id, and since tasks are immutable records each state change replaces the entry. The returned
 * task tree is rebuilt from that registry by following subtask ids down from the root.
 */
package com.zalsavan.coordination.hierarchical;

import com.zalsavan.agents.Agent;
import com.zalsavan.coordination.WorkerPool;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates hierarchical execution across strategic, tactical, and operational levels.
 *
 * <p>Implements a three-tier agent hierarchy:
 * <ol>
 *   <li><strong>Strategic:</strong> High-level goal decomposition and planning</li>
 *   <li><strong>Tactical:</strong> Break plans into actionable sub-tasks</li>
 *   <li><strong>Operational:</strong> Execute specific tasks</li>
 * </ol>
 *
 * <p><strong>Usage Example:</strong>
 * <pre>{@code
 * HierarchicalAgentOrchestrator orchestrator = HierarchicalAgentOrchestrator.builder()
 *     .strategicAgent(claudeAgent)
 *     .tacticalAgent(openaiAgent)
 *     .operationalAgents(List.of(geminiAgent1, geminiAgent2, geminiAgent3))
 *     .timeout(Duration.ofMinutes(30))
 *     .build();
 *
 * HierarchicalResult result = orchestrator.execute(
 *     "Refactor authentication module for security and performance"
 * );
 * }</pre>
 */
public class HierarchicalAgentOrchestrator {

    private static final Logger log = LoggerFactory.getLogger(HierarchicalAgentOrchestrator.class);

    private final Agent strategicAgent;
    private final Agent tacticalAgent;
    private final WorkerPool operationalPool;
    private final ExecutorService executor;
    /**
     * Kept from the builder (30 minutes by default); bounds the wait for parallel operations.
     */
    private final Duration timeout;
    /**
     * Number of extra attempts after the first chat call, so the default of 2 allows up to three
     * calls per operation.
     */
    private final int maxRetries;
    private final boolean parallelOperations;
    /**
     * Shared by all execute calls on this instance; each run removes its own tasks when it ends.
     */
    private final Map<String, HierarchicalTask> taskRegistry;

    private HierarchicalAgentOrchestrator(Builder builder) {
        this.strategicAgent = Objects.requireNonNull(builder.strategicAgent, "strategicAgent");
        // With no tactical agent set, the strategic agent answers both planning rounds, so a
        // single agent can drive the whole hierarchy.
        this.tacticalAgent = builder.tacticalAgent != null ? builder.tacticalAgent : builder.strategicAgent;
        // May be null; then operations run sequentially and selectOperationalAgent falls back to
        // the tactical agent.
        this.operationalPool = builder.operationalPool;
        // Each parallel operation gets its own virtual thread, so the number of concurrent chats
        // equals the number of operations rather than the pool size.
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        this.timeout = builder.timeout;
        this.maxRetries = builder.maxRetries;
        this.parallelOperations = builder.parallelOperations;
        this.taskRegistry = new ConcurrentHashMap<>();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Executes a high-level goal through hierarchical decomposition.
     *
     * @param goal the high-level goal to achieve
     * @return hierarchical execution result
     */
    public HierarchicalResult execute(String goal) {
        // The empty immutable map is safe here because child tasks copy the context into a new
        // HashMap before adding to it.
        return execute(goal, Map.of());
    }

    /**
     * Executes a high-level goal through hierarchical decomposition with context.
     *
     * @param goal the high-level goal to achieve
     * @param context initial context for all levels
     * @return hierarchical execution result
     */
    public HierarchicalResult execute(String goal, Map<String, Object> context) {
        Instant startTime = Instant.now();
        log.info("Starting hierarchical execution: {}", goal);

        // Create root strategic task
        HierarchicalTask rootTask = HierarchicalTask.strategic(goal, context);
        // Registered before any agent call so buildTaskTree can later find the root by id.
        taskRegistry.put(rootTask.taskId(), rootTask);

        try {
            // Level 1: Strategic Planning
            log.info("[STRATEGIC] Decomposing goal...");
            List<HierarchicalTask> tacticalTasks = executeStrategicPhase(rootTask);

            // Level 2: Tactical Planning
            log.info("[TACTICAL] Planning {} sub-tasks...", tacticalTasks.size());
            List<HierarchicalTask> operationalTasks = new ArrayList<>();
            // Tactical planning is sequential, one chat per sub-goal, and the operational list
            // keeps sub-goal order; for example, 3 sub-goals of 4 operations each give 12
            // operational tasks.
            for (HierarchicalTask tacticalTask : tacticalTasks) {
                List<HierarchicalTask> ops = executeTacticalPhase(tacticalTask);
                operationalTasks.addAll(ops);
            }

            // Level 3: Operational Execution
            log.info("[OPERATIONAL] Executing {} operations...", operationalTasks.size());
            // An operation that runs out of retries comes back with FAILED status instead of
            // throwing, so it shows in the aggregated text while the overall status below stays
            // SUCCESS.
            List<HierarchicalTask> completedTasks = executeOperationalPhase(operationalTasks);

            // Aggregate results
            String finalResult = aggregateResults(completedTasks);

            Duration duration = Duration.between(startTime, Instant.now());
            log.info("Hierarchical execution completed in {}ms", duration.toMillis());

            // The tree is read from the registry, so it shows the latest replaced version of every
            // task, including results and final statuses.
            return new HierarchicalResult(
                rootTask.taskId(),
                finalResult,
                HierarchicalResult.Status.SUCCESS,
                tacticalTasks.size(),
                operationalTasks.size(),
                duration,
                buildTaskTree(rootTask.taskId())
            );

        } catch (Exception e) {
            log.error("Hierarchical execution failed", e);
            // Counts are reported as zero and the tree as empty even if some tasks were already
            // created and registered before the exception.
            Duration duration = Duration.between(startTime, Instant.now());
            return new HierarchicalResult(
                rootTask.taskId(),
                "Error: " + e.getMessage(),
                HierarchicalResult.Status.FAILED,
                0,
                0,
                duration,
                Map.of()
            );
        } finally {
            // The task tree above was the last reader of this run's entries
            removeTaskTree(rootTask.taskId());
        }
    }

    private void removeTaskTree(String taskId) {
        HierarchicalTask task = taskRegistry.remove(taskId);
        if (task != null) task.subtaskIds().forEach(this::removeTaskTree);
    }

    /**
     * Phase 1: Strategic decomposition of high-level goal.
     */
    private List<HierarchicalTask> executeStrategicPhase(HierarchicalTask rootTask) {
        String prompt = buildStrategicPrompt(rootTask);
        String response = strategicAgent.chat(prompt);

        // Parse response into tactical sub-tasks
        List<String> subGoals = parseSubGoals(response);

        List<HierarchicalTask> tacticalTasks = new ArrayList<>();
        for (String subGoal : subGoals) {
            // Each tactical task inherits the root context and also carries the raw strategic
            // reply under "strategicResponse".
            HierarchicalTask tacticalTask = rootTask.createTacticalSubtask(
                subGoal,
                Map.of("strategicResponse", response)
            );
            tacticalTasks.add(tacticalTask);
            taskRegistry.put(tacticalTask.taskId(), tacticalTask);
        }

        // Update root with subtask IDs
        List<String> subtaskIds = tacticalTasks.stream()
            .map(HierarchicalTask::taskId)
            .toList();
        // Only the registry copy gains the subtask ids; the rootTask variable held by execute
        // keeps an empty list, which is why buildTaskTree looks the root up by id.
        taskRegistry.put(rootTask.taskId(), rootTask.withSubtasks(subtaskIds));

        return tacticalTasks;
    }

    /**
     * Phase 2: Tactical breakdown of sub-goal.
     */
    private List<HierarchicalTask> executeTacticalPhase(HierarchicalTask tacticalTask) {
        String prompt = buildTacticalPrompt(tacticalTask);
        String response = tacticalAgent.chat(prompt);

        // Parse response into operational tasks
        List<String> operations = parseOperations(response);

        List<HierarchicalTask> operationalTasks = new ArrayList<>();
        for (String operation : operations) {
            // The operational context is the tactical task's context (root context plus
            // strategicResponse) with the tactical reply added under "tacticalResponse".
            HierarchicalTask opTask = tacticalTask.createOperationalSubtask(
                operation,
                Map.of("tacticalResponse", response)
            );
            operationalTasks.add(opTask);
            taskRegistry.put(opTask.taskId(), opTask);
        }

        // Update tactical task with subtask IDs
        List<String> subtaskIds = operationalTasks.stream()
            .map(HierarchicalTask::taskId)
            .toList();
        taskRegistry.put(tacticalTask.taskId(), tacticalTask.withSubtasks(subtaskIds));

        return operationalTasks;
    }

    /**
     * Phase 3: Execute operational tasks using worker pool.
     */
    private List<HierarchicalTask> executeOperationalPhase(List<HierarchicalTask> operationalTasks) {
        // Parallel mode needs both the flag and a pool; a null pool forces sequential execution
        // even when the flag is true.
        if (parallelOperations && operationalPool != null) {
            return executeOperationsInParallel(operationalTasks);
        } else {
            return executeOperationsSequentially(operationalTasks);
        }
    }

    /**
     * Execute operations in parallel using worker pool.
     */
    private List<HierarchicalTask> executeOperationsInParallel(List<HierarchicalTask> tasks) {
        // All futures are started before any join, so operations overlap. Joining in list order
        // makes the output order match the input order. Operations still running after the timeout
        // fail the run through execute's catch.
        List<CompletableFuture<HierarchicalTask>> futures = tasks.stream()
            .map(task -> CompletableFuture.supplyAsync(
                () -> executeOperation(task),
                executor
            ))
            .toList();
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
            .orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS).join();

        return futures.stream()
            .map(CompletableFuture::join)
            .toList();
    }

    /**
     * Execute operations sequentially.
     */
    private List<HierarchicalTask> executeOperationsSequentially(List<HierarchicalTask> tasks) {
        List<HierarchicalTask> results = new ArrayList<>();
        for (HierarchicalTask task : tasks) {
            results.add(executeOperation(task));
        }
        return results;
    }

    /**
     * Execute a single operational task.
     */
    private HierarchicalTask executeOperation(HierarchicalTask task) {
        // Update task status; replace, not put, so an operation that outlasts its run's timeout
        // does not re-add entries the run has removed
        taskRegistry.replace(task.taskId(), task.withStatus(HierarchicalTask.TaskStatus.IN_PROGRESS));

        // Chosen once per operation, so every retry goes to the same worker.
        Agent worker = startOperation(task);
        String prompt = buildOperationalPrompt(task);

        // With maxRetries = 2, attempts 0, 1 and 2 run; if the third also throws, attempt equals
        // maxRetries and the task is returned as FAILED.
        int attempt = 0;
        while (attempt <= maxRetries) {
            try {
                String response = worker.chat(prompt);
                // Built from the original task, not the IN_PROGRESS copy; withResult sets
                // COMPLETED and the completion time either way.
                HierarchicalTask completed = task.withResult(response);
                taskRegistry.replace(task.taskId(), completed);
                finishOperation(worker, task);
                return completed;

            } catch (Exception e) {
                log.warn("Operation failed (attempt {}): {}", attempt + 1, e.getMessage());
                if (attempt == maxRetries) {
                    // A failed task keeps a null result, so aggregateResults and buildTaskNode
                    // omit its result line or field.
                    HierarchicalTask failed = task.withStatus(HierarchicalTask.TaskStatus.FAILED);
                    taskRegistry.replace(task.taskId(), failed);
                    finishOperation(worker, task);
                    return failed;
                }
                attempt++;
            }
        }

        // Reached only when maxRetries is negative, since then the loop body never runs; this
        // FAILED copy is not written to the registry, which keeps the IN_PROGRESS entry.
        finishOperation(worker, task);
        return task.withStatus(HierarchicalTask.TaskStatus.FAILED);
    }

    /**
     * Picks the operation's worker and reports it busy to the pool in one step, so
     * operations running in parallel spread over the least-loaded workers.
     */
    private synchronized Agent startOperation(HierarchicalTask task) {
        Agent worker = selectOperationalAgent();
        if (operationalPool != null) operationalPool.taskStarted(worker.id(), task.taskId());
        return worker;
    }

    private void finishOperation(Agent worker, HierarchicalTask task) {
        if (operationalPool != null) operationalPool.taskCompleted(worker.id(), task.taskId());
    }

    /**
     * Select operational agent from pool.
     */
    private Agent selectOperationalAgent() {
        // An empty or missing pool means operations use the tactical agent, which may itself be
        // the strategic agent.
        if (operationalPool == null || operationalPool.isEmpty()) {
            return tacticalAgent; // Fallback to tactical agent
        }

        Agent worker = operationalPool.getLeastLoadedWorker();
        return worker != null ? worker : tacticalAgent;
    }

    // Prompt builders
    private String buildStrategicPrompt(HierarchicalTask task) {
        // The context map is inserted with its toString form. The "- " prefix requested here is
        // the format parseListResponse reads first.
        return String.format("""
                You are a strategic planner. Decompose the following high-level goal into 2-5 major sub-goals.

                GOAL: %s

                CONTEXT: %s

                List each sub-goal on a new line, prefixed with "- ".
                Focus on the major components needed to achieve this goal.
                """,
            task.description(),
            task.context()
        );
    }

    private String buildTacticalPrompt(HierarchicalTask task) {
        return String.format("""
                You are a tactical coordinator. Break down this sub-goal into specific actionable tasks.

                SUB-GOAL: %s

                CONTEXT: %s

                List each task on a new line, prefixed with "- ".
                Tasks should be concrete and executable.
                """,
            task.description(),
            task.context()
        );
    }

    private String buildOperationalPrompt(HierarchicalTask task) {
        return String.format("""
                Execute the following task and provide the result.

                TASK: %s

                CONTEXT: %s

                Provide a clear, actionable response.
                """,
            task.description(),
            task.context()
        );
    }

    // Response parsers
    private List<String> parseSubGoals(String response) {
        // Sub-goals and operations share one parser, so both prompts must yield the same list
        // format.
        return parseListResponse(response);
    }

    private List<String> parseOperations(String response) {
        return parseListResponse(response);
    }

    private List<String> parseListResponse(String response) {
        List<String> items = new ArrayList<>();
        // Trimming each line below also strips a trailing carriage return left by splitting on
        // newline only.
        String[] lines = response.split("\n");

        for (String line : lines) {
            line = line.trim();
            // substring(2) drops the two-character marker, so "- Add tests" becomes "Add tests".
            if (line.startsWith("- ") || line.startsWith("* ")) {
                items.add(line.substring(2).trim());
            } else if (line.matches("^\\d+\\..*")) {
                items.add(line.replaceFirst("^\\d+\\.\\s*", "").trim());
            }
        }

        // Fallback if no structured format found
        if (items.isEmpty() && !response.isBlank()) {
            items.add(response.trim());
        }

        return items;
    }

    // Aggregation
    private String aggregateResults(List<HierarchicalTask> completedTasks) {
        // Writes one block per operational task in execution order; only operational tasks appear,
        // not strategic or tactical ones.
        StringBuilder sb = new StringBuilder();
        sb.append("=== Execution Results ===\n\n");

        for (HierarchicalTask task : completedTasks) {
            sb.append("Task: ").append(task.description()).append("\n");
            sb.append("Status: ").append(task.status()).append("\n");
            if (task.result() != null) {
                sb.append("Result: ").append(task.result()).append("\n");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    private Map<String, Object> buildTaskTree(String rootTaskId) {
        // Fetching the root by id gives the version that holds its subtask ids.
        HierarchicalTask root = taskRegistry.get(rootTaskId);
        if (root == null) return Map.of();

        return buildTaskNode(root);
    }

    private Map<String, Object> buildTaskNode(HierarchicalTask task) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("taskId", task.taskId());
        node.put("level", task.level().getName());
        node.put("description", task.description());
        node.put("status", task.status().name());
        if (task.result() != null) {
            node.put("result", task.result());
        }

        // Recursion follows subtask ids at most three levels deep. Ids with no registry entry are
        // skipped rather than failing.
        if (!task.subtaskIds().isEmpty()) {
            List<Map<String, Object>> children = task.subtaskIds().stream()
                .map(taskRegistry::get)
                .filter(Objects::nonNull)
                .map(this::buildTaskNode)
                .toList();
            node.put("subtasks", children);
        }

        return node;
    }

    /**
     * Defaults are a 30-minute timeout, 2 retries and parallel operations on; the tactical agent
     * and the pool are optional.
     */
    public static final class Builder {
        private Agent strategicAgent;
        private Agent tacticalAgent;
        private WorkerPool operationalPool;
        private Duration timeout = Duration.ofMinutes(30);
        private int maxRetries = 2;
        private boolean parallelOperations = true;

        private Builder() {}

        public Builder strategicAgent(Agent agent) {
            this.strategicAgent = agent;
            return this;
        }

        public Builder tacticalAgent(Agent agent) {
            this.tacticalAgent = agent;
            return this;
        }

        public Builder operationalAgents(WorkerPool pool) {
            this.operationalPool = pool;
            return this;
        }

        public Builder operationalAgents(List<Agent> agents) {
            // Each call builds a new pool named "operational" and replaces any pool set earlier by
            // either operationalAgents overload.
            this.operationalPool = new WorkerPool("operational");
            agents.forEach(agent -> operationalPool.addWorker(agent));
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder maxRetries(int retries) {
            this.maxRetries = retries;
            return this;
        }

        public Builder parallelOperations(boolean parallel) {
            this.parallelOperations = parallel;
            return this;
        }

        /**
         * Throws NullPointerException with message "strategicAgent" when no strategic agent was
         * set.
         */
        public HierarchicalAgentOrchestrator build() {
            return new HierarchicalAgentOrchestrator(this);
        }
    }
}
