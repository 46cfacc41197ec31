/*
 * Builds a dialog with no title bar from the values a Dialog_Box_Builder collected: it inflates
 * dialog_box and copies the texts and fonts onto their views. The texts and fonts are copied once,
 * here. The button listeners are read from the builder only when a button is clicked, so setting a
 * new listener on the builder later changes what that click calls. Each click passes this dialog
 * to the listener, which decides whether to dismiss it.
 */
package com.my.fastervpn.Dialog;

import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.my.fastervpn.R;

/**
 * A title, a subtitle and two buttons, each handing this dialog to its Dialog_Box_Interface.
 */
public class Dialog_Box extends Dialog {

    Dialog_Box(Dialog_Box_Builder builder) {
        super(builder.context);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_box);
        // The builder's flag defaults to false, so back and outside touches close nothing unless
        // setCancalable(true) was called.
        setCancelable(builder.cancelable);

        TextView title = findViewById(R.id.dialog_box_title);
        TextView subTitle = findViewById(R.id.dialog_box_subtitle);
        Button positive = findViewById(R.id.dialog_box_positive);
        Button negative = findViewById(R.id.dialog_box_negative);

        title.setText(builder.title);
        title.setTypeface(builder.titleFont);
        subTitle.setText(builder.subTitle);
        subTitle.setTypeface(builder.subTitleFont);
        positive.setText(builder.positiveText);
        positive.setOnClickListener(v -> builder.positiveListener.onClick(this));
        negative.setText(builder.negativeText);
        negative.setOnClickListener(v -> builder.negativeListener.onClick(this));
    }
}
