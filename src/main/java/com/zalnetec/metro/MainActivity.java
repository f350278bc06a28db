/*
 * Entry screen that sends the user to LoginActivity when MetroApplication.sLoginInfo holds no
 * login id and to HomeActivity otherwise, then closes itself.
 */
package com.zalnetec.metro;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalnetec.metro.app.HomeActivity;
import com.zalnetec.metro.app.LoginActivity;

/**
 * @ClassName: MainActivity
 * @Description: Entry page that redirects to login or home
 */
public class MainActivity extends BaseActivity {

	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		redirectTo();
		// Finished right after starting the next screen, so back from login or home does not
		// return to this empty page.
		finish();
	}
	
	private void redirectTo()
    {
		Intent intent = new Intent();
		// A LoginId of 0 counts as not logged in.
		if (MetroApplication.sLoginInfo.LoginId == 0)
		{
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		}
		else
		{
			intent.setClass(this, HomeActivity.class);
			startActivity(intent);
		}
    }
	
	@Override
	protected void onDestroy() {
		log("onDestroy ");
		super.onDestroy();
		
	}
	
	private static void log(String log){
    	Log.e(MainActivity.class.getSimpleName(), log);
    }

}
