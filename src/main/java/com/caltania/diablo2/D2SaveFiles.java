package com.caltania.diablo2;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Backup, import and import journal of the save files. */
public abstract class D2SaveFiles {
	/**
	 * Fault injection counter read by countOperation. Any negative value turns it off. A value of
	 * n lets n counted steps pass and makes the next one throw.
	 */
	static int failAfter = -1;

	/** Backup of the save files in Downloads/D2Android/Sicherungen, returns null if none was written. */
	public static File exportBackup(File gameDir, String timestamp) throws IOException {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "D2Android/Sicherungen");
		File zip = new File(dir, timestampedName("Sicherung-" + timestamp));
		return zipSaves(gameDir, zip) > 0 ? zip : null;
	}

	/** Taken by tryAcquire until release. */
	private static boolean busy = false;
	/** Holds taken by holdIfIdle. Several at once are allowed. */
	private static int holdCount = 0;
	private static boolean cooldownActive = false;
	private static long lastReleaseNanos = 0L;
	static long cooldownMillis = 15000L;

	public static boolean tryAcquire() {
		synchronized (D2SaveFiles.class) {
			if (busy || holdCount > 0) return false;
			// nanoTime differences are immune to wall clock changes. The long multiplication turns
			// 15000 ms into 15,000,000,000 ns without int overflow.
			if (cooldownActive && System.nanoTime() - lastReleaseNanos < cooldownMillis * 1000000L) return false;
			busy = true;
			return true;
		}
	}

	/** Takes a hold that blocks tryAcquire, but only if tryAcquire holds nothing right now. */
	public static boolean holdIfIdle() {
		synchronized (D2SaveFiles.class) {
			// Holds ignore the cooldown and stack, so every holdIfIdle needs its own releaseHold
			// or startCooldown.
			if (busy) return false;
			holdCount++;
			return true;
		}
	}

	public static void releaseHold() {
		synchronized (D2SaveFiles.class) {
			if (holdCount > 0) holdCount--;
		}
	}

	/** Drops a hold and starts the cooldown during which tryAcquire fails. */
	public static synchronized void startCooldown() {
		if (holdCount > 0) holdCount--;
		cooldownActive = true;
		lastReleaseNanos = System.nanoTime();
	}

	public static synchronized void release() {
		busy = false;
	}

	public static synchronized boolean isBusy() {
		return busy;
	}

	/** D2s file, 16 byte header, little endian: the checksum covers the whole file with its own field set to zero. */
	public static boolean isValidSaveFile(File file) {
		long length = file != null ? file.length() : 0;
		// The 8 MiB cap also keeps the int cast below exact. A file whose length changes between
		// length() and the read fails the check at the end.
		if (length < 16 || length > 8388608) return false;
		byte[] data = new byte[(int)length];
		int read = 0;
		try (InputStream in = new FileInputStream(file)) {
			while (read < data.length) {
				int count = in.read(data, read, data.length - read);
				if (count <= 0) break;
				read += count;
			}
		} catch (IOException e) {
			return false;
		}
		if (read != data.length) return false;
		return checksumValid(data, read);
	}

	static boolean checksumValid(byte[] data, int length) {
		if (length < 16 || length > data.length) return false;
		// Each check is on a little endian int: the signature at offset 0, then the size field at
		// offset 8, which must equal the byte count.
		if (readIntLE(data, 0) != 0xAA55AA55) return false; // signature
		if (readIntLE(data, 8) != length) return false; // file size
		int sum = 0;
		for (int i = 0; i < length; i++) {
			// Bytes 12 to 15 hold the stored checksum and count as zero. Each step rotates sum
			// left by one bit and adds the byte, wrapping modulo 2^32. For bytes 1 then 2 the sum
			// goes 0 → 1 → (1 << 1) + 2 = 4.
			int b = (i >= 12 && i < 16) ? 0 : (data[i] & 0xFF);
			sum = ((sum << 1) | (sum >>> 31)) + b;
		}
		return sum == readIntLE(data, 12);
	}

	private static int readIntLE(byte[] data, int offset) {
		return (data[offset] & 0xFF)
			| (data[offset + 1] & 0xFF) << 8
			| (data[offset + 2] & 0xFF) << 16
			| (data[offset + 3] & 0xFF) << 24;
	}

	static boolean isSaveFileName(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		// Rejecting separators, "..", a leading dot and the empty name keeps every accepted name a
		// plain file inside one directory. Extensions match in any case, and ".ma0" to ".ma9" come
		// from the pattern.
		return !n.isEmpty() && !n.startsWith(".") && !n.contains("/") && !n.contains("\\") && !n.contains("..")
			&& (n.endsWith(".d2s") || n.endsWith(".d2x") || n.endsWith(".key") || n.endsWith(".map")
			|| n.endsWith(".sss") || n.endsWith(".d2l") || n.matches(".*\\.ma[0-9]"));
	}

	private static boolean containsIgnoreCase(Map<String, byte[]> entries, String name) {
		for (String key : entries.keySet()) {
			if (key.equalsIgnoreCase(name)) return true;
		}
		return false;
	}

	/** The "save" folder of the game directory, found in any letter case. */
	public static File findSaveDir(File gameDir) {
		File[] children = gameDir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory() && child.getName().equalsIgnoreCase("save")) return child;
			}
		}
		// If no such folder exists, the lowercase path is returned anyway, so it may not exist.
		return new File(gameDir, "save");
	}

	/** Newest .d2s directly in the directory, null if there is none. */
	public static File newestSaveFile(File dir) {
		File newest = null;
		File[] files = dir != null ? dir.listFiles() : null;
		if (files != null) {
			for (File file : files) {
				if (file.getName().toLowerCase(Locale.ROOT).endsWith(".d2s")
					&& (newest == null || file.lastModified() > newest.lastModified())) {
					newest = file;
				}
			}
		}
		return newest;
	}

	/** Timestamp of the newest .d2s directly in the directory, 0 if there is none at all. */
	public static long latestD2sModified(File root) {
		long newest = 0;
		File[] files = root != null ? root.listFiles() : null;
		if (files != null) {
			for (File file : files) {
				if (file.getName().toLowerCase(Locale.ROOT).endsWith(".d2s")) {
					newest = Math.max(newest, file.lastModified());
				}
			}
		}
		return newest;
	}

	/** Timestamp of the newest save file in the directory, 0 if there is none at all. */
	public static long latestSaveModified(File dir) {
		long newest = 0;
		File[] files = dir != null ? dir.listFiles() : null;
		if (files != null) {
			for (File file : files) {
				if (isSaveFileName(file.getName())) newest = Math.max(newest, file.lastModified());
			}
		}
		return newest;
	}

	public static final class SaveException extends IOException {
		public enum ErrorCode {
			UNREADABLE,
			CANNOT_CREATE,
			ZIP_TOO_LARGE,
			NO_CHARACTER,
			CANNOT_REPLACE,
			CANNOT_WRITE,
			FILE_TOO_LARGE,
			/** A previous import could not be completed. */
			IMPORT_UNFINISHED,
			BROKEN_ZIP,
		}

		public final ErrorCode type;
		public final String detail;

		SaveException(ErrorCode type, String detail) {
			super(detail == null ? type.name() : type.name() + ": " + detail);
			this.type = type;
			this.detail = detail;
		}
	}

	private static void copyLimited(InputStream in, OutputStream out, long limit) throws IOException {
		byte[] buffer = new byte[16384];
		long total = 0;
		int count;
		// The limit is checked before writing, so output never exceeds the limit. Bytes already
		// copied stay in out when it throws.
		while ((count = in.read(buffer)) > 0) {
			total += count;
			if (total > limit) throw new SaveException(SaveException.ErrorCode.FILE_TOO_LARGE, null);
			out.write(buffer, 0, count);
		}
	}

	public static int importZip(InputStream in, File gameDir) {
		try {
			// Entries are keyed by bare file name, so a later entry with the same name replaces
			// the earlier one's data. Its size still counts toward the total. Names differing only
			// in case stay separate.
			Map<String, byte[]> entries = new LinkedHashMap<>();
			boolean hasCharacter = false;
			long totalSize = 0;
			try (ZipInputStream zipIn = new ZipInputStream(in)) {
				ZipEntry entry;
				while ((entry = zipIn.getNextEntry()) != null) {
					if (entry.isDirectory()) continue;
					String name = entry.getName().replace('\\', '/');
					String justName = name.substring(name.lastIndexOf('/') + 1);
					// Only save file names are taken, nothing below a backup/ folder.
					if (!isSaveFileName(justName) || name.toLowerCase(Locale.ROOT).contains("backup/")) continue;
					ByteArrayOutputStream file = new ByteArrayOutputStream();
					// The limits are 8 MiB per file and 64 MiB across all taken entries, checked
					// while reading, before anything touches gameDir.
					copyLimited(zipIn, file, 8 * 1024 * 1024);
					totalSize += file.size();
					if (totalSize > 64 * 1024 * 1024) {
						throw new SaveException(SaveException.ErrorCode.ZIP_TOO_LARGE, null);
					}
					entries.put(justName, file.toByteArray());
					if (justName.toLowerCase(Locale.ROOT).endsWith(".d2s")) hasCharacter = true;
				}
			} catch (ZipException|EOFException|IllegalArgumentException e) {
				IOException formatError = new SaveException(SaveException.ErrorCode.BROKEN_ZIP, null);
				formatError.initCause(e);
				throw formatError;
			}
			if (!hasCharacter) {
				throw new SaveException(SaveException.ErrorCode.NO_CHARACTER, null);
			}
			if (!gameDir.isDirectory() && !gameDir.mkdirs()) {
				throw new SaveException(SaveException.ErrorCode.CANNOT_CREATE, gameDir.getPath());
			}
			synchronized (D2SaveFiles.class) {
				// Files a previous import has left behind must be handled, never overwritten.
				if (!recoverImport(gameDir)) {
					throw new SaveException(SaveException.ErrorCode.IMPORT_UNFINISHED, null);
				}
				applyImport(entries, gameDir);
				return entries.size();
			}
		} catch (IOException e) {
			// No throws clause here: the IOException reaches the caller unchanged.
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the checked exception leaves importZip as it is.
		// The return type only lets callers write "throw".
		throw (T) thrown;
	}

	/** Fault injection: while failAfter is not negative, the step after that many steps throws LimitReachedError. */
	private static void countOperation() {
		if (failAfter >= 0) {
			failAfter--;
			// With failAfter 2, the first two counted steps pass and the third throws.
			if (failAfter < 0) throw new LimitReachedError();
		}
	}

	/** Writes the entries as .d2android-new files, moves aside what they replace and moves them in under a journal. */
	private static void applyImport(Map<String, byte[]> entries, File gameDir) throws IOException {
		File journalFile = new File(gameDir, ".d2android-import");
		List<String> oldNames = new ArrayList<>();
		List<String> newNames = new ArrayList<>();
		boolean journalWritten = false;
		boolean movedBack = true;
		try {
			// Every new file is written completely before any existing one is moved.
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				File tmp = new File(gameDir, e.getKey() + ".d2android-new");
				try (OutputStream out = new FileOutputStream(tmp)) {
					countOperation();
					out.write(e.getValue());
				}
				countOperation();
			}
			// Move aside every file an entry replaces and every other file of an imported character.
			File[] existing = gameDir.listFiles();
			if (existing != null) {
				Arrays.sort(existing);
				for (File file : existing) {
					String name = file.getName();
					int dot = name.lastIndexOf('.');
					if (!file.isFile() || !isSaveFileName(name) || dot <= 0) continue;
					// Importing Hero.d2s also moves aside Hero.key, Hero.ma0 and the like, even
					// when the zip does not contain them, so no files from the old character stay
					// mixed with the new one. Matching ignores case.
					if (containsIgnoreCase(entries, name) || containsIgnoreCase(entries, name.substring(0, dot) + ".d2s")) {
						File old = new File(gameDir, name + ".d2android-old");
						// An existing .d2android-old file is never overwritten. It may be the only
						// copy of an earlier save.
						if (old.exists() || !file.renameTo(old)) {
							throw new SaveException(SaveException.ErrorCode.CANNOT_REPLACE, name);
						}
						countOperation();
						oldNames.add(name);
					}
				}
			}
			// From here on recoverImport completes the import from the journal.
			writeJournal(journalFile, entries.keySet(), oldNames);
			journalWritten = true;
			for (String name : entries.keySet()) {
				File target = new File(gameDir, name);
				// Every replaced file was moved aside above, so an existing target means it
				// reappeared or differs only in case. Renaming onto it is refused.
				if (target.exists()) {
					throw new SaveException(SaveException.ErrorCode.CANNOT_REPLACE, name);
				}
				if (!new File(gameDir, name + ".d2android-new").renameTo(target)) {
					throw new SaveException(SaveException.ErrorCode.CANNOT_WRITE, name);
				}
				countOperation();
				newNames.add(name);
			}
		} catch (IOException|RuntimeException e) {
			// Move the new files back; without the journal recoverImport then restores the old ones.
			for (int i = newNames.size() - 1; i >= 0 && movedBack; i--) {
				movedBack = new File(gameDir, newNames.get(i)).renameTo(new File(gameDir, newNames.get(i) + ".d2android-new"));
				if (movedBack) countOperation();
			}
			// The journal is deleted only if every new file went back. Otherwise it stays, and
			// recoverImport finishes the import forwards instead of restoring the old files.
			if (movedBack && journalWritten && journalFile.delete()) countOperation();
			recoverImport(gameDir);
			throw e;
		}
		// Everything is in place, the leftovers are now old files.
		recoverImport(gameDir);
	}

	/** Reads the names of the new files, then those of the files moved aside. */
	private static void readJournal(File journalFile, List<String> newNames, List<String> oldNames) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(journalFile))) {
			// The journal format is an int count followed by that many modified-UTF names, once
			// for new names and once for old names. A truncated file throws EOFException.
			for (int count = in.readInt(); count > 0; count--) newNames.add(in.readUTF());
			for (int count = in.readInt(); count > 0; count--) oldNames.add(in.readUTF());
		}
		// Only save file names are accepted.
		for (String name : newNames) if (!isSaveFileName(name)) throw new IOException("not a save file: " + name);
		for (String name : oldNames) if (!isSaveFileName(name)) throw new IOException("not a save file: " + name);
	}

	/** Completes an import recorded in the journal and clears leftovers; false if something could not be done. */
	public static synchronized boolean recoverImport(File gameDir) {
		// New files are moved in first, then the old files are deleted, and the journal is deleted
		// last. Steps already done are skipped, so a run interrupted at any point can simply be
		// repeated.
		File journalFile = new File(gameDir, ".d2android-import");
		if (journalFile.isFile()) {
			List<String> newNames = new ArrayList<>();
			List<String> oldNames = new ArrayList<>();
			try {
				readJournal(journalFile, newNames, oldNames);
			} catch (IOException e) {
				// The files are left as they are.
				Log.w("D2Saves", "unreadable import journal " + journalFile, e);
				return false;
			}
			// A file that reappeared meanwhile is replaced by the imported one.
			for (String name : newNames) {
				File inprogress = new File(gameDir, name + ".d2android-new");
				File target = new File(gameDir, name);
				if (!inprogress.isFile()) continue;
				if (target.exists()) Log.w("D2Saves", "import: " + name + " came back during the import, replaced");
				if (!inprogress.renameTo(target)) return false;
				countOperation();
			}
			for (String name : oldNames) {
				File leftover = new File(gameDir, name + ".d2android-old");
				if (!leftover.isFile()) continue;
				if (!leftover.delete()) return false;
				countOperation();
			}
			if (!journalFile.delete()) return false;
			countOperation();
		}
		// Leftovers without a journal: unfinished new files are deleted, files moved aside come back unless their name is taken.
		File[] debris = gameDir.listFiles();
		boolean complete = true;
		// An unlistable directory counts as complete.
		if (debris == null) return true;
		for (File file : debris) {
			String name = file.getName();
			if (!file.isFile()) continue;
			// This also removes a journal temp file that never got renamed into place.
			if (name.equals(".d2android-import.d2android-new") || (name.endsWith(".d2android-new") && isSaveFileName(stripSuffix(name, ".d2android-new")))) {
				if (!file.delete()) complete = false; else countOperation();
			} else if (name.endsWith(".d2android-old") && isSaveFileName(stripSuffix(name, ".d2android-old"))) {
				File target = new File(gameDir, stripSuffix(name, ".d2android-old"));
				// A file moved aside is kept, not counted as a failure, when its name is taken
				// again. Restoring it would overwrite the present file.
				if (target.exists()) {
					Log.w("D2Saves", "import: kept " + name + ", " + target.getName() + " exists as well");
				} else if (!file.renameTo(target)) complete = false; else countOperation();
			}
		}
		return complete;
	}

	private static String stripSuffix(String name, String suffix) {
		return name.substring(0, name.length() - suffix.length());
	}

	/** Writes the journal to a temporary file that is then renamed into place. */
	private static void writeJournal(File journalFile, Collection<String> newNames, List<String> oldNames) throws IOException {
		File tmp = new File(journalFile.getPath() + ".d2android-new");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
			countOperation();
			out.writeInt(newNames.size());
			for (String name : newNames) out.writeUTF(name);
			out.writeInt(oldNames.size());
			for (String name : oldNames) out.writeUTF(name);
		}
		countOperation();
		// The journal appears under its final name only after it is fully written. A leftover temp
		// file is deleted as debris by recoverImport.
		if (!tmp.renameTo(journalFile)) {
			throw new SaveException(SaveException.ErrorCode.CANNOT_WRITE, ".d2android-import");
		}
		countOperation();
	}

	public static synchronized int zipSaves(File gameDir, File zipFile) throws IOException {
		// Pending import state is settled before listing, so the backup never mixes old and
		// half-imported files.
		if (!recoverImport(gameDir)) {
			throw new SaveException(SaveException.ErrorCode.IMPORT_UNFINISHED, null);
		}
		File[] files = gameDir.listFiles();
		if (files == null) return 0;
		Arrays.sort(files);
		File parent = zipFile.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new SaveException(SaveException.ErrorCode.CANNOT_CREATE, parent.getPath());
		}
		int count = 0;
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : files) {
				if (!file.isFile() || !isSaveFileName(file.getName())) continue;
				ZipEntry entry = new ZipEntry(file.getName());
				entry.setTime(file.lastModified());
				out.putNextEntry(entry);
				try (InputStream in = new FileInputStream(file)) {
					// A file over 8 MiB throws, and the partially written zip is deleted.
					copyLimited(in, out, 8 * 1024 * 1024);
				}
				out.closeEntry();
				count++;
			}
		} catch (IOException e) {
			if (!zipFile.delete()) zipFile.deleteOnExit();
			throw e;
		}
		// An archive with no entries is removed. If deletion fails, it is scheduled for removal
		// when the VM exits.
		if (count == 0 && !zipFile.delete()) {
			zipFile.deleteOnExit();
		}
		return count;
	}

	public static String timestampedName(String timestamp) {
		// The name has one-second resolution, so two calls in the same second give the same name.
		return timestamp + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".zip";
	}

	/** An Error, so that the catch in applyImport does not handle it. */
	static final class LimitReachedError extends Error {}
}
