/*
 * Hosts the Unity player and keeps one live game activity per process. The first onCreate records
 * itself in the static sMainActivity and sets hasOnCreated. Any later instance marks itself a
 * ghost and finishes. Helpers started in onCreate are torn down in onDestroy or ExitGame, and only
 * for the recorded instance. Each onResume registers a battery receiver on the application
 * context, and onPause unregisters it. Permission requests go through RequestPermissions, and each
 * permission's result is sent back to Unity as its own JSON message, addressed by the callback
 * name given.
 */
package com.miderio.fishingonline;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.android.trivialdrivesample.util.PayTool;
import com.kogarasi.unity.webview.WebViewPlugin;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
	//当前activity的单例，后面的操作首先判断当前activity对象是否为该单例
	private static MainActivity sMainActivity = null;
	/**
	 * Name of the Unity object passed to the helpers at startup; onCreate sets it to "SDKObj".
	 */
	private static String mGameObject = "";
	/**
	 * Both battery fields are static and are replaced on every onResume of the recorded instance.
	 * batteryReceiver holds the receiver currently registered, so the pause path can unregister
	 * that same object.
	 */
	private static IntentFilter batteryFilter = null;
	private static BroadcastReceiver batteryReceiver = null;
	

	/**
	 * Static, so it outlives any single instance within the process. No shown code sets it back to
	 * false, so once the first activity is created, every later MainActivity in the same process
	 * finishes at once.
	 */
	private static boolean hasOnCreated = false;
	/**
	 * Set to this in onCreate and compared with sMainActivity by the lifecycle methods to tell the
	 * recorded instance from a duplicate.
	 */
	private Activity mCurrentActivity = null;
	//如果当前对象不是单例，isGhostActivity为true
	private boolean isGhostActivity = false;
	//是否第一次打开
	private boolean isFirstLogin = false;
	/**
	 * Set true in onPause and false in onResume; onMultiWindowModeChanged reads it only to choose
	 * a log message.
	 */
	private boolean m_pause = false;
	private String mult_tag = "multTag";
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onCreate()-----enter-----");
		Fish3dxApp.DebugLogAutoTag("@MainActivity.onCreate(): hasOnCreated = [?]" + hasOnCreated);
		
        super.onCreate(savedInstanceState);
        mCurrentActivity = this;
		isGhostActivity = false;
        
        Fish3dxApp.DebugLogAutoTag("@MainActivity.onCreate(): hasOnCreated = [x]" + hasOnCreated);
		// A second instance in the same process takes this branch. It is flagged as a ghost so the
		// instance checks in onResume, onPause, onDestroy and ExitGame skip battery and helper
		// work for it.
		if (hasOnCreated) {
			Log.d("fish3dx@YYYY@", "Warning! Reduplicate game activity was detected. Activity will finish immediately.");
			Fish3dxApp.DebugLogAutoTag("@MainActivity.onCreate(): ...GOTO... this.finish()");
			isGhostActivity = true;
			this.finish();
			Fish3dxApp.DebugLogAutoTag("@MainActivity.onCreate(): ___GOFF___ this.finish()");
		} else {
			Fish3dxApp.DebugLogAutoTag("@MainActivity.onCreate(): hasOnCreated = [FALSE]" + hasOnCreated);
			// The flag is set before initialization, so a later duplicate is still rejected even
			// if one of the Init calls below throws.
			hasOnCreated = true;
			Fish3dxApp.DebugLogAutoTag("@MainActivity.onCreate(): hasOnCreated = [true]" + hasOnCreated);
			isFirstLogin = true;
			sMainActivity = this;
	        mGameObject = "SDKObj";
	        try{
				if (isGhostActivity == false) {
					// Init order: the plugin gets this activity first, then the app, battery and
					// permission helpers get the recorded instance and the Unity object name. Any
					// exception is logged and swallowed, so the activity keeps starting.
					Fish3dPlugin.Init(this);
					Fish3dxApp.Init(sMainActivity, mGameObject);
					Fish3dxBatteryHelper.Init(sMainActivity, mGameObject);
					Fish3dxPermissionHelper.Init(sMainActivity, mGameObject);
					AppMiscHelper.HandleOnCreate(this.getIntent());
		        }
	        }catch (Exception ex) {
	            Fish3dxApp.DebugLogAutoTag("Exception@MainActivity.onCreate(): upexpected exception caught, getMessage()=" + ex.getMessage() + "\ngetStackTrace()=\n" + Fish3dxApp.GetStackTraceString(ex));
	        }
	        
			Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onCreate()-----leave-----");
		}
    }
	/**
	 * Allows one request in flight: a nonzero requestPermissionsId means an earlier request has
	 * not yet been answered, and the call only logs and returns. Otherwise it stores the Unity
	 * callback name and asks the system with a random request code from 0 to 9999.
	 */
	@TargetApi(23)
	public void RequestPermissions(String [] permissions,String callback) {
		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.RequestPermissions()-----enter-----");
		if(requestPermissionsId!= 0)
		{
			Log.e("permission","重复申请");
			return ;
		}
		m_callbackName = callback;
		requestPermissionsId = new Random().nextInt(10000);
		requestPermissions(permissions, requestPermissionsId);
		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.RequestPermissions()-----leave-----");
	}
	private String m_callbackName;


	
	/**
	 * Nonzero while a request made by RequestPermissions is awaiting its result;
	 * onRequestPermissionsResult clears it.
	 */
	private int requestPermissionsId = 0;

	/**
	 * 获取权限后的回调
	 */
	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//弹出的权限框中，用户可以勾选“不再提示此选项”。
		//如果某个权限用户曾经勾选了“不再提示此选项”，shouldShowRequestPermissionRationale会返回false

		try {
			// Cleared before the loop, so a new request is accepted even if reporting a result
			// throws.
			requestPermissionsId = 0;


			// Sends one message per permission, not one summary. Example: camera granted and
			// storage denied with "don't ask again" sends two messages, resultCode 0 for camera
			// and then -1 for storage.
			for (int i = 0; i < grantResults.length; i++) {


				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {//权限被允许
					Log.d("fish3dx@YYYY@", "用户同意权限：" + permissions[i] + " is granted.");
					sendPermissionResultCallback(permissions[i],true,false);
				} else {
					// After a denial, true means the system will still show the prompt, so the
					// game may ask again.
					if (shouldShowRequestPermissionRationale(permissions[i])) {
						Log.d("fish3dx@YYYY@", "用户不同意权限：" + permissions[i] + " is not granted. More info should be provided.");
						sendPermissionResultCallback(permissions[i],false, true);
					} else {
						Log.d("fish3dx@YYYY@", "用户拒绝了权限：" + permissions[i] + " is denied.");
						sendPermissionResultCallback(permissions[i], false, false);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("fish3dx@YYYY@", ex.getLocalizedMessage());
		}
	}
	/**
	 * Maps the outcome to resultCode: 0 granted, 1 denied but can be requested again, -1 denied
	 * with no prompt shown again. permissionName is set in all three cases.
	 */
	private void sendPermissionResultCallback(String permissionName,boolean isAllGranted, boolean shouldRequestAgain){
		try {
			//给unity发送调用结果
			JSONObject jsonObj = new JSONObject();
			if (isAllGranted) {
				jsonObj.put("resultCode",0);
				jsonObj.put("permissionName",permissionName);
			} else {
				if (shouldRequestAgain) {
					jsonObj.put("resultCode",1);
					jsonObj.put("permissionName",permissionName);
				} else {
					jsonObj.put("resultCode",-1);
					jsonObj.put("permissionName",permissionName);
				}
			}
			// Delivered to the Unity method named by the most recent RequestPermissions call.
			Fish3dxApp.SendToUnityViaJson(m_callbackName, jsonObj);

		} catch (JSONException ex) {
			Fish3dxApp.DebugLogAutoTag("@MainActivity.startRequestPermissions(): Exception ex.getMessage() =  " + ex.getMessage());
			ex.printStackTrace();
		} catch (Exception ex) {
			Fish3dxApp.DebugLogAutoTag("@MainActivity.startRequestPermissions(): Exception ex.getMessage() =  " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Logs entry and exit only; it requests nothing.
	 */
	private void smartRequestPermissions(String str){
		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.smartRequestPermissions()-----enter-----");
		

		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.smartRequestPermissions()-----leave-----");
	}

	
	@Override
    protected void onStart() {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onStart()-----enter-----");
        super.onStart();
        
        Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onStart()-----leave-----");
    }
	
	@Override
	protected void onRestart() {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onRestart()-----enter-----");
		super.onRestart();
		
		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onRestart()-----leave-----");
	}

	@Override
    protected void onResume() {
		// Cleared before super.onResume, so m_pause is false from here on.
		m_pause = false;
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onResume()-----enter-----");
        super.onResume();
        
        try{
		
        	// Only the recorded, non-ghost instance registers the battery receiver.
        	if (null != mCurrentActivity && null != sMainActivity && mCurrentActivity == sMainActivity && false == isGhostActivity) {
		        batteryFilter = new IntentFilter();
		        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		        batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
		        batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
		        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		
		        // 注册BroadcastReceiver  
		        batteryReceiver = new BroadcastReceiver(){
		            @Override
		            public void onReceive(Context context, Intent intent) {
		            	String action = intent.getAction();
		                int status=intent.getIntExtra("status", -1);
		                int level=intent.getIntExtra("level", -1);
		                int scale=intent.getIntExtra("scale", -1);
		                if(Intent.ACTION_BATTERY_LOW.equals(action)) {
		                	Fish3dxApp.DebugLogAutoTag("Warning@MainActivity: android.content.Intent.ACTION_BATTERY_LOW, status=" + status + ", level=" + level + ", scale=" + scale);
		                }
		                if(Intent.ACTION_BATTERY_OKAY.equals(action)) {
		                	Fish3dxApp.DebugLogAutoTag("Warning@MainActivity: android.content.Intent.ACTION_BATTERY_OKAY, status=" + status + ", level=" + level + ", scale=" + scale);
		                	}
		            }            
		        };
		        // Registered on the application context. Unregistering must use the same context,
		        // which both pause paths do through sMainActivity.getApplicationContext().
		        sMainActivity.getApplicationContext().registerReceiver(batteryReceiver, batteryFilter);
        	}
        	
		}catch (Exception ex) {
            Fish3dxApp.DebugLogAutoTag("Exception@MainActivity.onResume(): upexpected exception caught, getMessage()=" + ex.getMessage() + "\ngetStackTrace()=\n" + Fish3dxApp.GetStackTraceString(ex));
		}
		// Outside the try, so CG is resumed even if registering the receiver throws.
		if (null != CG.getInstance()) {
			CG.getInstance().onResume();
		}
		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onResume()-----leave-----");
    }
    /**
     * Below API 24, a full pause runs, which includes unregistering the battery receiver. From API
     * 24 on, the battery receiver is unregistered, and Unity keeps running while the app is visible
     * in multi-window mode. Otherwise the Unity player is paused too.
     */
    @Override
    protected void onPause()
    {

    	m_pause = true;
		super.onPause();
		// Below API 24, self_onPause does the full pause: unregister the receiver, pause CG and
		// pause Unity.
		if (Build.VERSION.SDK_INT < 24) {
			self_onPause();
		}else {
			// onResume registers a new receiver on every resume, so each pause unregisters it.
			if (null != mCurrentActivity && null != sMainActivity && mCurrentActivity == sMainActivity && false == isGhostActivity && null != batteryReceiver) {
				sMainActivity.getApplicationContext().unregisterReceiver(batteryReceiver);
			}
			if (isInMultiWindowMode()){
				Log.i(mult_tag, "pause on MulitiWindowMode");
			}else {
				mUnityPlayer.pause();
				Log.i(mult_tag, "pause not on MulitiWindowMode");
			}
		}
		
    }

	@Override
    protected void onStop() {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onStop()-----enter-----");
        super.onStop();
        
        Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onStop()-----leave-----");
    }

	@Override
    protected void onDestroy() {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onDestroy()-----enter-----");
        try{
			// Runs for every instance, ghosts included; the helper teardown below runs only for
			// the recorded instance.
			Fish3dPlugin.DestroyCallbackUnity();
            if (null != mCurrentActivity && null != sMainActivity && mCurrentActivity == sMainActivity && false == isGhostActivity) {
				Fish3dPlugin.Destroy();
				Fish3dxBatteryHelper.Destroy();
				Fish3dxPermissionHelper.Destroy();
			}
			// Called after the helpers are destroyed, so they are released before the base Unity
			// activity tears down.
			super.onDestroy();
		}catch (Exception ex) {
            Fish3dxApp.DebugLogAutoTag("Exception@MainActivity.onResume(): upexpected exception caught, getMessage()=" + ex.getMessage() + "\ngetStackTrace()=\n" + Fish3dxApp.GetStackTraceString(ex));
		}
		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onDestroy()-----leave-----");
    }

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onSaveInstanceState()-----enter-----");
        super.onSaveInstanceState(outState);
        
        Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onSaveInstanceState()-----leave-----");
    }
    
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onRestoreInstanceState()-----enter-----");
        super.onRestoreInstanceState(savedInstanceState);
        
        Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onRestoreInstanceState()-----leave-----");
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onActivityResult()-----enter-----");
        // PayTool only receives results once it is initialized. The base class is called next, and
        // then FacebookSdkExt gets every result regardless of the request code.
        if(PayTool.IsInit()) {
        	PayTool.getInstance().onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode,resultCode,data);
		FacebookSdkExt.OnActivityResult(requestCode, resultCode, data);
		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onActivityResult()-----leave-----");
    }
  
    @Override
    protected void onNewIntent(Intent intent) {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onNewIntent()-----enter-----");
        super.onNewIntent(intent);

		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onNewIntent()-----leave-----");
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onConfigurationChanged()-----enter-----");
	    super.onConfigurationChanged(newConfig);
	    
	    // Only logs the new configuration; nothing is changed in response.
	    Fish3dxApp.DebugLogAutoTag("@MainActivity.onConfigurationChanged():"
	    		+ "   orientation=" + newConfig.orientation
	    		+ ", navigation=" + newConfig.navigation
	    		+ ", navigationHidden=" + newConfig.navigationHidden
	    		+ ", keyboard=" + newConfig.keyboard
	    		+ ", hardKeyboardHidden=" + newConfig.hardKeyboardHidden
	    		+ ", screenLayout=" + newConfig.screenLayout
	    		+ ", screenHeightDp=" + newConfig.screenHeightDp
	    		+ ", screenWidthDp=" + newConfig.screenWidthDp
	    		+ ", smallestScreenWidthDp=" + newConfig.smallestScreenWidthDp
	    		+ ", touchscreen=" + newConfig.touchscreen
	    		+ ", uiMode=" + newConfig.uiMode
	    		+ ", fontScale=" + newConfig.fontScale
	    		+ ", mcc=" + newConfig.mcc
	    		+ ", mnc=" + newConfig.mnc
	    		+ ", locale=" + newConfig.locale.toString()
	    		);

	    Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onConfigurationChanged()-----leave-----");
	}
	
	/**
	 * Logs only; no waiting UI is shown or tracked.
	 */
	public void startWaiting() {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.startWaiting()-----enter-----");
		Log.d("fish3dx@YYYY@", "startWaiting");
		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.startWaiting()-----leave-----");
    }


    
	public void stopWaiting() {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.stopWaiting()-----enter-----");
    	Log.d("fish3dx@YYYY@", "stopWaiting");
		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.stopWaiting()-----leave-----");
    }

	/**
	 * Full pause used below API 24. The unregister and the Unity pause each have their own try, so
	 * a failure in one still lets CG and Unity be paused.
	 */
	private void self_onPause() {
		Fish3dxApp.DebugLogAutoTag("-----beg-----MainActivity.onPause()-----enter-----");
		try{
			if (null != mCurrentActivity && null != sMainActivity && mCurrentActivity == sMainActivity && false == isGhostActivity && null != batteryReceiver) {
				sMainActivity.getApplicationContext().unregisterReceiver(batteryReceiver);
			}
		}catch (Exception ex) {
            Fish3dxApp.DebugLogAutoTag("Exception@MainActivity.onPause(): upexpected exception caught, getMessage()=" + ex.getMessage() + "\ngetStackTrace()=\n" + Fish3dxApp.GetStackTraceString(ex));
		}
		if (null != CG.getInstance()) {
			CG.getInstance().onPause();
		}
		try {
			mUnityPlayer.pause();
		} catch (Exception e) {
			Log.e("test", e.getMessage());
		}
		Fish3dxApp.DebugLogAutoTag("-----end-----MainActivity.onPause()-----leave-----");
	}

	/**
	 * Only logs mode changes; on leaving multi-window it uses m_pause to report whether the
	 * activity is paused at that moment.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		if (isInMultiWindowMode) {
			//进入分屏模式
			Log.i(mult_tag, "enterMulitiWindowMode");
		} else {
			//退出分屏模式
			if (m_pause) {
				Log.i(mult_tag, "exitMulitiWindowMode and pause");
			}else {
				Log.i(mult_tag, "exitMulitiWindowMode and nopause");
			}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the web view first: if the plugin exists and CallEsc returns true, the key
		// is consumed; otherwise default back handling runs.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			if (WebViewPlugin.getInstance() != null && WebViewPlugin.getInstance().CallEsc()) {
				return true;

			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Destroys the same helpers as onDestroy for the recorded instance, but skips
	 * DestroyCallbackUnity. It then kills its own process, so no later lifecycle callbacks such as
	 * onDestroy run.
	 */
	public void ExitGame() {
		try{
			if (null != mCurrentActivity && null != sMainActivity && mCurrentActivity == sMainActivity && false == isGhostActivity) {
				Fish3dPlugin.Destroy();
				Fish3dxBatteryHelper.Destroy();
				Fish3dxPermissionHelper.Destroy();
			}
		}catch (Exception ex) {
			Fish3dxApp.DebugLogAutoTag("Exception@MainActivity.onResume(): upexpected exception caught, getMessage()=" + ex.getMessage() + "\ngetStackTrace()=\n" + Fish3dxApp.GetStackTraceString(ex));
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}


}
