package com.caltania.diablo2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers for release checks: version parsing and comparison, the daily check
 * rule and release-note shortening.
 */
public abstract class UpdateUtils {
	public static final class ReleaseInfo {
		public final String tag;
		public final String version;
		public final String url;
		public final String body;

		public ReleaseInfo(String tag, String releaseUrl, String body) {
			this.tag = tag;
			// Only one leading "v" or "V" is removed, so "v1.2.3" gives version "1.2.3". The tag
			// itself stays unchanged because it is the key for the "later" choice.
			this.version = tag.startsWith("v") || tag.startsWith("V") ? tag.substring(1) : tag;

			// A null url, or any url outside the releases page, falls back to the releases page
			// itself.
			this.url = releaseUrl != null && releaseUrl.startsWith("https://github.com/example-dev/D2Android-Releases/releases")
				? releaseUrl
				: "https://github.com/example-dev/D2Android-Releases/releases";

			this.body = body == null ? "" : body;
		}
	}

	/** A check is done at most once per day, and again right after a clock change. */
	public static boolean isCheckDue(long lastCheckMillis, long nowMillis) {
		// A last check of 0 or less means no check yet. A now earlier than the last check means
		// the clock went back. 24 * 60 * 60 * 1000 = 86,400,000 ms.
		return lastCheckMillis <= 0 || nowMillis < lastCheckMillis || nowMillis - lastCheckMillis >= 24 * 60 * 60 * 1000L;
	}

	/** The installed version must contain a number; otherwise nothing is offered. */
	public static boolean isNewerThan(ReleaseInfo latest, String current) {
		// Without this test, a current version with no digits would compare as all zeros, and
		// every release would look newer.
		return latest != null && current != null && !parseVersionNumbers(current).isEmpty()
			&& compareVersions(latest.version, current) > 0;
	}

	/** Compares number by number; missing numbers count as 0. 0 when both are equal. */
	static int compareVersions(String a, String b) {
		List<Long> partsA = parseVersionNumbers(a);
		List<Long> partsB = parseVersionNumbers(b);
		// Groups are compared as numbers, so "1.10" is newer than "1.9", and "1.2" equals "1.2.0".
		for (int i = 0; i < Math.max(partsA.size(), partsB.size()); i++) {
			long numA = i < partsA.size() ? partsA.get(i) : 0;
			long numB = i < partsB.size() ? partsB.get(i) : 0;
			if (numA != numB) return numA < numB ? -1 : +1;
		}
		return 0;
	}

	/** Every group of digits becomes one number ("v1.2.2" -> 1, 2, 2). Empty for no digits or a too large number. */
	static List<Long> parseVersionNumbers(String version) {
		List<Long> numbers = new ArrayList<>();
		// -1 means the loop is not inside a group of digits.
		long number = -1;
		for (int i = 0; i < version.length(); i++) {
			char ch = version.charAt(i);
			if (ch >= '0' && ch <= '9') {
				if (number < 0) number = 0;
				number = number * 10 + (ch - '0');
			} else if (number >= 0) {
				numbers.add(number);
				number = -1;
			}
			// a number this large is no version; this also rules out an overflow
			if (number > 1_000_000_000L) return new ArrayList<>();
		}
		// A version that ends in digits still adds its last group here.
		if (number >= 0) numbers.add(number);
		return numbers;
	}

	/** null for invalid JSON, drafts, prereleases and tags without a version number. */
	public static ReleaseInfo parseRelease(String json) {
		try {
			JSONObject object = new JSONObject(json);
			String tag = optStringOrEmpty(object, "tag_name").trim();
			if (tag.isEmpty() || object.optBoolean("draft", false) || object.optBoolean("prerelease", false)) return null;

			// the tag must contain a version number (see isNewerThan)
			if (parseVersionNumbers(tag).isEmpty()) return null;
			// An absent or null html_url reaches ReleaseInfo as null and so falls back to the
			// releases page.
			return new ReleaseInfo(tag, object.isNull("html_url") ? null : object.optString("html_url", null),
				optStringOrEmpty(object, "body"));
		} catch (JSONException e) {
			return null;
		}
	}

	/** Empty lines and lines starting an HTML comment are dropped, "- " and "* " bullets become "\u2022 ".
	 * At most maxLines lines of text, then an ellipsis.
	 */
	public static String truncateNotes(String body, int maxLines) {
		StringBuilder text = new StringBuilder();
		int lines = 0;
		// body must not be null; both CRLF and LF line ends are split.
		for (String rawLine : body.split("\r?\n")) {
			String line = rawLine.trim();
			if (line.isEmpty() || line.startsWith("<!--")) continue;
			// This test comes before the append, so the ellipsis appears only when another
			// non-empty line follows the last one kept.
			if (lines == maxLines) {
				text.append("\n…");
				break;
			}
			if (text.length() > 0) text.append('\n');
			if (line.startsWith("- ") || line.startsWith("* ")) line = "\u2022 " + line.substring(2);
			text.append(line);
			lines++;
		}
		return text.toString();
	}

	private static String optStringOrEmpty(JSONObject object, String key) {
		// isNull also catches a key holding JSON null, so an absent key and a null key both give
		// "".
		return object.isNull(key) ? "" : object.optString(key, "");
	}
}
