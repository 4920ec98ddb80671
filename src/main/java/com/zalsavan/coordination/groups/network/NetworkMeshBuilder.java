/*
 * Collects a mesh's settings and agents, then builds a DefaultNetworkMesh by adding the agents,
 * laying down topology links and optionally starting it.
 */
package com.zalsavan.coordination.groups.network;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builder for {@link NetworkMesh} instances.
 *
 * <p>Creates the mesh with a specified topology and connects agents accordingly.</p>
 */
public final class NetworkMeshBuilder {

    private String id = UUID.randomUUID().toString();
    private String name;
    private String description;
    private Topology topology = Topology.FULL_MESH;
    private GroupPolicy policy = GroupPolicy.DEFAULT;
    private final List<Agent> members = new ArrayList<>();
    private boolean autoStart = false;

    /**
     * Package-private, so code outside this package gets a builder through NetworkMesh.builder().
     */
    NetworkMeshBuilder() {}

    public NetworkMeshBuilder id(String id) { this.id = id; return this; }
    public NetworkMeshBuilder name(String name) { this.name = name; return this; }
    public NetworkMeshBuilder description(String description) { this.description = description; return this; }
    public NetworkMeshBuilder topology(Topology topology) { this.topology = topology; return this; }
    public NetworkMeshBuilder policy(GroupPolicy policy) { this.policy = policy; return this; }
    public NetworkMeshBuilder add(Agent agent) { this.members.add(agent); return this; }
    public NetworkMeshBuilder add(Agent... agents) {
        for (Agent a : agents) this.members.add(a);
        return this;
    }
    public NetworkMeshBuilder autoStart(boolean autoStart) { this.autoStart = autoStart; return this; }

    /**
     * Builds the NetworkMesh instance.
     *
     * @return a fully configured mesh
     */
    public NetworkMesh build() {
        if (name == null || name.isBlank()) {
            // A null or blank name becomes "Mesh-" plus the first eight characters of the id, or
            // the whole id if it is shorter; for example, id "abc" gives "Mesh-abc".
            name = "Mesh-" + id.substring(0, Math.min(8, id.length()));
        }

        DefaultNetworkMesh mesh = new DefaultNetworkMesh(id, name, description, topology, policy);

        // Members go in before initializeTopology, which links only agents already in the mesh.
        for (Agent agent : members) {
            mesh.addMember(agent);
        }

        // Initialize topology connections
        mesh.initializeTopology();

        // The mesh is started only if asked and the policy accepts the number of agents given to
        // the builder; otherwise it is returned unstarted.
        if (autoStart && policy.hasMinimumMembers(members.size())) {
            mesh.start();
        }

        return mesh;
    }
}
