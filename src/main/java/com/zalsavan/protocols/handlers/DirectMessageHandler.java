package com.zalsavan.protocols.handlers;

import com.zalsavan.protocols.models.Message;
import com.zalsavan.protocols.transport.Transport;

/**
 * Direct request-response handler between two agents.
 * 
 * <p><b>Thread Safety:</b> Thread-safe after {@link #start()}
 * 
 * @see ProtocolHandler
 * @see Transport
 */
public final class DirectMessageHandler extends AbstractProtocolHandler {
    
    /**
     * Create handler with specified transport.
     * 
     * @param transport The transport for message delivery
     */
    public DirectMessageHandler(Transport transport) {
        super(transport);
    }
    
    @Override
    protected String getHandlerName() {
        return "DirectMessage";
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>Sends the message through the transport and returns
     * the transport's response.
     */
    @Override
    public Message send(Message message) throws HandlerException {
        validateRunning();
        
        logger.debug("Sending direct message from {} to {}", 
            message.getSender().getAgentId(), 
            message.getReceiver().getAgentId());
        
        try {
            // Synchronous send through the transport
            return transport.send(message);
            
        } catch (Transport.TransportException e) {
            throw new HandlerException(
                "Direct message send failed", e);
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>Delegates to the transport's asynchronous send and
     * forwards its response or error to the callback.
     */
    @Override
    public void sendAsync(Message message, HandlerCallback callback) {
        try {
            validateRunning();
        } catch (HandlerException e) {
            callback.onFailure(e);
            return;
        }
        
        transport.sendAsync(message, new Transport.TransportCallback() {
            @Override
            public void onSuccess(Message response) {
                callback.onSuccess(response);
            }
            
            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }
        });
    }
}
