/*
 * Holds the fixed data of one quest: number and group, the index and name of its quest word, the
 * goal type, the target and the ids whose first entry is the quest's area. QuestController reads
 * the word index, the names, the number and firstWordId to steer clearing and hand-in.
 */
package app.assist;

/**
 * Was ein auszuführendes Quest will. Die Zustandsmaschine steckt in {@link QuestTracker}.
 */
public final class QuestDefinition {

    public enum QuestGoalType { GEBIET_LEEREN, MONSTER_TOETEN, OBJEKT_BENUTZEN, GEGENSTAND_AUFHEBEN, NPC_ANSPRECHEN }

    public final int questGroup;
    public final int number;
    public final int wordIndex;     // Index des Quest-Worts im gelesenen Feld
    public final String title;
    public final String wordName;
    public final int[] wordIds;     // erstes Element: Gebiet des Quests
    public final QuestGoalType goal;
    public final int targetId;
    public final String targetName;
    public final int sequence;
    public final int level;
    public final String location;
    public final int rewardCount;

    public QuestDefinition(int questGroup, int number, int wordIndex, String title, String wordName,
                             int[] word, QuestGoalType goal, int targetId, String targetName, int sequence, int level, String location, int rewardCount) {
        this.questGroup = questGroup;
        this.number = number; this.wordIndex = wordIndex; this.title = title;
        // The array is copied, so later changes to the caller's array do not reach the definition;
        // a null array throws NullPointerException.
        this.wordName = wordName; this.wordIds = word.clone();
        this.goal = goal; this.targetId = targetId; this.targetName = targetName;
        this.sequence = sequence; this.level = level; this.location = location;
        this.rewardCount = rewardCount;
    }

    public boolean isClearArea() { return goal == QuestGoalType.GEBIET_LEEREN; }
    /**
     * Used as the quest's area id; an empty array throws ArrayIndexOutOfBoundsException here.
     */
    public int firstWordId() { return wordIds[0]; }
    @Override public String toString() { return "Q" + number + " " + title; }
}
