package com.zalsavan.protocols;

import com.zalsavan.agents.Agent;

/**
 * Default factory that creates {@link ProtocolManager} instances.
 */
public final class DefaultProtocolManagerFactory implements ProtocolManagerHandle.Factory {

  @Override
  public ProtocolManagerHandle create(Agent agent) {
    return new ProtocolManager(agent);
  }
}
