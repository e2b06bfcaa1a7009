/*
 * Keeps up to three held pointers and turns each press, move and release into a single touchscreen
 * MotionEvent that lists every pointer held at that moment. pressAt and release choose between the
 * first or last pointer actions and the pointer-indexed ones. sendEvent builds the event from the
 * pressed, xs and ys arrays and recycles it after the sink returns, so the sink must not keep it.
 */
package com.caltania.diablo2;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.function.Consumer;

/**
 * Turns up to three synthetic pointers into touchscreen {@link MotionEvent}s and passes each one to
 * the sink.
 */
final class TouchSink implements app.assist.TouchControl {

    /** The sink every synthetic event is fed into. */
    private final Consumer<MotionEvent> sink;

    TouchSink(Consumer<MotionEvent> sink) {
        this.sink = sink;
    }

    /**
     * Indexed by pointer slot 0 to 2; any other index throws.
     */
    private final boolean[] pressed = new boolean[3];

    private final float[] xs = new float[3], ys = new float[3];

    /**
     * Set on the first press and reused by every later event of the same gesture.
     */
    private long downTime;

    private int countPressed() {
        int n = 0;
        for (boolean p : pressed) if (p) n++;
        return n;
    }

    /** Number of held pointers with a lower index than the given one. */
    private int countPressedBefore(int index) {
        int n = 0;
        for (int i = 0; i < index; i++) if (pressed[i]) n++;
        return n;
    }

    /** Builds one MotionEvent from the held pointers and passes it to the sink. */
    private void sendEvent(int action, long time) {
        // Pointers are listed in slot order, which is why countPressedBefore gives a pointer's
        // index within the event.
        int size = countPressed();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[size];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[size];
        int index = 0;
        for (int idx = 0; idx < 3; idx++) {
            if (!pressed[idx]) continue;
            MotionEvent.PointerProperties p = props[index] = new MotionEvent.PointerProperties();
            // Ids are the slot plus 8, e.g. slot 2 is pointer id 10, so an id stays the same while
            // its pointer is held.
            p.id = idx + 8;
            p.toolType = MotionEvent.TOOL_TYPE_FINGER;
            MotionEvent.PointerCoords c = coords[index] = new MotionEvent.PointerCoords();
            c.x = xs[idx];
            c.y = ys[idx];
            c.pressure = 1f;
            c.size = 0.1f;
            index++;
        }
        MotionEvent ev = MotionEvent.obtain(downTime, time, action, size, props, coords,
                0, 0, 1f, 1f, -81, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        try {
            sink.accept(ev);
        } finally {
            ev.recycle();
        }
    }

    @Override
    public void release(int index) {
        // The event is sent while the slot is still marked pressed, because POINTER_UP must list
        // the leaving pointer.
        if (!pressed[index]) return;
        long now = SystemClock.uptimeMillis();
        if (countPressed() == 1) {
            sendEvent(MotionEvent.ACTION_UP, now);
        } else {
            int idx = countPressedBefore(index);
            sendEvent((idx << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_POINTER_UP, now);
        }
        pressed[index] = false;
    }

    @Override
    public void moveTo(int index, float x, float y) {
        if (!pressed[index]) return;
        xs[index] = x;
        ys[index] = y;
        sendEvent(MotionEvent.ACTION_MOVE, SystemClock.uptimeMillis());
    }

    @Override
    public boolean isDown(int index) {
        return pressed[index];
    }

    @Override
    public void pressAt(int index, float x, float y) {
        // Pressing an already held slot acts as a move.
        if (pressed[index]) { moveTo(index, x, y); return; }
        int before = countPressed();
        // Marked pressed before sending so the new pointer is in the event; e.g. with slots 0 and
        // 2 held, pressing 1 gives pointer index 1 among three.
        pressed[index] = true;
        xs[index] = x;
        ys[index] = y;
        long now = SystemClock.uptimeMillis();
        if (before == 0) {
            downTime = now;
            sendEvent(MotionEvent.ACTION_DOWN, now);
        } else {
            int idx = countPressedBefore(index);
            sendEvent((idx << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_POINTER_DOWN, now);
        }
    }

    @Override
    public void releaseAll() {
        if (countPressed() == 0) return;
        // CANCEL lists all held pointers, then every slot is cleared without separate up events.
        sendEvent(MotionEvent.ACTION_CANCEL, SystemClock.uptimeMillis());
        for (int i = 0; i < 3; i++) pressed[i] = false;
    }
}
