/*
 * Picks the next skill and stat to raise from the build saved for the current character and draws
 * a pulsing frame over them on the skill tree and the character screen. Builds are parsed once
 * from the builds.json asset, and findBuild resolves the one saved under a key of class index and
 * name. draw checks the open screens and the needed data in turn, recomputes targets only when the
 * snapshot or build changes, and logs each change of highlight or of the reason none is shown.
 * update records the session and skill table that FrameController's send and drop callbacks use.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import com.caltania.R;

import app.archive.DebugLog;
import app.archive.PanelRects;
import app.archive.SaveRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

/**
 * Highlights the skill and stat recommended by the chosen build on the skill tree and the
 * character screen of the game with a pulsing frame. The chosen build of each character is
 * stored in the preferences; FrameController gets the same build for the F-keys.
 */
final class SkillPointsHighlighter {
    private static final String TAG = "D2Points";

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Receives user-facing messages, such as the F-key limit notice.
     */
    private final Consumer notifier;

    private List builds; // lazy parsed assets
    private SkillBuilds.Build build; // cached
    /**
     * Class of the last findBuild call; a change drops the cached build and key.
     */
    private int lastClassIndex = -1;
    private String lastClass;
    /**
     * Preference key "build.<index>.<name>", or null when the class is unknown.
     */
    private String buildKey;
    /**
     * Build id last read from the preferences; a different value makes findBuild look the build up
     * again.
     */
    private String lastBuildData;

    private final FrameController controller = new FrameController();

    // cached targets
    private int recommendedSkill = -1;
    private int recommendedStat = -1;
    /**
     * Gives SkillBuilds.nextSkillToLearn values from points, the snapshot stored just before that
     * call.
     */
    private final IntUnaryOperator resolver = (offset) -> lookupCell(offset);
    /**
     * Snapshot and build the targets were computed for; draw compares them by identity.
     */
    private SaveRecord points;
    private SkillBuilds.Build lastBuild;

    /**
     * Skill table from the last update, used to name a skill that found no F-key.
     */
    private HudRenderer skillTable;

    /**
     * Skill frame as x, y, w, h in game space, filled by PanelRects.
     */
    private final int[] skillFrame = new int[4];
    private final int[] statFrame = new int[4]; // x,y,w,h in game space
    /**
     * Output of PanelRects.computeRect for the frame being drawn.
     */
    private final int[] scratchRect = new int[4];
    final float[] scaleBuffer = new float[3]; // {scale, tx, ty}

    // Frame sprite and layout; when set, the frame is drawn with them instead of the rectangle.
    PacketBuilder frameSprite;
    Layout frameLayout;
    private final RectF tmpRect = new RectF(); // Fallback rectangle
    /**
     * Last logged highlight; highlight() skips logging while skill, slot, tab and stat stay the
     * same.
     */
    private int highlightSkill = -1, prevSlot, prevTab, highlightStat = -1;
    /**
     * Place of the recommended skill packed as tab << 16 | row << 8 | column, or 0 when it has
     * none.
     */
    private int highlightSlotPacked;

    /**
     * Forwards FrameController sends to the session from the last update, and reports skills that
     * found no free F-key.
     */
    private final FrameController.SendListener controllerListener = new FrameController.SendListener() {
        @Override
        public void onSend(int skillId, int slot) {
            character.sendCommand(2, skillId, slot);
        }

        @Override
        public void onDrop(int skillId) {
            String name = skillTable != null ? skillTable.getSkillName(skillId) : null;
            DebugLog.log("points: no free F-key for skill " + skillId);
            // Falls back to "#" and the skill id when the table has no name.
            notifier.accept(LocaleUtils.getString(context, R.string.fkey_limit, name != null && !name.isEmpty() ? name : "#" + skillId));
        }
    };
    /**
     * Stats pages setting from the launch settings; it decides the assumed stats page when the
     * snapshot gives none.
     */
    private final boolean modFeature;
    /**
     * Reason of the last off message, 0 while a frame is shown, so each reason is logged only when
     * it changes.
     */
    private int lastOffReason = -1;
    private GameSession character;

    SkillPointsHighlighter(Context context, SharedPreferences prefs, Consumer notifier) {
        this.context = context.getApplicationContext();
        this.prefs = prefs;
        this.notifier = notifier;
        this.modFeature = LaunchSettings.isStatsPages(context);
    }

    /**
     * Reads the whole asset into memory and parses it once; a read failure caches an empty list,
     * so it is not retried.
     */
    private List loadBuilds() {
        if (builds != null) return builds;
        try (InputStream in = context.getAssets().open("builds.json")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) b.write(chunk, 0, n);
            builds = SkillBuilds.parseBuilds(new String(b.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            builds = new ArrayList();
        }
        return builds;
    }

    /**
     * computeRect turns the frame into scratchRect. With a sprite that rectangle is drawn
     * directly; otherwise it is mapped to view space and drawn through drawCachedRect at the given
     * alpha.
     */
    private void drawFrame(Canvas c, HudRenderer skillData, int[] r, float[] tf, int alpha) {
        float s = tf[0];
        PanelRects.computeRect(r, scratchRect);

        if (frameSprite != null) {
            drawRect(frameSprite, frameLayout, scratchRect);
        } else {
            // Scale 2 and offset 10,20 map game point 5,5 to view point 20,30.
            tmpRect.set(tf[1] + scratchRect[0] * s, tf[2] + scratchRect[1] * s, tf[1] + (scratchRect[0] + scratchRect[2]) * s, tf[2] + (scratchRect[1] + scratchRect[3]) * s);
            skillData.drawCachedRect(c, tmpRect, s * 2f, 0, alpha);
        }
    }

    private int lookupCell(int skill) {
        return points.valueAt(skill);
    }

    static void drawRect(PacketBuilder sprite, Layout layout, int[] r) {
        PanelRenderer2.drawScaledLayer(sprite, layout, r[0], r[1], r[2], r[3], 2);
    }

    private void highlight(SkillBuilds.Build build, int skill, int tab, int statIndex, boolean sFront, boolean cFront, BlobHeader hdr, float[] tf, Canvas c) {
        // Slot and tab only count while a skill is highlighted, so a stat-only change compares
        // against 0.
        int slot = (skill >= 0) ? highlightSlotPacked : 0, t = (skill >= 0) ? tab : 0;
        if (skill == highlightSkill && slot == prevSlot && t == prevTab && statIndex == highlightStat)
            return;
        highlightSkill = skill;
        prevSlot = slot;
        prevTab = t;
        highlightStat = statIndex;
        // The state is stored before this return, so turning the highlight off is remembered but
        // not logged.
        if (skill < 0 && statIndex < 0) return;

        StringBuilder sb = new StringBuilder("points: highlight ").append(build.id);
        if (skill >= 0)
            sb.append(" skill ").append(skill).append(" (tab ").append((slot >> 16) & 0xFF).append(", row ").append((slot >> 8) & 0xFF).append(", column ").append(slot & 0xFF).append(", open tab ").append(tab).append(')');
        if (statIndex >= 0) sb.append(skill >= 0 ? ", stat " : " stat ").append(statIndex);
        if (sFront) {
            sb.append("; skill frame ");
            appendFrame(sb, skillFrame, tf);
        }
        if (cFront) {
            sb.append("; stat frame ");
            appendFrame(sb, statFrame, tf);
        }
        sb.append("; game ").append(hdr.gameWidth).append('x').append(hdr.gameHeight).append(", scale ").append(tf[0]).append(", view ").append(c.getWidth()).append('x').append(c.getHeight());
        Log.i(TAG, sb.toString());
        DebugLog.log(sb.toString());
    }

    /**
     * Logs a reason only when it differs from the last one and always returns false, so draw can
     * return the call directly.
     */
    private boolean highlightOff(int reason, String text) {
        if (reason != lastOffReason) {
            lastOffReason = reason;
            Log.i(TAG, "highlight off: " + text);
            DebugLog.log("points: highlight off: " + text);
        }
        return false;
    }

    /**
     * Stores the snapshot first because resolver reads it during nextSkillToLearn. A skill is only
     * chosen when maxPoints is positive, and a stat only with stat points and a snapshot that
     * reports itself available.
     */
    private void updateTargets(SkillBuilds.Build build, HudRenderer table, SaveRecord snap) {
        points = snap;
        lastBuild = build;
        recommendedSkill = snap.maxPoints > 0 ? SkillBuilds.nextSkillToLearn(build, table.skillTable, snap.flags, resolver) : -1;
        highlightSlotPacked = (recommendedSkill >= 0) ? table.getOwnColor(recommendedSkill) : 0;
        recommendedStat = (snap.points > 0 && snap.isAvailable()) ? SkillBuilds.statToRaise(build, snap.flags, snap.baseStats) : -1;
    }

    /**
     * Appends the game-space frame and its top-left corner mapped to view coordinates, rounded.
     */
    private static void appendFrame(StringBuilder sb, int[] r, float[] ts) {
        sb.append(r[0]).append(',').append(r[1]).append(' ').append(r[2]).append('x').append(r[3]).append(" -> view ");
        sb.append(Math.round(ts[1] + r[0] * ts[0])).append(',').append(Math.round(ts[2] + r[1] * ts[0]));
    }

    /** The build for the given class; cached until the class or its saved build changes. */
    SkillBuilds.Build findBuild(int classIndex, String className) {
        // Compares class names null-safely; any change clears the key, the read id and the cached
        // build.
        if (classIndex != lastClassIndex || !(className == null ? lastClass == null : className.equals(lastClass))) {
            lastClassIndex = classIndex;
            lastClass = className;
            buildKey = (className != null && classIndex >= 0) ? "build." + classIndex + "." + className : null;
            lastBuildData = null;
            build = null;
        }
        // Read on every call so a build saved by saveBuild is picked up; with no key an empty id
        // is looked up.
        String assigned = buildKey != null ? prefs.getString(buildKey, "") : "";
        if (lastBuildData == null || !assigned.equals(lastBuildData)) {
            lastBuildData = assigned;
            build = SkillBuilds.findBuild(loadBuilds(), assigned, classIndex);
        }
        return build;
    }

    /** All builds from builds.json that exist for the given class. */
    List getBuildsFor(int classId) {
        List result = new ArrayList();
        for (Object o : loadBuilds()) {
            SkillBuilds.Build b = (SkillBuilds.Build) o;
            if (b.classId == classId) result.add(b);
        }
        return result;
    }

    /** Save the build of a class by build id. */
    void saveBuild(int classId, String className, String id) {
        // Same key format as findBuild; an unknown class saves nothing.
        if (className == null || classId < 0) return;
        prefs.edit().putString("build." + classId + "." + className, id).apply();
        DebugLog.log("points: build of " + classId + "." + className + " is " + id);
    }

    /** Whether the saved build of a class still exists in builds.json. */
    boolean isBuildSelected(int classId, String className) {
        if (className == null || classId < 0) return false;
        String id = prefs.getString("build." + classId + "." + className, "");
        if (id.isEmpty()) return false;
        for (Object o : loadBuilds()) {
            SkillBuilds.Build b = (SkillBuilds.Build) o;
            if (b.id.equals(id) && b.classId == classId) return true;
        }
        return false;
    }

    /**
     * Draws a pulsing frame around the recommended skill and stat while the skill tree or the
     * character screen is open.
     *
     * @param scaleBounds {scale, translateX, translateY} from game to view
     * @return whether a frame was drawn
     */
    boolean draw(Canvas c, HudRenderer skillData, BlobHeader hdr, SaveRecord snap, String className, float[] scaleBounds, long now) {
        // Header bit 4 marks the skill tree open and bit 2 the character screen.
        boolean skill = hdr != null && hdr.hasBitSet(4);
        boolean stat = hdr != null && hdr.hasBitSet(2);
        if (!skill && !stat) {
            // Cleared so that reopening a screen logs the highlight again.
            highlightSkill = highlightStat = -1;
            return highlightOff(1, "no skill tree or character screen open");
        }
        if (skillData == null || !skillData.hasBelt()) return highlightOff(2, "no frame graphics of the game (MENU\\boxpieces)");
        if (skillData.skillTable == null) return highlightOff(3, "no skill table (skills.bin)");
        if (snap == null) return highlightOff(4, "no fresh points block (type 6 older than 1.5 s or missing)");
        if (hdr.gameWidth <= 0) return highlightOff(5, "no game size");
        SkillBuilds.Build build = findBuild(hdr.classId, className);
        if (build == null) return highlightOff(6, "no build for this class");

        // Identity comparison: a new snapshot object recomputes the targets even if its values are
        // equal.
        if (snap != points || build != lastBuild) updateTargets(build, skillData, snap); // only on change
        boolean sFront = false;
        if (skill && highlightSlotPacked != 0) {
            int tab = (highlightSlotPacked >> 16) & 0xFF;
            // On the open tab the frame goes on the slot by column (low byte) and row; otherwise
            // on the header of the skill's tab.
            sFront = (tab == snap.tab) ? PanelRects.layoutSlot(snap, highlightSlotPacked & 0xFF, (highlightSlotPacked >> 8) & 0xFF, skillFrame) : PanelRects.layoutHeader(snap, tab, skillFrame);
        }

        // the stat frame only fits the first stats page
        boolean wantsP0 = stat && recommendedStat >= 0 && (snap.statsPage >= 0 ? snap.statsPage == 0 : !hdr.flagT0 || !modFeature);
        boolean cFront = wantsP0 && PanelRects.layoutSmall(snap, hdr.gameWidth, recommendedStat, statFrame);

        highlight(build, skill && highlightSlotPacked != 0 ? recommendedSkill : -1, snap.tab, wantsP0 ? recommendedStat : -1, sFront, cFront, hdr, scaleBounds, c);
        if (!sFront && !cFront) {
            if (skill && recommendedSkill < 0)
                return highlightOff(7, "skill tree: no skill recommended (no free point or none the server takes)");
            if (skill && highlightSlotPacked == 0)
                return highlightOff(8, "skill tree: the recommended skill has no place in skilldesc");
            if (skill) return highlightOff(9, "skill tree: sites unknown (mod feature bit 0)");
            return highlightOff(10, "character screen: no stat point, base stats unknown or plugy pages on");
        }
        lastOffReason = 0;

        // Alpha cycles between 150 and 255 every 1200 ms; 300 ms into a cycle the sine is 1,
        // giving 255.
        int alpha = (int) (150 + 105 * (0.5 + 0.5 * Math.sin((now % 1200) * 2.0 * Math.PI / 1200)));
        if (sFront) drawFrame(c, skillData, skillFrame, scaleBounds, alpha);
        if (cFront) drawFrame(c, skillData, statFrame, scaleBounds, alpha);
        return true;
    }

    GameSession getCharacter() {
        return character;
    }

    /** Hands the current build and points of the character to the FrameController. */
    void update(BlobHeader hdr, GameSession model, HudRenderer skillData, boolean zoomedOut, long now) {
        String cls = model.getCharName();
        boolean live = hdr != null && cls != null && hdr.classId >= 0;
        // Also needs a game world, a view that is not zoomed out, and header bit 9 clear.
        boolean wantP0 = live && model.getGameWorld() != null && !zoomedOut && !hdr.hasBitSet(9);

        // Stored on every call so the controller callbacks act on the latest session and table.
        character = model;
        skillTable = skillData;
        SkillBuilds.Build build = live ? findBuild(hdr.classId, cls) : null;

        // Points are fetched with a 1.5 s age limit, and without a live class the controller gets
        // no build, class index or name.
        controller.update(build, model.getFreshPoints(1_500L), live ? hdr.classId : -1, live ? cls : null, hdr != null ? hdr.slotIds : null, wantP0, now, controllerListener);
    }
}
