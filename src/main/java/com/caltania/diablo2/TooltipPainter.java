package com.caltania.diablo2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * Draws the tooltip of a task: a title, wrapped description lines and a mark on the task's button.
 */
final class TooltipPainter {
  /**
   * What the painter reads from its owner on each draw.
   */
  interface Source {
    HudRenderer getSession();
    float getUiScale();
    float getPadding();
    List getLines();
    TooltipPainter.Anchor anchorOf(TaskPlanner.Task kind);
  }

  /** Where the tooltip points to: a rectangle, or a circle given by its centre and radius. */
  static final class Anchor {
    /** The whole button, or null when only a circle is known. */
    final RectF bounds;
    /**
     * radius is 0 for a rectangle anchor.
     */
    final float centerX, centerY, radius;

    Anchor(RectF target) {
      bounds = target;
      centerX = target.centerX();
      centerY = target.centerY();
      radius = 0;
    }

    Anchor(float x, float y, float r) {
      bounds = null;
      centerX = x;
      centerY = y;
      radius = r;
    }
  }

  /** The description text of a task. */
  static int descResId(TaskPlanner.Task kind) {
    switch (kind) {
      case TAKE: return 2131690170;
      case SORT: return 2131690168;
      case RECIPES: return 2131690162;
      case MATERIALS: return 2131690154;
      case POINTS: return 2131690160;
      case NEW_SKILL: return 2131690166;
      case MERC: return 2131690156;
      case RESUME: return 2131690164;
      default: return 2131690158;
    }
  }

  /** The title of a task. */
  static int titleResId(TaskPlanner.Task kind) {
    switch (kind) {
      case TAKE: return 2131690171;
      case SORT: return 2131690169;
      case RECIPES: return 2131690163;
      case MATERIALS: return 2131690155;
      case POINTS: return 2131690161;
      case NEW_SKILL: return 2131690167;
      case MERC: return 2131690157;
      case RESUME: return 2131690165;
      default: return 2131690159;
    }
  }

  private final Source source;
  private final Context context;
  private final float density;
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Area of the last drawn tooltip. It is emptied at the start of each draw, so contains is false
   * when nothing was drawn.
   */
  private final RectF bounds = new RectF();
  private final RectF highlightRect = new RectF();
  private TaskPlanner.Task lastKind;
  private float lastScale = -1;
  private String title;
  private List<String> lines;

  TooltipPainter(Context context, Source source, float density) {
    this.context = context;
    this.source = source;
    this.density = density;
    strokePaint.setStyle(Paint.Style.STROKE);
  }

  boolean contains(float x, float y) {
    return !bounds.isEmpty() && bounds.contains(x, y);
  }

  /**
   * Draws the tooltip of a task.
   *
   * @param anchorOffsetX passed on to the placement of the tooltip
   * @return whether the tooltip was drawn
   */
  boolean draw(Canvas canvas, TaskPlanner.Task kind, int anchorOffsetX) {
    bounds.setEmpty();
    HudRenderer game = source.getSession();
    if (kind == null || game == null || !game.hasBelt()) return false;
    float scale = source.getUiScale();
    // The first draw always fetches, because lastKind starts null and kind is never null here.
    if (kind != lastKind || scale != lastScale) {
      // The texts are fetched and wrapped again only when the task or the scale changes.
      lastKind = kind;
      lastScale = scale;
      title = LocaleUtils.getString(context, titleResId(kind));
      lines = TaskPlanner.wrapText(LocaleUtils.getString(context, descResId(kind)),
          game::measureSmallText, 240);
    }
    float width = 258 * scale;
    // 34 units cover the padding and the 18-unit title; each line adds 13. For example, 3 lines at
    // scale 1.5 give (34 + 39) * 1.5 = 109.5.
    float height = (34 + lines.size() * 13) * scale;
    float left = TaskPlanner.findFreeOffset(anchorOffsetX, width, 8 * density, source.getLines());
    // NaN means there is no room for the tooltip. Nothing is drawn and bounds stays empty.
    if (Float.isNaN(left)) return false;
    float top = source.getPadding() + 6 * density;
    TooltipPainter.Anchor target = source.anchorOf(kind);
    if (target != null) {
      if (target.bounds != null) {
        // A frame around the button.
        highlightRect.set(target.bounds.left - 3 * scale, target.bounds.top - 3 * scale,
            target.bounds.right + 3 * scale, target.bounds.bottom + 3 * scale);
        // A transparent fill, so the button stays visible inside the frame.
        game.drawRoundedRect(canvas, highlightRect, scale, Color.TRANSPARENT);
      } else {
        // A double ring around the circle.
        strokePaint.setStrokeWidth(3 * density);
        strokePaint.setColor(0xFF554D2E);
        canvas.drawCircle(target.centerX, target.centerY, target.radius + 2 * density,
            strokePaint);
        strokePaint.setStrokeWidth(1.5f * density);
        strokePaint.setColor(0xFFC7B377);
        // The same circle is stroked twice, a wide dark ring under a narrow gold one.
        canvas.drawCircle(target.centerX, target.centerY, target.radius + 2 * density,
            strokePaint);
      }
    }
    bounds.set(left, top, left + width, top + height);
    game.drawRoundedRect(canvas, bounds, scale, 0xE10A0806);
    float textX = bounds.left + 9 * scale;
    float textY = bounds.top + 9 * scale;

    float stringWidth = game.measureLargeText(title);
    // The point passed is the middle of the title's box: half its scaled width right of the
    // padding and half the 18-unit row down.
    game.drawTextBold(canvas, title, textX + stringWidth * scale / 2, textY + 18 * scale / 2, scale);
    textY += 18 * scale;
    for (String line : lines) {
      stringWidth = game.measureSmallText(line);
      game.drawText(canvas, line, textX + stringWidth * scale / 2, textY + 13 * scale / 2, scale);
      textY += 13 * scale;
    }
    return true;
  }
}
