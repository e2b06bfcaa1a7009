package com.caltania.diablo2;

import java.io.File;

/** What the running system offers for the diagnostics report. */
abstract class PlatformCheck {

    /** True when the kernel provides /proc/&lt;pid&gt;/smaps_rollup, the source of the Pss figures. */
    static boolean supportsPss() {
        return new File("/proc/self/smaps_rollup").canRead();
    }
}
