/*
 * Color resource IDs that FeedbackSheetBuilder resolves through ContextCompat.getColor to tint
 * icons.
 */
package app.feedback;

public final class SheetColors {
    public static final int defaultIconTint = 2131099678;
    public static final int rateIconTint = 2131099680;
}
