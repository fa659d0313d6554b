/*
 * Runs one start of the app from system properties and prints each step. launcher is none, lite,
 * running or any other value, and every value except none and lite installs the full launcher.
 * unknownSources, market, storage and apk set up the device, and press names a dialog button.
 * report() prints the new dialogs and intents and plays the installer or market in reply.
 * ThemeActivity is then built as a launcher would start it.
 */
package com.android.dxtop.theme.carbon.glow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app as a user taps its icon, with Robolectric as the host, and prints what the user sees and
 * what the app hands to other apps. Not part of the plain test run; see the README for its options.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final Device device = new Device();
	/**
	 * An index into ShadowDialog's list of shown dialogs that is kept across report() calls,
	 * including the nested ones, so that each dialog is printed once.
	 */
	private int dialogsReported = 0;

	@Test
	public void start() throws Exception {
		String launcher = System.getProperty("launcher", "none");
		if (!launcher.equals("none"))
			device.install(launcher.equals("lite") ? Device.LITE : Device.LAUNCHER);
		if (launcher.equals("running"))
			device.run(Device.LAUNCHER);
		device.setUnknownSources("1".equals(System.getProperty("unknownSources", "0")));
		if ("1".equals(System.getProperty("market", "0")))
			device.installMarket();
		device.setStorage(!"0".equals(System.getProperty("storage", "1")));
		String apk = System.getProperty("apk", "none");
		device.serve(apk.equals("none") ? null : new File(apk));
		try {
			System.out.println("The user taps the icon (launcher=" + launcher + ")");
			StandardThemeActivity activity = device.tap();
			report(activity);
			String press = System.getProperty("press");
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Presses only when the latest dialog is an AlertDialog that is still showing.
			if (press != null && dialog instanceof AlertDialog && dialog.isShowing()) {
				System.out.println("The user presses " + press);
				device.press(press);
				report(activity);
			}
			System.out.println("The launcher starts ThemeActivity");
			ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class).setup().get();
			View content = shadowOf(theme).getContentView();
			System.out.print("  content view: " + content.getClass().getSimpleName());
			if (content instanceof ImageView) {
				int drawable = shadowOf(((ImageView) content).getDrawable()).getCreatedFromResId();
				System.out.print(" showing " + theme.getResources().getResourceName(drawable));
			}
			System.out.println();
			System.out.println("  finished: " + theme.isFinishing());
		} finally {
			device.close();
		}
	}

	/** Prints the dialogs shown and the intents started since the last report, playing the other apps' parts. */
	private void report(Activity activity) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsReported < dialogs.size(); dialogsReported++)
			System.out.println("  dialog: " + Device.text(dialogs.get(dialogsReported)).replace("\n", " "));
		View content = shadowOf(activity).getContentView();
		if (content != null)
			System.out.println("  screen: " + content.getClass().getSimpleName());
		for (Intent started : device.started()) {
			System.out.println("  started: " + Device.describe(started));
			// Only the first handover in a report is played. The nested report prints what
			// followed and the return ends this one, so only the innermost call prints the
			// finished line.
			if (Intent.ACTION_VIEW.equals(started.getAction()) && Device.APK_TYPE.equals(started.getType())) {
				System.out.println("  the package installer installs " + Device.LITE + " and returns RESULT_OK");
				device.installerInstalls(activity, started);
				report(activity);
				return;
			} else if (started.getData() != null && "market".equals(started.getData().getScheme())) {
				System.out.println("  the market returns RESULT_CANCELED");
				device.marketCancels(activity, started);
				report(activity);
				return;
			}
		}
		System.out.println("  finished: " + activity.isFinishing());
	}
}
