/*
 * Drawable resource IDs for the email and rate item icons.
 */
package app.feedback;

public final class SheetIcons {
    public static final int emailIcon = 2131230816;
    public static final int rateIcon = 2131230819;
}
