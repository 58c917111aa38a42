/*
 * Passes permission requests from the game to MainActivity, using the activity stored by Init and
 * cleared by Destroy.
 */
package com.miderio.fishingonline;

import android.os.Build;

public class Fish3dxPermissionHelper {
		
	public static MainActivity sMainActivity = null;
	public static String sGameObject = "";
	
	public static void Init(MainActivity activity, String gameObject) {
		Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dxPermissionHelper.Init()-----enter-----");
		sMainActivity = activity;
		sGameObject = gameObject;
		Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dxPermissionHelper.Init()-----leave-----");
	}	
	
	public static void Destroy() {
		Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dxPermissionHelper.Destroy()-----enter-----");
		sMainActivity = null;
		sGameObject = null;
		Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dxPermissionHelper.Destroy()-----leave-----");
	}	

	public static void RequestPermissions(String semicolonPermissionNames, String callbackId) {
		Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dxPermissionHelper.RequestPermissions()-----enter-----");

		// Below API level 23 this method does nothing, since runtime permission requests start at
		// that level.
		if (Build.VERSION.SDK_INT >= 23) {
			// Splits on semicolons, so "a;b" gives two names; String.split drops trailing empty
			// entries, so "a;b;" also gives two.
			String[] splitPermissionNames = semicolonPermissionNames.split(";");
			sMainActivity.RequestPermissions(splitPermissionNames, callbackId);
			Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dxPermissionHelper.RequestPermissions()-----leave-----");
		}
	}

}
