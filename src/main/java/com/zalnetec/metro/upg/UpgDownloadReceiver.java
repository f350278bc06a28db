/*
 * Handles two DownloadManager broadcasts. On a completed download, a positive id is passed with
 * the application context to UpgUtils.doAfterDownloadComplete. On a notification click, the
 * clicked ids are checked against the ids recorded in the upgrade provider, and
 * UpgUtils.showCurUpgrading is called for each match.
 */
package com.zalnetec.metro.upg;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnetec.metro.upg.provider.UpgProviderHelper;

import java.util.HashSet;

public class UpgDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
        if (paramIntent == null) {
            return;
        }
        String action = paramIntent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // -1 stands for a missing id and is filtered out by the positive check.
            long completeId = paramIntent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            UpgUtils.log("ACTION_DOWNLOAD_COMPLETE + completeId= "
                    + completeId);
            if (completeId > 0) {
                UpgUtils.doAfterDownloadComplete(completeId,
                        paramContext.getApplicationContext());
            }
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            // A missing id array makes the loop throw; this catch absorbs that along with any
            // other exception.
            try {
                long[] downIds = paramIntent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                HashSet<Long> recordDownloadIdSet = UpgProviderHelper.UpgradeAppDownloadInfo.getAllUpgDownloadIdSet();
                if (recordDownloadIdSet != null) {
                    for (long downId : downIds)
                    {
                       // showCurUpgrading runs once per matching id, so clicking a notification
                       // that groups several recorded ids calls it several times.
                       if (recordDownloadIdSet.contains(downId)) {
                           UpgUtils.showCurUpgrading(paramContext);
                       }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
