package com.caltania.diablo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.caltania.R;

import app.archive.SaveRecord;

import java.util.List;

/** Die Auswahl des Bauplans einer Figur: ein Knopf je Bauplan der Klasse, darunter seine Angaben. */
final class BuildDialogs {
    private BuildDialogs() {
    }

    /** Opens the chooser for the character's class; the saved build is checked. */
    static AlertDialog show(Activity activity, SkillPointsHighlighter highlighter, int classId, String className,
                            HudRenderer hud, BlobHeader state, SaveRecord points) {
        List builds = highlighter.getBuildsFor(classId);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        RadioGroup group = new RadioGroup(activity);
        SkillBuilds.Build saved = highlighter.isBuildSelected(classId, className)
                ? highlighter.findBuild(classId, className) : null;
        for (int i = 0; i < builds.size(); i++) {
            SkillBuilds.Build b = (SkillBuilds.Build) builds.get(i);
            RadioButton button = new RadioButton(activity);
            button.setId(i + 1);
            button.setText(b.id);
            group.addView(button);
            if (b == saved) group.check(button.getId());
        }
        if (builds.isEmpty()) addLine(info, activity.getString(R.string.d2_build_none));
        group.setOnCheckedChangeListener(new RadioSelectionListener(builds, highlighter, classId, className,
                activity, info, hud, state, points));
        content.addView(group);
        content.addView(info);
        if (saved != null) describe(saved, activity, info, hud, points);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.d2_build_title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        return dialog;
    }

    /** Saves the checked build for the character and shows its details below the buttons. */
    static void handleBuildSelected(List builds, SkillPointsHighlighter highlighter, int classId, String className,
                                    Activity activity, LinearLayout info, HudRenderer hud, BlobHeader state,
                                    SaveRecord points, RadioGroup group, int checkedId) {
        int index = group.indexOfChild(group.findViewById(checkedId));
        if (index < 0 || index >= builds.size()) return;
        SkillBuilds.Build build = (SkillBuilds.Build) builds.get(index);
        highlighter.saveBuild(classId, className, build.id);
        describe(build, activity, info, hud, points);
    }

    private static void describe(SkillBuilds.Build build, Activity activity, LinearLayout info, HudRenderer hud,
                                 SaveRecord points) {
        info.removeAllViews();
        if (!build.sources.isEmpty()) {
            addLine(info, activity.getString(R.string.d2_build_sources, String.join(", ", build.sources)));
        }
        addLine(info, "ja".equals(build.idle) ? activity.getString(R.string.d2_build_idle_yes)
                : activity.getString(R.string.d2_build_idle_no, build.idleReason));
        if (!build.weapon.isEmpty()) addLine(info, activity.getString(R.string.d2_build_weapon, build.weapon));
        if (hud != null && hud.skillTable != null && points != null) {
            int next = TreeUtils.computeLevelGain(build, hud.skillTable, points);
            if (next >= 0) {
                String name = hud.getSkillName(next);
                addLine(info, activity.getString(R.string.d2_build_next, name != null ? name : "#" + next));
            }
            int off = TreeUtils.sumUnlockedPoints(build, hud.skillTable, points);
            if (off > 0) addLine(info, activity.getString(R.string.d2_build_off_plan, off));
        }
    }

    private static void addLine(LinearLayout info, String text) {
        TextView line = new TextView(info.getContext());
        line.setText(text);
        info.addView(line);
    }
}
