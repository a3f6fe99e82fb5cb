/*
 * Launch tests start from the manifest's launcher intent, open each activity the app starts in
 * turn, and compare the files exported into the files dir byte for byte with the bundled assets.
 * One test walks the whole chain to the game screen; the other plants an outdated version.xml and
 * a corrupt data file before launching.
 */
package com.zennobex.android.gttxcn.uc;

import static com.zennobex.android.gttxcn.uc.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the app from the manifest's launcher and follows it to the game screen. It is also the
 * README's start: with the stand-in update server running, the path goes through UpdateActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherExportsDataAndOpensTheGameThroughTheSplash() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity activity = open(launcher);
		assertTrue(activity instanceof TanKeShiJie);
		assertExported();

		List<String> path = new ArrayList<>();
		path.add(activity.getClass().getSimpleName());
		// Stops at GameActivity or after five screens, so a loop in the chain ends; if no activity
		// is started, open(null) throws.
		while (!(activity instanceof GameActivity) && path.size() < 5) {
			activity = open(nextStartedActivity());
			path.add(activity.getClass().getSimpleName());
		}
		System.out.println("Launch: " + String.join(" -> ", path));
		// Index 1 is the screen started right after the launcher activity.
		assertEquals("SplashActivity", path.get(1));
		assertEquals("GameActivity", path.get(path.size() - 1));
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
	}

	@Test
	public void launchCleansACacheOfAnotherVersionAndExportsAfresh() throws Exception {
		app().getFilesDir().mkdirs();
		// A cached version.xml that differs from the bundled one only in its version, next to a
		// stale assert1.dat, must make launch replace both files.
		Files.write(cached("version.xml").toPath(), otherVersion(asset("version.xml")));
		Files.write(cached("assert1.dat").toPath(), "stale".getBytes("UTF-8"));

		open(new Intent(app(), TanKeShiJie.class));

		assertExported();
	}

	private static void assertExported() throws Exception {
		for (String name : BUNDLED) {
			assertArrayEquals(name, asset(name), Files.readAllBytes(cached(name).toPath()));
		}
	}
}
