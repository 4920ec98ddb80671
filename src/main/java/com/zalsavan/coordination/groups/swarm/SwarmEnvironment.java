/*
 * Holds the state a swarm's members share: a free-form key/value store and a per-location map of
 * pheromone intensities by type, both kept in ConcurrentHashMap instances. Deposits add to an
 * intensity and cap it at 1.0. decayPheromones shrinks every intensity by the decay rate and drops
 * those that fall too low, so repeated deposits reinforce a location while unvisited locations
 * fade. Whole-map reads return immutable copies, not live views.
 */
package com.zalsavan.coordination.groups.swarm;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared environment for swarm coordination.
 * 
 * <p>Provides:
 * <ul>
 *   <li>Pheromone maps for stigmergy</li>
 *   <li>Shared data structures</li>
 * </ul>
 */
public class SwarmEnvironment {
    
    private final ConcurrentHashMap<String, Object> data;
    private final ConcurrentHashMap<String, ConcurrentHashMap<PheromoneType, Double>> pheromones;
    private final double decayRate;
    
    public SwarmEnvironment() {
        this(0.1);
    }
    
    public SwarmEnvironment(double decayRate) {
        this.data = new ConcurrentHashMap<>();
        this.pheromones = new ConcurrentHashMap<>();
        // The rate is clamped to 0..1. A rate of 1.5 becomes 1.0, so every pheromone is cleared on
        // the next decay. A rate of -0.2 becomes 0, so intensities at or above 0.01 never shrink.
        this.decayRate = Math.max(0, Math.min(1, decayRate));
    }
    
    // ==================== Data Storage ====================
    
    public void put(String key, Object value) {
        data.put(key, value);
    }
    
    public Object get(String key) {
        return data.get(key);
    }
    
    @SuppressWarnings("unchecked")
    public <T> Optional<T> get(String key, Class<T> type) {
        Object value = data.get(key);
        if (value != null && type.isInstance(value)) {
            return Optional.of((T) value);
        }
        return Optional.empty();
    }
    
    public Object remove(String key) {
        return data.remove(key);
    }
    
    public boolean contains(String key) {
        return data.containsKey(key);
    }
    
    public Map<String, Object> getAll() {
        return Map.copyOf(data);
    }
    
    public void clearData() {
        data.clear();
    }
    
    // ==================== Pheromones (Stigmergy) ====================
    
    /**
     * Deposit pheromone at a location.
     */
    public synchronized void depositPheromone(String location, PheromoneType type, double intensity) {
        // computeIfAbsent creates the location's map on the first deposit, and compute adds per
        // type with a cap at 1.0. For example, with 0.7 stored, depositing 0.5 leaves 1.0.
        pheromones.computeIfAbsent(location, k -> new ConcurrentHashMap<>())
                 .compute(type, (k, v) -> Math.min(1.0, (v == null ? 0 : v) + intensity));
    }
    
    /**
     * Sense pheromone at a location.
     */
    public double getPheromoneIntensity(String location, PheromoneType type) {
        ConcurrentHashMap<PheromoneType, Double> locationPheromones = pheromones.get(location);
        if (locationPheromones == null) {
            return 0.0;
        }
        return locationPheromones.getOrDefault(type, 0.0);
    }
    
    /**
     * Get all pheromones at a location.
     */
    public Map<PheromoneType, Double> getPheromonesAt(String location) {
        ConcurrentHashMap<PheromoneType, Double> locationPheromones = pheromones.get(location);
        return locationPheromones == null ? Map.of() : Map.copyOf(locationPheromones);
    }
    
    /**
     * Get all locations with pheromones.
     */
    public Set<String> getPheromoneLocations() {
        return Set.copyOf(pheromones.keySet());
    }
    
    /**
     * Decay all pheromones.
     */
    public synchronized void decayPheromones() {
        // Works in two passes per location, scaling and then removing zeros, and finally removes
        // locations left with no types. As a result, getPheromoneLocations lists only locations
        // that still hold intensities.
        pheromones.forEach((location, types) -> {
            types.replaceAll((type, intensity) -> {
                // With the default rate 0.1, an intensity of 0.5 becomes 0.45. An intensity of
                // 0.011 becomes 0.0099, which is under the 0.01 floor and is set to zero.
                double newIntensity = intensity * (1.0 - decayRate);
                return newIntensity < 0.01 ? 0.0 : newIntensity;
            });
            
            // Remove zero-intensity pheromones
            types.entrySet().removeIf(e -> e.getValue() <= 0);
        });
        
        // Remove empty locations
        pheromones.entrySet().removeIf(e -> e.getValue().isEmpty());
    }
    
    public void clearPheromones() {
        pheromones.clear();
    }
    
    public double getDecayRate() {
        return decayRate;
    }
    
    // ==================== Lifecycle ====================
    
    public void clear() {
        clearData();
        clearPheromones();
    }
    
    /**
     * Get statistics about the environment.
     */
    public Map<String, Object> getStats() {
        // Counts type entries across all locations; for example, two locations holding two types
        // and one type give 3.
        int totalPheromones = pheromones.values().stream()
                                       .mapToInt(Map::size)
                                       .sum();
        
        // Map.of boxes the sizes as Integer, and SwarmState.snapshot relies on that when it casts
        // these values.
        return Map.of(
            "dataEntries", data.size(),
            "pheromoneLocations", pheromones.size(),
            "totalPheromones", totalPheromones,
            "decayRate", decayRate
        );
    }
}
