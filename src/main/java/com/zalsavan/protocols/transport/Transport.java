package com.zalsavan.protocols.transport;

import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.protocols.models.Message;

/**
 * Defines the fundamental contract for transport mechanisms used in protocol handling.
 * This interface abstracts the underlying communication layer, allowing different
 * transport implementations (HTTP, internal method calls) to be used
 * interchangeably by protocol handlers.
 *
 * <p>Transport implementations are responsible for:
 * <ul>
 *   <li>Message serialization and delivery</li>
 *   <li>Endpoint resolution and routing</li>
 *   <li>Network communication and error handling</li>
 *   <li>Connection lifecycle management</li>
 * </ul>
 *
 * <p>The interface supports both synchronous and asynchronous message delivery patterns,
 * with the actual behavior determined by the underlying transport mechanism as indicated
 * by {@link #isSynchronous()}.
 *
 * <p>Lifecycle management:
 * <ol>
 *   <li>Create transport instance with configuration</li>
 *   <li>Call {@link #start()} to initialize resources</li>
 *   <li>Use {@link #send(Message)} or {@link #sendAsync(Message, TransportCallback)}</li>
 *   <li>Call {@link #stop()} to clean up resources</li>
 * </ol>
 *
 * @see Message
 * @see TransportException
 */
public interface Transport {

    /**
     * Sends a message synchronously and waits for the transport to complete delivery.
     * The behavior depends on the underlying transport mechanism:
     * <ul>
     *   <li><strong>Synchronous transports</strong> (HTTP, Internal) return the response message</li>
     *   <li><strong>Asynchronous transports</strong> return null immediately after queuing</li>
     * </ul>
     *
     * <p>This method blocks the calling thread until delivery is confirmed or fails.
     *
     * @param message the message to send
     * @return optional reply message for synchronous transports, null for asynchronous
     * @throws TransportException if the message cannot be delivered
     */
    Message send(Message message) throws TransportException;

    /**
     * Sends a message asynchronously with callback handling.
     * The callback will be invoked when delivery completes successfully or fails.
     *
     * <p>This method returns immediately after initiating the send operation.
     * The callback may be invoked on any thread.
     *
     * @param message the message to send
     * @param callback the callback to invoke on completion
     */
    void sendAsync(Message message, TransportCallback callback);

    /**
     * Returns the transport mode identifying the underlying communication mechanism.
     *
     * @return the transport mode enumeration value
     * @see TransportMode
     */
    TransportMode getMode();

    /**
     * Indicates whether this transport supports synchronous send operations.
     * When true, {@link #send(Message)} returns response messages.
     * When false, responses must be handled asynchronously via callbacks.
     *
     * @return true if the transport can return responses synchronously
     */
    boolean isSynchronous();

    /**
     * Initializes and starts the transport.
     * This method should allocate resources, establish connections,
     * and make the transport ready for message sending.
     *
     * @throws TransportException if initialization fails
     */
    void start() throws TransportException;

    /**
     * Stops the transport and releases all associated resources.
     * This method is idempotent - calling it multiple times has no effect.
     * Active message sends may fail if initiated after this call.
     */
    void stop();

    /**
     * Checks if the transport is currently running and ready to accept messages.
     *
     * @return true if the transport is operational, false otherwise
     */
    boolean isRunning();

    /**
     * Callback interface for asynchronous message delivery notifications.
     * Implementations must handle both successful delivery and failure scenarios.
     */
    interface TransportCallback {

        /**
         * Called when message delivery completes successfully.
         * The response parameter may be null for fire-and-forget messages.
         *
         * @param response the reply message, or null if none
         */
        void onSuccess(Message response);

        /**
         * Called when message delivery fails.
         * The exception provides details about the failure cause.
         *
         * @param error the exception describing the failure
         */
        void onFailure(Exception error);
    }

    /**
     * Base exception for transport-level failures.
     * This exception indicates problems with message delivery at the transport layer,
     * such as network failures, serialization errors, or configuration issues.
     */
    class TransportException extends ZalsaVanException {

        /**
         * Creates a new transport exception with a descriptive message.
         *
         * @param message the error message describing the transport problem
         */
        public TransportException(String message) {
            super(message, true);
        }

        /**
         * Creates a new transport exception with a message and cause.
         *
         * @param message the error message describing the transport problem
         * @param cause the underlying exception that caused this transport failure
         */
        public TransportException(String message, Throwable cause) {
            super(message, cause, true);
        }
    }
}
