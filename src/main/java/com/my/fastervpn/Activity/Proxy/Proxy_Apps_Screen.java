/*
 * Lists installed apps that hold the INTERNET permission as a checkable list and keeps the user's
 * choices in preferences through Apps_Packages. onCreate starts AppLoadTask, which shows a
 * non-cancelable progress dialog, builds the sorted app list on a pool thread, and hands it to the
 * adapter on the main thread before dismissing the dialog. The adapter starts with no data, so the
 * list stays empty until that task finishes. loadSettings restores the select-all box from
 * prefEnabledAll and the ticked packages from tickedAppPackages.
 */
package com.my.fastervpn.Activity.Proxy;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.my.fastervpn.R;
import com.my.fastervpn.adapter.proxy_adapter;
import com.my.fastervpn.utils.Apps_Packages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Proxy_Apps_Screen extends AppCompatActivity {

    ProgressBar progressBar;
    Dialog dialog;
    ImageView proxyAppsBackPressed;
    /**
     * Public and static, so any class can reach the box while this screen exists; onDestroy sets
     * it to null.
     */
    public static CheckBox checkBoxCheckedAll;
    private proxy_adapter proxyAppsScreenAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proxy_apps);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Started before the adapter exists, yet onPostExecute is posted to the main thread, which
        // is still busy in onCreate, so the adapter below is assigned before results arrive.
        new AppLoadTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        checkBoxCheckedAll = findViewById(R.id.chkAll);
        proxyAppsBackPressed = findViewById(R.id.proxy_apps_back_pressed);

        proxyAppsBackPressed.setOnClickListener(v -> onBackPressed());
        // Each toggle stores the choice under prefEnabledAll and rebinds all rows; it uses
        // proxyAppsScreenAdapter, so it must not fire before the adapter is created.
        checkBoxCheckedAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Apps_Packages.putPref("prefEnabledAll", true, getApplicationContext());
                proxyAppsScreenAdapter.notifyDataSetChanged();
            } else {
                Apps_Packages.putPref("prefEnabledAll", false, getApplicationContext());
                proxyAppsScreenAdapter.notifyDataSetChanged();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.proxy_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new DividerItemDecorations(Proxy_Apps_Screen.this));
        proxyAppsScreenAdapter = new proxy_adapter(getApplicationContext(), null);
        recyclerView.setAdapter(proxyAppsScreenAdapter);
        // Must follow adapter creation: setChecked(true) inside fires the listener above, which
        // calls notifyDataSetChanged.
        loadSettings();
    }

    private class AppLoadTask extends AsyncTask<Void, Integer, List<ApplicationInfo>> {
        private final Context context;

        AppLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            dialog = new Dialog(Proxy_Apps_Screen.this);
            dialog.setContentView(R.layout.fetch_all_proxy);
            progressBar = dialog.findViewById(R.id.imageDialog);
            progressBar.setVisibility(View.VISIBLE);

            // Back and outside touches cannot close it; only onPostExecute, onPause or onDestroy
            // dismiss it.
            dialog.setCancelable(false);

            if (!isFinishing()) {
                dialog.show();

            }

        }

        @Override
        protected List<ApplicationInfo> doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            return loadAppList(context);
        }

        @Override
        protected void onPostExecute(List<ApplicationInfo> appList) {
            super.onPostExecute(appList);
            proxyAppsScreenAdapter.setDataSet(appList);
            proxyAppsScreenAdapter.notifyDataSetChanged();

            // onPostExecute already runs on the main thread, so this block runs at once; if
            // onPause has dismissed and nulled the dialog, the null check skips it.
            runOnUiThread(() -> {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadSettings() {
        // Defaults to true, so a first run starts with the box ticked; a stored false leaves the
        // box in its layout state instead of unchecking it.
        boolean allEnabled = Apps_Packages.getPref("prefEnabledAll", true, getApplicationContext());
        if (allEnabled) {
            checkBoxCheckedAll.setChecked(allEnabled);
        }

        String tickedAppPackages = Apps_Packages.getPref("tickedAppPackages", "", getApplicationContext());
        // Nothing saved yet, so the adapter's checked set is left untouched and no parsing is
        // done.
        if (tickedAppPackages.equals("")) {
            return;
        }
        proxyAppsScreenAdapter.setCheckedBoxes(Apps_Packages.getPackageNamesFromString(tickedAppPackages));
    }

    @Override
    protected void onPause() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
        // The static box would otherwise hold this screen after it is gone.
        checkBoxCheckedAll = null;
        super.onDestroy();
    }

    public List<ApplicationInfo> loadAppList(Context context) {
        // Stays 0 if the android package is not found, and then apps with uid 0 are the ones
        // filtered out.
        int myUid = 0;
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> filteredApps = new ArrayList<>();
        try {
            // Added ahead of the loop, but the final sort places it by label like any other entry.
            ApplicationInfo androidInfo = packageManager.getApplicationInfo("android", PackageManager.GET_META_DATA);
            filteredApps.add(androidInfo);
            myUid = androidInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {

        }
        // apps with internet access, excluding those sharing the system uid
        for (ApplicationInfo appInfo : apps) {
            // Example: an app granted INTERNET with uid 10050 is kept, while one sharing the
            // android package's uid, or lacking INTERNET, is dropped.
            if (packageManager.checkPermission(android.Manifest.permission.INTERNET, appInfo.packageName) == PackageManager.PERMISSION_GRANTED &&
                    appInfo.uid != myUid) {
                filteredApps.add(appInfo);
            }
        }
        Collections.sort(filteredApps, new ApplicationInfo.DisplayNameComparator(packageManager));
        return filteredApps;
    }

    /**
     * Draws a divider over the list under every attached child, spanning the width inside the
     * list's left and right padding; onDrawOver paints after the children, so it sits on top of
     * item content.
     */
    public static class DividerItemDecorations extends RecyclerView.ItemDecoration {
        private final Drawable mDivider;

        public DividerItemDecorations(Context context) {
            mDivider = context.getResources().getDrawable(R.drawable.recyclerview_list_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, androidx.recyclerview.widget.RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Example: a child with bottom 200, bottomMargin 4 and a 2-pixel-high drawable
                // gets a divider from y=204 to y=206.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }

    }
}
