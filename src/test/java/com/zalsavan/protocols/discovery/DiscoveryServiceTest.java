/*
 * Checks the lookups of the shared DiscoveryService and of a per-test CapabilityRegistry. Lookups
 * by topic, role, domain, paradigm and capability are shown to ignore case, and domain and
 * capability lookups to match on part of a name. Registration is shown to tolerate the same
 * instance twice but to reject a second agent with a used id.
 */
package com.zalsavan.protocols.discovery;

import com.zalsavan.agents.Agent;
import com.zalsavan.models.agent.Capability;
import com.zalsavan.protocols.TestAgents.Bc;
import com.zalsavan.protocols.TestAgents.MathAgent;
import com.zalsavan.protocols.TestAgents.Ns;
import com.zalsavan.protocols.TestAgents.Ps;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class DiscoveryServiceTest {

    private static Set<String> ids(List<Agent> agents) {
        return agents.stream().map(Agent::id).collect(Collectors.toSet());
    }

    @Test
    void findsAgentsByIdTopicRoleDomainAndParadigm() {
        DiscoveryService discovery = DiscoveryService.getInstance();
        // The singleton keeps registrations from other test classes, so it is emptied before
        // registering.
        discovery.clear();
        Agent b = new MathAgent("b");
        List.of(new Bc("bc"), new Ps("ps"), new Ns("ns"), b).forEach(discovery::register);

        assertSame(b, discovery.findAgent("b"));
        // Compared as sets because the order of results is not asserted. Ns counts even though it
        // cannot subscribe.
        assertEquals(Set.of("bc", "ns", "ps"), ids(discovery.findByTopic("NEWS")));
        assertEquals(List.of(b), discovery.findByRole("mathrole"));
        // "MAT" matches the domain "math" although it is only part of it.
        assertEquals(List.of(b), discovery.findByDomain("MAT"));
        assertEquals(Set.of("ps"), ids(discovery.findByParadigm("pubsub")));
        // Registering the same instance again is accepted, while a new agent reusing id "b" throws
        // IllegalStateException.
        discovery.register(b);
        assertThrows(IllegalStateException.class, () -> discovery.register(new MathAgent("b")));
    }

    @Test
    void findsAgentsByAdvertisedCapability() {
        // create() gives a fresh registry, so nothing needs clearing here.
        CapabilityRegistry registry = CapabilityRegistry.create();
        Agent b = new MathAgent("b");
        Agent bc = new Bc("bc");
        registry.advertise(b, List.of(new Capability("math.add", "Adds numbers")));
        registry.advertise(bc, List.of(new Capability("translate", "Translate text")));

        // "ADD" matches "math.add" regardless of case and as only part of the name.
        assertEquals(List.of(b), registry.findByCapability("ADD"));
        assertEquals(List.of(bc), registry.findAgents(CapabilityFilter.builder().descriptionContains("TEXT").build()));
        // The names are copied into a list so that their order can be asserted.
        assertEquals(List.of("math.add", "translate"), List.copyOf(registry.listAllCapabilityNames()));
    }
}
