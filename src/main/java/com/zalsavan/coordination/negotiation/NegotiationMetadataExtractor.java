package com.zalsavan.coordination.negotiation;

import com.zalsavan.annotations.Coordination;
import com.zalsavan.coordination.negotiation.strategy.ConcessionStrategy;
import com.zalsavan.coordination.negotiation.strategy.ExponentialConcession;
import com.zalsavan.coordination.negotiation.strategy.LinearConcession;
import com.zalsavan.coordination.negotiation.strategy.TimeDependentConcession;
import com.zalsavan.coordination.negotiation.strategy.TitForTatConcession;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

/**
 * Extracts negotiation configuration from {@link Coordination.Negotiation} annotation metadata.
 *
 * <p>Provides static utility methods to resolve concession strategies by name
 * and to extract a complete {@link NegotiationConfig} from class or annotation metadata.
 */
public final class NegotiationMetadataExtractor {

    private NegotiationMetadataExtractor() {
        // utility class
    }

    /**
     * Extracts a {@link NegotiationConfig} from a class annotated with {@link Coordination}.
     *
     * @param clazz the annotated class
     * @return optional configuration, empty if negotiation type is NONE or no annotation
     * @throws NullPointerException if clazz is null
     */
    public static Optional<NegotiationConfig> extract(Class<?> clazz) {
        Coordination coordination = clazz.getAnnotation(Coordination.class);
        if (coordination == null) {
            return Optional.empty();
        }
        return extract(coordination.negotiation());
    }

    /**
     * Extracts a {@link NegotiationConfig} from a {@link Coordination.Negotiation} annotation.
     *
     * @param negotiation the negotiation annotation
     * @return optional configuration, empty if type is NONE
     * @throws NullPointerException if negotiation is null
     */
    public static Optional<NegotiationConfig> extract(Coordination.Negotiation negotiation) {
        if (negotiation.type() == Coordination.NegotiationType.NONE) {
            return Optional.empty();
        }

        ConcessionStrategy strategy = resolveConcessionStrategy(negotiation.concessionStrategy());
        Duration timeout = Duration.parse(negotiation.timeout());

        NegotiationConfig config = new NegotiationConfig(
                negotiation.type(),
                negotiation.maxRounds(),
                timeout,
                negotiation.reservationValue(),
                negotiation.initialOffer(),
                strategy
        );

        return Optional.of(config);
    }

    /**
     * Resolves a concession strategy from its string name.
     *
     * @param name strategy name (e.g., "linear", "exponential")
     * @return the resolved strategy
     * @throws IllegalArgumentException if the name is not recognized
     */
    public static ConcessionStrategy resolveConcessionStrategy(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "linear" -> new LinearConcession();
            case "exponential" -> new ExponentialConcession();
            case "tit_for_tat" -> new TitForTatConcession();
            case "time_dependent" -> new TimeDependentConcession();
            default -> throw new IllegalArgumentException(
                    "Unknown concession strategy: " + name
            );
        };
    }
}
