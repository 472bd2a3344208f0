/*
 * Shows installed apps grouped by privacy rating in an expandable list that keeps at most one
 * group open at a time. onCreate wires the list listeners, picks the group to open from an intent
 * extra or from saved state, and starts an asynchronous query of the ratings provider.
 * QueryHandler hands the resulting cursor to the adapter and re-expands that group, and
 * AppPrivacyContentObserver reruns the same query whenever the ratings data changes. The activity
 * finishes itself when a local broadcast reports that remote settings changed something, but it
 * only hears that broadcast between onResume and onPause.
 */
package com.telteno.ms.ui;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;

import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.lang.ref.WeakReference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppPrivacyRatingActivity extends BaseFullScreenActivity {

	private final String openedGroupKey = "privacy_settings_opened_group";
	/**
	 * Finishes the screen only when the broadcast carries the changes-happened extra set to true;
	 * a missing extras bundle counts as no change.
	 */
	private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals("rss.bc_remote_settings_handled")) {
				Bundle extras = intent.getExtras();
				final boolean remoteChangesHappened = (boolean) (extras != null ? extras.getBoolean("rss.bc_extra_changes_happened", false):false);
				if (remoteChangesHappened) {
					finish();
				}
			}

		}
	};

	private ExpandableListView listView;
	/**
	 * Index of the one expanded group, or -1 when none is open; onSaveInstanceState keeps it
	 * across recreation.
	 */
	private int openedGroup = -1;
	ApplicationPrivacyListAdapter adapter;
	private QueryHandler queryHandler;
	private AppPrivacyContentObserver contentObserver;
	/**
	 * Set just before a programmatic collapse so the collapse listener does not reset openedGroup
	 * to -1 for the group being replaced.
	 */
	private boolean ignoreCollapse;
	private View infoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131427516);

        infoView = findViewById(R.id.tips);
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.openQuickTips(AppPrivacyRatingActivity.this, 6, null);
            }
        });
        infoView.post(new UiHelper.TouchResizer(infoView));

        listView = ((ExpandableListView) findViewById(R.id.appPrivacyList));
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Expanding a new group collapses the previous one first, giving accordion
				// behavior. For example, with group 1 open, expanding group 2 collapses 1 and
				// leaves openedGroup at 2.
				if (openedGroup != groupPosition) {
					if (openedGroup != -1) {
						ignoreCollapse = true;
						listView.collapseGroup(openedGroup);
					}
					openedGroup = groupPosition;
				}
			}

		});
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				if (!ignoreCollapse) {
					openedGroup = -1;
				}
				// The flag is cleared on every collapse, so it covers only the single programmatic
				// collapse that set it.
				ignoreCollapse = false;
			}

		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true consumes clicks on groups with no children, so empty groups never
				// expand.
				return adapter.getChildrenCount(groupPosition) == 0;
			}

		});
		if (getIntent().hasExtra("extra_rating_group_to_open")) {
			openedGroup = getIntent().getIntExtra("extra_rating_group_to_open", -1);
			// The extra is consumed so that a later recreation falls back to saved state instead
			// of reopening the requested group.
			getIntent().removeExtra("extra_rating_group_to_open");
			if (openedGroup != -1 && openedGroup != 0) {
				// The requested value is mirrored into list order: 1 opens group 2, 2 opens group
				// 1 and 3 opens group 0, while 0 and -1 pass through unchanged.
				openedGroup = 3 - openedGroup;
			}
		} else if (savedInstanceState != null) {
			openedGroup = savedInstanceState.getInt(openedGroupKey, -1);
		}

		adapter = new AppPrivacyListAdapterAllApps(this);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The child cursor is moved to the clicked row before its package name, label and
				// rating are read.
				Cursor child = adapter.getChild(groupPosition, childPosition);
				child.moveToPosition(childPosition);
				String packageName = child.getString(child.getColumnIndex("column_package_name"));
				Object[] arrayOfObject = { Integer.valueOf(groupPosition), Integer.valueOf(childPosition), packageName };
				// Clicking this app's own entry opens a web page instead of the details screen.
				if (getPackageName().equals(packageName)) {
					UiHelper.openUrl(AppPrivacyRatingActivity.this, "https://mobile.vendor.example/permissions");
				} else {
					Intent intent = new Intent(AppPrivacyRatingActivity.this, AppPrivacyDetailsActivity.class);
					intent.putExtra("extra_details_package_name", packageName);
					intent.putExtra("extra_details_application_name", 
							child.getString(child.getColumnIndex("column_application_name")));
					intent.putExtra("extra_details_application_rating", 
							child.getInt(child.getColumnIndex("column_rating")));
					startActivity(intent);
				}
				return false;
			}

		});

		// The handler is bound to the application context and holds the activity only weakly, so a
		// pending query does not keep a destroyed activity alive.
		queryHandler = new QueryHandler(MobileSecurityApplication.getInstance(), this);
		queryHandler.startQuery(0, null, AppPrivacyContentProviderContract.Ratings.CONTENT_URI,
				AppPrivacyContentProviderContract.Ratings.PROJECTION, null, null, null);
		// The Handler is created on the thread running onCreate, so change callbacks and the
		// queries they restart are posted there.
		contentObserver = new AppPrivacyContentObserver(new Handler());
		getContentResolver().registerContentObserver(AppPrivacyContentProviderContract.Ratings.CONTENT_URI, false, contentObserver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(openedGroupKey, openedGroup);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(MobileSecurityApplication.getInstance());
		IntentFilter settingsFilter = new IntentFilter("rss.bc_remote_settings_handled");
		localBroadcaster.registerReceiver(settingsReceiver, settingsFilter);
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(MobileSecurityApplication.getInstance()).unregisterReceiver(settingsReceiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(contentObserver);
		// Clearing the reference makes any query that finishes after this point close its cursor
		// instead of touching the torn-down views.
		queryHandler.activityRef.clear();

		if (adapter != null) {
			// Passing null lets the adapter close its current group cursor before the adapter
			// itself is dropped.
			adapter.changeCursor(null);
			adapter = null;
		}

		super.onDestroy();
	}

	@Override
	protected final String createDialog(String title) {
		return null;
	}

	@Override
	public final String getTrackingViewName() {
		return "app_privacy_rating_activity";
	}

	final class AppPrivacyContentObserver extends ContentObserver {

		private AppPrivacyRatingActivity activity = AppPrivacyRatingActivity.this;

		public AppPrivacyContentObserver(Handler handler) {
			super(handler);
		}


		@Override
		public final boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public final void onChange(boolean selfChange) {
			activity.queryHandler.startQuery(0, null, AppPrivacyContentProviderContract.Ratings.CONTENT_URI, 
					AppPrivacyContentProviderContract.Ratings.PROJECTION, null, null, null);
		}

	}

	static final class QueryHandler extends AsyncQueryHandler {
		final WeakReference<AppPrivacyRatingActivity> activityRef;

		public QueryHandler(Context context, AppPrivacyRatingActivity activity) {
			super(context.getContentResolver());
			activityRef = new WeakReference<AppPrivacyRatingActivity>(activity);
		}

		@Override
		protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null cursor is ignored. The data reaches only a live, non-finishing activity;
			// otherwise the cursor is closed here because nothing else will own it.
			if (cursor != null) {
				AppPrivacyRatingActivity activity = activityRef.get();
				if (activity != null && !activity.isFinishing()) {
					activity.adapter.setGroupCursor(cursor);
					activity.adapter.notifyDataSetChanged();
					Object[] arrayOfObject = { Integer.valueOf(activity.openedGroup) };
					// Once data has arrived, the requested or restored group is expanded if it is
					// not open already.
					if (activity.openedGroup != -1 && !activity.listView.isGroupExpanded(activity.openedGroup)) {
						activity.listView.expandGroup(activity.openedGroup);
					}
				} else {
					cursor.close();
				}
			}
		}
	}

}
