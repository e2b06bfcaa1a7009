/*
 * Draws a layer of round virtual buttons over the game view and turns touches into key presses,
 * cursor moves and mouse clicks sent through the ContainerEngine bridge. When the OmbuClient
 * reports a connection, many touches instead become short text commands sent through that client.
 * onTouchEvent hit-tests buttons and free terrain touches, and onButtonPressed and releaseButton
 * act on each button by its tipo. Timed follow-ups are queued with postDelayed on the view's
 * handler, and a 100 ms poll loop started on attach drives joystick, aiming and long-press skill
 * selection. Button positions, the size factor and skill bindings persist in SharedPreferences,
 * and layoutButtons must run after a size change before any button can be hit.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.input.ContainerEngine;
import app.input.KeyCode;
import app.input.MouseInput;

/**
 * Capa táctil sobre la partida: botones editables, selector de habilidades y puente local.
 */
public class OmbuControlsView extends View implements OmbuClient.Listener {

    /**
     * Botón virtual con ubicación, estado de toque e icono opcional.
     * tipo: 0 tecla, 1 habilidad, 2 acción, 3 teclado, 4 ALT fijo, 5 palanca, 6 mover, 7 poción, 8 salir.
     */
    private static final class ControlButton {
        /**
         * Prefix for every SharedPreferences entry of this button (x_, y_, _id, _nombre, _ruta,
         * _cuadro, _izq), so ids must stay distinct across allButtons or saved data collides.
         */
        final String id;
        final String caption;
        final KeyCode key;
        final int tipo;
        /**
         * Center and radius in view pixels, set by layoutButtons; a radius of 0 means the layout
         * has not run yet, and findButtonAt skips such buttons.
         */
        float x, y, radius;
        boolean pressed;
        /**
         * Pointer currently holding the button, or -1 when free; ACTION_MOVE and the up events
         * match fingers to buttons through this id.
         */
        int pointerId = -1;
        /**
         * Latest position of the holding finger; the joystick direction and a hotkey's drag vector
         * are both measured from the button center to this point.
         */
        float targetX, targetY;
        /**
         * dragging means a hotkey finger moved at least 0.7 radius away; holdFired means the press
         * opened the skill picker, so the release casts nothing; remoteTapPending means a second
         * finger already sent an aimed cast for this held hotkey.
         */
        boolean dragging, holdFired, remoteTapPending;
        /**
         * pressTime drives the hold ring and the 3 s picker timer; lastSendTime throttles repeated
         * casts to one per 220 ms, and 0 means nothing was cast during the current press.
         */
        long pressTime, lastSendTime;
        Bitmap icon;
        /**
         * Bound skill id, -1 when unbound; label and icon describe that skill, and inverted marks
         * a left-side skill, which is sent as "I" where a right-side one is sent as "D".
         */
        int itemId = -1;
        String label;
        boolean inverted;

        ControlButton(String id, String caption, KeyCode key, int tipo) {
            this.id = id;
            this.caption = caption;
            this.key = key;
            this.tipo = tipo;
        }
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch rectangle shared by all draw helpers; its contents only hold within a single helper
     * call.
     */
    private final RectF tmpRect = new RectF();
    /**
     * Reused path for clipping a hotkey icon to a circle.
     */
    private final Path circlePath = new Path();

    /**
     * Skill hotkeys. Index 0 is also the skill used by free-touch aiming and index 2 is appended
     * to that aim command; indices 0 to 2 sit in the bottom-left cluster and 3 to 5 in the second
     * top row.
     */
    private final ControlButton[] hotkeys = {
            new ControlButton("h1", "1", KeyCode.KEY_F1, 1),
            new ControlButton("h2", "2", KeyCode.KEY_F2, 1),
            new ControlButton("h3", "3", KeyCode.KEY_F3, 1),
            new ControlButton("h4", "4", KeyCode.KEY_F4, 1),
            new ControlButton("h5", "5", KeyCode.KEY_F5, 1),
            new ControlButton("h6", "6", KeyCode.KEY_F6, 1)
    };
    /**
     * Sends "A" through the client on press and is hidden while the client is disconnected.
     */
    private final ControlButton actionButton = new ControlButton("accion", "", null, 2);
    /**
     * Potions are placed in an arc around the joystick and are shifted along with it; edit mode
     * does not let them be dragged alone, and layoutButtons reads no saved position for them.
     */
    private final ControlButton[] potions = {
            new ControlButton("p1", "1", KeyCode.KEY_1, 7),
            new ControlButton("p2", "2", KeyCode.KEY_2, 7),
            new ControlButton("p3", "3", KeyCode.KEY_3, 7),
            new ControlButton("p4", "4", KeyCode.KEY_4, 7)
    };
    /**
     * Type 5 joystick: with a connection its direction is sent as "M" commands, without one it
     * walks by holding the left mouse button toward a cursor position.
     */
    private final ControlButton joystick = new ControlButton("palanca", "", null, 5);
    private final ControlButton escButton = new ControlButton("esc", "ESC", KeyCode.KEY_ESC, 0);
    private final ControlButton enterButton = new ControlButton("enter", "⏎", KeyCode.KEY_ENTER, 0);
    private final ControlButton abcButton = new ControlButton("abc", "ABC", null, 3);
    private final ControlButton invButton = new ControlButton("inv", "INV", KeyCode.KEY_I, 0);
    private final ControlButton mapButton = new ControlButton("mapa", "MAPA", KeyCode.KEY_TAB, 0);
    private final ControlButton skillsButton = new ControlButton("arbol", "HAB", KeyCode.KEY_T, 0);
    private final ControlButton mhButton = new ControlButton("mh", "MH", KeyCode.KEY_Y, 0);
    private final ControlButton mercButton = new ControlButton("merc", "MERC", KeyCode.KEY_O, 0);
    private final ControlButton altButton = new ControlButton("alt", "ALT", KeyCode.KEY_ALT_L, 4);
    private final ControlButton moveButton = new ControlButton("mover", "✥", null, 6);
    private final ControlButton weaponsButton = new ControlButton("armas", "⇄", KeyCode.KEY_W, 0);
    /**
     * Type 8: on press it sends its key with a fixed keysym through the bridge, only when
     * connected and in game, and at most once every 4 s.
     */
    private final ControlButton exitButton = new ControlButton("salir", "X", KeyCode.KEY_F13, 8);
    /**
     * Order matters: findButtonAt returns the first visible match, so earlier entries win where
     * hit areas overlap, and onDraw paints in this order, so later entries draw on top.
     */
    private final ControlButton[] allButtons = {
            hotkeys[0],
            hotkeys[1],
            hotkeys[2],
            hotkeys[3],
            hotkeys[4],
            hotkeys[5],
            actionButton,
            potions[0],
            potions[1],
            potions[2],
            potions[3],
            joystick,
            escButton,
            enterButton,
            abcButton,
            invButton,
            mapButton,
            skillsButton,
            mhButton,
            mercButton,
            altButton,
            moveButton,
            weaponsButton,
            exitButton
    };

    private final Runnable exitCallback;
    private final ContainerEngine bridge;
    private final SharedPreferences prefs;
    /**
     * Display density; every size given in dp-like units is multiplied by it.
     */
    private final float density;
    /**
     * Game view set through setVistaJuego; captureIconFromSurface only works when it is a
     * SurfaceView.
     */
    private View gameView;

    /** Métricas para convertir coordenadas de pantalla a coordenadas del juego (800x600). */
    private float escala = 1;
    /**
     * viewLeft and viewTop locate the game image in view pixels, mouseOrigin is added to game
     * coordinates before the cursor moves, and referenceWidth is the game width, 800 until
     * setScreenMetrics runs.
     */
    private float viewLeft, viewTop, mouseOriginX, mouseOriginY, referenceWidth = 800;
    /**
     * Horizontal origin for keyboard-mode cursor aiming, kept at half of referenceWidth.
     */
    private float joystickCenterX = 400;

    // Estado del toque libre sobre el terreno.
    private int activePointerId = -1;
    private float downX, downY, touchX, touchY;
    private long downTime, lastTapTime;
    /**
     * panMode: the touch holds the left button from 90 ms and drags the cursor. swipeStarted: the
     * left-half hold path ending in Shift plus right click. leftDragActive: the finger moved and
     * the left button is held. actionFired: the touch is already used, so lifting does no left
     * click. longPressPending: lifting will right click.
     */
    private boolean panMode, leftDragActive, actionFired, swipeStarted, longPressPending;

    /**
     * Mirrors the left button state sent to the bridge, so setLeftButtonState only sends real
     * changes.
     */
    private boolean leftButtonDown;
    /**
     * Keyboard-mode casts still in flight; while positive, joystick walking keeps the left button
     * up and only aims the cursor.
     */
    private int pendingActionCount;
    /**
     * Animated knob position that drawJoystick eases toward the finger.
     */
    private float smoothX, smoothY;

    private boolean editMode;
    /**
     * Time of the last tap on the move button; a second tap within 350 ms toggles edit mode.
     */
    private long lastEditTapTime;
    /**
     * Offset from the dragged button's center to the finger, kept so the button does not jump
     * under the finger when the drag starts.
     */
    private float dragOffsetX, dragOffsetY;
    /**
     * Size factor for all buttons, kept between 0.7 and 1.5 in steps of 0.1 and saved as "tamano".
     */
    private float uiScale = 1;
    /**
     * Hit areas of the edit panel; they are set only by drawEditOverlay, so they stay empty and
     * match no tap until the first edit frame is drawn.
     */
    private final RectF decreaseRect = new RectF(), increaseRect = new RectF(), sizeRect = new RectF();
    private final RectF doneRect = new RectF(), resetRect = new RectF();

    /** Última dirección normalizada de la palanca. */
    private float lastDirX = 0;
    private float lastDirY = 1;

    // Disponibilidad reportada por el puente.
    private boolean inGame, menuOpen, aimAllowed, panelOpen;
    /**
     * bridgeConnected is the last polled connection state; bridgeSeen latches once any connection
     * is observed and selects the picker path; mapStateKnown latches once the bridge reports the
     * map, after which presses no longer flip mapOpen locally.
     */
    private boolean bridgeConnected, bridgeSeen, mapStateKnown;
    /**
     * Local toggle states used only to highlight buttons; closing a menu or pressing ESC clears
     * several of them.
     */
    private boolean mapOpen, invOpen, skillTreeOpen, mercToggled, altLatched, mhToggled;
    /**
     * lastPingTime throttles repeated "H" requests to one per 600 ms; lastQuickSaveTime enforces 4
     * s between exit-button actions.
     */
    private long lastPingTime, lastQuickSaveTime;

    /**
     * Second free-touch mode: while set, the finger's position is sent as an aimed cast on
     * touch-down and then again by the poll loop at most every 220 ms.
     */
    private int aimPointerId = -1;
    private float aimX, aimY;
    private long lastAimSendTime;

    /**
     * Latest list from onPlayersChanged; it is replaced as a whole and emptied when the connection
     * drops.
     */
    private List<OmbuClient.ItemInfo> detectedPlayers = new ArrayList<>();
    /**
     * chipRects and chipItems are rebuilt on each frame in the same order, so index i of one
     * matches index i of the other when a tap is handled.
     */
    private final List<RectF> chipRects = new ArrayList<>();
    private final List<OmbuClient.ItemInfo> chipItems = new ArrayList<>();
    /**
     * Time each item id was first reported, used to show its chip for 4 s.
     */
    private final Map<Integer, Long> chipFirstSeen = new HashMap<>();

    // Selector de habilidades.
    private ControlButton pendingBindSkill;
    /**
     * True when binding happens by tapping the game's own skill list, chosen when no connection
     * has ever been seen.
     */
    private boolean bindingFromList;
    /**
     * Skills shown in the picker; null while waiting for a reply, which lets the poll loop resend
     * the request.
     */
    private List<OmbuClient.HistoryInfo> skillsForBinding;
    private List<OmbuClient.HistoryInfo> leftSkills;
    private List<OmbuClient.HistoryInfo> rightSkills;
    /**
     * Which list the picker shows; leftSkills and rightSkills keep both sides as they arrive.
     */
    private boolean bindingLeftSide;
    private final RectF leftSideRect = new RectF();
    private final RectF rightSideRect = new RectF();
    /**
     * Cell rectangles of the last drawn picker grid, index-aligned with skillsForBinding.
     */
    private final List<RectF> skillRects = new ArrayList<>();
    /**
     * Synchronized because icons decode on background threads; keyed by the path as given, so each
     * sprite file is read once.
     */
    private final Map<String, Archive.Dc6Frame[]> frameCache = Collections.synchronizedMap(new HashMap<>());

    private final OmbuClient client;

    /** Bucle del HUD cada 100 ms: estado del puente, pedido de habilidades, palanca continua y pulsación larga. */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduled before any work, so the loop keeps running every 100 ms until
            // onDetachedFromWindow removes it.
            postDelayed(this, 100);
            boolean connected = client.isConnected();
            if (connected) {
                bridgeSeen = true;
            }
            // While the overlay picker waits for skills, "H" is resent every 600 ms until
            // skillsForBinding is filled.
            if (pendingBindSkill != null && !bindingFromList && skillsForBinding == null
                    && System.currentTimeMillis() - lastPingTime > 600) {
                lastPingTime = System.currentTimeMillis();
                client.send("H");
            }
            // Acts only on a change of connection: losing it drops inGame and the item list so
            // bridge-only buttons and chips disappear.
            if (connected != bridgeConnected) {
                Log.w("OmbuControles", "puente " + (connected ? "conectado" : "SIN RESPUESTA") + " enJuego=" + inGame);
                bridgeConnected = connected;
                if (!connected) {
                    inGame = false;
                    detectedPlayers = new ArrayList<>();
                }
                invalidate();
            }
            // Held-control work pauses in edit mode and while a skill is being bound.
            if (!editMode && pendingBindSkill == null) {
                long now = System.currentTimeMillis();
                // A held joystick resends its direction every tick, about ten times per second.
                if (connected && joystick.pressed) {
                    sendJoystickMove();
                }
                if (aimPointerId >= 0 && connected && now - lastAimSendTime >= 220) {
                    sendAimCommand();
                }
                for (ControlButton hk : hotkeys) {
                    // Skips released hotkeys and presses whose outcome is already decided by the
                    // picker or by a remote tap.
                    if (!hk.pressed || hk.holdFired || hk.remoteTapPending) {
                        continue;
                    }
                    if (hk.dragging) {
                        // Dragged hotkey: after 180 ms it casts again every 220 ms, aimed by
                        // sendButtonCommand along the current joystick direction.
                        if (connected && now - hk.lastSendTime >= 220 && now - hk.pressTime >= 180) {
                            sendButtonCommand(hk);
                        }
                    } else {
                        // Still hotkey: from 700 ms the ring drawn by drawHoldRing grows, and at
                        // 3000 ms the picker opens; holdFired keeps it from opening twice. Held
                        // 1850 ms, the ring is at 50 %.
                        long held = now - hk.pressTime;
                        if (held >= 3000) {
                            hk.holdFired = true;
                            beginSkillSelect(hk);
                        } else if (held >= 700) {
                            invalidate();
                        }
                    }
                }
            }
        }
    };

    /**
     * Needs engine and exitCallback; the ABC button runs exitCallback after letting go of a
     * latched ALT.
     */
    public OmbuControlsView(Context context, ContainerEngine engine, Runnable exitCallback) {
        super(context);
        this.bridge = engine;
        this.exitCallback = exitCallback;

        density = getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Posiciones guardadas, tamaño y habilidades vinculadas residen en SharedPreferences.
        prefs = context.getSharedPreferences("ombu_controles", Context.MODE_PRIVATE);
        // Saved size is clamped, so a stored 2.0 loads as 1.5 and 0.5 loads as 0.7.
        uiScale = Math.max(0.7f, Math.min(1.5f, prefs.getFloat("tamano", 1f)));
        for (ControlButton hotkey : hotkeys) {
            // Only id, label and side load here; the icon path and frame are read by loadResources
            // on the background thread.
            hotkey.itemId = prefs.getInt(hotkey.id + "_id", -1);
            hotkey.label = prefs.getString(hotkey.id + "_nombre", null);
            hotkey.inverted = prefs.getBoolean(hotkey.id + "_izq", false);
        }

        client = new OmbuClient(this);

        // Sprite decoding runs off the UI thread; until it ends, hotkeys show their label or cross
        // and potions show their caption.
        new Thread(() -> loadResources(context)).start();
    }

    public void setVistaJuego(View v) {
        // Only used for icon capture during list-based binding.
        gameView = v;
    }

    /**
     * Maps touches to game pixels; before this call escala is 1 and offsets 0. With left 100 and
     * escala 2, screen x 900 becomes game x 400.
     */
    public void setScreenMetrics(float left, float top, float scaleToGame, float originX, float originY, int width) {
        viewLeft = left;
        viewTop = top;
        escala = scaleToGame;
        mouseOriginX = originX;
        mouseOriginY = originY;
        referenceWidth = width;
        // Keyboard-mode aiming is centered on the middle of the game width, 400 for 800.
        joystickCenterX = referenceWidth / 2f;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Polling starts only when the view is attached, so postDelayed has a handler to run on.
        postDelayed(pollRunnable, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(pollRunnable);
        // Closing the client here pairs with creating it in the constructor.
        client.close();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Defaults and saved positions are recomputed on every size change; before the first one
        // all radii are 0 and no button can be hit.
        layoutButtons();
    }

    /** Abre el selector de habilidades para el botón. */
    private void beginSkillSelect(ControlButton b) {
        // Clearing dragging keeps the press from being treated as an aimed cast when it is
        // released.
        b.dragging = false;
        pendingBindSkill = b;
        // List-based binding is used only when no connection was ever seen; once bridgeSeen is
        // set, the overlay picker opens even while disconnected.
        if (!client.isConnected() && !bridgeSeen) {
            // Sin puente: la habilidad se elige tocando la lista del propio juego.
            bindingFromList = true;
            // The left button is released before KEY_S is tapped, so the key tap does not combine
            // with a held click.
            setLeftButtonState(false);
            tapKey(KeyCode.KEY_S);
        } else {
            lastPingTime = System.currentTimeMillis();
            bindingFromList = false;
            skillsForBinding = null;
            rightSkills = null;
            leftSkills = null;
            // The picker opens on the side the button is already bound to; an unbound button
            // starts on the right-hand list.
            bindingLeftSide = b.itemId >= 0 && b.inverted;
            client.send("H");
        }
        invalidate();
    }

    /**
     * Runs 2.5 s after entering a game; if the bridge has never reported map state, the tapped map
     * is assumed open.
     */
    private void openMapIfIdle() {
        if (inGame && !mapOpen) {
            tapKey(KeyCode.KEY_TAB);
            if (!mapStateKnown) {
                mapOpen = true;
            }
            invalidate();
        }
    }

    /**
     * Runs 2.6 s after entering a game so a latched ALT is held again inside the new game.
     */
    private void pressAltIfLatched() {
        if (inGame && altLatched) {
            bridge.pressKey(KeyCode.KEY_ALT_L);
        }
    }

    /**
     * Recibe el estado enviado por el puente y sincroniza los indicadores.
     * mapState: 0 cerrado, 1 abierto y -1 cuando el puente no lo informó.
     */
    @Override
    public void onBridgeStatus(boolean nowInGame, boolean nowMenuOpen, boolean aimEnabled, boolean nowPanelOpen, int mapState) {
        // Aiming needs both flags, so leaving the game also turns it off.
        aimAllowed = nowInGame && aimEnabled;

        // A menu opening during play drops a held joystick and potions, so they stop walking or
        // pressing behind the menu.
        if (nowInGame && nowMenuOpen && !menuOpen && !editMode) {
            if (joystick.pressed) {
                releaseButton(joystick);
            }
            for (ControlButton pb : potions) {
                if (pb.pressed) {
                    releaseButton(pb);
                }
            }
        }

        // -1 leaves mapOpen alone; 0 or 1 overrides it and stops local toggling from then on.
        if (mapState >= 0) {
            mapStateKnown = true;
            boolean shouldOpen = mapState == 1;
            if (mapOpen != shouldOpen) {
                mapOpen = shouldOpen;
                invalidate();
            }
        }

        // Entering a game requests skills, resets an unknown map state to closed and schedules the
        // map tap and the ALT re-press.
        if (nowInGame && !inGame) {
            client.send("H");
            if (!mapStateKnown) {
                mapOpen = false;
            }
            postDelayed(this::openMapIfIdle, 2500);
            if (altLatched) {
                postDelayed(this::pressAltIfLatched, 2600);
            }
        }
        // Leaving the game releases ALT in the game but keeps altLatched, so it is pressed again
        // on the next entry.
        if (!nowInGame && inGame && altLatched) {
            bridge.releaseKey(KeyCode.KEY_ALT_L);
        }
        boolean wasMenuOpen = menuOpen;
        // A menu closing clears the highlights of mercenary, skill tree and inventory.
        if (wasMenuOpen && !nowMenuOpen) {
            mercToggled = skillTreeOpen = invOpen = false;
        }

        // Redraws only on a change of game or menu state; other flags take effect on the next
        // frame.
        if (nowInGame != inGame || nowMenuOpen != wasMenuOpen) {
            invalidate();
        }
        inGame = nowInGame;
        menuOpen = nowMenuOpen;
        panelOpen = nowPanelOpen;

        // Leaving the game cancels an overlay picker, while list-based binding stays pending.
        if (!nowInGame && pendingBindSkill != null && !bindingFromList) {
            pendingBindSkill = null;
        }
    }

    /** Registra cuándo apareció cada objeto para mostrar sus chips durante cuatro segundos. */
    @Override
    public void onPlayersChanged(List list) {
        // Same ids in the same order count as unchanged and skip the redraw: [5, 9] then [5, 9] is
        // the same, [5, 9] then [9, 5] is not.
        boolean sameSnapshot = list.size() == detectedPlayers.size();
        for (int i = 0; sameSnapshot && i < list.size(); i++) {
            sameSnapshot = ((OmbuClient.ItemInfo) list.get(i)).id == detectedPlayers.get(i).id;
        }
        detectedPlayers = list;

        long now = System.currentTimeMillis();
        // First-seen times are added for new ids and dropped for ids no longer listed, so an item
        // that vanishes and returns gets a fresh 4 s.
        Set<Integer> current = new HashSet<>();
        for (OmbuClient.ItemInfo it : (List<OmbuClient.ItemInfo>) list) {
            current.add(it.id);
            if (!chipFirstSeen.containsKey(it.id)) {
                chipFirstSeen.put(it.id, now);
            }
        }
        chipFirstSeen.keySet().retainAll(current);
        if (!sameSnapshot) {
            invalidate();
        }
    }

    /**
     * Guarda la lista de habilidades de un lado; los botones enlazados a habilidades ausentes se olvidan.
     * Luego decodifica los iconos fuera del hilo gráfico.
     */
    @Override
    public void onItemsChanged(boolean left, List list) {
        // Each side's list is kept, so handleBindingTap can switch tabs without a new request.
        if (left) {
            leftSkills = list;
        } else {
            rightSkills = list;
        }
        // An empty list unbinds nothing; otherwise each hotkey bound on this side whose id is not
        // in the list is cleared, together with its saved entries.
        if (!list.isEmpty()) {
            for (ControlButton hk : hotkeys) {
                if (hk.itemId >= 0 && hk.inverted == left) {
                    boolean found = false;
                    for (Iterator i = list.iterator(); i.hasNext();) {
                        OmbuClient.HistoryInfo it = (OmbuClient.HistoryInfo) i.next();
                        if (it.id == hk.itemId) { found = true; break; }
                    }
                    if (!found) {
                        bindSkill(hk, null);
                    }
                }
            }
        }
        // Icons decode only while the overlay picker is open, and the list is shown only when it
        // belongs to the selected side.
        if (pendingBindSkill != null && !bindingFromList) {
            startChipIconLoad(list);
            if (left == bindingLeftSide) {
                skillsForBinding = list;
            }
        }
        invalidate();
    }

    /**
     * Buttons that need a live game: skills, action, potions, joystick, the first top row, ALT,
     * weapons and exit; ESC, Enter, ABC and move are not in this set.
     */
    private boolean isHiddenInGame(ControlButton b) {
        return b.tipo == 1 || b.tipo == 2 || b.tipo == 7
                || b.tipo == 5 || b == invButton || b == mapButton
                || b == skillsButton || b == mhButton || b == mercButton
                || b == altButton || b == weaponsButton || b == exitButton;
    }

    /** Visibilidad depende de edición, estado del juego, MH/menú y conexión disponible. */
    private boolean isButtonVisible(ControlButton b) {
        // Edit mode shows every button so each one can be moved.
        if (editMode) {
            return true;
        }
        // MH hides skill, action and ALT buttons regardless of connection.
        if (mhToggled && (b.tipo == 1 || b.tipo == 2 || b == altButton)) {
            return false;
        }
        boolean connected = client.isConnected();
        // With a menu open in game, the joystick and potions hide.
        if (connected && inGame && menuOpen
                && (b.tipo == 5 || b.tipo == 7)) {
            return false;
        }
        // Action and exit need the client, so they hide while disconnected.
        if ((b == actionButton || b == exitButton) && !connected) {
            return false;
        }
        // Disconnected shows everything else; connected but outside a game hides the in-game set.
        return !connected || inGame || !isHiddenInGame(b);
    }

    private ControlButton findButtonAt(float x, float y) {
        for (ControlButton b : allButtons) {
            if (!isButtonVisible(b) || b.radius <= 0) {
                continue;
            }
            // Hit radius is about 1.14 times the drawn radius: for radius 40 px a touch 45 px away
            // hits (2025 ≤ 2080) and one 46 px away misses (2116).
            if ((x - b.x) * (x - b.x) + (y - b.y) * (y - b.y) <= b.radius * b.radius * 1.3f) {
                return b;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // index and id refer to the pointer that changed, which for POINTER_DOWN and POINTER_UP
        // may not be the first one.
        int action = e.getActionMasked();
        int index = e.getActionIndex();
        int id = e.getPointerId(index);

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            float x = e.getX(index);
            float y = e.getY(index);
            // El panel de selección consume el toque antes de interpretar HUD o juego.
            if (pendingBindSkill != null && !bindingFromList) {
                handleBindingTap(x, y);
                return true;
            }
            ControlButton touched = findButtonAt(x, y);
            if (touched == moveButton) {
                // Doble toque rápido en el botón mover alterna el modo edición.
                long now = System.currentTimeMillis();
                if (now - lastEditTapTime < 350) {
                    // Held buttons are released before the toggle so no key or move stays active
                    // across the switch.
                    releaseAllHeld();
                    editMode = !editMode;
                    // Resetting the time means a third quick tap starts a new pair instead of
                    // toggling again.
                    lastEditTapTime = 0;
                } else {
                    lastEditTapTime = now;
                }
                invalidate();
            } else if (editMode) {
                // Edit panel controls take the tap first; otherwise the touched button is grabbed
                // for dragging, except potions, which only follow the joystick.
                boolean armed = handleEditTap(x, y);
                if (!armed && touched != null && touched.tipo != 7) {
                    touched.pointerId = id;
                    touched.pressed = true;
                    dragOffsetX = x - touched.x;
                    dragOffsetY = y - touched.y;
                }
            } else if (pendingBindSkill != null) {
                if (touched == null) {
                    pickSkillFromScreen(x, y);
                } else {
                    tapKey(KeyCode.KEY_S);
                    pendingBindSkill = null;
                    invalidate();
                }
            } else {
                // Chips y atajos tienen prioridad sobre el click en el terreno.
                for (int i = 0; i < chipRects.size() && i < chipItems.size(); i++) {
                    if (chipRects.get(i).contains(x, y)) {
                        // Tapping chip i sends "T" with that item's id and consumes the touch.
                        client.send("T " + chipItems.get(i).id);
                        return true;
                    }
                }
                // While a bound hotkey is held, a second finger on the terrain becomes an aimed
                // cast; with several held, the last one in array order is used.
                ControlButton hotkey = null;
                if (touched == null && client.isConnected() && inGame) {
                    for (ControlButton hk : hotkeys) {
                        if (hk.pressed && !hk.holdFired && hk.itemId >= 0) {
                            hotkey = hk;
                        }
                    }
                }
                if (touched != null) {
                    touched.pointerId = id;
                    touched.targetX = x;
                    touched.targetY = y;
                    onButtonPressed(touched);
                } else if (hotkey != null) {
                    // remoteTapPending stops the hotkey's release from casting a second time.
                    hotkey.remoteTapPending = true;
                    hotkey.lastSendTime = System.currentTimeMillis();
                    // "X", the side, the skill id and the game point; with viewLeft 100 and escala
                    // 2, a touch at x 500 sends 200.
                    client.send("X " + (hotkey.inverted ? "I " : "D ") + hotkey.itemId
                            + " " + Math.round((x - viewLeft) / escala)
                            + " " + Math.round((y - viewTop) / escala));
                    invalidate();
                } else if (aimPointerId < 0 && activePointerId < 0 && canAimSkill()) {
                    aimPointerId = id;
                    aimX = x;
                    aimY = y;
                    sendAimCommand();
                } else if (activePointerId < 0) {
                    activePointerId = id;
                    touchX = downX = x;
                    touchY = downY = y;
                    downTime = System.currentTimeMillis();
                    leftDragActive = actionFired = longPressPending = false;
                    // Pan mode applies whenever connected, in game and no menu is open.
                    panMode = client.isConnected() && inGame && !menuOpen;
                    // The hold-to-fill path is chosen only outside pan mode, with aiming allowed
                    // and the touch left of center.
                    swipeStarted = !panMode && aimAllowed && isLeftOfCenter(x);
                    moveCursorTo(x, y);
                    // The stamp lets each delayed callback ignore itself if this touch has ended
                    // or been replaced.
                    long stamp = downTime;
                    // Three timing paths: pan holds the left button at 90 ms; a left-half touch
                    // marks a hold at 450 ms and fires Shift plus right click at 1000 ms; any
                    // other touch still down at 450 ms right clicks.
                    if (panMode) {
                        postDelayed(() -> onLongPressStart(stamp), 90);
                    } else if (swipeStarted) {
                        postDelayed(() -> onTapHold(stamp), 450);
                        postDelayed(() -> onTapRelease(stamp), 1000);
                    } else {
                        postDelayed(() -> onSwipeStart(stamp), 450);
                    }
                }
            }
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            if (editMode) {
                // Each finger drags only the button it grabbed.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    for (ControlButton b : allButtons) {
                        if (!b.pressed || b.pointerId != e.getPointerId(i)) {
                            continue;
                        }
                        // The new center is clamped so the whole circle stays in the view.
                        float dx = Math.max(b.radius, Math.min(getWidth() - b.radius, e.getX(i) - dragOffsetX));
                        float dy = Math.max(b.radius, Math.min(getHeight() - b.radius, e.getY(i) - dragOffsetY));
                        // Dragging the joystick shifts all four potions by the same delta and
                        // snaps the knob to the new center.
                        if (b == joystick) {
                            for (ControlButton sub : potions) {
                                sub.x += dx - b.x;
                                sub.y += dy - b.y;
                            }
                            smoothX = dx;
                            smoothY = dy;
                        }
                        b.x = dx;
                        b.y = dy;
                        // Saved as fractions of the view size, so a center at x 540 on a 1080 px
                        // wide view stores 0.5.
                        prefs.edit().putFloat("x_" + b.id, dx / getWidth())
                                .putFloat("y_" + b.id, dy / getHeight()).apply();
                    }
                }
                invalidate();
                return true;
            }
            for (int i = 0; i < e.getPointerCount(); i++) {
                int pid = e.getPointerId(i);
                // The aim finger only updates its point; the poll loop sends it.
                if (pid == aimPointerId) {
                    aimX = e.getX(i);
                    aimY = e.getY(i);
                    continue;
                }
                if (pid == activePointerId) {
                    touchX = e.getX(i);
                    touchY = e.getY(i);
                    // Movement threshold is 14 dp, 42 px at density 3.
                    boolean moved = Math.hypot(e.getX(i) - downX, e.getY(i) - downY) > density * 14;
                    // Moving after the 450 ms mark cancels both the pending right click and the
                    // later fill.
                    if (longPressPending && moved) {
                        longPressPending = false;
                        actionFired = true;
                        invalidate();
                    }
                    // Outside pan mode, the first real move holds the left button and drags the
                    // cursor.
                    if (!panMode && !leftDragActive && !actionFired && moved) {
                        leftDragActive = true;
                        setLeftButtonState(true);
                    }
                    if (panMode || leftDragActive) {
                        moveCursorTo(e.getX(i), e.getY(i));
                    }
                    continue;
                }
                for (ControlButton b : allButtons) {
                    if (!b.pressed || b.pointerId != pid) {
                        continue;
                    }
                    b.targetX = e.getX(i);
                    b.targetY = e.getY(i);
                    // A hotkey counts as dragged once the finger is 0.7 radius from its center;
                    // holdFired presses are ignored.
                    if (b.tipo == 1 && !b.holdFired) {
                        if (!b.dragging && Math.hypot(b.targetX - b.x, b.targetY - b.y) >= b.radius * 0.7f) {
                            b.dragging = true;
                        }
                        if (b.dragging) {
                            invalidate();
                        }
                    } else if (b.tipo == 5) {
                        // Disconnected joystick walks by cursor and left button, but only while no
                        // terrain touch owns the left button.
                        if (!client.isConnected() && activePointerId < 0) {
                            updateJoystickAim();
                        }
                        invalidate();
                    }
                }
            }
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            // Edit mode ends drags without sending any release actions.
            if (editMode) {
                for (ControlButton b : allButtons) {
                    if (b.pressed && (b.pointerId == id || action == MotionEvent.ACTION_CANCEL)) {
                        b.pressed = false;
                        b.pointerId = -1;
                    }
                }
                invalidate();
                return true;
            }
            if (id == aimPointerId || action == MotionEvent.ACTION_CANCEL) {
                aimPointerId = -1;
            }
            // CANCEL ends the terrain touch too, but the check on activePointerId keeps the
            // release logic from running twice.
            if ((id == activePointerId || action == MotionEvent.ACTION_CANCEL) && activePointerId >= 0) {
                activePointerId = -1;
                if (leftButtonDown) {
                    setLeftButtonState(false);
                } else if (longPressPending) {
                    longPressPending = false;
                    if (action != MotionEvent.ACTION_CANCEL) {
                        startRightClick();
                    }
                    invalidate();
                } else if (!actionFired) {
                    // Quick tap: the left click lands at least 90 ms after touch-down and is
                    // released 70 ms later, so a 30 ms tap presses at 60 ms and checks release at
                    // 130 ms; releaseLeftIfIdle keeps the button down if a new terrain touch
                    // began.
                    long wait = Math.max(0, 90 - (System.currentTimeMillis() - downTime));
                    postDelayed(this::pressLeftButton, wait);
                    postDelayed(this::releaseLeftIfIdle, wait + 70);
                }
                // Joystick walking resumes 260 ms later, after any quick-tap click has finished.
                if (joystick.pressed && !client.isConnected()) {
                    postDelayed(this::updateJoystickAim, 260);
                }
            }
            // Buttons owned by the lifted pointer run their release actions; CANCEL releases all
            // of them.
            for (ControlButton b : allButtons) {
                if (b.pressed && (b.pointerId == id || action == MotionEvent.ACTION_CANCEL)) {
                    releaseButton(b);
                }
            }
            return true;
        }
        return true;
    }

    /** Guarda la habilidad asignada al botón para restaurarla en la próxima sesión. */
    private void bindSkill(ControlButton b, OmbuClient.HistoryInfo item) {
        // A null item unbinds: fields are cleared and the saved id, path, frame and name are
        // removed, while the side flag entry is left in place.
        b.inverted = item != null && item.left;
        b.itemId = item == null ? -1 : item.id;
        b.label = item == null ? null : item.name;
        b.icon = item != null ? item.icon : null;
        SharedPreferences.Editor e = prefs.edit();
        if (item == null) {
            e.remove(b.id + "_id").remove(b.id + "_ruta").remove(b.id + "_cuadro").remove(b.id + "_nombre");
        } else {
            e.putInt(b.id + "_id", item.id).putString(b.id + "_ruta", item.path)
                    .putInt(b.id + "_cuadro", item.frame).putString(b.id + "_nombre", item.name)
                    .putBoolean(b.id + "_izq", item.left);
        }
        e.apply();
    }

    /** Copia el área alrededor del punto usando PixelCopy cuando la superficie del juego lo permite. */
    private void captureIconFromSurface(ControlButton b, float cx, float cy) {
        if (gameView == null || !(gameView instanceof SurfaceView)) {
            return;
        }
        // The capture square is 46 game pixels scaled to the screen, 69 px at escala 1.5.
        int size = Math.round(escala * 46f);
        int nx = Math.round(cx - gameView.getX());
        int ny = Math.round(cy - gameView.getY());
        Rect source = new Rect(nx - size / 2, ny - size / 2, nx + size / 2, ny + size / 2);
        // Any part of the square outside the game view means no capture and no icon.
        if (source.left < 0 || source.top < 0 || source.right > gameView.getWidth() || source.bottom > gameView.getHeight()) {
            return;
        }
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        try {
            // PixelCopy reports on the view's handler, so the icon is set on the UI thread;
            // rejected arguments are ignored.
            PixelCopy.request((SurfaceView) gameView, source, target, result -> setIconIfReady(b, target, result), getHandler());
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void setIconIfReady(ControlButton b, Bitmap target, int result) {
        // A failed copy leaves the previous icon in place.
        if (result == PixelCopy.SUCCESS) {
            b.icon = target;
            postInvalidate();
        }
    }

    /** Carga los sprites de pociones y restaura los iconos guardados de cada atajo. */
    private void loadResources(Context context) {
        // Runs on the background thread from the constructor; the archive is closed when the block
        // ends.
        try (Archive archive = new Archive(GameFiles.archive(context))) {
            // Two sprite names, each used for two potion slots; only the first frame is taken.
            String[] potionSprites = {"invhp5", "invhp5", "invmp5", "invmp5"};
            for (int i = 0; i < 4; i++) {
                Archive.Dc6Frame[] frames = archive.readDc6("data\\global\\items\\" + potionSprites[i] + ".dc6");
                if (frames != null && frames.length > 0) {
                    potions[i].icon = frameToBitmap(frames[0]);
                }
            }
            // Restores hotkey icons from the saved path and frame; a binding without a path keeps
            // only its label.
            for (ControlButton hotkey : hotkeys) {
                String path = prefs.getString(hotkey.id + "_ruta", null);
                if (hotkey.itemId >= 0 && path != null) {
                    hotkey.icon = loadFrameIcon(archive, path, prefs.getInt(hotkey.id + "_cuadro", 0));
                }
            }
            postInvalidate();
        } catch (Exception ignored) {
        }
    }

    private void startChipIconLoad(List list) {
        // A new thread per picker list; several may run at once, which is why frameCache is
        // synchronized.
        new Thread(() -> loadSkillIcons(list)).start();
    }

    private void loadSkillIcons(List list) {
        try (Archive archive = new Archive(GameFiles.archive(getContext()))) {
            for (OmbuClient.HistoryInfo item : (List<OmbuClient.HistoryInfo>) list) {
                // Icons are written into the list items themselves, so the picker shows them on
                // its next redraw.
                item.icon = loadFrameIcon(archive, item.path, item.frame);
            }
        } catch (Exception ignored) {
        }
        // Redraws even on failure, so the picker leaves its placeholder boxes in place.
        postInvalidate();
    }

    private Bitmap loadFrameIcon(Archive archive, String path, int frame) {
        Bitmap bitmap = null;
        try {
            Archive.Dc6Frame[] frames = frameCache.get(path);
            if (frames == null) {
                // The extension is appended when missing, but the cache key stays the path as
                // given.
                frames = archive.readDc6(path.toLowerCase().endsWith(".dc6") ? path : path + ".dc6");
                if (frames == null) {
                    return null;
                }
                frameCache.put(path, frames);
            }
            // A frame index out of range returns null while the decoded frames stay cached.
            if (frame >= 0 && frame < frames.length) {
                bitmap = cropFrameToBitmap(frames[frame]);
            }
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    private Bitmap frameToBitmap(Archive.Dc6Frame frame) {
        // Pixels are taken as ARGB ints in row order.
        return Bitmap.createBitmap(frame.pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888);
    }

    /** Recorta el cuadro a sus píxeles visibles y lo centra en un cuadrado con fondo negro. */
    private Bitmap cropFrameToBitmap(Archive.Dc6Frame frame) {
        int width = frame.width;
        int height = frame.height;
        int maxX = -1;
        int minX = width;
        int minY = height;
        int maxY = -1;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = frame.pixels[row * width + col];
                // A pixel counts as visible with alpha ≥ 40 and RGB sum ≥ 36: 0xFF101010 sums 48
                // and counts, 0xFF0A0A0A sums 30 and does not.
                if (pixel >>> 24 >= 40 && (pixel >> 16 & 0xff) + (pixel >> 8 & 0xff) + (pixel & 0xff) >= 36) {
                    if (col < minX) {
                        minX = col;
                    }
                    if (col > maxX) {
                        maxX = col;
                    }
                    if (row < minY) {
                        minY = row;
                    }
                    if (row > maxY) {
                        maxY = row;
                    }
                }
            }
        }
        if (maxX >= minX && maxY >= minY) {
            // Square side is the longer bounding span: bounds x 4 to 23 and y 10 to 19 give 20 by
            // 10, size 20 and center (14, 15), so the sprite is drawn at (-4, -5).
            int size = Math.max(maxX - minX + 1, maxY - minY + 1);
            int centerX = (minX + maxX + 1) / 2;
            int centerY = (minY + maxY + 1) / 2;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // Opaque black fills the unused part of the square.
            bitmap.eraseColor(0xFF000000);
            Canvas canvas = new Canvas(bitmap);
            Bitmap source = frameToBitmap(frame);
            float half = size / 2f;
            canvas.drawBitmap(source, half - centerX, half - centerY, null);
            return bitmap;
        }
        // With no visible pixel at all, the whole frame is returned uncropped.
        return frameToBitmap(frame);
    }

    /** Color del nombre de un objeto según su código de calidad. */
    private int colorForItemCode(int code) {
        // Codes from 200 use a table indexed by code minus 200, 100 to 199 share one color, and
        // lower codes use a small table; anything unlisted is near-white.
        if (code >= 200) {
            switch (code - 200) {
                case 1:
                    return 0xFFFF4D4D;
                case 2:
                    return 0xFF00E000;
                case 3:
                    return 0xFF6E6EFF;
                case 4:
                    return 0xFFC7B377;
                case 5:
                case 6:
                    return 0xFF8C8C8C;
                case 7:
                    return 0xFFD0C27D;
                case 8:
                    return 0xFFFFA800;
                case 9:
                    return 0xFFFFFF64;
                case 10:
                    return 0xFF008A00;
                case 11:
                    return 0xFFB45CFF;
                case 12:
                    return 0xFF00C800;
                default:
                    return 0xFFF2F2F2;
            }
        }
        if (code >= 100) {
            return 0xFFFFA800;
        }
        switch (code) {
            case 4:
                return 0xFF8A8AFF;
            case 5:
                return 0xFF2ED12E;
            case 6:
                return 0xFFFFFF6E;
            case 7:
                return 0xFFD2B77C;
            case 8:
                return 0xFFFFA800;
            default:
                return 0xFFF2F2F2;
        }
    }

    private void drawHoldRing(Canvas canvas, ControlButton b) {
        // No ring once the press is dragged, has opened the picker or has cast remotely.
        if (!b.pressed || b.dragging || b.holdFired || b.remoteTapPending) {
            return;
        }
        long held = System.currentTimeMillis() - b.pressTime;
        if (held < 700) {
            return;
        }
        // Progress runs from 0 at 700 ms to 1 at 3000 ms, the same limits the poll loop uses; held
        // 1850 ms gives 50 %.
        float progress = Math.min(1f, (held - 700) / 2300f);
        // The shared stroke width is saved and put back, since other draws rely on the width set
        // by layoutButtons.
        float oldWidth = strokePaint.getStrokeWidth();
        strokePaint.setColor(0xFFFFE08A);
        strokePaint.setStrokeWidth(oldWidth * 2.6f);
        float radius = b.radius + oldWidth * 2.4f;
        tmpRect.set(b.x - radius, b.y - radius, b.x + radius, b.y + radius);
        canvas.drawArc(tmpRect, -90, 360 * progress, false, strokePaint);
        strokePaint.setStrokeWidth(oldWidth);
    }

    /** Ancho de referencia y umbral a mitad de ancho separan los lados de la pantalla. */
    private boolean isLeftOfCenter(float x) {
        // Converts to game pixels first; with viewLeft 100, escala 2 and width 800, screen x 850
        // is game 375, left of 400.
        float gameX = (x - viewLeft) / escala;
        float mid = referenceWidth / 2f;
        return gameX < mid;
    }

    /**
     * Returns true when the tap hit a panel control, so onTouchEvent grabs no button.
     */
    private boolean handleEditTap(float x, float y) {
        if (doneRect.contains(x, y)) {
            editMode = false;
            invalidate();
            return true;
        }
        // Reset removes every saved position and the size, then relays out from defaults.
        if (resetRect.contains(x, y)) {
            SharedPreferences.Editor e = prefs.edit();
            for (ControlButton b : allButtons) {
                e.remove("x_" + b.id).remove("y_" + b.id);
            }
            e.remove("tamano");
            e.apply();
            uiScale = 1;
            layoutButtons();
            invalidate();
            return true;
        }
        if (decreaseRect.contains(x, y) || increaseRect.contains(x, y)) {
            float previous = uiScale;
            float adjusted = previous + (increaseRect.contains(x, y) ? 0.1f : -0.1f);
            // Rounding to tenths keeps repeated steps on 0.1 marks; at 1.5, a further increase
            // clamps back to 1.5, nothing changes and nothing is saved.
            previous = Math.max(0.7f, Math.min(1.5f, Math.round(adjusted * 10f) / 10f));
            if (previous != uiScale) {
                uiScale = previous;
                prefs.edit().putFloat("tamano", uiScale).apply();
                layoutButtons();
            }
            invalidate();
            return true;
        }
        // The size label also absorbs taps, so it cannot grab a button under it.
        return sizeRect.contains(x, y);
    }

    /** Layout base en píxeles reales antes de aplicar posiciones y tamaño persistidos. */
    private void layoutButtons() {
        int width = getWidth();
        int height = getHeight();
        // Without a size there is nothing to lay out; buttons keep their old bounds.
        if (width == 0 || height == 0) {
            return;
        }
        // Base unit is min(26 dp, height / 14) times uiScale: density 3, height 1080 and scale 1
        // give min(78, 77.1) = 77.1 px.
        float base = Math.min(26 * density, height / 14f) * uiScale;
        float pad = 8 * density;
        float edge = 14 * density;
        // Stroke width is reset here as well, and helpers that change it restore it afterwards.
        strokePaint.setStrokeWidth(1.5f * density);

        // Abajo a la derecha: palanca y pociones en arco.
        float stickRadius = 1.9f * base;
        float stickX = width - stickRadius - 0.9f * base - edge;
        float stickY = height - stickRadius - pad * 2;
        setButtonBounds(joystick, stickX, stickY, stickRadius);
        float actionRadius = 0.66f * base;
        float nodeOrbit = stickRadius + actionRadius + pad * 1.2f;
        // Angles run counter-clockwise from the right with y pointing up, so the potions go from
        // just below left of the stick (205°) to nearly straight above it (100°).
        double[] nodeAngles = {205, 170, 135, 100};
        for (int i = 0; i < nodeAngles.length; i++) {
            double angle = Math.toRadians(nodeAngles[i]);
            setButtonBounds(potions[i], stickX + (float) (nodeOrbit * Math.cos(angle)),
                    stickY - (float) (nodeOrbit * Math.sin(angle)), actionRadius);
        }

        // Abajo a la izquierda: tres atajos y el botón de acción.
        float gap = pad * 2;
        // hotkeys[0] is the large button; hotkeys[1] and [2] sit on an orbit at 8° and 78°, and
        // the action button lies further out at 43°.
        float wand = 1.35f * base;
        float arc = 1.1f * base;
        float originX = edge + wand + 0.5f * base;
        float originY = height - wand - gap;
        float orbit = wand + arc + 1.4f * pad;
        setButtonBounds(hotkeys[0], originX, originY, wand);
        setButtonBounds(hotkeys[1], originX + (float) (orbit * Math.cos(Math.toRadians(8))), originY - (float) (orbit * Math.sin(Math.toRadians(8))), arc);
        setButtonBounds(hotkeys[2], originX + (float) (orbit * Math.cos(Math.toRadians(78))), originY - (float) (orbit * Math.sin(Math.toRadians(78))), arc);
        setButtonBounds(actionButton, originX + (float) (orbit * 1.45f * Math.cos(Math.toRadians(43))), originY - (float) (orbit * 1.45f * Math.sin(Math.toRadians(43))), 0.95f * base);

        // Dos filas superiores a cada lado.
        float side = 0.78f * base;
        float step = side * 2 + pad;
        float topY = pad + side;
        float leftX = edge + side;
        float row2Y = topY + step;

        setButtonBounds(invButton, leftX, topY, side);
        setButtonBounds(mapButton, leftX + step, topY, side);
        setButtonBounds(skillsButton, leftX + 2 * step, topY, side);
        setButtonBounds(mhButton, leftX + 3 * step, topY, side);
        setButtonBounds(mercButton, leftX + 4 * step, topY, side);
        setButtonBounds(altButton, leftX, row2Y, side);
        for (int i = 0; i < 3; i++) {
            setButtonBounds(hotkeys[i + 3], leftX + (i + 1) * step, row2Y, side);
        }

        float rightX = width - edge - side;
        setButtonBounds(escButton, rightX, topY, side);
        setButtonBounds(enterButton, rightX - step, topY, side);
        setButtonBounds(abcButton, rightX - 2 * step, topY, side);
        setButtonBounds(weaponsButton, rightX - 3 * step, topY, side);
        setButtonBounds(exitButton, rightX - 4 * step, topY, side);
        setButtonBounds(moveButton, rightX, row2Y, side);

        // Saved fractional positions override the defaults, clamped inside the view; potions have
        // none of their own.
        for (ControlButton b : allButtons) {
            if (b.tipo == 7) {
                continue;
            }
            float savedX = prefs.getFloat("x_" + b.id, -1);
            float savedY = prefs.getFloat("y_" + b.id, -1);
            if (savedX < 0 || savedY < 0) {
                continue;
            }

            float resolvedX = Math.max(b.radius, Math.min(width - b.radius, savedX * width));
            float resolvedY = Math.max(b.radius, Math.min(height - b.radius, savedY * height));
            // Restoring the joystick shifts the potions by the same delta, keeping the arc around
            // it.
            if (b == joystick) {
                for (ControlButton sub : potions) {
                    sub.x += resolvedX - b.x;
                    sub.y += resolvedY - b.y;
                }
            }
            b.x = resolvedX;
            b.y = resolvedY;
        }
        // Knob snaps to the stick center so no easing animation runs after a layout.
        smoothX = joystick.x;
        smoothY = joystick.y;
    }

    private void setButtonBounds(ControlButton b, float x, float y, float radius) {
        b.x = x;
        b.y = y;
        b.radius = radius;
    }

    private void releaseAllHeld() {
        for (ControlButton b : allButtons) {
            if (b.pressed) {
                releaseButton(b);
            }
        }
    }

    private void releaseButton(ControlButton b) {
        b.pressed = false;
        b.pointerId = -1;
        boolean connected = client.isConnected();
        // Each tipo undoes its press; types 2, 3, 4, 6 and 8 have nothing to release.
        switch (b.tipo) {
            case 0 -> bridge.releaseKey(b.key);
            case 1 -> {
                // Disconnected, a hotkey casts on release through the keyboard; connected, release
                // sends one cast unless the hold opened the picker, a remote tap was sent or the
                // drag already cast.
                if (!b.holdFired && !connected) {
                    castWithKeyboard(b);
                } else if (!b.holdFired && !b.remoteTapPending && (!b.dragging || b.lastSendTime == 0)) {
                    sendButtonCommand(b);
                }
                b.dragging = false;
            }
            case 5 -> {
                if (connected) {
                    // Connected: the zero move "M 0 0" is sent twice. Disconnected: the walking
                    // left button is let go unless a terrain touch holds it.
                    client.send("M 0 0");
                    client.send("M 0 0");
                } else if (activePointerId < 0) {
                    setLeftButtonState(false);
                }
            }
            case 7 -> bridge.releaseKey(b.key);
            default -> {
            }
        }
        invalidate();
    }

    private void onButtonPressed(ControlButton b) {
        b.pressed = true;
        // Highlight toggles flip locally on press; ESC clears all of them.
        if (b == mhButton) {
            mhToggled = !mhToggled;
        } else if (b == escButton) {
            mercToggled = skillTreeOpen = invOpen = mhToggled = false;
        } else if (b == mapButton && !mapStateKnown) {
            mapOpen = !mapOpen;
        } else if (b == invButton) {
            invOpen = !invOpen;
        } else if (b == skillsButton) {
            skillTreeOpen = !skillTreeOpen;
        } else if (b == mercButton) {
            mercToggled = !mercToggled;
        }

        boolean connected = client.isConnected();
        switch (b.tipo) {
            // Keys and potions stay down until releaseButton lets them go.
            case 0, 7 -> bridge.pressKey(b.key);
            case 1 -> {
                b.dragging = false;
                b.holdFired = false;
                b.remoteTapPending = false;
                b.pressTime = System.currentTimeMillis();
                // A connected press on an unbound hotkey opens the picker at once.
                if (connected && b.itemId < 0) {
                    b.holdFired = true;
                    beginSkillSelect(b);
                }
                // lastSendTime 0 marks that no cast was sent during this press, which
                // releaseButton checks for dragged hotkeys.
                b.lastSendTime = 0;
            }
            case 2 -> client.send("A");
            case 3 -> {
                // A latched ALT is released before exitCallback runs, so it is not left held.
                if (altLatched) {
                    altLatched = false;
                    bridge.releaseKey(KeyCode.KEY_ALT_L);
                }
                exitCallback.run();
            }
            case 4 -> {
                // ALT stays down between presses: the first press holds it, the second releases
                // it.
                altLatched = !altLatched;
                if (altLatched) {
                    bridge.pressKey(b.key);
                } else {
                    bridge.releaseKey(b.key);
                }
            }
            case 5 -> {
                if (connected) {
                    sendJoystickMove();
                } else {
                    updateJoystickAim();
                }
            }
            case 8 -> {
                long now = System.currentTimeMillis();
                // Only while connected and in game, with at least 4 s between presses; the key is
                // released 80 ms later.
                if (connected && inGame && now - lastQuickSaveTime >= 4000) {
                    lastQuickSaveTime = now;
                    bridge.pressKeyWithKeysym(b.key, 65482);
                    postDelayed(() -> bridge.releaseKey(b.key), 80);
                }
            }
            default -> {
            }
        }
        invalidate();
    }

    private boolean canAimSkill() {
        // Free aiming needs a live game with no menu, panel or MH, and a bound first hotkey.
        return client.isConnected() && inGame && !menuOpen && !panelOpen
                && !mhToggled && hotkeys[0].itemId >= 0;
    }

    /** Lanza la habilidad del botón por el puente, hacia la palanca si está inclinada. */
    private void sendButtonCommand(ControlButton b) {
        // An unbound hotkey sends nothing.
        if (b.itemId < 0) {
            return;
        }
        b.lastSendTime = System.currentTimeMillis();
        String side = b.inverted ? "I " : "D ";
        if (isJoystickDeflected()) {
            // Direction as percent: a joystick held straight right gives "C D 7 100 0" for
            // right-side skill 7; a centered joystick sends "0 0".
            client.send("C " + side + b.itemId + " " + Math.round(lastDirX * 100f) + " " + Math.round(lastDirY * 100f));
        } else {
            client.send("C " + side + b.itemId + " 0 0");
        }
    }

    /** Apunta la habilidad del primer atajo (y del tercero, si tiene) al punto tocado. */
    private void sendAimCommand() {
        lastAimSendTime = System.currentTimeMillis();
        // The third hotkey is appended only when bound: "X D 5 200 150 c" or "X D 5 200 150 I 9
        // c".
        String extra = hotkeys[2].itemId >= 0 ? " " + (hotkeys[2].inverted ? "I " : "D ") + hotkeys[2].itemId : "";
        client.send("X " + (hotkeys[0].inverted ? "I " : "D ") + hotkeys[0].itemId
                + " " + Math.round((aimX - viewLeft) / escala)
                + " " + Math.round((aimY - viewTop) / escala) + extra + " c");
    }

    /** Sin puente: pulsa la tecla del atajo, apunta el cursor y hace click derecho. */
    private void castWithKeyboard(ControlButton b) {
        // The counter stops joystick walking from pressing the left button until finishCastAction
        // runs.
        pendingActionCount++;
        setLeftButtonState(false);
        tapKey(b.key);
        if (b.dragging) {
            float[] vector = dragVector(b);
            // Dragged cast aims at center + vx·250 and 285 + vy·200; a full drag straight up at
            // width 800 aims at (400, 85).
            moveMouseTo(joystickCenterX + vector[0] * 250f, vector[1] * 250f * 0.8f + 285f);
        } else {
            moveMouseToLastDirection();
        }
        // Right click 100 ms after the key tap, and joystick walking may resume at 300 ms.
        postDelayed(this::clickRightButton, 100);
        postDelayed(this::finishCastAction, 300);
    }

    private void finishCastAction() {
        if (pendingActionCount > 0) {
            pendingActionCount--;
        }
        // Once the last cast ends, a held joystick goes back to walking.
        if (pendingActionCount == 0 && joystick.pressed && !client.isConnected()) {
            updateJoystickAim();
        }
    }

    private float[] dragVector(ControlButton b) {
        float dx = b.targetX - b.x;
        float dy = b.targetY - b.y;
        // Length is at least 1, so a zero drag does not divide by zero.
        float length = Math.max(1f, (float) Math.hypot(dx, dy));
        // Strength reaches 1 at 2.4 radii and never drops below 0.2: radius 50 and a 60 px drag
        // give 0.5.
        float strength = Math.max(0.2f, Math.min(1f, length / (b.radius * 2.4f)));
        return new float[]{dx / length * strength, dy / length * strength};
    }

    private void sendJoystickMove() {
        float dx = joystick.targetX - joystick.x;
        float dy = joystick.targetY - joystick.y;
        float length = (float) Math.hypot(dx, dy);
        float radius = joystick.radius;
        // Inside 14 % of the radius the joystick counts as centered and sends a stop.
        if (length < 0.14f * radius) {
            client.send("M 0 0");
            return;
        }
        // lastDirX and lastDirY also steer sendButtonCommand and keyboard casts.
        lastDirX = dx / length;
        lastDirY = dy / length;
        // Full strength at 62 % of the radius, minimum 0.3: radius 100 and a finger 31 px right
        // give 0.5 and "M 50 0".
        float strength = Math.max(0.3f, Math.min(1f, length / (radius * 0.62f)));
        client.send("M " + Math.round(lastDirX * strength * 100f) + " " + Math.round(lastDirY * strength * 100f));
    }

    private boolean isJoystickDeflected() {
        return joystick.pressed && Math.hypot(joystick.targetX - joystick.x, joystick.targetY - joystick.y) >= joystick.radius * 0.14f;
    }

    /** Sin puente, la palanca camina manteniendo el botón izquierdo hacia la dirección indicada. */
    private void updateJoystickAim() {
        float dx = joystick.targetX - joystick.x;
        float dy = joystick.targetY - joystick.y;
        float length = (float) Math.hypot(dx, dy);
        // Outside the dead zone walking starts; at or inside it, the left button is released
        // unless a terrain touch owns it.
        if (joystick.pressed && !(length < joystick.radius * 0.14f)) {
            lastDirX = dx / length;
            lastDirY = dy / length;
            // While a keyboard cast is in flight, only the cursor aims and the left button stays
            // up.
            if (pendingActionCount > 0) {
                setLeftButtonState(false);
                moveMouseToLastDirection();
                return;
            }
            // Walking target sits 190 by 140 game pixels from (center, 285); straight down at
            // width 800 gives (400, 425).
            moveMouseTo(joystickCenterX + lastDirX * 190f, lastDirY * 140f + 285f);
            setLeftButtonState(true);
            return;
        }
        if (activePointerId < 0) {
            setLeftButtonState(false);
        }
    }

    private void moveMouseToLastDirection() {
        // Aim point is further out than walking, with y capped at 520.
        moveMouseTo(joystickCenterX + lastDirX * 220f, Math.min(lastDirY * 170f + 285f, 520f));
    }

    /** Mueve el cursor en coordenadas del juego, sin sacarlo de la ventana de 800x600. */
    private void moveMouseTo(float gameX, float gameY) {
        // Cursor stays 4 px inside the left and top edges and 5 px inside the right and bottom of
        // the game window: with origin (0, 0) and width 800, x is kept in 4 to 795 and y in 4 to
        // 595.
        int x = Math.max((int) mouseOriginX + 4, Math.min((int) (referenceWidth + mouseOriginX) - 5, Math.round(mouseOriginX + gameX)));
        int y = Math.max((int) mouseOriginY + 4, Math.min((int) mouseOriginY + 595, Math.round(mouseOriginY + gameY)));
        bridge.moveCursor(x, y);
    }

    private void startRightClick() {
        // Right button is held 80 ms, then released.
        bridge.pressButton(MouseInput.MouseButton.BUTTON_RIGHT);
        postDelayed(this::finishRightClickLater, 80);
    }

    private void finishRightClickLater() {
        bridge.releaseButton(MouseInput.MouseButton.BUTTON_RIGHT);
    }

    private void clickRightButton() {
        bridge.pressButton(MouseInput.MouseButton.BUTTON_RIGHT);
        postDelayed(this::releaseRightButton, 80);
    }

    private void setLeftButtonState(boolean pressed) {
        // Repeated calls with the same state send nothing, so callers need not check
        // leftButtonDown.
        if (pressed == leftButtonDown) {
            return;
        }
        leftButtonDown = pressed;
        if (pressed) {
            bridge.pressButton(MouseInput.MouseButton.BUTTON_LEFT);
        } else {
            bridge.releaseButton(MouseInput.MouseButton.BUTTON_LEFT);
        }
    }

    private void moveCursorTo(float screenX, float screenY) {
        // Converts view pixels to game pixels before clamping.
        moveMouseTo((screenX - viewLeft) / escala, (screenY - viewTop) / escala);
    }

    private void pressLeftButton() {
        setLeftButtonState(true);
    }

    private void pressLeftButtonBriefly() {
        // Press for 80 ms, used to click the chosen entry during list-based binding.
        setLeftButtonState(true);
        postDelayed(this::releaseLeftButton, 80);
    }

    /** Al completar la pulsación larga queda armado "LLENAR": Shift + click derecho. */
    private void onTapRelease(long stamp) {
        // Runs 1000 ms after touch-down and acts only if the same touch is still down and still
        // marked from 450 ms.
        if (activePointerId < 0 || downTime != stamp || !longPressPending) {
            return;
        }
        longPressPending = false;
        actionFired = true;
        // lastTapTime shows the "LLENAR" marker for 700 ms.
        lastTapTime = System.currentTimeMillis();
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        pressShiftAndRelease();
        invalidate();
    }

    /**
     * Sequence: Shift down, right button down 40 ms later, right up 80 ms after that, Shift up 40
     * ms later.
     */
    private void pressShiftAndRelease() {
        bridge.pressKey(KeyCode.KEY_SHIFT_L);
        postDelayed(this::pressRightWhileShift, 40);
    }

    private void pressRightWhileShift() {
        bridge.pressButton(MouseInput.MouseButton.BUTTON_RIGHT);
        postDelayed(this::releaseRightThenTapShift, 80);
    }

    private void onLongPressStart(long stamp) {
        // Pan mode: holds the left button 90 ms after touch-down if the same touch is still down.
        if (activePointerId >= 0 && downTime == stamp) {
            setLeftButtonState(true);
        }
    }

    private void onTapHold(long stamp) {
        // At 450 ms a still left-half touch that has not started dragging is marked for the
        // release right click and the later fill.
        if (activePointerId < 0 || downTime != stamp || leftDragActive) {
            return;
        }
        longPressPending = true;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    }

    private void onSwipeStart(long stamp) {
        // At 450 ms any other still touch right clicks and marks itself used, so lifting adds no
        // left click.
        if (activePointerId >= 0 && downTime == stamp && !leftDragActive) {
            actionFired = true;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            startRightClick();
        }
    }

    private void releaseRightButton() {
        bridge.releaseButton(MouseInput.MouseButton.BUTTON_RIGHT);
    }

    private void releaseRightThenTapShift() {
        bridge.releaseButton(MouseInput.MouseButton.BUTTON_RIGHT);
        postDelayed(this::releaseShift, 40);
    }

    private void releaseShift() {
        bridge.releaseKey(KeyCode.KEY_SHIFT_L);
    }

    private void releaseLeftIfIdle() {
        // Keeps the left button down if a new terrain touch started since the tap.
        if (activePointerId < 0) {
            setLeftButtonState(false);
        }
    }

    private void releaseLeftButton() {
        setLeftButtonState(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Buttons are drawn in allButtons order, then chips, hold progress and the active overlay
        // on top.
        for (ControlButton b : allButtons) {
            if (!isButtonVisible(b)) {
                continue;
            }
            if (b.tipo == 5) {
                drawJoystick(canvas, b);
                continue;
            }
            if (b == exitButton) {
                drawActionButton(canvas, b);
                continue;
            }

            // Highlighted while pressed or while its toggle is on; the move button also lights in
            // edit mode.
            boolean active = b.pressed || b == moveButton && editMode
                    || b == altButton && altLatched
                    || b == mapButton && mapOpen
                    || b == mhButton && mhToggled
                    || b == invButton && invOpen
                    || b == skillsButton && skillTreeOpen
                    || b == mercButton && mercToggled;
            // Skill and action buttons get a darker fill than the rest.
            fillPaint.setColor(active ? 0x99C8A45A : (b.tipo == 1 || b.tipo == 2) ? 0x80000000 : 0x59000000);
            canvas.drawCircle(b.x, b.y, b.radius, fillPaint);

            // A potion with no loaded sprite falls through to its caption.
            if (b.tipo == 7 && b.icon != null) {
                float size = b.radius * 1.5f;
                tmpRect.set(b.x - size / 2, b.y - size / 2, b.x + size / 2, b.y + size / 2);
                canvas.drawBitmap(b.icon, null, tmpRect, bitmapPaint);
            } else if (b.tipo == 1) {
                drawButtonIcon(canvas, b);
            } else if (b.tipo == 2) {
                drawMouseIcon(canvas, b);
            } else if (b == weaponsButton) {
                textPaint.setColor(0xE6F0E0B0);
                textPaint.setTextSize(b.radius * 0.62f);
                float baseline = textPaint.getTextSize() * 0.36f;
                canvas.drawText("→", b.x, b.y - b.radius * 0.27f + baseline, textPaint);
                canvas.drawText("←", b.x, b.y + b.radius * 0.27f + baseline, textPaint);
            } else {
                textPaint.setColor(0xE6F0E0B0);
                // Caption size shrinks with length: 1 or 2 characters at 0.85 radius, 3 at 0.58,
                // longer at 0.5.
                textPaint.setTextSize(b.radius * (b.caption.length() > 3 ? 0.5f : b.caption.length() > 2 ? 0.58f : 0.85f));
                canvas.drawText(b.caption, b.x, b.y + textPaint.getTextSize() * 0.36f, textPaint);
            }

            // A toggle that is on without a finger gets an extra thick gold ring.
            boolean muted = active && !b.pressed;
            strokePaint.setColor(muted ? 0xFFFFE08A : b.tipo == 1 || b.tipo == 2 ? 0xE6C8A45A : 0x99C8A45A);
            if (muted) {
                strokePaint.setStrokeWidth(3 * density);
                canvas.drawCircle(b.x, b.y, b.radius, strokePaint);
                strokePaint.setStrokeWidth(1.5f * density);
            }
            canvas.drawCircle(b.x, b.y, b.radius, strokePaint);
            // Outer ring marks the first hotkey, the skill used by free aiming.
            if (b == hotkeys[0]) {
                strokePaint.setColor(0x80FFE08A);
                canvas.drawCircle(b.x, b.y, b.radius + 3.5f * density, strokePaint);
            }
            if (b.tipo == 1) {
                drawHoldRing(canvas, b);
            }

            // A crosshair marks draggable buttons in edit mode; potions and the move button get
            // none.
            if (editMode && b.tipo != 7 && b != moveButton) {
                strokePaint.setColor(0xFFFFE08A);
                canvas.drawLine(b.x - b.radius * 0.5f, b.y, b.x + b.radius * 0.5f, b.y, strokePaint);
                canvas.drawLine(b.x, b.y - b.radius * 0.5f, b.x, b.y + b.radius * 0.5f, strokePaint);
            }
        }
        drawD2Chips(canvas);
        drawHoldProgress(canvas);

        if (editMode) {
            drawEditOverlay(canvas);
        } else if (pendingBindSkill != null && bindingFromList) {
            drawToast(canvas, "Tocá en la lista la habilidad para el botón " + pendingBindSkill.caption);
        } else if (pendingBindSkill != null) {
            drawSkillPicker(canvas);
        }
    }

    private void drawJoystick(Canvas canvas, ControlButton b) {
        float goalX = b.x;
        float goalY = b.y;
        // Knob follows the finger but stops at 62 % of the radius, where movement strength reaches
        // 1.
        if (b.pressed && !editMode) {
            float vx = b.targetX - b.x;
            float vy = b.targetY - b.y;
            float distance = (float) Math.hypot(vx, vy);
            float limit = b.radius * 0.62f;
            if (distance > limit) {
                vx *= limit / distance;
                vy *= limit / distance;
            }
            goalX = b.x + vx;
            goalY = b.y + vy;
        }

        // Suavizado del mando hacia la posición objetivo.
        smoothX += (goalX - smoothX) * 0.45f;
        smoothY += (goalY - smoothY) * 0.45f;
        if (Math.abs(goalX - smoothX) + Math.abs(goalY - smoothY) > 0.5f) {
            postInvalidateOnAnimation();
        } else {
            smoothX = goalX;
            smoothY = goalY;
        }

        fillPaint.setColor(0x38000000);
        canvas.drawCircle(b.x, b.y, b.radius, fillPaint);
        strokePaint.setColor(b.pressed ? 0xEEC8A45A : 0x88C8A45A);
        canvas.drawCircle(b.x, b.y, b.radius, strokePaint);
        fillPaint.setColor(0x66C8A45A);
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2;
            float dotX = b.x + (float) Math.cos(angle) * b.radius * 0.82f;
            float dotY = b.y + (float) Math.sin(angle) * b.radius * 0.82f;
            canvas.drawCircle(dotX, dotY, b.radius * 0.035f, fillPaint);
        }
        fillPaint.setColor(b.pressed ? 0x55C8A45A : 0x22C8A45A);
        canvas.drawCircle(smoothX, smoothY, b.radius * 0.52f, fillPaint);
        fillPaint.setColor(b.pressed ? 0xF0E0B55A : 0xB0C8A45A);
        canvas.drawCircle(smoothX, smoothY, b.radius * 0.4f, fillPaint);
        fillPaint.setColor(0x55FFFFFF);
        canvas.drawCircle(smoothX - b.radius * 0.1f, smoothY - b.radius * 0.12f, b.radius * 0.14f, fillPaint);

        if (editMode) {
            strokePaint.setColor(0xFFFFE08A);
            canvas.drawLine(b.x - b.radius * 0.3f, b.y, b.x + b.radius * 0.3f, b.y, strokePaint);
            canvas.drawLine(b.x, b.y - b.radius * 0.3f, b.x, b.y + b.radius * 0.3f, strokePaint);
        }
    }

    private void drawActionButton(Canvas canvas, ControlButton b) {
        // Drawn as a red disc with a white cross, brighter while pressed.
        fillPaint.setColor(b.pressed ? 0xF0D02828 : 0xCC9E1414);
        canvas.drawCircle(b.x, b.y, b.radius, fillPaint);

        float oldWidth = strokePaint.getStrokeWidth();
        float arm = b.radius * 0.36f;
        strokePaint.setColor(0xF5FFE6DC);
        strokePaint.setStrokeWidth(b.radius * 0.15f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(b.x - arm, b.y - arm, b.x + arm, b.y + arm, strokePaint);
        canvas.drawLine(b.x - arm, b.y + arm, b.x + arm, b.y - arm, strokePaint);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeWidth(oldWidth);

        strokePaint.setColor(b.pressed ? 0xFFFFB0A0 : 0xE6E25A4A);
        canvas.drawCircle(b.x, b.y, b.radius, strokePaint);
        if (editMode) {
            strokePaint.setColor(0xFFFFE08A);
            canvas.drawLine(b.x - b.radius * 0.5f, b.y, b.x + b.radius * 0.5f, b.y, strokePaint);
            canvas.drawLine(b.x, b.y - b.radius * 0.5f, b.x, b.y + b.radius * 0.5f, strokePaint);
        }
    }

    /** Dibuja una mano como icono del botón de acción. */
    private void drawMouseIcon(Canvas canvas, ControlButton b) {
        // Four finger bars, the middle two taller, above a rounded palm, with a thumb rotated
        // -38°.
        float unit = b.radius * 0.11f;
        fillPaint.setColor(0xE6F0E0B0);
        for (int i = 0; i < 4; i++) {
            float left = b.x + (i - 1.5f) * unit * 1.75f;
            float top = i == 1 || i == 2 ? b.y - 4.6f * unit : b.y - 3.8f * unit;
            tmpRect.set(left - 0.7f * unit, top, left + 0.7f * unit, b.y + unit);
            canvas.drawRoundRect(tmpRect, unit, unit, fillPaint);
        }
        tmpRect.set(b.x - 3.4f * unit, b.y - 0.4f * unit, b.x + 3.4f * unit, b.y + 4.2f * unit);
        canvas.drawRoundRect(tmpRect, 1.6f * unit, 1.6f * unit, fillPaint);

        canvas.save();
        canvas.rotate(-38, b.x - 3.2f * unit, b.y + 1.6f * unit);
        tmpRect.set(b.x - 5.2f * unit, b.y + 0.9f * unit, b.x - 2.2f * unit, b.y + 2.4f * unit);
        canvas.drawRoundRect(tmpRect, unit, unit, fillPaint);
        canvas.restore();
    }

    private void drawButtonIcon(Canvas canvas, ControlButton b) {
        // Icon is clipped to 0.94 of the radius and drawn slightly dimmed unless pressed.
        if (b.icon != null) {
            circlePath.reset();
            circlePath.addCircle(b.x, b.y, b.radius * 0.94f, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(circlePath);
            float drawSize = b.radius * 0.98f;
            tmpRect.set(b.x - drawSize, b.y - drawSize, b.x + drawSize, b.y + drawSize);
            bitmapPaint.setAlpha(b.pressed ? 255 : 235);
            canvas.drawBitmap(b.icon, null, tmpRect, bitmapPaint);
            bitmapPaint.setAlpha(255);
            canvas.restore();
        } else if (b.label != null) {
            textPaint.setColor(0xE6F0E0B0);
            textPaint.setTextSize(b.radius * 0.34f);
            // Labels over 9 characters show their first 8 plus an ellipsis.
            String shown = b.label.length() > 9 ? b.label.substring(0, 8) + "…" : b.label;
            canvas.drawText(shown, b.x, b.y + textPaint.getTextSize() * 0.36f, textPaint);
        } else {
            // Unbound and unnamed: a plain cross.
            strokePaint.setColor(0xCCF0E0B0);
            float arm = b.radius * 0.32f;
            canvas.drawLine(b.x - arm, b.y, b.x + arm, b.y, strokePaint);
            canvas.drawLine(b.x, b.y - arm, b.x, b.y + arm, strokePaint);
        }
    }

    /** Progreso de la pulsación larga sobre el terreno y aviso "LLENAR" al completarse. */
    private void drawHoldProgress(Canvas canvas) {
        long now = System.currentTimeMillis();
        // "Armed" lasts 700 ms after the fill fired and shows a full ring with the label.
        boolean armed = now - lastTapTime < 700;
        if (!armed && (activePointerId < 0 || !longPressPending)) {
            return;
        }

        // Progress runs from 450 ms to 1000 ms after touch-down: at 725 ms the arc is half drawn.
        float progress = armed ? 1f : Math.min(1f, (now - downTime - 450) / 550f);
        float radius = 36 * density;
        float oldWidth = strokePaint.getStrokeWidth();
        tmpRect.set(touchX - radius, touchY - radius, touchX + radius, touchY + radius);

        strokePaint.setColor(0x66000000);
        strokePaint.setStrokeWidth(6 * density);
        canvas.drawCircle(touchX, touchY, radius, strokePaint);
        strokePaint.setColor(armed ? 0xFFFFE08A : 0xFFC8A45A);
        strokePaint.setStrokeWidth(4 * density);
        canvas.drawArc(tmpRect, -90, 360 * progress, false, strokePaint);
        strokePaint.setStrokeWidth(oldWidth);

        if (armed) {
            textPaint.setTextSize(15 * density);
            float pillWidth = textPaint.measureText("LLENAR") / 2 + 12 * density;
            float labelY = touchY - radius - 14 * density;
            tmpRect.set(touchX - pillWidth, labelY - 20 * density, touchX + pillWidth, labelY + 8 * density);
            fillPaint.setColor(0xFFC8A45A);
            canvas.drawRoundRect(tmpRect, 14 * density, 14 * density, fillPaint);
            textPaint.setColor(0xFF14100A);
            canvas.drawText("LLENAR", touchX, labelY, textPaint);
        }
        // Keeps requesting frames while the ring is shown, so it animates without touch events.
        postInvalidateOnAnimation();
    }

    /** Chips con hasta cuatro objetos recientes, visibles durante cuatro segundos. */
    private void drawD2Chips(Canvas canvas) {
        // Clearing the rectangles first means no stale chip can be tapped while chips are hidden.
        chipRects.clear();
        if (editMode || pendingBindSkill != null || menuOpen || !inGame || !client.isConnected()) {
            return;
        }

        float chipHeight = 34 * density;
        float chipY = 10 * density;
        float gap = 6 * density;
        textPaint.setTextSize(15 * density);

        chipItems.clear();
        long now = System.currentTimeMillis();
        long nextExpiration = Long.MAX_VALUE;
        // Up to four items younger than 4 s get chips; all of them count toward the next expiry.
        for (OmbuClient.ItemInfo it : detectedPlayers) {
            Long first = chipFirstSeen.get(it.id);
            if (first != null && now - first < 4000) {
                nextExpiration = Math.min(nextExpiration, first + 4000 - now);
                if (chipItems.size() < 4) {
                    chipItems.add(it);
                }
            }
        }
        if (nextExpiration != Long.MAX_VALUE) {
            // Redraws 20 ms after the next chip expires: an item seen 3.5 s ago schedules a redraw
            // in 520 ms.
            postInvalidateDelayed(nextExpiration + 20);
        }

        for (int i = 0; i < chipItems.size(); i++) {
            OmbuClient.ItemInfo it = chipItems.get(i);
            // Names over 30 characters show their first 29 plus an ellipsis.
            String label = it.name.length() > 30 ? it.name.substring(0, 29) + "…" : it.name;
            // Chip width is at least 120 dp and otherwise fits the text plus room for the colored
            // dot.
            float width = Math.max(120 * density, textPaint.measureText(label) + 54 * density);
            RectF rect = new RectF(getWidth() / 2f - width / 2, chipY, getWidth() / 2f + width / 2, chipY + chipHeight);
            chipRects.add(rect);

            int color = colorForItemCode(it.quality);
            fillPaint.setColor(0xD9080A10);
            canvas.drawRoundRect(rect, chipHeight / 2, chipHeight / 2, fillPaint);
            strokePaint.setColor(color & 0xb3ffffff);
            canvas.drawRoundRect(rect, chipHeight / 2, chipHeight / 2, strokePaint);

            fillPaint.setColor(color);
            canvas.drawCircle(rect.left + 0.5f * chipHeight, rect.centerY(), 0.14f * chipHeight, fillPaint);

            textPaint.setColor(color);
            canvas.drawText(label, rect.centerX() + 0.2f * chipHeight, rect.centerY() + textPaint.getTextSize() * 0.36f, textPaint);
            chipY += chipHeight + gap;
        }
    }

    private void drawEditOverlay(Canvas canvas) {
        canvas.drawColor(0x55000000);
        drawToast(canvas, "Arrastrá cada control adonde te quede cómodo");

        float centerX = getWidth() / 2f;
        float rowTop = getHeight() * 0.2f + 26 * density;
        float buttonHeight = 40 * density;
        float buttonWidth = 184 * density;
        float gap = 6 * density;
        // Panel rectangles are set here, which is what makes handleEditTap able to hit them.
        doneRect.set(centerX + gap, rowTop, centerX + gap + buttonWidth, rowTop + buttonHeight);
        resetRect.set(centerX - gap - buttonWidth, rowTop, centerX - gap, rowTop + buttonHeight);
        drawPillButton(canvas, doneRect, "LISTO", true);
        drawPillButton(canvas, resetRect, "VOLVER AL ORIGINAL", false);

        float scaleTop = rowTop + buttonHeight + 10 * density;
        float scaleWidth = 92 * density;
        float scaleButtonWidth = 56 * density;
        sizeRect.set(centerX - scaleWidth, scaleTop, centerX + scaleWidth, scaleTop + buttonHeight);
        decreaseRect.set(sizeRect.left - gap - scaleButtonWidth, scaleTop, sizeRect.left - gap, scaleTop + buttonHeight);
        increaseRect.set(sizeRect.right + gap, scaleTop, sizeRect.right + gap + scaleButtonWidth, scaleTop + buttonHeight);
        fillPaint.setColor(0xE0080A10);
        canvas.drawRoundRect(sizeRect, buttonHeight / 2, buttonHeight / 2, fillPaint);
        textPaint.setColor(0xFFF0E0B0);
        textPaint.setTextSize(15 * density);
        canvas.drawText("TAMAÑO " + Math.round(uiScale * 100) + " %", sizeRect.centerX(),
                sizeRect.centerY() + textPaint.getTextSize() * 0.36f, textPaint);
        // The minus and plus pills look active only while a step remains in that direction.
        drawPillButton(canvas, decreaseRect, "−", uiScale > 0.71f);
        drawPillButton(canvas, increaseRect, "+", uiScale < 1.49f);
    }

    private void drawSkillPicker(Canvas canvas) {
        canvas.drawColor(0xD905070C);

        skillRects.clear();

        textPaint.setColor(0xFFF2A83B);
        textPaint.setTextSize(18 * density);
        canvas.drawText("Elegí la habilidad para el botón " + pendingBindSkill.caption,
                getWidth() / 2f, 34 * density, textPaint);
        textPaint.setColor(0x99F0E0B0);
        textPaint.setTextSize(12 * density);
        canvas.drawText("Tocá afuera para cancelar", getWidth() / 2f, 52 * density, textPaint);

        float groupHalfWidth = 170 * density;
        float groupTop = 62 * density;
        float centerX = getWidth() / 2f;
        leftSideRect.set(centerX - groupHalfWidth - 5 * density, groupTop,
                centerX - 5 * density, groupTop + 36 * density);
        rightSideRect.set(centerX + 5 * density, groupTop,
                centerX + groupHalfWidth + 5 * density, groupTop + 36 * density);
        drawPillButton(canvas, leftSideRect, "BOTÓN IZQUIERDO", bindingLeftSide);
        drawPillButton(canvas, rightSideRect, "BOTÓN DERECHO", !bindingLeftSide);

        // A null list means the reply is still awaited; an empty one means that side has no
        // skills.
        if (skillsForBinding == null || skillsForBinding.isEmpty()) {
            textPaint.setColor(0xFFF0E0B0);
            textPaint.setTextSize(15 * density);
            String message = skillsForBinding == null
                    ? "Leyendo las habilidades del personaje…"
                    : "Este personaje todavía no tiene habilidades";
            canvas.drawText(message, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        // Achica la celda hasta que la cuadrícula completa quepa en la pantalla.
        int skillCount = skillsForBinding.size();
        float top = 108 * density;
        float availableHeight = getHeight() - top - 10 * density;
        float availableWidth = getWidth() - 40 * density;
        float cellSize = 150 * density;
        int rows = skillCount;
        int columns = 1;
        for (; cellSize >= 48 * density; cellSize -= 2 * density) {
            columns = Math.max(1, (int) (availableWidth / cellSize));
            rows = (skillCount + columns - 1) / columns;
            if (rows * cellSize * 1.12f <= availableHeight) {
                break;
            }
        }
        float rowHeight = 1.12f * cellSize;
        // The grid is centered horizontally on the columns in use and vertically in the space left
        // over.
        float startX = (getWidth() - Math.min(columns, skillCount) * cellSize) / 2f;
        float startY = top + Math.max(0, (availableHeight - rows * rowHeight) / 2f);
        float iconSize = 0.62f * cellSize;

        for (int i = 0; i < skillCount; i++) {
            OmbuClient.HistoryInfo item = skillsForBinding.get(i);
            int column = i % columns;
            int row = i / columns;
            float x = startX + column * cellSize;
            float y = startY + row * rowHeight;
            RectF rect = new RectF(x, y, x + cellSize, y + rowHeight);
            skillRects.add(rect);
            tmpRect.set(rect.centerX() - iconSize / 2, y + cellSize * 0.06f,
                    rect.centerX() + iconSize / 2, y + cellSize * 0.06f + iconSize);

            // Highlights the skill when any hotkey is bound to the same id on the same side.
            boolean assigned = false;
            for (ControlButton hk : hotkeys) {
                assigned |= hk.itemId == item.id && hk.inverted == item.left;
            }
            if (item.icon != null) {
                canvas.drawBitmap(item.icon, null, tmpRect, bitmapPaint);
            } else {
                fillPaint.setColor(0xFF1B2030);
                canvas.drawRoundRect(tmpRect, 6 * density, 6 * density, fillPaint);
            }
            strokePaint.setColor(assigned ? 0xFFFFE08A : 0x66C8A45A);
            canvas.drawRoundRect(tmpRect, 4 * density, 4 * density, strokePaint);
            textPaint.setColor(assigned ? 0xFFFFE08A : 0xFFE8E0D0);
            textPaint.setTextSize(Math.max(9 * density, cellSize * 0.125f));
            String text = item.name;
            // Names are trimmed two characters at a time, adding an ellipsis, until they fit 96 %
            // of the cell or drop to 3 characters.
            while (text.length() > 3 && textPaint.measureText(text) > cellSize * 0.96f) {
                text = text.substring(0, text.length() - 2) + "…";
            }
            canvas.drawText(text, rect.centerX(), tmpRect.bottom + textPaint.getTextSize() * 1.25f, textPaint);
        }
    }

    private void drawPillButton(Canvas canvas, RectF rect, String text, boolean active) {
        // Active pills are gold with dark text; inactive ones are dark with light text.
        fillPaint.setColor(active ? 0xFFC8A45A : 0xE0080A10);
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, fillPaint);
        strokePaint.setColor(0xFFC8A45A);
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, strokePaint);
        textPaint.setColor(active ? 0xFF14100A : 0xFFF0E0B0);
        textPaint.setTextSize(15 * density);
        canvas.drawText(text, rect.centerX(), rect.centerY() + textPaint.getTextSize() * 0.36f, textPaint);
    }

    private void drawToast(Canvas canvas, String text) {
        textPaint.setColor(0xFFF0E0B0);
        textPaint.setTextSize(15 * density);
        // Toast sits at 20 % of the height, where the edit panel starts below it.
        float y = getHeight() * 0.2f;
        float pillWidth = textPaint.measureText(text) / 2 + 22 * density;
        fillPaint.setColor(0xE0080A10);
        tmpRect.set(getWidth() / 2f - pillWidth, y - textPaint.getTextSize() * 1.4f,
                getWidth() / 2f + pillWidth, y + textPaint.getTextSize() * 0.8f);
        canvas.drawRoundRect(tmpRect, 14 * density, 14 * density, fillPaint);
        canvas.drawText(text, getWidth() / 2f, y, textPaint);
    }

    private void tapKey(KeyCode key) {
        // Key held 80 ms, then released.
        bridge.pressKey(key);
        postDelayed(() -> releaseKey(key), 80);
    }

    private void releaseKey(KeyCode key) {
        bridge.releaseKey(key);
    }

    private void tapButtonKey(ControlButton b) {
        tapKey(b.key);
    }

    /**
     * Sin lista propia: ubica el cursor sobre la habilidad tocada en el menú del juego,
     * la asigna con la tecla del botón y copia su icono de la pantalla.
     */
    private void pickSkillFromScreen(float x, float y) {
        ControlButton b = pendingBindSkill;
        // Binding ends at once; the timed steps that follow carry the chosen button with them.
        pendingBindSkill = null;
        moveCursorTo(x, y);
        // Cursor moves now, the screen is captured at 60 ms, the hotkey's key is tapped at 150 ms
        // and a brief left click follows at 420 ms.
        postDelayed(() -> tapButtonKey(b), 150);
        postDelayed(() -> captureIconFromSurface(b, x, y), 60);
        postDelayed(this::pressLeftButtonBriefly, 420);
        invalidate();
    }

    private void handleBindingTap(float x, float y) {
        // Side pills switch lists; a side that has not arrived yet shows the reading message.
        if (leftSideRect.contains(x, y) || rightSideRect.contains(x, y)) {
            bindingLeftSide = leftSideRect.contains(x, y);
            skillsForBinding = bindingLeftSide ? leftSkills : rightSkills;
            invalidate();
            return;
        }
        // Any other tap closes the picker, binding the cell that was hit, or nothing when the tap
        // was outside every cell.
        for (int i = 0; skillsForBinding != null && i < skillRects.size()
                && i < skillsForBinding.size(); i++) {
            if (skillRects.get(i).contains(x, y)) {
                bindSkill(pendingBindSkill, skillsForBinding.get(i));
                break;
            }
        }
        pendingBindSkill = null;
        skillsForBinding = null;
        invalidate();
    }
}
