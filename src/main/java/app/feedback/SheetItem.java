/*
 * Plain holder for one sheet row's label, icon, tints, intent, click listener and gravity, read by
 * FeedbackSheetBuilder when it builds the row; setters return this for chaining.
 */
package app.feedback;

import android.content.Intent;
import android.view.View;

public class SheetItem {

    private String text;
    /**
     * The boxed Integer fields use null to mean not set, which the builder checks to pick defaults
     * or skip the icon.
     */
    private Integer icon;
    private Integer iconTint;
    private Integer darkIconTint;
    private Intent intent;
    private View.OnClickListener clickListener;
    private Integer gravity;
    /**
     * Starts true, so an icon is tinted unless this changes.
     */
    private Boolean tinted = true;

    public Boolean isTinted() {
        return tinted;
    }

    public Integer getGravity() {
        return this.gravity;
    }

    public Integer getIcon() {
        return this.icon;
    }

    public Integer getDarkIconTint() {
        return this.darkIconTint;
    }

    public Integer getIconTint() {
        return this.iconTint;
    }

    public Intent getIntent() {
        return this.intent;
    }

    public View.OnClickListener getClickListener() {
        return this.clickListener;
    }

    public String getText() {
        return this.text;
    }

    public SheetItem setIcon(Integer icon) {
        this.icon = icon;

        return this;
    }

    public SheetItem setIconTint(Integer iconTint) {
        this.iconTint = iconTint;
        return this;
    }

    public SheetItem setPackageName(String packageName) {
        return this;
    }

    public SheetItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public SheetItem setText(String text) {
        this.text = text;
        return this;
    }
}
