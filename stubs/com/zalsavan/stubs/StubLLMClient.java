/*
 * STAND-IN: stands in for a real LLM service (a provider's chat API), which this
 * library does not ship. It computes each reply from the prompt text with a rule;
 * the default rule answers with the model name and the prompt's last line.
 */
package com.zalsavan.stubs;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.function.Function;

/**
 * An {@link LLMClient} whose answers are computed from the prompt by a rule.
 */
public class StubLLMClient implements LLMClient {

    private final String model;
    private final Function<String, String> rule;

    public StubLLMClient(String model, Function<String, String> rule) {
        this.model = model;
        this.rule = rule;
    }

    public StubLLMClient(String model) {
        this(model, prompt -> {
            String[] lines = prompt.strip().split("\n");
            return model + " on: " + lines[lines.length - 1].strip();
        });
    }

    @Override
    public ChatResponse chat(String prompt) {
        return new ChatResponse(rule.apply(prompt));
    }

    @Override
    public String getModel() {
        return model;
    }
}
