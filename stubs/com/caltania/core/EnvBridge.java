// Stand-in for the maker's native library com.caltania.core.EnvBridge (JNI), which AppIntegrity
// asks for the Ombu server's base addresses and for its check of the installed game files.
// a(0)/a(1): the base URLs, taken from the setting "ombu.servidor" (Java system property, or the
// environment variable OMBU_SERVIDOR); its default points at this machine, where runs and tests
// start the local download server (standin.FolderHttpServer).
// b(dir): the native file check. It holds no list of the published files and no key, so it never
// passes: it always answers 30 ("los archivos no son los publicados"), and AppIntegrity keeps
// blocking the game start.
package com.caltania.core;

public final class EnvBridge {
    private static final String DEFAULT_BASE = "http://127.0.0.1:8080/";

    private EnvBridge() {
    }

    /** Base URL number index (0: updates and downloads, 1: the second base), ending in "/". */
    public static String a(int index) {
        String base = System.getProperty("ombu.servidor" + (index == 0 ? "" : String.valueOf(index + 1)));
        if (base == null) base = System.getProperty("ombu.servidor");
        if (base == null) base = System.getenv("OMBU_SERVIDOR");
        if (base == null || base.isEmpty()) base = DEFAULT_BASE;
        return base.endsWith("/") ? base : base + "/";
    }

    /** Native check of the files in serverDir: 0 would be OK; this stand-in always refuses. */
    public static int b(String serverDir) {
        return 30;
    }
}
