/*
 * Splash screen that waits for both a minimum display time and the application's init result
 * before moving on to the next screen. The timer, the init callback, the retry button and dialog
 * results all arrive as messages to handleMessage. The timerElapsed and initReady flags are set
 * there, and the next step runs only once both are set. A negative init code shows an error
 * dialog, and closing that dialog shuts the application down. When the splash is skipped, the next
 * screen starts at once or after a delay taken from the intent. The init observer is registered in
 * onResume and removed in onPause or on the first result.
 */
package com.telteno.ms.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;

import app.scan.ActivationState;
import app.scan.DeviceLimitState;

public class SplashScreenActivity extends TrackableActivity implements MobileSecurityApplication.IApplicationInitObserver, AppDialog.IDialogListener, Handler.Callback, View.OnClickListener
{
	private MobileSecurityApplication application;
	private Handler handler;
	/**
	 * Set only in handleMessage. Together with initReady it must be true before any dialog or next
	 * screen is shown.
	 */
	private boolean timerElapsed = false;
	private boolean initReady = false;
	/**
	 * A negative value selects an error dialog in handleMessage. Zero or a positive value moves on
	 * to the next screen.
	 */
	private int initCode = 0;
	
	private final String fatalErrorTag = "FatalInitError";
	private final String uninstallTag = "UninstallPreviousVersion";
	private final int msgTimer = 1;
	private final int msgInit = 2;
	private final int msgFinish = 3;
	private final int msgSkip = 4;
	private final int splashDelayMs = 3000;
	/**
	 * For code -101 this is cast to CharSequence[] and must hold at least two entries. Index 1
	 * becomes the dialog's param1.
	 */
	private Object initErrorArgs = null;
	/**
	 * Set just before moving on, so a late result from the fatal error dialog no longer sends
	 * msgFinish in onResult.
	 */
	private boolean fatalErrorShown = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		UiHelper.lockOrientation(this);
		handler = new Handler(this);
		application = (MobileSecurityApplication)getApplication();
		
		// The splash is skipped only for a first run that is not yet initialized and whose update
		// state is not Undefined. If any one of those three is false, the splash is shown.
		final boolean showSplashScreen = !(application.isFirstRun() && !application.isInitialized()
				&& DeviceLimitState.getInstance().updateInfo.getState() != ServiceState.Undefined);
		if (showSplashScreen)
		{
			// Keeps the splash visible for at least 3000 ms, even when init reports back sooner.
			handler.sendEmptyMessageDelayed(msgTimer, splashDelayMs);
			
			findViewById(2131231455);
			final View retryButton = findViewById(R.id.splashscreen_button);
			findViewById(2131231456);
			findViewById(R.id.splashscreen_image).setVisibility(View.GONE);
			// A tap on this button counts as the timer having elapsed (see onClick).
			retryButton.setOnClickListener(this);
		}
		else
		{
			// The delay is in milliseconds. A missing extra or 0 starts the next screen
			// immediately.
			int splashSkipDelay = getIntent().getIntExtra("splashscreen.startup.delay.skip.splash", 0);
			if (splashSkipDelay > 0)
			{
				handler.sendEmptyMessageDelayed(msgSkip, splashSkipDelay);
			}
			else
			{
				startNextScreen();
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		application.registerInitObserver(this);
	}
	
	@Override
	public void onPause()
	{
		application.unregisterInitObserver(this);
		// Pending messages are dropped only when finishing. On an ordinary pause the timer keeps
		// counting.
		if (isFinishing())
		{
			// No longer busy with init and don't show splash screen timeout.
			handler.removeMessages(msgInit);
			handler.removeMessages(msgTimer);
			handler.removeMessages(msgSkip);
		}
		super.onPause();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.splashscreen_button)
		{
			// Removing the delayed timer first leaves at most one timer message queued.
			handler.removeMessages(msgTimer);
			handler.sendEmptyMessage(msgTimer);
		}
	}

	@Override
	public final void onInitResult(final int result, final Object args)
	{
		// Only the first result is wanted. It is stored and then handled on the handler, so the
		// flags are touched only in handleMessage.
		application.unregisterInitObserver(this);
		initCode = result;
		initErrorArgs = args;
		handler.sendEmptyMessage(msgInit);
	}
	
	@Override
	public final void onResult(final int result, final String tag)
	{
		if (uninstallTag.equals(tag))
		{
			// Result 2 asks for the uninstall through a content provider insert. If the insert
			// throws, the screen finishes; any other result finishes it as well.
			if (result == 2)
			{
				// Uninstall leading version.
				ContentValues cv = new ContentValues();
				cv.put("fsms.action.uninstall.request", Boolean.TRUE);
				try
				{
					getContentResolver().insert(Uri.parse("content://.ms.settings.applicationinfoprovider/info"), cv);
				}
				catch (Exception e)
				{
					handler.sendEmptyMessage(msgFinish);
				}
				// Runs whether or not the insert succeeded.
				application.onUninstallFinished();
			}
			else
			{
				// Finish.
				handler.sendEmptyMessage(msgFinish);
			}			
		}
		else if (!fatalErrorShown)
		{
			handler.sendEmptyMessage(msgFinish);
		}
	}	

	@Override
	public final void onItemSelected(final int id, final String tag)
	{
	}

	@Override
	public boolean handleMessage(Message message)
	{
		if (message.what == msgTimer)
		{
			timerElapsed = true;
		}
		else if (message.what == msgInit)
		{
			initReady = true;
		}
		else if (message.what == msgFinish)
		{
			// Shuts the application down before the activity closes.
			application.shutdown();
			finish();
			return true;
		}		
		else if (message.what == msgSkip)
		{
			startNextScreen();
			return true;
		}
		
		// Whichever message arrives second triggers this. Example: init reports at 1200 ms and the
		// timer fires at 3000 ms, so the action happens at 3000 ms.
		if (timerElapsed && initReady)
		{
			if (initCode < 0)
			{
				// Show error dialog
				Bundle args = new Bundle();
				final int errorDialogId;
				// Codes -100, -3, -2 and -101 map to dialogs 101, 102, 103 and 104. Any other
				// negative code uses 105.
				if (initCode == -100)
				{
					errorDialogId = 101;
				}
				else if (initCode == -3)
				{
					errorDialogId = 102;
				}
				else if (initCode == -2)
				{
					errorDialogId = 103;
				}
				else if (initCode == -101)
				{
					// Prompt the user to uninstall older version.
					final CharSequence[] args1 = (CharSequence[])initErrorArgs;
					args.putCharSequence("param1", args1[1]);
					if ("".length() > 0 && "".contentEquals(args1[0]))
					{
						args.putInt("positive_button_res_id", R.string.button_uninstall);
						args.putInt("negative_button_res_id", R.string.button_cancel);
						AppDialog.showConfirmDialog(211, args, uninstallTag, this, this);
						return true;
					}
					
					// Finish.
					errorDialogId = 104;
				}
				else
				{
					// Backend error...
					errorDialogId = 105;
				}
				// The fatalErrorTag makes this dialog's result end the application in onResult.
				AppDialog.showErrorDialog(errorDialogId, args, fatalErrorTag, this, this);
			}
			else
			{
				// Start next activity.
				fatalErrorShown = true;
				AppDialog.dismissDialog(fatalErrorTag, this);
				startNextScreen();
			}
		}
		return true;
	}
	
	private void startNextScreen()
	{
		// Guards against starting the next screen twice, for example when a skip message arrives
		// after the activity is already finishing.
		if (isFinishing())
		{
			return;
		}
		Intent intent = new Intent();

		// Activation state is loaded before the target screen is chosen.
		ActivationState.loadState();
		if (!"".isEmpty())
		{
			intent.setClass(getApplicationContext(), SidegradePromoActivity.class);
			intent.putExtra("com.telteno.EXTRA_SHOULD_SHOW_LATER_BUTTON", false);
		}
		else
		{
			intent.setClass(getApplicationContext(), EulaActivity.class);
		}

		startActivity(intent);
		// Finishing here means Back does not return to the splash.
		finish();
	}

	@Override
	public final String getTrackingViewName()
	{
		return "splash_screen_activity";
	}
}
