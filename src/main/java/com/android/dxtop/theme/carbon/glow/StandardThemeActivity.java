/*
 * Decides at startup whether a dxTop launcher edition is installed, then takes one of three paths:
 * hand this theme package to the installed launcher's theme changer, download and install the Lite
 * edition from a server, or send the user to a market listing or purchase page. The detected
 * edition is kept in the static currentApp, refreshed by setWhichDxtopInstalled before each
 * decision and read by applyTheme and launchDxTop. The download runs on a worker thread through
 * download and post, which report progress to the UI thread. Its outcome returns through
 * onActivityResult or through a package-added receiver registered in onCreate and unregistered in
 * onDestroy.
 */
package com.android.dxtop.theme.carbon.glow;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class StandardThemeActivity  extends Activity{

	// System constants
	private static final String DXTOP_LITE_PACKAGE = "com.android.dxtop.demo.launcher";
	/**
	 * File name under the external storage root that post writes the downloaded package to; any
	 * existing copy is deleted before each download.
	 */
	private static final String DXTOP_LITE_APK = "dxTopLiteInstall.apk";
	private static final String DXTOP_PACKAGE = "com.android.dxtop.launcher";
	public static final String LOGTAG = "ThemeInstaller";
	private static final boolean DEBUG = false;
	/**
	 * Request codes for startActivityForResult; onActivityResult handles both the same way and
	 * ignores any other code.
	 */
	private static final int INSTALL_DXTOP_LITE_FROM_SERVER = 100;
	private static final int MARKET_REQUEST = 101;
	private static final String DXTOP_LAUNCHER_CLASS = ".Launcher";
	private static final String DXTOP_THEMECHANGER_CLASS = ".ThemeChanger";
	/**
	 * Values stored in currentApp, also passed to openMarket to choose which market listing to
	 * open.
	 */
	private static final int NOT_INSTALLED = -1;
	private static final int DXTOP = 1;
	private static final int DXTOP_LITE = 2;

	// Messages displayed to the user
	private static final String DIALOG_LOADING_MESSAGE = "Loading dxTop...";
	private static final String DIALOG_RESTARTING_MESSAGE = "Restarting dxTop...";
	private static final CharSequence DIALOG_VERSION_DOWNLOAD_WAIT = "Downloading dxTop Lite\nPlease wait...";
	private static final String DXTOP_PURCHASE_SITE = "http://www.dxtop-vendor.example/index.php/what-is-dxtop/dxtop-purchase";

	/**
	 * Last error code set by the download thread and read on the UI thread by showErrorDialog;
	 * being static, it keeps its value between attempts.
	 */
	static int ERROR_OCCURRENCE = 0;

	ProgressDialog progressDialog = null;
	ProgressDialog dxTopLoadingDialog = null;

	/**
	 * Size in bytes of each chunk post reads when saving the download.
	 */
	static int READ_BUFFER = 10240;
	/**
	 * Read timeout set on the connection in post; an expired read throws SocketTimeoutException,
	 * which showProgress maps to SOCKET_TIMEOUT_EXCEPTION.
	 */
	private static final int TIMEOUT_MS = 45000; // In milliseconds
	/**
	 * Codes stored in ERROR_OCCURRENCE, each matched to its own message in showErrorDialog.
	 */
	protected static final int UNKNOWN_HOST = 1;
	protected static final int SOCKET_TIMEOUT_EXCEPTION = 2;
	protected static final int SOCKET_EXCEPTION = 3;
	protected static final int STORAGE_ERROR = 4;
	protected static final int ERROR = 5;

	private static final String TYPE_THEME_CHANGER = "com.android.dxtop.launcher.type.THEME_CHANGER";
	/**
	 * Importance of the running launcher process, recorded by isDxtopRunning when it finds one.
	 */
	private int mImportance = RunningAppProcessInfo.IMPORTANCE_EMPTY;
	private static final String ACTION_EXTERNAL_EVENT = "com.android.dxtop.launcher.action.EXTERNAL_EVENT";
	private static final String EXTRA_THEME_PACKAGE = "com.android.dxtop.launcher.THEME_EXTRA";
	private static final String EXTRA_KEY = "com.android.dxtop.launcher.EXTRA_KEY";
	/**
	 * Filled by init from getPackageName; applyTheme sends it as the theme package extra and
	 * getKey hashes it, so init must run before either.
	 */
	private static String THIS_PACKAGE = null;
	private static final String EXTRA_FROM_INSTALLER = "com.android.dxtop.launcher.INSTALLER_EXTRA";
	/**
	 * Fixed text mixed into the string that getKey hashes.
	 */
	private static final String KEY_EXTRA = "THEME_CHANGER_EXTRA_TO_BE_HASHED";
	private int mId = 0;
	private ActivityManager activityManager = null;
	private ApplicationsIntentReceiver mApplicationsReceiver = null;
	private StandardThemeActivity thisInstance = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Order matters: init sets THIS_PACKAGE and activityManager used later, the receiver is
		// registered before any install path can finish, and setWhichDxtopInstalled fills
		// currentApp before the checks below read it.
		init();
		registerIntentReceivers();
		setWhichDxtopInstalled();

		// Which version of dxTop is installed, if any?
		if (getWhichDxtopInstalled() == DXTOP || getWhichDxtopInstalled() == DXTOP_LITE) {
			dxtopInstalledAction();
		} else {
			// isLiteAvailable makes a synchronous HTTP post here, so this branch is chosen only
			// after the server answers or the request fails.
			if (isLiteAvailable()) {
				dxtopNotInstalledAction();
			} else {
				Log.i(LOGTAG, "No version of dxTop not installed");
				dxTopNotInstalledAndLiteUnavailable();
			}
		}

	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK gives the browser its own task; callers usually finish this activity
	 * right after.
	 */
	void openBrowser(String url) {
		Intent launchBrowser = new Intent("android.intent.action.VIEW",
				Uri.parse(url));
		launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(launchBrowser);
	}

	/**
	 * Description: - Initialize variables
	 * */
	private void init() {
		// Kept so the inner listeners and receiver can reach the activity; the package name must
		// be set before applyTheme or getKey run.
		thisInstance = this;
		activityManager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		/*
		 * Get the package name
		 */
		THIS_PACKAGE = this.getPackageName();

	}

	/**
	 * Unregisters the package receiver registered in onCreate and dismisses any open dialog.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterIntentReceivers();
		destroyDialogs();
	}

	/**
	 * Dismisses whichever dialogs exist and clears both references so a later call does nothing.
	 */
	private void destroyDialogs() {
		if (dxTopLoadingDialog != null)
			dxTopLoadingDialog.dismiss();
		if (progressDialog != null)
			progressDialog.dismiss();
		dxTopLoadingDialog = null;
		progressDialog = null;
	}

	/**
	 * Posts the device and theme properties with the isLiteAvailable flag set and reads the reply
	 * as text.
	 */
	private boolean isLiteAvailable() {

		// Server properties, the data to post
		Properties params = new Properties();

		/**
		 * This is the battery of props we need to send
		 * */
		fillProperties(this, params, true);
		String result = null;
		try {
			// Send to server
			// Receive content
			result = post(this, "http://www.dxtop-vendor.example/dxtop/get_dxtop_lite.php",
					new Properties(), params, null, null);

		} catch (Exception e) {

		}
		// Returns true only when the body is exactly "Available"; a body starting with "Error:",
		// any other body, or a null result after a failed request all give false.
		if (result != null
				&& (result.equals("Available") || result.startsWith("Error:"))) {
			if (result.equals("Available")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * Hides this activity, shows a spinner and hands the theme to the launcher; when the launcher
	 * is already running it is brought to the front first with launchDxTop.
	 */
	private void dxtopInstalledAction() {

		if (DEBUG)
			Log.i(LOGTAG, "dxtopInstalledAction() called");

		thisInstance.setVisible(false);

		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		if (!isDxtopRunning()) {
			// dxTop is not running
			showdxTopLoadingDialog(DIALOG_LOADING_MESSAGE);
			if (DEBUG)
				Log.i(LOGTAG, "Sending applyTheme() with extra_from_installer");
			applyTheme(false);
		} else {
			// DxTop is running
			showdxTopLoadingDialog(DIALOG_RESTARTING_MESSAGE);
			launchDxTop();
			if (DEBUG)
				Log
						.i(LOGTAG,
								"Launching dxTop with applyTheme() without extra_from_installer");
			applyTheme(false);
		}
		// Finishing at once triggers onDestroy, which dismisses the loading dialog through
		// destroyDialogs.
		finish();

	}

	/**
	 * @return true if "Unknown sources" is set, false otherwise.
	 * */
	private boolean canInstallThirdPartyApps() {
		// The setting is stored as the string "1" when enabled; a missing value or anything else
		// counts as not allowed.
		return "1".equals(Secure.getString(this.getContentResolver(),
				Secure.INSTALL_NON_MARKET_APPS));
	}

	/**
	 * Returns true if dxTop is running
	 * */
	private boolean isDxtopRunning() {
		// Matches process names against both launcher packages, stops at the first hit and records
		// its importance; an empty list leaves the result false.
		List<RunningAppProcessInfo> runningAppProcessList = activityManager
				.getRunningAppProcesses();
		boolean running = false;
		for (RunningAppProcessInfo current : runningAppProcessList) {
			if (current.processName.equals(DXTOP_PACKAGE)
					|| current.processName.equals(DXTOP_LITE_PACKAGE)) {
				running = true;
				mImportance = current.importance;
				if (DEBUG)
					Log.i(LOGTAG, "dxTop is running with "
							+ current.processName);

				break;
			}
		}
		return running;
	}

	/**
	 * Shows the main layout and either downloads Lite directly or, when installs from unknown
	 * sources are off, opens the market listing for Lite instead, since a downloaded package would
	 * need that setting.
	 */
	private void dxtopNotInstalledAction() {
		if (DEBUG)
			Log.i(LOGTAG, "dxtopNotInstalledAction() called");
		setTheme(android.R.style.Theme);
		setContentView(R.layout.main);
		if (DEBUG)
			Log.i(LOGTAG, "We set persistent notification, get ready");
		if (DEBUG)
			Log.i(LOGTAG, "Running in main thread");
		thisInstance.setVisible(true);
		if (this.canInstallThirdPartyApps()) {
			showProgress();
		} else {
			openMarket(DXTOP_LITE);
		}
		if (DEBUG)
			Log.i(LOGTAG, "DxTop is not running");

	}

	/**
	 * With unknown sources allowed the purchase page opens and the activity finishes; otherwise
	 * the market listing for the full edition opens.
	 */
	private void dxTopNotInstalledAndLiteUnavailable() {
		if (this.canInstallThirdPartyApps()) {
			openBrowser(DXTOP_PURCHASE_SITE);
			finish();
		} else {
			openMarket(DXTOP);
		}
	}

	/**
	 * For DXTOP, when no activity can handle the market link, the purchase page opens instead; for
	 * DXTOP_LITE the link is started unchecked, and a failure to start it is caught and ends the
	 * activity. A started market view returns through onActivityResult with MARKET_REQUEST.
	 */
	private void openMarket(int which) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (which == DXTOP) {
				intent
						.setData(Uri.parse("market://details?id=" + DXTOP_PACKAGE));
			} else if (which == DXTOP_LITE) {
				intent.setData(Uri
						.parse("market://details?id=" + DXTOP_LITE_PACKAGE));
			}

			if (which == DXTOP && !isCallable(intent)) {
				openBrowser(DXTOP_PURCHASE_SITE);
				finish();
			} else {
				startActivityForResult(intent, MARKET_REQUEST);
			}
		} catch (Exception e) {
			if (DEBUG) {
				Log.e(LOGTAG, "Unable to start market");
			}
			finish();
		}
	}

	private static int currentApp = 0;

	/**
	 * Probes the full edition first, so when both are installed currentApp becomes DXTOP.
	 */
	private void setWhichDxtopInstalled() {
		if (isCallable(createIntents(DXTOP_PACKAGE, DXTOP_PACKAGE
				+ DXTOP_LAUNCHER_CLASS))) {
			currentApp = DXTOP;
		} else if (isCallable(createIntents(DXTOP_LITE_PACKAGE,
				DXTOP_LITE_PACKAGE + DXTOP_LAUNCHER_CLASS))) {
			currentApp = DXTOP_LITE;
		} else {
			currentApp = NOT_INSTALLED;
		}
	}

	private int getWhichDxtopInstalled() {
		return currentApp;
	}

	/**
	 * True when at least one activity resolves the intent with the default category.
	 */
	private boolean isCallable(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Explicit component plus MAIN, HOME and DEFAULT, so the intent resolves only if that launcher
	 * activity exists and declares those categories.
	 */
	private Intent createIntents(String packageName, String className) {
		Intent app = new Intent();
		app.setAction("android.intent.action.MAIN");
		app.addCategory("android.intent.category.HOME");
		app.addCategory("android.intent.category.DEFAULT");
		app.setClassName(packageName, className);
		return app;
	}

	/**
	 * Re-probes the installed edition so it also works right after an install or market visit;
	 * when no edition is found nothing is sent.
	 */
	private void applyTheme(boolean extra_from_installer) {
		// Which version of dxTop is installed, if any?
		setWhichDxtopInstalled();
		int whichDxtopInstalled = getWhichDxtopInstalled();

		Intent intent;
		try {
			if (whichDxtopInstalled == DXTOP_LITE
					|| whichDxtopInstalled == DXTOP) {
				intent = new Intent();
				intent.setAction(ACTION_EXTERNAL_EVENT);
				intent.setType(TYPE_THEME_CHANGER);
				intent.putExtra(EXTRA_THEME_PACKAGE, THIS_PACKAGE);
				// The theme changer receives this package name and the value from getKey, aimed at
				// the edition found above.
				intent.putExtra(EXTRA_KEY, getKey());
				if (whichDxtopInstalled == DXTOP) {
					intent.setClassName(DXTOP_PACKAGE, DXTOP_PACKAGE
							+ DXTOP_THEMECHANGER_CLASS);
				} else if (whichDxtopInstalled == DXTOP_LITE) {
					intent.setClassName(DXTOP_LITE_PACKAGE, DXTOP_LITE_PACKAGE
							+ DXTOP_THEMECHANGER_CLASS);
				}

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Only the package-added receiver passes true, marking that the theme arrives
				// straight after an install.
				if (extra_from_installer)
					intent.putExtra(EXTRA_FROM_INSTALLER, true);
				startActivity(intent);
				if (DEBUG) {
					if (whichDxtopInstalled == DXTOP) {
						Log.i(LOGTAG, "Applying theme to " + DXTOP_PACKAGE);
					} else if (whichDxtopInstalled == DXTOP_LITE) {
						Log
								.i(LOGTAG, "Applying theme to "
										+ DXTOP_LITE_PACKAGE);
					}
				}
			}
		} catch (Exception e) {
			if (DEBUG) {
				Log.e(LOGTAG, "Error applying theme: " + e);
			}
		}

	}

	/**
	 * Launch dxTop
	 * */
	private void launchDxTop() {

		// Does nothing when currentApp is NOT_INSTALLED.
		if (getWhichDxtopInstalled() == DXTOP) {
			launchDxTop(DXTOP_PACKAGE);
		} else if (getWhichDxtopInstalled() == DXTOP_LITE) {
			launchDxTop(DXTOP_LITE_PACKAGE);
		}
	}

	/**
	 * Targets the launcher's main activity explicitly.
	 */
	private void launchDxTop(String dxtopPackageName) {
		if (DEBUG)
			Log.i(LOGTAG, "Relaunching dxTop");
		ComponentName CN = new ComponentName(dxtopPackageName, dxtopPackageName
				+ DXTOP_LAUNCHER_CLASS); // This is the activity's full name

		Intent i = new Intent(Intent.ACTION_MAIN);

		// These flags bring an existing launcher task to the front and reuse its top activity
		// rather than stacking a new one.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		i.addCategory(Intent.CATEGORY_HOME);

		i.setComponent(CN);
		// startActivityIfNeeded skips the launch when the target would already be the current top
		// activity.
		startActivityIfNeeded(i, 0);
	}

	/**
	 * Show a dialog to inform the user that we are loading dxTop.
	 * 
	 * 
	 * @param message
	 * */
	private void showdxTopLoadingDialog(String message) {

		// Indeterminate spinner; cancelling it closes this activity. The reference is kept so
		// destroyDialogs can dismiss it.
		dxTopLoadingDialog = new ProgressDialog(this);
		dxTopLoadingDialog.setIndeterminate(true);
		dxTopLoadingDialog.setMessage(message);
		dxTopLoadingDialog.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {

				dxTopLoadingDialog.dismiss();
				finish();

			}
		});

		dxTopLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dxTopLoadingDialog.show();
	}

	/**
	 * Show dialog with progress bar. In a separate thread, start downloading
	 * and updating the progress bar
	 * 
	 * */
	private void showProgress() {
		// Each call, including each Try Again, builds a new dialog and starts a new worker thread.
		// Cancelling the dialog finishes the activity, which makes post stop and return null.
		progressDialog = new ProgressDialog(this);
		final ProgressDialog dialog = progressDialog;
		dialog.setMessage(DIALOG_VERSION_DOWNLOAD_WAIT);
		dialog.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				progressDialog.dismiss();
				finish();
			}
		});
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		dialog.show();

		// The download runs off the UI thread; dialog updates go back through runOnUiThread.
		final Thread downloadThread = new Thread() {

			@Override
			public void run() {
				try {

					// Checked first because post writes the file to the external storage root.
					if (isExternalStorageAvail()) {
						String fileName = download(
								StandardThemeActivity.this, dialog);
						dialog.dismiss();

						// A non-null path hands the saved file to the package installer, whose
						// result arrives in onActivityResult with INSTALL_DXTOP_LITE_FROM_SERVER;
						// the return skips the error dialog below.
						if (fileName != null) {
							runOnUiThread(new Thread() {
								@Override
								public void run() {
									dialog.dismiss();
								}
							});
							if (DEBUG)
								Log.i(LOGTAG, "Op: " + fileName);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(
									fileName)),
									"application/vnd.android.package-archive");
							startActivityForResult(intent,
									INSTALL_DXTOP_LITE_FROM_SERVER);
							return;
						}
					} else {
						ERROR_OCCURRENCE = STORAGE_ERROR;
					}

				} catch (UnknownHostException e) {
					// Each network failure gets its own code; the general Exception branch catches
					// everything else, including storage write failures.
					if (DEBUG) {
						Log.e(LOGTAG, "UnknownHostException");
					}
					ERROR_OCCURRENCE = UNKNOWN_HOST;
				} catch (SocketTimeoutException e) {
					if (DEBUG) {
						Log.e(LOGTAG, "SocketTimeoutException");
					}
					ERROR_OCCURRENCE = SOCKET_TIMEOUT_EXCEPTION;
				} catch (SocketException e) {
					if (DEBUG) {
						Log.e(LOGTAG, "SocketException");
					}
					ERROR_OCCURRENCE = SOCKET_EXCEPTION;
				} catch (Exception e) {
					if (DEBUG) {
						Log.e(LOGTAG, "General exception in dxtopDownload: "
								+ e.toString());
					}
					ERROR_OCCURRENCE = ERROR;
				}

				// Reached on any failure, or when post returned null after a cancel;
				// showErrorDialog then does nothing if the activity is finishing.
				runOnUiThread(new Thread() {

					@Override
					public void run() {
						dialog.dismiss();
						showErrorDialog(ERROR_OCCURRENCE);
					}
				});

			}
		};
		downloadThread.start();

	}

	/**
	 * Display dialog letting the user know of the network situation.
	 * 
	 * @param which
	 *            : the error occurring
	 * */
	private void showErrorDialog(int which) {
		// Skipped while finishing, so a cancelled download shows no dialog; the default message
		// covers codes with no case, such as the initial 0.
		if (!isFinishing()) {
			// For all errors, show Try Again / Quit
			AlertDialog.Builder alertDialog = new Builder(this);
			alertDialog.setTitle("Error");
			switch (which) {

			case UNKNOWN_HOST:
				alertDialog
						.setMessage("No connection. Unable to download dxTop lite");
				break;
			case SOCKET_TIMEOUT_EXCEPTION:
				alertDialog
						.setMessage("Connection timed out. Unable to download dxTop lite");
				break;
			case SOCKET_EXCEPTION:
				alertDialog
						.setMessage("Lost connection. Unable to download dxTop lite");
				break;
			case STORAGE_ERROR:
				alertDialog
						.setMessage("External storage is not available. Unable to download and install dxTop Lite. Possible solutions: Disconnect USB cable, insert an SD Card, or delete some items from the SD card to make room.");
				break;

			case ERROR:
				alertDialog.setMessage("Unable to install dxTop lite");
				break;

			default:
				alertDialog
						.setMessage("Unable to download and install dxTop lite");
				break;
			}

			alertDialog.setCancelable(true);

			alertDialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			// Try Again restarts the whole download through showProgress; Exit and cancel both end
			// the activity.
			alertDialog.setPositiveButton("Try Again",
					new OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							showProgress();
						}
					});

			alertDialog.setNegativeButton("Exit",
					new OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			alertDialog.create().show();
		}
	}

	/**
	 * After the installer or market returns, re-probes the installed edition, sends the theme if
	 * either edition is now present, and finishes in both cases.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent receivedData) {
		if (requestCode == INSTALL_DXTOP_LITE_FROM_SERVER
				|| requestCode == MARKET_REQUEST) {
			setWhichDxtopInstalled();
			if (DEBUG)
				Log.i(LOGTAG, "onActivityResult called");
			if (getWhichDxtopInstalled() == DXTOP
					|| getWhichDxtopInstalled() == DXTOP_LITE) {
				if (DEBUG)
					Log.i(LOGTAG, "Sending apply theme after installer");
				applyTheme(false);

			}
			finish();
		}
	}

	private void registerIntentReceivers() {

		// Listens for new installs so the theme can be applied as soon as a launcher package
		// arrives.
		mApplicationsReceiver = new ApplicationsIntentReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package-added broadcasts carry a "package:" URI, so the filter matches only with this
		// scheme added.
		filter.addDataScheme("package");
		registerReceiver(mApplicationsReceiver, filter);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
		mApplicationsReceiver = null;

	}

	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Takes the package name from the data URI; if that is null, strips the
			// eight-character "package:" prefix from the data string, so
			// "package:com.android.dxtop.launcher" yields "com.android.dxtop.launcher".
			String packageName = intent.getData().getSchemeSpecificPart();
			if (packageName == null) {
				String pn = intent.getDataString();
				if (pn != null) {
					if (pn.startsWith("package:")) {
						packageName = pn.substring(8).trim();
					}
				}
			}
			// Installs of any other package are ignored.
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				if (packageName.equals(DXTOP_LITE_PACKAGE)
						|| packageName.equals(DXTOP_PACKAGE)) {
					if (DEBUG)
						Log.i(LOGTAG, "BroadcastReceiever PACKAGE ADDED");
					applyTheme(true); // Tells the themechanger we are coming
										// from the installer to automatically
										// launch.
				}
			}
		}
	}

	/**
	 * Same request as isLiteAvailable without the isLiteAvailable flag and with the dialog, so
	 * post saves the reply to a file and returns its path, or null if stopped.
	 */
	private static String download(Activity activity, ProgressDialog dialog)
			throws Exception {
		// Server properties, the data to post
		Properties params = new Properties();

		fillProperties(activity, params, false);
		// Send to server
		// Receive content
		return post(activity,
				"http://www.dxtop-vendor.example/dxtop/get_dxtop_lite.php",
				new Properties(), params, null, dialog);

	}

	/**
	 * Builds the form fields shared by both server requests: theme name and version, IMEI, build
	 * details and a security code.
	 */
	private static void fillProperties(Context context, Properties params,
			boolean is_lite) {
		/*
		 * Get IMEI
		 */
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// A missing device id is sent as the literal text "null" and is also hashed that way.
		if (imei == null)
			imei = "null";
		String pre_security_code = "<SECURITY_CODE_SALT>" + imei;
		String security_code = pre_security_code;

		/*
		 * Hash the code with MD5
		 */
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			// The security code is the MD5 of a fixed prefix plus the IMEI, as lowercase hex; if
			// MD5 is unavailable the unhashed string is sent.
			digest.update((pre_security_code).getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			BigInteger number = new BigInteger(1, messageDigest);
			// BigInteger drops leading zeros, so a digest starting with byte 0x0a gives a hex
			// string shorter than 32 characters.
			String md5 = number.toString(16);
			security_code = md5;
		} catch (NoSuchAlgorithmException e) {
		}

		/*
		 * Get application name and version
		 */
		String themename = null;
		String themeversion = null;
		// Falls back to the app_name resource and "Unknown" when package info can't be read.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			themename = info.applicationInfo.loadLabel(
					context.getPackageManager()).toString();
			themeversion = info.versionName;
		} catch (Exception e) {
			themename = context.getString(R.string.app_name);
			themeversion = "Unknown";
		}

		/*
		 * If we are checking to see if lite is available
		 */
		if (is_lite) {
			// Only isLiteAvailable sets this field; download leaves it out.
			params.put("isLiteAvailable", "true");
		}
		/*
		 * Information we send to the server about the theme
		 */
		params.put("ThemeName", themename);
		params.put("ThemeVersion", themeversion);
		/*
		 * Information about the phone
		 */
		params.put("IMEI", imei);

		// This is retrieving all sorts of phone information
		params.put("Device", Build.DEVICE);
		params.put("Brand", Build.BRAND);
		params.put("Model", Build.MODEL);
		params.put("Display", Build.DISPLAY);
		params.put("Board", Build.BOARD);
		params.put("Fingerprint", Build.FINGERPRINT);
		params.put("Product", Build.PRODUCT);
		params.put("Tags", Build.TAGS);
		params.put("Type", Build.TYPE);
		params.put("User", Build.USER);
		params.put("Host", Build.HOST);
		params.put("ID", Build.ID);
		params.put("Build_Time", Long.toString(Build.TIME));
		params.put("SDK", Build.VERSION.SDK);
		params.put("Release", Build.VERSION.RELEASE);
		params.put("Incremental", Build.VERSION.INCREMENTAL);

		/*
		 * Put the security code in there
		 */
		params.put("security_code", security_code);
	}

	private static String post(Activity activity, String urlString,
			Properties requestHeaders, Properties formParameters,
			String requestContents, ProgressDialog dialog) throws Exception {
		OutputStream fileOutputStream = null;
		InputStream inputStream = null;
		DataOutputStream ostream = null;
		// Sends headers, a URL-encoded form body and optional raw text as a POST. With a dialog
		// the reply is streamed to a file with progress updates; without one it is read as text.
		try {
			URL url = new URL(urlString);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setReadTimeout(TIMEOUT_MS);

			if (requestHeaders != null) {
				Set<Object> headers = requestHeaders.keySet();
				Iterator<Object> it = headers.iterator();
				while (it.hasNext()) {
					String headerName = (String) it.next();
					String headerValue = (String) requestHeaders
							.get(headerName);
					con.setRequestProperty(headerName, headerValue);
				}
			}

			ostream = new DataOutputStream(con.getOutputStream());

			if (formParameters != null) {
				Set<Object> parameters = formParameters.keySet();
				Iterator<Object> it = parameters.iterator();
				if (DEBUG)
					Log.i(LOGTAG, "Post Parameters");
				// Builds "a=1&b=2", skipping null values; c counts pairs written so "&" goes only
				// between them. Order follows the Properties key iteration, not insertion order.
				StringBuffer buf = new StringBuffer();
				int c = 0;
				while (it.hasNext()) {
					String parameterName = (String) it.next();
					String parameterValue = (String) formParameters
							.get(parameterName);
					if (parameterValue != null) {
						// The one-argument encode uses the platform default charset.
						parameterValue = URLEncoder.encode(parameterValue);
						if (c > 0) {
							buf.append("&");
						}
						buf.append(parameterName);
						buf.append("=");
						buf.append(parameterValue);
						c++;
					}
				}
				ostream.writeBytes(buf.toString());
			}

			if (requestContents != null) {
				ostream.writeBytes(requestContents);
			}

			ostream.flush();

			if (dialog != null) {
				inputStream = new BufferedInputStream(con
						.getInputStream());
				float total = 0;
				// getContentLength returns -1 when the length is unknown; the fileSize > 0 test
				// below then stops all progress updates.
				float fileSize = con.getContentLength();
				int perComp = -1;
				File root = Environment.getExternalStorageDirectory();

				File file = new File(root, DXTOP_LITE_APK);

				// Clears the previous download, including a partial file left by an aborted one.
				if (file.exists()) {
					boolean temp = file.delete();
					if (DEBUG)
						Log.i(LOGTAG, "delete: " + temp);
				}
				fileOutputStream = new BufferedOutputStream(
						new FileOutputStream(file));

				byte[] buffer = new byte[READ_BUFFER];
				int len;
				while (true) {
					len = inputStream.read(buffer);
					// A read of -1 means end of stream, so the file is flushed, closed and its
					// path returned.
					if (len <= 0) {
						fileOutputStream.flush();
						fileOutputStream.close();
						return file.getAbsolutePath();
					} else {

						fileOutputStream.write(buffer, 0, len);
						total += len;
						// For example, 5000 of 20000 bytes gives 25; an update is posted only when
						// this whole percent changes, so about 101 updates at most.
						int per = (int) ((total / fileSize) * 100);
						if ((per != perComp) && fileSize > 0) {
							perComp = per;
							final int percent = per;
							activity.runOnUiThread(new Thread() {
								@Override
								public void run() {
									dialog.setProgress(percent);
								}
							});
						}
						// Checked after every chunk: a dismissed dialog or finishing activity
						// stops the download and returns null, leaving the partial file.
						if (!dialog.isShowing() || activity.isFinishing())
							return null;
					}
				}
			} else {
				// Text branch used by isLiteAvailable: reads the body one byte at a time until end
				// of stream.
				inputStream = (InputStream) con.getContent();
				StringBuffer contentBuffer = new StringBuffer();
				int ch;
				while (true) {
					ch = inputStream.read();
					if (ch == -1)
						break;
					// Each byte is cast to a char, which reproduces single-byte text such as
					// "Available".
					contentBuffer.append((char) ch);
				}
				if (DEBUG)
					Log.i(LOGTAG, "HERE " + contentBuffer);
				con.disconnect();
				return contentBuffer.toString();
			}
		} finally {
			// Closes the streams whether the method returned normally or threw.
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (ostream != null) {
				ostream.flush();
				ostream.close();
			}
		}
	}

	private boolean isExternalStorageAvail() {

		// Only the MEDIA_MOUNTED state counts, so storage mounted read-only or shared over USB is
		// treated as unavailable.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * @return the key
	 * */
	private long getKey() {
		// The string is the package name's hash, " and ", then KEY_EXTRA; its hashCode is made
		// non-negative with Math.abs, so the same package always gives the same key.
		String random = KEY_EXTRA;
		random = THIS_PACKAGE.hashCode() + " and " + random;
		return Math.abs(random.hashCode());

	}
}
