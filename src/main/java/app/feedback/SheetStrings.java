/*
 * String resource IDs for the default labels of the email and rate items.
 */
package app.feedback;

public final class SheetStrings {
    public static final int emailLabel = 2131886111;
    public static final int rateLabel = 2131886119;
}
