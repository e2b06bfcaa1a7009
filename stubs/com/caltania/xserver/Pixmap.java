// Stand-in for the pixmap class of the maker's X server library (com.caltania.xserver): an off-screen
// drawable created by CreatePixmap.
package com.caltania.xserver;

public class Pixmap extends a_2 {
    public Pixmap(int id, int width, int height, int depth) {
        super(id, width, height, depth);
    }
}
