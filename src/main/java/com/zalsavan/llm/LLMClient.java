package com.zalsavan.llm;

/**
 * Client of a language model. Callers hand in their own implementation;
 * the library holds no provider.
 */
public interface LLMClient {

    /**
     * Sends a prompt and returns the model's answer.
     */
    ChatResponse chat(String prompt);

    /**
     * @return the name of the model behind this client
     */
    String getModel();
}
