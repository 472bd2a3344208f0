/*
 * Shows the installed apps for parental control in one of two modes, chosen by an intent extra. In
 * blocking mode, a tap toggles an app between BlockAlways and AllowAlways, and a switch stores the
 * block-new-apps setting. In time-limits mode, a tap toggles between AllowAlways and
 * AllowWithTimeLimits. onCreate builds the views and starts loader 0. onLoadFinished sets each
 * item's checked state from its stored policy, counts the checked items and installs the adapter.
 * Taps write policies through the shared AppControlDatabase and save the scroll position, which
 * onLoadFinished restores when it next installs an adapter.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.tracking.TrackableActivity;

import java.util.List;

import app.scan.AppControlDatabase;
import app.scan.AppControlDatabase.AccessPolicy;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import app.scan.ProtectionManager;
import app.scan.SettingKey;

public class ParentalControlApplicationListActivity extends TrackableActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<IconCheckBoxListAdapter.AppControlListItem>>, FsmsSimpleSwitchItem.OnCheckedChangeListener {
    private AppControlDatabase accessManager;
    private List<IconCheckBoxListAdapter.AppControlListItem> appItems;
    private FsmsSimpleSwitchItem blockNewAppsSwitch;
    private TextView countText;
    /**
     * Starts true so the loading view is visible until the first non-null list arrives, after
     * which it stays false.
     */
    private boolean isLoading = true;
    private View loadingView;
    private ListView listView;
    /**
     * A value of 0 means nothing to restore, because onLoadFinished only restores positions
     * greater than 0.
     */
    private int savedFirstPosition;
    private int savedTopOffset;
    private boolean timeLimitsMode;

    @Override
    public final Loader<List<IconCheckBoxListAdapter.AppControlListItem>> onCreateLoader(int id, Bundle args) {
        // Only loader id 0 is ever started, so the id and args are not inspected.
        return new ApplicationListAsyncTaskLoader(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Holds the loading view's visibility: 0 is View.VISIBLE, and it becomes 8 (View.GONE)
        // once loading is done.
        int i = 0;
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing key fall back to blocking mode.
        this.timeLimitsMode = extras != null && extras.getBoolean("extra_is_set_time_limits_mode");
        if (this.timeLimitsMode) {
            setContentView(2131427469);
            findViewById(2131230982).setOnClickListener(this);
        } else {
            setTheme(2131820950);
            setContentView(2131427472);
        }
        this.listView = (ListView) findViewById(2131231325);
        // The header is added as not selectable, but it still takes list position 0, so
        // onItemClick subtracts the header count.
        this.listView.addHeaderView((ViewGroup) getLayoutInflater().inflate(2131427470, this.listView, false), null, false);
        this.listView.setOnItemClickListener(this);
        if (!this.timeLimitsMode) {
            findViewById(2131231322).setVisibility(0);
            this.blockNewAppsSwitch = (FsmsSimpleSwitchItem) findViewById(2131231323);
            // The switch starts from the stored BLOCK_NEW_APPS setting before its listener is
            // attached, so this initial set does not write the setting back.
            this.blockNewAppsSwitch.setChecked(ProtectionManager.getInstance().getSyncManager().getBooleanSetting(SettingKey.BLOCK_NEW_APPS));
            this.blockNewAppsSwitch.setOnCheckedChangedListener(this);
            this.countText = (TextView) findViewById(2131231324);
            this.countText.setTextAppearance(this, 2131820968);
            // -65536 is 0xFFFF0000, opaque red.
            this.countText.setTextColor(-65536);
            ((TextView) findViewById(2131231002)).setText(2131755532);
        }
        UiHelper.lockOrientation(this);
        this.loadingView = findViewById(2131231345);
        this.accessManager = ProtectionManager.getInstance().getSyncManager();
        View view = this.loadingView;
        if (!this.isLoading) {
            i = 8;
        }
        view.setVisibility(i);
        // initLoader reuses an existing loader with id 0 if one is already running, and that
        // loader delivers its last result again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // List positions include the header view
        IconCheckBoxListAdapter.AppControlListItem item = this.appItems.get(position - this.listView.getHeaderViewsCount());
        if (this.timeLimitsMode) {
            AccessPolicy oldPolicy = this.accessManager.getPolicy(item.packageName, item.appType);
            AccessPolicy newPolicy = oldPolicy;
            // Only AllowAlways and AllowWithTimeLimits can be toggled here; any other policy shows
            // a long toast (duration 1), and since newPolicy stays equal to oldPolicy, nothing is
            // saved.
            if (oldPolicy == AccessPolicy.AllowAlways) {
                newPolicy = AccessPolicy.AllowWithTimeLimits;
            } else if (oldPolicy == AccessPolicy.AllowWithTimeLimits) {
                newPolicy = AccessPolicy.AllowAlways;
            } else {
                Toast.makeText(this, getText(2131755543), 1).show();
            }
            if (newPolicy != oldPolicy) {
                // The row is checked exactly when the app ends up with time limits.
                item.checked = newPolicy == AccessPolicy.AllowWithTimeLimits;
                saveScrollPosition();
                this.accessManager.setPolicy(item.packageName, newPolicy);
            }
        } else {
            // In blocking mode a checked row means BlockAlways, so flipping the flag also picks
            // the policy written below.
            item.checked = !item.checked;
            saveScrollPosition();
            AppControlDatabase appControlDatabase = this.accessManager;
            String packageName = item.packageName;
            AccessPolicy accessPolicy = item.checked ? AccessPolicy.BlockAlways : AccessPolicy.AllowAlways;
            appControlDatabase.setPolicy(packageName, accessPolicy);
        }
        ((BaseAdapter) ((HeaderViewListAdapter) adapterView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == 2131230982) {
            Intent intent = new Intent(this, ParentalControlSetDailyLimitActivity.class);
            // 33554432 is Intent.FLAG_ACTIVITY_FORWARD_RESULT, so any result owed to this screen's
            // caller passes to the daily-limit screen, which replaces this one when finish is
            // called.
            intent.addFlags(33554432);
            startActivity(intent);
            finish();
        }
    }

    private void saveScrollPosition() {
        this.savedFirstPosition = this.listView.getFirstVisiblePosition();
        View topChild = this.listView.getChildAt(0);
        // The offset is measured from the list's top padding; for example, a top row scrolled 30
        // px above the padding gives -30, which setSelectionFromTop accepts as is.
        this.savedTopOffset = topChild != null ? topChild.getTop() - this.listView.getPaddingTop() : 0;
    }

    @Override
    public final void onCheckedChanged(FsmsSimpleSwitchItem switchItem, boolean isChecked) {
        // Only the block-new-apps switch has this listener, and it exists only in blocking mode.
        if (switchItem.getId() == this.blockNewAppsSwitch.getId()) {
            ProtectionManager.getInstance().getSyncManager().setSetting(SettingKey.BLOCK_NEW_APPS, isChecked);
        }
    }

    @Override
    public final String getTrackingViewName() {
        return "parental_control_application_list_activity";
    }

    @Override
    public final void onLoadFinished(Loader<List<IconCheckBoxListAdapter.AppControlListItem>> loader, List<IconCheckBoxListAdapter.AppControlListItem> result) {
        List list = (List) result;
        if (list != null) {
            this.isLoading = false;
            // isLoading was just cleared, so this always hides the loading view (8, View.GONE).
            this.loadingView.setVisibility(this.isLoading ? 0 : 8);
            int appsBlockedCount = 0;
            for (IconCheckBoxListAdapter.AppControlListItem item : (List<IconCheckBoxListAdapter.AppControlListItem>) list) {
                AccessPolicy policy = this.accessManager.getPolicy(item.packageName, item.appType);
                boolean checked;
                boolean blockedAlways;
                if (this.timeLimitsMode) {
                    Object[] policyInfo = new Object[]{item.packageName, policy.toString()};
                    // In time-limits mode, always-blocked apps are flagged and left unchecked, so
                    // they are not counted.
                    if (policy == AccessPolicy.BlockAlways) {
                        blockedAlways = true;
                        checked = false;
                    } else {
                        checked = policy == AccessPolicy.AllowWithTimeLimits;
                        blockedAlways = false;
                    }
                } else {
                    checked = policy == AccessPolicy.BlockAlways;
                    blockedAlways = false;
                }

                item.checked = checked;
                item.blockedAlways = blockedAlways;
                // The count means blocked apps in blocking mode and apps with time limits in
                // time-limits mode.
                if (item.checked) {
                    appsBlockedCount++;
                }
            }
            // countText is set only in blocking mode, so no count is shown in time-limits mode.
            if (this.countText != null) {
                this.countText.setText(String.format(getResources().getString(2131755530), new Object[]{Integer.valueOf(appsBlockedCount)}));
            }
            this.appItems = list;
            this.listView.setAdapter(new IconCheckBoxListAdapter(this, this.appItems, this.timeLimitsMode ? 2131165341 : 2131165342));
            // The check against getCount, which includes the header, skips a stale position. For
            // example, a saved 12 with 40 rows is restored and then reset to 0, so later loads
            // start at the top unless a tap saves again.
            if (this.savedFirstPosition > 0 && this.savedFirstPosition < this.listView.getCount()) {
                this.listView.setSelectionFromTop(this.savedFirstPosition, this.savedTopOffset);
                this.savedFirstPosition = 0;
            }
        }
    }

    @Override
    public final void onLoaderReset(Loader<List<IconCheckBoxListAdapter.AppControlListItem>> loader) {
        // The loader only forgets its cached list on reset; the rows shown keep their own list.
    }
}
