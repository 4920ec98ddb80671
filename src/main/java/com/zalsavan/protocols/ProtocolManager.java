package com.zalsavan.protocols;

import com.zalsavan.agents.Agent;
import com.zalsavan.protocols.annotations.Broadcast;
import com.zalsavan.protocols.annotations.Debate;
import com.zalsavan.protocols.annotations.DirectMessage;
import com.zalsavan.protocols.annotations.PubSub;
import com.zalsavan.protocols.annotations.RequestReply;
import com.zalsavan.protocols.discovery.DiscoveryService;
import com.zalsavan.protocols.handlers.BroadcastHandler;
import com.zalsavan.protocols.handlers.DebateProtocolHandler;
import com.zalsavan.protocols.handlers.DirectMessageHandler;
import com.zalsavan.protocols.handlers.ProtocolHandler;
import com.zalsavan.protocols.handlers.PubSubHandler;
import com.zalsavan.protocols.handlers.RequestReplyHandler;
import com.zalsavan.protocols.models.AgentEndpoint;
import com.zalsavan.protocols.models.Message;
import com.zalsavan.protocols.transport.HttpTransport;
import com.zalsavan.protocols.transport.InternalTransport;
import com.zalsavan.protocols.transport.Transport;
import com.zalsavan.protocols.transport.TransportMode;
import com.zalsavan.utils.Validators;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central manager for agent communication protocols.
 * Automatically configures handlers based on annotations.
 */
public final class ProtocolManager implements ProtocolManagerHandle {

  private static final Logger logger = LoggerFactory.getLogger(ProtocolManager.class);

  private final Agent agent;
  private final DiscoveryService discovery;
  private final ProtocolMessageFactory messageFactory;
  private final Map<String, ProtocolHandler> handlers = new ConcurrentHashMap<>();

  private volatile boolean started = false;

  /**
   * Creates a protocol manager for an agent.
   * Scans agent class for @DirectMessage/@Broadcast/@PubSub/@RequestReply/@Debate annotations
   * and configures handlers.
   *
   * @param agent the agent
   */
  public ProtocolManager(Agent agent) {
    this.agent = Validators.requireNonNull(agent, "Agent cannot be null");
    this.discovery = DiscoveryService.getInstance();
    this.messageFactory = new ProtocolMessageFactory(agent);

    // Configure handlers based on annotations
    configureHandlers();

    // Register agent in discovery
    discovery.register(agent);
  }

  /**
   * Configures handlers based on agent annotations.
   */
  @SuppressWarnings("NullAway")
  private void configureHandlers() {
    Class<?> agentClass = agent.getClass();

    // Configure DirectMessageHandler
    if (agentClass.isAnnotationPresent(DirectMessage.class)) {
      DirectMessage annotation = agentClass.getAnnotation(DirectMessage.class);
      configureDirectMessage(annotation);
    }

    // Configure BroadcastHandler
    if (agentClass.isAnnotationPresent(Broadcast.class)) {
      Broadcast annotation = agentClass.getAnnotation(Broadcast.class);
      configureBroadcast(annotation);
    }

    // Configure PubSubHandler
    if (agentClass.isAnnotationPresent(PubSub.class)) {
      PubSub annotation = agentClass.getAnnotation(PubSub.class);
      configurePubSub(annotation);
    }

    // Configure RequestReplyHandler
    if (agentClass.isAnnotationPresent(RequestReply.class)) {
      RequestReply annotation = agentClass.getAnnotation(RequestReply.class);
      configureRequestReply(annotation);
    }

    // Configure DebateProtocolHandler
    if (agentClass.isAnnotationPresent(Debate.class)) {
      Debate annotation = agentClass.getAnnotation(Debate.class);
      configureDebate(annotation);
    }

    logger.info(
        "Protocol manager configured for agent {} with {} paradigms",
        agent.id(),
        handlers.size());
  }

  /** Configures the DirectMessage paradigm from annotation. */
  private void configureDirectMessage(DirectMessage annotation) {
    Transport transport = createTransport(annotation.endpoint(), annotation.transport());
    DirectMessageHandler handler = new DirectMessageHandler(transport);
    handlers.put("DIRECT", handler);
    logger.debug(
        "DirectMessage handler configured (endpoint: {})",
        annotation.endpoint().isEmpty() ? "internal" : annotation.endpoint());
  }

  /** Configures the Broadcast paradigm from annotation. */
  private void configureBroadcast(Broadcast annotation) {
    Transport transport = createTransport(annotation.broker(), annotation.transport());
    BroadcastHandler handler = new BroadcastHandler(transport, annotation.topic());
    handlers.put("BROADCAST", handler);
    logger.debug(
        "Broadcast handler configured (topic: {}, broker: {})",
        annotation.topic(),
        annotation.broker().isEmpty() ? "internal" : annotation.broker());
  }

  /** Configures the PubSub paradigm from annotation. */
  private void configurePubSub(PubSub annotation) {
    Transport transport = createTransport(annotation.broker(), annotation.transport());
    PubSubHandler handler = new PubSubHandler(transport, Arrays.asList(annotation.topics()));
    handlers.put("PUBSUB", handler);
    logger.debug(
        "PubSub handler configured (topics: {}, broker: {})",
        Arrays.toString(annotation.topics()),
        annotation.broker().isEmpty() ? "internal" : annotation.broker());
  }

  /** Configures the RequestReply paradigm from annotation. */
  private void configureRequestReply(RequestReply annotation) {
    Transport transport = createTransport(annotation.endpoint(), annotation.transport());
    RequestReplyHandler handler = new RequestReplyHandler(transport, annotation.timeout());
    handlers.put("REQUEST_REPLY", handler);
    logger.debug(
        "RequestReply handler configured (endpoint: {}, timeout: {}ms)",
        annotation.endpoint().isEmpty() ? "internal" : annotation.endpoint(),
        annotation.timeout());
  }

  /** Configures the Debate paradigm from annotation. */
  private void configureDebate(Debate annotation) {
    Transport transport = createTransport(annotation.broker(), annotation.transport());
    DebateProtocolHandler handler =
        new DebateProtocolHandler(
            transport,
            annotation.maxRounds(),
            annotation.consensusThreshold(),
            annotation.strategy(),
            annotation.roundTimeoutMs());
    handlers.put("DEBATE", handler);
    logger.debug(
        "Debate handler configured (maxRounds: {}, threshold: {}, strategy: {})",
        annotation.maxRounds(),
        annotation.consensusThreshold(),
        annotation.strategy());
  }

  private Transport createTransport(String endpoint, TransportMode mode) {
    Validators.requireNonNull(mode, "Transport mode cannot be null");

    // Resolve AUTO mode based on endpoint
    TransportMode actualMode = mode;
    if (mode == TransportMode.AUTO) {
      actualMode =
          Validators.isNullOrEmpty(endpoint) ? TransportMode.INTERNAL : TransportMode.HTTP;
    }

    // Validate endpoint is provided for remote transports
    if (actualMode != TransportMode.INTERNAL) {
      Validators.requireNonBlank(
          endpoint,
          "Endpoint cannot be null or empty for "
              + actualMode
              + " transport. Use TransportMode.INTERNAL for in-process communication.");
    }

    return switch (actualMode) {
      case INTERNAL -> new InternalTransport();
      case HTTP -> new HttpTransport(endpoint);
      case WEBSOCKET ->
          throw new UnsupportedOperationException("WebSocket transport not yet implemented");
      case AUTO ->
          throw new IllegalStateException(
              "AUTO mode should have been resolved to a concrete transport mode");
    };
  }

  /**
   * Starts all protocol handlers.
   *
   * @throws ProtocolHandler.HandlerException if any handler fails to start
   */
  @Override
  public void start() throws ProtocolHandler.HandlerException {
    if (started) {
      logger.warn("Protocol manager already started for agent {}", agent.id());
      return;
    }

    logger.info("Starting protocol manager for agent {}", agent.id());

    // Register agent in discovery again, as stop() unregisters it
    discovery.register(agent);

    for (var entry : handlers.entrySet()) {
      String paradigm = entry.getKey();
      ProtocolHandler handler = entry.getValue();

      try {
        handler.start();
        logger.info("Started {} handler for agent {}", paradigm, agent.id());
      } catch (ProtocolHandler.HandlerException e) {
        logger.error("Failed to start {} handler for agent {}", paradigm, agent.id(), e);
        // Cleanup already started handlers
        stop();
        throw e;
      }
    }

    started = true;
    logger.info("Protocol manager started successfully for agent {}", agent.id());
  }

  /** Stops all protocol handlers and unregisters from discovery. */
  @Override
  public void stop() {
    logger.info("Stopping protocol manager for agent {}", agent.id());

    // Stop handlers
    for (var entry : handlers.entrySet()) {
      String paradigm = entry.getKey();
      ProtocolHandler handler = entry.getValue();

      try {
        handler.stop();
        logger.info("Stopped {} handler for agent {}", paradigm, agent.id());
      } catch (Exception e) {
        logger.error("Error stopping {} handler for agent {}", paradigm, agent.id(), e);
      }
    }

    // Unregister from discovery
    discovery.unregister(agent.id());

    started = false;
  }

  // ==================== Direct Messaging ====================

  /**
   * Sends an action to another agent.
   *
   * @param receiverId target agent ID
   * @param actionName action name
   * @param parameters action parameters
   * @return response
   * @throws ProtocolHandler.HandlerException if send fails
   */
  @Override
  public Message executeAction(String receiverId, String actionName, Map<String, Object> parameters)
      throws ProtocolHandler.HandlerException {
    return executeAction(receiverId, null, actionName, parameters);
  }

  /**
   * Sends an action to another agent at a specific role.
   *
   * @param receiverId target agent ID
   * @param roleId target role ID (null for default role)
   * @param actionName action name
   * @param parameters action parameters
   * @return response
   * @throws ProtocolHandler.HandlerException if send fails
   */
  @Override
  public Message executeAction(
      String receiverId, String roleId, String actionName, Map<String, Object> parameters)
      throws ProtocolHandler.HandlerException {
    DirectMessageHandler handler = (DirectMessageHandler) handlers.get("DIRECT");
    if (handler == null) {
      throw new ProtocolHandler.HandlerException("DirectMessage not configured for this agent");
    }

    Message message = messageFactory.createDirectActionMessage(receiverId, roleId, actionName, parameters);
    return handler.send(message);
  }

  /**
   * Sends a simple message to another agent.
   *
   * @param receiverId target agent ID
   * @param content message content
   * @return response
   * @throws ProtocolHandler.HandlerException if send fails
   */
  @Override
  public Message sendMessage(String receiverId, String content)
      throws ProtocolHandler.HandlerException {
    DirectMessageHandler handler = (DirectMessageHandler) handlers.get("DIRECT");
    if (handler == null) {
      throw new ProtocolHandler.HandlerException("DirectMessage not configured for this agent");
    }

    Message message = messageFactory.createDirectContentMessage(receiverId, content);
    return handler.send(message);
  }

  // ==================== Broadcasting ====================

  /**
   * Broadcasts a message to the configured topic.
   *
   * @param content message content
   * @throws ProtocolHandler.HandlerException if send fails
   */
  @Override
  public void broadcast(Map<String, Object> content) throws ProtocolHandler.HandlerException {
    BroadcastHandler handler = (BroadcastHandler) handlers.get("BROADCAST");
    if (handler == null) {
      throw new ProtocolHandler.HandlerException("Broadcast not configured for this agent");
    }

    Message message = messageFactory.createBroadcastMessage(handler.getTopic(), content);
    handler.send(message);
  }

  /**
   * Publishes a message to a specific topic.
   *
   * @param topic target topic
   * @param content message content
   * @throws ProtocolHandler.HandlerException if send fails
   */
  @Override
  public void publish(String topic, Map<String, Object> content)
      throws ProtocolHandler.HandlerException {
    PubSubHandler handler = (PubSubHandler) handlers.get("PUBSUB");
    if (handler == null) {
      throw new ProtocolHandler.HandlerException("PubSub not configured for this agent");
    }

    Message message = messageFactory.createPubSubMessage(topic, content);
    handler.send(message);
  }

  // ==================== Request-Reply ====================

  /**
   * Sends a request and waits for reply.
   *
   * @param receiverId target agent ID
   * @param actionName action name
   * @param parameters action parameters
   * @return reply message
   * @throws ProtocolHandler.HandlerException if request fails or times out
   */
  @Override
  public Message request(String receiverId, String actionName, Map<String, Object> parameters)
      throws ProtocolHandler.HandlerException {
    RequestReplyHandler handler = (RequestReplyHandler) handlers.get("REQUEST_REPLY");
    if (handler == null) {
      throw new ProtocolHandler.HandlerException("RequestReply not configured for this agent");
    }

    Message message = messageFactory.createRequestMessage(receiverId, actionName, parameters);
    return handler.send(message);
  }

  // ==================== Debate ====================

  /**
   * Starts a new debate session on a topic.
   *
   * @param topic debate topic
   * @param participantIds agent IDs
   * @return the debate session
   * @throws ProtocolHandler.HandlerException if initiation fails
   */
  @Override
  public DebateProtocolHandler.DebateSession startDebate(String topic, List<String> participantIds)
      throws ProtocolHandler.HandlerException {
    DebateProtocolHandler handler = (DebateProtocolHandler) handlers.get("DEBATE");
    if (handler == null) {
      throw new ProtocolHandler.HandlerException("Debate not configured for this agent");
    }

    return handler.startDebate(topic, AgentEndpoint.of(agent.id()), participantIds);
  }

  /**
   * Submits a position in an active debate.
   *
   * @param debateId the debate session ID
   * @param stance agent's stance
   * @param confidence confidence level
   * @param reasoning justification
   * @throws ProtocolHandler.HandlerException if submission fails
   */
  @Override
  public void submitDebatePosition(String debateId, String stance, int confidence, String reasoning)
      throws ProtocolHandler.HandlerException {
    DebateProtocolHandler handler = (DebateProtocolHandler) handlers.get("DEBATE");
    if (handler == null) {
      throw new ProtocolHandler.HandlerException("Debate not configured for this agent");
    }

    handler.submitPosition(debateId, AgentEndpoint.of(agent.id()), stance, confidence, reasoning);
  }

  /**
   * Casts a vote in an active debate.
   *
   * @param debateId the debate session ID
   * @param targetStance stance being voted on
   * @param support agree or disagree
   * @throws ProtocolHandler.HandlerException if vote fails
   */
  @Override
  public void voteInDebate(String debateId, String targetStance, boolean support)
      throws ProtocolHandler.HandlerException {
    DebateProtocolHandler handler = (DebateProtocolHandler) handlers.get("DEBATE");
    if (handler == null) {
      throw new ProtocolHandler.HandlerException("Debate not configured for this agent");
    }

    handler.vote(debateId, AgentEndpoint.of(agent.id()), targetStance, support);
  }

  /**
   * Submits a counter-argument to another agent's position.
   *
   * @param debateId the debate session ID
   * @param targetAgent agent whose argument to counter
   * @param counterArgument the counter-argument
   * @param alternative alternative stance
   * @throws ProtocolHandler.HandlerException if submission fails
   */
  @Override
  public void counterArgument(
      String debateId, String targetAgent, String counterArgument, String alternative)
      throws ProtocolHandler.HandlerException {
    DebateProtocolHandler handler = (DebateProtocolHandler) handlers.get("DEBATE");
    if (handler == null) {
      throw new ProtocolHandler.HandlerException("Debate not configured for this agent");
    }

    handler.submitCounterArgument(
        debateId, AgentEndpoint.of(agent.id()), targetAgent, counterArgument, alternative);
  }

  /**
   * Gets a debate session by ID.
   *
   * @param debateId the debate session ID
   * @return the debate session, or null if debate is not configured
   */
  @Override
  public DebateProtocolHandler.DebateSession getDebate(String debateId) {
    DebateProtocolHandler handler = (DebateProtocolHandler) handlers.get("DEBATE");
    return handler != null ? handler.getDebate(debateId) : null;
  }

  // ==================== Properties ====================

  /**
   * Gets the managed agent.
   *
   * @return the agent
   */
  @Override
  public Agent getAgent() {
    return agent;
  }

  /**
   * Checks if protocol manager is started.
   *
   * @return true if started
   */
  @Override
  public boolean isStarted() {
    return started;
  }

  /**
   * Checks if a protocol paradigm is configured.
   *
   * @param paradigm the paradigm name (e.g., "DIRECT", "BROADCAST", "PUBSUB")
   * @return true if configured
   */
  @Override
  public boolean hasParadigm(String paradigm) {
    return handlers.containsKey(paradigm);
  }

  /**
   * Gets all configured paradigms.
   *
   * @return set of paradigm names
   */
  @Override
  public Set<String> getParadigms() {
    return new HashSet<>(handlers.keySet());
  }
}
