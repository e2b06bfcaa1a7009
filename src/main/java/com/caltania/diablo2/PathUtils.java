/*
 * Helpers for choosing the game folder. They list candidate folders holding game.exe, normalize
 * and shorten path strings, and turn a pick into a SelectionStatus, which toDisplayStatus merges
 * with the install validation result into what the user sees.
 */
package com.caltania.diablo2;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class PathUtils {

    // --- game folder selection ------------------------------------------------------
    enum SelectionStatus { REFUSED, CHOSEN, CHOSEN_BELOW, UNCHANGED, NO_PATH, SEVERAL }

    /**
     * Starts disabled and changes only through enable and disable.
     */
    static final class ToggleFlag {
        private boolean enabled;

        boolean isEnabled() {
            return enabled;
        }

        void disable() {
            enabled = false;
        }

        void enable() {
            enabled = true;
        }
    }

    // The selection outcome combined with the install validation state, as shown to the user
    enum DisplayStatus { NO_GAME, WRONG_VERSION, INCOMPLETE, NOT_WRITABLE, NO_PATH, CHOSEN, UNCHANGED, SEVERAL }

    /**
     * Returns the direct subdirectories of root, sorted by path, that hold an entry named game.exe
     * in any case. An unreadable folder is skipped, and a null or unlistable root gives an empty
     * list.
     */
    static List<File> listGameFolders(File root) {
        List<File> folders = new ArrayList<>();
        File[] dirs = root != null ? root.listFiles(File::isDirectory) : null;
        if (dirs == null) return folders;
        Arrays.sort(dirs);
        for (File d : dirs) {
            String[] names = d.list();
            if (names == null) continue;
            for (String n : names) {
                if (n.equalsIgnoreCase("game.exe")) {
                    folders.add(d);
                    break;
                }
            }
        }
        return folders;
    }

    /**
     * Resolves "." and ".." textually without touching the file system; "/a/./b/../c/" gives
     * "/a/c", ".." past the start is dropped so "../x" gives "x", and "/" stays "/".
     */
    static String normalizePath(String path) {
        if (path == null) return "";
        ArrayDeque<String> stack = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (!stack.isEmpty()) stack.removeLast();
            } else {
                stack.addLast(part);
            }
        }
        StringBuilder out = new StringBuilder();
        for (String part : stack) {
            out.append('/').append(part);
        }
        boolean absolute = path.startsWith("/");
        return absolute ? (out.length() == 0 ? "/" : out.toString()) : (out.length() == 0 ? "" : out.substring(1));
    }

    /**
     * The UNCHANGED test compares the raw absolute path string, not a normalized one; chosen must
     * be non-null once picked is.
     */
    static SelectionStatus selectionFor(File chosen, boolean already, File picked, String savedPath) {
        if (!already || picked == null) return SelectionStatus.REFUSED;
        if (picked.getAbsolutePath().equals(savedPath)) return SelectionStatus.UNCHANGED;
        return picked.getAbsoluteFile().equals(chosen.getAbsoluteFile())
                ? SelectionStatus.CHOSEN : SelectionStatus.CHOSEN_BELOW;
    }

    static SelectionStatus selectionWithList(File chosen, boolean already, File picked,
                                            String savedPath, List<File> installed) {
        SelectionStatus status = selectionFor(chosen, already, picked, savedPath);
        // A refusal with two or more installs becomes UNCHANGED when the saved path is among them,
        // otherwise SEVERAL; with fewer installs it stays REFUSED.
        if (status == SelectionStatus.REFUSED && installed != null && installed.size() >= 2) {
            for (File f : installed) {
                if (f.getAbsolutePath().equals(savedPath)) return SelectionStatus.UNCHANGED;
            }
            return SelectionStatus.SEVERAL;
        }
        return status;
    }

    /**
     * Both sides are normalized, so "/a/b/" and "/a/./b" count as the same; a null current
     * normalizes to "".
     */
    static boolean isChangedPath(String saved, String current, boolean currentPathExists) {
        return currentPathExists && saved != null
                && !normalizePath(saved).equals(normalizePath(current));
    }

    static String relativeTo(String path, String root) {
        if (path == null) return "";
        // Only paths strictly below root are shortened: "/s/g/d2" under "/s/g" gives "d2", while
        // "/s/g" itself comes back unchanged.
        if (root != null && path.startsWith(root + "/")) return path.substring(root.length() + 1);
        return path;
    }

    // --- selection outcome -> display status ----------------------------------------
    static DisplayStatus toDisplayStatus(SelectionStatus selection, GameInstallValidator.ValidationStatus validation) {
        switch (selection) {
            case NO_PATH: return DisplayStatus.NO_PATH;
            case UNCHANGED: return DisplayStatus.UNCHANGED;
            case CHOSEN: case CHOSEN_BELOW: return DisplayStatus.CHOSEN;
            case SEVERAL: return DisplayStatus.SEVERAL;
        }
        // REFUSED: nothing was picked; show the validation state
        if (validation == GameInstallValidator.ValidationStatus.WRONG_VERSION) return DisplayStatus.WRONG_VERSION;
        if (validation == GameInstallValidator.ValidationStatus.MISSING) return DisplayStatus.INCOMPLETE;
        if (validation == GameInstallValidator.ValidationStatus.NOT_WRITABLE) return DisplayStatus.NOT_WRITABLE;
        return DisplayStatus.NO_GAME;
    }

    // --- short path form: last segment only -----------------------------------------
    static String shortenPath(String path) {
        // A null path yields the literal text "null".
        if (path == null) return "null";
        // One trailing slash is dropped so "/a/b/" gives "…/b"; a plain name gives "…/name", and
        // "/" gives "…/".
        if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
        int i = path.lastIndexOf('/');
        return "…/" + (i >= 0 ? path.substring(i + 1) : path);
    }
}
