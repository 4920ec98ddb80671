/*
 * Runs messages through an agent under a lifecycle state held in an atomic reference, checking the
 * quota before each call and adding estimated token counts after it. A successful call may trigger
 * an automatic checkpoint through the optional checkpointer, and every lifecycle change is
 * reported to listeners. Threads form a tree: createChild links a new thread to this one, and
 * cancel walks down through every non-terminal child. Callers create a thread with a factory
 * method, then call execute repeatedly and use pause, resume, cancel or complete to drive the
 * state. restore reloads only the local state map, not the usage counters or the lifecycle state.
 */
package com.zalsavan.thread;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.agents.Agent;
import com.zalsavan.state.Checkpointer;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core class representing an independent AI agent execution thread.
 * 
 * <p>AgentThread provides:</p>
 * <ul>
 *   <li>Independent execution context with resource quotas</li>
 *   <li>State management (pause/resume/cancel)</li>
 *   <li>Checkpoint and recovery support</li>
 *   <li>Parent-child hierarchy for complex workflows</li>
 *   <li>Resource tracking and quota enforcement</li>
 * </ul>
 */
public class AgentThread {
    private static final Logger logger = LoggerFactory.getLogger(AgentThread.class);
    
    private final String threadId;
    private final ThreadSpec config;
    /**
     * Totals are checked only before a call, so one call can push them past a limit; the next call
     * is then refused.
     */
    private final ThreadUsage usage;
    /**
     * Held atomically so execute can move CREATED or PAUSED to RUNNING with compare-and-set; the
     * other transitions overwrite it with set.
     */
    private final AtomicReference<ThreadState> state;
    private final Instant createdAt;
    /**
     * Copy-on-write lists let cancel and getActiveChildren iterate while other code adds children
     * or listeners.
     */
    private final List<AgentThread> children;
    private final List<Consumer<ThreadEvent>> listeners;
    private final AgentThread parent;
    private final Checkpointer checkpointer;
    
    // Thread-local state
    private final Map<String, Object> localState;
    private volatile Throwable lastError;
    /**
     * Only resume changes this after construction, adding one for each FAILED to RUNNING
     * transition, and the configured maximum is checked against it.
     */
    private volatile int retryCount;
    
    /**
     * Create a new agent thread.
     * 
     * @param threadId unique identifier
     * @param config thread configuration
     * @param parent parent thread (null for root)
     * @param checkpointer checkpoint manager (null for no persistence)
     */
    private AgentThread(String threadId, ThreadSpec config, AgentThread parent, 
                       Checkpointer checkpointer) {
        this.threadId = Objects.requireNonNull(threadId);
        this.config = Objects.requireNonNull(config);
        this.parent = parent;
        this.checkpointer = checkpointer;
        this.usage = new ThreadUsage();
        this.state = new AtomicReference<>(ThreadState.CREATED);
        this.createdAt = Instant.now();
        this.children = new CopyOnWriteArrayList<>();
        this.listeners = new CopyOnWriteArrayList<>();
        this.localState = new HashMap<>();
        this.retryCount = 0;
        
        // Inherit parent state if configured
        if (parent != null && config.isInheritParentState()) {
            // Takes a shallow snapshot of the parent's map at construction; later changes on
            // either side are not shared, though mutable values are shared by reference.
            this.localState.putAll(parent.getState());
        }
    }
    
    /**
     * Create a new thread without a checkpointer.
     */
    public static AgentThread create(ThreadSpec config) {
        return create(config, null);
    }
    
    /**
     * Create a new thread with custom checkpointer.
     */
    public static AgentThread create(ThreadSpec config, Checkpointer checkpointer) {
        // Factory-made threads are always roots; only createChild passes a parent.
        String threadId = generateThreadId(config);
        return new AgentThread(threadId, config, null, checkpointer);
    }
    
    /**
     * Create a thread with a specific ID.
     */
    public static AgentThread withId(String threadId, ThreadSpec config, 
                                    Checkpointer checkpointer) {
        return new AgentThread(threadId, config, null, checkpointer);
    }
    
    private static String generateThreadId(ThreadSpec config) {
        String prefix = config.getName() != null ? config.getName() + "-" : "thread-";
        // Keeps the first eight characters of a random UUID, so a spec named "planner" yields an
        // id like "planner-" followed by eight hex characters.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }
    
    /**
     * Execute a message on the given agent.
     * This is a blocking operation.
     */
    public String execute(Agent agent, String message) {
        Objects.requireNonNull(agent, "agent cannot be null");
        Objects.requireNonNull(message, "message cannot be null");
        
        // Check state
        if (!canExecute()) {
            throw new ThreadException("Thread cannot execute in state: " + state.get());
        }
        
        // Check quota
        String violation = usage.getQuotaViolation(config.getQuota());
        // A null result from getQuotaViolation means the quota allows another call.
        if (violation != null) {
            handleQuotaExceeded(violation);
            // handleQuotaExceeded has already set the state to PAUSED, and canExecute accepts
            // PAUSED, so a later call checks the quota again before running.
            throw new ThreadException.QuotaExceededException(violation);
        }
        
        // Transition to RUNNING
        if (!state.compareAndSet(ThreadState.CREATED, ThreadState.RUNNING) &&
            !state.compareAndSet(ThreadState.PAUSED, ThreadState.RUNNING) &&
            state.get() != ThreadState.RUNNING) {
            // canExecute passed a moment earlier, so this throws only if another caller moved the
            // state between that check and the two compare-and-set attempts.
            throw new ThreadException("Failed to transition to RUNNING from: " + state.get());
        }
        
        fireEvent(ThreadEvent.started(this));
        
        // Any exception from the agent, the usage update, the checkpointer or the event factories
        // ends here, marks the thread FAILED and is rethrown wrapped.
        try {
            // Execute agent
            String response = agent.chat(message);
            
            // Update usage (estimate tokens)
            usage.addInputTokens(estimateTokens(message));
            // Usage is recorded only after the agent returns, so a failed call adds no tokens.
            usage.addOutputTokens(estimateTokens(response));
            usage.incrementMessageCount();
            
            // Checkpoint if configured
            if (config.isAutoCheckpoint() && shouldCheckpoint()) {
                // For example, with no earlier checkpoints the fifth message gives 5 - 0 * 5 = 5,
                // which triggers one; the tenth gives 10 - 1 * 5 = 5 again.
                checkpoint();
            }
            
            // Fire event
            fireEvent(ThreadEvent.messageProcessed(this, message, response));
            
            return response;
            
        } catch (Exception e) {
            handleError(e);
            throw new ThreadException("Execution failed", e);
        }
    }
    
    /**
     * Execute a message expecting structured response.
     */
    public <T> T execute(Agent agent, String message, Class<T> responseType) {
        // Runs the full blocking execute first, so quota, state, usage and events are handled
        // exactly as for plain text.
        String response = execute(agent, message);
        
        if (responseType == String.class) {
            return (T) response;
        }
        
        // Try JSON parsing
        try {
            // The whole response must be valid JSON for the target type; a parse failure is
            // wrapped, but the thread stays in whatever state the call left it.
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(response, responseType);
        } catch (Exception e) {
            throw new ThreadException("Failed to parse response as " + responseType.getSimpleName(), e);
        }
    }
    
    private boolean canExecute() {
        ThreadState currentState = state.get();
        return currentState == ThreadState.CREATED || 
               currentState == ThreadState.RUNNING ||
               currentState == ThreadState.PAUSED;
    }
    
    /**
     * Integer division by four: "hello world" (11 characters) counts as 2 tokens, and any text
     * under four characters counts as 0.
     */
    private long estimateTokens(String text) {
        // Simple estimation: ~4 characters per token
        return text != null ? text.length() / 4 : 0;
    }
    
    private boolean shouldCheckpoint() {
        // Checkpoint every 5 messages
        int messagesSinceLastCheckpoint = 
            usage.getMessageCount() - (usage.getCheckpointCount() * 5);
        // Checkpoints taken by pause or by a direct checkpoint call also raise the count, so one
        // taken at message 3 moves the next automatic one to message 10.
        return messagesSinceLastCheckpoint >= 5;
    }
    
    /**
     * Pause the thread execution.
     */
    public void pause() {
        if (!state.get().canPause()) {
            throw new ThreadException("Cannot pause thread in state: " + state.get());
        }
        
        // Overwrites the state without compare-and-set, so the canPause check and this write are
        // not atomic.
        state.set(ThreadState.PAUSED);
        usage.markPaused();
        
        // Save checkpoint
        if (checkpointer != null) {
            // Saves a checkpoint that records the PAUSED state, because the state is set before
            // this call.
            checkpoint();
        }
        
        fireEvent(ThreadEvent.paused(this));
        logger.info("Thread {} paused", threadId);
    }
    
    /**
     * Resume a paused or failed thread.
     */
    public void resume() {
        if (!state.get().isResumable()) {
            throw new ThreadException("Cannot resume thread in state: " + state.get());
        }
        
        // Check retry limit
        if (state.get() == ThreadState.FAILED) {
            // With maxRetries 2, the first two resumes from FAILED succeed and the third throws,
            // leaving the thread FAILED.
            if (retryCount >= config.getMaxRetries()) {
                throw new ThreadException("Max retries exceeded: " + retryCount);
            }
            retryCount++;
            logger.info("Retrying thread {} (attempt {})", threadId, retryCount);
        }
        
        state.set(ThreadState.RUNNING);
        usage.markResumed();
        // Clears the stored error so getLastError is empty once the thread is running again.
        this.lastError = null;
        
        fireEvent(ThreadEvent.resumed(this));
        logger.info("Thread {} resumed", threadId);
    }
    
    /**
     * Cancel thread execution.
     */
    public void cancel() {
        // A terminal thread logs a warning and returns instead of throwing, so repeating the call
        // is harmless.
        if (!state.get().canCancel()) {
            logger.warn("Thread {} already in terminal state: {}", threadId, state.get());
            return;
        }
        
        state.set(ThreadState.CANCELLED);
        
        // Cancel children
        for (AgentThread child : children) {
            // Each child's cancel repeats this loop for its own children, so cancellation spreads
            // through the whole subtree.
            if (!child.getThreadState().isTerminal()) {
                child.cancel();
            }
        }
        
        fireEvent(ThreadEvent.cancelled(this));
        logger.info("Thread {} cancelled", threadId);
    }
    
    /**
     * Mark thread as completed.
     */
    public void complete() {
        // Completing an already terminal thread is a silent no-op, which lets the first outcome,
        // such as CANCELLED, stand.
        if (state.get().isTerminal()) {
            return;
        }
        
        state.set(ThreadState.COMPLETED);
        fireEvent(ThreadEvent.completed(this));
        logger.info("Thread {} completed", threadId);
    }
    
    private void handleError(Exception e) {
        this.lastError = e;
        state.set(ThreadState.FAILED);
        fireEvent(ThreadEvent.failed(this, e));
        logger.error("Thread {} failed: {}", threadId, e.getMessage());
        
        // This branch only logs; nothing here schedules a resume.
        if (config.isAutoResume() && retryCount < config.getMaxRetries()) {
            logger.info("Auto-resuming thread {} after delay", threadId);
        }
    }
    
    private void handleQuotaExceeded(String violation) {
        logger.warn("Thread {} quota exceeded: {}", threadId, violation);
        state.set(ThreadState.PAUSED);
        fireEvent(ThreadEvent.quotaExceeded(this, violation));
    }
    
    /**
     * Create a checkpoint of current state.
     */
    public void checkpoint() {
        // Without a checkpointer, the automatic and pause-triggered calls do nothing and the
        // checkpoint count stays unchanged.
        if (checkpointer == null) {
            logger.debug("No checkpointer configured, skipping checkpoint");
            return;
        }
        
        String checkpointId = UUID.randomUUID().toString();
        
        // Build state map
        Map<String, Object> stateData = new HashMap<>();
        stateData.put("usage", usage.snapshot());
        stateData.put("state", state.get().name());
        // Copies the map so later setState calls do not change the saved data; the values
        // themselves are not copied.
        stateData.put("localState", new HashMap<>(localState));
        
        // Build metadata
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("threadId", threadId);
        metadata.put("timestamp", Instant.now().toString());
        metadata.put("config", config.getName());
        
        // Save checkpoint
        checkpointer.put(threadId, checkpointId, stateData, metadata);
        // The count rises only after put returns, so if the checkpointer throws, the
        // automatic-checkpoint schedule is unchanged.
        usage.incrementCheckpoints();
        fireEvent(ThreadEvent.checkpointCreated(this, checkpointId));
        
        logger.debug("Checkpoint created for thread {}: {}", threadId, checkpointId);
    }
    
    /**
     * Restore from the latest checkpoint.
     */
    public void restore() {
        if (checkpointer == null) {
            throw new ThreadException("No checkpointer configured");
        }
        
        // Passes null as the checkpoint id; the method comment describes the result as the latest
        // checkpoint.
        Checkpointer.CheckpointTuple checkpoint = 
            checkpointer.getTuple(threadId, null);
        
        if (checkpoint == null) {
            throw new ThreadException("No checkpoint found for thread: " + threadId);
        }
        
        // Restore local state
        Map<String, Object> savedLocalState = 
            (Map<String, Object>) checkpoint.state().get("localState");
        // Only the local state is restored; if the checkpoint has no "localState" entry, the
        // current map is left untouched.
        if (savedLocalState != null) {
            localState.clear();
            localState.putAll(savedLocalState);
        }
        
        logger.info("Thread {} restored from checkpoint {}", threadId, checkpoint.checkpointId());
    }
    
    /**
     * Create a child thread, inheriting state if its spec asks for it.
     */
    public AgentThread createChild(ThreadSpec childSpec) {
        // Counts every child ever added, terminal ones included, because children are never
        // removed from the list.
        if (children.size() >= config.getQuota().getMaxChildThreads()) {
            throw new ThreadException("Max child threads exceeded: " + children.size());
        }
        
        AgentThread child = new AgentThread(
            generateThreadId(childSpec), childSpec, this, checkpointer);
        
        children.add(child);
        fireEvent(ThreadEvent.childCreated(this, child));
        
        logger.debug("Created child thread {} under {}", child.getThreadId(), threadId);
        return child;
    }
    
    /**
     * Get all child threads.
     */
    public List<AgentThread> getChildren() {
        // Returns an immutable copy, so callers cannot add to or remove from the tree.
        return List.copyOf(children);
    }
    
    /**
     * Get active (non-terminal) children.
     */
    public List<AgentThread> getActiveChildren() {
        return children.stream()
            .filter(c -> !c.getThreadState().isTerminal())
            .toList();
    }
    
    // Local state management
    
    public Map<String, Object> getState() {
        // Copies first, so the view does not track later changes and iterating it cannot clash
        // with setState.
        return Collections.unmodifiableMap(new HashMap<>(localState));
    }
    
    public <T> T getState(String key) {
        // The cast is unchecked; a wrong type parameter fails only where the caller uses the
        // value.
        return (T) localState.get(key);
    }
    
    public <T> T getState(String key, T defaultValue) {
        // The default is returned only when the key is missing; a key stored with a null value
        // returns null.
        return (T) localState.getOrDefault(key, defaultValue);
    }
    
    public void setState(String key, Object value) {
        localState.put(key, value);
    }
    
    public void removeState(String key) {
        localState.remove(key);
    }
    
    // Event listeners
    
    public void addListener(Consumer<ThreadEvent> listener) {
        listeners.add(listener);
    }
    
    public void removeListener(Consumer<ThreadEvent> listener) {
        listeners.remove(listener);
    }
    
    private void fireEvent(ThreadEvent event) {
        for (var listener : listeners) {
            try {
                // Listener exceptions are logged and swallowed so that one listener cannot stop
                // the others or the operation that fired the event.
                listener.accept(event);
            } catch (Exception e) {
                logger.warn("Event listener error: {}", e.getMessage());
            }
        }
    }
    
    // Accessors
    
    public String getThreadId() {
        return threadId;
    }
    
    public ThreadSpec getSpec() {
        return config;
    }
    
    public ThreadUsage getUsage() {
        return usage;
    }
    
    public ThreadState getThreadState() {
        return state.get();
    }
    
    public Instant getCreatedAt() {
        return createdAt;
    }
    
    public Optional<AgentThread> getParent() {
        return Optional.ofNullable(parent);
    }
    
    public Optional<Throwable> getLastError() {
        return Optional.ofNullable(lastError);
    }
    
    public int getRetryCount() {
        return retryCount;
    }
    
    public boolean isRoot() {
        return parent == null;
    }
    
    @Override
    public String toString() {
        return "AgentThread{" +
                "threadId='" + threadId + '\'' +
                ", state=" + state.get() +
                ", usage=" + usage +
                ", children=" + children.size() +
                '}';
    }
}
