/*
 * Runs the game's single activity. onCreate locks the screen to landscape and immersive mode,
 * measures the display into the public size, tablet and wide-screen fields, and watches layout
 * passes for the soft keyboard. It then creates the billing, social and permission singletons and
 * loads the native library and the game. Lifecycle callbacks pass start, stop, pause, resume, save
 * and activity results on to those objects when they exist. The static application field is the
 * Context the notification classes use. Shutting down or rebooting ends the whole process on a
 * timer, and a reboot relaunches through an alarm.
 */
package com.kb.mob;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.kb.billing.Market;
import com.kb.common.Backgammon;
import com.kb.common.BluetoothProcessor;
import com.kb.common.Native;
import com.kb.common.NativeManager;
import com.kb.common.Permissions;
import com.kb.common.SocialNetworkManager;
import com.kb.common.SoundManager;
import com.kb.common.Utils;
import com.kb.notifications.FCMService;

import java.util.Timer;
import java.util.TimerTask;

public class Application extends FragmentActivity
{
	/**
	 * Set once in onCreate: true only when the platform check reports a tablet and both screen
	 * sides are at least 768 px.
	 */
	public boolean isTablet = false;
	public boolean isWideScreen = false;
	/**
	 * Pixel size of the display, which on API 17+ includes the system bars; onCreate orders the
	 * two values so screenWidth is the longer side.
	 */
	public int screenWidth = 0;
	public int screenHeight = 0;
	/**
	 * Display size divided by density, taken before the swap, so it keeps the order the display
	 * reported.
	 */
	public float screenWidthPt = 0;
	public float screenHeightPt = 0;
	/**
	 * Last soft-keyboard height in pixels seen by the layout listener; it is not cleared when the
	 * keyboard closes.
	 */
	public int keyboardHeight = 0;
	/**
	 * Set at the start of onCreate; the notification classes use it as their Context and to reach
	 * the launch intent.
	 */
	public static Application application = null;
	
	private RelativeLayout splash;
	/**
	 * Relaunch target for rebootApplication, built once from a copy of the launching intent.
	 */
	private PendingIntent restartIntent;
	private View parentLayout;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
	
		// Both globals are set before any helper runs, since the display lookup below goes through
		// Utils.context.
		Utils.context = this;
		application = this;
		setContentView(R.layout.main);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        
        closeNavigationBar();
        
        Utils.restorePreferences();

        Display display = Utils.context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize, from API 17, includes the navigation bar area; older versions fall back to
        // getSize, which excludes system decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealSize(size);
        else
        	display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		
		float density = getResources().getDisplayMetrics().density;
		screenWidthPt = screenWidth / density;
		screenHeightPt = screenHeight / density;

		// Makes width the longer side whatever orientation the display had at launch, e.g.
		// 1080x2340 becomes 2340x1080.
		if (screenWidth < screenHeight)
		{
			int s = screenWidth;
			screenWidth = screenHeight;
			screenHeight = s;
		}
		
		isTablet = Utils.IsTabletDevice(Utils.context);
		// A device the platform calls a tablet but with, say, 1280x720 pixels is treated as a
		// phone, since 720 is below 768.
		if (isTablet && (screenWidth < 768 || screenHeight < 768))
			isTablet = false;	
		
		// Wide means an aspect above 1.4 on tablets or 1.6 on phones: 2340x1080 gives 2.17 and
		// counts, while 1280x800 gives exactly 1.6 and does not.
		double ratio = isTablet ? 1.4 : 1.6;
		isWideScreen = (((double)screenWidth / screenHeight) > ratio) || (((double)screenHeight / screenWidth) > ratio);

		restartIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_IMMUTABLE);
		
		splash = findViewById(R.id.splash);
		ImageView splashImage = findViewById(R.id.splashImage);
		// Tablets get the tablet splash even when wide, other wide screens get the wide one, and
		// the rest keep the layout's default image.
		if (isTablet)
		{
			splashImage.setImageResource(R.drawable.default_android_tablet);
		}
		else
		if (isWideScreen)
		{
			splashImage.setImageResource(R.drawable.default_android_wide);
		}

		parentLayout = findViewById(R.id.parentLayout);
		parentLayout.getViewTreeObserver()
			.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout()
				{
					Rect r = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
					// The gap between the root view's height and the bottom of the visible frame
					// is taken as the keyboard, e.g. a 1080 px root with the frame ending at 600
					// gives 480.
					int heightDiff = parentLayout.getRootView().getHeight() - r.bottom;
					// Gaps of 100 px or less are ignored, so small insets are not reported as a
					// keyboard.
					if (heightDiff > 100)
					{
						keyboardHeight = heightDiff;
						if (Backgammon.mGLView != null)
						{
							// The native call is queued onto the GL view's render thread instead
							// of running in this UI-thread callback; with no GL view yet, only the
							// height is stored.
							Backgammon.mGLView.queueEvent(new Runnable()
							{
								@Override
								public void run()
								{
									Native.KeyboardShowed(NativeManager.Instance);
								}
							});
						}
						Log.e("", "keyboard height: " + keyboardHeight);
					}
				}
			});

		// These must exist before LoadApplication, which calls Permissions.Instance, and before
		// onStart, which starts the market.
		Market.Instance = new Market();
		SocialNetworkManager.Instance = new SocialNetworkManager();
		Permissions.Instance = new Permissions(this);

		LoadApplication();
	}
	
	@Override
	public void onRequestPermissionsResult (int requestCode,
    		String[] permissions,
    	    int[] grantResults)
	{
		Permissions.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (Market.Instance != null)
			Market.Instance.Start();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (Market.Instance != null)
			Market.Instance.Stop();
	}

	@Override
	protected void onDestroy()
	{
		// destroyApplication tears down the market and the game and schedules a process kill 2 s
		// later, so destroying this activity ends the app's process.
		destroyApplication();
		
		Log.i("", "MainController Destroy");
		
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (Backgammon.Instance != null)
			Backgammon.Instance.onSaveInstanceState();
	}
	
	@Override
	protected void onPause()
	{
		// Game and sound are paused before super.onPause, and resumed only after super.onResume.
		if (Backgammon.Instance != null)
			Backgammon.Instance.onPause();
		if (SoundManager.Instance != null)
			SoundManager.Instance.suspend();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Immersive flags are reapplied on every resume and whenever focus returns.
		closeNavigationBar();
		if (Backgammon.Instance != null)
			Backgammon.Instance.onResume();
		if (SoundManager.Instance != null)
			SoundManager.Instance.resume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus)
	    	closeNavigationBar();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent (intent);
		
		// A non-null intent here means the app is already running, so FCMService does not mark the
		// event as background for that reason alone.
		FCMService.processIntent(intent);
	}
	
	/**
	 * Shows the restarting overlay, tears down, then ends the process and relies on an alarm to
	 * relaunch: System.exit(2) runs on the UI thread after 1 s, the kill from destroyApplication
	 * is due at 2 s, and the alarm fires restartIntent 2 s from now.
	 */
	public void rebootApplication()
	{
		RelativeLayout window = findViewById(R.id.parentLayout);
		getLayoutInflater().inflate(R.layout.restarting, window);
		
		destroyApplication();
		
		Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						System.exit(2);
					}
				});
			}
		};
		timer.schedule(task, 1000);
		
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    // RTC does not wake a sleeping device; the system holds the alarm, so it outlives this
	    // process.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, restartIntent);
	}
	
	private void destroyApplication()
	{
		if (Market.Instance != null)
			Market.Instance.Destroy();
		if (Backgammon.Instance != null)
			Backgammon.Instance.Destroy();
		
		// The kill runs on the UI thread 2 s after being scheduled, leaving that gap after the
		// Destroy calls above.
		Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
			}
		};
		timer.schedule(task, 2000);
	}
	
	private void LoadApplication()
	{
        // The native library must be loaded before the game object is built or any Native method
        // is called.
        System.loadLibrary("mob");
		
		new SoundManager(this);

		String[] permissionList = null;
		// Below Android 11 both read and write storage permissions are checked; from Android 11
		// only read is checked.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
		{
			permissionList = new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
		}
		else
		{
			permissionList = new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE,
				};
		}
    	// Files are validated only when the storage permission check returns true.
    	if (Permissions.Instance.checkPermissionsSilently(permissionList))
        	Utils.ValidateFiles(this);
    	
        new Backgammon(this);
		
        Ad.initialize(this);

		// A null intent makes processIntent read this activity's launch intent and mark the event
		// as background, so a notification or link that started the app is handled after the game
		// exists.
		FCMService.processIntent(null);
        
		showSplash();

		// The splash is brought to the front now and removed 4 s later on the UI thread.
		Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						hideSplash();
					}
				});
			}
		};
		timer.schedule(task, 4000);
	}

	/**
	 * The dialog cannot be cancelled, so it closes only through a button: the positive one,
	 * labelled with the 'no' string, just dismisses, and the negative one, labelled 'yes',
	 * finishes the activity.
	 */
	private void ShowExitAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_game));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		builder.setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed()
	{
		// The exit prompt appears only when this activity is the task root; otherwise Back keeps
		// its default behaviour.
		if (isTaskRoot())
			ShowExitAlert();
		else
			super.onBackPressed();
	}
	
	private void showSplash()
	{
		splash.bringToFront();
	}

	private void hideSplash()
	{
		// Removing the view detaches it, so a second call sees a null parent and does nothing.
		if (splash.getParent() != null)
			((ViewGroup)splash.getParent()).removeView(splash);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Each handler gets the result only if no earlier one consumed it
		boolean pass = true;
    	
		// Each handler returns true when it consumed the result; pass holds the negation, so true
		// from the social manager stops the chain.
		if (SocialNetworkManager.Instance != null)
			pass = !SocialNetworkManager.Instance.activityResult(requestCode, resultCode, data);
		
		if (pass && Backgammon.Instance != null)
			pass = !Backgammon.Instance.activityResult(requestCode, resultCode, data);

		if (pass && BluetoothProcessor.Instance.isAvailable())
			BluetoothProcessor.Instance.GetSession().ActivityResult(requestCode, resultCode, data);
    }

	public void closeNavigationBar()
	{
		// Below API 19 nothing is hidden; sticky immersive mode lets the bars show briefly on a
		// swipe and then hide again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
		    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		            | View.SYSTEM_UI_FLAG_FULLSCREEN
		            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		    getWindow().getDecorView().setSystemUiVisibility(flags);
		}
	}
}
