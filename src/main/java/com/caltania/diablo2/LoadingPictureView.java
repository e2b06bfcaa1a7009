/*
 * Shows a pixel-scaled loading animation over the screen while a direct start runs, polls the game
 * session every 100 ms and removes itself once an outcome is known. start2 starts a worker thread
 * that reads ten animation frames and three text images from the loading archive and publishes
 * them through volatile fields, then schedules the first tick on the main looper. Each tick passes
 * the session's report, world presence and front state to DirectStartFiles.Progress. IN_GAME waits
 * until the resume has settled and the world is ready; other endings are either held on screen
 * with a status line or handed to the host at once. finish is the single exit.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.archive.DebugLog;
import app.archive.ResumeInfo;

import java.io.File;

final class LoadingPictureView extends FrameLayout {
  /**
   * Period of the tick loop, which is also the pace at which frameIndex can change.
   */
  private static final int FRAME_MS = 100;
  /**
   * Cap on how much one tick adds to inGameMs, so a stalled main thread counts as at most one
   * second.
   */
  private static final int MAX_FRONT_SLICE_MS = 1000;
  /**
   * Time in the game, counted in inGameMs, after which resumeSettled stops waiting. At 10000 ms it
   * still waits; it gives up only above that.
   */
  private static final long RESUME_TIMEOUT_MS = 10_000;
  /**
   * How long a held ending stays on screen before finish runs, unless a tap ends it earlier.
   */
  private static final long SHOW_DELAY_MS = 4_000;
  /** What the view needs from the screen behind it. */
  interface Host {
    /**
     * Called from finish only, after the view has been detached; the closed flag lets it run at
     * most once per view.
     */
    void onDone(DirectStartFiles.Phase phase, DirectStartFiles.StateInfo info);
    /**
     * A null text means the ending is not held on screen and finish runs at once.
     */
    String getStatusText(DirectStartFiles.Phase phase, DirectStartFiles.StateInfo info);
    /**
     * A null file skips the archive entirely and leads to the plain text fallback.
     */
    File getLoadingFile();
    GameSession getSession();
    boolean isInFront();
    boolean isWorldReady();

    /**
     * Called at most once per view, from resumeSettled, guarded by resumePaused.
     */
    void pauseGame();
  }

  private final Host host;
  /**
   * Ticks, invalidations posted by the loader thread and the hold timer all run on the main
   * thread; finish cancels every one of them with removeCallbacksAndMessages(null).
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final DirectStartFiles.Progress progress = new DirectStartFiles.Progress();
  private final Paint bitmapPaint = new Paint();
  private final Rect srcRect = new Rect();
  private final Rect dstRect = new Rect();
  private final String resourceName;
  private final int gameVersion;
  /**
   * Set at construction, so the first tick measures from construction; Progress caps that first
   * step at one second.
   */
  private long lastTickMs = SystemClock.uptimeMillis();
  private boolean closed;
  /** True once the game has been reported as in the game. */
  private boolean inGameSeen;
  /**
   * Only grows on IN_GAME ticks, and only while the host is in front, since elapsed is zero
   * otherwise.
   */
  private long inGameMs;
  private boolean gameReady;
  /**
   * The loader thread writes this last, after the label images and font, so a draw that sees it
   * non-null also sees those earlier writes.
   */
  private volatile Bitmap[] frames;
  private volatile Bitmap waitLabelImage;
  private volatile Bitmap gameLabelImage;
  private volatile Bitmap loadingLabelImage;
  private volatile ImageFactory font;
  /**
   * Set when the art cannot be used; onDraw then draws plain text, but only while frames is still
   * null.
   */
  private volatile boolean showLabels;
  /**
   * onDraw clamps this to 0..9, the ten frames kept by loadArt.
   */
  private int frameIndex;
  /**
   * Shows the hint line under the label and makes a tap try to skip the resume; each tick
   * recomputes it.
   */
  private boolean resumeWaiting;
  /** Set once the outcome of the resume has been handled, so that it is handled only once. */
  private boolean resumePaused;
  /**
   * Written by the loader thread and cleared by a skipping tap, hence volatile.
   */
  private volatile boolean resumeRequested;
  private String[] messages;
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Non-null means an ending is being held: tick stops rescheduling, onDraw shows this image as
   * the label, and a tap finishes.
   */
  private Bitmap overlayPicture;
  /** The outcome reported when the held picture is tapped away. */
  private DirectStartFiles.Phase pendingPhase;
  private DirectStartFiles.StateInfo pendingInfo;

  /**
   * A null character name means no resume is looked for. Clickable and setWillNotDraw(false) are
   * needed so the layout consumes touches and calls onDraw; filtering stays off so integer
   * upscaling keeps hard pixel edges.
   */
  LoadingPictureView(Context context, String trackedCharacter, int trackedGame, Host host) {
    super(context);
    this.host = host;
    resourceName = trackedCharacter;
    gameVersion = trackedGame;
    setBackgroundColor(0xFF000000);
    setClickable(true);
    setWillNotDraw(false);
    bitmapPaint.setFilterBitmap(false);
    bitmapPaint.setAntiAlias(false);
  }

  /**
   * Each tick schedules the next one, so this single post starts a loop that runs until finish or
   * until a held ending.
   */
  void start2() {
    Context context = getContext();
    File loadingFile = host.getLoadingFile();
    new Thread(() -> loadArt(context, loadingFile), "LoadingArt").start();
    handler.postDelayed(this::tick, FRAME_MS);
  }

  boolean isOpen() {
    return !closed;
  }

  boolean isOverlayShown() {
    return overlayPicture != null;
  }

  /**
   * The closed check lets a tick, the hold timer and a tap all reach this without reporting twice.
   * Removing callbacks first stops any further tick or hold timer once the outcome is reported.
   */
  void finish(DirectStartFiles.Phase phase, DirectStartFiles.StateInfo info) {
    if (closed) return;
    closed = true;
    handler.removeCallbacksAndMessages(null);
    DebugLog.log("direct start: loading picture away, " + phase
        + (info != null ? " (" + info + ")" : "") + " after " + progress.getTotalMs()
        + " ms in front");
    if (getParent() instanceof ViewGroup) {
      ((ViewGroup) getParent()).removeView(this);
    }
    host.onDone(phase, info);
  }

  /**
   * Runs on the worker thread. The resume check is made before the file check, so it is known even
   * when no animation can be read.
   */
  private void loadArt(Context context, File loadingFile) {
    resumeRequested =
        resourceName != null && SaveResolver.hasResumeSave(context, loadingFile, resourceName, gameVersion);
    if (loadingFile == null) {
      requestRedraw();
      return;
    }
    try (Archive archive = new Archive(loadingFile)) {
      Archive.Dc6Frame[] dcFrames =
          archive.readFrames("data\\global\\ui\\Loading\\loadingscreen.dc6", "loading");
      ImageFactory artFont30 = ImageFactory.load(archive, "font30");
      ImageFactory textFont16 = ImageFactory.load(archive, "font16");
      // At least ten frames are required and only the first ten are used; fewer leads to the text
      // fallback.
      if (dcFrames == null || dcFrames.length < 10) {
        requestRedraw();
        return;
      }
      Bitmap[] bmps = new Bitmap[10];
      for (int i = 0; i < 10; i++) {
        Archive.Dc6Frame dc = dcFrames[i];
        // Each frame becomes an ARGB bitmap built from its pixel array.
        bmps[i] = Bitmap.createBitmap(dc.pixels, dc.width, dc.height, Bitmap.Config.ARGB_8888);
      }
      waitLabelImage = renderText(artFont30, LocaleUtils.getString(context, 2131689838), 0xC7B377);
      gameLabelImage = renderText(artFont30, LocaleUtils.getString(context, 2131689839), 0xC7B377);

      loadingLabelImage =
              renderText(textFont16, LocaleUtils.getString(context, 2131689837), 0x8C8C8C);
      // Kept for rendering the status line later in showLoadingPicture.
      font = textFont16;
      frames = bmps;
      DebugLog.log("direct start: loading animation read, resume expected " + resumeRequested);
    } catch (Exception e) {
      DebugLog.log("direct start: loading animation not read: " + e);
      requestRedraw();
    }
    // Reached on success and after a caught failure, so the first draw after loading happens
    // without waiting for a tick.
    handler.post(this::invalidate);
  }

  /**
   * Posts the invalidate, so it can be called from the loader thread.
   */
  private void requestRedraw() {
    showLabels = true;
    handler.post(this::invalidate);
  }

  private void tick() {
    // While an ending is held the loop stops here for good; the hold timer or a tap ends it.
    if (closed || overlayPicture != null) return;
    long now = SystemClock.uptimeMillis();
    // Time only counts while the host is in front.
    long elapsed = host.isInFront() ? now - lastTickMs : 0;
    // Advanced even when elapsed is zero, so time spent behind other screens is never counted on
    // the next tick.
    lastTickMs = now;

    GameSession session = host.getSession();
    DirectStartFiles.StateInfo info = session != null ? session.getStateInfo() : null;
    // With no session there is no report, no world and no open front.
    boolean sessionOpen = session != null;
    boolean inGameNow = sessionOpen && session.getGameWorld() != null;
    boolean inFront = sessionOpen && session.isFrontOpen();
    DirectStartFiles.Phase phase = progress.advance(info, inGameNow, inFront, elapsed);
    if (phase == DirectStartFiles.Phase.IN_GAME) {
      if (!inGameSeen) {
        DebugLog.log("direct start: in the game after " + progress.getTotalMs()
            + " ms in front");
      }
      inGameSeen = true;

      // A long gap between two ticks counts as one second at most.
        inGameMs += Math.min(elapsed, MAX_FRONT_SLICE_MS);
      if (!gameReady && host.isWorldReady()) {
        DebugLog.log(
            "direct start: game ready (world drawn, interface rebuilt) after "
                + inGameMs
                + " ms in the game");
        gameReady = true;
      }
      // True means finish already ran, so nothing may be rescheduled; false falls through to keep
      // animating while waiting.
      if (tryLeaveGame(session)) return;
    } else if (phase != DirectStartFiles.Phase.WAIT) {
      // An ending is held in the loading picture when the host has a text for it and the animation is loaded.
      String statusText = host.getStatusText(phase, info);
      if (statusText == null || frames == null) {
        finish(phase, info);
        return;
      }
      showLoadingPicture(statusText, phase, info);
      return;
    }

    // A resume result of 2 means that no resume is coming.
    int resumeState = ResumeManager2.getResult();
    // A result of 2 turns this off even when a resume save was found at load.
    boolean resumeNeeded = resumeRequested && resumeState != 2;
    int mode = PressureRules.pickMode(sessionOpen,
            inFront, info, inGameSeen, resumeNeeded);
    frameIndex = PressureRules.stepTowards(frameIndex, mode);
    resumeWaiting = PressureRules.isStalled(frameIndex, resumeRequested, resumeState);
    invalidate();
    // Ticks that return early above (finish or a held ending) do not reach this line and so end
    // the loop.
    handler.postDelayed(this::tick, FRAME_MS);
  }

  /**
   * Lets the picture go once the resume has settled and the world is ready, or when the time spent in
   * the game says it should go anyway.
   */
  private boolean tryLeaveGame(GameSession session) {
    boolean resumeDone = resumeSettled(session);
    boolean ready = host.isWorldReady();
    if (!PressureRules.isFatigued(resumeDone, ready, inGameMs)) return false;
    if (resumeDone && ready) {
      DebugLog.log("direct start: world ready, the picture goes after " + inGameMs + " ms in the game");
    } else {
      DebugLog.log("direct start: in " +
              "the game for " + inGameMs + " ms, game ready " + ready + ", resume settled "
              + resumeDone + ": the picture goes anyway");
    }
    finish(DirectStartFiles.Phase.IN_GAME, null);
    return true;
  }

  /**
   * True when there is nothing more to wait for from a resume. A resumed character that arrives in
   * state 2 or 3 gets the game paused; after {@link #RESUME_TIMEOUT_MS} in the game the wait ends anyway.
   */
  private boolean resumeSettled(GameSession session) {
    int resumeState = ResumeManager2.getResult();
    if (!resumeRequested || resumeState == 2) return true;

    ResumeInfo resumeInfo = session != null ? session.getResumeInfo() : null;
    if (resumeState == 1 && resumeInfo != null
        && (resumeInfo.state == 2
        || resumeInfo.state == 3)) {
      if (!resumePaused) {
        DebugLog.log("direct start: resumed (state " + resumeInfo.state + "), arriving paused");
        host.pauseGame();
        resumePaused = true;
      }
      return true;
    }

    if (resumeState == 1 && resumeInfo != null && resumeInfo.state == 4) return true;

    if (inGameMs <= RESUME_TIMEOUT_MS) return false;

    if (!resumePaused) {
      DebugLog.log("direct start: no result of resume within " + RESUME_TIMEOUT_MS + " ms");
    }
    resumePaused = true;
    return true;
  }

  /** Holds the picture on the screen with the bottom part saying what actually happened. */
  private void showLoadingPicture(String statusText, DirectStartFiles.Phase phase, DirectStartFiles.StateInfo info) {
    DebugLog.log("direct start: " + phase + " shown in the loading picture");
    overlayPicture = renderText(font, statusText, PANEL_COLOR);
    if (overlayPicture == null) {
      finish(phase, info);
      return;
    }
    resumeWaiting = false;
    invalidate();
    handler.postDelayed(() -> finishFromHold(phase, info), SHOW_DELAY_MS);
    pendingPhase = phase;
    pendingInfo = info;
  }

  private void finishFromHold(DirectStartFiles.Phase phase, DirectStartFiles.StateInfo info) {
    finish(phase, info);
  }

  /**
   * Returns null for a missing font or text and for an empty render; callers treat null as no
   * image.
   */
  private static Bitmap renderText(ImageFactory font, String text, int color) {
    if (font == null || text == null) return null;
    ImageFactory.PixelGrid pixelGrid = font.render(text, color);
    if (pixelGrid == null || pixelGrid.width <= 0) return null;
    return Bitmap.createBitmap(
        pixelGrid.pixels, pixelGrid.width, pixelGrid.height, Bitmap.Config.ARGB_8888);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Bitmap[] array = frames;
    if (array == null) {
      if (showLabels) drawLabels(canvas);
      return;
    }
    int width = getWidth();
    int height = getHeight();
    Bitmap bitmap = array[Math.max(0, Math.min(9, frameIndex))];
    int scale = Math.max(1, Math.min(height * 72 / 100 / bitmap.getHeight(), width / bitmap.getWidth()));
    int textScale = Math.max(1, (scale * 2 + 1) / 3);
    int frameWidth = bitmap.getWidth() * scale;
    int frameHeight = bitmap.getHeight() * scale;
    Bitmap label =
        overlayPicture != null
            ? overlayPicture
            : (PressureRules.isSeverePhase(frameIndex) ? gameLabelImage : waitLabelImage);
    int labelHeight = label != null ? label.getHeight() * textScale : 0;
    int loadingLabelHeight =
        resumeWaiting && loadingLabelImage != null ? loadingLabelImage.getHeight() * textScale : 0;
    // Frame, label and hint are centred together, with gaps of height/30 and height/40 between them.
    int loadingGroupHeight =
        labelHeight + (labelHeight > 0 ? height / 30 : 0)
            + (loadingLabelHeight > 0 ? height / 40 + loadingLabelHeight : 0);
    // Clamped at 0 so a group taller than the view starts at the top instead of above it.
    int top = Math.max(0, (height - frameHeight - loadingGroupHeight) / 2);
    drawScaled(canvas, bitmap, (width - frameWidth) / 2, top, scale);
    // The gap is added even when there is no label, but the hint line then starts there as well.
    int labelTop = top + frameHeight + height / 30;
    if (label != null) {
      drawScaled(canvas, label, (width - label.getWidth() * textScale) / 2, labelTop, textScale);
    }
    int resumeLabelTop = labelTop + labelHeight + height / 40;
    if (loadingLabelHeight > 0) {
      drawScaled(
          canvas,
          loadingLabelImage,
          (width - loadingLabelImage.getWidth() * textScale) / 2,
          resumeLabelTop,
          textScale);
    }
  }

  /** Plain text in place of the animation when it could not be read. */
  private void drawLabels(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();
    if (messages == null) {
      messages =
          new String[] {
            LocaleUtils.getString(getContext(), 2131689838),
            LocaleUtils.getString(getContext(), 2131689839),
            LocaleUtils.getString(getContext(), 2131689837)
          };
      textPaint.setTextAlign(Paint.Align.CENTER);
    }
    textPaint.setColor(0xFFC7B377);
    textPaint.setTextSize(height / 12f);
    canvas.drawText("Diablo II", width / 2f, height * 0.42f, textPaint);
    textPaint.setColor(0xFFD2CEC6);
    textPaint.setTextSize(height / 22f);
    int messageIndex = PressureRules.isSeverePhase(frameIndex) ? 1 : 0;
    canvas.drawText(messages[messageIndex], width / 2f, height * 0.55f, textPaint);
    if (resumeWaiting) {
      canvas.drawText(messages[2], width / 2f, height * 0.65f, textPaint);
    }
  }

  /**
   * Draws the picture into the canvas, enlarged by {@code scale} without filtering.
   */
  private void drawScaled(Canvas canvas, Bitmap image, int x, int y, int scale) {
    srcRect.set(0, 0, image.getWidth(), image.getHeight());
    dstRect.set(
        x, y, x + image.getWidth() * scale, y + image.getHeight() * scale);
    canvas.drawBitmap(image, srcRect, dstRect, bitmapPaint);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // All touches go to the picture while it is up.
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
      if (overlayPicture != null) {
        finish(pendingPhase, pendingInfo);
      } else if (resumeWaiting) {
        resumeWaiting = false;
        if (ResumeManager2.armSkip()) {
          resumeRequested = false;
          DebugLog.log("direct start: resume skipped by a tap");
        } else {
          DebugLog.log("direct start: tap too late, resume goes on");
        }
        invalidate();
      }
    }
    return true;
  }

  /**
   * Colour of the status line rendered for a held ending.
   */
  private static final int PANEL_COLOR = 0xC8C8C8;
}
