package app.input;

/**
 * Maps a root position to the one a window's events report, e.g. for a scaled window.
 */
public interface CoordinateMapper {
    short[] map(short x, short y);
}
