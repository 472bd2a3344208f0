/*
 * Binds a CursorLoader over the infections content URI to a two-line list, keeping only rows where
 * c6 is 0. A view binder replaces the second line with the package name for apps. A tap turns the
 * cursor row into an InfectedFile that is passed to a details dialog in its arguments. The
 * dialog's result comes back through onDialogResult, which reads the same arguments back and
 * reports the file to the active engine, counting a local removal when the engine handles at least
 * one entry.
 */
package com.telteno.ms.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.InfectionDetailsDialog;

import java.io.File;
import java.util.Collections;

import app.scan.ProtectionManager;
import app.scan.VirusScanManager;

/**
 * Lists the infections that are not deleted, read from the scan content provider's infections
 * table (c4 name, c2 path, c3 package, c8 1 for an app, c5 1 malware; c6 1 marks a deleted row).
 * The list follows changes of the table. Tapping an item shows its details; their confirm button
 * hands it to the engine for removal (a file is deleted, an app uninstalled).
 */
public class AntiVirusInfectionListActivity extends TrackableActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, BaseDialog.DialogResultListener {
    /**
     * The order fixes the cursor indexes used below (1 c4, 2 c2, 3 c3, 4 c8, 5 c5); _id is
     * required by the cursor adapter.
     */
    private static final String[] COLUMNS = {"_id", "c4", "c2", "c3", "c8", "c5"};
    /**
     * Tag under which the dialog is shown and later found again in onDialogResult.
     */
    private static final String DETAILS_TAG = "dialog.infection.details";

    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antivirus_infection_list_activity);
        // Starts without a cursor; the loader supplies one in onLoadFinished.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"c4", "c2"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                // An app is shown by its package name, a file by its path.
                if (view.getId() == android.R.id.text2 && cursor.getInt(4) == 1) {
                    ((TextView) view).setText(cursor.getString(3));
                    // Returning true keeps the adapter from overwriting the text with c2.
                    return true;
                }
                // Every other view gets the adapter's default binding.
                return false;
            }
        });
        ListView list = (ListView) findViewById(R.id.antivirus_infection_list);
        list.setEmptyView(findViewById(R.id.antivirus_infection_list_empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Loader id 0 is the only loader here; after recreation initLoader reuses the existing one
        // instead of querying again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The authority is derived from this app's own package name.
        Uri infections = Uri.parse("content://" + getPackageName() + ".ScanContentProvider/infections");
        // The placeholder is bound to the text "0", leaving only rows that are not marked deleted.
        return new CursorLoader(this, infections, COLUMNS, "c6 = ?", new String[]{"0"}, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves closing the old cursor to the loader, which owns it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item is its cursor, moved to the tapped row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        InfectedFile file = new InfectedFile();
        file.infectionName = cursor.getString(1);
        file.filePath = cursor.getString(2);
        file.packageName = cursor.getString(3);
        file.isApplication = cursor.getInt(4) == 1;
        // No label column is queried, so the package name also serves as the app name.
        file.appName = file.packageName;
        file.infected = cursor.getInt(5) == 1;
        Bundle args = new Bundle();
        args.putParcelable("infectedFile", file);
        // Only the last path segment, as /sdcard/Download/a.apk gives a.apk; null when the row has
        // no path.
        args.putString("infectedFileName", file.filePath == null ? null : new File(file.filePath).getName());
        InfectionDetailsDialog.newInstance(args).show(getSupportFragmentManager(), DETAILS_TAG);
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Bundle data) {
        // With no active engine, a result other than RESULT_OK or a missing dialog, nothing is
        // reported.
        VirusScanManager manager = ProtectionManager.getInstance().activeFeatureListener;
        Fragment details = getSupportFragmentManager().findFragmentByTag(tag);
        if (resultCode == RESULT_OK && manager != null && details != null) {
            InfectedFile file = details.getArguments().getParcelable("infectedFile");
            // The removal is counted only when the engine returns more than zero handled entries.
            if (manager.reportInfections(Collections.singletonList(file)) > 0) {
                ProtectionManager.getLocalStats().countRemoval();
            }
        }
    }

    @Override
    public final String getTrackingViewName() {
        return "antivirus_infection_list_activity";
    }
}
