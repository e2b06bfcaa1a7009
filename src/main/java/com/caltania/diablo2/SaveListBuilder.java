package com.caltania.diablo2;

import util.FileScanner;
import util.ProcessControl;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Arma la lista de candidatos de FileScanner cruzándola con las claves que
 * devuelve ProcessScanner, y cuenta cuántos quedan como nuevos.
 */
public abstract class SaveListBuilder {

    /**
     * The newCount candidates are also found in entries, and their tracked field has already been
     * set.
     */
    public static final class BuildResult {
        public final List<ProcessControl.ProcessEntry> entries;
        public final int newCount;

        BuildResult(List<ProcessControl.ProcessEntry> entries, int newCount) {
            this.entries = entries;
            this.newCount = newCount;
        }
    }

    /**
     * Los candidatos con clave conocida quedan marcados como vistos; cuentan
     * como nuevos los que no estaban vistos o no llegan a la versión activa.
     */
    public static BuildResult buildList(File wineRoot, File worldDir,
                                        int spawnOnly, int activeVersion) {
        // pids of the processes found; a candidate whose key is one of these counts as known.
        Set<Integer> modulePids = new HashSet<>();
        for (ProcessScanner.WineProcess wineProcess : (List<ProcessScanner.WineProcess>)
                ProcessScanner.findWineProcesses(wineRoot, worldDir, spawnOnly, activeVersion, null))
            modulePids.add(wineProcess.pid);
        // The filter also lets in candidates with an unknown key when isTargetOrAbove holds. Those
        // are listed but never counted or marked tracked.
        List<ProcessControl.ProcessEntry> candidates = FileScanner.scan(wineRoot,
                (Predicate<ProcessControl.ProcessEntry>) candidate -> matchesFilter(modulePids, activeVersion, candidate));
        int newCount = 0;
        // This loop changes the candidates: every one with a known pid ends with tracked set to true,
        // so a second call no longer counts them as new for being unseen.
        for (ProcessControl.ProcessEntry candidate : candidates) {
            if (!modulePids.contains(candidate.pid)) continue;
            if (!isTargetOrAbove(candidate, activeVersion) || !candidate.tracked) newCount++;
            candidate.tracked = true;
        }
        return new BuildResult(candidates, newCount);
    }

    /** Entran los de clave conocida y los que están en la versión activa o encima. */
    private static boolean matchesFilter(Set<Integer> modulePids, int activeVersion, ProcessControl.ProcessEntry candidate) {
        return modulePids.contains(candidate.pid) || isTargetOrAbove(candidate, activeVersion);
    }

    private static boolean isTargetOrAbove(ProcessControl.ProcessEntry candidate, int activeVersion) {
        // Either the tag equals the active version, or the key is above it.
        return candidate.ppid == activeVersion || candidate.pid > activeVersion;
    }
}
