/*
 * A lazily created singleton that shows toasts through the application instance and checks
 * storage, showing a toast when a check fails. It keeps only the most recent Toast and cancels it
 * before showing a new one, so a new message replaces the old one instead of waiting behind it.
 */
package com.zalnetec.metro.widget;

import android.util.Log;
import android.widget.Toast;

import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.utils.SDCardUtils;
import com.zalnetec.metro.utils.SDNotEnouchException;
import com.zalnetec.metro.utils.SDUnavailableException;

public class ToastUtils {
    private static ToastUtils mToastUtils = null;

    private Toast toast;

    private ToastUtils() {}

    public static ToastUtils getInstance() {

        if (mToastUtils == null) {
            mToastUtils = new ToastUtils();
        }
        return mToastUtils;
    }

    public void showToast(int resId, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        // Uses the application instance, so callers need no Context of their own.
        toast = Toast.makeText(MetroApplication.getInstance(), resId, duration);
        toast.show();
    }

    public void showToast(String msg, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MetroApplication.getInstance(), msg, duration);
        toast.show();
    }

    /**
     * Returns MetroApplication's temp-directory flag and shows the sdcard_unavaiable toast when
     * the flag is false.
     */
    public boolean isTempDirUseful() {
        boolean isExists = MetroApplication.getInstance().isTempDirExists();

        if (!isExists) {
            showToast(R.string.sdcard_unavaiable, Toast.LENGTH_SHORT);
        }

        return isExists;
    }

    public boolean isSdcardEnough() {
        // Becomes true only when checkSDSpaceNeed returns without throwing. Either exception
        // leaves it false and shows that exception's message as a long toast, with a debug log
        // when IS_DEBUG is set.
        boolean canUseSdcard = false;
        try {
            // 50 MB
            SDCardUtils.checkSDSpaceNeed(52428800L);
            canUseSdcard = true;
        } catch (SDUnavailableException e) {
            if (MetroApplication.IS_DEBUG) {
                Log.d("sdcardcheck", "sd card not available");
            }
            showToast(e.getMessage(), Toast.LENGTH_LONG);

        } catch (SDNotEnouchException e) {
            if (MetroApplication.IS_DEBUG) {
                Log.d("sdcardcheck", "sd card space not enough");
            }
            showToast(e.getMessage(), Toast.LENGTH_LONG);

        }

        return canUseSdcard;
    }

}
