/*
 * Builds two dialogs from string resources: a cancelable progress dialog for network waits, and a
 * non-cancelable alert whose single confirm button has no listener, so pressing it only dismisses
 * the dialog.
 */
package com.torlevel.token.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.torlevel.token.R;

public class DialogFactory {

	public static ProgressDialog networkDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		String message = context.getString(R.string.app_network);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		// Returned unshown; callers must call show().
		return progressDialog;
	}
	
	public static AlertDialog alertDialog(Context context, String title,
			String message) {
		AlertDialog alertDialog;
		String okText = context.getString(R.string.app_confirm);
		alertDialog = new AlertDialog.Builder(context).setCancelable(false)
				.setTitle(title).setIcon(R.drawable.ic_app).setMessage(message)
				.setPositiveButton(okText, null).create();
		return alertDialog;
	}

}
