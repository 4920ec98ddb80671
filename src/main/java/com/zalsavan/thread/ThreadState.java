package com.zalsavan.thread;

/**
 * Thread execution state.
 */
public enum ThreadState {

    /**
     * Thread created but not started.
     */
    CREATED("Thread created, waiting to start"),

    /**
     * Thread is actively executing.
     */
    RUNNING("Thread is actively executing"),

    /**
     * Thread is paused (can be resumed).
     */
    PAUSED("Thread is paused, can be resumed"),

    /**
     * Thread completed successfully.
     */
    COMPLETED("Thread completed successfully"),

    /**
     * Thread failed with an error.
     */
    FAILED("Thread failed with an error"),

    /**
     * Thread was cancelled.
     */
    CANCELLED("Thread was cancelled");

    private final String description;

    ThreadState(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Check if state is terminal (no further execution).
     */
    public boolean isTerminal() {
        return this == COMPLETED || this == FAILED || this == CANCELLED;
    }

    /**
     * Check if state can be resumed.
     */
    public boolean isResumable() {
        return this == PAUSED || this == FAILED;
    }

    /**
     * Check if the thread is running or paused.
     */
    public boolean isActive() {
        return this == RUNNING || this == PAUSED;
    }

    /**
     * Check if thread can be paused.
     */
    public boolean canPause() {
        return this == RUNNING;
    }

    /**
     * Check if thread can be cancelled.
     */
    public boolean canCancel() {
        return this == CREATED || this == RUNNING || this == PAUSED;
    }
}
