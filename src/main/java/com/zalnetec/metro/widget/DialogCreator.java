/*
 * Builds the app's dialogs, each with the Holo light AlertDialog theme: a loading dialog with an
 * animated image and a message, plus error and success message dialogs. The loading dialog is
 * returned without being shown and cannot be cancelled, so the caller must show it and later
 * dismiss it in code. The two message dialogs are shown at once and can be cancelled.
 */
package com.zalnetec.metro.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnetec.metro.R;

public class DialogCreator {

	public static Dialog createLoadingDialog(Context context,
			String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT);

		View v = View.inflate(context, R.layout.dlg_loading, null);

		ImageView loadImg = (ImageView) v
				.findViewById(R.id.load_img);
		TextView loadMsg = (TextView) v.findViewById(R.id.load_msg);

		Animation loadAnimation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		// Starts the animation on the inflated image before the dialog exists, so it is already
		// running when the caller shows the dialog.
		loadImg.startAnimation(loadAnimation);
		loadMsg.setText(msg);

		builder.setView(v);
		Dialog dialog = builder.create();
		// The back key cannot close it; only an explicit dismiss does.
		dialog.setCancelable(false);

		return dialog;
	}

	public static Dialog showErrorMsgDialog(Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.error_notify);
		builder.setMessage(msg);
		// The listener is empty because an AlertDialog button already closes its dialog after the
		// click.
		builder.setPositiveButton(context.getString(R.string.dlg_confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		Dialog alertDialog = builder.create();
		alertDialog.setCancelable(true);
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * Same as showErrorMsgDialog except for the success title.
	 */
	public static Dialog showSuccessMsgDialog(Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.success_notify);
		builder.setMessage(msg);
		builder.setPositiveButton(context.getString(R.string.dlg_confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		Dialog alertDialog = builder.create();
		alertDialog.setCancelable(true);
		alertDialog.show();
		return alertDialog;
	}
}
