/*
 * Lists installed apps that hold the INTERNET permission, plus the "android" system package, in a
 * RecyclerView with one checkbox per app that shows whether its package is in ConfigManager's app
 * allow list. populateList builds and sorts the full list, then swaps it in on the UI thread.
 * ItemFilter narrows that list by a label search into mFilteredData, which is what binding and
 * item counts read. Checkbox toggles are relayed unchanged to the listener given at construction,
 * which finds the package name in the checkbox tag.
 */
package net.caldenor.app.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.caldenor.app.R;
import net.caldenor.app.core.ConfigManager;

class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.AppViewHolder>
        implements CompoundButton.OnCheckedChangeListener, Filterable {
    private ItemFilter mFilter = new ItemFilter();
    private PackageManager mPm;
    private Vector<ApplicationInfo> mPackages;
    /**
     * The list actually shown: either mPackages itself or a filtered subset, and each populateList
     * resets it to the full list.
     */
    private Vector<ApplicationInfo> mFilteredData;
    private LayoutInflater mInflater;
    private ArrayList<String> config_app_allow_list = new ArrayList<>();
    private Context mContext;
    /**
     * Receives every checkbox change; onCheckedChanged calls it directly, so a listener must be
     * supplied.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    PackageAdapter(Context context, CompoundButton.OnCheckedChangeListener changeListener){

        mPm = context.getPackageManager();
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.checkedChangeListener=changeListener;
        // Both start as the same empty vector, so nothing is shown until populateList runs.
        mFilteredData = mPackages = new Vector<>();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        checkedChangeListener.onCheckedChanged(compoundButton,b);
    }

    /**
     * Populates list of applications for use in the adapter.
     * Applications are sorted by name.
     * @param a the activitiy context
     */
    public void populateList(Activity a) {

        List<ApplicationInfo> installedApps =
                mPm.getInstalledApplications(PackageManager.GET_META_DATA);

        Vector<ApplicationInfo> packages = new Vector<ApplicationInfo>();
        // Stays 0 when the "android" package cannot be found, and then the apps with uid 0 are the
        // ones skipped.
        int uid_system =0;
        try {
            final ApplicationInfo info = mPm.getApplicationInfo("android",PackageManager.GET_META_DATA);

            uid_system = info.uid;
            packages.add(info);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        // Apps sharing the system uid are skipped, which also keeps the "android" entry added
        // above from appearing twice.
        for (ApplicationInfo app : installedApps) {
            if (PackageManager.PERMISSION_GRANTED == mPm.checkPermission(
                    Manifest.permission.INTERNET, app.packageName)
                    && app.uid != uid_system) {
                packages.add(app);
            }
        }

        // Ordered by the label the PackageManager reports, so the order follows displayed names
        // rather than package names.
        Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(mPm));

        // This may run off the UI thread, so the new list is set on the UI thread with its
        // change notice.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPackages = packages;
                mFilteredData = packages;
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent,int viewType){
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.allowed_application_layout,parent,false);

        return  new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        holder.mInfo = mFilteredData.get(position);
        ApplicationInfo entry = mFilteredData.get(position);
        // Falls back to the package name when the label is null or empty.
        String appName = (entry.loadLabel(mPm) != null) ? entry.loadLabel(mPm).toString() : "";
        if (appName.isEmpty()) {
            appName=entry.packageName;
        }

        holder.appName.setText(appName);

        Drawable appIcon = entry.loadIcon(mPm);
        holder.appIcon.setImageDrawable(appIcon);


        // Detaching the listener first keeps the setChecked below, made for a recycled holder,
        // from being relayed as a user toggle.
        holder.chkBox.setOnCheckedChangeListener(null);

        // The package name in the tag is how the relayed listener knows which app was toggled.
        holder.chkBox.setTag(entry.packageName);
        ConfigManager config_manager = ConfigManager.getInstance(mContext.getApplicationContext());
        if (config_manager.getAppAllowList().contains(entry.packageName)) {
            holder.chkBox.setChecked(true);
        } else {
            holder.chkBox.setChecked(false);
        }
        holder.chkBox.setOnCheckedChangeListener(PackageAdapter.this);

    }

    @Override
    public int getItemCount() {
        return mFilteredData.size();
    }
    @Override
    public long getItemId(int position) {
        // Taken from the package name's hash, so an app keeps its id when filtering moves it to
        // another position.
        return Long.valueOf(mFilteredData.get(position).packageName.hashCode());
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder{
        public View rootView;

        public TextView appName;
        public ImageView appIcon;
        public CheckBox chkBox;
        public ApplicationInfo mInfo;
        public TextView getAppName(){
            return this.appName;
        }
        public ImageView getAppIcon(){
            return this.appIcon;
        }
        public CheckBox getChkBox(){return this.chkBox;}
        public String getPkgName() {return this.mInfo.packageName;}

        public AppViewHolder(View itemView) {
            super(itemView);

            appName = (TextView) itemView.findViewById(R.id.app_name);
            appIcon = (ImageView) itemView.findViewById(R.id.app_icon);
            chkBox = (CheckBox) itemView.findViewById(R.id.app_selected);
        }
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so only
     * the latter replaces mFilteredData and notifies.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test on the label: the query "Note" becomes
            // "note" and matches a label "My Notes".
            String filterString = constraint.toString().toLowerCase(Locale.getDefault());

            FilterResults results = new FilterResults();


            final int count = mPackages.size();
            Vector<ApplicationInfo> newSet = new Vector<ApplicationInfo>(count);

            CharSequence valueText;
            for (int i = 0; i < count; i++) {
                // Each pass searches the full list, so narrowing or widening a query never depends
                // on the previous result.
                ApplicationInfo mInfo = mPackages.get(i);
                valueText = (mInfo.loadLabel(mPm));
                if (TextUtils.isEmpty(valueText)) {
                    valueText = mInfo.packageName;
                }
                // Both branches apply the same lowercase containment test; a label that is not a
                // String is converted first.
                if (valueText instanceof String) {
                    String value = ((String) valueText).toLowerCase(Locale.getDefault());
                    if (value.contains(filterString)) {
                        newSet.add(mPackages.get(i));
                    }
                } else {

                    if (valueText.toString().toLowerCase(Locale.getDefault())
                            .contains(filterString)) {
                        newSet.add(mPackages.get(i));
                    }
                }
            }
            results.values = newSet;
            results.count = newSet.size();

            return results;
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // The cast holds because performFiltering always stores a Vector in values.
            mFilteredData = (Vector<ApplicationInfo>) results.values;
            notifyDataSetChanged();
        }
    }
}
