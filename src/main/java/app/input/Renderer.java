package app.input;

import android.os.SystemClock;

/**
 * Decides when the render view draws: not before rendering is turned on, not while paused, and
 * at most frameLimit times a second (0 = no limit).
 */
public class Renderer {
    /** What the view last drew into, for the logs, e.g. "canvas 1280x720". */
    public static volatile String currentContext = "none";

    private final RenderView view;
    private volatile boolean renderingEnabled = true;
    private volatile boolean paused;
    private volatile boolean fullscreen = true;
    private volatile int frameLimit;
    private long lastFrameAt;

    Renderer(RenderView view) {
        this.view = view;
    }

    public void setRenderingEnabled(boolean enabled) {
        renderingEnabled = enabled;
        view.postInvalidate();
    }

    public void setFrameLimit(int framesPerSecond) {
        frameLimit = framesPerSecond;
    }

    /** true: the screen fills the view; false: it keeps its aspect ratio. */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        view.postInvalidate();
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            view.postInvalidate();
        }
    }

    /** Asks for a frame; within the frame limit's interval the frame is put off to its end. */
    public synchronized void requestRender() {
        if (!renderingEnabled || paused) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        long interval = frameLimit > 0 ? 1000L / frameLimit : 0;
        long wait = lastFrameAt + interval - now;
        if (wait > 0) {
            view.postInvalidateDelayed(wait);
        } else {
            lastFrameAt = now;
            view.postInvalidate();
        }
    }

    boolean shouldDraw() {
        return renderingEnabled && !paused;
    }
}
