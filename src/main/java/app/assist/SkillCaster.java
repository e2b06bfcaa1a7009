package app.assist;

/**
 * Übersetzt Bewegungsbefehle in Berührungen am Bildschirm. Finger 0 hält den
 * Joystick, Finger 1 eine gehaltene Taste, Finger 2 kurze Tipps.
 */
public final class SkillCaster {

    /** Empfänger für Meldungen (Art, Text). */
    public interface Notifier {
        void report(String kind, String text);
    }

    private final TouchControl touch;
    private final Notifier notifier;

    public SkillCaster(TouchControl touch, Notifier notifier) {
        this.touch = touch;
        this.notifier = notifier;
    }

    // --- Anzeige ---
    /** Zähler der gesendeten Tipps und der Interaktionen. */
    public int castCount;
    public int interactCount;
    /** Schalter für das Verhalten bei Tod, Pause und offenen Fenstern. */
    public final DialogFlags dialogs = new DialogFlags();

    // --- aktueller Zustand ---
    private boolean joystickHeld;
    private double lastAngle = Double.NaN;
    private Navigator.MoveCommand intent;
    private long holdUntil;
    private String activeKey; // gehaltene Taste

    // Absichten werden nur bei einem Wechsel gemeldet.
    private String lastIntent = "";
    private long lastIntentTime;
    // Zeitpunkt, zu dem der Joystick zuletzt gedrückt wurde.
    private long lastHoldTime;
    // Menütaste, die bis zur Frist nachgeholt werden soll.
    private String pendingKey;
    private String pendingLabel;
    private long pendingDeadline;
    public boolean menuOpened;
    /** Gesetzt, wenn der letzte Tipp bewusst unterblieb und nicht nachgeholt werden soll. */
    private boolean tipBlocked;
    private long lastMenuTime = -10000;
    private long lastMenuFrame = -1;
    private long lastWindowTime;
    // Zeitpunkt, zu dem der Tipp-Finger wieder losgelassen wird.
    private long releaseAt;

    /** Schalter, was bei Tod, Pause und offenen Fenstern getan werden darf. */
    public static final class DialogFlags {
        public boolean windowOpen;
        public boolean allowTips = true;
        public boolean allowPause = true;
        public boolean allowClose = true;
    }

    /** Tauscht menu_esc und hidden0 gegeneinander, sonst null. */
    static String swapEscKey(String key) {
        if (key.equals("menu_esc")) return "hidden0";
        if (key.equals("hidden0")) return "menu_esc";
        return null;
    }

    // Standardorte der Knöpfe, falls das Layout keine liefert.
    static int[] buttonPosition(String key) {
        switch (key) {
            case "menu_esc": return new int[]{2030, 86};
            case "menu_pause": return new int[]{2297, 84};
            case "menu_portal": return new int[]{2162, 84};
            case "heal": return new int[]{1666, 816};
            case "mana": return new int[]{1652, 626};
            case "interact": return new int[]{1974, 1000};
            case "hidden0": return new int[]{2396, 86};
            default: return new int[]{2180, 756};        // attack
        }
    }

    /** Nimmt Angriff an, wenn die Taste nicht sichtbar ist. */
    public static String resolveKey(String requested, SaveState.ControlSettings s) {
        if (requested == null || requested.equals("attack")) return "attack";
        int[] size = s.buttons.get(requested);
        if (size != null && size[0] > 0 && size[1] > 0 && s.isVisible(requested)) return requested;
        return "attack";
    }

    /** Tippt auf die Position eines Knopfs. */
    private boolean tapButton(int[] size, String label, long now) {
        return tapAt(size[0], size[1], label, now);
    }

    private boolean tryKey(String key, String label, SaveState.ControlSettings s, long now) {
        tipBlocked = false;
        // Tränke laufen über feste Tasten, dann wird nicht getippt.
        if ((key.equals("heal") || key.equals("mana")) && "tasten".equals(s.potionKeys)) {
            notifier.report("tipp", label + " [" + key + "]: Tränke über feste Tasten, kein Tipp (Automatik der App)");
            tipBlocked = true;
            return false;
        }
        if (!s.isVisible(key)) {
            String alternative = swapEscKey(key);
            if (alternative != null && s.isVisible(alternative) && s.buttons.containsKey(alternative)) {
                key = alternative;
            } else if (key.startsWith("menu_") && !key.equals("menu_toggle")
                    && s.isVisible("menu_toggle") && s.buttons.containsKey("menu_toggle")) {
                // Menütaste verborgen: zuerst die Leiste aufklappen, höchstens
                // alle drei Sekunden und einmal je Layoutstand.
                long liveAt = s.timeMs;
                boolean freshFrame = liveAt == 0 || liveAt != lastMenuFrame;
                if (now - lastMenuTime >= 3000 && freshFrame) {
                    int[] toggle = s.sizeOf("menu_toggle", 0, 0);
                    if (tapButton(toggle, label + " [" + key + "]: Leiste aufklappen [menu_toggle]", now)) {
                        lastMenuTime = now;
                        lastMenuFrame = s.timeMs;
                        menuOpened = true;
                    }
                }
                return false;
            } else {
                notifier.report("tipp", label + " [" + key + "]: Knopf unsichtbar, kein Tipp");
                if (key.equals(pendingKey)) pendingKey = null;
                tipBlocked = true;
                return false;
            }
        }
        int[] catalog = buttonPosition(key);
        int[] size = s.sizeOf(key, catalog[0], catalog[1]);
        boolean sent = tapButton(size, label + " [" + key + "]", now);
        if (sent && key.equals("interact")) interactCount++;
        return sent;
    }

    /** Lässt alle Finger los und vergisst den Zustand. */
    public void reset() {
        touch.releaseAll();
        lastAngle = Double.NaN;
        activeKey = null;
        releaseAt = 0;
        pendingKey = null;
        intent = null;
    }

    /** Wendet einen Bewegungsbefehl an. Gedrückt wird nur, was sich geändert hat. */
    public void update(Navigator.MoveCommand moveTarget, SaveState.ControlSettings s, long now) {
        this.intent = moveTarget;
        // Dieselbe Absicht wird nur einmal gemeldet; "Erkunden" höchstens jede Sekunde.
        String identity = moveTarget.label.contains(" (")
                ? moveTarget.label.substring(0, moveTarget.label.indexOf(" ("))
                : moveTarget.label;
        if (!identity.equals(lastIntent)
                && (now - lastIntentTime > 1000 || !moveTarget.label.startsWith("Erkunden"))) {
            lastIntent = identity;
            lastIntentTime = now;
            notifier.report("absicht", moveTarget.label);
        }

        // Tipp mit Haltezeit: Joystick und Taste loslassen, dann tippen.
        if (moveTarget.tapKey != null && moveTarget.holdMs > 0) {
            if (touch.isDown(0)) touch.release(0);
            if (touch.isDown(1)) touch.release(1);
            lastAngle = Double.NaN;
            activeKey = null;
            moveTarget.handled = handleKey(moveTarget.tapKey, moveTarget.label, s, now);
            if (moveTarget.handled) holdUntil = now + moveTarget.holdMs;
            return;
        }
        if (now < holdUntil) {
            // Während der Haltezeit bleibt alles losgelassen.
            if (touch.isDown(0)) touch.release(0);
            if (touch.isDown(1)) touch.release(1);
            lastAngle = Double.NaN;
            activeKey = null;
            return;
        }

        if (Double.isNaN(moveTarget.angle)) {
            // Keine Richtung: Joystick loslassen.
            if (touch.isDown(0)) touch.release(0);
            lastAngle = Double.NaN;
        } else {
            int[] joystick = s.joystickPos;
            int cx = joystick[0], cy = joystick[1];
            float r = Math.max(60, joystick[2]) * 0.9f;

            // Nach dem Drücken meldet die App, ob der Joystick gehalten wird.
            // Hält sie ihn nicht mehr, wird neu gedrückt.
            if (touch.isDown(0) && s.timeMs > lastHoldTime) {
                if (s.joystickEnabled) {
                    joystickHeld = true;
                } else if (joystickHeld) {
                    touch.release(0);
                    joystickHeld = false;
                    notifier.report("loslassen", "Joystick in der App nicht mehr gehalten (Touch abgebrochen?): neu dr\u00fccken");
                }
            }
            if (!touch.isDown(0)) {
                touch.pressAt(0, cx, cy);
                lastAngle = Double.NaN;
                lastHoldTime = now;
                joystickHeld = false;
            }
            double angle = moveTarget.angle;
            // Nur bei neuer Richtung ziehen: erst halber, dann voller Ausschlag.
            if (angle != lastAngle) {
                lastAngle = angle;
                touch.moveTo(0, cx + (float) Math.cos(moveTarget.angle) * r * 0.5f,
                        cy + (float) Math.sin(moveTarget.angle) * r * 0.5f);
                touch.moveTo(0, cx + (float) Math.cos(moveTarget.angle) * r,
                        cy + (float) Math.sin(moveTarget.angle) * r);
            }
        }

        // Gehaltene Taste auf Finger 1.
        String wantedKey = moveTarget.hasKey ? resolveKey(moveTarget.key, s) : null;
        if (moveTarget.release && touch.isDown(1)) {
            touch.release(1);
            activeKey = null;
        } else if (wantedKey == null) {
            if (touch.isDown(1)) touch.release(1);
            activeKey = null;
        } else if (!touch.isDown(1) || !wantedKey.equals(activeKey)) {
            if (touch.isDown(1)) touch.release(1);
            int[] pos = wantedKey.equals("attack")
                    ? s.sizeOf("attack", 2180, 756)
                    : s.sizeOf(wantedKey, 0, 0);
            touch.pressAt(1, pos[0], pos[1]);
            activeKey = wantedKey;
        }

        // Einzeltipp auf eine Taste oder einen Spielpunkt, sonst Nachholen.
        if (moveTarget.tapKey != null)
            moveTarget.handled = handleKey(moveTarget.tapKey, moveTarget.label, s, now);
        else if (moveTarget.spot != null)
            moveTarget.handled = tapGameSpot(moveTarget.spot, moveTarget.label, s, now);
        else retryPending(s, now);
    }

    /** Gibt alles frei, ohne Meldung. */
    public void release() {
        touch.release(0);
        touch.release(1);
        activeKey = null;
        lastAngle = Double.NaN;
        intent = null;
    }

    /** Gibt alles frei. */
    public void release(String why) {
        if (touch.isDown(0) || touch.isDown(1)) notifier.report("loslassen", why);
        release();
    }

    /** Holt einen gemerkten Menütipp nach, solange die Frist läuft. */
    public boolean retryPending(SaveState.ControlSettings s, long now) {
        if (pendingKey == null) return false;
        if (now > pendingDeadline) {
            notifier.report("tipp", pendingLabel + " [" + pendingKey + "]: nicht nachgeholt (Zeit um)");
            pendingKey = null;
            return false;
        }
        handleKey(pendingKey, pendingLabel + " (nachgeholt)", s, now);
        return pendingKey != null;
    }

    /** Lässt den Tipp-Finger nach Ablauf wieder los. */
    public void checkRelease(long now) {
        if (releaseAt > 0 && now >= releaseAt) {
            touch.release(2);
            releaseAt = 0;
        }
    }

    /** Tippt eine Taste; misslungene Menütipps werden für fünf Sekunden zum Nachholen gemerkt. */
    public boolean handleKey(String key, String label, SaveState.ControlSettings s, long now) {
        boolean sent = tryKey(key, label, s, now);
        if (sent) {
            if (key.equals(pendingKey)) pendingKey = null;
        } else if (!tipBlocked && key.startsWith("menu_") && !key.equals("menu_toggle") && !key.equals("menu_esc")) {
            if (!key.equals(pendingKey)) {
                pendingKey = key;
                pendingLabel = label;
                pendingDeadline = now + 5000;
            }
        }
        return sent;
    }

    /** Ein einzelner Finger auf einem Punkt. */
    public boolean tapAt(int x, int y, String label, long now) {
        // Nur ein Tipp zur gleichen Zeit.
        if (touch.isDown(2)) return false;
        castCount++;
        notifier.report("tipp", label + " bei " + x + "," + y);
        touch.pressAt(2, x, y);
        releaseAt = now + 80;
        return true;
    }

    /**
     * Ein Punkt im Bild der Spielfläche, umgerechnet in Bildschirmkoordinaten
     * über den Spielbereich des Layouts.
     */
    public boolean tapGameSpot(int[] spot, String label, SaveState.ControlSettings s, long now) {
        if (s.gameSlots == null || spot[2] <= 0 || spot[3] <= 0) {
            notifier.report("tipp", label + ": kein Spielbild im Layout, Tipp entfällt");
            return false;
        }
        int x = s.gameSlots[0] + Math.round(spot[0] * (float) s.gameSlots[2] / spot[2]);
        int y = s.gameSlots[1] + Math.round(spot[1] * (float) s.gameSlots[3] / spot[3]);
        return tapAt(x, y, label + " (Spiel " + spot[0] + "," + spot[1] + ")", now);
    }

    /**
     * Behandelt Tod, Pause und offene Fenster.
     *
     * @return true, wenn wir selbst steuern dürfen.
     */
    public boolean handleState(SaveState state, SaveState.ControlSettings s, long now, long since) {
        if (state.isDead()) {
            release("tot");
            if (dialogs.allowTips && now - since > 3000 && now - lastWindowTime > 6000) {
                lastWindowTime = now;
                handleKey(!s.buttons.containsKey("menu_esc") ? "hidden0" : "menu_esc", "Esc auf dem Todesbildschirm", s, now);
            }
            return false;
        }
        if (s.pauseRequested || state.paused) {
            release("pausiert");
            if (dialogs.allowPause && now - lastWindowTime > 3000) {
                lastWindowTime = now;
                tapAt(s.width / 2, s.height / 2, "Pause beenden (Tipp in die Mitte)", now);
            }
            return false;
        }
        if (state.panelOpen && !state.npcNear) {
            release("Fenster offen " + state.windowFlags);
            // Ist ein offenes Fenster erlaubt, geht die Steuerung weiter.
            if (dialogs.windowOpen) return true;
            if (dialogs.allowClose && now - lastWindowTime > 2000) {
                lastWindowTime = now;
                handleKey("hidden0", "Fenster schließen", s, now);
            }
            return false;
        }
        return true;
    }
}
