package com.caltania.diablo2;

/**
 * Two 96x32 rectangles on the 800x600 panel, which is centred on the screen.
 */
abstract class PanelLayout {
  /**
   * The rectangle at +92,+406 of the panel.
   */
  static void placeMain(int screenWidth, int screenHeight, float[] out) {
    final int SPRITE_W = 800;
    final int SPRITE_H = 600;
    // The origin is half the spare space. It is negative on screens smaller than 800x600 and
    // fractional when the spare space is odd.
    float originX = (screenWidth - SPRITE_W) / 2f;
    float originY = (screenHeight - SPRITE_H) / 2f;
    // On a 1280x720 screen the origin is 240,60, so this rectangle starts at 332,466.
    float x = originX + 92;
    float y = originY + 406;
    writeRect(out, x, y);
  }

  /**
   * The rectangle whose right edge lies 5 pixels left of x 721 of the panel, and whose top lies 15
   * pixels above y 461.
   */
  static void placeButton(int screenW, int screenH, float[] out) {
    final int REGION_X = 721,REGION_Y = 461,SPRITE_W = 800,
            SPRITE_H = 600;
    float originX = (screenW - SPRITE_W) / 2f;
    float originY = (screenH - SPRITE_H) / 2f;
    float regionX = originX + REGION_X;
    float regionY = originY + REGION_Y;
    // 96 is the rectangle width, so the right edge lies 5 left of the region. On 1280x720 this
    // gives x 240+721-101 = 860 and y 60+461-15 = 506.
    float frameRealX = regionX - 5 - 96;
    float frameRealY = regionY - 16 + 1;
    writeRect(out, frameRealX, frameRealY);
  }

  /**
   * out must hold at least four values: x, y, width and height.
   */
  private static void writeRect(float[] out, float frameRealX, float frameRealY) {
    out[0] = frameRealX;
    out[1] = frameRealY;
    out[2] = 96;
    out[3] = 32;
  }

  static boolean isNotPositive(int active) {
    return active <= 0;
  }
}
