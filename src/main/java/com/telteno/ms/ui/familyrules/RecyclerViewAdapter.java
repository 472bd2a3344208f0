/*
 * Shows a list of apps, one row per package name, each with the app's icon and label.
 * onBindViewHolder resolves a package name through the PackageManager only on its first bind and
 * reuses the cached icon and label on later binds.
 */
package com.telteno.ms.ui.familyrules;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteno.ms.telteno_pc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerViewAdapter extends RecyclerView.Adapter {
    private final PackageManager packageManager;
    /**
     * Package names in display order; a row's position indexes this list directly.
     */
    List<String> items = new ArrayList<>();
    /**
     * Keyed by package name. Entries are only added, so each package is resolved once per adapter
     * even as rows scroll and rebind.
     */
    private final Map<String, RecyclerViewAdapter.ItemData> itemDataCache = new HashMap<>();

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(2131427444, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final RecyclerViewHolder recyclerViewHolder = (RecyclerViewHolder) holder;

        final String packageName = items.get(position);
        // Failed lookups are cached too, so a missing package is not queried again on every
        // rebind.
        if (!itemDataCache.containsKey(packageName)) {
            try {
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

                final Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
                final String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                itemDataCache.put(packageName, new ItemData(icon, label));
            } catch (PackageManager.NameNotFoundException ignored) {
                // A missing package gets no icon and its raw package name as the label.
                itemDataCache.put(packageName, new ItemData(null, packageName));
            }
        }
        ItemData itemData = itemDataCache.get(packageName);

        if (itemData.icon != null) {
            recyclerViewHolder.iconView.setImageDrawable(itemData.icon);
            recyclerViewHolder.iconView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so labels stay aligned. It also
            // hides an icon left over from a recycled row.
            recyclerViewHolder.iconView.setVisibility(View.INVISIBLE);
        }

        recyclerViewHolder.labelView.setText(itemData.label);
    }

    /**
     * Display data for one package; icon is null when the package could not be found.
     */
    static class ItemData {
        private Drawable icon;
        private String label;

        ItemData(Drawable icon, String label) {
            this.icon = icon;
            this.label = label;
        }
    }

    RecyclerViewAdapter(final PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView labelView;

        RecyclerViewHolder(final View itemView) {
            super(itemView);
            iconView = itemView.findViewById(2131230732);
            labelView = itemView.findViewById(R.id.label);
        }
    }
}
