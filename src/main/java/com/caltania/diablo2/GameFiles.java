package com.caltania.diablo2;

import android.content.Context;

import java.io.File;

/** Dónde están los datos del juego de OmbuServer. */
final class GameFiles {
    private GameFiles() {
    }

    /** El MPQ con los gráficos del juego (pociones, iconos de habilidades) en la carpeta del juego. */
    static File archive(Context context) {
        return new File(OmbuServerUpdater.getServerDirectory(context), "d2data.mpq");
    }
}
