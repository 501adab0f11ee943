/*
 * View IDs looked up inside the inflated feedback sheet layout.
 */
package app.feedback;

public final class SheetIds {
    public static final int itemsContainer = 2131296271;
    public static final int iconView = 2131296689;
    public static final int titleView = 2131296548;
}
