package com.caltania.diablo2;

/**
 * The installer's download of the game installers. The transfer itself comes with the installer
 * (D2InstallActivity); DecisionRules already sorts its failures into these kinds.
 */
abstract class Downloader {
    enum TransferError {
        /** The download was removed on the server side. */
        REFUSED(false),
        /** No process is left to write the file. */
        NO_ACCESS(false),
        /** The storage is too full to go on. */
        NO_SPACE(false),
        /** The connection dropped: worth another try. */
        NO_NETWORK(true);

        final boolean retryable;

        TransferError(boolean retryable) {
            this.retryable = retryable;
        }
    }
}
