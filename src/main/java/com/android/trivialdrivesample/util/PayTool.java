/*
 * Connects Google Play in-app billing, through IabHelper, to a Unity game object and reports every
 * result with UnitySendMessage. InitPayTool must run first: it checks Play services, reloads saved
 * orders from a private file and replays each one to Unity, then starts the asynchronous setup,
 * which sets IAP_OK and queries owned purchases. BugProduct starts a purchase flow only after
 * IAP_OK is set. Each purchase, whether new or restored, is added to payOrderMap, written to the
 * file, sent to Unity and consumed, and it stays saved until DeleteOrder removes it. Purchase flow
 * results reach the helper only through onActivityResult.
 */
package com.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PayTool  {

	/**
	 * Shared singleton, created lazily by getInstance the first time any static entry point runs.
	 */
	private static PayTool Instance = null;
	/**
	 * Set to true only in the successful setup callback, and it gates m_BugProduct.
	 */
	private static boolean IAP_OK = false;

	private String SendUnityObj;
	private IabHelper mHelper;
	/**
	 * Maps a developer payload (the order id) to a JSON string of signature, original and
	 * productID, and is mirrored to the file named by fileName.
	 */
	private Map<String, String> payOrderMap = new HashMap<String,String>();
	private Boolean resend = true;
	private Boolean debug = false;
	private final String fileName = "polists";
	private final String TAG ="PayTag";
	/**
	 * Request code given to launchPurchaseFlow; onActivityResult hands every request code to the
	 * helper without filtering.
	 */
	private final int RC_REQUEST = 10001;
	

	
	/**
	 * True once getInstance has run, even if initialisation later failed.
	 */
	public static boolean IsInit()
	{
		return Instance != null;
	}
	
	/**
	 * @return Instance
	 */
	public static PayTool getInstance() {
		if (Instance == null) {
			Instance = new PayTool();
            
		}

		return Instance;
	}

	public PayTool() {

		
	}
	
	/**
	 * UnityObj names the game object that receives PayInitCallBack and OrderMessage; str is passed
	 * unchanged as the second IabHelper constructor argument.
	 */
	public static void InitPayTool(String str,String UnityObj,boolean debug) {
		getInstance().m_init(str,UnityObj,debug);
	}

	/**
	 * orderId travels as the developer payload and comes back as the key of the stored order.
	 */
	public static void BugProduct(String productId,String orderId ){
		getInstance().m_BugProduct(productId,orderId);
	}
	
	public static void DeleteOrder(String order) {
		getInstance().m_DeleteOrder(order);
	}
	
	
	/**
	 * PayInitCallBack codes sent: "100" when Play services are unavailable or setup fails, "101"
	 * when the helper is gone after setup, "1" on success.
	 */
	private void m_init(String str,String UnityObj,boolean debug) {
		  Log.i(TAG, "begain init");
		  SendUnityObj = UnityObj;
		  this.debug = debug;
		  resend = true;
		  if(!checkGoogleService())
		  {
			  UnityPlayer.UnitySendMessage(SendUnityObj, "PayInitCallBack", "100");
			  return;
		  }
		  try
		  {
			  mHelper = new IabHelper(UnityPlayer.currentActivity, str);
			  
			  mHelper.enableDebugLogging(debug);
		  
		  FileInputStream fin = null;
		try {
			// openFileInput throws when no file exists yet; fin then stays null and the map is
			// reset to empty.
			fin = UnityPlayer.currentActivity.getBaseContext().openFileInput(fileName);
		} catch (Exception e) {
			
		}
		
		if(fin != null )
		{
			
			
			BufferedReader bReader = new BufferedReader(new InputStreamReader(fin));
			String line = "";  
			StringBuffer buffer = new StringBuffer();
			// Lines are joined without separators because the file holds the single JSON object
			// written by savePayOrders.
			while((line = bReader.readLine()) != null){
				buffer.append(line);
			}
			JSONObject itemmap = new JSONObject(buffer.toString());
			Iterator<String> itor = itemmap.keys();
			while (itor.hasNext()) {
			    String key = itor.next();
			    String value = (String) itemmap.get(key);
			    payOrderMap.put(key, value);
			    // Replayed orders go out with state 1, the stored JSON as SignData and empty
			    // product, JSON and signature fields.
			    SendOrderUnity(key,value,1,"","","");
			}
			bReader.close();
		}
		else
		{
			payOrderMap = new HashMap<String,String>();
		}
		  }
		  catch (Exception e) 
		  {
			Log.e(TAG, e.getMessage());  
		  }
		
		
		complain("IabHelperstartSetup");
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("IabHelpererror" + result.getMessage());
					UnityPlayer.UnitySendMessage(SendUnityObj,"PayInitCallBack", "100" );
					return;
				}
				
				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null){

					UnityPlayer.UnitySendMessage(SendUnityObj,"PayInitCallBack", "101" );
					
					complain("IabHelpererror");
					
					return;
				}
				
				complain("StartOK");
				

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				UnityPlayer.UnitySendMessage(SendUnityObj, "PayInitCallBack", "1");
				IAP_OK = true;
				complain("IabHelperOK");
				// The inventory query starts only after Unity has been told that setup succeeded.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
		
	}
	
	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Each owned purchase is recorded, reported with state 1, then consumed; failures are only
		// logged.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			complain("Query inventory finished.");
			
			try {
			if(mHelper == null) return;
			
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			
			List<Purchase> allPurchases = inventory.getAllPurchases();
			
				for( Purchase element :   allPurchases)
				{
					
					
					// For a payload already in payOrderMap, addOrder returns "" and saves nothing,
					// so Unity receives an empty SignData but still gets the product, JSON and
					// signature.
					String signData = addOrder(element.getDeveloperPayload(),element.getSignature(),element.getOriginalJson(),element.getSku());
					SendOrderUnity(element.getDeveloperPayload(),signData,1,element.getSku(),element.mOriginalJson,element.mSignature);
					mHelper.consumeAsync(element, mConsumeFinishedListener);
				}
				
				
				}
			catch(Exception e)
			{
				Log.e(TAG, "Restoring owned purchases failed", e);
			}
		}
	};
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Sends state 101 on user cancel, 100 on any other failure, and 0 with the recorded order
		// on success.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			complain("Purchase finished: " + result + ", purchase: "
					+ purchase);
			
			// A cancelled purchase is reported as state 101, apart from the 100 used for other failures.
			if (result.getResponse()==IabHelper.IABHELPER_USER_CANCELLED) 
			{
					SendOrderUnity("","",101,"","","");
			}
			else
			{
				if (mHelper == null){

					SendOrderUnity("","",100,"","","");
					return;
				}

				if (result.isFailure()) {
					complain("Error purchasing: " + result.getMessage());
					SendOrderUnity("","",100,"","","");
					return;
				}

				try {
	 				complain("payover");
					String signData = addOrder(purchase.getDeveloperPayload(),purchase.getSignature(),purchase.getOriginalJson(),purchase.getSku());
					SendOrderUnity(purchase.getDeveloperPayload(),signData,0,purchase.getSku(),purchase.mOriginalJson,purchase.mSignature);
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					
				}
				catch(Exception e) {
					SendOrderUnity("","",100,"","","");
					Log.d(TAG, e.getMessage());
				}
				
			}
		}
	};


	/**
	 * When setup has not succeeded, the call returns without any message to Unity.
	 */
	private void m_BugProduct( String productId,String orderId)
	{
		if(!IAP_OK )
		{
			return;
		}

		resend = false;
		complain("buyproduct:" + productId + " orderId:" + orderId);
	        					mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productId,
	        		RC_REQUEST, mPurchaseFinishedListener,orderId);
		
	}

 	/**
 	 * Returns "" for a duplicate orderId without overwriting it; otherwise it stores
 	 * {"signature","original","productID"} under orderId, rewrites the file and returns that JSON.
 	 */
 	private String addOrder(String orderId,String signature,String originalJson,String productID) throws Exception
	{
		if(payOrderMap.containsKey(orderId))
		{
			return "";
		}
		JSONObject neworder = new JSONObject();
		neworder.put("signature", signature);
		neworder.put("original", originalJson);
		neworder.put("productID", productID);

		payOrderMap.put(orderId,neworder.toString());
		
		savePayOrders();

		return neworder.toString();
	}
	
 	/**
 	 * Rewrites the whole file in MODE_PRIVATE from the current map on each call; on a write error
 	 * it only logs, and the in-memory map is kept.
 	 */
 	private void savePayOrders()
 	{
		JSONObject payorder = new JSONObject(payOrderMap);


		String str = payorder.toString();
		try {
			FileOutputStream out = UnityPlayer.currentActivity.getBaseContext().openFileOutput(fileName,Context.MODE_PRIVATE);
			out.write(str.getBytes());
			out.close();

		} catch (Exception e) {
		    Log.e(TAG, e.getMessage());
		}
 	}

	/**
	 * An unknown order is ignored and the file is left untouched.
	 */
	private void m_DeleteOrder(String order)
	{
		if(payOrderMap.containsKey(order))
		{
			payOrderMap.remove(order);
			savePayOrders();
		}


	}

	
	/**
	 * State values used by callers: 0 new purchase, 1 restored or replayed order, 100 failure, 101
	 * cancelled.
	 */
	private void SendOrderUnity(String orderId,String signData,int state ,String ProductID,String mOriginalJson,String mSignature)
	{
	    JSONObject data = new JSONObject();
		try {

			data.put("OrderID",orderId);
			data.put("SignData",signData);		
			data.put("state",state);
			data.put("ProductId",ProductID);
			data.put("JsonData", mOriginalJson);
			data.put("Signature", mSignature);
			
			complain("sendUnityOrder,orderid:"+orderId + " data:"+ signData);
			
			UnityPlayer.UnitySendMessage(SendUnityObj,"OrderMessage" , data.toString());
		} catch (Exception e) {
			   Log.e(TAG, e.getMessage());
		}
	}


	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// The consume result is only logged, and the order stays in payOrderMap until DeleteOrder
		// removes it.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			complain("Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			if(mHelper == null)
				return;
			
			if (result.isSuccess()) {
				complain("Consumption successful. Provisioning.");
			} else {
				complain("Error while consuming: " + result);
			}
			complain("End consumption flow.");
		}
	};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Pass on the activity result to the helper for handling
		if (mHelper != null) {
			mHelper.handleActivityResult(requestCode, resultCode, data); 
		
		
		}
	}

	/**
	 * Any status other than ConnectionResult.SUCCESS, including ones that Play services could
	 * recover from, counts as unavailable.
	 */
	private boolean checkGoogleService() {
		
		Activity cur = UnityPlayer.currentActivity; 
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(cur.getBaseContext());
		if(status != ConnectionResult.SUCCESS  )
		{
			
			  complain("not supporet google");
			return false;
		}
		else
		{
			
			  complain("supporet google");
			return true;
		}
		
	}
	

	/**
	 * Logs only when debug was set by m_init.
	 */
	void complain(String message) {
		if ( debug) {
			Log.i(TAG, message);
		}
	}


}
