/*
 * Checks how push tokens, push messages, tapped-notification intents, share links and local alarms
 * reach the engine, reading ShadowNative's record of calls. Push data arrives through FCMService
 * and intents through the activity controller. Engine calls may be recorded later than the step
 * that causes them, so the tests wait for a call by name and count before asserting. Alarms are
 * fired by hand through ShadowAlarmManager, and the text of the resulting notification is compared
 * with string resources.
 */
package com.kb.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.kb.common.Backgammon;
import com.kb.common.NativeManager;
import com.kb.common.ShellTestCase;
import com.kb.mob.R;
import com.kb.stubs.ShadowNative;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push and local notifications. */
public class NotificationsTest extends ShellTestCase {

    /**
     * Reads pairs as key then value: data("action", "2") maps action to 2. An odd count throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1], and a repeated key keeps its last value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    private static List<Object> notification(int index) {
        ShadowNative.Call call = ShadowNative.calls("ProcessNotification").get(index);
        // The String[] is wrapped in a List because List.equals compares arrays by identity, not
        // by content.
        return Arrays.asList(call.args[0], call.args[1], Arrays.asList((String[]) call.args[2]));
    }

    @Test
    public void aNewTokenIsKeptAndSentAndAtStartTheKeptOneIsSentOrANewOneFetched() throws Exception {
        // Nothing draws on the host, so the surface callback is called by hand; it leads to
        // ShellInitApplication, and then the main looper's queued work sends a fetched token.
        Backgammon.mGLView.mRenderer.onSurfaceCreated(null, null);
        await("ShellInitApplication");
        idleMain();
        String fetched = (String) await("NewNotificationToken").args[0];

        String token = fetched.replace('a', 'b');
        Robolectric.setupService(FCMService.class).onNewToken(token);
        // The new token is the second NewNotificationToken call, and getToken returns it
        // afterwards.
        assertEquals(token, ShadowNative.await("NewNotificationToken", 2, 5000).args[0]);
        assertEquals(token, NativeManager.Instance.getToken());

        // A second surface creation sends the kept token as the third call.
        Backgammon.mGLView.mRenderer.onSurfaceCreated(null, null);
        assertEquals(token, ShadowNative.await("NewNotificationToken", 3, 5000).args[0]);
    }

    @Test
    public void pushMessagesTappedNotificationsAndShareLinksReachTheEngine() throws Exception {
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onMessageReceived(new RemoteMessage(data("action", "2", "tournamentId", "77")));
        service.onMessageReceived(new RemoteMessage(data("action", "0")));
        service.onMessageReceived(new RemoteMessage(data("other", "x")));
        // A message received while the activity is paused is passed with inBackground true, as
        // notification(1) shows.
        controller.pause();
        service.onMessageReceived(new RemoteMessage(data("action", "3", "friendId", "5", "friendName", "Ann",
                "styleName", "long", "gameLength", "7", "gameBet", "100")));
        controller.resume();
        // The extras of a tapped notification arrive as appId 100 with mailingId as the only
        // argument.
        controller.newIntent(new Intent().putExtra("action", "100").putExtra("mailingId", "12"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("backgammonmasters://share/abc")));

        ShadowNative.await("ProcessNotification", 3, 5000);
        assertEquals(Arrays.asList(false, 2, Arrays.asList("77")), notification(0));
        // The arguments keep this order: friendId, friendName, styleName, gameLength, gameBet.
        assertEquals(Arrays.asList(true, 3, Arrays.asList("5", "Ann", "long", "7", "100")), notification(1));
        assertEquals(Arrays.asList(false, 100, Arrays.asList("12")), notification(2));
        assertEquals("backgammonmasters://share/abc", await("OpenShareLink").args[0]);
        assertEquals(3, count("ProcessNotification"));

        // Once the game is gone a push is not passed on, and the service keeps running
        destroy();
        assertNull(Backgammon.mGLView);
        // With mGLView null the push is dropped without an exception, so the count stays 3.
        service.onMessageReceived(new RemoteMessage(data("action", "2", "tournamentId", "78")));
        assertEquals(3, count("ProcessNotification"));
    }

    private String firedText(ShadowAlarmManager alarms, ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling everything first means the notification read afterwards can only come from
        // this alarm; null means the alarm showed nothing.
        manager.cancelAll();
        // Firing the PendingIntent queues its broadcast, and idleMain runs the receiver before the
        // notifications are read.
        alarm.operation.send();
        idleMain();
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Builds resource names prefix1 to prefixN: texts("WeeklyNotification", 5) gives the five
     * strings WeeklyNotification1 to WeeklyNotification5. A missing name gives id 0, and getString
     * then throws Resources.NotFoundException.
     */
    private List<String> texts(String prefix, int count) {
        List<String> texts = new ArrayList<>();
        for (int i = 1; i <= count; i++)
            texts.add(app.getString(app.getResources().getIdentifier(prefix + i, "string", app.getPackageName())));
        return texts;
    }

    @Test
    public void pausingSetsTheRewardBonusAndWeeklyAlarmsWhichNotifyInTheBackground() throws Exception {
        // These are what the engine's two bonus getters return; with both set, pausing leads to
        // three alarms.
        ShadowNative.secondsToGetBonus = 60;
        ShadowNative.bonusMoneyForGetting = 100;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        controller.pause();
        // Polled, because the alarms are not necessarily set by the time pause returns.
        waitUntil("three alarms", () -> alarms.getScheduledAlarms().size() == 3);
        NativeManager.Instance.registerTournamentNotification(42, 600);
        assertEquals(4, alarms.getScheduledAlarms().size());

        List<String> fired = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            fired.add(firedText(alarms, alarm));
        // One of each: reward, bonus money, weekly, tournament
        assertTrue(fired.toString(), fired.remove(app.getString(R.string.TournamentNotification)));
        // Each alarm picks its text from a set of variants, so removeAll succeeds if any variant
        // of the set was shown.
        assertTrue(fired.toString(), fired.removeAll(texts("BonusNotificationTimeout", 2)));
        assertTrue(fired.toString(), fired.removeAll(texts("BonusNotificationMoney", 2)));
        assertTrue(fired.toString(), fired.removeAll(texts("WeeklyNotification", 5)));
        // Empty after the four removals means each kind fired once and nothing else was shown.
        assertTrue(fired.toString(), fired.isEmpty());

        // A broadcast with no extras shows the plain bonus text.
        app.sendBroadcast(new Intent(app, com.kb.mob.LocalNotification.class));
        idleMain();
        Notification bonus = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.BonusNotification), bonus.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        controller.resume();
        // Resuming cancels all alarms but the tournament's and clears the shown notifications.
        waitUntil("the alarms to be cancelled", () -> alarms.getScheduledAlarms().size() == 1);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // In the foreground only the tournament's alarm notifies
        ShadowAlarmManager.ScheduledAlarm tournament = alarms.getScheduledAlarms().get(0);
        assertEquals(app.getString(R.string.TournamentNotification), firedText(alarms, tournament));
        Intent weekly = new Intent(app, LocalNotification.class).putExtra("action", "102");
        app.sendBroadcast(weekly);
        idleMain();
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
