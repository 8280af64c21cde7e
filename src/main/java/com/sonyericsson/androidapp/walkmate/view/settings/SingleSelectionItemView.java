/*
 * A settings row that opens a single-choice list dialog over its own copy of an option array, with
 * the current index pre-checked. Tapping an option stores that index and, if an
 * OnOptionChangedListener is set, reports the index and this view to it and closes the dialog. The
 * row's click reaches the host through SettingsItemView.onClick, and the host then shows the
 * dialog from createDialog. The options must be set, by the three-argument constructor or
 * setOptionsArray, before setSelection or createDialog is called.
 */
package com.sonyericsson.androidapp.walkmate.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;

public class SingleSelectionItemView extends SettingsItemView {
    private String mTitle;
    private String[] mOptions;
    /**
     * Index into mOptions that is pre-checked when the dialog opens, starting at the first option.
     */
    private int mCurrentSelection = 0;
    private OnOptionChangedListener mOnOptionChangedListener;

    public SingleSelectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SingleSelectionItemView(Context context) {
        super(context);
        initialize();
    }

    public SingleSelectionItemView(Context context, String title,
            String[] optionsArray) {
        super(context);
        mTitle = title;
        // Copying the array means that later edits to the caller's array do not change the list
        // shown in the dialog.
        mOptions = optionsArray.clone();
        initialize();
    }

    private void initialize() {
        // Routes this row's clicks to SettingsItemView.onClick, which reports the dialog id.
        setOnClickListener(this);
    }

    public void setDialogTitle(String title) {
        mTitle = title;
    }

    public void setOptionsArray(String[] optionsArray) {
        mOptions = optionsArray.clone();
    }

    public void setSelection(int selection) {
        // Only out-of-range values that are too high are clamped, so with three options 5 becomes
        // 2, while negative values are stored as given. A null mOptions throws
        // NullPointerException here.
        if (selection >= mOptions.length) {
            selection = mOptions.length - 1;
        }
        mCurrentSelection = selection;
    }

    public Dialog createDialog() {
        LinearLayout titleLayout = (LinearLayout)inflate(getContext(),
                R.layout.simple_dialog_title, null);
        TextView titleText = (TextView)titleLayout
                .findViewById(R.id.simple_dialog_title);
        titleText.setText(mTitle);
        MarketHelper.setAutoDirectionality(titleLayout);

        AlertDialog.Builder selectionDialog = new AlertDialog.Builder(getContext());
        selectionDialog.setCustomTitle(titleLayout);
        // mCurrentSelection decides which row appears checked, so each new dialog reflects the
        // last stored choice.
        selectionDialog.setSingleChoiceItems(mOptions, mCurrentSelection,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is stored even when no listener is set.
                        mCurrentSelection = which;
                        if (mOnOptionChangedListener != null) {
                            mOnOptionChangedListener.onOptionChanged(
                                    mCurrentSelection,
                                    SingleSelectionItemView.this);
                            // The dialog closes on a tap only when a listener is set; otherwise it
                            // stays open until Cancel is pressed.
                            dialog.dismiss();
                        }
                    }
                });

        // Cancel has no listener, so it only closes the dialog, and an index already stored by a
        // tap is kept.
        selectionDialog.setNegativeButton(
                getContext().getString(R.string.WM_BUTTON_CANCEL), null);

        return selectionDialog.create();
    }

    public void setOnOptionChangedListener(OnOptionChangedListener listener) {
        mOnOptionChangedListener = listener;
    }

    public interface OnOptionChangedListener {
        void onOptionChanged(int which, SingleSelectionItemView setting);
    }
}
