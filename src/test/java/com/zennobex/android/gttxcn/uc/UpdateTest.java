/*
 * Tests the update path against a local HTTPS server: the splash screen, UpdateActivity's
 * downloads and error texts, and the repeating update check that boot and an install referrer arm.
 * Before each test the bundled data is exported into the files dir, so there is a local
 * version.xml to compare with. The served map is shared with the server's threads and can be
 * changed between requests. Each test that starts a server keeps it in the field, so stopServer
 * shuts it and frees the port for the next test.
 */
package com.zennobex.android.gttxcn.uc;

import static com.zennobex.android.gttxcn.uc.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	// Read by the server's threads while the test changes it.
	private final Map<String, byte[]> served = new ConcurrentHashMap<>();
	private HttpServer server;

	@Before
	public void exportBundledData() {
		// The export gives the update a local version.xml to parse; the error test removes it
		// later to get the local-data error.
		new Updater(app()).exportResource();
	}

	@After
	public void stopServer() {
		if (server != null) {
			// Stops at once; a server left running would hold the port and make the next serve()
			// fail to bind.
			server.stop(0);
		}
	}

	/** Serves the stand-in update server's files: its version.xml lists assert1.dat as changed. */
	private void serveChangedRelease() throws Exception {
		// Keys are request paths, so the app must ask for its files under /downloads/.
		served.put("/downloads/version.xml", stubServerFile("version.xml"));
		served.put("/downloads/assert1.dat", stubServerFile("assert1.dat"));
		server = serve(served);
	}

	@Test
	public void splashOpensTheUpdateWhichDownloadsTheChangedFileThenTheGame() throws Exception {
		serveChangedRelease();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent update = nextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());

		UpdateActivity activity = (UpdateActivity) open(update);
		Intent game = nextStartedActivity();

		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(R.string.update_no_error, finalStatus(activity));
		// The changed file and the remote version.xml both replace the exported copies byte for
		// byte.
		assertArrayEquals(stubServerFile("assert1.dat"), Files.readAllBytes(cached("assert1.dat").toPath()));
		assertArrayEquals(stubServerFile("version.xml"), Files.readAllBytes(cached("version.xml").toPath()));
	}

	@Test
	public void splashChecksForUpdatesOffTheMainThread() throws Exception {
		CountDownLatch reply = new CountDownLatch(1);
		served.put("/downloads/version.xml", asset("version.xml"));
		// Copies served when it is built, so later puts are not seen; every get blocks until the
		// latch opens or ten seconds pass, holding each reply back while the splash's looper runs.
		server = serve(new ConcurrentHashMap<String, byte[]>(served) {
			@Override
			public byte[] get(Object path) {
				try {
					reply.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return super.get(path);
			}
		});
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Had the splash fetched on the main thread, idleFor would block until the ten-second wait
		// ran out and the server answered, and the next activity would already be queued.
		assertNull("the splash waited for the server on the main thread", shadowOf(app()).getNextStartedActivity());

		reply.countDown();
		// Once released, a version.xml equal to the bundled one takes the splash straight to the
		// game.
		assertEquals(GameActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateScreenShowsEachError() throws Exception {
		// With no server running yet the connection fails, and the screen reports that as the
		// remote-data error; the network error is kept for a missing network below.
		assertEquals(R.string.update_parse_remote_data, updateError());

		serveChangedRelease();
		// A body that does not match the listing is expected to be reported as a download error.
		served.put("/downloads/assert1.dat", "not the listed size".getBytes("UTF-8"));
		assertEquals(R.string.update_download_file, updateError());

		// A remote version.xml with its version element changed is reported as incompatible.
		served.put("/downloads/version.xml", otherVersion(stubServerFile("version.xml")));
		assertEquals(R.string.update_no_compatible, updateError());

		// cleanup removes the exported files, so there is no local version.xml left.
		new Updater(app()).cleanup();
		assertEquals(R.string.update_parse_local_data, updateError());

		// A null active network must give the network error even though the local data is still
		// missing.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(R.string.update_network, updateError());
	}

	@Test
	public void bootArmsTheUpdateCheckWhichNotifiesOfAChangedOrIncompatibleRelease() throws Exception {
		// Boot must arm the check; armedUpdateCheck idles the looper so the receiver runs first.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent check = armedUpdateCheck();

		served.put("/downloads/version.xml", asset("version.xml"));
		server = serve(served);
		// The remote version.xml equals the bundled one, so no notification is expected.
		runUpdateCheck(check);
		assertEquals(0, notifications().size());

		served.put("/downloads/version.xml", otherVersion(asset("version.xml")));
		runUpdateCheck(check);
		assertEquals(1, notifications().size());

		// Clears the earlier notification so the lookup below can only find the one this run
		// posts.
		app().getSystemService(NotificationManager.class).cancelAll();
		served.put("/downloads/version.xml", stubServerFile("version.xml"));
		runUpdateCheck(check);
		assertEquals(app().getString(R.string.app_new_release),
				shadowOf(notifications().getNotification(R.string.app_name)).getContentText().toString());
	}

	@Test
	public void installReferrerDeletesTheCacheAndArmsTheUpdateCheck() {
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		armedUpdateCheck();
		for (String name : BUNDLED) {
			assertFalse(name, cached(name).exists());
		}
	}

	/**
	 * Opens a fresh UpdateActivity each time, so each error comes from a full run against the
	 * server as it stands.
	 */
	private int updateError() throws Exception {
		return finalStatus((UpdateActivity) open(new Intent(app(), UpdateActivity.class)));
	}

	/** Runs the main looper until the worker thread's last message has set the status text. */
	private static int finalStatus(UpdateActivity activity) throws Exception {
		TextView status = activity.findViewById(R.id.txt_update);
		// Up to 400 rounds of one simulated second and a 25 ms sleep; the status is compared with
		// each final text only, so progress texts shown earlier are passed over.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			for (int id : new int[] {R.string.update_no_error, R.string.update_network, R.string.update_no_compatible,
					R.string.update_parse_local_data, R.string.update_parse_remote_data, R.string.update_download_file}) {
				if (app().getString(id).contentEquals(status.getText())) {
					return id;
				}
			}
			Thread.sleep(25);
		}
		// Fails after about ten seconds of real sleep, reporting the last text shown.
		throw new AssertionError("no final status: " + status.getText());
	}

	private static Intent armedUpdateCheck() {
		shadowOf(Looper.getMainLooper()).idle();
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		// A single repeating alarm on the elapsed-realtime clock that wakes the device, every four
		// hours (14,400,000 ms).
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(0).getType());
		assertEquals(4 * 60 * 60 * 1000L, alarms.get(0).getIntervalMs());
		Intent check = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals(GameService.class.getName(), check.getComponent().getClassName());
		assertEquals(GameService.SERVICE_UPDATE, check.getAction());
		return check;
	}

	private static void runUpdateCheck(Intent check) {
		// The notifications are counted right after this, so the test relies on the check having
		// finished once the looper is idle.
		Robolectric.buildService(GameService.class, check).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
