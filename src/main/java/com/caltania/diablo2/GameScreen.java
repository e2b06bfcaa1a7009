package com.caltania.diablo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.caltania.R;

import app.archive.DebugLog;
import app.archive.ThemeStyler;
import app.assist.SaveState;
import app.assist.SkillTable;
import app.assist.TownWalker;
import app.input.ContainerEngine;
import app.input.InputRouter;
import app.input.KeyCode;
import app.input.MouseInput;
import app.util.ClientCallback;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view over the game: it owns the link to the game's mod ({@link GameSession}), the resume at
 * the saved place, the save, pause and revive orders, the in-game settings and help, and passes the
 * keys and touches it does not use on to the X server.
 */
public class GameScreen extends View implements SettingsHost {
    /** Frames of the game's picture drawn (app.input.RenderView counts them); the performance meter reads it. */
    public static final class Renderer {
        public static volatile int framesShown;
    }

    /** How long the guest keeps running in the background before it is suspended. */
    private static final long GRACE_MS = 2_000;
    /** A save just asked for gets this long in the background to be written. */
    private static final long SAVE_GRACE_MS = 6_000;
    /** A state record younger than this counts as a fresh word of the mod. */
    private static final long FRESH_MS = 1_000;
    private static final long TICK_MS = 100;

    private final Activity activity;
    private final InputRouter input;
    private final Runnable exitCallback;
    private final GameSession character;
    /** The idle mode (hunting, quests, town trips) that drives the hero through the control overlay. */
    private final IdleController idle;
    private final ContainerEngine engine;
    private Set<String> heldKeys = Collections.emptySet();
    /** The gamepad: pad map, sticks and aim. */
    private final GameControls controls;
    /** The on-screen joystick, buttons and top-right menu. */
    private final TouchControls touch;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint messagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ResumeManager2 resume;
    private ClientCallback keyboard;
    private boolean modExpected;
    private File gameDir;
    private File saveDir;
    private boolean paused;
    private boolean cursorLocked;
    private boolean imeShown;
    private int rightShift;
    private long saveAskedAt;
    private String settingsTag;
    private AlertDialog helpDialog;
    private boolean settingsOpen;
    private String message;
    private long messageUntil;
    private boolean closed;
    /** The HUD art of the game folder; null until it is loaded or when the folder lacks it. */
    private volatile HudRenderer hud;
    private final AutoPickup pickup = new AutoPickup();
    /** Automatic potions ("Automatik → Tränke"): which belt potion to drink this tick. */
    private final DrinkScheduler drinks = new DrinkScheduler();
    /** Potions at the merchant; {@code shopPlanned}: ordered (or found nothing to buy) this shop visit. */
    private final AlertController alerts;
    private boolean shopPlanned;
    private final CooldownTracker pickCooldowns = new CooldownTracker();
    /** Items asked for, with the time; one still on the ground after its cooldown is logged once. */
    private final Map<Long, Long> pickAskedAt = new HashMap<>();
    private final DropLog dropLog = new DropLog();
    /** The info overlay (FPS, battery, clock, …) over the game: the mod's layer 0 when it draws it, else this view. */
    private final HudRenderer2 infoOverlay;
    private final LayerStateTracker infoLayer = new LayerStateTracker(0);
    private boolean infoByMod, skillTreeOpen;
    private long threadsAt;
    /** One-time task hints: which one is due, and its tooltip. */
    private final TaskPlanner hints = new TaskPlanner();
    private final TaskPlanner.GameState hintState = new TaskPlanner.GameState();
    private final TooltipPainter hintPainter;
    /** The "?" help buttons on the stash, cube and inventory panels, drawn by the mod as layer 10. */
    private final HoverPanel helpButtons = new HoverPanel();
    private final HoverPanel.PanelState helpState = new HoverPanel.PanelState();
    private final LayerStateTracker helpLayer = new LayerStateTracker(10);
    private final int[] helpBounds = new int[4];
    /** A finger whose down a help button, the info overlay or the effect bar took: its moves and its up stay here. */
    private boolean helpTouch;
    private long stateSince;
    /** The number / text box over the game, drawn by the mod as a layer or else on this view. */
    private final InputBoxController inputBox = new InputBoxController(new InputBoxController.Host() {
        @Override public void invalidate() { GameScreen.this.invalidate(); }
        @Override public void resetHold() { }
        @Override public void setImeVisible(boolean visible) { setImeShown(visible); }
        @Override public void postDelayed(Runnable r, long delayMs) { handler.postDelayed(r, delayMs); }
        @Override public void removeCallbacks(Runnable r) { handler.removeCallbacks(r); }
    });

    /** The recipe book beside the Horadric Cube; the mod sends the cube and inventory lists. */
    private final RecipeController recipes = new RecipeController(new RecipeController.Host() {
        @Override public GameSession getGame() { return character; }
        @Override public BlobHeader getState() { return character.getGameState(); }
        @Override public HudRenderer getPlayer() { return hud; }
        @Override public Context getContext() { return activity; }
        @Override public float[] computeTransform(BlobHeader state, float[] out) {
            float scale = gameScale();
            out[0] = scale;
            out[1] = (getWidth() - 800 * scale) / 2f;
            out[2] = 0f;
            return out;
        }
        @Override public String format(int resId, Object... args) { return activity.getString(resId, args); }
        @Override public void toast(String text) { showMessage(text, 2500); }
        @Override public void invalidate() { GameScreen.this.invalidate(); }
        @Override public void setCursorLocked(boolean locked) { GameScreen.this.setCursorLocked(locked); }
        // Ladder-only recipes are offered unlocked outside single player.
        @Override public boolean isCubeReady(BlobHeader state) { return state != null && !state.singlePlayer; }
        @Override public boolean isKeyboardShown() { return imeShown; }
        @Override public void onLongPress() { performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); }
        @Override public void postDelayed(Runnable r, long delayMs) { handler.postDelayed(r, delayMs); }
        @Override public void removeCallbacks(Runnable r) { handler.removeCallbacks(r); }
    });

    /** The materials panel (runes, gems, skulls) beside the stash. */
    private final MaterialsPanel materials = new MaterialsPanel(new MaterialsPanel.Host() {
        @Override public void showMessage(String text) { GameScreen.this.showMessage(text, 2500); }
        // The panel hands over the taken material's sound (SkillGrid.soundPathFor), played from the game's archives.
        @Override public void setCursorText(String text) { SoundFeedback.playGameSound(activity, text); }
        @Override public void refresh() { invalidate(); }
        @Override public void postDelayed(Runnable r, long delayMs) { handler.postDelayed(r, delayMs); }
        @Override public void removeCallbacks(Runnable r) { handler.removeCallbacks(r); }
        @Override public void sendCraft(int kind, int index, int amount) { character.queueFetch(kind, index, amount); }
        @Override public boolean isReady() {
            SkillGrid.Snapshot s = character.getSkills();
            return s != null && s.isReady();
        }
        // The recipe book's own withdrawals go first.
        @Override public boolean isBusy() { return recipes.isBookVisible(); }
        // Kind 1 asks the mod to open the materials store.
        @Override public void requestOpen() { character.queueFetch(1, 0, 0); }
        // Kind 4 uses the selected material on the item under the cursor.
        @Override public void useItem(int index) { character.queueFetch(4, index, 1); }
        @Override public String getItemName(int index) {
            HudRenderer h = hud;
            return h != null ? h.translate(SkillGrid.skillName(index)) : null;
        }
        @Override public boolean hasItemOnCursor() {
            BlobHeader s = character.getGameState();
            return s != null && s.hoverCode != 0;
        }
        @Override public String getString(int id, Object... args) { return activity.getString(id, args); }
    });

    /** The timed-effect bar (shrines, potions, states) with countdown and tooltip. */
    private final SkillBarRenderer effects = new SkillBarRenderer();

    /** Build guidance: the next skill/stat framed, a newly learned skill bound to an F-key. */
    private SkillPointsHighlighter guidance;
    /** Spends the free points by the chosen build once a respec was started in the settings. */
    private final RespecSession respec = new RespecSession();
    private final SkillPoints.PointsListener respecListener = new SkillPoints.PointsListener() {
        @Override public void onChange(int kind, int value) { character.spendPoint(kind, value, -1); }
        @Override public void log(String msg) { DebugLog.log("respec: " + msg); }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            long now = SystemClock.uptimeMillis();
            if (resume != null) resume.update(character.getGameState(), now);
            runPickup(now);
            runPotions(now);
            updatePotionShop();
            updateHints(now);
            updateHelpButtons(now);
            updateInfo(now);
            updateRecipes(now);
            idle.tick();
            controls.follow();
            if (inputBox.isOpen()) invalidate();
            if (message != null && now >= messageUntil) {
                message = null;
                invalidate();
            }
            if (resume != null && resume.getWayOut().isActive()) invalidate();
            handler.postDelayed(this, TICK_MS);
        }
    };

    /** Touches reach the X server (engine) through the input router, keys the game gets from here through its keyboard. */
    public GameScreen(Activity activity, ContainerEngine engine, InputRouter input, Runnable exitCallback) {
        super(activity);
        this.activity = activity;
        this.input = input;
        this.exitCallback = exitCallback;
        this.engine = engine;
        try {
            character = new GameSession();
        } catch (IOException e) {
            throw new IllegalStateException("mod link: no loopback port", e);
        }
        character.start();
        idle = new IdleController(new IdleHost());
        alerts = new AlertController(activity, character, pickup);
        controls = new GameControls(activity, engine, character);
        touch = new TouchControls(activity, new TouchControls.Host() {
            @Override public boolean isPaused() { return paused; }
            @Override public void setPaused(boolean p) { GameScreen.this.setPaused(p); }
            @Override public void openRecipes() { recipes.openBook(); }
            @Override public void toggleKeyboard() { setImeShown(!imeShown); }
            @Override public void openMenu() { toggleMenu(); }
        }, this, engine, character, controls);
        infoOverlay = new HudRenderer2(activity);
        hintPainter = new TooltipPainter(activity, new TooltipPainter.Source() {
            @Override public HudRenderer getSession() { return hud; }
            @Override public float getUiScale() { return gameScale(); }
            @Override public float getPadding() { return 0f; }
            @Override public List getLines() { return Collections.emptyList(); }
            @Override public TooltipPainter.Anchor anchorOf(TaskPlanner.Task kind) { return null; }
        }, activity.getResources().getDisplayMetrics().density);
        messagePaint.setColor(0xFFC7B377);
        messagePaint.setTextAlign(Paint.Align.CENTER);
        setWillNotDraw(false);
    }

    /** The live link to the game's mod. */
    public GameSession getCharacter() {
        return character;
    }

    public void setKeyboard(ClientCallback keyboard) {
        this.keyboard = keyboard;
    }

    /** True when the started program is the one that carries the mod. */
    public void setModExpected(boolean expected) {
        modExpected = expected;
    }

    /** Takes the game and save folders and starts following the game. */
    public void loadGame(File gameDir, File saveDir, boolean gridStamped) {
        this.gameDir = gameDir;
        this.saveDir = saveDir;
        pickup.loadSettings(activity);
        infoOverlay.loadSettings();
        infoOverlay.setLogFile(saveDir);
        hints.parseEnabled(LaunchSettings.getHintsSeen(activity));
        Thread hudLoader = new Thread(() -> {
            try {
                HudRenderer loaded = HudRenderer.open(gameDir);
                hud = loaded;
                ThemeStyler.setHost(loaded);
                postInvalidate();
            } catch (IOException | RuntimeException e) {
                DebugLog.log("game screen: no HUD art: " + e);
            }
        }, "hud-load");
        hudLoader.setDaemon(true);
        hudLoader.start();
        recipes.loadRecipes(gameDir, handler);
        guidance = new SkillPointsHighlighter(activity,
                activity.getSharedPreferences("builds", Context.MODE_PRIVATE),
                text -> showMessage(String.valueOf(text), 2500));
        DebugLog.log("game screen: game " + gameDir + ", saves " + saveDir
                + (gridStamped ? "" : ", inventory grid not stamped")
                + (modExpected ? "" : ", no mod expected"));
        resume = new ResumeManager2(activity, character, new ResumeManager2.ResumeHost() {
            @Override public String getText(int resId, Object... args) {
                return activity.getString(resId, args);
            }

            // Passed as "idle blocked": the idle mode drives the hero.
            @Override public boolean isInGame() {
                return idle.isRunning();
            }

            @Override public boolean isPaused() {
                return paused;
            }

            @Override public void showMessage(String msg, long durationMs) {
                GameScreen.this.showMessage(msg, durationMs);
            }

            @Override public void onWayOutRefused() {
                invalidate();
            }

            @Override public void saveNow() {
                beginSave();
            }
        });
        if (gameDir != null) resume.setSaveRoot(gameDir);
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void showMessage(String msg, long durationMs) {
        message = msg;
        messageUntil = SystemClock.uptimeMillis() + durationMs;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOverlays(canvas);
        touch.draw(canvas);
        if (message != null) {
            messagePaint.setTextSize(getHeight() / 24f);
            canvas.drawText(message, (getWidth() - rightShift) / 2f, getHeight() * 0.2f, messagePaint);
        }
        String idleText = idle.getStatusText();
        if (idleText != null) {
            messagePaint.setTextSize(getHeight() / 30f);
            canvas.drawText(idleText, (getWidth() - rightShift) / 2f, getHeight() * 0.08f, messagePaint);
        }
        ResumePrompt wayOut = resume != null ? resume.getWayOut() : null;
        if (wayOut != null && wayOut.isActive()) {
            float density = getResources().getDisplayMetrics().density;
            wayOut.drawLabel(canvas, hud, (getWidth() - rightShift) / 2f, getHeight() * 0.28f,
                    getHeight() / 30f, density, false, SystemClock.uptimeMillis());
        }
    }

    /** Uptime of the last state record of the mod, 0 before the first. */
    public long lastFrameMs() {
        return character.lastStateTime();
    }

    /** The world is there and the mod reports its state. */
    public boolean isFrozen() {
        return character.getGameWorld() != null;
    }

    /** The mod can save now: it reports a running game. */
    public boolean canSaveNow() {
        DirectStartFiles.StateInfo info = character.getStateInfo();
        return character.isConnected() && (character.getGameWorld() != null
                || info != null && info.state == DirectStartFiles.StateInfo.IN_GAME);
    }

    /** 0 can save, 1 cannot save, 2 no game state yet. */
    public int getSaveState() {
        if (character.getGameState() == null && character.getStateInfo() == null) return 2;
        return canSaveNow() ? 0 : 1;
    }

    /** Whether the mod cannot save first: null without a fresh word of the mod. */
    public Boolean getModWord() {
        long at = character.lastStateTime();
        if (at == 0 || SystemClock.uptimeMillis() - at > FRESH_MS) return null;
        return !canSaveNow();
    }

    /** The materials file blocks the save; no materials panel runs on this screen. */
    public boolean isMaterialsBlocked() {
        return materials.isInteractive(hasWindowFocus(), SystemClock.uptimeMillis());
    }

    /** No inventory sort runs from this screen, so none is ever pending. */
    public boolean isSortDone() {
        return true;
    }

    /** The save step after the sort (window-rebuild save): no sort runs from this screen, so it saves at once. */
    public void commitInventory() {
        beginSave();
    }

    public boolean isHeroDead() {
        BlobHeader s = character.getGameState();
        return s != null && s.lifeMax > 0 && s.life == 0;
    }

    public boolean tryRevive() {
        return character.sendRevive();
    }

    /** Asks the mod to save and notes the place to resume at. */
    public void beginSave() {
        long now = SystemClock.uptimeMillis();
        saveAskedAt = now;
        character.requestSave();
        if (resume != null) resume.saveNow(now);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        character.sendPause(paused);
    }

    public long getBackgroundGraceMs() {
        return saveAskedAt != 0 && SystemClock.uptimeMillis() - saveAskedAt < SAVE_GRACE_MS
                ? SAVE_GRACE_MS : GRACE_MS;
    }

    /** Keeps the place to resume at before the game ends. */
    public void flushState() {
        if (resume != null) {
            resume.rememberPlace(SystemClock.uptimeMillis());
            resume.saveOnExit();
        }
    }

    /** Tells the mod to end the game and closes the link. */
    public void shutdown() {
        closed = true;
        handler.removeCallbacks(tick);
        character.sendQuit();
        character.close();
    }

    /** The game was left: the next launcher start shows the start page instead of a direct start. */
    public void resetStartPage() {
        if (gameDir == null) return;
        try {
            DirectStartFiles.writeMarker(gameDir, null);
        } catch (IOException e) {
            DebugLog.log("game screen: direct-start marker not removed: " + e);
        }
    }

    public boolean isModalOpen() {
        return settingsOpen || helpDialog != null && helpDialog.isShowing();
    }

    /** Closes the game's topmost panel (Escape into the game) while the mod reports one open. */
    public boolean closeTopPanel() {
        BlobHeader s = character.getGameState();
        if (s == null || !s.hasAnyBit()) return false;
        long t = SystemClock.uptimeMillis();
        engine.keyboard.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE, 0));
        engine.keyboard.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE, 0));
        return true;
    }

    /** Closes this screen's own dialogs. */
    public boolean closeDialogs() {
        if (helpDialog != null && helpDialog.isShowing()) {
            helpDialog.dismiss();
            return true;
        }
        return false;
    }

    /** The on-screen keyboard is up and takes Back. */
    public boolean hasOpenPanel() {
        if (!imeShown) return false;
        setImeShown(false);
        return true;
    }

    private void setImeShown(boolean shown) {
        imeShown = shown;
        if (keyboard != null) keyboard.call(shown);
    }

    public boolean isImeShown() {
        return imeShown;
    }

    /** The mouse entry switches between a locked and a free cursor. */
    public boolean isCompactMenu() {
        return !cursorLocked;
    }

    public void setCursorLocked(boolean locked) {
        cursorLocked = locked;
        showMessage(activity.getString(locked ? R.string.d2_mouse_locked : R.string.d2_mouse_free), 1500);
    }

    /** The settings dialog, opened at the resolution row (the game's lines). */
    public void showSettings(Activity activity) {
        settingsTag = "gameLines";
        settingsOpen = true;
        DialogUtils.showSettingsDialog(activity, this);
    }

    public void openHelp() {
        helpDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.d2_menu_help)
                .setMessage(R.string.d2_help_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        helpDialog.show();
    }

    public void toggleMenu() {
        exitCallback.run();
    }

    public void onLocaleChanged() {
        invalidate();
    }

    public void setRightShift(int shift) {
        rightShift = shift;
        invalidate();
    }

    /**
     * A key while the resume is pending cancels it; at the way-out prompt the gamepad's A or Start
     * plays on and B takes the way out.
     */
    public void onKeyPreview(KeyEvent event) {
        if (resume == null) return;
        long now = SystemClock.uptimeMillis();
        if (event.getAction() == KeyEvent.ACTION_DOWN && resume.isPending(now)) {
            resume.cancel();
        }
        int button = event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A ? 0
                : event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B ? 1
                : event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START ? 7 : -1;
        if (button >= 0 && event.getAction() == KeyEvent.ACTION_UP && resume.getWayOut().onPadPress(button, now)) {
            invalidate();
        }
    }

    /** Select on a gamepad shows or hides the on-screen keyboard; the other pad buttons play. */
    public boolean handleGameKey(KeyEvent event) {
        if (handleBookKey(event)) return true;
        if (event.getKeyCode() != KeyEvent.KEYCODE_BUTTON_SELECT) return controls.onKey(event);
        if (event.getAction() == KeyEvent.ACTION_UP) setImeShown(!imeShown);
        return true;
    }

    /** Menu and the gamepad's Start open the menu. */
    public boolean handleMenuKey(KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_MENU && code != KeyEvent.KEYCODE_BUTTON_START) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) toggleMenu();
        return true;
    }

    /**
     * A tap on the resume note cancels the resume, a tap at the way-out prompt answers it;
     * everything else goes on to the game.
     */
    public boolean handleMotion(MotionEvent event) {
        if (resume == null) return false;
        long now = SystemClock.uptimeMillis();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && resume.isTapInBounds(event.getX(), event.getY(), now)) {
            resume.cancel();
            return true;
        }
        ResumePrompt wayOut = resume.getWayOut();
        if (!wayOut.isActive()) return false;
        if (action == MotionEvent.ACTION_DOWN) {
            wayOut.updateHover(event.getX(), event.getY(), now);
        } else if (action == MotionEvent.ACTION_UP) {
            wayOut.onTap(event.getX(), event.getY(), now);
            invalidate();
        }
        return true;
    }

    /** The gamepad's sticks and triggers. */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return controls.onMotion(event) || super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The player's own touch (not the idle mode's, device -81) drops a pause the idle mode still owes.
        if (event.getDeviceId() != -81 && event.getActionMasked() == MotionEvent.ACTION_DOWN) idle.onPlayerTookOver();
        return handleInputBoxTouch(event) || handleRecipeTouch(event) || handleHelpTouch(event) || handleMotion(event)
                || touch.onTouch(event) || !cursorLocked && touchGame(event);
    }

    /**
     * A touch on the game's picture: with "Tippen bewegt" (and for the idle mode and a mouse) it clicks there, so
     * the hero walks; without, the finger moves the pointer and its lift clicks only where the game reports
     * something under the pointer (hoverCode).
     */
    private boolean touchGame(MotionEvent event) {
        int action = event.getActionMasked();
        if (LaunchSettings.isTapMoves(activity) || event.getDeviceId() == -81
                || event.isFromSource(InputDevice.SOURCE_MOUSE)
                || action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            return input.onMotionEvent(event);
        }
        MotionEvent move = MotionEvent.obtain(event);
        move.setAction(MotionEvent.ACTION_MOVE);
        boolean taken = input.onMotionEvent(move);
        move.recycle();
        BlobHeader s = character.getGameState();
        if (taken && action == MotionEvent.ACTION_UP && s != null && s.hoverCode != 0) {
            engine.pressButton(MouseInput.MouseButton.BUTTON_LEFT);
            handler.postDelayed(() -> engine.releaseButton(MouseInput.MouseButton.BUTTON_LEFT), 80);
        }
        return taken;
    }

    /** The game's 800x600 picture fills the view's height, centred: one game unit in view pixels. */
    private float gameScale() {
        return getHeight() / 600f;
    }

    /** A pixel of the game's picture on a screen of w x h (the view, or the X screen the game fills alike). */
    static float[] onScreen(float x, float y, int w, int h) {
        float scale = h / 600f;
        return new float[] {(w - 800 * scale) / 2f + x * scale, y * scale};
    }

    /**
     * The HUD chrome across the bottom (the bars reach the view's sides), and the input box:
     * as the mod's layer when the mod draws it, else on this view.
     */
    private void drawOverlays(Canvas canvas) {
        HudRenderer h = hud;
        if (h == null || getHeight() <= 0) return;
        float scale = gameScale();
        BlobHeader state = character.getGameState();
        if (state != null) {
            h.drawFrame(canvas, Math.round(getWidth() / scale), 600, scale, 0f, 0f,
                    state.lifePercent, state.manaPercent);
            if (LaunchSettings.isOrbNumbers(activity)) {
                h.drawCounts(canvas, Math.round(getWidth() / scale), 600, scale, 0f, 0f, true,
                        state.life, state.lifeMax, state.mana, state.manaMax, true, true);
            }
        }
        drawRecipes(canvas, h, scale);
        float left = (getWidth() - 800 * scale) / 2f;
        // "Ziel hervorheben": a ring on the aim's kept target (a pixel of the game's picture).
        float[] target = controls.keptTarget();
        if (target != null && h.hasBelt() && LaunchSettings.isHighlight(activity)) {
            float[] at = onScreen(target[0], target[1], getWidth(), getHeight());
            h.drawDisc(canvas, at[0], at[1], 20 * scale, scale);
        }
        // The info rows show while the mod reports the game (the flag is "shown": the rows and
        // the row frame are drawn only with it).
        if (infoOverlay.isActive() && state != null && !infoByMod) {
            infoOverlay.draw(canvas, h, 800, 600, scale, left, 0f, true, false, false);
        }
        hintPainter.draw(canvas, hints.getCurrent(), getWidth());
        inputBox.updateLayout(new float[] {scale, left, 0f}, 800, 600, 0f);
        if (!inputBox.drawLayer(character, h.getCatalog(), SystemClock.uptimeMillis())) {
            inputBox.draw(canvas, h);
        }
    }

    /**
     * The info overlay's rows: the pick orders still open and the threads of the guest's processes (every 5 s);
     * the overlay goes to the mod as layer 0 when it draws layers.
     */
    private void updateInfo(long now) {
        infoOverlay.setPendingCount(pickAskedAt.size());
        if (now - threadsAt >= 5_000) {
            threadsAt = now;
            int threads = 0;
            for (Object p : ProcessScanner.findWineProcesses(new File("/proc"), RuntimeInstaller.getRootfsDir(activity),
                    android.os.Process.myUid(), android.os.Process.myPid(), null)) {
                String[] tasks = new File("/proc/" + ((ProcessScanner.WineProcess) p).pid + "/task").list();
                threads += tasks != null ? tasks.length : 0;
            }
            infoOverlay.setThreadCount(threads);
        }
        HudRenderer h = hud;
        PacketBuilder scene = h != null && character.hasFlag(64) && infoOverlay.isActive() && character.getGameState() != null
                ? infoOverlay.buildScene(h.getCatalog(), 800, 600, true, false) : null;
        infoByMod = infoLayer.update(scene, 800, 600, now, character.getLayerSource(), character.getLayerTarget(),
                character::layerAt);
    }

    /** The recipe book, materials panel and effect bar follow the mod's latest reports. */
    private void updateRecipes(long now) {
        BlobHeader state = character.getGameState();
        SkillGrid.Snapshot skills = character.getSkills();
        HudRenderer h = hud;
        float scale = gameScale();
        recipes.updateFrame(state, skills, now);
        if (skills != null && state != null && scale > 0) {
            // "Materialien-Lager" off: the panel gets no report, so it is neither shown nor touched.
            materials.setGrid(LaunchSettings.isMaterials(activity) ? skills : null,
                    new float[] {scale, (getWidth() - 800 * scale) / 2f, 0f}, state.gameWidth, state.gameHeight, state.panelMask);
        }
        materials.update(skills, hasWindowFocus(), now);
        byte[] fx = character.getEffects();
        if (h != null) effects.setContext(activity, h);
        if (fx != null && fx != lastEffects) {
            lastEffects = fx;
            effects.setSlots(SkillBarRenderer.parseSlots(fx, fx.length), now);
        }
        if (guidance != null && state != null && h != null) {
            guidance.update(state, character, h, false, now);
            // The skill tree opened for a character without a chosen build: the chooser of its class's builds.
            String name = character.getCharName();
            if (state.hasBitSet(4) && !skillTreeOpen && name != null && !guidance.isBuildSelected(state.classId, name)
                    && !guidance.getBuildsFor(state.classId).isEmpty()) {
                BuildDialogs.show(activity, guidance, state.classId, name, h, state, character.getFreshPoints(1_500L));
            }
            skillTreeOpen = state.hasBitSet(4);
            updateRespec(state, character.getCharName(), h, now);
        }
        if (recipes.isBookVisible() || materials.isInteractive(hasWindowFocus(), now) || effects.isActive(now)) {
            invalidate();
        }
    }

    /** A respec started in the settings runs once per character until the plan takes no more points. */
    private void updateRespec(BlobHeader state, String name, HudRenderer h, long now) {
        if (respec.getState() == 0 && name != null && LaunchSettings.isRespecEnabled(activity)
                && LaunchSettings.isRespecStarted(activity)) {
            respec.start(state.classId, name);
        }
        if (!respec.isActive()) return;
        respec.update(guidance.findBuild(state.classId, name), h.skillTable, character.getFreshPoints(1_500L),
                state.classId, name, !paused, now, respecListener);
        if (!respec.isActive()) {
            LaunchSettings.setRespecStarted(activity, false);
            DebugLog.log(respec.toString());
        }
    }

    private void drawRecipes(Canvas canvas, HudRenderer h, float scale) {
        long now = SystemClock.uptimeMillis();
        if (guidance != null) {
            guidance.draw(canvas, h, character.getGameState(), character.getFreshPoints(1_500L),
                    character.getCharName(), new float[] {scale, (getWidth() - 800 * scale) / 2f, 0f}, now);
        }
        recipes.drawBook(now, true);
        materials.draw(canvas, h, hasWindowFocus(), now);
        effects.draw(canvas, h, 800, 600, scale, (getWidth() - 800 * scale) / 2f, 0f, now);
    }

    /** Touches on the effect bar, the materials panel and the recipe book. */
    private boolean handleRecipeTouch(MotionEvent event) {
        long now = SystemClock.uptimeMillis();
        float x = event.getX(), y = event.getY();
        int action = event.getActionMasked();
        boolean focused = hasWindowFocus();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            if (effects.onTap(x, y, now)) {
                helpTouch = true;
                invalidate();
                return true;
            }
            materialsTouch = materials.isOverTarget(x, y, focused, false, now);
            if (materialsTouch) {
                materials.onPress(x, y);
                return true;
            }
            bookTouch = recipes.hitTest(x, y, inputBox.isOpen());
            if (bookTouch) recipes.onTouchDown(x, y);
            return bookTouch;
        }
        if (materialsTouch) {
            if (action == MotionEvent.ACTION_MOVE) materials.onMove(x, y);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                materials.onRelease(x, y, action == MotionEvent.ACTION_CANCEL);
                materialsTouch = false;
            }
            invalidate();
            return true;
        }
        if (bookTouch) {
            if (action == MotionEvent.ACTION_UP) {
                recipes.onTouchUp(x, y, downX, downY, event.getPointerCount() > 1);
                bookTouch = false;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                bookTouch = false;
            }
            return true;
        }
        return false;
    }

    /** The gamepad button whose press the open recipe book took; its release is taken too. */
    private int bookButton = -1;

    /** While the recipe book is open the gamepad's buttons (GamepadMapper's numbers) work the book. */
    private boolean handleBookKey(KeyEvent event) {
        int button = GamepadMapper.keyCodeToButton(event.getKeyCode(), event.getFlags());
        if (button < 0) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            bookButton = recipes.isBookVisible() && recipes.handleKey(button) ? button : -1;
            return bookButton >= 0;
        }
        boolean taken = event.getAction() == KeyEvent.ACTION_UP && button == bookButton;
        if (taken) bookButton = -1;
        return taken;
    }

    private byte[] lastEffects;
    private boolean materialsTouch, bookTouch;
    private float downX, downY;

    /**
     * Feeds the task hints from the mod's state: a hint may start after 2 s of a steady state; the
     * hints shown are kept in the settings so each appears once.
     */
    private void updateHints(long now) {
        BlobHeader state = character.getGameState();
        InventoryState inv = character.getInventory();
        if (state == null) {
            stateSince = 0;
        } else if (stateSince == 0) {
            stateSince = now;
        }
        TaskPlanner.GameState g = hintState;
        g.loading = state == null;
        g.inMenu = character.isInMenu();
        g.menuOpen = state != null && state.hasAnyBit();
        g.dialog = isModalOpen();
        g.busy = inputBox.isOpen() || paused;
        g.stableTime = stateSince == 0 ? 0 : now - stateSince;
        g.resumable = resume != null && resume.isPending(now);
        g.takeAvailable = state != null && pickup.anyPickEnabled() && !state.items.isEmpty();
        g.mercAvailable = inv != null && inv.hasMercenary();
        g.pointsAvailable = state != null && (state.statPointsFree || state.skillPointsFree);
        hints.update(g, now);
        if (hints.consumeChanged()) LaunchSettings.setHintsSeen(activity, hints.toCsv());
        if (hints.getCurrent() != null) invalidate();
    }

    /**
     * The help buttons follow the game's open panels (the panel-mask bits: 1 inventory, 12 shop,
     * 25 stash, 26 cube, 36 hireling); the first unseen one opens by itself once, the others on a
     * tap. The layer goes to the mod when it draws layers.
     */
    private void updateHelpButtons(long now) {
        // "Bedienhilfe in Fenstern" off: no panel counts as open, so no button is drawn or taken.
        BlobHeader state = LaunchSettings.isWindowInfo(activity) ? character.getGameState() : null;
        HudRenderer h = hud;
        HoverPanel.PanelState ps = helpState;
        ps.inventoryOpen = state != null && state.hasBitSet(1);
        ps.shopOpen = state != null && state.hasBitSet(12);
        ps.stashOpen = state != null && state.hasBitSet(25);
        ps.cubeOpen = state != null && state.hasBitSet(26);
        ps.mercOpen = state != null && state.hasBitSet(36);
        HoverPanel.PanelTarget first = helpButtons.pickTarget(ps, t -> hints.isEnabled(seenTask(t)), now);
        if (first != null) hints.enable(seenTask(first));
        PacketBuilder layer = h == null || !character.hasFlag(64) ? null
                : helpButtons.buildPanel(h.getCatalog(), ps, this::helpText, 800, 600, now, helpBounds);
        helpLayer.update(layer, 800, 600, now, character.getLayerSource(), character.getLayerTarget(),
                character::layerAt);
    }

    private static TaskPlanner.Task seenTask(HoverPanel.PanelTarget target) {
        return target == HoverPanel.PanelTarget.STASH ? TaskPlanner.Task.WIN_STASH
                : target == HoverPanel.PanelTarget.CUBE ? TaskPlanner.Task.WIN_CUBE : TaskPlanner.Task.WIN_INVENTORY;
    }

    private String helpText(HoverPanel.PanelTarget target, boolean full, boolean dragging) {
        switch (target) {
            case STASH: return activity.getString(R.string.hud_help_stash);
            case CUBE: return activity.getString(full ? R.string.hud_help_cube_full : R.string.hud_help_cube);
            case INVENTORY: return activity.getString(R.string.hud_help_inventory);
            case SHOP: return activity.getString(R.string.hud_help_merc);
            default: return activity.getString(R.string.hud_help_shop);
        }
    }

    private boolean handleHelpTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN) {
            boolean taken = helpTouch;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) helpTouch = false;
            return taken;
        }
        helpTouch = getHeight() > 0 && takesHelpTap(event);
        return helpTouch;
    }

    /** A tap on a help button or its tooltip (in the game's 800x600 units). */
    private boolean takesHelpTap(MotionEvent event) {
        float scale = gameScale();
        float x = (event.getX() - (getWidth() - 800 * scale) / 2f) / scale;
        float y = event.getY() / scale;
        long now = SystemClock.uptimeMillis();
        // The info overlay's button switches its details row; a tap on that row shows the log lines.
        BlobHeader state = character.getGameState();
        if (state != null && infoOverlay.isGraphEnabled() && HudLayout.contains(HudLayout.topRect(800, 600), x, y)) {
            infoOverlay.toggleDetails();
            invalidate();
            return true;
        }
        if (state != null && HudLayout.contains(infoOverlay.buildGraph(hud, 800, 600, false), x, y)) {
            String name = character.getCharName();
            boolean chosen = guidance != null && guidance.isBuildSelected(state.classId, name);
            showMessage(String.join(" · ", infoOverlay.getLogLines(System.currentTimeMillis(), chosen, name)), 3000);
            return true;
        }
        int[] tip = helpBounds[2] > 0 ? helpBounds : null;
        return helpButtons.handleClick(x, y, helpState, now, tip);
    }

    /** Touches go to the open input box first. */
    private boolean handleInputBoxTouch(MotionEvent event) {
        if (!inputBox.isOpen()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            inputBox.onTouchDown(event.getX(), event.getY());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            inputBox.onTouchUp(event.getX(), event.getY(), action == MotionEvent.ACTION_CANCEL);
        }
        return true;
    }

    /**
     * Potions at the merchant (AlertController): while the shop is open (panel bit 12) the missing
     * potions are planned and ordered once a visit; the mod's answer is shown when it comes.
     */
    private void updatePotionShop() {
        BlobHeader state = character.getGameState();
        if (state == null || !state.hasBitSet(12)) {
            shopPlanned = false;
        } else if (!shopPlanned && alerts.isEligible(state)) {
            shopPlanned = true;
            String note = alerts.submitSample(state);
            if (note != null) showMessage(note, 2500);
        }
        String answer = alerts.pollMessage();
        if (answer != null) showMessage(answer, 2500);
    }

    /**
     * Auto pickup and belt refill on the mod's latest state and inventory: at most one refill and
     * one pick order per tick; an item asked for is not asked for again while its cooldown runs.
     */
    private void runPickup(long now) {
        BlobHeader state = character.getGameState();
        InventoryState inv = character.getInventory();
        if (state == null || inv == null) return;
        int refill = pickup.autoUseBelt(state, inv, now);
        if (refill >= 0) character.sendOrder(GameSession.CMD_BELT, new byte[] {(byte) refill});
        if (!pickup.anyPickEnabled()) return;
        pickCooldowns.removeExpired(now);
        for (Iterator<Map.Entry<Long, Long>> it = pickAskedAt.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Long> asked = it.next();
            if (pickCooldowns.isBlocked(2, asked.getKey(), now)) continue;
            it.remove();
            if (CooldownTracker.hasItem(state, 1, asked.getKey())) {
                String note = dropLog.logOnce(2, asked.getKey(), now, asked.getValue());
                if (note != null) DebugLog.log(note);
            }
        }
        for (BlobHeader.TableEntry item : state.items) {
            if (pickCooldowns.isBlocked(2, item.id, now) || !pickup.shouldPick(state, item, inv)) continue;
            character.sendOrder(GameSession.CMD_PICK, new byte[] {(byte) item.id, (byte) (item.id >> 8),
                    (byte) (item.id >> 16), (byte) (item.id >> 24)});
            pickCooldowns.setExpiry(2, item.id, CooldownTracker.expiryFor(2, false, now));
            pickAskedAt.put(item.id, now);
            break;
        }
    }

    /**
     * Automatic potions on the mod's latest state: the rows "Heiltrank unter", "Verjüngung unter" and
     * "Manatrank unter" (mana only with "Heil- und Manatränke"); each drink taken by the belt key of the
     * column holding that kind, as the heal and mana buttons take it.
     */
    private void runPotions(long now) {
        BlobHeader state = character.getGameState();
        int potions = LaunchSettings.getPotions(activity);
        if (state == null || potions == 0) return;
        drinks.ratioA = LaunchSettings.getAutoLife(activity);
        drinks.ratioB = LaunchSettings.getAutoRejuv(activity);
        drinks.ratioC = potions == 2 ? LaunchSettings.getAutoMana(activity) : 0;
        DrinkScheduler.DrinkPlan plan = drinks.plan(DrinkScheduler.DrinkSnapshot.from(state), now);
        for (DrinkScheduler.Drink drink : new DrinkScheduler.Drink[] {plan.primary, plan.secondary}) {
            // Kinds 0 heal, 1 mana, 2 rejuvenation are the belt's 1, 2, 3.
            KeyCode key = drink != null ? controls.beltKey(drink.kind + 1) : null;
            if (key == null) continue;
            engine.pressKey(key);
            engine.releaseKey(key);
            drinks.recordEvent(drink.kind, now);
        }
    }

    // SettingsHost
    @Override
    public void onBack() {
        settingsOpen = false;
        settingsTag = null;
    }

    @Override
    public void onSelect(String tag) {
        settingsTag = tag;
    }

    @Override
    public String currentTag() {
        return settingsTag;
    }

    @Override
    public void onDone() {
        settingsOpen = false;
        settingsTag = null;
    }

    /** The menu entry "Knöpfe verschieben": the touch controls' edit mode on or off. */
    public void editButtons() {
        touch.setEditing(!touch.isEditing());
    }

    /** The menu entry of the idle mode: starts it, or ends it while it runs. */
    public void toggleIdle() {
        if (idle.isRunning()) {
            idle.setEnabled(false);
        } else {
            idle.request();
            idle.setEnabled(true);
        }
    }

    /** What the idle mode asks of the screen. */
    private final class IdleHost implements IdleController.Host {
        @Override public String getString(int resId, Object... formatArgs) {
            return activity.getString(resId, formatArgs);
        }

        @Override public GameSession getCharacter() {
            return character;
        }

        @Override public void refresh() {
            postInvalidate();
        }

        /** An F-key slot with a skill on it. */
        @Override public boolean hasOption(int key) {
            BlobHeader s = character.getGameState();
            return s != null && key >= 0 && key < s.slotIds.length && s.slotIds[key] != 0xFFFF;
        }

        /** The state record, while it is fresh. */
        @Override public BlobHeader getStatus() {
            return SystemClock.uptimeMillis() - character.lastStateTime() <= 2000 ? character.getGameState() : null;
        }

        /** Unit ids the idle mode leaves out: none are excluded from this screen. */
        @Override public Set<Long> getOwnedSkills() {
            return Collections.emptySet();
        }

        @Override public SkillTable getConfig() {
            HudRenderer h = hud;
            return h != null ? h.skillTable : null;
        }

        @Override public boolean hasRoleAt(int classId, String characterName) {
            return findBuild(classId, characterName) != null;
        }

        @Override public TownWalker.Supplies resolveRoute(SaveState state) {
            return alerts.createRecord(state);
        }

        @Override public boolean isPauseWanted() {
            return paused;
        }

        @Override public BinaryRuleTable getInputState() {
            HudRenderer h = hud;
            return h != null ? h.weapons : null;
        }

        /** The synthetic touches go where the player's would: the window's views. */
        @Override public void onTouch(MotionEvent event) {
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
        }

        /** The control layout: screen size, the game picture and the joystick at its centre (the hero). */
        @Override public String getUserName() {
            float scale = gameScale();
            int w = Math.round(800 * scale), h = Math.round(600 * scale);
            int left = (getWidth() - rightShift - w) / 2;
            try {
                JSONObject layout = new JSONObject().put("w", getWidth()).put("h", getHeight())
                        .put("ms", character.lastStateTime())
                        .put("spiel", new JSONArray().put(left).put(0).put(w).put(h))
                        .put("pauseGewollt", paused);
                touch.describe(layout, character.getGameState(), hud);
                return layout.toString();
            } catch (JSONException e) {
                return "{}";
            }
        }

        /** Keys held on the game's keyboard: "shift" holds the left Shift (attack in place). */
        @Override public void setHeld(Set keys) {
            Set<String> wanted = keys != null ? new HashSet<String>(keys) : Collections.<String>emptySet();
            boolean shift = wanted.contains("shift");
            if (shift != heldKeys.contains("shift") && engine != null) {
                if (shift) engine.pressKey(KeyCode.KEY_SHIFT_L);
                else engine.releaseKey(KeyCode.KEY_SHIFT_L);
            }
            heldKeys = wanted;
        }

        @Override public File getDataDir() {
            return saveDir;
        }

        @Override public void showMessage(String msg) {
            GameScreen.this.showMessage(msg, 2500);
        }

        @Override public void pause(boolean pauseWanted) {
            setPaused(pauseWanted);
        }

        @Override public SkillBuilds.Build findBuild(int classId, String characterName) {
            SkillPointsHighlighter g = guidance;
            return g != null ? g.findBuild(classId, characterName) : null;
        }

        @Override public boolean isAutoTrade() {
            return LaunchSettings.isAutoTrade(activity);
        }
    }
}
