/*
 * Builds the app's alert dialogs through static factory methods that each return an unshown dialog
 * for the given Context. The disclaimer dialog ties its checkbox to a stored preference when OK is
 * pressed, the info dialog shows a fixed message, and the publish dialog comes from PublishHelper.
 */
package com.sonyericsson.androidapp.walkmate.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.publish.PublishHelper;
import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;

public class DialogHelper {

    private static LayoutInflater getLayoutInflater(Context context) {
        return (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static AlertDialog getDisclaimerDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflated with a null root because the builder, not a parent view, hosts the layout, so
        // layout params on the XML root are not applied.
        final LinearLayout dialogLayout = (LinearLayout)getLayoutInflater(context).inflate(
                R.layout.dialog_disclaimer, null);
        Drawable icon = context.getResources().getDrawable(R.drawable.dialog_icon_info);
        builder.setIcon(icon);
        builder.setTitle(R.string.WM_SLIDER_TITLE_BATTERY);

        final CheckBox checkBox = (CheckBox)dialogLayout
                .findViewById(R.id.disclaimer_checkbox_askagain);
        // Both the message and the ask-again row get automatic text direction before the layout is
        // handed to the builder.
        MarketHelper
                .setAutoDirectionality(dialogLayout
                        .findViewById(R.id.disclaimer_messagebox));
        MarketHelper.setAutoDirectionality(dialogLayout
                .findViewById(R.id.disclaimer_l_askagain));

        builder.setView(dialogLayout);

        builder.setPositiveButton(R.string.WM_BUTTON_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stored flag is the inverse of the checkbox: ticking it and pressing OK saves
                // false for show_disclaimer, and leaving it clear saves true. Closing the dialog
                // without OK writes nothing.
                SharedPreferencesHelper.editPreferences("show_disclaimer", !checkBox.isChecked());
            }
        });

        return builder.create();
    }

    public static AlertDialog getInfoDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        Drawable icon = context.getResources().getDrawable(R.drawable.dialog_icon_info);
        builder.setIcon(icon);
        builder.setTitle(R.string.WM_MENU_INFO);
        builder.setMessage(R.string.WM_MSG_INFO);
        // A null listener leaves the button only to close the dialog, so nothing is recorded.
        builder.setNegativeButton(R.string.WM_BUTTON_OK, null);

        return builder.create();
    }

    /**
     * Give the option to publish daily results.
     * 
     * @param stepsToday
     *            steps taken today
     * @param walkingTime
     *            the whole walking time
     */
    public static Dialog getPublishDialog(Context context, int stepsToday, int walkingTime) {
        // Steps and walking time pass through unchanged, and the caller gets whatever dialog
        // PublishHelper builds.
        return PublishHelper.createShareDialog(context, stepsToday, walkingTime);
    }

}
