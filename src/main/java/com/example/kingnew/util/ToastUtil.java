/*
 * Shows short toasts, either with a given context or with MyApplication's stored context, which is
 * set only once the application's onCreate has run.
 */
package com.example.kingnew.util;

import android.content.Context;
import android.widget.Toast;

import com.example.kingnew.MyApplication;

public class ToastUtil {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /*
     * 无Context时使用应用的Context
     * */
    public static void showMessage(String message) {
        showToast(MyApplication.context, message);
    }
}
