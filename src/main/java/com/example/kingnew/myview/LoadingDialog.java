/*
 * Builds a plain dialog whose only content is one TextView holding the message; the caller shows
 * and dismisses it.
 */
package com.example.kingnew.myview;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Shows its message while the screen waits.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, String message) {
        super(context);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        setContentView(messageView);
    }
}
