package com.zalnetec.metro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * @ClassName: BaseActivity
 * @Description: super activity  of this project
 */
public class BaseActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Registers before super.onCreate so exitApplication can finish this activity. If an exit
		// is already under way, the activity closes at once.
		log("onCreate called");
		MetroApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		if (MetroApplication.isFinished)
		{
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Removed before it is added again, so the list holds this activity once.
		MetroApplication.getInstance().removeActivity(this);
		MetroApplication.getInstance().addActivity(this);
		super.onNewIntent(intent);
		if (MetroApplication.isFinished)
		{
			finish();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		log("onResume called");
	}
	
	/**
	 * Output only when IS_DEBUG is set, which follows the debuggable flag.
	 */
	private void log(String msg)
	{
		if (MetroApplication.IS_DEBUG)
		{
			Log.e(BaseActivity.class.getSimpleName(), msg);
		}
	}
	
	@Override
	protected void onDestroy()
	{
	    // Unregisters before teardown so exitApplication never finishes a destroyed activity.
	    MetroApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}
	
	// Receive notification that we will need memory.
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        log("onTrimMemory, level="+level);
    }
}
