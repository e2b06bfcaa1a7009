package app.assist;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The hardcoded quest catalog.
 */
public abstract class QuestCatalog
{
    public static final QuestDefinition caveQuest;
    public static final List<QuestDefinition> quests;

    /**
     * The cave quest - the only catalog entry.
     */
    static
    {
        caveQuest = new QuestDefinition(
                1,
                1,
                1,
                "Höhle des Bösen",
                "Höhle",
                new int[]{8},
                QuestDefinition.QuestGoalType.GEBIET_LEEREN,
                0,
                "Akara",
                4,
                2,
                "Blutmoor",
                1
        );
        // The list is read-only, and its order decides which quest findAvailableQuest returns
        // first.
        quests = Collections.unmodifiableList(Arrays.asList(caveQuest));
    }

    /**
     * First unfinished clear-area quest of the catalog.
     * @param questData quest words of the save
     * @return definition or null, if there is none
     */
    public static QuestDefinition findQuest(final int[] questData)
    {
        // The empty set excludes nothing.
        return findAvailableQuest(questData, Collections.emptySet());
    }

    /**
     * First unfinished clear-area quest of the catalog that is not in the given set.
     * @param questData quest words of the save
     * @param availableQuests quests to leave out (identity)
     * @return definition or null
     */
    public static QuestDefinition findAvailableQuest(final int[] questData, final Set<QuestDefinition> availableQuests)
    {
        // Missing quest data yields no quest, never an exception.
        if (questData == null) return null;
        for (final QuestDefinition quest : quests)
            if (!availableQuests.contains(quest) && quest.wordIndex < questData.length
                    && (questData[quest.wordIndex] & 1) == 0 && quest.isClearArea())
                return quest;
        return null;
    }

    public enum CaveStatus
    {
        LEEREN,                      // cave not invested - clear it
        QUEST,                       // catalog quest pending
        NUR_AKT1,                    // invested, catalog only covers act 1
        UNBEKANNT,                   // invested, quest data missing
        KEINE                        // invested, no open catalog quest
    }

    /**
     * Status of a cave: checked for invested cave first, then for act 1, then for a catalog quest.
     */
    public static CaveStatus questStatus(final boolean bigCaveInvested, final int caveAct, final int[] questData)
    {
        // The order matters: an act other than 1 yields NUR_AKT1 even when questData is null.
        if (!bigCaveInvested) return CaveStatus.LEEREN;
        if (caveAct != 1) return CaveStatus.NUR_AKT1;
        if (questData == null) return CaveStatus.UNBEKANNT;
        return findQuest(questData) != null ? CaveStatus.QUEST : CaveStatus.KEINE;
    }

    /**
     * Ready at once for act >= 2; in act 1 after 1 s.
     */
    public static boolean isReady(final int ownerAct, final long frameMs, final long veranlassungMs)
    {
        // "&&" binds tighter than "||". Acts below 1 are never ready. Example: act 1, frameMs
        // 1500, veranlassungMs 400 gives 1100, so it is ready.
        return ownerAct >= 2 || ownerAct == 1 && frameMs - veranlassungMs >= 1000;
    }
}
