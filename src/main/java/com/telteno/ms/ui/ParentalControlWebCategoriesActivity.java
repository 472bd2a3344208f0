/*
 * Shows the web content categories as a multi-choice list of icon check boxes and toggles each
 * category's stored flag when its row is tapped. onResume copies each category's stored status
 * into the blocked field of its list item. onItemClick flips that field, writes a new flag derived
 * from the stored value for the category and for every child category, and then refreshes the
 * adapter so the rows redraw.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.Map;

import app.scan.FeatureFlags2;

public class ParentalControlWebCategoriesActivity extends TrackableActivity implements AdapterView.OnItemClickListener {
    private TextView titleView;
    private ListView listView;

    private IconCheckBoxListAdapter adapter;

    private WebContentCategoryToUiHelper categoryHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parental_control_web_categories_activity);
        UiHelper.lockOrientation(this);

        categoryHelper = new WebContentCategoryToUiHelper(this);

        titleView = (TextView) findViewById(R.id.web_categories_title);
        listView = (ListView) findViewById(R.id.web_categories_list);

        // The adapter shares categoryHelper.items, so changes to an item's blocked field appear
        // once notifyDataSetChanged is called.
        adapter = new IconCheckBoxListAdapter(this, categoryHelper.items, R.drawable.list_item_background_with_shadow);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Map<String, Boolean> statusMap = ParentalControlSettings.getInstance().getCategoryStatuses();

        for (int i = 0; i < categoryHelper.items.size(); ++i) {
            IconCheckBoxListAdapter.WebCategoryListItem item = categoryHelper.items.get(i);
            Boolean status = statusMap.get(item.category.code);

            // Only a stored TRUE marks a category as allowed; a false entry, or a code missing
            // from the map, shows it as blocked.
            item.blocked = (status == Boolean.TRUE) ? false : true;
        }
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long row) {
        // Ignores taps on positions past the end of the item list, such as extra rows the list may
        // hold.
        if (categoryHelper == null || position >= categoryHelper.items.size())
            return;

        FeatureFlags2 featureFlags = ParentalControlSettings.getInstance();
        IconCheckBoxListAdapter.WebCategoryListItem clickedItem = categoryHelper.items.get(position);

        OrspCommon.OrspCategory category = clickedItem.category;
        int state = featureFlags.getValue(category.code);

        // A stored value of -1 leaves both the item and every flag untouched, so the tap is
        // ignored.
        if (state == -1)
            return;

        clickedItem.blocked = !clickedItem.blocked;

        // The stored value decides the write, not the item. A stored 1 writes false and any other
        // value, 0 for instance, writes true. The same value then goes to each child category, so
        // a parent and its children end up with one flag.
        boolean newState = state == 1 ? false : true;

        featureFlags.putFlag(category.code, newState);


        for (OrspCommon.OrspCategory nestedCategory : clickedItem.children) {
            featureFlags.putFlag(nestedCategory.code, newState);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public final String getTrackingViewName() {
        return "parental_control_set_web_categories_activity";
    }
}
