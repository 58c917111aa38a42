/*
 * Holds static state and helpers shared by the game's Java side: debug logging, timestamps,
 * stack-trace text, app version lookup, and messages sent into Unity through
 * UnityPlayer.UnitySendMessage. Init must run first. It stores the activity and the Unity object
 * name that LoadConfigFromAssetCfg and SendToUnity read, then parses the fish3dx.cfg asset into
 * the shared s_props table. Configuration values live in s_props under "module:key" names; the
 * parser writes them and GetModuleKeyValue and its defaulting variant read them back. Destroy
 * clears the activity and object name again.
 */
package com.miderio.fishingonline;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.InvalidPropertiesFormatException;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Fish3dxApp {
	
	/**
	 * Set by Init and cleared by Destroy; both asset loaders dereference it, so they need Init to
	 * have run.
	 */
	public static MainActivity sCurrentActivity = null;
	/**
	 * Target Unity object name for every SendToUnity call; it starts empty and becomes null after
	 * Destroy.
	 */
	public static String sGameObject = "";
	public static final String STR_LOG_TAG = "fish3dx@YYYY@";
	/**
	 * Gates the debug log helpers and the exception logging inside the Unity senders.
	 */
	public static final boolean doTheseDebugOnly = true;
	public static final void DebugLog(final String str) {
		if (doTheseDebugOnly) {
			Log.d(STR_LOG_TAG, str);
		}
	}
	
	public static final void DebugLogAutoTag(final String str) {
		if (doTheseDebugOnly) {
			// Prefixes the message with the local time from GetNowStr, separated by one space.
			Log.d(STR_LOG_TAG, GetNowStr() + " " + str);
		}
	}
	
	public static final void DebugLogWithTag(final String tag, final String str) {
		if (doTheseDebugOnly) {	
			Log.d(tag, str);
		}
	}	
	
	public static String GetNowStr() {
        // A fresh formatter is built on each call, and Locale.US keeps the digits ASCII whatever
        // the device locale, giving a 19-character stamp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(new Date());		
	}
	
	public static String GetTagStr() {
		// Tag and time are joined with no separator, so the stamp follows the tag text directly.
		return STR_LOG_TAG + GetNowStr();
	}

	public static final String GetStackTraceString(Throwable tr) {
	    StringWriter sw = new StringWriter();
	    // printStackTrace writes the full trace, causes included, into the in-memory StringWriter,
	    // whose buffer is returned as text.
	    PrintWriter pw = new PrintWriter(sw, true);
	    tr.printStackTrace(pw);
	    return sw.getBuffer().toString();
	}	

	public static String GetAppVersionInfo(Context context) {
		// Stays empty when the package lookup fails, so callers get an empty string rather than an
		// exception.
		String versionInfo = "";		
		try {
	        String pkgName = context.getPackageName();
	        versionInfo = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
		} catch (Exception ex) {
	    	if (doTheseDebugOnly) {
	    		DebugLogAutoTag("Exception@Fish3dxApp.GetAppVersionInfo(): " + ex.toString());
	    	}
		}
		return versionInfo;
	}
	
	public static void SendToUnity(String receiverName, String strMsg) {
		
        try {
        	if (doTheseDebugOnly) {
        		DebugLogAutoTag("@Fish3dxApp.SendToUnity() : receiverName=" + receiverName + ", strMsg=" + strMsg);
        	}
        	// receiverName is passed as the method to invoke on the Unity object named by
        	// sGameObject, and strMsg is its single string argument. Any exception is swallowed
        	// here and logged only when debug logging is on.
        	UnityPlayer.UnitySendMessage(sGameObject, receiverName, strMsg);
        } catch (Exception ex) {
        	if (doTheseDebugOnly) {
        		DebugLogAutoTag("@Fish3dxApp.SendToUnity() : Exception ex.getMessage() =  " + ex.getMessage());
        		ex.printStackTrace();
        	}
        }
	}	
	
	public static void SendToUnityViaJson(String receiverName, JSONObject jsonObj) {
		
        try {
        	// A null jsonObj fails here with a NullPointerException that the catch below absorbs,
        	// so nothing is sent.
        	final String jsonMsg = jsonObj.toString();
        	if (doTheseDebugOnly) {
        		DebugLogAutoTag("@Fish3dxApp.SendToUnityViaJson() : receiverName=" + receiverName + ", jsonMsg=" + jsonMsg);
        	}
        	SendToUnity(receiverName, jsonMsg);
        } catch (Exception ex) {
        	if (doTheseDebugOnly) {
        		DebugLogAutoTag("@Fish3dxApp.SendToUnityViaJson() : Exception ex.getMessage() =  " + ex.getMessage());
        		ex.printStackTrace();
        	}
        }
	}	
	
	/**
	 * Shared table filled by the asset loaders, keyed "module:key"; a later write to the same pair
	 * replaces the earlier value.
	 */
	private static final Properties s_props = new Properties();
	
	public static final void SetModuleKeyValue(String module, String key, String val) {
		// For example, module "midas" and key "envstr" are stored under "midas:envstr".
		s_props.setProperty(module + ":" + key, val);
	}
	
	public static final String GetModuleKeyValue(String module, String key) {
		// Returns null when the pair was never set.
		return s_props.getProperty(module + ":" + key, null);
	}

	public static final String GetModuleKeyValueWithDefault(String module, String key, String defaultValue) {
		return s_props.getProperty(module + ":" + key, defaultValue);
	}
			
	public static String midas_envstr = "";

	public static void Init(MainActivity activity, String gameObject) {
		DebugLogAutoTag("-----beg-----Fish3dxApp.Init()-----enter-----");
		// The activity must be stored before the config load below, which opens the asset through
		// it.
		Fish3dxApp.sCurrentActivity = activity;
		Fish3dxApp.sGameObject = gameObject;

		LoadConfigFromAssetCfg("fish3dx.cfg");
		// Falls back to "test" when no midas element with an envstr attribute was stored,
		// including when the load stopped before reaching one.
		midas_envstr = GetModuleKeyValueWithDefault("midas", "envstr", "test");
		DebugLogAutoTag("midas_envstr=" + midas_envstr);

		DebugLogAutoTag("-----end-----Fish3dxApp.Init()-----leave-----");
	}
	
	public static void Destroy() {
		DebugLogAutoTag("-----beg-----Fish3dxApp.Destroy()-----enter-----");
		// The object name becomes null rather than its initial empty string, and a later
		// SendToUnity passes that null on.
		Fish3dxApp.sCurrentActivity = null;
		Fish3dxApp.sGameObject = null;
		DebugLogAutoTag("-----end-----Fish3dxApp.Destroy()-----leave-----");
	}
		

	public static final void SaveConfigToXml(String filePath) {
		DebugLogAutoTag("-----end-----Fish3dxApp.SaveConfigToXml()-----enter-----");
		try {
			// Writes three fixed entries in the plain key=value text form of Properties.store,
			// under a comment header and timestamp line. The try-with-resources closes the stream
			// even when store fails, and errors are only logged.
			Properties props = new Properties();
			props.put("msdk", "x.x.x" + "a");
			props.put("midas:ver", "x.x.x.x");
			props.put("midas:env", "devtest");
			try (FileOutputStream ofs = new FileOutputStream(filePath)) {
				props.store(ofs, "Properties : fish3dx storing data");
			}
		} catch (InvalidPropertiesFormatException ex) {
			DebugLogAutoTag("@Fish3dxApp.SaveConfigToXml() : error occurred, getStackTrace() = " + GetStackTraceString(ex));
		} catch (IOException ex) {
			DebugLogAutoTag("@Fish3dxApp.SaveConfigToXml() : error occurred, getStackTrace() = " + GetStackTraceString(ex));
		} catch (NullPointerException ex) {
			DebugLogAutoTag("@Fish3dxApp.SaveConfigToXml() : error occurred, getStackTrace() = " + GetStackTraceString(ex));
		}
		DebugLogAutoTag("-----end-----Fish3dxApp.SaveConfigToXml()-----leave-----");
	}
	
	
	
	public static final void LoadConfigFromAssetIni(String filePath) {
		DebugLogAutoTag("-----end-----Fish3dxApp.LoadConfigFromAssetIni()-----enter-----");
		try {
			// Reads the asset in Properties.load key=value format, merging it over existing
			// s_props entries; a missing asset is only logged.
			InputStream fs = sCurrentActivity.getApplicationContext().getAssets().open(filePath);					
			InputStreamReader sr = new InputStreamReader(fs, "UTF-8");
			BufferedReader br = new BufferedReader(sr);
			s_props.load(fs);
			br.close();
			sr.close();
			fs.close();
		} catch (FileNotFoundException ex) {
			DebugLogAutoTag("@Fish3dxApp.LoadConfigFromAssetIni() : error occurred, getStackTrace() = " + GetStackTraceString(ex));
		} catch (IOException ex) {
			DebugLogAutoTag("@Fish3dxApp.LoadConfigFromAssetIni() : error occurred, getStackTrace() = " + GetStackTraceString(ex));
		}
		DebugLogAutoTag("-----end-----Fish3dxApp.LoadConfigFromAssetIni()-----leave-----");
	}

	public static final void LoadConfigFromAssetCfg(String filePath) {
		DebugLogAutoTag("-----end-----Fish3dxApp.LoadConfigFromXml()-----enter-----");
		try {
			// Without Init the activity is null and the resulting NullPointerException is not
			// caught here; a missing asset is logged as FileNotFoundException.
			InputStream fs = sCurrentActivity.getApplicationContext().getAssets().open(filePath);					
			InputStreamReader sr = new InputStreamReader(fs, "UTF-8");
			BufferedReader br = new BufferedReader(sr);
			
			// parseOK turns false on the first rejected line, which also stops reading; pairs
			// stored before that line stay in s_props.
			boolean parseOK = true;
			boolean isFirstLine = true;
			
			// Together these flags require a <fish3dx> root opened before any element and closed
			// after the last one; the outcome is only logged, never returned.
			boolean hasStartNode = false;
			boolean hasCloseNode = false;
			boolean isStartNodeAtFirst = false;
			boolean isCloseNodeAtLast = false;
		    
		    String strLine;
		    while( ( strLine = br.readLine()) != null)   {
		    	DebugLogAutoTag("line=" + strLine);
		    	// Lines are trimmed, so indentation and trailing spaces do not matter, and blank
		    	// lines are skipped below.
		    	String strText = strLine.trim();
		    	final int lenText = strText.length();
		    	// drop a leading byte order mark
		    	if (isFirstLine && strText != null && strText.length() > 0 && strText.charAt(0) == '\uFEFF') {
		    		strText = strText.substring(1);
		    	}
				if (strText == null || strText.length() <= 0) {
					continue;
		    	}
				// Every non-blank line must be one whole tag; text outside angle brackets, or a
				// tag split across lines, aborts the parse in the else branch below.
				if (strText.startsWith("<") && strText.endsWith(">")) {
					boolean isCommentLine = false;
					// Seven characters is the shortest real comment, "<!---->"; the length check
					// rejects overlapping forms such as "<!-->".
					if (lenText >= 7 && strText.startsWith("<!--") && strText.endsWith("-->")) {
						isCommentLine = true;
					}
					if (isCommentLine 
						|| strText.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
						// comments and the XML declaration are skipped
					} else if (strText.equals("<fish3dx>")) {
						hasStartNode = true;
						isStartNodeAtFirst = true;
					} else if (strText.equals("</fish3dx>")) {
						hasCloseNode = true;
						isCloseNodeAtLast = true;
					} else if (strText.startsWith("</") && strText.endsWith(">")) {
						// other closing tags are ignored
					}
					else {
						// Any element line clears isCloseNodeAtLast, and an element seen before
						// <fish3dx> or after </fish3dx> ends the parse as a failure.
						isCloseNodeAtLast = false;
						if (!hasStartNode) {
							isStartNodeAtFirst = false;
							parseOK = false;							
							break;
						} else if (hasCloseNode) {
							isCloseNodeAtLast = false;
							parseOK = false;							
							break;
						} else {
							//<midas ver="x.x.x.x" env="test" />   
							Pattern p = Pattern.compile("^<([a-zA-Z]\\w*+)((?:\\s+(?:[a-zA-Z]\\w*+)(?:=\"(?:[^\"]*)\")?\\s*)*)/>$");
							// The element must be self-closing and use double-quoted values:
							// <midas ver="1.2" env="test" /> gives group 1 "midas" and group 2 the
							// attribute text, while <midas> or single-quoted values fail and abort
							// the parse.
							Matcher m = p.matcher(strText);
							if (m.matches()) {
								if (m.groupCount() >= 2) {
									final String strModule = m.group(1);
									String strAttrText = m.group(2).trim();

									if (strAttrText != null && strAttrText.length() > 0) {
										
										Pattern px = Pattern.compile("(?:\\s*([a-zA-Z]\\w*+)(?:=\"([^\"]*)\")?\\s*)");
										// Each find consumes one name or name="value" pair;
										// ver="1.2" env="test" yields (ver, 1.2) then (env, test),
										// stored as midas:ver and midas:env.
										Matcher mx = px.matcher(strAttrText);
										
										String namex = "";
										String valuex = "";

										while (mx.find()) {
											namex = ""; valuex = "";
											if (mx.groupCount() >= 1) {
												namex = mx.group(1);
												valuex = mx.group(2);

												// An attribute written without a value, as in <midas
												// debug/>, has no group 2 and is stored as the
												// four-letter string "null", not a Java null.
												if (valuex == null) {
													valuex = "null";
												}
												SetModuleKeyValue(strModule, namex, valuex);
											}
	
										}
									}
								}
							} else {
								parseOK = false;							
								break;									
							}

						}
					}				
				}
				else {
					parseOK = false;							
					break;							
				}				
		    }				
			// Success needs no rejected line, both root tags, and no element line after
			// </fish3dx>.
			if (parseOK && hasStartNode && hasCloseNode && (isStartNodeAtFirst && isCloseNodeAtLast)) {
				DebugLogAutoTag("success: load config file!");
			} else {
				DebugLogAutoTag("error: cannot parse config file " + filePath);
			}
			br.close();
			sr.close();
			fs.close();
		} catch (FileNotFoundException ex) {
			DebugLogAutoTag("@Fish3dxApp.LoadConfigFromXml() : error occurred, getStackTrace() = " + GetStackTraceString(ex));
		} catch (IOException ex) {
			DebugLogAutoTag("@Fish3dxApp.LoadConfigFromXml() : error occurred, getStackTrace() = " + GetStackTraceString(ex));
		}
		DebugLogAutoTag("-----end-----Fish3dxApp.LoadConfigFromXml()-----leave-----");
	}
	
}
