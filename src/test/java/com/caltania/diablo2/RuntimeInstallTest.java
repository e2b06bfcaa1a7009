package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.util.FileUtils;

import com.caltania.core.WineRegistryEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Unpacks the runtime asset and makes the Wine prefix with the runtime's own wineboot. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RuntimeHostOsShadow.class)
public class RuntimeInstallTest {
    @Test
    public void installsTheRuntimeAndThePrefixFromTheAsset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File rootfs = RuntimeInstaller.getRootfsDir(context);
        assertFalse(RuntimeInstaller.isRuntimeInstalled(context));
        // home survives the unpack, everything else is replaced.
        File kept = new File(RuntimeInstaller.getHomeDir(context), "keep.txt");
        kept.getParentFile().mkdirs();
        FileUtils.writeString(kept, "x");
        File stale = new File(rootfs, "usr/stale");
        stale.getParentFile().mkdirs();
        FileUtils.writeString(stale, "x");

        List<String> status = new ArrayList<>();
        RuntimeInstaller.extractRuntime(context, status::add);
        assertTrue(RuntimeInstaller.isRuntimeInstalled(context));
        assertTrue(kept.isFile());
        assertFalse(stale.exists());
        assertEquals("Laufzeitumgebung wird entpackt … 100 %", status.get(status.size() - 1));

        assertFalse(RuntimeInstaller.isPrefixReady(context));
        RuntimeInstaller.installRuntime(context, status::add);
        assertTrue(RuntimeInstaller.isPrefixReady(context));
        File prefix = RuntimeInstaller.getWinePrefixDir(context);
        assertTrue(new File(prefix, "drive_c/windows/syswow64/d3d11.dll").isFile());
        assertTrue(new File(prefix, "drive_c/windows/winhandler.exe").isFile());
        assertTrue(FileUtils.isSymlink(new File(prefix, "dosdevices/c:")));
        try (WineRegistryEditor user = new WineRegistryEditor(new File(prefix, "user.reg"));
             WineRegistryEditor system = new WineRegistryEditor(new File(prefix, "system.reg"))) {
            assertEquals("x11", user.getStringValue("Software\\Wine\\Drivers", "Graphics"));
            assertEquals("0", user.getStringValue("Control Panel\\Mouse", "MouseSpeed"));
            // Services that the prefix holds are disabled; others are not added.
            assertEquals("dword:00000004", system.getStringValue("System\\CurrentControlSet\\Services\\PlugPlay", "Start"));
            assertEquals(null, system.getStringValue("System\\CurrentControlSet\\Services\\BITS", "Start"));
        }
        assertTrue(new File(context.getFilesDir(), "logs/wineboot.log").length() > 0);
    }

    @Test
    public void aMarkerWithoutTheBinariesIsNotAnInstall() {
        Context context = RuntimeEnvironment.getApplication();
        File marker = new File(RuntimeInstaller.getRootfsDir(context), ".d2android/installed");
        marker.getParentFile().mkdirs();
        FileUtils.writeString(marker, RuntimeInstaller.getRuntimeVersion(context) + "\n");
        // The marker alone is not enough: the binaries must be there too.
        assertFalse(RuntimeInstaller.isRuntimeInstalled(context));
    }
}
