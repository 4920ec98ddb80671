package com.zalsavan.protocols.handlers;

import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.protocols.models.Message;
import com.zalsavan.protocols.transport.Transport;

/**
 * Core protocol handler interface.
 * Provides high-level message sending/receiving semantics.
 * 
 * @see Transport
 * @see DirectMessageHandler
 * @see BroadcastHandler
 */
public interface ProtocolHandler {
    
    /**
     * Send message synchronously.
     * 
     * @param message The message to send
     * @return Response message, or null if none
     * @throws HandlerException If send operation fails
     */
    Message send(Message message) throws HandlerException;
    
    /**
     * Send message asynchronously.
     * Callback is invoked when response arrives or error occurs.
     * 
     * @param message The message to send
     * @param callback Callback for response or error
     */
    void sendAsync(Message message, HandlerCallback callback);
    
    /**
     * Start the handler (initializes transport).
     * 
     * @throws HandlerException If start fails
     */
    void start() throws HandlerException;
    
    /**
     * Stop the handler (cleanup resources).
     */
    void stop();
    
    /**
     * Check if handler is currently running.
     * 
     * @return true if started and not stopped
     */
    boolean isRunning();
    
    /**
     * Get the underlying transport.
     * 
     * @return Transport instance
     */
    Transport getTransport();
    
    /**
     * Callback for asynchronous operations.
     */
    interface HandlerCallback {
        /**
         * Called when operation succeeds.
         * 
         * @param response Response message (null if none expected)
         */
        void onSuccess(Message response);
        
        /**
         * Called when operation fails.
         * 
         * @param error The error that occurred
         */
        void onFailure(Exception error);
    }
    
    /**
     * Handler operation exception.
     */
    class HandlerException extends ZalsaVanException {
        
        /**
         * Create exception with message.
         * 
         * @param message Error message
         */
        public HandlerException(String message) {
            super(message, false);
        }
        
        /**
         * Create exception with message and cause.
         * 
         * @param message Error message
         * @param cause Root cause
         */
        public HandlerException(String message, Throwable cause) {
            super(message, cause, false);
        }
    }
}
