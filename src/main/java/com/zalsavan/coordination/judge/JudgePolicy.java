package com.zalsavan.coordination.judge;

/**
 * Quality evaluation policy for judged coordination.
 *
 * <p>After an agent produces output, the coordinator passes it to a JudgePolicy
 * implementation for quality evaluation. The judge decides whether the output
 * is approved (ship it), rejected (fail the run), or needs retry (feed
 * suggestions back to the agent).</p>
 *
 * <p>Implementations:</p>
 * <ul>
 *   <li>{@link ThresholdJudgePolicy} — score-based evaluation against a threshold</li>
 *   <li>{@link LLMJudgePolicy} — LLM-based quality assessment with scoring and feedback</li>
 * </ul>
 *
 * @see JudgeVerdict
 * @see JudgeContext
 */
@FunctionalInterface
public interface JudgePolicy {

    /**
     * Evaluate an agent's output and return a verdict.
     *
     * @param agentId the agent that produced the output
     * @param agentOutput the output produced by the agent
     * @param context iteration context including history of previous verdicts
     * @return a verdict: APPROVE, REJECT, or RETRY with suggestions
     */
    JudgeVerdict evaluate(String agentId, Object agentOutput, JudgeContext context);
}
