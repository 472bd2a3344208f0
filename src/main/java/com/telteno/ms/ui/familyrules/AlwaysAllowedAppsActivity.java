/*
 * Shows the list of always-allowed packages. onCreate builds a RecyclerView with a divider,
 * attaches an initially empty RecyclerViewAdapter and shows a progress spinner. It then observes
 * AlwaysAllowedAppsViewModel.allowedApps, which a background load fills. Each list that arrives is
 * handed to the adapter and ends the loading state.
 */
package com.telteno.ms.ui.familyrules;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telteno.ms.R;
import com.telteno.ms.ui.BaseFullScreenActivity;
import com.telteno.ms.ui.UiHelper;

import java.util.List;

import app.scan.LegacyColorLoader;
import app.scan.ListChangeListener;
import app.scan.ListDividerDecoration;
import app.scan.ViewModelLocator;

public class AlwaysAllowedAppsActivity extends BaseFullScreenActivity {

  @Override
  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    setContentView(R.layout.always_allowed_layout);
    UiHelper.lockOrientation(this);
    // The layout must contain this list id and the progressbar id, or the casts and calls below
    // fail with a null view.
    Object localObject = (RecyclerView)findViewById(R.id.always_allowed_app_list);
    ((RecyclerView)localObject).setLayoutManager(new LinearLayoutManager(this));
    ListDividerDecoration localListDividerDecoration = new ListDividerDecoration(((RecyclerView)localObject).getContext());
    Drawable localDrawable = LegacyColorLoader.loadDrawable(this, R.drawable.seperator_default_holo_light_inset_left);
    // The drawable is checked before the decoration is added, so a missing drawable aborts
    // onCreate with IllegalArgumentException instead of leaving a divider without a drawable.
    if (localDrawable == null) {
      throw new IllegalArgumentException("Drawable cannot be null.");
    }
    localListDividerDecoration.drawable = localDrawable;
    ((RecyclerView)localObject).addItemDecoration(localListDividerDecoration);
    // The adapter gets the PackageManager and has no items until the first observed list replaces
    // them.
    final RecyclerViewAdapter localAdapter = new RecyclerViewAdapter(getPackageManager());
    ((RecyclerView)localObject).setAdapter(localAdapter);
    final ProgressBar localProgressBar = (ProgressBar)findViewById(R.id.progressbar);
    // The spinner is shown before the observer is attached, so it covers the time until the view
    // model delivers its first list.
    localProgressBar.setVisibility(0);
    // Each value replaces the adapter's items and forces a full rebind. The spinner is
    // hidden after any value, including an empty list.
    new ViewModelLocator(this).get(AlwaysAllowedAppsViewModel.class).allowedApps.observe(new ListChangeListener()
    {
      @Override
      public final void onChanged(Object paramObject) {
        List localList = (List)paramObject;
        RecyclerViewAdapter localRecyclerViewAdapter = localAdapter;
        localRecyclerViewAdapter.items = localList;
        localRecyclerViewAdapter.notifyDataSetChanged();
        localProgressBar.setVisibility(8);
      }
    });
  }

  @Override
  public final String getTrackingViewName()
  {
    return "always_allowed_apps_activity";
  }

  @Override
  public final String createDialog(String paramString)
  {
    // Returns null for every argument, so this screen builds no dialogs.
    return null;
  }
}
