package com.caltania.diablo2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ChecksumDownloader {
	public static final String PATCH_URL = "http://ftp.blizzard.com/pub/diablo2exp/patches/PC/LODPatch_113d.exe";
	public static final String PATCH_SHA256 = "918fa5141a4a98f826b1f1f5ea69bf6e20208162d67748baceceaff96e49ae30";
	public static final String PATCH_NAME = "LODPatch_113d.exe";

	/**
	 * 32 << 20 = 33,554,432 bytes, the same upper bound verifyMzHeader uses.
	 */
	private static final long MAX_SIZE = 32L << 20;

	/** The file is renamed only after the check — a partial download never overwrites an existing file. */
	public static void downloadFile(String url, File destination) throws IOException {
		downloadFile(url, destination, Diablo2Installs.DOWNLOAD_BASE);
	}

	/** As above, with the trusted host taken from the download base (the installer's setting). */
	public static void downloadFile(String url, File destination, String trustedBase) throws IOException {
		URL parsedUrl = new URL(url);
		URL trusted = new URL(trustedBase);
		// Only the base's protocol on exactly its host and port is accepted, checked before any
		// connection is opened.
		if (!trusted.getProtocol().equals(parsedUrl.getProtocol()) || !trusted.getHost().equals(parsedUrl.getHost())
				|| trusted.getPort() != parsedUrl.getPort())
			throw new VerificationException("not from " + trustedBase);

		// The ".part" file lies beside the destination, so the final rename stays in one
		// directory.
		File temporaryFile = new File(destination.getPath() + ".part");
		HttpURLConnection connection = (HttpURLConnection)parsedUrl.openConnection();
		connection.setInstanceFollowRedirects(false); // redirects could leave the trusted domain
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(30000);
		try {
			int httpCode = connection.getResponseCode();
			// Every code other than 200 fails, redirect codes too, because redirects are not
			// followed.
			if (httpCode != 200) throw new VerificationException("HTTP " + httpCode);
			File directory = destination.getParentFile();
			if (directory != null && !directory.isDirectory() && !directory.mkdirs())
				throw new IOException("cannot create " + directory);
			try (InputStream in = connection.getInputStream();
			     OutputStream out = new FileOutputStream(temporaryFile)) {
				copyLimited(in, out, MAX_SIZE);
			}
		} finally {
			connection.disconnect();
		}

		try {
			// On failure the ".part" file is removed and the same exception is passed on.
			verifyMzHeader(temporaryFile);
		} catch (IOException e) {
			//noinspection ResultOfMethodCallIgnored
			temporaryFile.delete();
			throw e;
		}
		// The old file is deleted first because File.renameTo may not replace an existing file on
		// every platform.
		if (destination.exists() && !destination.delete())
			throw new IOException("cannot replace " + destination);
		if (!temporaryFile.renameTo(destination))
			throw new IOException("cannot rename " + temporaryFile);
	}

	/** Downloads the 1.13d patch and rejects it unless its SHA-256 matches.
	 * An existing file with the same checksum is kept.
	 */
	public static void downloadPatch(File destination) throws IOException {
		downloadPatch(destination, PATCH_URL);
	}

	/** As above, from the given address (the installer's setting); the checksum pin stays. */
	public static void downloadPatch(File destination, String url) throws IOException {
		// Hashes the whole existing file; only an exact match skips the download.
		if (destination.isFile() && PATCH_SHA256.equals(sha256Hex(destination))) return;

		File temporaryFile = new File(destination.getPath() + ".part");
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false); // redirects could leave the trusted domain
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(30000);
		try {
			int httpCode = connection.getResponseCode();
			if (httpCode != 200) throw new VerificationException("HTTP " + httpCode);
			File directory = destination.getParentFile();
			if (directory != null && !directory.isDirectory() && !directory.mkdirs())
				throw new IOException("cannot create " + directory);
			try (InputStream in = connection.getInputStream();
			     OutputStream out = new FileOutputStream(temporaryFile)) {
				copyLimited(in, out, MAX_SIZE);
			}
		} finally {
			connection.disconnect();
		}

		if (!PATCH_SHA256.equals(sha256Hex(temporaryFile))) {
			//noinspection ResultOfMethodCallIgnored
			temporaryFile.delete();
			throw new VerificationException("checksum differs: " + PATCH_NAME);
		}
		if (destination.exists() && !destination.delete())
			throw new IOException("cannot replace " + destination);
		if (!temporaryFile.renameTo(destination))
			throw new IOException("cannot rename " + temporaryFile);
	}

	private static void copyLimited(InputStream in, OutputStream out, long maxBytes) throws IOException {
		byte[] buffer = new byte[65536];
		long copied = 0;
		for (int read; (read = in.read(buffer)) > 0; ) {
			copied += read;
			// The limit is tested before writing, so no more than maxBytes ever reach the output.
			if (copied > maxBytes) throw new VerificationException("larger than " + maxBytes + " bytes");
			out.write(buffer, 0, read);
		}
	}

	/** At least 512 KiB, at most 32 MiB and with an "MZ" signature. */
	public static void verifyMzHeader(File file) throws IOException {
		long size = file.length();
		// 512 << 10 = 524,288 bytes; 32 << 20 = 33,554,432 bytes.
		if (size < (512 << 10) || size > (32 << 20))
			throw new VerificationException("implausible size " + size);
		try (InputStream in = new FileInputStream(file)) {
			// read() gives -1 at end of file, so a file too short to hold "MZ" fails here.
			if (in.read() != 'M' || in.read() != 'Z')
				throw new VerificationException("no MZ header");
		}
	}

	/** Looks for name in root first, then in its subdirectories down to maxDepth levels. */
	public static File findFile(File root, String name, int maxDepth, String preferredExtension) {
		File direct = new File(root, name);
		if (direct.isFile()) return direct;
		// A depth of 0 searches root only; verifyDirectory passes 2, meaning root plus two levels
		// below.
		if (maxDepth == 0) return null;
		File[] subDirectories = root.listFiles(File::isDirectory);
		// listFiles gives null when root is not a readable directory.
		if (subDirectories == null) return null;
		// deterministic order, directories ending with the preferred extension first
		Arrays.sort(subDirectories, (a, b) -> {
			boolean aFirst = preferredExtension != null && a.getName().endsWith(preferredExtension);
			boolean bFirst = preferredExtension != null && b.getName().endsWith(preferredExtension);
			// Within the preferred and the other directories, names sort in plain String order.
			return aFirst == bFirst ? a.getName().compareTo(b.getName()) : aFirst ? -1 : 1;
		});
		for (File subDirectory : subDirectories) {
			File found = findFile(subDirectory, name, maxDepth - 1, preferredExtension);
			if (found != null) return found;
		}
		return null;
	}

	/** The format has the checksum in front: "&lt;64 hex signs&gt;  &lt;relative file path&gt;". */
	public static Map<String, String> parseChecksums(String content) {
		Map<String, String> sha256ByPath = new LinkedHashMap<>();
		for (String line : content.split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			// The line must be exactly 64 signs and then two spaces, so the path starts at index
			// 66. The hex signs are not checked. A repeated path keeps its first position but
			// takes the last checksum.
			if (line.indexOf("  ") != 64)
				throw new IllegalArgumentException("bad checksum line: " + line);
			// Lower case matches the output of sha256Hex.
			sha256ByPath.put(line.substring(66), line.substring(0, 64).toLowerCase(Locale.ROOT));
		}
		return sha256ByPath;
	}

	public static String sha256Hex(File file) throws IOException {
		MessageDigest sha256;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		byte[] buffer = new byte[65536];
		try (InputStream in = new FileInputStream(file)) {
			for (int read; (read = in.read(buffer)) > 0; ) sha256.update(buffer, 0, read);
		}
		StringBuilder result = new StringBuilder(64);
		// %02x on a byte prints the unsigned value, so the 32 bytes give 64 lowercase hex signs.
		for (byte b : sha256.digest()) result.append(String.format(Locale.ROOT, "%02x", b));
		return result.toString();
	}

	public static class VerificationException extends IOException {
		public VerificationException(String message) {
			super(message);
		}
	}

	/** Every checksum entry below subdirectory must be found and match; no entry at all is an error too. */
	public static void verifyDirectory(File directory, Map<String, String> checksumByPath,
	                                   String subdirectory, String preferredExtension) throws IOException {
		// The prefix is removed before the search, so listed files may lie up to two levels below
		// directory.
		String prefix = subdirectory + "/";
		int checked = 0;
		for (Map.Entry<String, String> entry : checksumByPath.entrySet()) {
			if (!entry.getKey().startsWith(prefix)) continue;
			File file = findFile(directory, entry.getKey().substring(prefix.length()), 2, preferredExtension);
			if (file == null) throw new VerificationException("missing " + entry.getKey());
			if (!sha256Hex(file).equals(entry.getValue()))
				throw new VerificationException("checksum differs: " + entry.getKey());
			checked++;
		}
		// Without this test, a subdirectory with no entries would pass with nothing checked.
		if (checked == 0) throw new VerificationException("no checksums for " + subdirectory);
	}
}
