package com.zalnetec.metro.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.R;
import com.zalnetec.metro.upg.UpgConstants;
import com.zalnetec.metro.upg.UpgUiUtil;

/**
 * Shows an upgrade problem that is raised outside any screen, such as too little storage or a
 * disabled download manager, as a dialog over whatever is showing. The message comes as a string
 * resource (MESSAGE_RES) or as text (MESSAGE_STR); the activity ends with its dialog.
 */
public class DialogActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		final int type = intent.getIntExtra(UpgConstants.SHOW_DAILOG_TYPE, -1);
		String message = intent.getStringExtra(UpgConstants.MESSAGE_STR);
		if (TextUtils.isEmpty(message)) {
			message = getString(intent.getIntExtra(UpgConstants.MESSAGE_RES, R.string.unknown_error));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.app_name);
		builder.setMessage(message);
		builder.setPositiveButton(intent.getIntExtra(UpgConstants.POSITIVE_RES, R.string.dlg_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A disabled download manager can only be enabled again from its settings.
						if (type == UpgConstants.SHOW_DIALOG_DOWNLOADMANAGE_DISABLE) {
							startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.parse("package:" + UpgUiUtil.DOWNLOAD_MANAGE_PKG)));
						}
					}
				});
		if (type == UpgConstants.SHOW_DIALOG_DOWNLOADMANAGE_DISABLE) {
			builder.setNegativeButton(intent.getIntExtra(UpgConstants.NEGATIVE_RES,
					android.R.string.cancel), null);
		}
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}
}
