/*
 * Reads the current battery charge for the game from the sticky ACTION_BATTERY_CHANGED broadcast,
 * using the activity stored by Init. Init must run before GetPowerPercent, which returns 0 while
 * no activity is set; Destroy clears the activity and object name again. The level and scale from
 * each read are kept in static fields shared by all callers.
 */
package com.miderio.fishingonline;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class Fish3dxBatteryHelper {
	
	public static MainActivity sCurrentActivity = null;
	public static String sGameObject = "";
	private static int s_batteryStatus = -1;
	private static int s_batteryLevel = -1;
	private static int s_batteryScale = -1;
	public static void Init(MainActivity activity, String gameObject) {
		Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dxBatteryHelper.Init()-----enter-----");
		Fish3dxBatteryHelper.sCurrentActivity = activity;		
		Fish3dxBatteryHelper.sGameObject = gameObject;	
		Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dxBatteryHelper.Init()-----leave-----");
	}
	
	public static void Destroy() {
		Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dxBatteryHelper.Destroy()-----enter-----");
		Fish3dxBatteryHelper.sCurrentActivity = null;		
		Fish3dxBatteryHelper.sGameObject = null;	
		Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dxBatteryHelper.Destroy()-----leave-----");
	}
	
	public static float GetPowerPercent() {
		Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dxBatteryHelper.GetPowerPercent()-----enter-----");
		float ret = 0;
		if (Fish3dxBatteryHelper.sCurrentActivity == null) {
			Fish3dxApp.DebugLogAutoTag("@Fish3dxBatteryHelper.GetPowerPercent() : sCurrentActivity == null");
	    	Log.e("fish3dx", "Failed @Fish3dxBatteryHelper.GetPowerPercent(): sCurrentActivity == null");
		} else {
		    try {
		        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		        // Registering a null receiver subscribes to nothing; it returns the last sticky
		        // battery intent, so each call reads a fresh snapshot. A null result makes the
		        // next line throw, and the catch then leaves the return value at 0.
		        Intent batteryIntent = Fish3dxBatteryHelper.sCurrentActivity.getApplicationContext().registerReceiver(null, filter);
		        Fish3dxBatteryHelper.s_batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				Fish3dxBatteryHelper.s_batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);			
				float percent = 0;
				if (Fish3dxBatteryHelper.s_batteryScale != 0) {
				    // The result is a fraction, not a percentage: level 45 on scale 100 gives
				    // 0.45. A zero scale leaves it at 0 instead of producing Infinity or NaN.
				    percent = (float)s_batteryLevel / s_batteryScale;
				}
				Fish3dxApp.DebugLogAutoTag("@Fish3dxBatteryHelper.GetPowerPercent() : s_batteryLevel=" + s_batteryLevel + ", s_batteryScale=" + s_batteryScale + ", percent=" + percent);
				
				ret = percent;
		    } catch (Exception ex) {
		    	Log.e("fish3dx", "Failed @Fish3dxBatteryHelper.GetPowerPercent(): exception caught, ex.toString()="+ex.toString()+"\nstackTrace=" + Fish3dxApp.GetStackTraceString(ex));
		    }
		}
		Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dxBatteryHelper.GetPowerPercent()-----before return-----");
		return ret;
	}
	
}
