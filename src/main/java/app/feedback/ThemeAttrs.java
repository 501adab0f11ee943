/*
 * Theme attribute ID that is resolved to give each item row its pressed background.
 */
package app.feedback;

public final class ThemeAttrs {
    public static final int selectableBackground = 2130969506;
}
