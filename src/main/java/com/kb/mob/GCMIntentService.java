/*
 * Receives push messages through the GCM base service, shows a system notification when the game
 * view is missing or paused, and forwards a numeric action to native code. onMessage builds the
 * notification text either from a literal body or from a localized string resource formatted with
 * up to two URL-decoded arguments. When the GL view exists, the message is handled at once by
 * processIntent; otherwise it waits in the static delayedIntent until Init replays it.
 * processIntent parses the action and its id parameter, then queues a Native.PushNotification call
 * on the GL view's thread.
 */
package com.kb.mob;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.kb.common.Backgammon;
import com.kb.common.Native;
import com.kb.common.NativeManager;
import com.kb.common.Utils;
import com.kb.notifications.ApplicationVersionHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "GCMIntentService";
    private static final int PUSH_NOTIFICATION_NONE = 0;
    private static final int PUSH_NOTIFICATION_TOURNAMENT_PLAY = 2;
    private static final int PUSH_NOTIFICATION_INVITE_FRIEND = 3;
    
    /**
     * Set by the constructor, so it refers to the most recently created service instance.
     */
    public static GCMIntentService Instance = null;

    public GCMIntentService() {
        super(SENDER_ID);
        Instance = this;
    }

	/**
	 * Holds only one pending intent, so a second message arriving before Init replaces the first.
	 */
	private static Intent delayedIntent = null;

	/**
	 * Backgammon.mGLView must be non-null before this is called, because processIntent queues its
	 * work on that view.
	 */
	public void Init() {
		// Handle an intent that arrived before the main surface was created
		if (delayedIntent != null) {
			processIntent(Application.application, delayedIntent);
			// Cleared only after processIntent runs, so processIntent still sees a non-null
			// delayedIntent and marks the replayed message as coming from background.
			delayedIntent = null;
		}
	}

    @Override
    protected void onRegistered(Context context, String registrationId) {

        Log.i(TAG, "Device registered");

        ApplicationVersionHelper.putCurrentPackageVersionInPreferences(context);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {

        Log.i(TAG, "Device unregistered");

    }

	@Override
    protected void onMessage(Context context, Intent intent) {

        Log.i(TAG, "Received new message");

        if (!intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
            return;

        // Show a notification if the user is not in the game at the moment, or if the game is just re-opening (because of user interaction).
        boolean needToShowNotification = Backgammon.mGLView == null || Backgammon.Instance.pauseGLView;

        if (needToShowNotification)
        {
            String messageString = "";
            String body = intent.getExtras().getString("body");

            // A non-empty body takes precedence, and the loc_key resource lookup is then skipped
            // entirely.
            if (body != null && !body.equals(""))
            {
                messageString = body;
            }
            else {
                String messageKey = intent.getExtras().getString("loc_key");

                if (messageKey != null && !messageKey.equals("")) {
                    // getIdentifier returns 0 for a key this version lacks; the text then stays
                    // empty.
                    int stringID = context.getResources().getIdentifier(messageKey, "string", context.getPackageName());
                    if (stringID != 0)
                        messageString = context.getString(stringID);

                    String arg1 = intent.getExtras().getString("loc_arg1");
                    String arg2 = intent.getExtras().getString("loc_arg2");
                    List<Object> arguments = new ArrayList<Object>();
                    if (arg1 != null && !arg1.equals("")) {
                        try {
                            arg1 = URLDecoder.decode(arg1, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        arguments.add(arg1);
                    }
                    if (arg2 != null && !arg2.equals("")) {
                        try {
                            arg2 = URLDecoder.decode(arg2, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        arguments.add(arg2);
                    }
                    // The decoded arguments fill the resource text's format specifiers in order.
                    // For example, "%1$s invited you" with loc_arg1 "Player%201" becomes "Player 1
                    // invited you".
                    if (arguments.size() > 0) {
                        messageString = String.format(messageString, arguments.toArray());
                    }
                }
            }

            Intent notificationIntent = new Intent(context, Application.class);
            Utils.generateNotification(context, messageString, notificationIntent);
        }

		// Without a GL view the message is stored for Init rather than dropped.
		if (Backgammon.mGLView != null)
			processIntent(context, intent);
		else
			delayedIntent = intent;
    }

	private void processIntent(Context context, Intent intent) {
		String actionString = intent.getExtras().getString("action");
		if (actionString != null) {
			// A non-numeric action string throws NumberFormatException here, as do the
			// tournamentId and friendId parses below.
			int actionId = Integer.parseInt(actionString);
			if (actionId == PUSH_NOTIFICATION_NONE) {
				// nothing to do
				return;
			}

			// True for a message replayed through Init, or for one handled while the view is
			// paused.
			boolean fromBackground = delayedIntent != null || Backgammon.Instance.pauseGLView;

			int paramValue = 0;

			if (actionId == PUSH_NOTIFICATION_TOURNAMENT_PLAY) {
				// notification to play in tournament
				String tournamentId = intent.getExtras().getString("tournamentId");
				paramValue = Integer.parseInt(tournamentId);
			}
			else if (actionId == PUSH_NOTIFICATION_INVITE_FRIEND) {
				// invite to play with friend
				String friendId = intent.getExtras().getString("friendId");
				paramValue = Integer.parseInt(friendId);
			}

			// Any positive action other than the tournament and friend cases is still forwarded,
			// with paramValue left at 0.
			if (actionId > 0) {
				final boolean fromBackgroundCopy = fromBackground;
				final int paramValueCopy = paramValue;

				// queueEvent runs the native call on the GL rendering thread. The values are
				// copied to final locals so the anonymous Runnable can capture them.
				Backgammon.mGLView.queueEvent(new Runnable() {
					@Override
					public void run() {
						Native.PushNotification(NativeManager.Instance, fromBackgroundCopy, actionId, paramValueCopy);
					}
				});
			}
		}
	}

    @Override
    protected void onDeletedMessages(Context context, int total) {

        Log.i(TAG, "Received deleted messages notification");

    }

    @Override
    public void onError(Context context, String errorId) {

        Log.i(TAG, "Received error: " + errorId);

    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {

        Log.i(TAG, "Received recoverable error: " + errorId);

        // Returns the base class's decision on whether to retry.
        return super.onRecoverableError(context, errorId);

    }
}
