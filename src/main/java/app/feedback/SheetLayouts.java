/*
 * Layout resource IDs for the sheet and the per-item divider, both inflated by
 * FeedbackSheetBuilder.
 */
package app.feedback;

public final class SheetLayouts {
    public static final int dividerLayout = 2131492893;
    public static final int sheetLayout = 2131492892;
}
