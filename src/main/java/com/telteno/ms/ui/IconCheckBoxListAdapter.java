/*
 * Adapter that turns a list of ListItem subclasses into rows of icon, label and check box, built
 * in code and reused through the view-holder tag. Each item decides its own checked state and
 * whether it can be changed, and an item that cannot be changed is drawn at reduced opacity. The
 * check box does not take clicks, so the screen's item-click handler changes the item's fields and
 * then calls notifyDataSetChanged to redraw.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.reputation.OrspCommon.OrspCategory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * List adapter for rows of an icon, a label and a check box: the apps of app control and the
 * web categories of the web filter. The check box only shows the item's state; the screen changes
 * the item on a row click and then calls notifyDataSetChanged.
 */
public class IconCheckBoxListAdapter extends BaseAdapter {

    /**
     * One row of the list.
     */
    public abstract static class ListItem {
        public final String label;
        public final Drawable icon;

        /**
         * Package-private, so only the item types declared here and other classes of this package
         * can extend ListItem.
         */
        ListItem(String label, Drawable icon) {
            this.label = label;
            this.icon = icon;
        }

        /** Whether the check box of the row is set. */
        abstract boolean isChecked();

        /** Whether the row can be changed; a row that cannot is drawn dimmed. */
        boolean isChangeable() {
            // The default lets a row be changed; subclasses narrow this.
            return true;
        }
    }

    /**
     * An installed app. Checked means blocked in the blocking list and time-limited in the time
     * limit list.
     */
    public static class AppControlListItem extends ListItem {
        public final String packageName;
        /** The component that stands for the app in app control, or null for the app as a whole. */
        public final String appType;
        /**
         * Mutable so the screen can flip it on a click before it redraws the list.
         */
        public boolean checked;
        /** Set in the time limit list for apps that are always blocked and so have no time limit. */
        public boolean blockedAlways;

        public AppControlListItem(String packageName, String appType, Drawable icon, String label) {
            super(label, icon);
            this.packageName = packageName;
            this.appType = appType;
        }

        @Override
        boolean isChecked() {
            return checked;
        }

        @Override
        boolean isChangeable() {
            // An always-blocked app is drawn dimmed in the list.
            return !blockedAlways;
        }
    }

    /**
     * A web category of the filter, together with the categories that are always blocked or
     * allowed with it.
     */
    public static class WebCategoryListItem extends ListItem {
        public final OrspCategory category;
        /**
         * Fixed when the item is built; with no children given it is empty.
         */
        public final List<OrspCategory> children;
        /**
         * This is the value shown in the check box; the category is never reported as
         * unchangeable.
         */
        public boolean blocked;

        public WebCategoryListItem(OrspCategory category, String label, Drawable icon, OrspCategory... children) {
            super(label, icon);
            this.category = category;
            // Wrapped as unmodifiable, so the children list cannot be changed through this field.
            this.children = Collections.unmodifiableList(Arrays.asList(children));
        }

        @Override
        boolean isChecked() {
            return blocked;
        }
    }

    private final Context context;
    private final List<? extends ListItem> items;
    /**
     * Checked against 0 before use, so passing 0 leaves the row with its default background.
     */
    private final int backgroundResId;

    /**
     * @param backgroundResId drawable of each row's background, or 0 for none
     */
    public IconCheckBoxListAdapter(Context context, List<? extends ListItem> items, int backgroundResId) {
        this.context = context;
        this.items = items;
        this.backgroundResId = backgroundResId;
    }

    @Override
    public int getCount() {
        // A null list shows an empty list.
        return items == null ? 0 : items.size();
    }

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow positions rather than items when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RowViews row;
        // A new row is built only when the list has none to recycle, and its views are kept in the
        // tag so later binds skip the lookups.
        if (convertView == null) {
            row = new RowViews(context);
            convertView = row.root;
            // The background is set once when the row is created, because recycled rows already
            // carry it.
            if (backgroundResId != 0) {
                convertView.setBackgroundResource(backgroundResId);
            }
            convertView.setTag(row);
        } else {
            row = (RowViews) convertView.getTag();
        }

        final ListItem item = getItem(position);
        row.icon.setImageDrawable(item.icon);
        row.label.setText(item.label);
        // Every visible property is set on each bind, because a recycled row still shows the
        // previous item's icon, text, check and alpha.
        row.checkBox.setChecked(item.isChecked());
        // An unchangeable item is drawn at 40% opacity, and a changeable one at 100%, which also
        // undoes the dimming a recycled row may carry.
        final float alpha = item.isChangeable() ? 1f : 0.4f;
        row.icon.setAlpha(alpha);
        row.label.setAlpha(alpha);
        row.checkBox.setAlpha(alpha);
        return convertView;
    }

    /** The views of one row, built in code. */
    private static final class RowViews {
        final LinearLayout root;
        final ImageView icon;
        final TextView label;
        final CheckBox checkBox;

        RowViews(Context context) {
            // At density 2.0 this is 16px of padding and an 80px icon.
            final int padding = dpToPx(context, 8);
            final int iconSize = dpToPx(context, 40);

            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setPadding(padding, padding, padding, padding);
            // The root is a direct child of the list, so it needs AbsListView layout params, full
            // width and content height.
            root.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

            label = new TextView(context);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            final LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            labelParams.leftMargin = padding;
            labelParams.rightMargin = padding;
            root.addView(label, labelParams);

            checkBox = new CheckBox(context);
            // Clicks go to the list row, which the screen handles.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            root.addView(checkBox, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        private static int dpToPx(Context context, int dp) {
            // Rounds to whole pixels; for example, 40dp at density 1.5 is 60px.
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    context.getResources().getDisplayMetrics()));
        }
    }
}
