/*
 * Builds a feedback sheet view from code. The constructor inflates the sheet layout once. Each
 * addItem, addEmailItem, addRateItem or addSectionHeader call appends views to the same items
 * container right away, so screen order follows call order. Alignment and typeface are fixed when
 * each row is built, so setEndAligned must come before the additions it should affect. setTitle
 * and setIconResId take effect only when getHeaderView runs, and getHeaderView returns the whole
 * inflated sheet.
 */
package app.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import androidx.core.graphics.drawable.DrawableCompat;

public class FeedbackSheetBuilder {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Created with no parent, so it carries no layout params until the caller places it.
     */
    private final View sheetView;

    /**
     * Read only while rows and headers are being built; changing it later leaves existing ones as
     * they are.
     */
    private boolean endAligned = false;
    /**
     * 0 means no icon: getHeaderView sets an image only for values above 0.
     */
    @DrawableRes
    private int iconResId = 0;
    private CharSequence title;
    private Typeface typeface;

    public FeedbackSheetBuilder(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        sheetView = inflater.inflate(SheetLayouts.sheetLayout, null);
    }

    /**
     * Builds one row as a horizontal LinearLayout holding an optional icon and the text. A click
     * listener takes precedence over an intent; with neither, the row is clickable but does
     * nothing when tapped.
     */
    @SuppressLint("RestrictedApi")
    private View createItemView(final SheetItem item) {

        LinearLayout horizontal = new LinearLayout(this.context);
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        horizontal.setClickable(true);
        if (item.getClickListener() != null) {
            horizontal.setOnClickListener(item.getClickListener());
        } else if (item.getIntent() != null) {
            horizontal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exceptions from starting the activity, such as when no installed app handles
                    // the intent, are caught, so the tap then has no effect.
                    try {
                        FeedbackSheetBuilder.this.context.startActivity(item.getIntent());
                    } catch (Exception e) {
                    }
                }
            });
        }

        TypedValue outValue = new TypedValue();
        // Resolving the theme attribute with resolveRefs true leaves the referenced drawable's ID
        // in resourceId, which becomes the row's pressed-state background.
        this.context.getTheme().resolveAttribute(ThemeAttrs.selectableBackground, outValue, true);
        horizontal.setBackgroundResource(outValue.resourceId);

        int padding = this.context.getResources()
            .getDimensionPixelSize(SheetDimens.itemPadding);
        horizontal.setPadding(padding, padding, padding, padding);

        // Layout params
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        horizontal.setLayoutParams(layoutParams);

        TextView textView = new TextView(this.context);
        // The typeface below is applied after the text appearance, so it wins over any typeface
        // the style sets.
        TextViewCompat.setTextAppearance(textView, SheetTextStyles.itemTextStyle);

        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textLayoutParams);
        if (this.typeface != null) {
            textView.setTypeface(this.typeface);
        }

        // Stays null without an icon; both addView calls below repeat the icon check before using
        // it.
        ImageView iconView = null;
        if (item.getIcon() != null) {
            iconView = new ImageView(this.context);
            int size = this.context.getResources()
                .getDimensionPixelSize(SheetDimens.iconSize);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            iconView.setLayoutParams(params);

            int iconPad = this.context.getResources()
                .getDimensionPixelSize(SheetDimens.iconPadding);
            iconView.setPadding(iconPad, 0, iconPad, 0);

            // Below API 21 the vector resource is loaded through VectorDrawableCompat; from API 21
            // on, the platform loads it itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                iconView.setImageDrawable(VectorDrawableCompat.create(iconView.getResources(), item.getIcon(),
                        iconView.getContext().getTheme()));
            } else {
                iconView.setImageResource(item.getIcon());
            }

            // wrap and mutate give this view its own drawable state, so tinting it does not change
            // other users of the same resource.
            Drawable icon = DrawableCompat.wrap(iconView.getDrawable()).mutate();
            if (item.isTinted()) {
                // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits. In night mode
                // the item's dark tint is used if set, otherwise the theme default; in day mode
                // the item tint is used if set, otherwise the default color resource.
                int currentNightMode = this.context.getResources()
                    .getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                    if (item.getDarkIconTint() != null) {
                        DrawableCompat.setTint(icon,
                            ContextCompat.getColor(this.context, item.getDarkIconTint()));
                    } else {
                        DrawableCompat.setTint(icon, ThemeColors.getDefaultIconTint(this.context));
                    }
                } else {
                    if (item.getIconTint() != null) {
                        DrawableCompat.setTint(icon,
                            ContextCompat.getColor(this.context, item.getIconTint()));
                    } else {
                        DrawableCompat.setTint(icon,
                            ContextCompat.getColor(this.context, SheetColors.defaultIconTint));
                    }
                }
            }
        } else {
            // Without an icon, the text gets the icon padding on all four sides instead.
            int pad = this.context.getResources()
                .getDimensionPixelSize(SheetDimens.iconPadding);
            textView.setPadding(pad, pad, pad, pad);
        }

        textView.setText(item.getText());

        // End alignment adds the text before the icon, so the icon sits on the end side; start
        // alignment reverses that. CENTER_VERTICAL is always OR'd in: an item gravity of
        // CENTER_HORIZONTAL (1) becomes 1 | 16 = 17, the value of CENTER.
        if (this.endAligned) {
            int gravity = item.getGravity() != null ? item.getGravity() : Gravity.END;
            gravity |= Gravity.CENTER_VERTICAL;
            horizontal.setGravity(gravity);
            textLayoutParams.gravity = gravity;
            horizontal.addView(textView);
            if (item.getIcon() != null) {
                horizontal.addView(iconView);
            }
        } else {
            int gravity = item.getGravity() != null ? item.getGravity() : Gravity.START;
            gravity |= Gravity.CENTER_VERTICAL;
            horizontal.setGravity(gravity);
            textLayoutParams.gravity = gravity;
            if (item.getIcon() != null) {
                horizontal.addView(iconView);
            }
            horizontal.addView(textView);
        }

        return horizontal;
    }

    private View createDivider() {
        // A fresh divider is inflated for each item with no parent; addItem supplies its layout
        // params.
        return inflater.inflate(SheetLayouts.dividerLayout, null);
    }

    public FeedbackSheetBuilder addEmailItem(String email) {
        return addEmailItemWithLabel(email, context.getString(SheetStrings.emailLabel));
    }

    public FeedbackSheetBuilder addEmailItemWithLabel(String email, String label) {
        SheetItem item = new SheetItem();

        item.setText(label);
        item.setIcon(SheetIcons.emailIcon);
        item.setIconTint(SheetColors.defaultIconTint);

        // SENDTO with a bare mailto: data URI restricts handlers to email apps, and the address
        // travels as a one-element EXTRA_EMAIL array.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });

        item.setIntent(intent);

        return addItem(item);
    }

    @SuppressLint("RestrictedApi")
    public FeedbackSheetBuilder addSectionHeader(String title) {
        TextView header = new TextView(this.context);
        header.setText(title);
        TextViewCompat.setTextAppearance(header, SheetTextStyles.headerTextStyle);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (this.typeface != null) {
            header.setTypeface(this.typeface);
        }

        int padding = this.context.getResources()
            .getDimensionPixelSize(SheetDimens.headerPadding);
        header.setPadding(padding, padding, padding, padding);
        // Headers follow the same alignment flag as rows, but they use the header padding
        // dimension and get no divider.
        if (this.endAligned) {
            header.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        } else {
            header.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }
        header.setLayoutParams(layoutParams);
        // Added to the same container as the items, so a header lands between whatever rows were
        // added before and after it.
        LinearLayout items = this.sheetView.findViewById(SheetIds.itemsContainer);
        items.addView(header);

        return this;
    }

    public FeedbackSheetBuilder addItem(final SheetItem item) {
        LinearLayout sheetItems = this.sheetView.findViewById(SheetIds.itemsContainer);
        View itemView = createItemView(item);

        sheetItems.addView(itemView);

        View divider = createDivider();
        // Every item is followed by a full-width divider whose height comes from the divider
        // dimension, including the last item.
        sheetItems.addView(divider,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    this.context.getResources()
                        .getDimensionPixelSize(SheetDimens.dividerHeight)));

        return this;
    }

    public FeedbackSheetBuilder addRateItem(String packageName) {
        return addRateItemWithLabel(packageName, this.context.getString(SheetStrings.rateLabel));
    }

    public FeedbackSheetBuilder addRateItemWithLabel(String packageName, String label) {
        SheetItem item = new SheetItem();

        item.setText(label);
        item.setIcon(SheetIcons.rateIcon);
        item.setIconTint(SheetColors.rateIconTint);
        item.setPackageName(packageName);

        Uri uri = Uri.parse("market://details?id=" + packageName);

        item.setIntent(new Intent(Intent.ACTION_VIEW, uri));

        return addItem(item);
    }

    public View getHeaderView() {
        TextView titleTextView = this.sheetView.findViewById(SheetIds.titleView);
        ImageView imageView = this.sheetView.findViewById(SheetIds.iconView);

        // A zero or negative ID keeps whatever image the layout itself defines.
        if (this.iconResId > 0) {
            imageView.setImageResource(iconResId);
        }

        // A null or empty title leaves the layout's own text in place.
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }

        titleTextView.setGravity(Gravity.CENTER);

        if (this.typeface != null) {
            titleTextView.setTypeface(this.typeface);
        }

        // Returns the whole sheet with its items, so calling this again just reapplies the same
        // header settings to the same view.
        return this.sheetView;
    }

    /**
     * Only rows and headers added after this call use the new value.
     */
    public FeedbackSheetBuilder setEndAligned(boolean endAligned) {
        this.endAligned = endAligned;

        return this;
    }

    public FeedbackSheetBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public FeedbackSheetBuilder setIconResId(@DrawableRes int iconResId) {
        this.iconResId = iconResId;
        return this;
    }
}
