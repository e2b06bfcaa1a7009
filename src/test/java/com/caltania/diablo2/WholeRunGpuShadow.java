package com.caltania.diablo2;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of the phone's GPU for whole runs (start command, main-path test): the GL driver answers as a
 * Qualcomm Adreno 740 does. (Robolectric's own EGL14 makes the probe's context current.)
 */
@Implements(GLES20.class)
public class WholeRunGpuShadow {
    @Implementation
    protected static String glGetString(int name) {
        if (name == GLES20.GL_VENDOR) return "Qualcomm";
        if (name == GLES20.GL_RENDERER) return "Adreno (TM) 740";
        return "";
    }
}
