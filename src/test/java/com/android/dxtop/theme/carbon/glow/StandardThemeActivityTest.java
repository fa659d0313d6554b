/*
 * Drives StandardThemeActivity through each start-up branch under Robolectric. Device first sets
 * the installed launchers, running processes, unknown sources, storage and vendor server; then
 * tap() launches the activity and waits for its threads. Each test checks the dialog texts, the
 * intents handed to other apps, any results fed back and whether the activity finishes. started()
 * drains what it returns, so each call sees only intents since the previous one.
 */
package com.android.dxtop.theme.carbon.glow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StandardThemeActivityTest {
	private static final String PACKAGE = "com.android.dxtop.theme.carbon.glow";
	private static final String PURCHASE_SITE = "http://www.dxtop-vendor.example/index.php/what-is-dxtop/dxtop-purchase";

	/**
	 * JUnit makes a new instance for each test, so each test has its own Device; the proxy
	 * settings it writes are JVM-wide, which is why closeDevice clears them after every test.
	 */
	private final Device device = new Device();

	@After
	public void closeDevice() {
		device.close();
	}

	/**
	 * The server's Lite file: its bytes must come back unchanged in the saved install file, and
	 * deleting it makes the server refuse the download.
	 */
	private File liteApk() throws Exception {
		File apk = File.createTempFile("lite", ".apk");
		apk.deleteOnExit();
		Files.write(apk.toPath(), new byte[] { 'P', 'K', 3, 4, 42 });
		return apk;
	}

	/** The intent that sends the theme to the launcher in the given package. */
	private static void assertThemeSent(Intent intent, String launcher, boolean fromInstaller) {
		assertEquals("com.android.dxtop.launcher.action.EXTERNAL_EVENT", intent.getAction());
		assertEquals("com.android.dxtop.launcher.type.THEME_CHANGER", intent.getType());
		assertEquals(launcher + ".ThemeChanger", intent.getComponent().getClassName());
		assertEquals(launcher, intent.getComponent().getPackageName());
		assertEquals(PACKAGE, intent.getStringExtra("com.android.dxtop.launcher.THEME_EXTRA"));
		// The expected key: the hashCode of PACKAGE, in decimal, joined to the fixed suffix,
		// hashed again and made non-negative. A missing extra reads as 0.
		long key = Math.abs((PACKAGE.hashCode() + " and THEME_CHANGER_EXTRA_TO_BE_HASHED").hashCode());
		assertEquals(key, intent.getLongExtra("com.android.dxtop.launcher.EXTRA_KEY", 0));
		assertEquals(fromInstaller, intent.getBooleanExtra("com.android.dxtop.launcher.INSTALLER_EXTRA", false));
	}

	private static void assertView(Intent intent, String uri) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(uri), intent.getData());
	}

	private static String latestDialog() {
		return Device.text(ShadowDialog.getLatestDialog());
	}

	@Test
	public void launcherNotRunningGetsTheThemeFullLauncherFirst() {
		device.install(Device.LITE);
		device.install(Device.LAUNCHER);
		Activity activity = device.tap();
		assertEquals("Loading dxTop...", latestDialog());
		List<Intent> started = device.started();
		assertEquals(1, started.size());
		assertThemeSent(started.get(0), Device.LAUNCHER, false);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void runningLauncherIsBroughtUpThenGetsTheTheme() {
		device.install(Device.LAUNCHER);
		device.run(Device.LAUNCHER);
		Activity activity = device.tap();
		assertEquals("Restarting dxTop...", latestDialog());
		List<Intent> started = device.started();
		assertEquals(2, started.size());
		assertEquals(Intent.ACTION_MAIN, started.get(0).getAction());
		assertEquals(Device.LAUNCHER + ".Launcher", started.get(0).getComponent().getClassName());
		assertTrue(started.get(0).hasCategory(Intent.CATEGORY_HOME));
		assertThemeSent(started.get(1), Device.LAUNCHER, false);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void liteIsDownloadedAndHandedToTheInstaller() throws Exception {
		File apk = liteApk();
		device.serve(apk);
		device.setUnknownSources(true);
		device.setStorage(true);
		Activity activity = device.tap();
		assertTrue(shadowOf(activity).getContentView() instanceof LinearLayout);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(Device.text(progress).startsWith("Downloading dxTop Lite\nPlease wait..."));
		// settle() has joined the download threads, so the progress already stands at its end.
		assertEquals(100, progress.getProgress());
		Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Device.APK_TYPE, install.getType());
		File saved = new File(install.getData().getPath());
		assertEquals("dxTopLiteInstall.apk", saved.getName());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void failedDownloadsShowTheirCauseAndCanBeTriedAgainOrLeft() throws Exception {
		File apk = liteApk();
		device.serve(apk);
		device.setUnknownSources(true);
		device.setStorage(false);
		Activity activity = device.tap();
		assertTrue(latestDialog().contains("External storage is not available. Unable to download"));

		device.setStorage(true);
		assertTrue(apk.delete()); // the server now refuses the download
		device.press("Try Again");
		assertEquals("Error | Unable to install dxTop lite | Try Again | Exit", latestDialog());

		// The proxy settings still name the stopped server's port, so the next request cannot
		// connect.
		device.stopServer();
		device.press("Try Again");
		assertEquals("Error | Lost connection. Unable to download dxTop lite | Try Again | Exit", latestDialog());
		assertTrue(device.started().isEmpty());
		assertFalse(activity.isFinishing());
		device.press("Exit");
		assertTrue(activity.isFinishing());

		device.setStorage(false);
		Activity again = device.tap();
		device.press("cancel");
		assertTrue(again.isFinishing());
	}

	@Test
	public void liteAvailableWithoutUnknownSourcesOpensTheMarket() throws Exception {
		device.serve(liteApk()); // unknown sources left unset counts as off
		Activity activity = device.tap();
		Intent market = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertView(market, "market://details?id=" + Device.LITE);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void liteUnavailableOpensThePurchaseSiteOrTheMarket() throws Exception {
		device.serve(null);
		device.setUnknownSources(true);
		Activity activity = device.tap();
		assertView(device.started().get(0), PURCHASE_SITE);
		assertTrue(activity.isFinishing());

		device.stopServer(); // not reached counts as not available
		device.setUnknownSources(false);
		activity = device.tap();
		assertView(device.started().get(0), PURCHASE_SITE);
		assertTrue(activity.isFinishing());

		device.installMarket();
		activity = device.tap();
		assertView(shadowOf(activity).getNextStartedActivityForResult().intent,
				"market://details?id=" + Device.LAUNCHER);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backFromTheInstallerOrMarketSendsTheThemeIfALauncherCameAndFinishes() throws Exception {
		device.serve(liteApk());
		device.setUnknownSources(false);
		Activity activity = device.tap();
		device.marketCancels(activity, device.started().get(0));
		assertTrue(device.started().isEmpty());
		assertTrue(activity.isFinishing());

		activity = device.tap();
		device.install(Device.LITE);
		// No PACKAGE_ADDED broadcast is sent, so the theme here comes from the result path alone.
		shadowOf(activity).receiveResult(device.started().get(0), Activity.RESULT_OK, null);
		List<Intent> started = device.started();
		assertEquals(1, started.size());
		assertThemeSent(started.get(0), Device.LITE, false);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launcherAddedWhileOpenGetsTheThemeFromTheInstaller() throws Exception {
		device.serve(liteApk());
		device.setUnknownSources(false);
		Activity activity = device.tap();
		// Drains the market request so that the check below sees only intents caused by the
		// broadcasts.
		device.started();
		device.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
		device.settle();
		assertTrue(device.started().isEmpty());

		device.install(Device.LAUNCHER);
		device.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Device.LAUNCHER)));
		device.settle();
		List<Intent> started = device.started();
		assertEquals(1, started.size());
		// Only a PACKAGE_ADDED for a launcher package sends the theme, with the installer flag
		// true; the activity stays open.
		assertThemeSent(started.get(0), Device.LAUNCHER, true);
		assertFalse(activity.isFinishing());
	}
}
