/*
 * Supplies the rows of the share dialog's application list. Each ResolveInfo becomes a row with
 * the app's icon and label, looked up through the PackageManager when the row is drawn. The list
 * is kept by reference, so getCount, getItem and getView all index the same list the dialog's
 * click handler reads. Rows whose package cannot be found are hidden, not removed, so positions
 * never shift.
 */
package com.sonyericsson.androidapp.walkmate.publish;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;

import java.util.List;

/**
 * The ResolveInfoAdapter is used in applications dialog behavior to list the applications.
 */
public class ResolveInfoAdapter extends BaseAdapter {
    /**
     * For this package the row label is read from the activity's own label resource instead of the
     * application label.
     */
    private static final String BLUETOOTH_APP_PACKAGE_NAME = "com.android.bluetooth";

    private final List<ResolveInfo> list;
    private final LayoutInflater mInflater;
    private final PackageManager mPackageManager;

    /**
     * Creates a ResolveInfoAdapter, requires context and the list of
     * installed applications.
     *
     * @param context of the app.
     * @param list of found applications for the Walkmate.
     */
    public ResolveInfoAdapter(Context context, List<ResolveInfo> list) {
        // Stored as given, not copied, so the adapter and the caller share one list.
        this.list = list;
        mInflater = LayoutInflater.from(context.getApplicationContext());
        mPackageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Rows are reused through the ViewHolder kept as the view tag, so findViewById runs only
        // when a new row is inflated.
        if (convertView == null) {

            LinearLayout row = (LinearLayout)mInflater.inflate(R.layout.app_list_row, null);

            MarketHelper.setAutoDirectionality(row);
            convertView = row;

            viewHolder = new ViewHolder();
            viewHolder.title = (TextView)convertView.findViewById(R.id.app_title);
            viewHolder.icon = (ImageView)convertView.findViewById(R.id.app_icon);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        ResolveInfo appInfoObject = list.get(position);
        try {
            ApplicationInfo applicationInfoObject = mPackageManager.getApplicationInfo(
                    appInfoObject.activityInfo.packageName, 0);
            Drawable icon = mPackageManager.getApplicationIcon(applicationInfoObject);
            String name;
            // For the Bluetooth package the name is labelRes resolved in that package's own
            // resources; every other package uses its application label.
            if (appInfoObject.activityInfo.packageName.equals(BLUETOOTH_APP_PACKAGE_NAME)) {
                Resources resources = mPackageManager.getResourcesForApplication(appInfoObject.activityInfo.packageName);
                name = resources.getString(appInfoObject.activityInfo.labelRes);
            } else {
                name = mPackageManager.getApplicationLabel(applicationInfoObject).toString();
            }

            viewHolder.title.setText(name);
            viewHolder.icon.setImageDrawable(icon);
            // A recycled row may have been hidden for a package that was not found.
            convertView.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found by the time the row is drawn keeps its row, but GONE,
            // so positions stay aligned with the list.
            convertView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; items are told apart by position only.
        return 0;
    }

    /**
     * Caches a row's two child views so recycled rows skip the lookups.
     */
    private static final class ViewHolder {
        TextView title;
        ImageView icon;
    }
}
