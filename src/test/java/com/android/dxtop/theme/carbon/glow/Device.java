package com.android.dxtop.theme.carbon.glow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import vendor.VendorServer;

/**
 * The device around the app under Robolectric, set up as the start or a test says: the launchers and the market
 * in the package manager, running processes, the unknown sources setting, external storage and the vendor's
 * server (stubs/). It also plays the other apps' parts where the app hands over to them.
 */
class Device {
	static final String LAUNCHER = "com.android.dxtop.launcher";
	static final String LITE = "com.android.dxtop.demo.launcher";
	static final String APK_TYPE = "application/vnd.android.package-archive";

	final Application app = RuntimeEnvironment.getApplication();
	private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
	private VendorServer server;

	/** Installs a launcher package with its .Launcher home activity. */
	void install(String launcher) {
		PackageInfo info = new PackageInfo();
		info.packageName = launcher;
		packages.installPackage(info);
		addActivity(new ComponentName(launcher, launcher + ".Launcher"), Intent.ACTION_MAIN, Intent.CATEGORY_HOME,
				null);
	}

	/** The launcher is running with a process of its own. */
	void run(String launcher) {
		RunningAppProcessInfo process = new RunningAppProcessInfo(launcher, 1000, new String[] { launcher });
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setProcesses(Collections.singletonList(process));
	}

	/** An app that opens market links is installed. */
	void installMarket() {
		addActivity(new ComponentName("market.app", "market.app.Details"), Intent.ACTION_VIEW, null, "market");
	}

	private void addActivity(ComponentName component, String action, String category, String scheme) {
		packages.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (category != null)
			filter.addCategory(category);
		if (scheme != null)
			filter.addDataScheme(scheme);
		packages.addIntentFilterForActivity(component, filter);
	}

	void setUnknownSources(boolean allowed) {
		Secure.putString(app.getContentResolver(), Secure.INSTALL_NON_MARKET_APPS, allowed ? "1" : "0");
	}

	void setStorage(boolean mounted) {
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
	}

	/** Starts the vendor's server, serving apk as Lite (null for none), and points the app's requests at it. */
	void serve(File apk) throws IOException {
		server = new VendorServer(apk, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
	}

	/** The server goes away; the app's requests still go to its port. */
	void stopServer() {
		if (server != null)
			server.stop();
	}

	void close() {
		stopServer();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The user taps the app's icon on the home screen. */
	StandardThemeActivity tap() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, StandardThemeActivity.class);
		StandardThemeActivity activity = Robolectric.buildActivity(StandardThemeActivity.class, intent).setup()
				.get();
		settle();
		return activity;
	}

	/** Lets the main looper, the download threads that it starts and then the main looper again run to their end. */
	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == StandardThemeActivity.class) {
				try {
					thread.join(60000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user presses the latest dialog's button with the given label, or cancels it ("cancel"). */
	void press(String label) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (label.equals("cancel")) {
			dialog.cancel();
		} else {
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
				if (dialog.getButton(which).getText().toString().equals(label))
					dialog.getButton(which).performClick();
			}
		}
		settle();
	}

	/** The intents that the app handed to other apps since the last call, in the order it started them. */
	List<Intent> started() {
		List<Intent> started = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;)
			started.add(0, intent);
		return started;
	}

	/** The package installer installs Lite: PACKAGE_ADDED goes out, then RESULT_OK comes back. */
	void installerInstalls(Activity activity, Intent request) {
		install(LITE);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + LITE)));
		settle();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		settle();
	}

	/** The market comes back without installing anything. */
	void marketCancels(Activity activity, Intent request) {
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		settle();
	}

	/** The texts that a dialog shows. */
	static String text(Dialog dialog) {
		List<String> texts = new ArrayList<String>();
		collectTexts(dialog.getWindow().getDecorView(), texts);
		return String.join(" | ", texts);
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** An intent as another app receives it: action, component, data, type, categories and extras. */
	static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getComponent() != null)
			text.append(" component=").append(intent.getComponent().flattenToShortString());
		if (intent.getData() != null)
			text.append(" data=").append(intent.getData());
		if (intent.getType() != null)
			text.append(" type=").append(intent.getType());
		if (intent.getCategories() != null)
			text.append(" categories=").append(new TreeSet<String>(intent.getCategories()));
		if (intent.getExtras() != null) {
			for (String key : new TreeSet<String>(intent.getExtras().keySet()))
				text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
		}
		return text.toString();
	}
}
