/*
 * Helpers shared by the Robolectric tests that push the app through its Android entry points. They
 * read the shadow application's queues of started activities and services and build the matching
 * components, and they drain the main looper while worker threads finish. They also read the
 * shadowed alarm and notification managers and run a local HTTPS server for the update path.
 * Everything goes through the one Application that Robolectric makes per test, so queued intents,
 * alarms and files under getFilesDir() last only within a test. nextStartedActivity and
 * runStartedServices take each queued intent once, so a test must read them in the order the app
 * starts them.
 */
package com.zennobex.android.gttxcn.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** Drives the app the way Android would: started activities and services, the looper, a server. */
final class AppTestSupport {

	/** The data that the app bundles and exports into its files dir. */
	static final String[] BUNDLED = {"version.xml", "assert1.dat", "assert2.dat", "assert3.dat", "assert4.dat", "data_cn.dat"};

	private AppTestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, and waits for worker threads, until an activity is started. */
	static Intent nextStartedActivity() throws InterruptedException {
		// Each round advances the main looper's clock by five seconds, so delayed posts such as
		// timers run, and then sleeps 25 ms so worker threads can post back; 200 rounds give them
		// about five seconds of real time before null is returned.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(25);
		}
		return null;
	}

	static Activity open(Intent intent) throws ClassNotFoundException {
		// The target comes from the intent's component name, so the intent must be explicit: a
		// null intent or component throws NullPointerException, and a class that is not an
		// Activity fails asSubclass with ClassCastException.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and becoming visible, so
		// anything it starts on resume is already queued when this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs GameService for each intent that was started for it, as Android would. */
	static void runStartedServices() {
		Intent intent;
		// Loops until the queue is empty, so starts that a running service queues itself are run
		// too, in order; every intent goes to GameService, whatever component it names.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// A new service instance is made for each intent, created and given start id 1, and it
			// is never destroyed.
			Robolectric.buildService(GameService.class, intent).create().startCommand(0, 1);
		}
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	static ShadowNotificationManager notifications() {
		return shadowOf(app().getSystemService(NotificationManager.class));
	}

	/**
	 * Serves path -> bytes over HTTPS on the app's update host and port, with the key that the build
	 * makes for the stand-in update server; the app's connections trust its certificate.
	 */
	static HttpServer serve(Map<String, byte[]> files) throws Exception {
		char[] password = "changeit".toCharArray();
		// The PKCS12 file under target must exist before the test runs, or FileInputStream throws;
		// the same store gives the server its key and, through the trust managers, the clients
		// their trust anchors.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/update-server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// Sets the process-wide default, so every HttpsURLConnection opened afterwards, the app's
		// included, trusts this certificate; stopping the server does not reset it.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		// The host and port are read from the app's own resources, so the requests the app builds
		// from those strings reach this server; a port still held by another server makes create
		// throw.
		int port = Integer.parseInt(app().getString(R.string.app_front_port));
		HttpsServer server = HttpsServer.create(new InetSocketAddress(app().getString(R.string.app_front_host), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Every path lands here: a key found in files answers 200 with its bytes, and any other
		// path answers 404 with no body (length -1); the map is read on each request, so puts made
		// after start are served.
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		// No executor is set, so exchanges run on the server's own thread; callers must stop() the
		// returned server.
		server.start();
		return server;
	}

	static byte[] asset(String name) throws IOException {
		try (InputStream in = app().getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	static byte[] stubServerFile(String name) throws IOException {
		// The relative path is resolved against the JVM's working directory, so the tests must run
		// from the project root.
		return Files.readAllBytes(new File("stubs/update-server/downloads", name).toPath());
	}

	/** The same version.xml, of another version. */
	static byte[] otherVersion(byte[] versionXml) {
		// Only an element written exactly as <version>1</version> changes; text without it comes
		// back unchanged, so a file holding <version>3</version> stays as it is.
		return new String(versionXml, StandardCharsets.UTF_8).replace("<version>1</version>", "<version>2</version>")
				.getBytes(StandardCharsets.UTF_8);
	}

	static File cached(String name) {
		// Where the app keeps its exported copy of a bundled file; the file may not exist.
		return new File(app().getFilesDir(), name);
	}
}
