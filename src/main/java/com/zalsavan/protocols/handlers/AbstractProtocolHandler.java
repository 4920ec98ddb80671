package com.zalsavan.protocols.handlers;

import com.zalsavan.protocols.transport.Transport;
import com.zalsavan.utils.Validators;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base handler with common lifecycle management.
 * 
 * <p><b>Thread Safety:</b> Thread-safe after {@link #start()}
 * 
 * @see ProtocolHandler
 * @see Transport
 */
public abstract class AbstractProtocolHandler implements ProtocolHandler {
    
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    protected final Transport transport;
    private volatile boolean running = false;
    
    /**
     * Create handler with specified transport.
     * 
     * @param transport The transport implementation
     */
    protected AbstractProtocolHandler(Transport transport) {
        this.transport = Validators.requireNonNull(transport, "Transport cannot be null");
    }
    
    /**
     * Get handler-specific name for logging and debugging.
     * 
     * @return Human-readable handler name
     */
    protected abstract String getHandlerName();
    
    /**
     * Hook for subclass-specific start logic.
     * 
     * <p>Called before the transport is started.
     * Override to add protocol-specific initialization.
     * 
     * @throws Exception If handler-specific start fails
     */
    protected void onStart() throws Exception {
        // Optional override
    }
    
    /**
     * Hook for subclass-specific stop logic.
     * 
     * <p>Called after the transport has stopped.
     * Override to add cleanup logic.
     */
    protected void onStop() {
        // Optional override
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>Lifecycle:
     * 1. Call onStart() hook
     * 2. Start transport
     * 3. Mark as running
     */
    @Override
    public final void start() throws HandlerException {
        if (running) {
            logger.warn("{} handler already started", getHandlerName());
            return;
        }
        
        try {
            logger.info("Starting {} handler (transport: {})", 
                getHandlerName(), transport.getMode());
            
            // Subclass-specific initialization
            onStart();
            
            // Start underlying transport
            transport.start();
            
            running = true;
            logger.debug("{} handler started successfully", getHandlerName());
            
        } catch (Transport.TransportException e) {
            logger.error("Failed to start {} handler", getHandlerName(), e);
            throw new HandlerException(
                "Failed to start " + getHandlerName() + " handler", e);
        } catch (Exception e) {
            logger.error("Error during {} handler initialization", getHandlerName(), e);
            throw new HandlerException(
                getHandlerName() + " handler initialization failed", e);
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>Lifecycle:
     * 1. Stop transport
     * 2. Mark as stopped
     * 3. Call onStop() hook
     * 
     * <p>This method never throws exceptions - errors are logged.
     */
    @Override
    public final void stop() {
        logger.info("Stopping {} handler", getHandlerName());
        
        try {
            // Stop underlying transport
            transport.stop();
            
            running = false;
            
            // Subclass-specific cleanup
            onStop();
            
            logger.debug("{} handler stopped successfully", getHandlerName());
            
        } catch (Exception e) {
            // Log but don't throw - stop should be graceful
            logger.error("Error stopping {} handler (non-fatal)", getHandlerName(), e);
            running = false;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isRunning() {
        return running && transport.isRunning();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final Transport getTransport() {
        return transport;
    }
    
    /**
     * Verify handler is running before operation.
     * 
     * @throws HandlerException if not running
     */
    protected final void validateRunning() throws HandlerException {
        if (!running) {
            throw new HandlerException(
                getHandlerName() + " handler not started");
        }
    }
}
