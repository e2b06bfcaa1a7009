/*
 * Installs and maintains a Linux root filesystem under the app's files directory where Wine runs
 * through box64, and builds the environment, drive links and launch command for it. extractRuntime
 * unpacks the bundled xz archive and records the runtime-info version in an installed marker.
 * installRuntime then creates the Wine prefix when it is missing, configures it and writes a
 * prefix marker "1/<version>". isRuntimeInstalled and isPrefixReady compare these markers with the
 * current asset version, so a new bundled version makes both report false. All path helpers derive
 * from getRootfsDir, keeping the environment, dosdevices links and toWindowsPath on one layout.
 */
package com.caltania.diablo2;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.caltania.core.WineRegistryEditor;

import app.archive.LogFiles;

import app.util.ArchiveExtractor;
import app.util.FileUtils;
import app.util.ParamMap;
import app.util.ShellEscaper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class RuntimeInstaller {
    public interface StatusListener {
        void onStatus(String message);
    }

    /**
     * Asset path that findRuntimeArchive probes and extractRuntime unpacks into the rootfs.
     */
    private static final String RUNTIME_ASSET = "d2/runtime.txz";

    // Short side capped at 1080, long side scaled to the display's aspect ratio and rounded down to an even value.
    public static String getScreenResolution(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(shortSide, 1080);
        // Example: a 3200x1440 display gives height 1080 and width round(1080 * 3200 / 1440) =
        // 2400; a 2345x1080 one keeps height 1080 and width 2345, which the next line rounds down
        // to 2344.
        int width = Math.round((float) height * longSide / shortSide);
        // Subtraction binds before the string concatenation, so the even width is built first.
        return width - width % 2 + "x" + height;
    }

    public static void configureDxvk(Context context, ParamMap envVars, boolean verbose) {
        // Rotates the previous dxvk log and links home/xuser/.dxvk-log in the rootfs to it, so the
        // Windows path in DXVK_LOG_PATH, on drive Z: which maps to the rootfs root, writes into
        // the app's logs directory.
        File dxvkLogFile = getLogFile(context, "dxvk");
        LogFiles.rotateLogs(dxvkLogFile);
        FileUtils.createSymlink(
            dxvkLogFile.getAbsolutePath(),
            new File(getRootfsDir(context), "home/xuser/.dxvk-log").getPath()
        );
        // Replaces the "none" level set by createEnvironment, so this must run after the
        // environment is built.
        envVars.put("DXVK_LOG_LEVEL", verbose ? "warn" : "error");
        envVars.put("DXVK_LOG_PATH", "Z:\\home\\xuser\\.dxvk-log");
    }

    private static File getInstalledMarkerFile(Context context) {
        return new File(getRootfsDir(context), ".d2android/installed");
    }

    /** The bundled runtime archive's asset path, or null when this build ships none. */
    public static String findRuntimeArchive(Context context) {
        // The stream is opened only to test that the asset exists and is closed at once.
        try (InputStream ignored = context.getAssets().open(RUNTIME_ASSET)) {
            return RUNTIME_ASSET;
        } catch (IOException e) {
            return null;
        }
    }

    public static File getWinePrefixDir(Context context) {
        return new File(getHomeDir(context), ".wine");
    }

    public static String buildWineExplorerCommand(String display, String explorerRoot, String entryPointPath, String arguments) {
        // explorerRoot goes through ShellEscaper, the entry point is wrapped in double quotes, and
        // arguments follow after one space only when non-null and non-empty.
        return "wine explorer /desktop=nogui," + display + " C:\\windows\\winhandler.exe /dir "
            + ShellEscaper.escape(explorerRoot) + " \"" + entryPointPath + "\"" + (arguments == null || arguments.isEmpty() ? "" : " " + arguments);
    }

    private static File getPrefixMarkerFile(Context context) {
        return new File(getWinePrefixDir(context), ".d2android-prefix");
    }

    public static File getRootfsDir(Context context) {
        return new File(context.getFilesDir(), "rootfs");
    }

    public static File getHomeDir(Context context) {
        return new File(getRootfsDir(context), "home/xuser");
    }

    public static File getDriveCDir(Context context) {
        return new File(getWinePrefixDir(context), "drive_c");
    }

    public static ParamMap createEnvironment(Context context) {
        String rootfsPath = getRootfsDir(context).getPath();
        ParamMap env = new ParamMap();
        // Paths are absolute host paths under the rootfs and match getHomeDir, getWinePrefixDir
        // and the tmp directory that setupRootfsDirs recreates.
        env.put("HOME", rootfsPath + "/home/xuser");
        env.put("USER", "xuser");
        env.put("TMPDIR", rootfsPath + "/tmp");
        env.put("DISPLAY", ":0");
        env.put("LC_ALL", "en_US.UTF-8");
        // Wine's bin directory comes first, so its programs win over same-named ones in
        // usr/local/bin or usr/bin.
        env.put("PATH", rootfsPath + "/opt/wine/bin:" + rootfsPath + "/usr/local/bin:" + rootfsPath + "/usr/bin");
        env.put("LD_LIBRARY_PATH", rootfsPath + "/usr/lib");
        env.put("ANDROID_SYSVSHM_SERVER", rootfsPath + "/tmp/.sysvshm/SM0");
        env.put("ANDROID_ALSA_SERVER", rootfsPath + "/tmp/.sound/AS0");
        env.put("ANDROID_ASERVER_USE_SHM", "true");
        env.put("BOX64_LD_LIBRARY_PATH", rootfsPath + "/lib/x86_64-linux-gnu");
        env.put("BOX64_NOBANNER", "1");
        env.put("BOX64_DYNAREC", "1");
        env.put("BOX64_UNITYPLAYER", "0");
        env.put("BOX64_DYNACACHE", "0");
        env.put("BOX64_DYNAREC_SAFEFLAGS", "2");
        env.put("BOX64_DYNAREC_FASTNAN", "0");
        env.put("BOX64_DYNAREC_FASTROUND", "0");
        env.put("BOX64_DYNAREC_X87DOUBLE", "1");
        env.put("BOX64_DYNAREC_BIGBLOCK", "0");
        env.put("BOX64_DYNAREC_STRONGMEM", "2");
        env.put("BOX64_DYNAREC_FORWARD", "128");
        env.put("BOX64_DYNAREC_CALLRET", "0");
        env.put("BOX64_DYNAREC_WAIT", "0");
        env.put("BOX64_DYNAREC_NATIVEFLAGS", "0");
        env.put("BOX64_DYNAREC_WEAKBARRIER", "0");
        env.put("WINEPREFIX", rootfsPath + "/home/xuser/.wine");
        env.put("WINEDEBUG", "-all");
        env.put("WINEESYNC", "1");
        env.put("WINE_DO_NOT_CREATE_DXGI_DEVICE_MANAGER", "1");
        env.put("MESA_DEBUG", "silent");
        env.put("MESA_NO_ERROR", "1");
        env.put("MESA_SHADER_CACHE_DISABLE", "false");
        env.put("MESA_SHADER_CACHE_MAX_SIZE", "512MB");
        env.put("MESA_VK_WSI_PRESENT_MODE", "mailbox");
        env.put("MESA_VK_WSI_NATIVE_MEM_IMPORTED", "1");
        env.put("TU_DEBUG", "noconform");
        env.put("vblank_mode", "0");
        // Logging is off by default; configureDxvk replaces this level and adds a log path.
        env.put("DXVK_LOG_LEVEL", "none");
        // These Windows-style paths sit on Z:, which updateDosDevices links to the rootfs root, so
        // they resolve to the home/xuser/.cache and .config directories that setupRootfsDirs
        // creates.
        env.put("DXVK_STATE_CACHE_PATH", "Z:\\home\\xuser\\.cache");
        env.put("DXVK_CONFIG_FILE", "Z:\\home\\xuser\\.config\\dxvk.conf");
        return env;
    }

    public static void setupRootfsDirs(Context context) {
        File rootfsDir = getRootfsDir(context);
        File temporaryDir = new File(rootfsDir, "tmp");
        // tmp is emptied on each call, removing anything left from earlier runs, including the
        // .sysvshm and .sound paths named in createEnvironment, before it is recreated with shm
        // inside.
        FileUtils.deleteChildren(temporaryDir);
        temporaryDir.mkdirs();
        new File(temporaryDir, "shm").mkdirs();
        File configDir = new File(rootfsDir, "home/xuser/.config");
        configDir.mkdirs();
        new File(rootfsDir, "home/xuser/.cache").mkdirs();
        // Rewritten on each call; this is the file DXVK_CONFIG_FILE points to.
        FileUtils.writeString(new File(configDir, "dxvk.conf"), "d3d11.constantBufferRangeCheck = \"True\"\n");
        // Drive links are refreshed as well, so a game directory that now resolves differently
        // appears as E:.
        updateDosDevices(context);
    }

    // Looks up "key=value" lines in the bundled runtime info asset.
    private static String readRuntimeInfo(Context context, String key) {
        try (InputStream stream = context.getAssets().open("d2/runtime-info.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int separatorIndex = line.indexOf('=');
                // The separator must not be the first character; keys compare after trimming, the
                // first matching line wins, and an unreadable asset gives null just like a missing
                // key.
                if (separatorIndex > 0 && line.substring(0, separatorIndex).trim().equals(key)) {
                    return line.substring(separatorIndex + 1).trim();
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    public static String getRuntimeVersion(Context context) {
        String runtimePackageName = readRuntimeInfo(context, "package");
        // A missing package key is accepted; only a different package name makes the version null,
        // which isRuntimeInstalled and extractRuntime treat as no usable runtime.
        if (runtimePackageName != null && !runtimePackageName.equals(context.getPackageName())) {
            Log.e("D2Runtime", "runtime is for " + runtimePackageName + ", not " + context.getPackageName());
            return null;
        }
        return readRuntimeInfo(context, "version");
    }

    public static boolean isRuntimeInstalled(Context context) {
        String runtimeVersion = getRuntimeVersion(context);
        if (runtimeVersion == null) {
            return false;
        }
        String installedVersion = readFileTrimmed(getInstalledMarkerFile(context));
        // All four must hold: the marker equals the current asset version and both box64 and wine
        // exist, so a changed bundled version makes this false.
        return installedVersion != null
            && installedVersion.trim().equals(runtimeVersion)
            && new File(getRootfsDir(context), "usr/local/bin/box64").isFile()
            && new File(getRootfsDir(context), "opt/wine/bin/wine").isFile();
    }

    public static boolean isPrefixReady(Context context) {
        String prefixMarker = readFileTrimmed(getPrefixMarkerFile(context));
        return prefixMarker != null
            && prefixMarker.trim().equals("1/" + getRuntimeVersion(context))
            && new File(getWinePrefixDir(context), "system.reg").isFile();
    }

    public static void extractRuntime(Context context, StatusListener statusListener) throws IOException {
        String runtimeVersion = getRuntimeVersion(context);
        if (runtimeVersion == null) {
            throw new IOException(LocaleUtils.getString(context, 2131690402));
        }

        File rootfsDir = getRootfsDir(context);
        // Everything but home is deleted before extracting, so the Wine prefix and user files
        // under home/xuser survive a runtime replacement.
        if (rootfsDir.isDirectory()) {
            File[] files = rootfsDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.getName().equals("home")) {
                        FileUtils.deleteRecursively(file);
                    }
                }
            }
        } else if (!rootfsDir.mkdirs()) {
            throw new IOException(LocaleUtils.getString(context, 2131690724, rootfsDir));
        }

        // Falls back to 1 when the bytes key is missing or unparsable, since parseLong then throws
        // NumberFormatException, a RuntimeException; max also clamps zero or negative values,
        // keeping the progress division defined.
        long totalUncompressedBytes = 1;
        try {
            totalUncompressedBytes = Math.max(1, Long.parseLong(readRuntimeInfo(context, "bytes")));
        } catch (RuntimeException ignored) {
        }

        // Single-element arrays let the lambda update these counters, since captured locals must
        // be effectively final.
        long[] writtenBytes = {0};
        final long expectedUncompressedBytes = totalUncompressedBytes;
        int[] lastProgress = {-1};
        if (!ArchiveExtractor.extract(
                ArchiveExtractor.Format.XZ,
                context,
                RUNTIME_ASSET,
                rootfsDir,
                (entryFile, delta) -> {
                    writtenBytes[0] += delta;
                    // Example: 50,000,000 of 200,000,000 bytes written gives 25; the value is
                    // capped at 100, and onStatus fires only when the percentage changes.
                    int progressPercent = (int) Math.min(100, writtenBytes[0] * 100 / expectedUncompressedBytes);
                    if (progressPercent != lastProgress[0]) {
                        lastProgress[0] = progressPercent;
                        statusListener.onStatus(LocaleUtils.getString(context, 2131690731, progressPercent));
                    }
                    return entryFile;
                }
        ) || !new File(rootfsDir, "usr/local/bin/box64").isFile()) {
            throw new IOException(LocaleUtils.getString(context, 2131690730));
        }

        String[] temporaryDirs = {"tmp", "home/xuser/.cache", "home/xuser/.config"};
        for (String temporaryDir : temporaryDirs) {
            new File(rootfsDir, temporaryDir).mkdirs();
        }

        // The marker is written last, so an extraction that fails or stops partway leaves
        // isRuntimeInstalled false.
        if (!FileUtils.writeString(getInstalledMarkerFile(context), runtimeVersion + "\n")) {
            throw new IOException(LocaleUtils.getString(context, 2131690725));
        }
    }

    public static void installRuntime(Context context, StatusListener statusListener) throws IOException {
        File winePrefixDir = getWinePrefixDir(context);
        File rootfsDir = getRootfsDir(context);
        // A prefix is created only when system.reg is missing, and any partial prefix is deleted
        // first; an existing prefix goes straight to configuration.
        if (!new File(winePrefixDir, "system.reg").isFile()) {
            FileUtils.deleteRecursively(winePrefixDir);
            statusListener.onStatus(LocaleUtils.getString(context, 2131690728));
            ParamMap env = createEnvironment(context);
            // The "d" setting disables mscoree and mshtml for this boot run only, because
            // createEnvironment returns a new map on each call.
            env.put("WINEDLLOVERRIDES", "mscoree,mshtml=d");
            env.remove("DISPLAY");
            new File(rootfsDir, "tmp/shm").mkdirs();

            // wineboot -i runs under box64 for up to 600 seconds with output in wineboot.log;
            // runProcess returns -1 on timeout or interruption.
            int windowExitCode = runProcess(
                env,
                rootfsDir,
                getLogFile(context, "wineboot.log"),
                600,
                rootfsDir + "/usr/local/bin/box64",
                "wine",
                "wineboot",
                "-i"
            );

            // Waits up to 60 seconds for the wine server to exit before system.reg is checked; its
            // exit code is not used.
            runProcess(
                env,
                rootfsDir,
                null,
                60,
                rootfsDir + "/usr/local/bin/box64",
                "wineserver",
                "-w"
            );

            // Fails when wineboot returned non-zero, timed out or left no system.reg; the exit
            // code goes into the message.
            if (windowExitCode != 0 || !new File(winePrefixDir, "system.reg").isFile()) {
                throw new IOException(LocaleUtils.getString(context, 2131690729, windowExitCode));
            }
        }

        statusListener.onStatus(LocaleUtils.getString(context, 2131690727));
        configureWinePrefix(context);
        // The prefix marker is written only once configureWinePrefix returns without throwing.
        FileUtils.writeString(getPrefixMarkerFile(context), "1/" + getRuntimeVersion(context) + "\n");
    }

    public static File getDownloadsDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Drives are checked in the order C:, D:, E:, then Z:. A match needs the exact root or the
     * root plus "/", so a sibling such as ".../drive_c2" is not taken as C:. The root itself maps
     * to "C:\", and "<drive_c>/a/b" maps to "C:\a\b". Z: takes the path relative to the rootfs
     * root, or the whole absolute path outside it.
     */
    public static String toWindowsPath(Context context, File file) {
        String path = file.getAbsolutePath();
        String drivecRoot = getDriveCDir(context).getAbsolutePath();
        String downloadsRoot = getDownloadsDir().getAbsolutePath();
        String externalRoot = getExternalStoragePath(context);
        String drivePrefix;
        if (path.equals(drivecRoot) || path.startsWith(drivecRoot + "/")) {
            drivePrefix = "C:";
            path = path.substring(drivecRoot.length());
        } else if (path.equals(downloadsRoot) || path.startsWith(downloadsRoot + "/")) {
            drivePrefix = "D:";
            path = path.substring(downloadsRoot.length());
        } else if (externalRoot != null && (path.equals(externalRoot) || path.startsWith(externalRoot + "/"))) {
            drivePrefix = "E:";
            path = path.substring(externalRoot.length());
        } else {
            drivePrefix = "Z:";
            String rootfsRoot = getRootfsDir(context).getAbsolutePath();
            if (path.equals(rootfsRoot) || path.startsWith(rootfsRoot + "/")) {
                path = path.substring(rootfsRoot.length());
            }
        }

        // Example: <rootfs>/tmp/a.txt gives Z:\tmp\a.txt, and /proc/x, outside every root, gives
        // Z:\proc\x.
        String windowsPath = path.replace('/', '\\');
        if (windowsPath.isEmpty()) {
            windowsPath = "\\";
        }
        return drivePrefix + windowsPath;
    }

    // Directory mapped to drive E:, or null if there is none.
    static String getExternalStoragePath(Context context) {
        // Null from GameDirs.resolveGameDir is passed on, and both toWindowsPath and
        // updateDosDevices then skip drive E:.
        File gd = GameDirs.resolveGameDir(context);
        return gd != null ? gd.getAbsolutePath() : null;
    }

    public static void updateDosDevices(Context context) {
        File winePrefixDir = getWinePrefixDir(context);
        File dosDevicesDir = new File(winePrefixDir, "dosdevices");
        dosDevicesDir.mkdirs();
        File[] dosDeviceEntries = dosDevicesDir.listFiles();
        if (dosDeviceEntries != null) {
            for (File dosDeviceEntry : dosDeviceEntries) {
                // Only entries like "c:" or "c::", one lowercase letter and one or two colons, are
                // removed; other files in dosdevices stay.
                if (dosDeviceEntry.getName().matches("[a-z]:{1,2}")) {
                    dosDeviceEntry.delete();
                }
            }
        }

        FileUtils.createSymlink("../drive_c", dosDevicesDir.getPath() + "/c:");
        // Relative link: four levels up from .wine/dosdevices is the rootfs root, which the Z:\
        // paths in createEnvironment and toWindowsPath rely on.
        FileUtils.createSymlink("../../../../", dosDevicesDir.getPath() + "/z:");
        // d: and e: are absolute links to host directories; e: is created only when a game
        // directory resolves.
        FileUtils.createSymlink(getDownloadsDir().getAbsolutePath(), dosDevicesDir.getPath() + "/d:");

        String externalPath = getExternalStoragePath(context);
        if (externalPath != null) {
            FileUtils.createSymlink(externalPath, dosDevicesDir.getPath() + "/e:");
        }
    }

    static void configureWinePrefix(Context context) throws IOException {
        File rootfsDir = getRootfsDir(context);
        File winePrefixDir = getWinePrefixDir(context);
        File syswow64Dir = new File(winePrefixDir, "drive_c/windows");

        updateDosDevices(context);

        File[] wrapperFiles = new File(rootfsDir, "opt/d2/syswow64").listFiles();
        // A missing or empty wrapper directory aborts before anything is copied into the prefix.
        if (wrapperFiles == null || wrapperFiles.length == 0) {
            throw new IOException(LocaleUtils.getString(context, 2131690726));
        }

        for (File wrapperFile : wrapperFiles) {
            // Each file is copied into drive_c/windows/syswow64 under its own name, replacing any
            // file or link already there.
            replaceAndCopy(wrapperFile, new File(syswow64Dir, "syswow64/" + wrapperFile.getName()));
        }

        replaceAndCopy(new File(rootfsDir, "opt/d2/winhandler.exe"), new File(syswow64Dir, "winhandler.exe"));
        // Writing "disable" here keeps Wine from re-running its prefix update when the Wine build
        // changes.
        FileUtils.writeString(new File(winePrefixDir, ".update-timestamp"), "disable\n");

        File[] userFiles = new File(winePrefixDir, "drive_c/users/xuser").listFiles();
        if (userFiles != null) {
            for (File userFile : userFiles) {
                // Symlinked user folders become empty real directories, so files written there
                // stay inside the prefix.
                if (FileUtils.isSymlink(userFile)) {
                    userFile.delete();
                    userFile.mkdirs();
                }
            }
        }

        try (WineRegistryEditor userRegistry = new WineRegistryEditor(new File(winePrefixDir, "user.reg"))) {
            for (String overrideName : new String[] {"d3d11", "dxgi"}) {
                // native,builtin makes Wine try native d3d11 and dxgi first and fall back to its
                // builtin ones; dsound below is set to builtin only.
                userRegistry.setStringValue("Software\\Wine\\DllOverrides", overrideName, "native,builtin");
            }
            userRegistry.setStringValue("Software\\Wine\\DllOverrides", "dsound", "builtin");
            userRegistry.setStringValue("Software\\Wine\\Drivers", "Audio", "alsa");
            userRegistry.setStringValue("Software\\Wine\\Drivers", "Graphics", "x11");
            userRegistry.setStringValue("Control Panel\\Mouse", "MouseSpeed", "0");
            userRegistry.setStringValue("Control Panel\\Mouse", "MouseThreshold1", "0");
            userRegistry.setStringValue("Control Panel\\Mouse", "MouseThreshold2", "0");
        }

        try (WineRegistryEditor systemRegistry = new WineRegistryEditor(new File(winePrefixDir, "system.reg"))) {
            // The control set path is followed through its SymbolicLinkValue when one is stored;
            // otherwise the literal key is used.
            String currentControlSetKey = systemRegistry.getStringValue("System\\CurrentControlSet", "SymbolicLinkValue");
            if (currentControlSetKey == null) {
                currentControlSetKey = "System\\CurrentControlSet";
            }

            // Key creation is switched off for the service loop and back on for the audio filter
            // keys that follow; Start=4 is the Windows value for a disabled service.
            systemRegistry.setCreateKeyIfNotExist(false);
            String[] disabledServiceNames = new String[] {
                "BITS",
                "Eventlog",
                "HTTP",
                "LanmanServer",
                "NDIS",
                "PlugPlay",
                "RpcSs",
                "scardsvr",
                "Schedule",
                "Spooler",
                "StiSvc",
                "TermService",
                "Winmgmt",
                "wuauserv",
                "winebth"
            };

            for (String serviceName : disabledServiceNames) {
                systemRegistry.setDwordValue(currentControlSetKey + "\\Services\\" + serviceName, "Start", 4);
            }

            systemRegistry.setCreateKeyIfNotExist(true);

            // The same filter entry is written under both the regular and the Wow6432Node CLSID
            // trees, which serve 64-bit and 32-bit lookups.
            for (String waveFilterKey : new String[] {
                "Software\\Classes\\CLSID\\{083863F1-70DE-11D0-BD40-00A0C911CE86}\\Instance\\{E30629D1-27E5-11CE-875D-00608CB78066}",
                "Software\\Classes\\Wow6432Node\\CLSID\\{083863F1-70DE-11D0-BD40-00A0C911CE86}\\Instance\\{E30629D1-27E5-11CE-875D-00608CB78066}"
            }) {
                systemRegistry.setStringValue(waveFilterKey, "CLSID", "{E30629D1-27E5-11CE-875D-00608CB78066}");
                systemRegistry.setHexValue(
                    waveFilterKey,
                    "FilterData",
                    "02000000000080000100000000000000307069330200000000000000010000000000000000000000307479330000000038000000480000006175647300001000800000aa00389b710100000000001000800000aa00389b71"
                );
                systemRegistry.setStringValue(waveFilterKey, "FriendlyName", "Wave Audio Renderer");
            }
        }

        // Makes sure the directories behind DXVK_STATE_CACHE_PATH and DXVK_CONFIG_FILE exist.
        for (String homeDir : new String[] {"home/xuser/.cache", "home/xuser/.config"}) {
            new File(rootfsDir, homeDir).mkdirs();
        }
    }

    private static void replaceAndCopy(File source, File destination) throws IOException {
        destination.getParentFile().mkdirs();
        // A file or link at the destination is removed first, so the copy creates a new file
        // instead of writing through an old link.
        if (FileUtils.isSymlink(destination) || destination.isFile()) {
            destination.delete();
        }
        if (!FileUtils.copy(source, destination)) {
            throw new IOException("Kann " + source.getName() + " nicht kopieren");
        }
    }

    private static int runProcess(ParamMap environment, File workingDirectory, File outputFile, int timeoutSeconds, String... command) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(command)
            .directory(workingDirectory)
            .redirectErrorStream(true);
        // Standard error is merged into standard output, which goes to outputFile or, when that is
        // null, to /dev/null.
        if (outputFile != null) {
            processBuilder.redirectOutput(outputFile);
        } else {
            processBuilder.redirectOutput(new File("/dev/null"));
        }

        Map<String, String> processEnvironment = processBuilder.environment();
        // Entries are added over the inherited environment, replacing variables of the same name.
        for (String key : environment) {
            processEnvironment.put(key, environment.get(key));
        }

        Process process = processBuilder.start();
        try {
            // On timeout the process is killed and -1 returned; an interrupt does the same and
            // restores the thread's interrupt flag.
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return -1;
            }
            return process.exitValue();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    public static File getLogFile(Context context, String logName) {
        File logsDir = new File(context.getFilesDir(), "logs");
        // The logs directory is created on each call so the returned file's parent exists.
        logsDir.mkdirs();
        return new File(logsDir, logName);
    }

    private static String readFileTrimmed(File file) {
        // A missing marker gives null, which the version checks treat as not installed.
        return file.isFile() ? FileUtils.readString(file) : null;
    }

}
