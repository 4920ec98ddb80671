package com.zalsavan.llm;

/**
 * Answer of a language model.
 */
public record ChatResponse(String content) {

    public String getContent() {
        return content;
    }
}
