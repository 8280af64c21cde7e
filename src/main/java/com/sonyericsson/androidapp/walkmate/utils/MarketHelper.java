/*
 * Chooses the layout direction of views from the language of the default locale.
 * setAutoDirectionality applies the answer that isRightToLeftLanguage gets from a fixed list of
 * language codes.
 */
package com.sonyericsson.androidapp.walkmate.utils;

import android.view.View;

import java.util.Locale;

/**
 * Adapts layouts to the writing direction of the default locale's language.
 */
public final class MarketHelper {

    /**
     * Tells whether the default locale's language is written right to left: Arabic, Persian,
     * Hebrew (new code "he" or old code "iw") or Urdu.
     *
     * @return true for a right-to-left language
     */
    public static boolean isRightToLeftLanguage() {
        // getLanguage returns only the language code, so regional locales such as Arabic for Egypt
        // still match through "ar".
        String language = Locale.getDefault().getLanguage();
        return "ar".equals(language) || "fa".equals(language) || "he".equals(language)
                || "iw".equals(language) || "ur".equals(language);
    }

    /**
     * Lays the view out right to left for a right-to-left language and left to right otherwise.
     *
     * @param view the view to lay out
     */
    public static void setAutoDirectionality(View view) {
        view.setLayoutDirection(isRightToLeftLanguage() ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
    }
}
