/*
 * Callback through which a settings row reports a click by dialog id.
 */
package com.sonyericsson.androidapp.walkmate.view.settings;

public interface IOnItemClickListener {
    /**
     * ScheduleItemView passes its dialog id here, which is -1 until setDialogId is called.
     */
    public void onItemClick(final int dialogId);
}
