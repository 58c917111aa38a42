/*
 * A static bridge that the Unity game calls for device queries and platform actions. Init stores
 * the activity in sMainActivity and Destroy clears it. Most methods reach system services through
 * that field, and some of them return a default value when it is null. Other methods go through
 * UnityPlayer.currentActivity instead. The storage helpers choose a writable directory with enough
 * free bytes by way of hasAvailableSize, and SetClipboard passes its text to a UI-thread task
 * through the shared s_text field.
 */
package com.miderio.fishingonline;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.trivialdrivesample.util.Base64;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

public class Fish3dPlugin {
    /**
     * Set by Init and cleared by Destroy. Methods that null-check it fall back to "unknown", false
     * or "" while it is unset.
     */
    public static MainActivity sMainActivity = null;
	/**
	 * Holds the text between SetClipboard and its posted Runnable. The Runnable reads this field
	 * when it runs on the UI thread, not at the moment it is posted.
	 */
	public static String s_text;
	/**
	 * Set by InitCallback and used only by DestroyCallbackUnity, which skips the call while the
	 * field is null.
	 */
	public static IPluginCallback callback = null;
	
    /**
     * Passing null stores null and only logs a warning. After that, the null-checking methods
     * return their defaults.
     */
    static public void Init(MainActivity activity) {
        Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dPlugin.Init()-----enter-----");

        sMainActivity = activity;
        if (sMainActivity == null) {
            Log.w("fish3dx@YYYY@", "SHOULD_NOT_BE_HERE!! --THERE IS A BUG NEED TO BE FIXED!!-- Fish3dPlugin.Init() : sMainActivity == null, would be crash!!");
        }
		
		Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dPlugin.Init()-----leave-----");
    }
	
	static public void InitCallback(IPluginCallback cb) {
		callback = cb;
	}

    static public void Destroy() {
        Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dPlugin.Destroy()-----enter-----");

        sMainActivity = null;
		
		Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dPlugin.Destroy()-----leave-----");
    }
	
	/**
	 * Returns the constant "0" whatever the device or SIM state.
	 */
	static public String GetSimProvider() {
		return "0";  
	}
	
	/**
	 * Returns "wifi", "2G", "3G", "4G" or "unknown". With no activity, no active network, a
	 * network type other than wifi or mobile, or an unlisted mobile subtype, the initial "unknown"
	 * stays. For example, an active mobile network that reports HSPA gives "3G".
	 */
	static public String GetNetworkName() {
        Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dPlugin.GetNetworkName()-----enter-----");

        String networkName = "unknown";

        if (sMainActivity == null) {
            Fish3dxApp.DebugLogAutoTag("@Fish3dPlugin.GetNetworkName() : sMainActivity == null");
            Log.e("fish3dx", "Failed @Fish3dPlugin.GetNetworkName(): sCurrentActivity == null");
        } else {
			
            ConnectivityManager conmgr = (ConnectivityManager) sMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = conmgr.getActiveNetworkInfo();

            if (netinfo != null){
                if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
					networkName = "wifi";
                } else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					TelephonyManager tel = (TelephonyManager) sMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
					// Maps the telephony subtype to a generation label. 1xRTT, CDMA, GPRS, EDGE
					// and IDEN give "2G", the EVDO, UMTS, EHRPD and HSPA-family types give "3G",
					// and LTE gives "4G".
					switch(tel.getNetworkType()){
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						networkName = "2G";
						break;
					case TelephonyManager.NETWORK_TYPE_CDMA :
						networkName = "2G";
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						networkName = "2G";
						break;
					case TelephonyManager.NETWORK_TYPE_EDGE :
						networkName = "2G";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0 :
						networkName = "3G";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_A :
						networkName = "3G";
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS :
						networkName = "3G";
						break;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						networkName = "3G";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						networkName = "3G";
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA :
						networkName = "3G";
						break;
					case TelephonyManager.NETWORK_TYPE_HSPA :
						networkName = "3G";
						break;
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						networkName = "3G";
						break;
					case TelephonyManager.NETWORK_TYPE_HSUPA
					:  networkName = "3G";
						break;
					case TelephonyManager.NETWORK_TYPE_IDEN:
						networkName = "2G";
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						networkName = "4G";
						break;
					// UNKNOWN and any unlisted subtype fall through with no assignment, so the
					// result stays "unknown".
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						break;
					default:
						break;
					}
                }
            }
            Fish3dxApp.DebugLogAutoTag("@Fish3dPlugin.GetNetworkName() : networkName: " + networkName);
            Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dPlugin.GetNetworkName()-----before return-----");
        }

        return networkName;
    }

    /**
     * Returns the lowMemory flag that the ActivityManager fills into MemoryInfo. The local default
     * of false is only returned when there is no activity.
     */
    static public boolean lowMemory() {
        Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dPlugin.lowMemory()-----enter-----");

        boolean lowMemory = false;

        if (sMainActivity == null) {
            Fish3dxApp.DebugLogAutoTag("@Fish3dPlugin.lowMemory() : sMainActivity == null");
            Log.e("fish3dx", "Failed @Fish3dPlugin.lowMemory(): sCurrentActivity == null");
        } else {
			ActivityManager am = (ActivityManager) sMainActivity.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(outInfo);
			// Logs the available bytes, the system threshold and the flag, so the log can be
			// compared with the returned value.
			Fish3dxApp.DebugLogAutoTag("@Fish3dPlugin.lowMemory() : availMem: " + outInfo.availMem + " === " +outInfo.threshold + " === " + outInfo.lowMemory);
            Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dPlugin.lowMemory()-----before return-----");
            return outInfo.lowMemory;
        }

        return lowMemory;
    }
	
	/**
	 * Copying to the clipboard is posted to the UI thread, so it takes place after this method
	 * returns. The text is trimmed at that point, so " abc " is stored as "abc".
	 */
	static public void SetClipboard(final String text) {
        Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dPlugin.SetClipboard()-----enter-----");
		if (sMainActivity == null) {
            Fish3dxApp.DebugLogAutoTag("@Fish3dPlugin.IsNetworkAvailable() : sMainActivity == null");
            Log.e("fish3dx", "Failed @Fish3dPlugin.SetClipboard(): sCurrentActivity == null");
		} else {
			s_text = text;
			sMainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					android.text.ClipboardManager  cbm = (android.text.ClipboardManager ) sMainActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
					cbm. setText(s_text.trim());
				}
			});
			Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dPlugin.SetClipboard()-----leave-----");
		}
		
    }

    /**
     * Returns true only when the connectivity service exists, there is an active network, and that
     * network reports itself as available. Every other case, including a missing activity, returns
     * false.
     */
    static public boolean IsNetworkAvailable() {
        Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dPlugin.IsNetworkAvailable()-----enter-----");

        boolean ret = false;

        if (sMainActivity == null) {
            Fish3dxApp.DebugLogAutoTag("@Fish3dPlugin.IsNetworkAvailable() : sMainActivity == null");
            Log.e("fish3dx", "Failed @Fish3dPlugin.IsNetworkAvailable(): sCurrentActivity == null");
        } else {
            ConnectivityManager conmgr = (ConnectivityManager) sMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (conmgr == null) {
                ret = false;
            } else {
                NetworkInfo netinfo = conmgr.getActiveNetworkInfo();

                if (netinfo != null && netinfo.isAvailable()) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
        }

        Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dPlugin.IsNetworkAvailable()-----before return-----");
        return ret;
    }

    /**
     * Does nothing when no file exists at path. Otherwise it sends a view intent with a file URI
     * and the APK MIME type, so the system package installer can offer to install it.
     * FLAG_ACTIVITY_NEW_TASK starts it in its own task.
     */
    static public void InstallApk(String path) {
        Fish3dxApp.DebugLogAutoTag("-----beg-----Fish3dPlugin.InstallApk()-----enter-----");
		File file = new File(path);
		if(file.exists()){
			Intent intent = new Intent(Intent.ACTION_VIEW); 
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			sMainActivity.startActivity(intent);
			 Fish3dxApp.DebugLogAutoTag("-----end-----Fish3dPlugin.InstallApk()-----leave-----");
		}
    }

	static public String GetPhoneModel(){
		return android.os.Build.MODEL;
	}
	
	/**
	 * Lets the Java side ask the registered callback to destroy the game. It does nothing when
	 * InitCallback has not supplied one.
	 */
	static public void DestroyCallbackUnity() {
		if (callback != null) {
			callback.DestroyGameCall();
		}
	}

	/**
	 * Returns the first writable directory with at least needSize bytes free, or "" when none
	 * qualifies. Below API 19 it scans the SECONDARY_STORAGE list. From API 19 it scans the
	 * app-specific external directories. Both then fall back to primary external storage and then
	 * the data directory. Paths from the API 19 branch are returned without the subfolder suffix.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	static public String GetDownloadPathByNeedSize(long needSize){
		// Api level 19 : KITKAT (4.4)
		String resultPath = "";
		if (android.os.Build.VERSION.SDK_INT < 19) {
			String secondPath =  System.getenv("SECONDARY_STORAGE");
			if (secondPath != null){
				Log.d("sdcard",secondPath);
				
				// SECONDARY_STORAGE holds colon-separated paths. For "/a:/b" where only /b is
				// writable with enough space, the result is "/b/avidly.fishing.free.buyu".
				String []files = secondPath.split(":");
				if (files != null && files.length > 0) {
					Log.d("sdcard length", "length " + files.length);
					
					for(String one : files) {
						Log.d("sdcard one", one);
						File file = new File(one);
						if (file != null && file.canWrite() && hasAvailableSize(file, needSize)) {
							Log.d("sdcard getAbsolutePath", file.getAbsolutePath());
							return file.getAbsolutePath() + "/avidly.fishing.free.buyu";
						}
					}
				}
			}
		} else {
			Context context = sMainActivity.getBaseContext();
			if (context != null) {
				// One entry is returned per storage volume, and an entry can be null when that
				// volume is unavailable, which is why each file is null-checked.
				File[] paths = context.getExternalFilesDirs(null);				
				if (paths != null) {
					for (File file : paths) {
						if (file != null && file.canWrite() && hasAvailableSize(file, needSize)) {
							Log.d("sdcard 19 getAbsolutePath", file.getAbsolutePath());
							return file.getAbsolutePath();
						}
					}
				}
			}
		}
		
		// Reached only when the version-specific branch found no candidate. External storage is
		// preferred over the data directory.
		File file = android.os.Environment.getExternalStorageDirectory();
		if (file != null && file.canWrite() && hasAvailableSize(file, needSize)) {
			resultPath = file.getAbsolutePath() + "/avidly.fishing.free.buyu";
		} else {
			file = android.os.Environment.getDataDirectory();
			if (file != null && file.canWrite() && hasAvailableSize(file, needSize)) {
				resultPath = file.getAbsolutePath() + "/avidly.fishing.free.buyu";
			}
		}
		
		return resultPath;
	}
	
	/**
	 * Free space in bytes is the available block count times the block size. The values are stored
	 * in long variables before multiplying, so large volumes do not overflow int. For example,
	 * 1000 blocks of 4096 bytes give 4,096,000 bytes, which meets a needSize of 4,000,000.
	 */
	private static boolean hasAvailableSize(File file, long needSize){
		StatFs statFs = new StatFs(file.getPath());  
        long blockCount = statFs.getAvailableBlocks();
        long blockSize = statFs.getBlockSize();
        long availStorageSize = blockCount * blockSize;
        Log.d("block: ", new StringBuilder().append(statFs.getAvailableBlocks()).append(" size: ").append(statFs.getBlockSize()).toString());

        // Logs the same byte count in megabytes for readability. It has no effect on the result.
        Log.d("GetExternalStorageAvailableSize", new StringBuilder().append(availStorageSize / 1024.0f / 1024.0f).append(" MB").toString());
        
		return availStorageSize >= needSize;
	}
	
	/**
	 * Exposes the byte-based free-space check for any path the game supplies. needSize is in
	 * bytes.
	 */
	static public boolean DirectoryHasAvailableSize(String path, long needSize) {
		File file = new File(path);
		return hasAvailableSize(file, needSize);
	}
	
	/**
	 * Returns true as soon as anything exists at path, even a regular file. Otherwise mkdirs
	 * creates any missing parent directories and reports whether it succeeded.
	 */
	static public boolean CreateDirectory(String path) {
		Log.d("CreateDirectory", path);
		File file = new File(path);
		
		if (file.exists()) {
			return true;
		} else {
			return file.mkdirs();
		}
	}
	
	/**
	 * Answers whether this process can read the path. A path that does not exist gives false.
	 */
	static public boolean DirectoryCanRead(String path){
		File file = new File(path);
		return file.canRead();
	}
	
	static public boolean DirectoryCanWrite(String path){
		File file = new File(path);
		return file.canWrite();
	}
	
	static public boolean CheckPermission(String permission) {
		PackageManager pm = sMainActivity.getPackageManager();
		// Permission is checked for this app's own package. The result is false when there is no
		// package manager.
		return pm!=null && pm.checkPermission(permission, sMainActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED; 
	}

	/**
	 * Tries the store app's market URI first. If no activity handles it, it opens the same listing
	 * as a web URL instead. Nothing happens when there is no activity.
	 */
	static public void GotoAppStore(String appPackageName) {
		if (sMainActivity != null) {
			try {
				sMainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe) {
				sMainActivity
						.startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id="
										+ appPackageName)));
			}
		} 
	}

	/**
	 * Returns the country code of the current configuration's locale, which can be empty when that
	 * locale names no country. It also returns "" when there is no activity.
	 */
	static public String GetCountry(){
		if (sMainActivity == null) {
			return "";
		}
		
		Resources res = sMainActivity.getResources();
		Configuration config = res.getConfiguration();
		Locale loc = config.locale;
		return loc.getCountry();
	}
	
	/**
	 * Any failure leaves the result as "", including services that are missing or broken and an
	 * I/O error. The IllegalStateException case covers a call made on the main thread, which the
	 * advertising-ID library rejects, so callers should invoke this off the UI thread.
	 */
	static public String GetGAID() {
		String GAID = "";
		
		try {
		    AdvertisingIdClient.Info client = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getBaseContext());
		    if (client != null) {
		    	GAID = client.getId();
		    }
		} catch(IllegalStateException e) {
			
		} catch (GooglePlayServicesRepairableException e) {
		    // Google Play services is available, but has an issue.
		} catch (IOException e) {
		} catch (GooglePlayServicesNotAvailableException e) {
		    // Google Play services not available	
		}
		
		return GAID;
	}
	
	/**
	 * Any exception leaves "". That includes a missing activity or a denied phone-state
	 * permission.
	 */
	static public String GetDeviceID() {
		String deviceId = "";
		try {
			TelephonyManager tel = (TelephonyManager) sMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId =  tel.getDeviceId();
		} catch (Exception e) {
			
		}
		
		return deviceId;
	}
	
	/**
	 * Logs a line and then throws unconditionally, so the caller can check how an uncaught Java
	 * exception is handled.
	 */
	static public void ThrowNullException(){
		Log.e("test","before exception...");
		throw new NullPointerException("i am a nullpointerexceition........");
	} 

	/**
	 * Scans the installed packages for the package name in the loop, ignoring case. It returns
	 * false without launching anything when that package is absent. Otherwise it opens url with a
	 * view intent and returns true.
	 */
	static public boolean OpenFaceBookApp(String url) {
		List<PackageInfo> mpackageInfosList = UnityPlayer.currentActivity
				.getPackageManager().getInstalledPackages(0);
		boolean exist = false;
		for (int i = 0; i < mpackageInfosList.size(); i++) {
			if (mpackageInfosList.get(i).packageName
					.equalsIgnoreCase("com.facebook.katana")) {
				exist = true;
				break;
			}
		}
		if (!exist) {
			return false;
		}

		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setData(Uri.parse(url));
		UnityPlayer.currentActivity.startActivity(intent);
		return true;
	}

	/**
	 * For each signing signature of the named package, it Base64-encodes the SHA digest and
	 * follows each value with a comma, so two signatures give "X,Y,". On any exception it returns
	 * the exception's localized message instead of the hashes.
	 */
	static public String GetHaskKey() {
		String keyhashes = "";
		try {
			PackageInfo info = UnityPlayer.currentActivity
					.getPackageManager()
					.getPackageInfo("com.miderio.fishingonline",
							PackageManager.GET_SIGNATURES);

			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyString = Base64.encode(md.digest());
				keyhashes = keyhashes + keyString + ",";
			}
		} catch (Exception e1) {
			keyhashes = e1.getLocalizedMessage();
		}
		return keyhashes;
	}
}
