package com.zalsavan.protocols.handlers;

import com.zalsavan.agents.Agent;
import com.zalsavan.protocols.annotations.Broadcast;
import com.zalsavan.protocols.discovery.DiscoveryService;
import com.zalsavan.protocols.models.AgentEndpoint;
import com.zalsavan.protocols.models.Message;
import com.zalsavan.protocols.transport.Transport;
import com.zalsavan.utils.Validators;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements @Broadcast annotation pattern.
 * 
 * <p>Sends messages to all subscribers of a topic.
 * 
 * <p><b>Thread Safety:</b> Thread-safe after {@link #start()}
 * 
 * @see ProtocolHandler
 * @see Broadcast
 */
public final class BroadcastHandler extends AbstractProtocolHandler {
    
    private final String topic;
    private final DiscoveryService discovery;
    private final Map<String, CopyOnWriteArrayList<String>> topicSubscribers = new ConcurrentHashMap<>();
    private final Set<String> unsubscribed = ConcurrentHashMap.newKeySet();
    
    /**
     * Create handler for specific topic.
     * 
     * @param transport The transport for message delivery
     * @param topic Topic to broadcast on
     */
    public BroadcastHandler(Transport transport, String topic) {
        super(transport);
        this.topic = Validators.requireNonEmpty(topic, "Topic cannot be null or empty");
        this.discovery = DiscoveryService.getInstance();
        
        // Initialize topic subscribers
        topicSubscribers.put(topic, new CopyOnWriteArrayList<>());
    }
    
    @Override
    protected String getHandlerName() {
        return "Broadcast";
    }
    
    @Override
    protected void onStart() throws Exception {
        // Discover all agents subscribed to this topic
        List<Agent> agents = discovery.findByTopic(topic);
        for (Agent agent : agents) {
            subscribe(agent.id());
        }
    }
    
    /**
     * Subscribe an agent to the topic.
     * 
     * @param agentId Agent to subscribe
     */
    public void subscribe(String agentId) {
        CopyOnWriteArrayList<String> subscribers = topicSubscribers.computeIfAbsent(
            topic, k -> new CopyOnWriteArrayList<>());
        
        if (subscribers.addIfAbsent(agentId)) {
            logger.info("Agent {} subscribed to topic '{}'", agentId, topic);
        }
    }
    
    /**
     * Unsubscribe an agent from the topic.
     * 
     * @param agentId Agent to unsubscribe
     */
    public void unsubscribe(String agentId) {
        unsubscribed.add(agentId);
        List<String> subscribers = topicSubscribers.get(topic);
        if (subscribers != null && subscribers.remove(agentId)) {
            logger.info("Agent {} unsubscribed from topic '{}'", agentId, topic);
        }
    }
    
    @Override
    public Message send(Message message) throws HandlerException {
        validateRunning();
        
        String senderId = message.getSender().getAgentId();
        
        logger.info("Broadcasting message from {} on topic '{}'", senderId, topic);
        
        // The topic's subscribers, and the agents on the topic in discovery that were not unsubscribed
        Set<String> recipients = new LinkedHashSet<>(topicSubscribers.get(topic));
        discovery.findByTopic(topic).stream().map(Agent::id)
            .filter(id -> !unsubscribed.contains(id)).forEach(recipients::add);
        
        if (recipients.isEmpty()) {
            logger.warn("No subscribers for topic '{}'", topic);
            return null;
        }
        
        int successCount = 0;
        int failCount = 0;
        
        // Send to each subscriber
        for (String subscriberId : recipients) {
            
            // Don't send to self
            if (subscriberId.equals(senderId)) {
                continue;
            }
            
            // Check if subscriber allows this message
            Agent subscriber = discovery.findAgent(subscriberId);
            Broadcast annotation = subscriber != null ? subscriber.getClass().getAnnotation(Broadcast.class) : null;
            if (annotation != null && !annotation.canSubscribe()) {
                continue;
            }
            
            try {
                // Create message copy for this subscriber
                Message subscriberMessage = message.toBuilder()
                    .receiver(AgentEndpoint.of(subscriberId))
                    .build();
                
                // Send (fire and forget for broadcast)
                transport.send(subscriberMessage);
                successCount++;
                
            } catch (Transport.TransportException e) {
                logger.error("Failed to broadcast to agent {}", subscriberId, e);
                failCount++;
            }
        }
        
        logger.info("Broadcast complete: {} sent, {} failed", successCount, failCount);
        
        return null;  // Broadcasts don't return responses
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void sendAsync(Message message, HandlerCallback callback) {
        // For broadcast, async is same as sync (no responses)
        try {
            send(message);
            callback.onSuccess(null);
        } catch (HandlerException e) {
            callback.onFailure(e);
        }
    }
    
    /**
     * Get the topic this handler broadcasts on.
     * 
     * @return The topic
     */
    public String getTopic() {
        return topic;
    }
    
    /**
     * Get subscriber count for this topic.
     * 
     * @return Number of subscribers
     */
    public int getSubscriberCount() {
        List<String> subscribers = topicSubscribers.get(topic);
        return subscribers != null ? subscribers.size() : 0;
    }
}
