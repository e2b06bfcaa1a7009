package app.archive;

abstract public class ValueTables {

    // Picks a value from the id, form and slot; a negative form falls back to mode.
    public static int resolveTimeout(int id, int form, int slot, int mode) {
        if (form < 0) form = mode;
        // Checks are ordered and the first match wins. id 10 gives 600 whatever the form, and slot
        // counts here only for a negative id.
        if (id == 10 || (id < 0 && slot == 3) || form == 7 || form == 5) {
            return 600;
        }
        if (form == 6 || form == 8) {
            return 500;
        }
        if (form == 4) {
            return 400;
        }
        // A non-negative id decides by id alone, and slot is only consulted for negative ids.
        if (id >= 0) {
            switch (id) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 11:
                    return 300;
            }
            return 200;
        }
        switch (slot) {
            case 1:
            case 2:
            case 4:
                return 300;
        }
        return 200;
    }

    // Encodes a command and a score into one sortable value: whole steps of 100000
    // separate the commands, the score breaks ties inside a single command.
    public static double packSortKey(int command, double score) {
        // Clamping to 0..99999 keeps the score inside its command's step. Command 2 with score 150
        // gives -199850, and a higher command always sorts lower.
        double clamped = Math.max(0, Math.min(score, 99999));
        return -command * 100000d + clamped;
    }

    public static int tierValue(int slot) {
        switch (slot) {
            case 1:
            case 2:
            case 4:
                return 100;
            case 3:
            case 5:
            case 6:
                return 800;
            case 7:
                return 900;
            default:
                return 0;
        }
    }

    public static int fallbackValue() {
        return 700;
    }
}
