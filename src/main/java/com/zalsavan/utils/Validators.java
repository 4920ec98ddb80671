/*
 * Static argument checks that throw IllegalArgumentException, not NullPointerException, on failure
 * and otherwise return the value unchanged, so a caller can check and assign in one expression.
 */
package com.zalsavan.utils;

import java.util.Collection;

/**
 * Argument checks shared by the library.
 */
public final class Validators {

    private Validators() {
        // Utility class
    }

    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Whitespace counts as content here, so " " is not empty.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String requireNonEmpty(String value, String message) {
        if (isNullOrEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static <C extends Collection<?>> C requireNonEmpty(C value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Unlike requireNonEmpty, rejects strings of only whitespace: "  " fails here but passes the
     * String overload of requireNonEmpty.
     */
    public static String requireNonBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
