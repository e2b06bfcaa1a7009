/*
 * Builds the character picker inside a LinearLayout. populate clears the container, adds a title,
 * then adds one row per save, built by buildCharacterRow from its SaveInfo and status. Only rows
 * whose status is NONE get click handlers; these call the DifficultyListener through notifyDefault
 * or notifyChosen with the save and a difficulty index. anyNoneState and showAsList are separate
 * checks over the same list.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltania.diablo2.SaveFiles.SaveInfo;
import com.caltania.diablo2.SaveFiles.SaveStatus;

import app.archive.ThemeStyler;

import java.util.List;

/** Character list with difficulty buttons. */
abstract class CharacterListView {
    /** Class names indexed by the save's class id. */
    private static final int[] classNameIds = {
            R.string.amazon, R.string.sorceress, R.string.necromancer,
            R.string.paladin, R.string.barbarian,
            R.string.druid, R.string.assassin
    };
    /**
     * Indexed by difficulty number 0 to 2, the values the button loop in buildCharacterRow walks
     * through up to getMaxAct.
     */
    private static final int[] difficultyNameIds = {R.string.normal, R.string.nightmare, R.string.hell};

    /** True when at least one character can be selected. */
    static boolean anyNoneState(List infos) {
        for (Object value : infos) {
            // Every list element is cast to SaveInfo, so any other element type throws
            // ClassCastException.
            if (((SaveInfo) value).getStatus() == SaveStatus.NONE) return true;
        }
        return false;
    }

    /** The plain list is filled whenever the folder holds characters; the start page still loads over it. */
    static boolean showAsList(List infos) {
        // Both null and an empty list give false.
        return infos != null && !infos.isEmpty();
    }

    /**
     * Receives the chosen save and a zero-based difficulty index, from either a row click or a
     * difficulty button.
     */
    interface DifficultyListener {
        void select(SaveInfo info, int difficulty);
    }

    /**
     * Fills the container with a title and one row per character: hardcore
     * tint, status text, a row click selects the default difficulty, and
     * per-difficulty buttons are shown when more than one is available.
     * Characters that cannot be selected are dimmed.
     */
    static void populate(Context context, LinearLayout container, List characters, DifficultyListener listener) {
        // Clearing first lets populate run again on the same container without stacking duplicate
        // rows.
        container.removeAllViews();
        float density = context.getResources().getDisplayMetrics().density;

        TextView title = new TextView(context);
        title.setText(R.string.characters);
        title.setTextSize(18);
        ThemeStyler.styleTitle(title);
        title.setPadding(0, Math.round(8 * density), 0, Math.round(4 * density));
        container.addView(title);

        // Only the first row gets the gold name colour, and only when that save is not hardcore.
        boolean first = true;
        for (Object value : characters) {
            SaveInfo info = (SaveInfo) value;
            container.addView(buildCharacterRow(context, info, first, listener, density));
            first = false;
        }
    }

    private static View buildCharacterRow(
            final Context context, final SaveInfo info, boolean first,
            final DifficultyListener listener, float density) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(density * 8);
        row.setPadding(padding, padding, padding, padding);

        SaveStatus status = info.getStatus();
        boolean selectable = status == SaveStatus.NONE;

        TextView name = new TextView(context);
        // An empty character name falls back to the save's file name.
        name.setText(!info.charName.isEmpty() ? info.charName : info.fileName);
        name.setTextSize(18);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        // Hardcore red wins over the first-row gold; other rows use the light grey.
        name.setTextColor(info.isHardcore() ? 0xFFFF4D4D : (first ? 0xFFC7B377 : 0xFFD2CEC6));
        row.addView(name);

        TextView details = new TextView(context);
        // A class id of 7 or more has no entry in classNameIds and shows "?".
        String classText = info.classId < classNameIds.length ? context.getString(classNameIds[info.classId]) : "?";
        StringBuilder detailText = new StringBuilder(
                context.getString(R.string.character_summary, classText, info.level));
        if (info.isHardcore()) detailText.append(" \u00b7 ").append(context.getString(R.string.hardcore));
        if (status == SaveStatus.DEAD_HARDCORE) {
            detailText.append(" \u00b7 ").append(context.getString(R.string.dead));
        } else if (status == SaveStatus.NAME_NOT_FILE) {
            detailText.append(" \u00b7 ").append(context.getString(R.string.invalid_name));
        }
        details.setText(detailText);
        ThemeStyler.styleMuted(details);
        row.addView(details);

        // Saves that are dead hardcore or have an invalid name return here without listeners, so
        // they can be seen but never chosen.
        if (!selectable) {
            row.setAlpha(0.5f);
            return row;
        }
        row.setClickable(true);
        row.setOnClickListener(clickedView -> notifyDefault(listener, info, clickedView));

        // Buttons appear only when more than one difficulty exists; for example, getMaxAct 2 gives
        // Normal, Nightmare and Hell buttons, with the one equal to getValidAct tinted gold.
        if (info.getMaxAct() > 0) {
            LinearLayout buttons = new LinearLayout(context);
            for (int difficulty = 0; difficulty <= info.getMaxAct(); difficulty++) {
                Button button = new Button(context);
                button.setText(difficultyNameIds[difficulty]);
                ThemeStyler.styleButton(button, context.getResources().getDisplayMetrics().density);
                ThemeStyler.setButtonTextColor(button, difficulty == info.getValidAct() ? 0xFFC7B377 : 0xFFD2CEC6);
                // Copies the loop variable into a final local so each button's lambda keeps its
                // own difficulty.
                final int chosen = difficulty;
                button.setOnClickListener(clickedView -> notifyChosen(listener, info, chosen, clickedView));
                // Width 0 with weight 1 shares the row equally.
                buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            row.addView(buttons);
        }
        return row;
    }

    private static void notifyDefault(DifficultyListener listener, SaveInfo info, View clickedView) {
        // A plain row click uses the save's valid act as the default difficulty.
        listener.select(info, info.getValidAct());
    }

    private static void notifyChosen(DifficultyListener listener, SaveInfo info, int chosen, View clickedView) {
        listener.select(info, chosen);
    }
}
