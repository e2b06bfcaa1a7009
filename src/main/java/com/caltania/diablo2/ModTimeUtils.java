/*
 * Static decisions about game state and save timing: a range check choosing between two values,
 * town and state codes, and whether a save file changed after a reference time.
 */
package com.caltania.diablo2;

import java.io.File;

abstract class ModTimeUtils {

    static long pickByRange(long score, long neutral, long overestimate) {
        return (score < 0 || score > 5000) ? overestimate : neutral;
    }

    static int flagValue(boolean inTown, boolean active, boolean cleared) {
        return inTown && active && !cleared ? 1 : 0;
    }

    /**
     * Returns 0 in town, 2 when before 5E the town check is unknown (null), and 1 otherwise; from
     * 5E on, only sawSave decides town.
     */
    static int stateCode(boolean is5EOrLater, boolean sawSave, Boolean checkTown) {
        boolean isInTown = is5EOrLater ? sawSave : (checkTown != null && checkTown);
        return isInTown ? 0 : (!is5EOrLater && checkTown == null) ? 2 : 1;
    }

    static boolean isNewerThan(long modifiedTime, long referenceTime, boolean isValid) {
        return modifiedTime > referenceTime && isValid;
    }

    /**
     * The save-file check runs only when the timestamp is already newer; a null file reads as time
     * 0.
     */
    static boolean isFileNewer(File file, long referenceTime) {
        long modifiedTime = (file != null) ? file.lastModified() : 0L;
        boolean isValid = modifiedTime > referenceTime
                && D2SaveFiles.isValidSaveFile(file);
        return isNewerThan(modifiedTime, referenceTime, isValid);
    }
}
