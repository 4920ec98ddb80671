/*
 * Names the two debate styles a DebateExecutor builder can select.
 */
package com.zalsavan.coordination.debate;

public enum DebateFormat {
    STRUCTURED,
    FREE_FORM
}
