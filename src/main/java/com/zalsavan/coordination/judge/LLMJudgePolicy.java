/*
 * Turns an agent's output into a JudgeVerdict by asking an LLM. It fills a prompt with the agent
 * id, the iteration counters, the criteria, earlier verdicts from the JudgeContext and the output
 * text. It sends the prompt through the client, then parses the reply line by line with
 * case-insensitive regexes. A null output, a client exception, a blank reply or a missing decision
 * each yields RETRY, or REJECT when the context reports the final iteration. Both client and
 * criteria must be set on the builder, or build throws a NullPointerException.
 */
package com.zalsavan.coordination.judge;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM-based judge policy that uses an LLM to evaluate agent output quality.
 *
 * <p>Sends the agent's output along with evaluation criteria to an LLM via
 * {@link com.zalsavan.llm.LLMClient} and parses the structured text response into
 * a {@link JudgeVerdict}.</p>
 *
 * <p>Usage:</p>
 * <pre>{@code
 * var policy = LLMJudgePolicy.builder()
 *     .llmClient(client)
 *     .criteria("Output must be factual, well-formatted, and under 500 words")
 *     .build();
 * }</pre>
 *
 * <p>The policy asks the LLM to respond with a structured evaluation using
 * the format:</p>
 * <pre>
 * DECISION: APPROVE|REJECT|RETRY
 * SCORE: 0.85
 * REASON: The output is clear and factual.
 * SUGGESTIONS: Add more detail to section 2.
 * </pre>
 *
 * <p>Graceful degradation: if the LLM call fails or the response cannot be
 * parsed, returns RETRY (or REJECT on the final iteration) with a diagnostic
 * reason. This prevents a judge infrastructure failure from silently passing
 * bad output.</p>
 */
public final class LLMJudgePolicy implements JudgePolicy {

    private static final Logger log = LoggerFactory.getLogger(LLMJudgePolicy.class);

    /**
     * find() takes the first DECISION label anywhere in the reply, so the first one in the text
     * decides.
     */
    private static final Pattern DECISION_PATTERN = Pattern.compile(
            "DECISION:\\s*(APPROVE|REJECT|RETRY)", Pattern.CASE_INSENSITIVE);
    /**
     * Only a leading 0 or 1 is accepted. "SCORE: 10" captures "1" and becomes 1.0, "SCORE: 1.5" is
     * clamped to 1.0 later, and "SCORE: 85" or "SCORE: .8" fails to match and falls back to 0.5.
     */
    private static final Pattern SCORE_PATTERN = Pattern.compile(
            "SCORE:\\s*([01](?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);
    /**
     * DOTALL lets the lazy capture span lines until a newline followed by another label. Without
     * MULTILINE, $ means end of input, so a trailing REASON runs to the end.
     */
    private static final Pattern REASON_PATTERN = Pattern.compile(
            "REASON:\\s*(.+?)(?=\\n(?:SCORE|DECISION|SUGGESTIONS)|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * With DOTALL and no MULTILINE, this captures everything after the first SUGGESTIONS label to
     * the end of the reply, including any later lines.
     */
    private static final Pattern SUGGESTIONS_PATTERN = Pattern.compile(
            "SUGGESTIONS:\\s*(.+?)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The placeholders are filled in order: agent, iteration, max iterations, criteria, the
     * previous-feedback block and the output. The feedback block is either empty or ends with a
     * blank line, so it sits directly before the output heading.
     */
    private static final String EVALUATION_PROMPT = """
            You are a quality judge evaluating the output of an AI agent in a coordination cycle.

            AGENT: %s
            ITERATION: %d of %d
            CRITERIA: %s

            %sOUTPUT TO EVALUATE:
            %s

            Evaluate the output against the criteria. Respond in EXACTLY this format:

            DECISION: APPROVE or REJECT or RETRY
            SCORE: <number between 0.0 and 1.0>
            REASON: < brief explanation>
            SUGGESTIONS: <comma-separated improvement suggestions, or "none">

            Rules:
            - APPROVE if output fully meets criteria
            - RETRY if output has potential but needs improvement
            - REJECT only if output is fundamentally wrong or unsalvageable
            - Score reflects quality: 0.0 = worst, 1.0 = perfect
            """;

    private final LLMClient llmClient;
    private final String criteria;

    private LLMJudgePolicy(Builder builder) {
        this.llmClient = Objects.requireNonNull(builder.llmClient, "llmClient");
        this.criteria = Objects.requireNonNull(builder.criteria, "criteria");
    }

    @Override
    public JudgeVerdict evaluate(String agentId, Object agentOutput, JudgeContext context) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(context, "context");

        // A null output is judged without calling the LLM, which keeps toString off a null value.
        if (agentOutput == null) {
            return context.isFinalIteration()
                    ? JudgeVerdict.reject("Null output", 0.0, List.of("Agent must produce non-null output"))
                    : JudgeVerdict.retry("Null output", 0.0, List.of("Agent must produce non-null output"));
        }

        String previousFeedback = buildPreviousFeedback(context);
        // Locale.ROOT keeps the number formatting independent of the JVM default locale.
        String prompt = String.format(Locale.ROOT, EVALUATION_PROMPT,
                agentId, context.iteration(), context.maxIterations(),
                criteria, previousFeedback, agentOutput.toString());

        // The try also covers getContent and parsing, so any exception from those steps becomes
        // the degraded verdict below.
        try {
            ChatResponse response = llmClient.chat(prompt);
            String content = response.getContent();
            log.debug("Judge LLM response for agent {}: {}", agentId, content);

            return parseVerdict(content, agentId, context);
        } catch (Exception e) {
            log.error("LLM judge evaluation failed for agent {}: {}", agentId, e.getMessage());
            // Graceful degradation: never pass output when the judge itself fails
            return context.isFinalIteration()
                    ? JudgeVerdict.reject("Judge evaluation failed: " + e.getMessage(), 0.0,
                            List.of("Fix judge LLM connectivity"))
                    : JudgeVerdict.retry("Judge evaluation failed: " + e.getMessage(), 0.0,
                            List.of("Retry due to judge infrastructure error"));
        }
    }

    /**
     * Numbers each past verdict by its list position, not by context.iteration. Two prior verdicts
     * give lines such as "- Iteration 1: RETRY (score: 0.60) — reason". Suggestions are left out;
     * only decision, score and reason are sent.
     */
    private String buildPreviousFeedback(JudgeContext context) {
        if (context.previousVerdicts().isEmpty()) return "";
        var sb = new StringBuilder("PREVIOUS FEEDBACK:\n");
        for (int i = 0; i < context.previousVerdicts().size(); i++) {
            var v = context.previousVerdicts().get(i);
            sb.append(String.format(Locale.ROOT, "- Iteration %d: %s (score: %.2f) — %s%n",
                    i + 1, v.decision(), v.score(), v.reason()));
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Package-private so reply parsing can be exercised without an LLM call. Every field is parsed
     * before the decision check, but a missing decision discards them all in favour of the
     * fallback.
     */
    JudgeVerdict parseVerdict(String llmOutput, String agentId, JudgeContext context) {
        if (llmOutput == null || llmOutput.isBlank()) {
            return fallbackVerdict(agentId, context, "Empty LLM judge response");
        }

        JudgeVerdict.Decision decision = parseDecision(llmOutput);
        double score = parseScore(llmOutput);
        String reason = parseReason(llmOutput, agentId);
        List<String> suggestions = parseSuggestions(llmOutput);

        if (decision == null) {
            return fallbackVerdict(agentId, context, "Could not parse decision from LLM output");
        }

        // Enforce final iteration: no RETRY allowed
        if (context.isFinalIteration() && decision == JudgeVerdict.Decision.RETRY) {
            decision = JudgeVerdict.Decision.REJECT;
            reason = "Final iteration — " + reason;
        }

        return new JudgeVerdict(decision, reason, score, suggestions);
    }

    private JudgeVerdict.Decision parseDecision(String output) {
        Matcher m = DECISION_PATTERN.matcher(output);
        if (!m.find()) return null;
        return switch (m.group(1).toUpperCase(Locale.ROOT)) {
            case "APPROVE" -> JudgeVerdict.Decision.APPROVE;
            case "REJECT" -> JudgeVerdict.Decision.REJECT;
            case "RETRY" -> JudgeVerdict.Decision.RETRY;
            default -> null;
        };
    }

    private double parseScore(String output) {
        Matcher m = SCORE_PATTERN.matcher(output);
        // A missing score defaults to the middle value 0.5 rather than failing the whole verdict.
        if (!m.find()) return 0.5;
        try {
            double score = Double.parseDouble(m.group(1));
            // Clamps into the range the JudgeVerdict constructor demands, so an out-of-range
            // number cannot throw there.
            return Math.max(0.0, Math.min(1.0, score));
        } catch (NumberFormatException e) {
            return 0.5;
        }
    }

    private String parseReason(String output, String agentId) {
        Matcher m = REASON_PATTERN.matcher(output);
        if (!m.find()) return "No reason provided for agent " + agentId;
        return m.group(1).trim();
    }

    private List<String> parseSuggestions(String output) {
        Matcher m = SUGGESTIONS_PATTERN.matcher(output);
        if (!m.find()) return List.of();
        String raw = m.group(1).trim();
        // "none" in any case and an empty capture both mean no suggestions.
        if (raw.equalsIgnoreCase("none") || raw.isEmpty()) return List.of();
        List<String> suggestions = new ArrayList<>();
        // "Add detail, fix typos," splits into "Add detail" and "fix typos"; the empty piece after
        // the trailing comma is dropped.
        for (String s : raw.split(",")) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) suggestions.add(trimmed);
        }
        return List.copyOf(suggestions);
    }

    /**
     * A non-final fallback keeps a neutral 0.5 score, while a final one scores 0.0. The agent id
     * is appended to the reason in both cases.
     */
    private JudgeVerdict fallbackVerdict(String agentId, JudgeContext context, String reason) {
        return context.isFinalIteration()
                ? JudgeVerdict.reject(reason + " for agent " + agentId, 0.0, List.of())
                : JudgeVerdict.retry(reason + " for agent " + agentId, 0.5, List.of());
    }

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for LLMJudgePolicy.
     */
    public static final class Builder {
        private LLMClient llmClient;
        private String criteria;

        private Builder() {}

        /**
         * Set the LLM client used for quality evaluation.
         */
        public Builder llmClient(LLMClient llmClient) {
            this.llmClient = llmClient;
            return this;
        }

        /**
         * Set the evaluation criteria for the judge.
         */
        public Builder criteria(String criteria) {
            this.criteria = criteria;
            return this;
        }

        /**
         * Build the LLMJudgePolicy.
         */
        public LLMJudgePolicy build() {
            // The setters accept null; the required values are checked only here, through the
            // private constructor.
            return new LLMJudgePolicy(this);
        }
    }
}
