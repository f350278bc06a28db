/*
 * Process-wide application object that holds shared static state (login info, server addresses,
 * version info, temp path, upgrade flags) and sets up services in onCreate: debug flag, a Volley
 * queue, a shared Apache HTTP client, preference helpers, the activity list, a background upgrade
 * check and push notifications. Activities register through addActivity and removeActivity, so
 * exitApplication and restartApp can finish all of them. mHandler runs toast, exit, restart and
 * kill requests on the main thread. getInstance and the activity list work only after Android has
 * built this object and run onCreate.
 */
package com.zalnetec.metro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.zalnetec.metro.entity.LoginInfo;
import com.zalnetec.metro.upg.UpgUtils;
import com.zalnetec.metro.upg.entity.InstallAppInfo;
import com.zalnetec.metro.upg.provider.UpgSharePre;
import com.zalnetec.metro.utils.DisplayUtil;
import com.zalnetec.metro.utils.FileUtils;
import com.zalnetec.metro.utils.SharePreUtils;
import com.zalnetec.metro.utils.Utils;
import com.zalnetec.metro.widget.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MetroApplication extends Application
{
	public static String mBrand;
	public static String mModel;
	public static int sdkVersion;
	/**
	 * Stays false until onCreate reads the debuggable flag; gates logging here and in
	 * BaseActivity.
	 */
	public static boolean IS_DEBUG = false;
	private static DefaultHttpClient sHttpClient = null;
	/**
	 * Set by exitApplication; BaseActivity finishes any activity created or re-delivered while it
	 * is true.
	 */
	public static boolean isFinished = false;
	public static String METRO_WEB_SERVICE =  "https://203.0.113.10:9877";
	public static String METRO_TRAINING_SERVICE =  "http://203.0.113.10:9876";
	private static MetroApplication sMe;
	public static RequestQueue mQueue;
	public static LoginInfo sLoginInfo = new LoginInfo();
	/**
	 * Null until onCreate, so addActivity or removeActivity called earlier throws
	 * NullPointerException.
	 */
	private ArrayList<Activity> mActivities;
	public static int curVerCode;  //当前应用版本号
	public static String curVerName; //当前应用版本名称
	public static String pkgName; //当前应用包名
	/**
	 * Message codes for mHandler; SHOW_TOAST is used only through showToast, the other three are
	 * public so other classes can post them.
	 */
	private static final int SHOW_TOAST = 1;
	public static final int EXIT_APP  = 2;
	public static final int KILL_PROCESS  = 3;
	public static final int RESTART_APP = 4; 
	private static final String METRO_ROOT_DIR = "/ShanghaiMetro";
	private static final String METRO_TEMP_DIR = "/ShanghaiMetro/Temp";
	public static String TEMP_PATH = null;
	public static boolean checkUpgrade = false;  //启动更新任务
	public static boolean isCheckingUpgrade = false;   //当前正在更新检查
	public static boolean isCheckUpgradeNeed = false;   //当前需要更新检查
	public static boolean isMyAppNeedForceUpg = false;
	
	/**
	 * Runs once at class load, before onCreate: if the storage root is /storage/emulated/0,
	 * TEMP_PATH becomes /storage/emulated/0/ShanghaiMetro/Temp, and the root folder is created
	 * before Temp beneath it.
	 */
	static
	{
		String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		TEMP_PATH = extPath + MetroApplication.METRO_TEMP_DIR;
		FileUtils.createDir(extPath + METRO_ROOT_DIR);
		FileUtils.createDir(TEMP_PATH);
	}
	

	/**
	 * Returns null until onCreate has built the client.
	 */
	public static DefaultHttpClient getHttpClient() {
		return sHttpClient;
	}
	
	/**
	 * Android builds the Application once per process before any activity, so storing this here
	 * lets static code reach the instance.
	 */
	public MetroApplication() {
		sMe = this;
	}

	/**
	 * Throws instead of returning null, so a too-early call fails at this point rather than later.
	 */
	public static MetroApplication getInstance() {
		if (sMe == null) {
			throw new IllegalStateException("No MetroApplication here!");
		}
		return sMe;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try
		{
			ApplicationInfo info = getApplicationInfo();
			// Any exception here leaves IS_DEBUG false.
			IS_DEBUG=(info.flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0;
		}
		catch (Exception ex)
		{
		}
		// Cleared so BaseActivity does not finish activities created in this run.
		isFinished =false;
		mQueue = Volley.newRequestQueue(getApplicationContext());
		mQueue.start();
		
		HttpParams httpParams = new BasicHttpParams();
		// Connect and socket timeouts are both 60000 ms (one minute).
		HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);

        httpParams.setParameter(HttpProtocolParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
        sHttpClient = new DefaultHttpClient(httpParams);
        sHttpClient.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy()
		{
			@Override
			public long getKeepAliveDuration(HttpResponse response, HttpContext context)
			{

				// The base strategy returns -1 when the response gives no keep-alive timeout,
				// meaning keep forever; that case is capped at 60000 ms so idle pooled connections
				// are dropped after a minute.
				long keepAlive = super.getKeepAliveDuration(response, context);
				if (keepAlive == -1)
				{
					keepAlive = 60000;
				}
				return keepAlive;
			}
		});
		// These helpers get the context before checkUpgradeFile starts its background thread
		// below.
		DisplayUtil.init(getApplicationContext());
		SharePreUtils.init(getApplicationContext());
		UpgSharePre.init(getApplicationContext());
		mActivities = new ArrayList<Activity>();
		checkUpgradeFile();
		
		try
		{
			mBrand = android.os.Build.BRAND;
		}
		catch (Exception e)
		{
			// Fallback so mBrand is never left null.
			mBrand = "default";
		}
		
		try
		{
			mModel = android.os.Build.MODEL;
		}
		catch (Exception e)
		{
			mModel = "default";
		}
		
		log("mBrand = "+mBrand);
		try
		{
			sdkVersion = android.os.Build.VERSION.SDK_INT;
			log("sdkVersion = "+sdkVersion);
		}
		catch(NumberFormatException e)
		{
			// Fallback SDK level used if reading SDK_INT throws a NumberFormatException.
			sdkVersion = 18;
		}
		
		// Local string, separate from the static pkgName that checkUpgradeFile fills; it names the
		// package the notification resources are looked up in by name.
		String pkgName = "com.zalnetec.metro";
		Resources resource = getResources();
		log("pkgName="+pkgName);
		
		// The API key comes from the manifest meta-data entry api_key via Utils.getMetaValue.
		PushManager.startWork(getApplicationContext(),
				0, 
				Utils.getMetaValue(this, "api_key"));
		
		// getIdentifier returns 0 for any name not found, so a missing layout or view id reaches
		// the builder as 0.
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				 resource.getIdentifier("notification_custom_builder", "layout", pkgName),
				 resource.getIdentifier("notification_icon", "id", pkgName),
				 resource.getIdentifier("notification_title", "id", pkgName),
				 resource.getIdentifier("notification_text", "id", pkgName));
		 
		// Tapping dismisses the notification; arrival vibrates.
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));
		// Sound is an entry under the internal audio media store, addressed by appending to its
		// content URI.
		String uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "6").toString();
        cBuilder.setNotificationSound(uri);
		// Registered under builder id 1 with the push service.
		PushManager.setNotificationBuilder(this,1, cBuilder);
	}
	
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
	
	/**
	 * 临时目录是否存在
	 * 如果不存在重新建立
	 * @return
	 */
	public boolean isTempDirExists(){
		
		// Rebuilds TEMP_PATH and both folders when Temp is missing; the result says whether Temp
		// exists afterwards, so callers must handle false.
		if(!(new File(TEMP_PATH).exists())){
			String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			TEMP_PATH = extPath + MetroApplication.METRO_TEMP_DIR;
			FileUtils.createDir(extPath + METRO_ROOT_DIR);
			FileUtils.createDir(TEMP_PATH);
		}
		return new File(TEMP_PATH).exists();
	}
	
	public void addActivity(Activity activity)
	{
		mActivities.add(activity);
	}
	
	public void removeActivity(Activity activity)
	{
		// Removes the first entry equal to the activity; does nothing if it is absent.
		mActivities.remove(activity);
	}

	public void exitApplication()
	{
		// finish() only schedules destruction, so BaseActivity.onDestroy's removeActivity runs
		// after this loop rather than inside it.
		for(Activity a: mActivities)
		{
			a.finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		isFinished = true;
	}
	
	private void restartApp(){
		
		for(Activity a: mActivities)
		{
			a.finish();
		}
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears every notification this app posted before relaunching.
		nm.cancelAll();
        // The launch intent is null when the package has no launcher activity; the process is
        // killed either way, so no restart happens then.
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        if ( i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            log("restartApp Intent="+i);
            startActivity(i);
        } 
           android.os.Process.killProcess(android.os.Process.myPid());
        
	}
	
	/**
	 * Goes through mHandler, so callers on worker threads still get the toast shown on the main
	 * thread.
	 */
	public void showToast(String msg){
		Message message = mHandler.obtainMessage(SHOW_TOAST);
		message.obj = msg;
		mHandler.sendMessage(message);
	}
	public void showToast(int resId){
		Message message = mHandler.obtainMessage(SHOW_TOAST);
		// The resource id is resolved to text now, on the calling thread.
		message.obj = getString(resId);
		mHandler.sendMessage(message);
	}
	
	 /**
	  * Created during construction on the main thread, so it runs on the main looper; codes other
	  * than the four handled ones are ignored.
	  */
	 public Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_TOAST:
					ToastUtils.getInstance().showToast((String)msg.obj,Toast.LENGTH_LONG);
					break;
				case KILL_PROCESS:
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				case EXIT_APP:
					exitApplication();
					break;
				case RESTART_APP:
					restartApp();
					break;
				}
			}
	};
	
	 /**
	  * Fills version code and name from the package info, then reads the upgrade app map and
	  * checks its downloads on a new thread so onCreate is not blocked; if the package cannot be
	  * found, curVerCode becomes 2147483647 and curVerName the ver_unknown string.
	  */
	 private void checkUpgradeFile()//检查应用更新文件
	 {
		 log("---checkUpgradeFile called");
		 try {
			 pkgName=this.getPackageName();
		     PackageManager pkgManager = this.getPackageManager();
		     PackageInfo pkgInfo = pkgManager.getPackageInfo(pkgName, 0);
		     curVerCode=pkgInfo.versionCode;
		     curVerName=pkgInfo.versionName;
			 
			Thread t=new Thread()
			{  
			    public void run()  
			    {       
			    	log("autocheckAllUpgradeDownloads");
			        HashMap<String,InstallAppInfo> upgAppInfoMap=UpgUtils.getUpgradeAppInfoMap(true);
			        UpgUtils.checkAllUpgradeDownloads(upgAppInfoMap);
			    }  
			};
			t.start();
			
		 } 
		 catch (PackageManager.NameNotFoundException e)
		 {
			log("check whether upgradation app installed: get pkg error="+e); 
	     	curVerCode=Integer.MAX_VALUE;
	     	curVerName=this.getString(R.string.ver_unknown);
	     }
		 
		 catch (Exception e) {
			 log("check upgradation exception="+e);   
		 }
	 }
			
	private static void log(String msg)
	{
	   // Messages are dropped until onCreate sets IS_DEBUG.
	   if(IS_DEBUG)
	   {
		   Log.e(MetroApplication.class.getSimpleName(), msg);
	   }
   }
}
