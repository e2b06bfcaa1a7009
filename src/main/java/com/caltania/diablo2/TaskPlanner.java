/*
 * Picks at most one automated task at a time from snapshots of game state. Each update records
 * triggers in pending, ends the running task on timeout, on lost preconditions or after a newer
 * user action, and then, if canStart allows, starts the first Task in declaration order that is
 * absent from enabled and passes checkTask. Starting a task adds it to enabled, so it will not
 * start again until enabled is cleared by parseEnabled or disableAll. The changed flag reports
 * additions to enabled through consumeChanged, and toCsv with parseEnabled turns the set to and
 * from text. Two static helpers handle layout: finding a free offset and greedy word wrapping.
 */
package com.caltania.diablo2;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class TaskPlanner {
    public enum Task {RESUME, TAKE, MERC, SORT, MATERIALS, RECIPES, POINTS, NEW_SKILL, PAD, WIN_STASH, WIN_CUBE, WIN_INVENTORY}
    private static final long MAX_TASK_MS=10000, IDLE_GAP_MS=20000, POST_ENTRY_DELAY=3000, MIN_STABLE_MS=2000;
    private final EnumSet<Task> enabled=EnumSet.noneOf(Task.class);
    /**
     * lastEnd starts far in the past so the idle gap already holds on the first update, while
     * now-lastEnd still fits in a long; -1 means no skill index seen yet.
     */
    private long lastEnd=-(1L<<62); private int lastSkillCount=-1;
    private final EnumSet<Task> pending=EnumSet.noneOf(Task.class);
    private Task current; private long taskStart; private boolean changed;
    public static final class GameState {
        public boolean inMenu,busy,menuOpen,loading,dialog,hasSortable,materialsSeen,recipesSeen,
            sortPossible,materialsReady,recipesReady,mercAvailable,pointsAvailable,takeAvailable,padAvailable,resumable;
        public long lastActionTime,stableTime; public int skillIndex=-1;
    }
    private boolean isAllowed(Task t, GameState s) { return checkTask(t, s, pending); }

    static boolean checkTask(Task t, GameState s, EnumSet<Task> pending) {
        // play means neither a menu nor loading; RESUME, SORT and PAD do not need it, and the WIN_
        // tasks reach default and are never allowed.
        boolean play=!s.menuOpen&&!s.loading;
        switch (t) {
            case RESUME: return s.resumable;
            case TAKE: return s.takeAvailable&&play&&!s.busy;
            case MERC: return s.mercAvailable&&play&&!s.busy;
            case SORT: return s.hasSortable&&s.sortPossible&&!s.busy;
            // MATERIALS, RECIPES and NEW_SKILL depend on flags that update places in pending, not
            // on the snapshot alone.
            case MATERIALS: return pending.contains(Task.MATERIALS)&&play&&!s.busy;
            case RECIPES: return pending.contains(Task.RECIPES)&&play&&!s.busy;
            case POINTS: return s.pointsAvailable&&play&&!s.busy;
            case NEW_SKILL: return pending.contains(Task.NEW_SKILL)&&play&&!s.busy;
            case PAD: return s.padAvailable&&!s.busy;
            default: return false;
        }
    }
    // Returns true when [c0, c1] overlaps none of the occupied segments.
    private static boolean overlapsAny(float c0,float c1,List<float[]> occ) {
        for(float[] segment:occ) if(c0<segment[1]&&c1>segment[0]) return false; return true;
    }
    private void endTask(long now) { current=null; lastEnd=now; }
    private static int compareStart(float[] a,float[] b) { return Float.compare(a[0],b[0]); }
    /**
     * Tries the centered position first, then collects gaps between sorted segments inside [min,
     * outer-min] and centers span in the widest gap that fits. Example: outer 100, span 20, min 0,
     * occ [[35,70]]: 40..60 overlaps, gaps are [0,35] and [70,100], the widest gives
     * (0+35-20)/2=7.5. If no gap fits, the result is NaN.
     */
    public static float findFreeOffset(float outer,float span,float min,List<float[]> occ) {
        float centered=(outer-span)/2f; if(overlapsAny(centered,centered+span,occ)) return centered;
        List<float[]> free=new ArrayList<>(); List<float[]> sorted=new ArrayList<>(occ);
        sorted.sort((a,b)->compareStart(a,b)); float cursor=min;
        // Taking the max keeps the cursor right when segments overlap or nest.
        for(float[] segment:sorted){ if(segment[0]>cursor) free.add(new float[]{cursor,segment[0]}); cursor=Math.max(cursor,segment[1]); }
        float max=outer-min; if(max>cursor) free.add(new float[]{cursor,max});
        float[] best=null;
        for(float[] interval:free) if(interval[1]-interval[0]>=span&&(best==null||interval[1]-interval[0]>best[1]-best[0])) best=interval;
        return best==null?Float.NaN:(best[0]+best[1]-span)/2f;
    }
    private boolean canStart(GameState s,long now) {
        // A task may start only outside menus and dialogs, after 2000 ms of stability, when not
        // busy unless resumable, 3000 ms after the last action (0 means none), and 20000 ms after
        // the last task ended.
        if(s.inMenu||s.dialog||s.stableTime<MIN_STABLE_MS) return false;
        if(s.busy&&!s.resumable) return false;
        if(s.lastActionTime!=0&&now-s.lastActionTime<POST_ENTRY_DELAY) return false;
        return now-lastEnd>=IDLE_GAP_MS;
    }
    private static boolean isContinuable(Task t, GameState s) {
        if(s.inMenu||s.dialog) return false;
        // RESUME may continue while busy as long as it stays resumable; SORT also needs something
        // left to sort.
        switch(t){case RESUME: return s.resumable;case SORT: return s.hasSortable&&!s.busy;default:return !s.busy;}
    }
    /**
     * Example: m=0b1011, bit 1, clear true gives 0b1001; clear false returns m unchanged.
     */
    public static long clearBit(long m,int bit,boolean clear) { return clear?m&~(1L<<bit):m; }
    public interface TextMeasurer { int measure(String s); }
    public static List<String> wrapText(String s,TextMeasurer m,int width) {
        List<String> lines=new ArrayList<>(); StringBuilder cur=new StringBuilder();
        // Blank input yields an empty list; a single word wider than width still gets its own
        // line.
        for(String word:s.trim().split("\\s+")) { if(word.isEmpty()) continue;
            String cand=cur.length()==0?word:cur+" "+word;
            if(cur.length()>0&&m.measure(cand)>width){ lines.add(cur.toString()); cur.setLength(0); cur.append(word); }
            else { cur.setLength(0); cur.append(cand); }
        }
        if(cur.length()>0) lines.add(cur.toString()); return lines; }
    public boolean consumeChanged() { boolean v=changed; changed=false; return v; }
    public void parseEnabled(String csv) { enabled.clear(); if(csv==null) return;
        // Names must match a Task exactly after trimming; unknown names are skipped and changed is
        // not set.
        for(String p:csv.split(",")) for(Task t:Task.values()) if(t.name().equals(p.trim())) enabled.add(t); }
    public void stopIfActive(long now) { if(current!=null) endTask(now); }
    public String toCsv() { StringBuilder b=new StringBuilder(); for(Task t:enabled){if(b.length()>0)b.append(',');b.append(t.name());} return b.toString(); }
    public void enable(Task t) { if(enabled.add(t)) changed=true; }
    /**
     * Clears triggers and the skill baseline and ends any running task, but leaves enabled as it
     * is.
     */
    public void reset(long now) { lastSkillCount=-1; pending.clear(); if(current!=null) endTask(now); }
    public void disableAll() { enabled.clear(); changed=true; }
    public boolean isEnabled(Task t) { return enabled.contains(t); }
    public Task getCurrent() { return current; }
    public void update(GameState s,long now) {
        // A drop in skill index, for example from 5 to 4, marks NEW_SKILL; a value of -1 leaves
        // the baseline alone.
        if(s.skillIndex>=0 && lastSkillCount>=0 && s.skillIndex<lastSkillCount) pending.add(Task.NEW_SKILL);
        if(s.skillIndex>=0) lastSkillCount=s.skillIndex;
        if(s.materialsSeen&&s.materialsReady) pending.add(Task.MATERIALS);
        if(s.recipesSeen&&s.recipesReady) pending.add(Task.RECIPES);
        // Tasks already in enabled are removed from pending.
        pending.removeAll(enabled);
        // endTask sets lastEnd, so after any stop the next task waits the full 20000 ms idle gap.
        if(current!=null && (now-taskStart>=MAX_TASK_MS||!isContinuable(current,s)||s.lastActionTime>taskStart)) endTask(now);
        // Declaration order sets priority, and break starts only one task per update.
        if(current==null&&canStart(s,now)) for(Task t:Task.values()) if(!enabled.contains(t)&&isAllowed(t,s)){ current=t; taskStart=now; enabled.add(t); changed=true; pending.remove(t); break; }
    }
}
