package app.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Shows the X screen: each viewable window's contents drawn in tree order, the screen scaled to
 * the view (kept in its aspect ratio unless the renderer is set to fullscreen). Plain Canvas
 * drawing, no GL.
 */
public class RenderView extends View {
    private final ContainerEngine engine;
    private final Renderer renderer;
    private final WeakHashMap<com.caltania.xserver.a_2, Bitmap> bitmaps = new WeakHashMap<>();
    private final WeakHashMap<com.caltania.xserver.a_2, Integer> versions = new WeakHashMap<>();
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float offsetX;
    private float offsetY;

    public RenderView(Context context, ContainerEngine engine) {
        super(context);
        this.engine = engine;
        this.renderer = new Renderer(this);
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void onPause() {
        renderer.setPaused(true);
    }

    public void onResume() {
        renderer.setPaused(false);
    }

    private void updateTransform() {
        float screenW = engine.rootDir.width;
        float screenH = engine.rootDir.height;
        scaleX = getWidth() / screenW;
        scaleY = getHeight() / screenH;
        if (!renderer.isFullscreen()) {
            float scale = Math.min(scaleX, scaleY);
            scaleX = scale;
            scaleY = scale;
        }
        offsetX = (getWidth() - screenW * scaleX) / 2f;
        offsetY = (getHeight() - screenH * scaleY) / 2f;
    }

    /** The X screen position under a point of this view, clamped to the screen. */
    public int[] toScreen(float viewX, float viewY) {
        updateTransform();
        int x = Math.round((viewX - offsetX) / scaleX);
        int y = Math.round((viewY - offsetY) / scaleY);
        return new int[] {
                Math.max(0, Math.min(engine.rootDir.width - 1, x)),
                Math.max(0, Math.min(engine.rootDir.height - 1, y))};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (!renderer.shouldDraw() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        updateTransform();
        Renderer.currentContext = "canvas " + getWidth() + "x" + getHeight();
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scaleX, scaleY);
        try (ResourceLock lock = engine.acquireLock()) {
            drawTree(canvas, engine.dispatcher.rootWidget.getChildren());
        }
        canvas.restore();
        com.caltania.diablo2.GameScreen.Renderer.framesShown++;
    }

    private void drawTree(Canvas canvas, List<WindowResource> windows) {
        for (WindowResource window : windows) {
            if (!window.isMapped()) {
                continue;
            }
            Bitmap bitmap = bitmapOf(window.getContent());
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, window.rootX(), window.rootY(), null);
            }
            window.state.setDirty(false);
            drawTree(canvas, window.getChildren());
        }
    }

    private Bitmap bitmapOf(com.caltania.xserver.a_2 content) {
        if (content.width <= 0 || content.height <= 0) {
            return null;
        }
        Bitmap bitmap = bitmaps.get(content);
        Integer drawn = versions.get(content);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888);
            bitmaps.put(content, bitmap);
        }
        int version = content.getVersion();
        if (drawn == null || drawn != version) {
            synchronized (content) {
                bitmap.setPixels(content.pixels, 0, content.width, 0, 0, content.width, content.height);
            }
            versions.put(content, version);
        }
        return bitmap;
    }
}
