package com.zalsavan.protocols.handlers;

import com.zalsavan.agents.Agent;
import com.zalsavan.protocols.annotations.PubSub;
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
 * Implements Publish-Subscribe pattern for message delivery.
 * Sends each message to the topic's subscribers and to the agents DiscoveryService finds on the topic,
 * except those unsubscribed from it.
 * <p>
 * Features:
 * - Topic-based routing via DiscoveryService
 * - Best-effort delivery (continues on partial failure)
 * - Delivery tracking and reporting of the last publish
 * </p>
 */
public final class PubSubHandler extends AbstractProtocolHandler {

    /**
     * Result of a publish operation with delivery statistics.
     */
    public record PublishResult(
        String topic,
        int successCount,
        int failCount,
        long timestampMs
    ) {
        /**
         * Returns true if any delivery failed.
         */
        public boolean hasFailures() {
            return failCount > 0;
        }

        /**
         * Returns true if all deliveries succeeded.
         */
        public boolean isFullyDelivered() {
            return failCount == 0 && successCount > 0;
        }

        /**
         * Total number of delivery attempts.
         */
        public int totalAttempts() {
            return successCount + failCount;
        }
    }

    private final List<String> topics;
    private final DiscoveryService discovery;
    private final Map<String, CopyOnWriteArrayList<String>> topicSubscribers = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> unsubscribed = new ConcurrentHashMap<>();

    /** Last publish result for monitoring. */
    private volatile PublishResult lastPublishResult;

    public PubSubHandler(Transport transport, List<String> topics) {
        super(transport);
        Validators.requireNonEmpty(topics, "Topics cannot be null or empty");
        this.topics = List.copyOf(topics);
        this.discovery = DiscoveryService.getInstance();

        // Initialize topic subscriber lists
        for (String topic : topics) {
            topicSubscribers.put(topic, new CopyOnWriteArrayList<>());
        }
    }

    @Override
    protected String getHandlerName() {
        return "PubSub";
    }

    @Override
    protected void onStart() throws Exception {
        // Discover initial subscribers for each topic
        for (String topic : topics) {
            List<Agent> agents = discovery.findByTopic(topic);
            for (Agent agent : agents) {
                subscribe(topic, agent.id());
            }
        }
    }

    /**
     * Subscribes an agent to a topic.
     */
    public void subscribe(String topic, String agentId) {
        CopyOnWriteArrayList<String> subscribers = topicSubscribers.computeIfAbsent(
            topic,
            k -> new CopyOnWriteArrayList<>()
        );
        if (subscribers.addIfAbsent(agentId)) {
            logger.info("Agent {} subscribed to topic '{}'", agentId, topic);
        }
    }

    /**
     * Unsubscribes an agent from a topic.
     */
    public void unsubscribe(String topic, String agentId) {
        unsubscribed.computeIfAbsent(topic, k -> ConcurrentHashMap.newKeySet()).add(agentId);
        CopyOnWriteArrayList<String> subscribers = topicSubscribers.get(topic);
        if (subscribers != null && subscribers.remove(agentId)) {
            logger.info("Agent {} unsubscribed from topic '{}'", agentId, topic);
        }
    }

    @Override
    public Message send(Message message) throws HandlerException {
        validateRunning();

        String topic = message.getTopic();
        Validators.requireNonEmpty(topic, "Message topic is required for PubSub");

        String senderId = message.getSender().getAgentId();
        logger.info("Publishing message from {} on topic '{}'", senderId, topic);

        // The topic's subscribers, and the agents on the topic in discovery that were not unsubscribed
        Set<String> recipients = new LinkedHashSet<>(topicSubscribers.getOrDefault(topic, new CopyOnWriteArrayList<>()));
        Set<String> dropped = unsubscribed.getOrDefault(topic, Set.of());
        discovery.findByTopic(topic).stream().map(Agent::id)
            .filter(id -> !dropped.contains(id)).forEach(recipients::add);
        if (recipients.isEmpty()) {
            logger.warn("No subscribers for topic '{}'", topic);
            return null;
        }

        int successCount = 0;
        int failCount = 0;

        for (String subscriberId : recipients) {

            // Skip self
            if (subscriberId.equals(senderId)) {
                continue;
            }

            // Check PubSub annotation
            Agent subscriber = discovery.findAgent(subscriberId);
            PubSub annotation = subscriber != null ? subscriber.getClass().getAnnotation(PubSub.class) : null;
            if (annotation != null && !annotation.canSubscribe()) {
                continue; // Agent doesn't handle PubSub
            }

            try {
                // Create copy of message for this subscriber
                Message subscriberMessage = message.toBuilder()
                    .receiver(AgentEndpoint.of(subscriberId))
                    .build();

                transport.send(subscriberMessage);
                successCount++;
            } catch (Transport.TransportException e) {
                logger.error("Failed to publish to agent {} on topic '{}'",
                    subscriberId, topic, e);
                failCount++;
                // Continue to other subscribers (best-effort delivery)
            }
        }

        // Store delivery statistics
        lastPublishResult = new PublishResult(
            topic,
            successCount,
            failCount,
            System.currentTimeMillis()
        );

        if (failCount > 0) {
            logger.warn("Partial delivery on topic '{}': {} sent, {} failed (success rate: {}%)",
                topic, successCount, failCount,
                (successCount + failCount) > 0 ? (successCount * 100 / (successCount + failCount)) : 0);
        } else {
            logger.info("Publish complete on topic '{}': {} sent successfully",
                topic, successCount);
        }

        return null;
    }

    /**
     * Gets the last publish result for monitoring.
     *
     * @return last publish result or null if no publishes
     */
    public PublishResult getLastPublishResult() {
        return lastPublishResult;
    }

    @Override
    public void sendAsync(Message message, HandlerCallback callback) {
        // Publish is typically sync for PubSub
        try {
            send(message);
            callback.onSuccess(null);
        } catch (HandlerException e) {
            callback.onFailure(e);
        }
    }

    public List<String> getTopics() {
        return topics;
    }

    public int getSubscriberCount(String topic) {
        CopyOnWriteArrayList<String> subscribers = topicSubscribers.get(topic);
        return subscribers != null ? subscribers.size() : 0;
    }
}
