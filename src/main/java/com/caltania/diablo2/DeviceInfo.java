package com.caltania.diablo2;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.StatFs;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Snapshot of basic device facts. The GL vendor and renderer are probed
 * separately on a background thread.
 */
public final class DeviceInfo {

    /**
     * Set only when SUPPORTED_64_BIT_ABIS lists "arm64-v8a".
     */
    public final boolean isArm64;
    public final long pageSize;
    public final boolean hasKgsl;
    /**
     * Both stay empty until probeGl() finishes in time. Empty means not probed or not reported,
     * and getRenderer() maps that to null.
     */
    public String glVendor = "";
    public String glRenderer = "";

    private DeviceInfo(boolean isArm64, long pageSize, boolean hasKgsl) {
        this.isArm64 = isArm64;
        this.pageSize = pageSize;
        this.hasKgsl = hasKgsl;
    }

    public static DeviceInfo create() {
        boolean arm64 = java.util.Arrays.asList(
                android.os.Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a");
        // Stays 0 if sysconf throws, and isPageSizeValid() treats 0 as unknown.
        long page = 0;
        try {
            page = android.system.Os.sysconf(android.system.OsConstants._SC_PAGESIZE);
        } catch (RuntimeException ignored) {
        }
        // Only the node's existence is checked, not whether it can be opened.
        boolean kgsl = new java.io.File("/dev/kgsl-3d0").exists();
        return new DeviceInfo(arm64, page, kgsl);
    }

    /** Best-effort available bytes under path; -1 when unknown. */
    public static long availableBytes(File path) {
        try {
            // A null path throws NullPointerException here, so it also lands in the -1 branch.
            return new StatFs(path.getPath()).getAvailableBytes();
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    /** True once probeGl() has filled in a vendor or renderer. */
    public boolean isProbed() {
        return !glVendor.isEmpty() || !glRenderer.isEmpty();
    }

    public String getRenderer() {
        return glRenderer.isEmpty() ? null : glRenderer;
    }

    /**
     * Probe the GL vendor and renderer on a worker thread, waiting at most one
     * second on the caller. Threads that answer late simply do not fill the
     * fields.
     */
    public void probeGl() {
        // Preset to "" so a probe that fails partway still yields empty strings, never null.
        String[] out = new String[] {"", ""};
        CountDownLatch latch = new CountDownLatch(1);
        Thread probe = new Thread(() -> queryGl(out, latch), "DeviceProbe");
        // Daemon, so an EGL call that hangs cannot keep the process alive.
        probe.setDaemon(true);
        probe.start();
        try {
            // On timeout the fields keep their previous values. A late worker writes only into
            // out, which is then never read.
            if (latch.await(1000, TimeUnit.MILLISECONDS)) {
                glVendor = out[0];
                glRenderer = out[1];
            }
        } catch (InterruptedException ignored) {
            // Restore the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private static void queryGl(String[] out, CountDownLatch latch) {
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display != EGL14.EGL_NO_DISPLAY
                    && EGL14.eglInitialize(display, version, 0, version, 1)) {
                int[] configAttribs = {
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                if (EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0)
                        && count[0] >= 1) {
                    int[] contextAttribs = {
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                    context = EGL14.eglCreateContext(display, configs[0],
                            EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
                    // glGetString needs a current context, and a 1x1 pbuffer lets one be made
                    // current without any window.
                    int[] surfaceAttribs = {
                            EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
                    surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                            surfaceAttribs, 0);
                    if (context != EGL14.EGL_NO_CONTEXT
                            && EGL14.eglMakeCurrent(display, surface, surface, context)) {
                        String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                        out[0] = vendor == null ? "" : vendor;
                        out[1] = renderer == null ? "" : renderer;
                    }
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                if (display != EGL14.EGL_NO_DISPLAY) {
                    // Unbind before destroying, so the surface and context are not still current
                    // when they are released.
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                    if (surface != EGL14.EGL_NO_SURFACE) {
                        EGL14.eglDestroySurface(display, surface);
                    }
                    if (context != EGL14.EGL_NO_CONTEXT) {
                        EGL14.eglDestroyContext(display, context);
                    }
                    EGL14.eglTerminate(display);
                }
            } catch (Throwable ignored) {
            }
            // In finally so the waiting caller is released even when EGL throws or reports
            // failure.
            latch.countDown();
        }
    }

    public GpuSupportChecker.GpuSupportResult toProfile() {
        return GpuSupportChecker.evaluateSupport(isArm64, pageSize, glVendor, glRenderer, hasKgsl);
    }

    /** One-line summary of the probed device facts. */
    public String describe() {
        return "device " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + ", arm64 " + isArm64 + ", page " + pageSize + ", kgsl " + hasKgsl
                + ", gl '" + glVendor + "' '" + glRenderer + "' -> " + toProfile();
    }

    /** False on arm64 when the page size is unknown or 4 KiB. */
    public boolean isPageSizeValid() {
        // 0x1000 is 4096 bytes. Non-arm64 devices always pass.
        return isArm64 ? (pageSize > 0 && pageSize != 0x1000) : true;
    }
}
