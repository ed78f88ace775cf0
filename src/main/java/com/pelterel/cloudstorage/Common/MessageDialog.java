/*
 * Provides a static show method that takes a BaseActivity, a message and a View.OnClickListener.
 */
package com.pelterel.cloudstorage.Common;

import android.view.View;

import com.pelterel.cloudstorage.UI.Common.BaseActivity;

public class MessageDialog {

    public static void show (final BaseActivity activity,
                             String message,
                             View.OnClickListener listener){
    }
}
