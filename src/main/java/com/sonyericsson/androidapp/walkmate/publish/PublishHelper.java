package com.sonyericsson.androidapp.walkmate.publish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.utils.CalculateData;

import java.util.List;

/**
 * A class helper for the publish functionality.
 */
public class PublishHelper {

    /**
     * Publishes in Facebook a determined message passed in the method parameters.
     * @param context of the application
     * @param message as String to be published
     */
    public static void publishOnFacebook(Context context, String message) {
        // Opens Facebook's mobile sharer page in a browser instead of handing the text to the
        // Facebook app.
        String url = "http://m.facebook.com/sharer.php?u=http://share.example/app/share.php?message=" + message;
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Required because the context may not be an Activity, and starting an activity from a
        // non-Activity context needs a new task.
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(webIntent);
    }

    /**
     * Creates the shared dialog.
     * @param context
     *            the context of the application.
     * @param totalSteps
     *            the total number of steps.
     * @param totalTime
     *            the total time archieved.
     * @return Returns the created dialog.
     */
    public static Dialog createShareDialog(final Context context, final int totalSteps, final int totalTime) {

        final ApplicationSearchHelper ash = new ApplicationSearchHelper();
        final List<ResolveInfo> sharerAppList = ash.getApplications(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.WM_SLIDER_TITLE_SHARE);
        // The adapter wraps the same list, so the clicked position indexes both sharerAppList and
        // the adapter.
        final ResolveInfoAdapter adapter = new ResolveInfoAdapter(context, sharerAppList);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Read at click time, so the shared figures reflect the current settings.
                float stepSize = SharedPreferencesHelper.getStepSize();
                float userWeight = SharedPreferencesHelper.getUserWeight();

                String distance = CalculateData.getDistance(context, totalSteps, stepSize);
                String carbonDioxide = CalculateData.getCO2(context, totalSteps, stepSize);
                String caloriesBurned = CalculateData.getCaloriesBurned(context, totalTime, userWeight);

                String packageName = sharerAppList.get(item).activityInfo.packageName;
                String message = String.format(context.getResources().getString(R.string.WM_MSG_SHARE), distance,
                        carbonDioxide, caloriesBurned);

                // Picking the Facebook app routes to the web sharer instead of launching the app
                // with the message.
                if ("com.facebook.katana".equals(packageName)) {
                    PublishHelper.publishOnFacebook(context, message);
                } else {
                    context.startActivity(ash.launchApplication((ResolveInfo)adapter.getItem(item), message));
                }
            }
        });

        // A null listener is enough; the button only dismisses the dialog.
        builder.setNegativeButton(context.getResources().getString(R.string.WM_BUTTON_CANCEL), null);
        return builder.create();

    }
}
