/*
 * Binds installed apps to rows and keeps the ticked package names in checkedPackages, writing them
 * to the preferences after every tick or untick. The screen supplies the apps with setDataSet and
 * restores earlier ticks with setCheckedBoxes. VpnProfileControlActivity later reads the stored
 * string to limit the VPN to those apps.
 */
package com.my.fastervpn.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.my.fastervpn.Activity.Proxy.Proxy_Apps_Screen;
import com.my.fastervpn.R;
import com.my.fastervpn.utils.Apps_Packages;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * One row per app: icon, label and a box. The ticked package names are stored as
 * "tickedAppPackages"; while "prefEnabledAll" is on, every box shows ticked.
 */
public class proxy_adapter extends RecyclerView.Adapter<proxy_adapter.ViewHolder> {

    private final Context context;
    private final PackageManager packageManager;
    private List<ApplicationInfo> dataSet;
    /**
     * A TreeSet keeps the names sorted and unique, so the same ticks give the same stored string
     * whatever the order of clicks.
     */
    private final Set<String> checkedPackages = new TreeSet<>();

    public proxy_adapter(Context context, List<ApplicationInfo> dataSet) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.dataSet = dataSet;
    }

    /**
     * Doesn't notify the RecyclerView; the caller refreshes the list after this.
     */
    public void setDataSet(List<ApplicationInfo> dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Replaces the whole set and redraws every row. It writes no preference, so the stored list
     * changes only on the next click.
     */
    public void setCheckedBoxes(Set<String> packageNames) {
        checkedPackages.clear();
        checkedPackages.addAll(packageNames);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.proxy_app_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ApplicationInfo appInfo = dataSet.get(position);
        holder.appIcon.setImageDrawable(appInfo.loadIcon(packageManager));
        holder.appName.setText(appInfo.loadLabel(packageManager));

        // The listener is removed first, so showing the stored state doesn't store it again.
        holder.appCheck.setOnCheckedChangeListener(null);
        // The preference is read on every bind, so flipping "prefEnabledAll" shows up at the next
        // redraw.
        holder.appCheck.setChecked(Apps_Packages.getPref("prefEnabledAll", true, context)
                || checkedPackages.contains(appInfo.packageName));
        holder.appCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkedPackages.add(appInfo.packageName);
            } else {
                // Unticking one app while all are on keeps every other app ticked.
                if (Apps_Packages.getPref("prefEnabledAll", true, context)) {
                    // Example: with apps a, b and c listed and all on, unticking b fills the set
                    // with a, b and c, then removes b, so "a c" is stored.
                    for (ApplicationInfo info : dataSet) {
                        checkedPackages.add(info.packageName);
                    }
                    // The "all" box's own listener stores prefEnabledAll as false.
                    Proxy_Apps_Screen.checkBoxCheckedAll.setChecked(false);
                }
                checkedPackages.remove(appInfo.packageName);
            }
            // Every change rewrites the whole string, with names joined by single spaces.
            Apps_Packages.putPref("tickedAppPackages", Apps_Packages.getStringFromPackageNames(checkedPackages), context);
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty until setDataSet and a refresh.
        return dataSet == null ? 0 : dataSet.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName;
        CheckBox appCheck;

        ViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.proxy_app_icon);
            appName = itemView.findViewById(R.id.proxy_app_name);
            appCheck = itemView.findViewById(R.id.proxy_app_check);
        }
    }
}
