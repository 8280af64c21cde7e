/*
 * A settings row that inflates a shared title-and-description layout and, when clicked, passes its
 * dialog id to an IOnItemClickListener so the host can open the matching dialog. Each subclass
 * builds that dialog in createDialog. This class implements onClick but does not register itself
 * as its own click listener, so clicks only reach onClick after a subclass calls
 * setOnClickListener(this).
 */
package com.sonyericsson.androidapp.walkmate.view.settings;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.activity.R;

public abstract class SettingsItemView extends LinearLayout implements
        View.OnClickListener {
    public static final int OPTION_PLAIN = 0;
    public static final int OPTION_DROP_DOWN = 1;
    public static final int OPTION_CHECKABLE = 2;
    public IOnItemClickListener mOnItemClickListener;
    /**
     * Stays -1 until setDialogId is called, and onClick passes -1 on unchanged if it never is.
     */
    private int mDialogId = -1;

    public SettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SettingsItemView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        // Passing this as the root attaches the row layout's children to this view, which is what
        // lets setItemTitle and setItemDescription find their TextViews with findViewById.
        inflate(getContext(), R.layout.settings_row_layout, this);
        setClickable(true);
    }

    public void setItemTitle(String title) {
        TextView textView = (TextView)findViewById(R.id.setting_title);
        textView.setText(title);
    }

    public void setItemDescription(String description) {
        TextView textView = (TextView)findViewById(R.id.setting_description);
        textView.setText(description);
    }

    @Override
    public void onClick(View v) {
        // With no item listener set, a click does nothing.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(getDialogId());
        }
    }

    public int getDialogId() {
        return mDialogId;
    }

    public void setDialogId(int id) {
        mDialogId = id;
    }

    public void setOnItemClickListener(IOnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Builds the dialog that this item opens when it is clicked.
     *
     * @return the dialog
     */
    public abstract Dialog createDialog();
}
