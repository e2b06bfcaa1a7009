package app.assist;

/** Regeln, ob ein Behälter, Schrein oder Brunnen benutzt werden soll. */
public abstract class ContainerRules {

    /** Erlaubte Behälterarten. */
    static final int[] CONTAINER_KINDS = {1, 3, 4, 5, 14, 19, 20, 51};
    /** Objektarten, die bei der Prüfung übergangen werden. */
    static final int[] SKIPPED_KINDS = {7, 68, 30, 33, 48};

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /** Grund, warum ein Objekt nicht benutzt werden soll, oder {@code null}, wenn es erlaubt ist. */
    public static String blockReason(int type, int icon, int[] props, RuleContext ctx) {
        if (props == null || props.length < 2) return "ohne Typ-12-Zeile";

        switch (type) {
            case 1: // Behälter
                if (!contains(CONTAINER_KINDS, icon)) {
                    return "Behälter " + icon + " gesperrt";
                }
                if (ctx.hardcore) {
                    return "Hardcore: keine Behälter";
                }
                if ((props[1] & 0x80) != 0 && !ctx.hasKey && !ctx.canOpenLocked) {
                    return "verschlossen, kein Schlüssel";
                }
                if (ctx.hp < 70) {
                    return "vielleicht Falle, Leben unter 70 %";
                }
                if (ctx.enemyNearby) {
                    return "vielleicht Falle, Feind in der Nähe";
                }
                return null;
            case 2: // Schrein
                return shrineBlockReason(props[1], ctx);
            case 4: // Brunnen
                // Lohnt nur bei Leben oder Mana unter 70 % oder mit underAttack.
                if (ctx.hp >= 70 && ctx.mana >= 70 && !ctx.underAttack) {
                    return "Brunnen nicht nötig";
                }
                return null;
            default:
                return "keine Truhe, kein Schrein, kein Brunnen";
        }
    }

    /**
     * {@code true}, wenn das Objekt bei Ziel- und Hinderniswahl übergangen
     * wird: Arten aus {@link #SKIPPED_KINDS}, Schreine ohne Typ-12-Zeile und
     * Schreine ohne Rang außer 1, 2, 3 und 18. Typ 6 und 7 nie.
     */
    public static boolean isWorthUsing(int type, int flags, int[] props) {
        if (type == 6 || type == 7) {
            return false;
        }
        if (contains(SKIPPED_KINDS, flags)) {
            return true;
        }
        if (type != 2) {
            return false;
        }
        if (props == null || props.length < 2) {
            return true;
        }
        int shrine = props[1];
        return typeRank(shrine) == 0 && shrine != 1 && shrine != 2 && shrine != 3 && shrine != 18;
    }

    /** Rang eines Schreins; 0 heißt gesperrt. */
    static int typeRank(int shrine) {
        switch (shrine) {
            case 6: return 4;
            case 7:
            case 12: return 5;
            case 8:
            case 9:
            case 10:
            case 11: return 2;
            case 13: return 3;
            case 14: return 1;
            case 15: return 6;
            default: return 0;
        }
    }

    static String shrineBlockReason(int icon, RuleContext ctx) {
        switch (icon) {
            case 1: // Auffüllen
                return ctx.hp >= 80 && ctx.mana >= 80 ? "Auffüllen nicht nötig" : null;
            case 2: // Leben
                return ctx.hp >= 80 ? "Leben voll" : null;
            case 3: // Mana
                return ctx.mana >= 80 ? "Mana voll" : null;
            case 18:
                return null;
            default:
                // Gesperrt ohne Rang; übergangen, wenn ein aktiver Zustand
                // einem höheren Rang entspricht.
                int existing = typeRank(icon);
                if (existing == 0) {
                    return "Schrein " + icon + " gesperrt";
                }
                for (int other : ctx.inventory) {
                    if (typeRank(itemRank(other)) > existing) {
                        return "besserer Schrein wirkt (" + other + ")";
                    }
                }
                return null;
        }
    }

    /** Ordnet einen Zustand (128 bis 137) der Schrein-Nummer zu, sonst 0. */
    static int itemRank(int flags) {
        switch (flags) {
            case 128: return 6;
            case 129: return 7;
            case 130: return 10;
            case 131: return 8;
            case 132: return 9;
            case 133: return 11;
            case 134: return 12;
            case 135: return 13;
            case 136: return 14;
            case 137: return 15;
            default: return 0;
        }
    }

    /** Lage, nach der die Regeln entscheiden. */
    public static final class RuleContext {
        public boolean underAttack;
        public boolean hardcore;
        public boolean hasKey;
        public boolean canOpenLocked;
        public boolean enemyNearby;
        public int hp = 100;
        public int mana = 100;
        /** Aktive Zustände, verglichen über {@link #itemRank}. */
        public int[] inventory = new int[0];
    }
}
