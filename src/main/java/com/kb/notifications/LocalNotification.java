/*
 * Schedules and receives the game's local reminder alarms. The register methods build broadcast
 * intents to this receiver carrying an action code and pass them to generateAlarm. generateAlarm
 * keys each PendingIntent by request code: 0 for reward, 1 for weekly, 2 for bonus, and the
 * tournament id for tournaments. When an alarm fires, onReceive picks text for the code and posts
 * it through Utils with an intent back to Application. clearNotifications removes posted
 * notifications and cancels the three fixed alarms by rebuilding the same PendingIntents.
 */
package com.kb.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.kb.common.Backgammon;
import com.kb.common.Native;
import com.kb.common.Utils;
import com.kb.mob.Application;
import com.kb.mob.R;

import java.util.Random;

public class LocalNotification extends BroadcastReceiver
{
	private static final int LOCAL_NOTIFICATION_REWARD_VIDEO			= 101;
	private static final int LOCAL_NOTIFICATION_WEEKLY					= 102;
	private static final int LOCAL_NOTIFICATION_TOURNAMENT				= 103;
	private static final int LOCAL_NOTIFICATION_CONSUME_BONUS			= 104;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The game counts as background when there is no GL view or game instance, or the GL view
		// is paused; weekly, reward and bonus texts are produced only then.
		boolean background = Backgammon.mGLView == null || Backgammon.Instance == null || Backgammon.Instance.pauseGLView;
		String s_action = intent.getStringExtra("action");
		if (s_action == null)
			return;
		
		Log.i("LocalNotification", "Recieved action " + s_action + " from background " + background);
		
		String text = null;
		int action = Integer.parseInt(s_action);
		if (action == LOCAL_NOTIFICATION_WEEKLY)
		{
			if (background)
			{
				Random rand = new Random();
				// Picks one of five string resources by name, e.g. nextInt 12 gives r 2 and
				// WeeklyNotification3.
				int r = Math.abs(rand.nextInt()) % 5;
		        text = context.getString(Utils.GetResourceId(context, "WeeklyNotification" + (r + 1)));
			}
		}
		else
		if (action == LOCAL_NOTIFICATION_REWARD_VIDEO)
		{
			if (background)
			{
				Random rand = new Random();
				int r = Math.abs(rand.nextInt()) % 2;
		        text = context.getString(Utils.GetResourceId(context, "BonusNotificationTimeout" + (r + 1)));
			}
		}
		else
		if (action == LOCAL_NOTIFICATION_CONSUME_BONUS)
		{
			if (background)
			{
				Random rand = new Random();
				int r = Math.abs(rand.nextInt()) % 2;
		        text = context.getString(Utils.GetResourceId(context, "BonusNotificationMoney" + (r + 1)));
			}
		}
		else
		if (action == LOCAL_NOTIFICATION_TOURNAMENT)
		{
			// Tournament reminders are posted whether or not the game is in the foreground.
			text = context.getString(R.string.TournamentNotification);
		}
		
		// A null text, from a foreground reminder or an unknown code, posts nothing.
		if (text != null)
		{
	    	Intent notificationIntent = new Intent(context, Application.class);
	    	// The alarm's extras, including the action code and any tournamentId, are copied to
	    	// the activity intent.
	    	notificationIntent.putExtras(intent);
	        Utils.generateNotification(context, text, notificationIntent);
		}
	}

	public static void registerNotifications()
	{
		// Seconds come from the core, e.g. 3600 becomes 3,600,000 ms; zero or less schedules
		// nothing and leaves any earlier reward alarm unchanged.
		long sec = Native.GetSecondsToGetBonus();
		long mseconds = sec * 1000;
		if (mseconds > 0)
		{
			Intent intent = new Intent(Application.application, LocalNotification.class);
			intent.putExtra("action", Integer.toString(LOCAL_NOTIFICATION_REWARD_VIDEO));
			generateAlarm(Application.application, intent, mseconds, 0);
		}
		
		long money = Native.GetBonusMoneyForGetting();
		if (money > 0)
		{
			Intent intent = new Intent(Application.application, LocalNotification.class);
			intent.putExtra("action", Integer.toString(LOCAL_NOTIFICATION_CONSUME_BONUS));
			// The bonus reminder fires one day later whenever bonus money is pending. Request code 2:
			// at 0 it would be the reward's PendingIntent (extras do not tell them apart) and replace it.
			generateAlarm(Application.application, intent, AlarmManager.INTERVAL_DAY, 2);
		}
		
		{
			Intent intent = new Intent(Application.application, LocalNotification.class);
			intent.putExtra("action", Integer.toString(LOCAL_NOTIFICATION_WEEKLY));
			// Weekly uses request code 1 so its PendingIntent is distinct from the reward one at 0 and
			// the bonus one at 2.
			generateAlarm(Application.application, intent, 7 * AlarmManager.INTERVAL_DAY, 1);
		}
	}

	public static void registerTournamentNotification(final int id, int seconds)
	{
		Intent intent = new Intent(Application.application, LocalNotification.class);
		intent.putExtra("action", Integer.toString(LOCAL_NOTIFICATION_TOURNAMENT));
		intent.putExtra("tournamentId", id);
		// Multiplying by 1000L widens to long, so a delay of 3,000,000 s (3e9 ms) does not
		// overflow int; the id doubles as request code, so each tournament keeps its own alarm.
		generateAlarm(Application.application, intent, seconds * 1000L, id);
	}

	public static void clearNotifications()
	{
		NotificationManager nm = (NotificationManager)Application.application.getSystemService(Application.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted; below, only the three fixed
		// request codes are cancelled, not tournament alarms.
		nm.cancelAll();
		
		{
			Intent intent = new Intent(Application.application, LocalNotification.class);
			intent.putExtra("action", Integer.toString(LOCAL_NOTIFICATION_REWARD_VIDEO));
			generateAlarm(Application.application, intent, 0, 0);
		}
		{
			Intent intent = new Intent(Application.application, LocalNotification.class);
			intent.putExtra("action", Integer.toString(LOCAL_NOTIFICATION_CONSUME_BONUS));
			generateAlarm(Application.application, intent, 0, 2);
		}
		{
			Intent intent = new Intent(Application.application, LocalNotification.class);
			intent.putExtra("action", Integer.toString(LOCAL_NOTIFICATION_WEEKLY));
			generateAlarm(Application.application, intent, 0, 1);
		}
	}

	public static void generateAlarm(Context context, Intent intent, long mseconds, int id)
	{
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
		// intent, replacing its extras, so scheduling again moves the alarm instead of adding one;
		// RTC_WAKEUP wakes the device, and set() is inexact from API 19.
		PendingIntent sender = PendingIntent.getBroadcast(context, 
				id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// An interval of zero cancels the pending alarm
		if (mseconds == 0)
			mgr.cancel(sender);
		else
	        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mseconds, sender);
	}
}
