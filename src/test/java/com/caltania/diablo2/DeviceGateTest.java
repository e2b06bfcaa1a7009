package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;

import android.system.OsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowOs;

import com.caltania.diablo2.GpuSupportChecker.GpuSupportResult;
import com.caltania.diablo2.GpuSupportChecker.SupportLevel;
import com.caltania.diablo2.GpuSupportChecker.SupportReason;

/** The device gate on device profiles set up here: ABI, page size and the GL renderer. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceGateTest {

    /** DeviceInfo.create() on the given profile, with the GL answers the probe would give. */
    private static GpuSupportResult gate(String abi, long pageSize, String vendor, String renderer) {
        ShadowBuild.setSupported64BitAbis(abi == null ? new String[0] : new String[] {abi});
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, pageSize);
        DeviceInfo device = DeviceInfo.create();
        device.glVendor = vendor;
        device.glRenderer = renderer;
        return device.toProfile();
    }

    @Test
    public void unsupportedProfilesBlockAndAdrenoWithoutKgslNeedsAConfirm() {
        // no arm64: blocked before anything else is looked at
        GpuSupportResult noArm = gate(null, 4096, "Qualcomm", "Adreno (TM) 740");
        assertEquals(SupportLevel.UNSUPPORTED, noArm.level);
        assertEquals(SupportReason.ABI, noArm.reason);
        // 16 KiB pages: blocked
        GpuSupportResult pages = gate("arm64-v8a", 16384, "Qualcomm", "Adreno (TM) 740");
        assertEquals(SupportLevel.UNSUPPORTED, pages.level);
        assertEquals(SupportReason.PAGES, pages.reason);
        // a Mali GPU: blocked
        GpuSupportResult mali = gate("arm64-v8a", 4096, "ARM", "Mali-G710");
        assertEquals(SupportLevel.UNSUPPORTED, mali.level);
        assertEquals(SupportReason.GPU, mali.reason);
        // an old Adreno: blocked
        assertEquals(SupportLevel.UNSUPPORTED, gate("arm64-v8a", 4096, "Qualcomm", "Adreno (TM) 540").level);
        // a listed Adreno on a host without /dev/kgsl-3d0: untested, the launcher asks once
        GpuSupportResult noKgsl = gate("arm64-v8a", 4096, "Qualcomm", "Adreno (TM) 740");
        assertEquals(SupportLevel.UNTESTED, noKgsl.level);
        assertEquals(SupportReason.NO_KGSL, noKgsl.reason);
        assertEquals(740, noKgsl.adrenoModel);
    }

}
