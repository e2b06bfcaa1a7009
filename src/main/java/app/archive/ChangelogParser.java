package app.archive;

/**
 * Small state checks.
 */
public abstract class ChangelogParser
{
    /**
     * Is the state 1 or 2?
     */
    public static boolean isStateOneOrTwo(final int oldState)
    {
        return oldState == 1 || oldState == 2;
    }

    /** Is the state 2? */
    public static boolean isStateTwo(final int oldState)
    {
        return oldState == 2;
    }

    /**
     * Returns the given value when it is known (2 if it lies outside 0..2); otherwise 0 when the
     * folder flag is set and there is no objective, else 2.
     *
     * @param spielesWertKnown whether {@code spielesWert} is to be used
     * @param spielesWert the known value
     * @param oldVersionFolderStartsWithOne folder flag
     * @param hasObjective whether an objective is set
     */
    public static int resolveTownWithoutPin(final boolean spielesWertKnown, final int spielesWert,
                                            final boolean oldVersionFolderStartsWithOne,
                                            final boolean hasObjective)
    {
        if (spielesWertKnown)
            return spielesWert < 0 || spielesWert > 2 ? 2 : spielesWert;
        // Only the folder flag without an objective gives 0. Every other combination gives 2.
        return oldVersionFolderStartsWithOne && !hasObjective ? 0 : 2;
    }
}
