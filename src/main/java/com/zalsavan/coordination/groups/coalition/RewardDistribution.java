/*
 * Splits a total value among members keyed by ID, and each constant picks the rule that turns
 * contribution scores into amounts. calculate takes the total and a map of ID to score, switches
 * on the constant, and fills a new map. SHAPLEY hands off to a private helper that writes into
 * that same map and then rescales it. Nothing is kept between calls, so one constant can serve
 * many callers.
 */
package com.zalsavan.coordination.groups.coalition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reward distribution methods.
 *
 */
public enum RewardDistribution {
  
  /** Equal share for all members */
  EQUAL("Equal share for all members"),
  
  /** Proportional to contribution scores */
  PROPORTIONAL("Proportional to contribution"),
  
  /** Shapley value - fair division based on marginal contributions */
  SHAPLEY("Shapley value fair division"),
  
  /** Nucleolus - minimize maximum dissatisfaction */
  NUCLEOLUS("Minimize maximum dissatisfaction"),
  
  /** Based on task performance */
  PERFORMANCE_BASED("Based on task performance quality"),
  
  /** Seniority or tenure based */
  SENIORITY_BASED("Higher share for senior/early members"),
  
  /** Winner takes all (for competitive scenarios) */
  WINNER_TAKE_ALL("Best performer gets majority");

  /**
   * Human-readable text fixed for each constant and returned unchanged by getDescription.
   */
  private final String description;

  RewardDistribution(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Calculate rewards based on distribution method.
   *
   * @param totalValue the total value to distribute
   * @param contributions map of member ID to contribution score
   * @return map of member ID to reward amount
   */
  public Map<String, Double> calculate(double totalValue, Map<String, Double> contributions) {
    // Empty input returns an immutable empty map before any branch divides by the member count,
    // which would be zero.
    if (contributions.isEmpty()) {
      return Map.of();
    }

    Map<String, Double> rewards = new HashMap<>();

    switch (this) {
      case EQUAL -> {
        // Scores are ignored. Example: 100 over 4 members gives 25 each.
        double share = totalValue / contributions.size();
        contributions.keySet().forEach(memberId -> rewards.put(memberId, share));
      }
      case PROPORTIONAL -> {
        double totalContribution = contributions.values().stream().mapToDouble(Double::doubleValue).sum();
        // A score sum of zero or less cannot be used as a divisor for ratios, so the branch falls
        // back to equal shares.
        if (totalContribution > 0) {
          contributions.forEach((memberId, contribution) -> {
            // Example: scores 3 and 1 with total 100 give ratios 0.75 and 0.25, so 75 and 25.
            double ratio = contribution / totalContribution;
            rewards.put(memberId, totalValue * ratio);
          });
        } else {
          // Fall back to equal if no contributions
          double share = totalValue / contributions.size();
          contributions.keySet().forEach(memberId -> rewards.put(memberId, share));
        }
      }
      case SHAPLEY -> {
        // Simplified Shapley value approximation
        calculateShapleyApprox(totalValue, contributions, rewards);
      }
      case NUCLEOLUS -> {
        // Simplified nucleolus - equal baseline plus proportional bonus
        double minShare = (totalValue * 0.1) / contributions.size();
        double remaining = totalValue * 0.9;
        double totalContribution = contributions.values().stream().mapToDouble(Double::doubleValue).sum();
        contributions.forEach((memberId, contribution) -> {
          double proportionalPart = totalContribution > 0 
              ? (contribution / totalContribution) * remaining 
              : remaining / contributions.size();
          rewards.put(memberId, minShare + proportionalPart);
        });
      }
      case PERFORMANCE_BASED -> {
        // Best performers get more (using contribution as performance proxy)
        double totalContribution = contributions.values().stream().mapToDouble(Double::doubleValue).sum();
        // Uses the same score ratio as PROPORTIONAL but has no equal-share branch, so the map is
        // filled only when scores sum to more than zero.
        if (totalContribution > 0) {
          contributions.forEach((memberId, contribution) -> {
            double ratio = contribution / totalContribution;
            rewards.put(memberId, totalValue * ratio);
          });
        }
      }
      case SENIORITY_BASED -> {
        // Higher share for earlier members (assuming iteration order as seniority)
        List<String> orderedIds = new ArrayList<>(contributions.keySet());
        double totalWeight = 0;
        Map<String, Double> weights = new HashMap<>();
        
        for (int i = 0; i < orderedIds.size(); i++) {
          double weight = contributions.size() - i; // Most senior gets highest weight
          weights.put(orderedIds.get(i), weight);
          totalWeight += weight;
        }
        
        for (String id : orderedIds) {
          // Example with three members and total 60: weights 3, 2 and 1 sum to 6, giving 30, 20
          // and 10.
          rewards.put(id, totalValue * (weights.get(id) / totalWeight));
        }
      }
      case WINNER_TAKE_ALL -> {
        // Find the best performer
        String winner = contributions.entrySet().stream()
            .max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse(null);
        
        if (winner != null) {
          // Winner gets 70%, or all of it when alone
          rewards.put(winner, contributions.size() == 1 ? totalValue : totalValue * 0.7);
          
          // Rest split equally (30%)
          double loserShare = (totalValue * 0.3) / Math.max(1, contributions.size() - 1);
          contributions.keySet().forEach(memberId -> {
            if (!memberId.equals(winner)) {
              rewards.put(memberId, loserShare);
            }
          });
        }
      }
      default -> {
      }
    }

    return rewards;
  }

  /**
   * Simplified Shapley value approximation.
   */
  private void calculateShapleyApprox(double totalValue, Map<String, Double> contributions, 
      Map<String, Double> rewards) {
    
    // Simplified: use combination of proportional and equal
    double totalContribution = contributions.values().stream().mapToDouble(Double::doubleValue).sum();
    // Each weight averages the member's score ratio with an equal 1/n share, which blends
    // proportional and equal division.
    int n = contributions.size();
    
    contributions.forEach((id, contribution) -> {
      double proportionalShare = totalContribution > 0 
          ? contribution / totalContribution 
          : 1.0 / n;
      double marginalBonus = 1.0 / n;
      // Example: scores 3 and 1 with total 100 give ratios 0.75 and 0.25. Adding 0.5 to each and
      // halving gives 0.625 and 0.375, so 62.5 and 37.5.
      double shapleyWeight = (proportionalShare + marginalBonus) / 2;
      rewards.put(id, totalValue * shapleyWeight);
    });
    
    // Normalize to ensure total equals totalValue
    double sum = rewards.values().stream().mapToDouble(Double::doubleValue).sum();
    // Multiplies every amount by totalValue / sum so the rewards add up to totalValue. Skipped
    // when the sum is not positive, to avoid dividing by zero.
    if (sum > 0) {
      double factor = totalValue / sum;
      rewards.replaceAll((id, value) -> value * factor);
    }
  }
}
