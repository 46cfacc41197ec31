/*
 * Collects a Dialog_Box's texts, fonts, cancel flag and button listeners through chained setters
 * that each return this builder. build() then hands the whole builder to the Dialog_Box
 * constructor. The fields are package-private so that constructor reads them directly, and
 * anything never set stays null or false.
 */
package com.my.fastervpn.Dialog;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Collects the texts, fonts and buttons of a Dialog_Box; build() makes the dialog.
 */
public class Dialog_Box_Builder {

    /**
     * Becomes the dialog's own context, so it has to be one that can show a window, such as an
     * activity.
     */
    final Context context;
    String title, subTitle, positiveText, negativeText;
    boolean cancelable;
    Typeface titleFont, subTitleFont;
    Dialog_Box_Interface positiveListener, negativeListener;

    public Dialog_Box_Builder(Context context) {
        this.context = context;
    }

    public Dialog_Box_Builder setTitle(String title) {
        this.title = title;
        return this;
    }

    public Dialog_Box_Builder setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        return this;
    }

    public Dialog_Box_Builder setCancalable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public Dialog_Box_Builder setTitleFont(Typeface titleFont) {
        this.titleFont = titleFont;
        return this;
    }

    public Dialog_Box_Builder setSubTitleFont(Typeface subTitleFont) {
        this.subTitleFont = subTitleFont;
        return this;
    }

    public Dialog_Box_Builder setPositiveButton(String text, Dialog_Box_Interface listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public Dialog_Box_Builder setNegativeButton(String text, Dialog_Box_Interface listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    /**
     * Each call makes a new dialog from the current values, so one builder can build several
     * dialogs.
     */
    public Dialog_Box build() {
        return new Dialog_Box(this);
    }
}
