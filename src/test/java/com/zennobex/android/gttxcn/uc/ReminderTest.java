/*
 * Tests the recall reminders. Pausing GameActivity queues GameService starts that arm one alarm
 * per recall tag, and resuming clears them. The broadcast an alarm carries posts a notification
 * and arms the same tag again a day later. The tests drive this by hand, running queued service
 * starts with runStartedServices and idling the main looper after each broadcast, since neither
 * runs on its own here; alarms are matched to their tags through the intent saved in each
 * PendingIntent.
 */
package com.zennobex.android.gttxcn.uc;

import static com.zennobex.android.gttxcn.uc.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	/**
	 * Milliseconds in 24 hours: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Before
	public void alignClocks() {
		// Time.setToNow() reads Robolectric's clock, System.currentTimeMillis() the JVM's.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	@Test
	public void pausedGamePostsThreeRecallsAndAFiredOneShowsAndReArms() throws Exception {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		// The starts queued while setup() resumed the game run first, so the alarms counted below
		// come from pause.
		runStartedServices();
		game.pause();
		runStartedServices();

		assertEquals(3, alarms().size());
		int[] tags = {TanKeShiJie.NOTIFY_USER_RECALL_MORNING, TanKeShiJie.NOTIFY_USER_RECALL_NOON, TanKeShiJie.NOTIFY_USER_RECALL_NIGHT};
		// Expected hours, paired by index with tags and texts: morning 12, noon 18, night 21.
		int[] hours = {12, 18, 21};
		int[] texts = {R.string.user_recall_morning, R.string.user_recall_noon, R.string.user_recall_night};
		for (int i = 0; i < 3; i++) {
			Intent intent = alarmFor(tags[i]);
			assertEquals(app().getString(texts[i]), intent.getStringExtra("text"));
			// The trigger time must be the next such hour: today if it is not yet past, tomorrow
			// otherwise.
			assertEquals(nextOccurrence(hours[i]), intent.getLongExtra("triggerAtTime", 0));
		}

		Intent fired = alarmFor(TanKeShiJie.NOTIFY_USER_RECALL_NIGHT);
		long firedAt = fired.getLongExtra("triggerAtTime", 0);
		// Sends the very intent the alarm holds, as the alarm firing would; the receiver runs only
		// once the looper idles.
		app().sendBroadcast(fired);
		shadowOf(Looper.getMainLooper()).idle();
		// The test expects the notification under the id R.string.app_name, whichever tag fired
		// it.
		Notification shown = notifications().getNotification(R.string.app_name);
		assertEquals(app().getString(R.string.app_name), shadowOf(shown).getContentTitle().toString());
		assertEquals(app().getString(R.string.user_recall_night), shadowOf(shown).getContentText().toString());

		runStartedServices();
		assertEquals(3, alarms().size());
		Intent reArmed = alarmFor(TanKeShiJie.NOTIFY_USER_RECALL_NIGHT);
		// Re-arming moves exactly one day on from the fired time, so 21:00 today becomes 21:00
		// tomorrow; alarmFor also checks that the tag still has only one alarm.
		assertEquals(firedAt + DAY, reArmed.getLongExtra("triggerAtTime", 0));
		assertEquals(app().getString(R.string.user_recall_night), reArmed.getStringExtra("text"));
	}

	@Test
	public void messageAddDropsAPastTimeAndMessageDeleteCancelsOnlyItsTag() {
		long later = System.currentTimeMillis() + DAY;
		// A time one second in the past must arm nothing.
		GameService.postNotify(app(), TanKeShiJie.NOTIFY_USER_RECALL_MORNING, System.currentTimeMillis() - 1000, "past");
		runStartedServices();
		assertTrue(alarms().isEmpty());

		GameService.postNotify(app(), TanKeShiJie.NOTIFY_USER_RECALL_MORNING, later, "morning");
		GameService.postNotify(app(), TanKeShiJie.NOTIFY_USER_RECALL_NOON, later, "noon");
		runStartedServices();
		assertEquals(2, alarms().size());

		GameService.deleteNotify(app(), TanKeShiJie.NOTIFY_USER_RECALL_MORNING);
		runStartedServices();
		// Deleting one tag leaves the other tag's alarm in place.
		assertEquals(1, alarms().size());
		assertEquals("noon", alarmFor(TanKeShiJie.NOTIFY_USER_RECALL_NOON).getStringExtra("text"));
	}

	@Test
	public void resumedGameClearsTheReminders() {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup().pause();
		runStartedServices();
		assertEquals(3, alarms().size());

		game.resume();
		runStartedServices();
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void deleteBroadcastRemovesTheNotification() {
		app().sendBroadcast(new Intent(app(), MessageReceiver.class).setAction(MessageReceiver.MESSAGE_ADD)
				.putExtra("tag", TanKeShiJie.NOTIFY_GAME_UPDATE).putExtra("text", "news"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications().size());

		// The delete broadcast carries no tag, yet the notification posted with a tag must go.
		app().sendBroadcast(new Intent(app(), MessageReceiver.class).setAction(MessageReceiver.MESSAGE_DELETE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications().size());
	}

	/**
	 * Finds the single alarm whose saved intent carries the tag, checking on the way that its
	 * triggerAtTime extra equals the time the alarm is set for; a second match or none fails the
	 * test.
	 */
	private static Intent alarmFor(int tag) {
		Intent found = null;
		for (ScheduledAlarm alarm : alarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getIntExtra("tag", -1) == tag) {
				assertEquals(intent.getLongExtra("triggerAtTime", 0), alarm.getTriggerAtMs());
				assertNull("one alarm per tag", found);
				found = intent;
			}
		}
		assertNotNull(found);
		return found;
	}

	private static long nextOccurrence(int hour) {
		// Uses the JVM's default time zone, so the expected values follow the zone the tests run
		// in.
		Calendar slot = Calendar.getInstance();
		long now = slot.getTimeInMillis();
		slot.set(Calendar.HOUR_OF_DAY, hour);
		slot.set(Calendar.MINUTE, 0);
		slot.set(Calendar.SECOND, 0);
		slot.set(Calendar.MILLISECOND, 0);
		// An hour already past gives tomorrow's: at 19:30, hour 18 gives 18:00 tomorrow, while
		// hour 21 gives 21:00 today; exactly on the hour counts as today.
		return slot.getTimeInMillis() < now ? slot.getTimeInMillis() + DAY : slot.getTimeInMillis();
	}
}
