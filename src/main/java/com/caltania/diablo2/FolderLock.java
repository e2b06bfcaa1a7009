package com.caltania.diablo2;

import app.archive.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Per-folder lock: an OS file lock on {@code .d2android-lock} in the save
 * folder plus a {@code beat=<now>} line that a daemon rewrites every 20 s.
 * A foreign holder counts as live while it holds the OS lock or its beat is
 * at most 90 s old. Acquisitions of one folder within this process share a
 * single lock through a reference count.
 */
abstract class FolderLock {

    /**
     * In a status, "held" means someone else holds the folder. unlocked is the success result,
     * including a shared re-acquire.
     */
    static final LockStatus unlocked = new LockStatus(false, false, null, 0);
    static final LockStatus unusable = new LockStatus(false, false, null, 0, true);

    static final class LockStatus {
        final boolean held;
        final boolean osLocked;
        final boolean beatHeld;
        final String holder;
        final long since;
        /** Set only on {@link #unusable}: the lock file could not be used at all,
         * which is not a conflict with another holder. */
        final boolean beatOnly;

        LockStatus(boolean osLocked, boolean beatHeld, String holder, long since) {
            this(osLocked, beatHeld, holder, since, false);
        }

        private LockStatus(boolean osLocked, boolean beatHeld, String holder, long since, boolean beatOnly) {
            // A holder counts if either the OS lock is taken elsewhere or a foreign beat is fresh.
            this.held = osLocked || beatHeld;
            this.osLocked = osLocked;
            this.beatHeld = beatHeld;
            this.holder = holder;
            this.since = since;
            this.beatOnly = beatOnly && !held;
        }

        String describe() {
            return osLocked && beatHeld ? "os+beat" : osLocked ? "os" : beatHeld ? "beat" : "none";
        }
    }

    static final class LockInfo {
        final String packageName;
        final String label;
        final long since;
        final long beat;

        LockInfo(String packageName, String label, long since, long beat) {
            this.packageName = packageName;
            this.label = label;
            this.since = since;
            this.beat = beat;
        }
    }

    /** A lock this process holds on one folder's lock file, plus its heartbeat task. */
    private static final class HeldLock {
        final File file;
        final RandomAccessFile channel;
        final FileLock lock;
        Runnable heartbeatTask;
        final LockInfo info;
        // acquisitions of this folder that still hold it
        int refCount = 1;

        HeldLock(File file, RandomAccessFile channel, FileLock lock, LockInfo info) {
            this.file = file;
            this.channel = channel;
            this.lock = lock;
            this.info = info;
        }
    }

    /** Lock file path -> held lock; a second acquire of the same folder shares it. */
    private static final Map<String, HeldLock> openLocks = new HashMap<>();
    private static ScheduledExecutorService heartbeatExecutor;

    /** Locks the folder unless another live holder has it. Where no OS lock
     * can be taken, the heartbeat alone marks this process as holder. */
    static synchronized LockStatus acquire(String myPackage, String label, File folder, String name) {
        File lockFile = lockFileFor(folder);
        // No lock file is reported as unusable, not as a conflict.
        if (lockFile == null) return unusable;
        HeldLock reused = openLocks.get(lockFile.getPath());
        // A re-acquire only bumps the count, with no file I/O and the first caller's label kept.
        // Each unlocked result needs a matching unlock.
        if (reused != null) {
            reused.refCount++;
            return unlocked;
        }
        RandomAccessFile channel;
        try {
            channel = new RandomAccessFile(lockFile, "rw");
        } catch (IOException | RuntimeException e) {
            // The file cannot be opened for writing, so a read-only probe tells a live foreign
            // holder apart from an unusable file.
            LockStatus conflict = peek(lockFile, myPackage, System.currentTimeMillis());
            DebugLog.log("folder lock: " + name + ", file not writable (" + e + "): "
                    + (conflict.held ? "refused, held by " + conflict.holder + " (" + conflict.describe() + ")"
                    : "unusable"));
            return conflict;
        }
        FileLock lock = null;
        boolean osLockedElsewhere = false;
        try {
            try {
                lock = channel.getChannel().tryLock();
                // null: another process holds the OS lock
                osLockedElsewhere = lock == null;
            } catch (IOException | OverlappingFileLockException | UnsupportedOperationException e) {
                DebugLog.log("folder lock: os lock not supported here, heartbeat only (" + e + ")");
            }
            // The previous holder's info is read before anything is written, so its beat can be
            // judged.
            String text = readText(channel);
            LockInfo info = parse(text);
            // Info written by this same package never counts as a conflict, so a stale file it
            // left behind is overwritten.
            LockStatus conflict = evaluate(info, System.currentTimeMillis(), myPackage, osLockedElsewhere);
            if (conflict.held) {
                DebugLog.log("folder lock: " + name + " refused, held by " + conflict.holder
                        + " (" + conflict.describe() + ")");
                // On refusal the OS lock and channel are given up, so nothing stays open on a
                // folder that was not won.
                if (lock != null) lock.release();
                channel.close();
                return conflict;
            }
            long now = System.currentTimeMillis();
            LockInfo mine = new LockInfo(myPackage, label, now, now);
            // The info is written before the lock is registered. If the write throws, nothing is
            // recorded and the catch below closes the channel.
            writeInfo(channel, mine);
            HeldLock held = new HeldLock(lockFile, channel, lock, mine);
            openLocks.put(lockFile.getPath(), held);
            scheduleHeartbeat(held);
            DebugLog.log("folder lock: held for " + name + " (os lock " + (lock != null ? "ok" : "not held") + ")");
            return unlocked;
        } catch (IOException | RuntimeException e) {
            DebugLog.log("folder lock: " + name + " without a lock, unusable (" + e + ")");
            try {
                if (lock != null) lock.release();
                channel.close();
            } catch (IOException ignored) {}
            return unusable;
        }
    }

    static String format(LockInfo info) {
        // Line breaks in the label are flattened so parse reads it back as one line.
        return "package=" + info.packageName + "\n"
                + "label=" + info.label.replace('\n', ' ').replace('\r', ' ') + "\n"
                + "since=" + info.since + "\n"
                + "beat=" + info.beat + "\n";
    }

    static LockInfo parse(String text) {
        if (text == null) return null;
        String packageName = null;
        String label = "";
        long since = 0;
        long beat = -1;
        // Lines without '=' or with an empty key are skipped, as are unknown keys. A repeated key
        // keeps its last value, and one bad number rejects the whole file.
        for (String line : text.split("\n")) {
            int i = line.indexOf('=');
            if (i <= 0) continue;
            String k = line.substring(0, i);
            String v = line.substring(i + 1).trim();
            try {
                switch (k) {
                    case "package": packageName = v; break;
                    case "label": label = v; break;
                    case "since": since = Long.parseLong(v); break;
                    case "beat": beat = Long.parseLong(v); break;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // A missing package or beat yields null, which evaluate treats as no holder.
        if (packageName == null || packageName.isEmpty() || beat < 0) return null;
        return new LockInfo(packageName, label, since, beat);
    }

    /** A foreign beat counts as live for 90 s. */
    static LockStatus evaluate(LockInfo info, long now, String myPackage, boolean osLocked) {
        boolean peer = info != null && !info.packageName.equals(myPackage);
        // The absolute difference lets a beat slightly ahead of this clock count as fresh. For
        // example, now 100000 with beat 5000 gives 95000 > 90000, which is stale.
        boolean beatHeld = peer && Math.abs(now - info.beat) <= 90_000L;
        return new LockStatus(
                osLocked,
                beatHeld,
                peer ? info.label : null,
                peer ? info.since : 0);
    }

    /** Non-locking probe of a lock file: the foreign holder when its beat is
     * fresh, otherwise {@link #unusable}. */
    static LockStatus peek(File file, String myPackage, long now) {
        try {
            String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            LockStatus st = evaluate(parse(text), now, myPackage, false);
            // A probe never returns unlocked, so a failed open never lets the caller proceed as
            // holder.
            return st.held ? st : unusable;
        } catch (IOException | RuntimeException fileErr) {
            return unusable;
        }
    }

    // Drops the folder's entry, truncates the lock file and releases the OS lock;
    // the heartbeat stops rescheduling once the entry is gone.
    private static void release(HeldLock held) {
        // The entry is removed first, so the heartbeat stops even if the file operations below
        // fail.
        openLocks.remove(held.file.getPath());
        try {
            // An emptied file parses to null, which other processes read as no holder.
            held.channel.getChannel().truncate(0);
            if (held.lock != null) held.lock.release();
            held.channel.close();
            DebugLog.log("folder lock: released");
        } catch (IOException e) {
            DebugLog.log("folder lock: release failed (" + e + "), stale in 90 s");
        }
    }

    // Drops one reference; the last one releases the lock.
    static synchronized void unlock(File folder) {
        // Only named, not made: a folder removed meanwhile (a mod) is not made again.
        if (folder == null) return;
        File file = new File(D2SaveFiles.findSaveDir(folder), ".d2android-lock");
        HeldLock held = openLocks.get(file.getPath());
        // Unknown folders and remaining references are a no-op.
        if (held == null || --held.refCount > 0) return;
        release(held);
    }

    // Releases every lock this process holds, whatever its reference count.
    static synchronized void releaseAll() {
        // The values are copied because release removes entries from the map during the loop.
        for (HeldLock held : new ArrayList<>(openLocks.values())) release(held);
    }

    // Rewrites the beat every 20 s on a daemon thread.
    private static void scheduleHeartbeat(HeldLock held) {
        if (heartbeatExecutor == null) {
            // The executor is created lazily, and its one thread serves every held lock.
            heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> newDaemonThread(r));
        }
        held.heartbeatTask = () -> heartbeat(held);
        // This is a one-shot task; heartbeat re-arms it itself.
        heartbeatExecutor.schedule(held.heartbeatTask, 20_000, TimeUnit.MILLISECONDS);
    }

    private static void heartbeat(HeldLock held) {
        synchronized (FolderLock.class) {
            // Released meanwhile: the file is no longer ours to write.
            if (openLocks.get(held.file.getPath()) != held) return;
            try {
                LockInfo info = held.info;
                writeInfo(held.channel, new LockInfo(info.packageName, info.label,
                        info.since, System.currentTimeMillis()));
            } catch (IOException e) {
                DebugLog.log("folder lock: heartbeat failed (" + e + ")");
            }
        }
        synchronized (FolderLock.class) {
            // The task is re-armed only while this HeldLock is still the current entry.
            if (openLocks.get(held.file.getPath()) == held) {
                heartbeatExecutor.schedule(held.heartbeatTask, 20_000, TimeUnit.MILLISECONDS);
            }
        }
    }

    private static void writeInfo(RandomAccessFile channel, LockInfo info) throws IOException {
        byte[] bytes = format(info).getBytes(StandardCharsets.UTF_8);
        java.nio.channels.FileChannel ch = channel.getChannel();
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(bytes);
        long pos = 0;
        while (buf.hasRemaining()) pos += ch.write(buf, pos);
        // Truncation drops the tail of any longer earlier content, which would otherwise leave
        // stale lines.
        ch.truncate(bytes.length);
        // The data is flushed to storage so other processes read the fresh beat.
        ch.force(false);
    }

    private static String readText(RandomAccessFile channel) throws IOException {
        java.nio.channels.FileChannel ch = channel.getChannel();
        // At most the first 4096 bytes are read.
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate((int) Math.min(ch.size(), 4096));
        // Reading stops when the buffer is full or a read returns 0 or end of file.
        while (buf.hasRemaining() && ch.read(buf, buf.position()) > 0) {
        }
        return new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8);
    }

    /** The lock file in the folder's save directory, creating the directory
     * if needed; null when it cannot be created. */
    private static File lockFileFor(File folder) {
        if (folder == null) return null;
        File dir = D2SaveFiles.findSaveDir(folder);
        // If the directory is missing and cannot be created, there is no lock file and the result
        // is null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            DebugLog.log("folder lock: no save folder " + dir + ", no lock");
            return null;
        }
        return new File(dir, ".d2android-lock");
    }

    /** Daemon thread ({@code "d2-folder-lock"}) so the heartbeat never keeps the JVM alive. */
    private static Thread newDaemonThread(Runnable r) {
        Thread t = new Thread(r, "d2-folder-lock");
        t.setDaemon(true);
        return t;
    }
}
