package com.caltania.diablo2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Decides what the launcher does next before it starts the game.
 */
public abstract class StartupPlanner {
  public enum Step {
    /** Ask for the storage permission. */
    ASK_STORAGE,
    /** Check the game folder. */
    CHECK_FOLDER,
    /** Show the news. */
    NEWS,
    /** Wait for the update. */
    UPDATE_WAITING,
    /** Start the game. */
    LAUNCH
  }

  /** True when the permission is there and no check is pending. */
  public static boolean isReady(
      boolean hasPermission, boolean folderCheckPending, boolean updateCheckPending) {
    return hasPermission && !folderCheckPending && !updateCheckPending;
  }

  /** The install asked for by the intent runs once: not again after a restore or from the recents. */
  public static boolean shouldInstall(boolean requested, boolean restored, boolean fromHistory) {
    return requested && !restored && !fromHistory;
  }

  /**
   * Only the first unmet condition decides: permission, then the folder check, then the update
   * check, then whether an update is allowed. isReady can be true while this still gives
   * UPDATE_WAITING. The lists returned cannot grow.
   */
  public static List<Step> stepsFor(
          boolean hasPermission, boolean folderCheckPending, boolean updateCheckPending, boolean updateAllowed) {
    if (!hasPermission) {
      return Collections.singletonList(Step.ASK_STORAGE);
    }
    if (folderCheckPending) {
      return Collections.singletonList(Step.CHECK_FOLDER);
    }
    if (updateCheckPending) {
      return Arrays.asList(Step.CHECK_FOLDER, Step.NEWS);
    }
    if (updateAllowed) {
      return Collections.singletonList(Step.UPDATE_WAITING);
    }
    return Collections.singletonList(Step.LAUNCH);
  }
}
