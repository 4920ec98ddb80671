/*
 * Runs a debate through three LLM clients. In each round the proponent speaks first, then the
 * opponent answers with the proponent's text in its prompt, and each pair is stored as a
 * DebateRound. Rounds run up to maxRounds, or until the time budget is spent at a round boundary.
 * The judge then gets a transcript of all rounds, and its reply is split into a verdict, two side
 * summaries and a confidence fraction for the DebateResult. When a single call fails, the error is
 * logged and placeholder text takes its place; the exception is not thrown on.
 */
package com.zalsavan.coordination.debate;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes a multi-agent debate / deliberation pattern.
 *
 * <p>This executor runs a **structured debate** with rebuttal rounds — agents
 * share arguments, refine positions across multiple rounds, and a judge produces
 * a final verdict with a confidence score.
 *
 * @see DebateResult
 * @see DebateRound
 */
public final class DebateExecutor {

    private static final Logger log = LoggerFactory.getLogger(DebateExecutor.class);

    /**
     * Captures the first number of one to three digits after "confidence" or "certainty", with an
     * optional colon and percent sign; "Certainty: 85%" captures 85. The three-digit limit keeps
     * Integer.parseInt from overflowing.
     */
    private static final Pattern CONFIDENCE_PATTERN =
            Pattern.compile("(?:confidence|certainty)\\s*:?\\s*(\\d{1,3})%?", Pattern.CASE_INSENSITIVE);

    private static final String PROPONENT_PROMPT = """
            You are arguing IN FAVOR of the following position in a structured debate.

            Topic: %s

            %s

            Present your strongest arguments in favor. Be specific and evidence-based.
            If this is not the first round, address your opponent's counter-arguments.
            """;

    private static final String OPPONENT_PROMPT = """
            You are arguing AGAINST the following position in a structured debate.

            Topic: %s

            %s

            Present your strongest arguments against. Be specific and evidence-based.
            If this is not the first round, address your opponent's arguments.
            """;

    /**
     * The doubled percent sign is String.format's escape, so the judge sees a literal "85%"; a
     * single % here would make the format call throw.
     */
    private static final String JUDGE_PROMPT = """
            You are an impartial judge evaluating a debate on the following topic:

            Topic: %s

            DEBATE TRANSCRIPT:
            %s

            Provide your verdict with the following structure:
            1. VERDICT: Your conclusion on the topic
            2. REASONING: Key arguments that influenced your decision
            3. PRO SUMMARY: Strongest arguments from the proponent
            4. CON SUMMARY: Strongest arguments from the opponent
            5. CONFIDENCE: Your confidence level as a percentage (e.g., "Confidence: 85%%")
            """;

    private final LLMClient proponent;
    private final LLMClient opponent;
    private final LLMClient judge;
    private final int maxRounds;
    private final DebateFormat format;
    /**
     * This budget covers only the rounds; the judge is still called after it runs out.
     */
    private final Duration timeout;

    private DebateExecutor(Builder builder) {
        this.proponent = Objects.requireNonNull(builder.proponent, "proponent is required");
        this.opponent = Objects.requireNonNull(builder.opponent, "opponent is required");
        this.judge = Objects.requireNonNull(builder.judge, "judge is required");
        this.maxRounds = builder.maxRounds;
        this.format = builder.format;
        this.timeout = builder.timeout;
    }

    /**
     * Execute the debate on the given topic.
     *
     * @param topic the topic to debate
     * @return debate result with verdict and confidence
     */
    public DebateResult execute(String topic) {
        Objects.requireNonNull(topic, "topic is required");
        log.debug("Starting debate on topic: {}", topic);
        Instant start = Instant.now();

        List<DebateRound> rounds = new ArrayList<>();
        // These hold each side's latest successful reply and feed the next round's prompts; a
        // failed call leaves the previous text in place.
        String proContext = "";
        String conContext = "";

        for (int round = 1; round <= maxRounds; round++) {
            // The budget is checked only before a round starts, so a round already running can
            // overrun it; with a zero timeout no rounds run and the judge gets an empty
            // transcript.
            if (Duration.between(start, Instant.now()).compareTo(timeout) >= 0) {
                log.warn("Debate timed out after {} rounds", round - 1);
                break;
            }

            Instant roundStart = Instant.now();
            log.debug("Debate round {}/{}", round, maxRounds);

            // PROPONENT ARGUMENT
            String proHistory = (round == 1) ? "This is the opening round."
                    : "Previous opponent argument:\n" + conContext;
            String proPrompt = String.format(PROPONENT_PROMPT, topic, proHistory);
            String proArgument;
            // On failure the debate goes on: placeholder text is recorded for this round, but
            // proContext is not overwritten.
            try {
                ChatResponse proResponse = proponent.chat(proPrompt);
                proArgument = proResponse.getContent();
                proContext = proArgument;
            } catch (Exception e) {
                log.error("Proponent failed in round {}: {}", round, e.getMessage());
                proArgument = "Error: Unable to generate argument.";
            }

            // OPPONENT ARGUMENT
            String conHistory = "Proponent's argument:\n" + proArgument;
            // From round 2 the opponent sees the proponent's latest successful reply and its own
            // previous reply, instead of the round-1 text that quotes only proArgument.
            if (round > 1) {
                conHistory = "Previous proponent argument:\n" + proContext + "\n\nYour previous argument:\n" + conContext;
            }
            String conPrompt = String.format(OPPONENT_PROMPT, topic, conHistory);
            String conArgument;
            try {
                ChatResponse conResponse = opponent.chat(conPrompt);
                conArgument = conResponse.getContent();
                conContext = conArgument;
            } catch (Exception e) {
                log.error("Opponent failed in round {}: {}", round, e.getMessage());
                conArgument = "Error: Unable to generate counter-argument.";
            }

            rounds.add(new DebateRound(round, proArgument, conArgument,
                    Duration.between(roundStart, Instant.now())));
        }

        // JUDGE VERDICT
        String transcript = buildTranscript(rounds);
        String judgePrompt = String.format(JUDGE_PROMPT, topic, transcript);
        String verdict;
        double confidence;
        String proSummary = "";
        String conSummary = "";

        // Any exception from the judge call or from parsing leads to the catch block, where both
        // summaries stay empty and confidence is 0.0. That differs from the 0.5 that
        // extractConfidence returns when no score is found.
        try {
            ChatResponse judgeResponse = judge.chat(judgePrompt);
            String judgeOutput = judgeResponse.getContent();

            // Parse judge output
            verdict = extractSection(judgeOutput, "VERDICT");
            proSummary = extractSection(judgeOutput, "PRO SUMMARY");
            conSummary = extractSection(judgeOutput, "CON SUMMARY");
            confidence = extractConfidence(judgeOutput);

            // Without a readable VERDICT heading, the raw judge reply becomes the verdict, so its
            // text is not lost.
            if (verdict == null || verdict.isBlank()) {
                verdict = judgeOutput;
            }
        } catch (Exception e) {
            log.error("Judge evaluation failed: {}", e.getMessage());
            verdict = "Unable to reach verdict due to error: " + e.getMessage();
            confidence = 0.0;
        }

        return new DebateResult(verdict, confidence, rounds, rounds.size(),
                proSummary, conSummary, Duration.between(start, Instant.now()));
    }

    /**
     * Builds blocks such as "=== Round 1 ===", each followed by the PROPONENT and OPPONENT texts
     * and blank lines; an empty list gives an empty string.
     */
    private String buildTranscript(List<DebateRound> rounds) {
        StringBuilder sb = new StringBuilder();
        for (DebateRound round : rounds) {
            sb.append("=== Round ").append(round.roundNumber()).append(" ===\n\n");
            sb.append("PROPONENT:\n").append(round.proponentArgument()).append("\n\n");
            sb.append("OPPONENT:\n").append(round.opponentArgument()).append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Returns the trimmed text after "NAME:" up to the next line that starts with one of the five
     * known headings (a number such as "2." may come first), or up to the end of input. For
     * example, "1. VERDICT: Adopt it\n2. REASONING: cost" gives "Adopt it" for VERDICT. Matching
     * ignores case, a section may span lines, and the first match wins; no match gives "".
     */
    String extractSection(String output, String sectionName) {
        Pattern pattern = Pattern.compile(
                sectionName + "\\s*:\\s*(.*?)(?=\\n\\s*(?:\\d+\\.\\s*)?(?:VERDICT|REASONING|PRO SUMMARY|CON SUMMARY|CONFIDENCE)\\s*:|$)",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(output);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return "";
    }

    /**
     * Clamps the first captured number to 0–100 and scales it to 0.0–1.0: "Confidence: 85%" gives
     * 0.85 and "confidence 250" gives 1.0. With no match the result is 0.5.
     */
    double extractConfidence(String output) {
        Matcher matcher = CONFIDENCE_PATTERN.matcher(output);
        if (matcher.find()) {
            int value = Integer.parseInt(matcher.group(1));
            return Math.min(100, Math.max(0, value)) / 100.0;
        }
        return 0.5;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private LLMClient proponent;
        private LLMClient opponent;
        private LLMClient judge;
        /**
         * Defaults are three rounds, the STRUCTURED format and a ten-minute budget. The clients
         * have no default, so build() throws if any of them is unset.
         */
        private int maxRounds = 3;
        private DebateFormat format = DebateFormat.STRUCTURED;
        private Duration timeout = Duration.ofMinutes(10);

        private Builder() { }

        public Builder proponent(LLMClient proponent) { this.proponent = proponent; return this; }
        public Builder opponent(LLMClient opponent) { this.opponent = opponent; return this; }
        public Builder judge(LLMClient judge) { this.judge = judge; return this; }
        public Builder maxRounds(int maxRounds) {
            if (maxRounds < 1) throw new IllegalArgumentException("maxRounds must be >= 1");
            this.maxRounds = maxRounds; return this;
        }
        public Builder format(DebateFormat format) { this.format = Objects.requireNonNull(format); return this; }
        public Builder timeout(Duration timeout) { this.timeout = Objects.requireNonNull(timeout); return this; }

        public DebateExecutor build() { return new DebateExecutor(this); }
    }
}
