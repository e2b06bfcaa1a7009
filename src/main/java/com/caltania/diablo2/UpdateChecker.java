package com.caltania.diablo2;

import android.content.Context;
import android.content.SharedPreferences;

import app.archive.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Checks the newest GitHub release. */
public abstract class UpdateChecker {
	private static final String API = "https://api.github.com/repos/example-dev/D2Android-Releases/releases/latest";
	private static final String PREFS_NAME = "d2_updates";
	/** Setting in the "d2_updates" preferences that points the check at another server; API by default. */
	static final String KEY_RELEASES_URL = "releasesUrl";

	/** Does network I/O and must run off the UI thread. null on any failure. */
	private static UpdateUtils.ReleaseInfo fetchLatestRelease(String api) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(api).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestProperty("Accept", "application/vnd.github+json");
			// Any status other than 200 counts as no release.
			if (connection.getResponseCode() != 200) return null;
			// reading stops once about 512 KiB are collected
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8 << 10];
				// The size is tested before each write, so the body can exceed 512 KiB by at most
				// one 8 KiB buffer. Cut-off JSON then fails to parse and gives null.
				for (int read; (read = in.read(buffer)) > 0 && body.size() < (512 << 10); )
					body.write(buffer, 0, read);
			}
			return UpdateUtils.parseRelease(new String(body.toByteArray(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/** versionCode from packageInfo. 0 when this information is not there. */
	static long getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** Fetches the latest release and stores it. */
	private static void checkForUpdate(Context context) {
		UpdateUtils.ReleaseInfo release = fetchLatestRelease(getPrefs(context).getString(KEY_RELEASES_URL, API));
		DebugLog.log("update check: " + (release == null ? "nothing" : release.tag));
		// A failed check keeps the release stored earlier.
		if (release != null) savePendingUpdate(context, release);
	}

	/** "Later" hides the release until a newer one appears. */
	public static void markLater(Context context, UpdateUtils.ReleaseInfo release) {
		// Hidden by tag only: a release with any other tag is shown again.
		getPrefs(context).edit().putString("later", release.tag).apply();
	}

	/** True once after an update: the stored versionCode is older than the installed one. */
	public static boolean isJustUpdated(Context context) {
		long current = getVersionCode(context);
		long seen = getPrefs(context).getLong("seenVersionCode", 0);
		// Writes only on a change, so the next call returns false.
		if (seen != current) getPrefs(context).edit().putLong("seenVersionCode", current).apply();
		// A stored 0 means a first run, which is not treated as an update.
		return seen > 0 && seen < current;
	}

	/** The update is only displayed when it is newer than the installed version.
	 * After installing it, the stored release is no longer newer and is not shown anymore.
	 */
	public static UpdateUtils.ReleaseInfo getPendingUpdate(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String tag = prefs.getString("tag", null);
		if (tag == null || tag.equals(prefs.getString("later", null))) return null;
		if (!LaunchSettings.isUpdateCheck(context)) return null;
		UpdateUtils.ReleaseInfo release = new UpdateUtils.ReleaseInfo(tag, prefs.getString("url", null),
			prefs.getString("body", ""));
		// A null version name, or one without digits, means nothing is offered.
		return UpdateUtils.isNewerThan(release, getVersionName(context)) ? release : null;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Starts a check on a background thread when update checks are enabled and one is due. */
	public static void maybeCheckInBackground(Context context) {
		// The background thread keeps only the application context, never the passed one.
		Context appContext = context.getApplicationContext();
		if (!LaunchSettings.isUpdateCheck(appContext)) return;
		long now = System.currentTimeMillis();
		if (!UpdateUtils.isCheckDue(getPrefs(appContext).getLong("lastCheck", 0), now)) return;
		// The time is stored before the thread starts, so a failed check also waits a day, and
		// repeated calls start no second thread.
		getPrefs(appContext).edit().putLong("lastCheck", now).apply();
		new Thread(() -> checkForUpdate(appContext), "update check").start();
	}

	/** Stores the release for getPendingUpdate. */
	private static void savePendingUpdate(Context context, UpdateUtils.ReleaseInfo release) {
		getPrefs(context).edit().putString("tag", release.tag).putString("url", release.url)
			.putString("body", release.body).apply();
	}
}
