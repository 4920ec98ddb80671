/*
 * Checks a network mesh of stub agents, each of which answers with its own id, so every response
 * can be traced to the agent that gave it. The helpers build a mesh with id "n" from a topology
 * and a list of ids. The tests count the links each topology makes, route a message between two
 * members and broadcast to all. They then cut links until routing reports that no path is left.
 */
package com.zalsavan.coordination.groups.network;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NetworkMeshTest {

    static Agent agent(String id) {
        return new Agent(id, id, new StubLLMClient(id, p -> id));
    }

    static NetworkMesh mesh(Topology topology, String... ids) {
        NetworkMeshBuilder builder = NetworkMesh.builder().id("n").topology(topology);
        for (String id : ids) {
            builder.add(agent(id));
        }
        return builder.build();
    }

    @Test
    void topologiesConnectTheirShape() {
        // Three nodes fully meshed give 3·2/2 = 3 links, four in a ring give one link per node
        // (4), and a star over four gives one link per node besides the hub (3).
        assertEquals(3, mesh(Topology.FULL_MESH, "a", "b", "c").getConnections().getConnectionCount());
        assertEquals(4, mesh(Topology.RING, "a", "b", "c", "d").getConnections().getConnectionCount());
        assertEquals(3, mesh(Topology.STAR, "a", "b", "c", "d").getConnections().getConnectionCount());
    }

    @Test
    void routesAlongAPathAndBroadcastsToAll() {
        NetworkMesh mesh = mesh(Topology.FULL_MESH, "a", "b", "c");
        assertEquals("Mesh-n", mesh.getName());

        NetworkMeshResult routed = mesh.routeMessage("a", "c", "hi");
        // In a full mesh a and c are linked directly, so the route has no middle hop and only the
        // target c answers.
        assertEquals(List.of("a", "c"), routed.routePath());
        assertEquals(Map.of("c", "c"), routed.responses());
        assertEquals(3, mesh.broadcastMessage("all").responses().size());

        // Cutting a–c and then b–c leaves c with no links at all, so no route to it can exist.
        mesh.disconnectPeers("a", "c");
        mesh.disconnectPeers("b", "c");
        assertEquals("No path from a to c", mesh.routeMessage("a", "c", "hi").error());
    }

    @Test
    void broadcastFailsWhenEveryMemberFails() {
        // A lone member whose client always throws makes the broadcast fail as a whole instead of
        // returning an empty set of responses.
        NetworkMesh mesh = NetworkMesh.builder().add(new Agent("x", "x", new StubLLMClient("x", p -> {
            throw new IllegalStateException("down");
        }))).build();
        NetworkMeshResult result = mesh.broadcastMessage("all");
        assertFalse(result.success());
        assertEquals("All members failed", result.error());
    }
}
