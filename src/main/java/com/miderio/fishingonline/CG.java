/*
 * Plays the packaged video cg.mp4 full-screen on a TextureView inside an overlay on the Unity
 * activity. In update mode it also shows download progress and speed, polled from a VideoCallback.
 * CG_Begain creates the one static instance and posts view building to the UI thread. When the
 * texture's surface becomes available, playtexture creates and prepares a MediaPlayer, and in
 * update mode SetHandle starts two polls that run once per second. Completion, player errors, the
 * buttons and some pauses all go through Close, which hands the ending to the callback's PlayEnd
 * when one is set and otherwise tears down through M_CG_End. M_CG_End clears the instance,
 * releases the player and descriptors, hides the overlay and cancels the polls.
 */
package com.miderio.fishingonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

@SuppressLint("NewApi")
public class CG implements TextureView.SurfaceTextureListener {

	private String TAG = "CGTag";
	/**
	 * Static, so it outlives each CG. Create attaches it to the activity on the first run and
	 * reuses it on later runs.
	 */
	private static RelativeLayout overlayLayout = null;

	private MediaPlayer mediaPlayer = null;
	
	/**
	 * Opened in playtexture for cg.mp4 and closed in M_CG_End.
	 */
	AssetFileDescriptor fileDescriptor = null;
	AssetFileDescriptor fileDescriptorsound = null;	
	private ProgressBar mProgress;  
	private Handler mHandler;  
	private Runnable mRunnable ; 
	/**
	 * Delay in milliseconds for both polls, so with 1000 each poll reposts itself once per second.
	 */
	private long checkTime = 1000;
	/**
	 * Starts true and stays true until a surface exists. onResume restarts the player only while
	 * this is false.
	 */
	private boolean textureDestroyed = true;
	private ImageButton cloButton;
	private String versionString ;
	private String downSizeString;
	private Handler secHandler;
	private Runnable secRunnable;
	
	private TextView upTextView;
	private TextView downTextView;
	private Button clickbtnButton;
	/**
	 * True in update mode, which enables the progress bar, the status texts and the polls. False
	 * for a plain video, where the full-screen button or an onPause ends playback.
	 */
	private boolean isShowProcess;

	private TextureView textureView;
	private Surface mSurface;
	/**
	 * Non-null from CG_Begain until M_CG_End's UI-thread runnable clears it. The surface callbacks
	 * check it to tell whether playback is still wanted.
	 */
	private static CG instance;

	public static CG getInstance() {
		return instance;
	}
	
	/**
	 * Logs a warning and does nothing while an instance exists. A type of 1 selects plain-video
	 * mode. Any other type, for example 2, selects update mode, using version and downSize in the
	 * status line.
	 */
	public static void CG_Begain(VideoCallback cb,String musicName,
			String version,String downSize,int type)
	{
		if(instance != null)
		{
			Log.w("CGTag", "instance has not release");
		}
		else
		{
			instance = new CG();
			if(type == 1)
			{
				instance.M_CG_Begain(cb, musicName);
				
			}
			else{
				instance.M_CG_Begain(cb, musicName, version, downSize);
			}

		}
	}

	public static void CG_End() {
		CG temp = getInstance();
		if (temp==null) {
			Log.w("CGTag", "instance has release");
		}
		else
		{
			temp.M_CG_End();
		}
	}

	private VideoCallback sCallback;	

	/**
	 * Stores the strings for the status line. View building is posted to the UI thread because the
	 * views must be created there.
	 */
	private void M_CG_Begain(final VideoCallback cb,final String musicName,
			String  version,String downSize)
	{
		isShowProcess = true;
		instance =this;
		versionString = version;
		downSizeString = downSize;
		sCallback = cb;		
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Create(activity);
			}
		});
	}
	private void M_CG_Begain(final VideoCallback cb,final String musicName)
	{
		isShowProcess = false;
		instance =this;
		sCallback = cb;		
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Create(activity);
			}
		});
	}
	
	/**
	 * Runs on the UI thread. Any exception while inflating or looking up views is logged and ends
	 * the video through Close.
	 */
	private void Create(final Activity activity)
	{
		try {
			// overlayLayout is static and is added to the activity only once. Later runs reuse it,
			// because M_CG_End only empties and hides it.
			if(overlayLayout == null)
			{
				overlayLayout = new RelativeLayout(activity);
				UnityPlayer.currentActivity.addContentView(overlayLayout,
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));

			}
			// Needed on every run because M_CG_End leaves the shared overlay GONE and not
			// focusable.
			overlayLayout.setFocusable(true);
			overlayLayout.setVisibility(View.VISIBLE);
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mview = inflater.inflate(R.layout.cg_activity, null);
			textureView = mview.findViewById(R.id.cg_trueview);
			// Playback does not start here. It starts only once onSurfaceTextureAvailable delivers
			// a surface.
			textureView.setSurfaceTextureListener(this);
			textureView.setVisibility(View.VISIBLE);		
			textureView.setClickable(false);
			overlayLayout.addView(mview,
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

			mProgress = mview.findViewById(R.id.cg_progressBarLine);  
			upTextView = mview.findViewById(R.id.cg_textViewUp);
			downTextView = mview.findViewById(R.id.cg_TextViewdown);			
			cloButton   = mview.findViewById(R.id.cg_close);
			clickbtnButton = mview.findViewById(R.id.cg_clickBTN);
			mview.setClickable(true);
			// Swallow clicks so they don't reach the views underneath
			mview.setOnClickListener( new OnClickListener()
			{

				@Override
				public void onClick(View arg0) {
					
				}	
			});
			// This full-screen button closes the video only in plain-video mode. In update mode it
			// is also made non-clickable below.
			clickbtnButton.setOnClickListener( new OnClickListener()
			{

				@Override
				public void onClick(View arg0) {
					if(!isShowProcess)
					{
						Close();
					}					
				}	
			});			
			cloButton.setOnClickListener( new OnClickListener()
			{

				@Override
				public void onClick(View arg0) {
					Close();
				}	
			});	

			
			// The three %s slots take downSizeString, a starting speed of "0KB" and versionString,
			// in that order. Both texts stay hidden until the player starts.
			if(isShowProcess)
			{
				clickbtnButton.setClickable(false);
				mProgress.setProgress(0);		
				upTextView.setGravity(Gravity.CENTER);
				upTextView.setText("正在為你更新安裝包     0%");	
				upTextView.setTextColor(Color.WHITE);
				upTextView.setVisibility(View.INVISIBLE);
				
				downTextView.setGravity(Gravity.CENTER);
				String downsrc =String.format("本次更新%s，速度%s/s (%s)", downSizeString,"0KB",versionString);
				downTextView.setText(downsrc);
				downTextView.setTextColor(Color.WHITE);
				downTextView.setVisibility(View.INVISIBLE);
			}
			else
			{
				// Hides the close button and the progress UI, so in plain-video mode only the
				// full-screen button ends playback.
				clickbtnButton.setClickable(true);
				mProgress.setVisibility(View.INVISIBLE);
				upTextView.setVisibility(View.INVISIBLE);
				downTextView.setVisibility(View.INVISIBLE);	
				cloButton.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());		
			Close();
		}	
	}

	private void M_CG_End() {
		// Sent at once on the calling thread, even when no instance is running, before any
		// teardown.
		UnityPlayer.UnitySendMessage("m_cg_messageobj", "CG_ResetBGM", "");
		if (instance != null) {
			final Activity activity = UnityPlayer.currentActivity;

			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Cleared first, so that onSurfaceTextureDestroyed, which can fire when the
					// views are removed below, releases the Surface and returns true.
					instance = null;
					
					// Two separate try blocks, so a failure closing the descriptors or the player
					// still lets the overlay be hidden and the polls be cancelled.
					try {
						if (fileDescriptor != null) {
							fileDescriptor.close();
							fileDescriptor = null;
						}
						
						if (fileDescriptorsound != null) {
							fileDescriptorsound.close();
							fileDescriptorsound = null;
						}

						if (mediaPlayer != null) {
							// Detaches the surface before stop and release.
							mediaPlayer.setSurface(null);
							 mediaPlayer.stop();
					    	 mediaPlayer.release();
							mediaPlayer = null;
						}
					} catch (Exception e) {
						Log.e(TAG,e.getLocalizedMessage());
					}
					try {
						if (overlayLayout != null) {
							overlayLayout.removeAllViews();
							overlayLayout.setFocusable(false);
							overlayLayout.setVisibility(View.GONE);		
							
						}

						// Only dropped here. The Surface itself is released in
						// onSurfaceTextureDestroyed.
						if (mSurface != null) {
							mSurface = null;
						}
						
						// Removing the callbacks breaks the self-reposting loops. Nulling the
						// handlers lets a later SetHandle create new ones.
						if (mHandler != null) {
							mHandler.removeCallbacks(mRunnable);
							mHandler = null;
						}
						if (secHandler != null) {
							secHandler.removeCallbacks(secRunnable);
							secHandler = null;
						}
						
					} catch (Exception e) {
						Log.e(TAG,e.getLocalizedMessage());
					}
				}
			});
		}
	}

	/**
	 * Called when a surface becomes available. On the first call it builds and asynchronously
	 * prepares the player, and the actual start happens in onPrepared. When a player already
	 * exists, the surface was recreated, so it attaches the new surface and resumes. Any exception
	 * calls PlayEnd directly.
	 */
	private void playtexture() {
		try {
			
			if (instance != null) {
				if(mediaPlayer == null)
				{
					mediaPlayer = new MediaPlayer();
					mediaPlayer.reset();
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		            {
		                @Override
		                public boolean onError(MediaPlayer mp, int what, int extra)
		                {
		                	Log.e(TAG,  "mediaPlayer" + what+"  "+extra);
		                	// Returning false marks the error as unhandled, so MediaPlayer then
		                	// also invokes the completion listener.
		                	Close();
		                    return false;
		                }
		            });
					mediaPlayer
							.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									// The surface is attached and the status texts are shown only
									// once preparation finishes.
									mp.setSurface(mSurface);
									mp.setLooping(false);
									mp.start();	
									if(isShowProcess)
									{
										upTextView.setVisibility(View.VISIBLE);	
										downTextView.setVisibility(View.VISIBLE);	
									}
									
								}
							});
					mediaPlayer.setOnCompletionListener(new OnCompletionListener()
					{

						@Override
						public void onCompletion(MediaPlayer mp)
						{
							Log.i(TAG, "setOnCompletionListener");
							Close();

						}						
						
					});

						
					fileDescriptor = UnityPlayer.currentActivity
							.getAssets().openFd("cg.mp4");
					// The descriptor covers the packaged file, so the offset and length select the
					// bytes of cg.mp4.
					mediaPlayer.setDataSource(
							fileDescriptor.getFileDescriptor(),
							fileDescriptor.getStartOffset(),
							fileDescriptor.getLength());
					mediaPlayer.prepareAsync();		
				
				}
				
				else
				{
					mediaPlayer.setSurface(mSurface);
					mediaPlayer.start();
					if(isShowProcess)
					{
						upTextView.setVisibility(View.VISIBLE);	
						downTextView.setVisibility(View.VISIBLE);	
					}
				}
								
				// Reached on both paths. SetHandle's null check keeps a second pair of polls from
				// starting.
				if(isShowProcess==true)
				    SetHandle();
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());			
			sCallback.PlayEnd();
		}

	}

	
	// Polls download progress and speed every checkTime ms while the update runs
	void SetHandle()
	{
		// Runs only in update mode and only when no polls are active. new Handler() binds to the
		// calling thread's Looper.
		if (isShowProcess == true && mHandler == null) {
			mHandler = new Handler();
			mRunnable = new Runnable(){
	            public void run() {
	            	try {
	            		// A value of 100 or more stops reposting and calls PlayEnd. A value of 45
	            		// sets the bar to 45, puts 45% in the text and schedules the next check
	            		// 1000 ms later.
	            		int check = sCallback.GetProgress();
	            		
		                if(check >= 100 ) {
		                	 sCallback.PlayEnd();
		                }
		                else
		                {
		                	mHandler.postDelayed(mRunnable, checkTime);	                	
			                mProgress.setProgress(check);	
			                upTextView.setText("正在為你更新安裝包   "+(check)+"%");			
		                }
					} catch (Exception e) {
						Log.e(TAG, e.getLocalizedMessage());				
						sCallback.PlayEnd();
					}
	            }
	        };	
	        
	        mHandler.postDelayed(mRunnable, checkTime);

        	secHandler = new Handler();	        	
			secRunnable = new Runnable(){
	            public void run() {	
	            	try {
	            		// Reposts first and unconditionally, so this poll stops only when M_CG_End
	            		// removes it. If GetSpeed returns "350KB", the line shows 350KB/s between
	            		// the size and the version.
	            		secHandler.postDelayed(secRunnable, checkTime);	
	            		String downsrc = sCallback.GetSpeed();        		
	                downTextView.setText("本次更新"+downSizeString+"，速度"+downsrc+"/s " + "(" + versionString + ")");	
					} catch (Exception e) {
						Log.e(TAG, e.getLocalizedMessage());				
						sCallback.PlayEnd();
					}
	            }
	        };
	        	
	        secHandler.postDelayed(secRunnable, checkTime);
		}
	}
	
	/**
	 * With a callback set, teardown is left to the callback's PlayEnd. Otherwise it tears down
	 * directly.
	 */
	public void Close() {
		if (sCallback != null) {
			sCallback.PlayEnd();
		} else {
			M_CG_End();
		}
	}
	

	/**
	 * In plain-video mode a pause ends the video. In update mode it pauses the player and hides
	 * the texts, but leaves the polls scheduled.
	 */
	public void onPause() {
		 Log.i(TAG, "onpause");
		 if (isShowProcess == false)
		 {
			 Close();
		 }
		 else {
		

	     if(mediaPlayer != null)
	     {
	    	 mediaPlayer.pause();
	    	 upTextView.setVisibility(View.INVISIBLE);	
	    	 downTextView.setVisibility(View.INVISIBLE);	
	    	 
	     }
	     
	     }	     
	}

	public void onResume() {
		Log.i(TAG,  "onResume");
		// Resumes only while a surface exists. After the surface was destroyed, playback resumes
		// from playtexture when a new one arrives.
		if (textureDestroyed == false ) { 	
			mediaPlayer.start();	
			if(isShowProcess)
			{
				upTextView.setVisibility(View.VISIBLE);
				downTextView.setVisibility(View.VISIBLE);
				SetHandle();
			}
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.i(TAG, "succreate");
		if(instance != null)
		{
			// Ignored after teardown, so a late callback does not restart playback.
			mSurface = new Surface(surface);
			textureDestroyed = false;
			playtexture();
		}
		
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.i(TAG, "Destroyed");
		textureDestroyed = true;
		// Once M_CG_End has released the player, nothing draws to the Surface, so it is released
		// here and the texture is left to the view to release.
		if (instance == null && mSurface != null) {
			mSurface.release();
		}
		// Dropped in both cases. The next onSurfaceTextureAvailable creates a fresh Surface.
		mSurface = null;	
		
		// True only after teardown, which lets the TextureView release the SurfaceTexture. While
		// playback is still wanted it returns false.
		return instance == null;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}	

}
