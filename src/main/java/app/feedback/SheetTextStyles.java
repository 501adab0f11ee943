/*
 * Style resource IDs applied to section header text and item text.
 */
package app.feedback;

public final class SheetTextStyles {
    public static final int headerTextStyle = 2131952415;
    public static final int itemTextStyle = 2131952414;
}
