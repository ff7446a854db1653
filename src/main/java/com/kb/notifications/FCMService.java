/*
 * Connects Firebase Cloud Messaging and launch intents to the native game core. Tokens are kept in
 * private SharedPreferences and passed to the core on the GL thread. getToken returns the stored
 * token or starts an asynchronous fetch that ends in newToken. Data messages are copied into an
 * Intent's extras and handled by processIntent, the same path Application uses for launch and new
 * intents. That path either forwards a share link or turns a numeric action and its arguments into
 * one native call.
 */
package com.kb.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.kb.common.Backgammon;
import com.kb.common.Native;
import com.kb.common.NativeManager;
import com.kb.common.Utils;
import com.kb.mob.Application;

import java.util.ArrayList;
import java.util.Map;

public class FCMService extends FirebaseMessagingService
{
	private static final String TAG = "FCM Service";
	/**
	 * Key under which the token is stored in the preferences file.
	 */
	private static final String PROPERTY_ID = "fb";
	
	private static final int PUSH_NOTIFICATION_NONE						= 0;
	private static final int PUSH_NOTIFICATION_TOURNAMENT_PLAY			= 2;
	private static final int PUSH_NOTIFICATION_INVITE_FRIEND			= 3;
	private static final int PUSH_NOTIFICATION_PRIVATE_MESSAGE			= 4;
	private static final int PUSH_NOTIFICATION_MAILING					= 100;

	@Override
	public void onNewToken(String token)
	{
		super.onNewToken(token);
		newToken(this, token);
	}

	private static void newToken(final Context context, final String newToken)
	{
		Log.e(TAG, "New token has been fetched");
		// apply() writes asynchronously; the token is stored even when no GL view exists yet to
		// receive it.
		getGCMPreferences(context).edit().putString(PROPERTY_ID, newToken).apply();
		
		if (Backgammon.mGLView != null)
		{
			Backgammon.mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					Native.NewNotificationToken(NativeManager.Instance, newToken);
				}
			});
		}
	}

	private static SharedPreferences getGCMPreferences(Context context)
	{
		return context.getSharedPreferences("_", Context.MODE_PRIVATE);
	}

	public static String getToken()
	{
		SharedPreferences prefs = getGCMPreferences(Utils.context);
		String registrationId = prefs.getString(PROPERTY_ID, null);
		// A stored value shorter than 128 characters is treated as absent, and a new fetch is
		// started.
		if (registrationId != null && registrationId.length() >= 128)
			return registrationId;

		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>()
						{
							@Override
							public void onComplete(Task<String> task)
							{
								if (!task.isSuccessful())
								{
									Log.w(TAG, "Fetching FCM registration token failed", task.getException());
									return;
								}

								String token = task.getResult();
								newToken(Utils.context, token);
							}
						}
				);

		// While a fetch is pending the caller gets an empty string; the real token reaches the
		// core later through newToken.
		return "";
	}
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Map<String, String> data = remoteMessage.getData();
		int dataSize = data.size();
		// Messages with no data payload are ignored.
		if (dataSize > 0)
		{
			Intent intent = new Intent();
			for (Map.Entry<String, String> entry : data.entrySet())
				intent.putExtra(entry.getKey(), entry.getValue());
			processIntent(intent);
		}
	}
	
	public static void processIntent(Intent intent)
	{
		// Null means the call comes from app start-up, so the activity's launch intent is used and
		// the event is marked as from background.
		final boolean background = (intent == null);
		if (intent == null)
			intent = Application.application.getIntent();
		// VIEW intents whose data scheme contains "backgammonmasters" are passed whole to the core
		// as a share link, and nothing else in them is handled.
		if (intent != null && intent.getAction() != null && intent.getAction().contains(Intent.ACTION_VIEW))
		{
			if (intent.getData() != null)
			{
				if (intent.getData().getScheme().contains("backgammonmasters"))
				{
					final String url = intent.getData().toString();
					Backgammon.mGLView.queueEvent(new Runnable()
					{
						@Override
						public void run()
						{
							Native.OpenShareLink(NativeManager.Instance, url);
						}
					});
	                return;
				}
			}
		}

		if (intent != null && intent.getExtras() != null)
		{
			String s_action = intent.getExtras().getString("action");
			if (s_action == null)
				return;
			// Without a game instance the app is not in the foreground.
			final boolean fromBackground = background || Backgammon.Instance == null || Backgammon.Instance.pauseGLView;
			// A non-numeric action string throws NumberFormatException here; code 0 is dropped.
			final int action = Integer.parseInt(s_action);
			if (action == PUSH_NOTIFICATION_NONE)
				return;
			
			// The core reads args by position: one tournament id for code 2, five invite fields in
			// the listed order for code 3, one mailing id for 100, and an empty array for 4 or any
			// other code; missing extras become null entries.
			final ArrayList<String> args = new ArrayList<>();
			if (action == PUSH_NOTIFICATION_TOURNAMENT_PLAY)
			{
				args.add(intent.getExtras().getString("tournamentId"));
			}
			else
			if (action == PUSH_NOTIFICATION_INVITE_FRIEND)
			{
				args.add(intent.getExtras().getString("friendId"));
				args.add(intent.getExtras().getString("friendName"));
				args.add(intent.getExtras().getString("styleName"));
				args.add(intent.getExtras().getString("gameLength"));
				args.add(intent.getExtras().getString("gameBet"));
			}
			else
			if (action == PUSH_NOTIFICATION_MAILING)
			{
				args.add(intent.getExtras().getString("mailingId"));
			}

			// Without the GL view the core cannot be reached, and the push is not passed on.
			if (action > 0 && Backgammon.mGLView != null)
			{
				Backgammon.mGLView.queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						Native.ProcessNotification(NativeManager.Instance, fromBackground,
								action, args.toArray(new String[args.size()]));
					}
				});
			}
		}
	}

}
