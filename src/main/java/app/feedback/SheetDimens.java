/*
 * Gathers the sheet layouts' dimension ids in one place. Each is an R.dimen id, not a pixel value,
 * so callers resolve it through the context's resources.
 */
package app.feedback;

import com.dalbera.booklibrary.R;

/**
 * Dimension resource ids read through getDimensionPixelSize for paddings and sizes.
 */
public final class SheetDimens {
    public static final int itemPadding = R.dimen.sheet_item_padding;
    public static final int iconSize = R.dimen.sheet_icon_size;
    public static final int iconPadding = R.dimen.sheet_icon_padding;
    public static final int headerPadding = R.dimen.sheet_header_padding;
    public static final int dividerHeight = R.dimen.sheet_divider_height;
}
