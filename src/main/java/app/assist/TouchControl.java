package app.assist;

/**
 * Finger am Bildschirm, über ihre Spurnummer angesprochen.
 */
public interface TouchControl {
    void pressAt(int track, float x, float y);

    void moveTo(int track, float x, float y);

    void release(int track);

    void releaseAll();

    boolean isDown(int track);
}
