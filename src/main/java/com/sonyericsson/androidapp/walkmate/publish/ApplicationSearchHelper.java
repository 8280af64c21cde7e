/*
 * Lists the activities that can receive a plain-text message and builds the explicit intent for
 * the one the user picks. getApplications and launchApplication use the same action and MIME type,
 * so every ResolveInfo from the first matches the intent that the second builds.
 */
package com.sonyericsson.androidapp.walkmate.publish;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Finds the installed applications that can share a text, and builds the intent that hands a
 * message to one of them.
 */
public class ApplicationSearchHelper {

    private static final String MIME_TYPE_TEXT = "text/plain";

    /**
     * Returns the activities that take shared plain text.
     *
     * @param context for the package manager
     * @return the activities that handle ACTION_SEND of text/plain
     */
    public List<ResolveInfo> getApplications(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_TEXT);
        // Flag 0 applies no filter such as MATCH_DEFAULT_ONLY. The list is empty when no installed
        // activity handles text/plain.
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * Builds the intent that starts the given activity with the message as its shared text.
     *
     * @param resolveInfo one of the activities from getApplications
     * @param message the text to share
     * @return the intent to pass to startActivity
     */
    public Intent launchApplication(ResolveInfo resolveInfo, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_TEXT);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // Setting the package and class makes the intent explicit, so the system starts that one
        // activity directly instead of offering a chooser.
        intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        // The context that starts it may be no Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
