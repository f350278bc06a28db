/*
 * Hosts one of two upgrade dialogs, chosen by the SHOW_DAILOG_TYPE extra. One is a single-version
 * dialog built from a serialized UpgEntityApp; the other is a notice giving how many apps can be
 * upgraded. The activity exists only for the dialog: dismissing it finishes the activity, and for
 * either known type, missing data finishes it at once. Intents that arrive through onCreate or
 * onNewIntent while a dialog is up are ignored, via mIsDialogShowing. The single-version buttons
 * hand the user's choice to UpgUtils.doUpgradation or UpgUtils.doIgnore.
 */
package com.zalnetec.metro.upg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.R;
import com.zalnetec.metro.upg.entity.UpgEntityApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 显示发现新版本或发现多个可升级应用的对话框
 */
public class UpgDialogActivity extends BaseActivity {

    /**
     * Set right after a dialog is shown. It is cleared by the single-version dialog's buttons, or
     * by the multi-upgrade dialog's dismiss listener; while it is true, initDialogParas ignores
     * new intents, so a second dialog is not stacked.
     */
    private boolean mIsDialogShowing = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initDialogParas(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        initDialogParas(intent);
        super.onNewIntent(intent);
    }

    private void initDialogParas(Intent intent) {
        // A missing extra yields -1, which matches no case; so does any other unknown value, and
        // either leaves the activity open with no dialog.
        int show_dialog_type = intent.getIntExtra(UpgConstants.SHOW_DAILOG_TYPE, -1);
        if (!mIsDialogShowing) {
            switch (show_dialog_type) {
            case UpgUtils.DIALOG_TYPE_FOUND_UPGRADE: {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The sender must put the UpgEntityApp as a Serializable under
                    // "version_obj_key"; when it is absent, the activity finishes.
                    UpgEntityApp versionApp = (UpgEntityApp) bundle.getSerializable("version_obj_key");
                    if (versionApp != null) {
                        showFoundNewVersionDialog(versionApp);
                        break;
                    }
                }
                finish();
                break;
            }
            case UpgUtils.DIALOG_TYPE_FOUND_MUTI_UPGRADE: {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // getInt gives 0 when the count is absent, which fails num > 0 and finishes
                    // the activity.
                    int num = bundle.getInt("version_num");
                    if (num > 0) {
                        showFoundMutiUpgsDialog(num);
                        break;
                    }
                }
                finish();
                break;
            }
            }
        }
    }

    /**
     * 提示有新版本的Dialog
     */
    private void showFoundNewVersionDialog(final UpgEntityApp versionApp) {
        UpgUtils.log("UpgradeDialogActivity.new version found = " + versionApp);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        View customView = View.inflate(this, R.layout.upg_dlg_found_newversion, null);
        TextView title = (TextView) customView.findViewById(R.id.dlg_title);
        TextView desp = (TextView) customView.findViewById(R.id.desp);
        TextView time = (TextView) customView.findViewById(R.id.rls_time);
        TextView verLabel = (TextView) customView.findViewById(R.id.ver_label);
        final CheckBox onlyInWIFI = (CheckBox) customView.findViewById(R.id.only_wifi);
        
        String titleText = versionApp.verTitle;
        if (TextUtils.isEmpty(titleText)) {
            // Without a verTitle, the title is formatted from verName.
            titleText = getString(R.string.new_version_title, versionApp.verName);
        }
        title.setText(titleText);
        // The note arrives DES-encrypted, as the details screen reads it.
        UpgUiUtil.displayAppDesc(true, false, versionApp, null, desp);
        
        // verRlsTime must be a decimal millisecond count; empty text hides the row, and
        // non-numeric text throws NumberFormatException, which also hides it.
        if (TextUtils.isEmpty(versionApp.verRlsTime)) {
            time.setVisibility(View.GONE);
        } else {
            try {
                DateFormat format = SimpleDateFormat.getDateInstance();
                String text = format.format(new Date(Long.parseLong(versionApp.verRlsTime)));
                time.setText(getString(R.string.version_rls_time, text));
                time.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                time.setVisibility(View.GONE);
            }
        }
        
        verLabel.setText(getString(R.string.version_label, versionApp.verName));
        
        // The Wi-Fi-only box starts checked, so the upgrade is restricted to Wi-Fi unless the user
        // unticks it; its state is passed as isOnlyInWifi.
        onlyInWIFI.setVisibility(View.VISIBLE);
        onlyInWIFI.setChecked(true);
        
        builder.setView(customView);
        
        builder.setPositiveButton(R.string.opt_upgrade, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is cleared before the hand-off; the button also dismisses the dialog,
                // and the dismiss listener then finishes the activity.
                mIsDialogShowing  = false;
                boolean isOnlyInWIFI = onlyInWIFI.isChecked();
                UpgUtils.doUpgradation(versionApp, isOnlyInWIFI, true);
            }
        });
        builder.setNegativeButton(R.string.opt_ignore, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsDialogShowing  = false;
                UpgUtils.doIgnore(versionApp);
            }
        });
        Dialog verDialog = builder.create();
        // Finishing on dismiss covers both buttons and a back-press cancel, since the dialog is
        // cancelable.
        verDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                finish();
            }
        });
        verDialog.setCancelable(true);
        // Touches outside the dialog are ignored here, unlike in the multi-upgrade dialog, so the
        // user must pick upgrade, ignore or back.
        verDialog.setCanceledOnTouchOutside(false);
        verDialog.show();
        mIsDialogShowing  = true;
    }

    private void showFoundMutiUpgsDialog(int num) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.app_name);
        String msg = getString(R.string.found_muti_upgs, String.valueOf(num));
        builder.setMessage(msg);

        builder.setPositiveButton(R.string.goto_see, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The details screen is launched from this activity's context, so no new-task flag
                // is needed.
                Intent intentT = new Intent();
                intentT.setClass(UpgDialogActivity.this, UpgAppDetailsActivity.class);
                startActivity(intentT);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        Dialog upgradingDailog = builder.create();
        upgradingDailog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                mIsDialogShowing = false;
                finish();
            }
        });
        upgradingDailog.setCancelable(true);
        upgradingDailog.setCanceledOnTouchOutside(true);
        upgradingDailog.show();
        mIsDialogShowing  = true;
    }
}
