/*
 * Pure decision helpers that turn flags, sizes and error strings into outcomes for transfers,
 * checks, patches, installs and folders, plus the disk-space sums those outcomes use. Each method
 * reads only its arguments and the constants here, except isInSaveDir, which asks Diablo2Installs
 * for the game directory. The outcome methods test their cases in a fixed order, so the first
 * matching condition decides.
 */
package com.caltania.diablo2;

import java.io.File;

 abstract class DecisionRules
{

     static boolean isRetryable( Downloader.TransferError error, boolean stopped )
    {
        return error.retryable && !stopped;
    }

     static boolean isAtLeast( long a, long b )
    {
        return a >= b;
    }

     /**
      * Priority order: gone gives REFUSED even with no space, a dead actor gives NO_ACCESS, under
      * MIN_INSTALLER_SIZE free gives NO_SPACE, and anything else is put down to NO_NETWORK.
      */
     static Downloader.TransferError toTransferError( boolean gone,
            boolean actorAlive, long free )
    {
        if ( gone )
        {
            return Downloader.TransferError.REFUSED;
        }
        if ( !actorAlive )
        {
            return Downloader.TransferError.NO_ACCESS;
        }
        if ( hasLowSpace( free ) )
        {
            return Downloader.TransferError.NO_SPACE;
        }
        return Downloader.TransferError.NO_NETWORK;
    }

     /**
      * Compares the candidate's absolute parent with the absolute game directory for base, so only
      * files directly in that folder count; a null candidate or one without a parent gives false.
      */
     static boolean isInSaveDir( File base, File candidate )
    {
        File parent = candidate == null
                ? null : candidate.getAbsoluteFile().getParentFile();
        return parent != null && parent.equals( Diablo2Installs.getD2Dir( base )
                .getAbsoluteFile() );
    }

     static boolean shouldRecheck( boolean inUse,
            boolean everDone, boolean currentDone, boolean failed )
    {
        // Parsed as inUse && (!everDone || (!currentDone && !failed)): a never-finished item is
        // rechecked, otherwise only a current run that is unfinished and not failed.
        return inUse && ( !everDone || !currentDone && !failed );
    }

     static boolean isRetryDue( boolean done, int lastNumber )
    {
        return !done || lastNumber >= RETRY_LIMIT;
    }

    static final long RETRY_LIMIT = 10;

 static enum CheckOutcome {DONE, REPATCH, CHECK_FAILED}

     static CheckOutcome toCheckOutcome( boolean done,
            boolean folderKnown, boolean paymentMissing )
    {
        if ( done )
        {
            return CheckOutcome.DONE;
        }
        // Not done means repatching only when the folder is known and no payment is missing; every
        // other case is CHECK_FAILED.
        return folderKnown && !paymentMissing
                ? CheckOutcome.REPATCH
                : CheckOutcome.CHECK_FAILED;
    }

 static enum PatchOutcome {VERIFY, PATCH_FAILED}

     static PatchOutcome toPatchOutcome( boolean patcherSpoke,
            boolean patchOnDisk )
    {
        return patcherSpoke || patchOnDisk
                ? PatchOutcome.VERIFY
                : PatchOutcome.PATCH_FAILED;
    }


 static enum InstallOutcome
    {
        OK,
        WRONG_KEY,
        NO_START, NO_SPACE,
        UNKNOWN_DIALOG,
        INSTALLER,
    }

     /**
      * Order matters: an error with a failed start is NO_START, an error with the install dialog
      * still up is UNKNOWN_DIALOG, and only then does "wrong-key" count. For example, error null,
      * alive false and 100 MB free gives NO_SPACE.
      */
     static InstallOutcome toInstallOutcome( String error,
            boolean failedToStart, boolean installDialogUp, boolean alive,
            long free )
    {
        if ( error != null && failedToStart )
        {
            return InstallOutcome.NO_START;
        }
        if ( error != null && installDialogUp )
        {
            return InstallOutcome.UNKNOWN_DIALOG;
        }
        if ( "wrong-key".equals( error ) )
        {
            return InstallOutcome.WRONG_KEY;
        }
        if ( error == null && alive )
        {
            return InstallOutcome.OK;
        }
        if ( hasLowSpace( free ) )
        {
            return InstallOutcome.NO_SPACE;
        }
        return InstallOutcome.INSTALLER;
    }

    /** Unter 512 MB freiem Platz gilt der Speicher als zu knapp. */
    static final long MIN_INSTALLER_SIZE = 512L * 1024 * 1024;

     static boolean hasLowSpace( long free )
    {
        return free < MIN_INSTALLER_SIZE;
    }

    static final long REQUIRED_BASE = 2400L * 1024 * 1024;

    private static final long BACKUP_RESERVE = 512L * 1024 * 1024;

    static final long REQUIRED_FULL = 2200L * 1024 * 1024;

     /**
      * Example: backupSize 200 MB and alreadyDown 0 give (2200 - 200) + (2400 - 0) + 512 = 4912
      * MB. A backup of 2200 MB or more drops the first term, and negative inputs count as zero.
      */
     static long requiredSpace( long backupSize, long alreadyDown )
    {
        return Math.max( 0, REQUIRED_FULL - Math.max( 0, backupSize ) )
                + baseSpaceRequired( alreadyDown );
    }

     /**
      * Once alreadyDown reaches 2400 MB, only the 512 MB reserve remains.
      */
     static long baseSpaceRequired( long alreadyDown )
    {
        return Math.max( 0, REQUIRED_BASE - Math.max( 0, alreadyDown ) )
                + BACKUP_RESERVE;
    }

    /** Die Einstellung entscheidet, wenn es eine gibt; sonst fanDefault. */
     static boolean resolveFlag( boolean fanDefault, boolean hasSetting,
            boolean settingValue, boolean settingFalse )
    {
        Boolean tri = tristateFlag( hasSetting, settingValue, settingFalse );
        return tri != null ? tri : fanDefault;
    }

    /** true, false oder null, wenn nichts festgelegt ist. */
     static Boolean tristateFlag( boolean hasSetting,
            boolean settingValue, boolean settingFalse )
    {
        // Without an explicit setting, settingFalse forces false; only when neither applies is the
        // result null, which resolveFlag replaces with fanDefault.
        if ( hasSetting )
        {
            return settingValue;
        }
        if ( settingFalse )
        {
            return false;
        }
        return null;
    }

     static Diablo2Installs.Language firstNonNull( Diablo2Installs.Language a,
            Diablo2Installs.Language b )
    {
        return a != null ? a : b;
    }

 static enum FolderAction {NONE, SAME, NEW_FOLDER}

     /**
      * foreign overrides everything; a used folder needs a NEW_FOLDER, a gone one is recreated as
      * SAME, and an existing unused one needs nothing.
      */
     static FolderAction toFolderAction( boolean gone, boolean used,
            boolean foreign )
    {
        if ( foreign )
        {
            return FolderAction.NONE;
        }
        if ( used )
        {
            return FolderAction.NEW_FOLDER;
        }
        return gone ? FolderAction.SAME : FolderAction.NONE;
    }

}
