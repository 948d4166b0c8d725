/*
 * Wraps a ProgressDialog that shows the tx_loader string. Each showDialog call builds a new dialog
 * and replaces the reference, so dismissDialog closes only the most recent one.
 */
package com.zaldelin.tucky.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.zaldelin.tucky.R;

public class Loader {
    private ProgressDialog dialog = null;
    private Context m_context = null;

    public Loader(Context p_context) {
        m_context = p_context;
    }

    public void showDialog() {
        dialog = new ProgressDialog(m_context);
        dialog.setMessage(m_context.getResources().getString(R.string.tx_loader));
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
