/*
 * Runs the game screen. onCreate builds a black root, picks a view width from the display, creates
 * the OverlayController render view with touch controls and a splash, and then runs
 * prepareAndLaunch on a worker thread. That method checks integrity, builds the Wine environment
 * and command, and starts the process. Dispatcher window callbacks feed onGameFrameSize, which
 * stores the game window's offset and width and then re-runs applyGameLayout on the UI thread, so
 * the 600-high game area fills the screen. Startup is watched by polling for a launcher warning
 * file. The process ending, a warning dialog or the back-button confirmation leads to finish, and
 * the player's close path also kills the app's other processes and then itself.
 */
package com.caltania.diablo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.archive.DebugLog;
import app.archive.OverlayController;
import app.input.Dispatcher;
import app.input.WindowResource;
import app.util.DisplayPolicy;
import app.util.FileUtils;
import app.util.ParamMap;
import app.util.WindowUtils;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

//Pantalla del juego: arranca ombu-android.exe en Wine y ubica su ventana.
public class OmbuJuegoActivity extends Activity {

    /**
     * Height of the Wine desktop in pixels. The render surface is renderWidth by this height, and
     * the 600-row game area sits inside it.
     */
    private static final int RENDER_HEIGHT = 768;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final long startTime = SystemClock.elapsedRealtime();
    private final StringBuilder logBuffer = new StringBuilder();
    /**
     * offsetX, offsetY and viewportWidth are written by onGameFrameSize and read by
     * applyGameLayout, which onGameFrameSize schedules through runOnUiThread.
     */
    private volatile int offsetY = 97;
    private WifiManager.WifiLock wifiLock;
    private OverlayController gameView;
    private volatile int offsetX = 112;

    private View loadingView;
    /**
     * Set only by shutdown. It ends startup polling, makes onGameProcessEnded return early, and
     * keeps onResume from acquiring the Wi-Fi lock again.
     */
    private boolean exiting;
    private int screenWidth;
    private int screenHeight;
    private Box64Tuning.Box64FileConfig launchConfig;
    private OmbuControlsView touchOverlay;
    /**
     * viewWidth and renderWidth are recomputed in onCreate. renderWidth is always viewWidth plus
     * 224, which is 112 on each side.
     */
    private int viewWidth = 800;
    private int renderWidth = 1024;
    private volatile int viewportWidth = 800;
    /**
     * windowSeen, warningShown and gameExited each stop pollStartup. warningShown also limits the
     * launcher warning dialog to a single showing.
     */
    private boolean windowSeen;
    private boolean warningShown;
    private boolean gameExited;

    private void logDeviceInfo() {
        appendLog(Box64Tuning.pinBigCores(this));
    }

    /**
     * Checks for the launcher warning once a second until the game window appears, a warning is
     * shown, the process ends or shutdown begins. The first check is posted by prepareAndLaunch
     * just before the process starts.
     */
    private void pollStartup() {
        if (exiting || warningShown || gameExited || windowSeen) return;
        if (!showLauncherError()) uiHandler.postDelayed(this::pollStartup, 1000);
    }

    // Muestra el aviso que deje el launcher en ombu-aviso.txt. Devuelve true
    // cuando lo muestra.
    private boolean showLauncherError() {
        // After the warning has been shown, repeated calls keep returning true, so callers treat
        // it as already handled. A finishing activity gets false if nothing was shown.
        if (warningShown || isFinishing()) return warningShown;
        File warning = getLauncherWarningFile();
        // A file that is missing, empty or larger than 8192 bytes counts as no warning, so polling
        // simply continues.
        if (!warning.isFile() || warning.length() == 0 || warning.length() > 8192) return false;
        String text = FileUtils.readString(warning);
        if (text == null || text.trim().isEmpty()) return false;
        warningShown = true;
        appendLog("aviso del lanzador: " + text.trim().replace('\n', ' '));
        hideLoading();
        new AlertDialog.Builder(this)
                .setTitle("No se pudo entrar a OmbuServer")
                .setMessage(text.trim())
                .setCancelable(false)
                .setPositiveButton("Aceptar", (d, w) -> {
                    // If the game process already ended, only the activity finishes. Otherwise
                    // shutdown stops the game and kills the app's processes.
                    if (gameExited) finish();
                    else shutdown();
                })
                .show();
        return true;
    }

    private File getLauncherWarningFile() { return new File(OmbuServerUpdater.getServerDirectory(this), "ombu-aviso.txt"); }

    /**
     * Fits the game area, viewportWidth by 600, to the screen. The renderWidth by 768 surface is
     * sized at the chosen scale, centered, and shifted left and up by the window offsets times
     * that scale. When the two axis scales differ by less than 3%, the larger one wins, so the
     * picture fills the screen with a slight crop instead of thin bars. Example: a 2400x1080 view
     * with viewportWidth 1332 and renderWidth 1556 gives scaleX 2400/1330≈1.8045 and scaleY
     * 1080/598≈1.8060, so scale≈1.806. The surface becomes 2810x1387, pixelOffsetX≈-2.8 and
     * translationX≈-2.8-112*1.806≈-205.
     */
    private void applyGameLayout(int width, int height) {
        // relayoutGame can call this before the first layout, while screenWidth and screenHeight
        // are still 0; that call is ignored.
        if (width <= 0 || height <= 0) return;
        screenWidth = width;
        screenHeight = height;
        // Dividing by viewportWidth-2 and by 598 makes the screen span two game pixels fewer than
        // the area in each direction. With the centering below, about one game pixel is cropped at
        // each edge.
        float scaleX = width / (float) (viewportWidth - 2 * 1);
        float scaleY = height / 598.0f;
        float scale = Math.abs(scaleX - scaleY) / Math.min(scaleX, scaleY) < 0.03f
                ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        int pixelWidth = Math.round(renderWidth * scale);
        int pixelHeight = Math.round(RENDER_HEIGHT * scale);
        float pixelOffsetX = (width - viewportWidth * scale) / 2.0f;
        float pixelOffsetY = (height - 600.0f * scale) / 2.0f;
        View gameSurface = gameView.getRenderView();
        FrameLayout.LayoutParams gameLayoutParams = (FrameLayout.LayoutParams) gameSurface.getLayoutParams();
        // The params are replaced only when the size changes, because setLayoutParams requests a
        // new layout, and the root's layout listener calls back into this method.
        if (gameLayoutParams.width != pixelWidth || gameLayoutParams.height != pixelHeight) {
            gameLayoutParams.width = pixelWidth;
            gameLayoutParams.height = pixelHeight;
            gameSurface.setLayoutParams(gameLayoutParams);
        }
        gameSurface.setTranslationX(pixelOffsetX - offsetX * scale);
        gameSurface.setTranslationY(pixelOffsetY - offsetY * scale);
        touchOverlay.setScreenMetrics(pixelOffsetX, pixelOffsetY, scale, offsetX, offsetY, viewportWidth);
    }

    /**
     * Re-fits the game with the last known view size after the window offsets change.
     */
    private void relayoutGame() { applyGameLayout(screenWidth, screenHeight); }

    // Con el marco de la ventana del juego ubica el lienzo de 600 de alto
    // dejando fuera los bordes.
    private void onGameFrameSize(WindowResource window) {
        int width = window.getWidth();
        int height = window.getHeight();
        // Only a mapped window from 800 to 1374 wide and 600 to 660 high counts as the game frame.
        // Every other window leaves the layout as it is.
        boolean gameFrame = width >= 800 && width <= 1374
                && height >= 600 && height <= 660;
        if (!gameFrame || !window.isMapped()) return;
        // These two steps run on every matching event. hideLoading does nothing after its first
        // call.
        gameView.getRenderView().getRenderer().setFullscreen(false);
        uiHandler.postDelayed(this::hideLoading, 1500);
        if (!windowSeen) {
            windowSeen = true;
            appendLog("ventana del juego " + width + "x" + height);
            if (launchConfig != null && "grandes".equals(launchConfig.affinity)) {
                // Logs the core pinning once, on its own thread, and only when the affinity
                // setting is "grandes".
                Executors.newSingleThreadExecutor().execute(this::logDeviceInfo);
            }
        }
        // A frame taller than 600 has 3 pixels trimmed from each side, and its top part (height
        // minus 600, less the bottom inset) is skipped. Example: a 1338x629 window at 0,0 gives
        // gameWidth 1332, gameOffsetX 3 and gameOffsetY 26.
        int absoluteInset = height > 600 ? 3 : 0;
        int gameWidth = width - absoluteInset * 2;
        int gameOffsetX = window.getX() + absoluteInset;
        int gameOffsetY = window.getY() + (height - 600) - absoluteInset;
        DebugLog.log("ombu: ventana " + width + "x" + height
                + " en " + window.getX() + "," + window.getY() + " (" + window.getTitle()
                + ") -> juego en " + gameOffsetX + "," + gameOffsetY);
        // Unchanged geometry returns here, so repeated window events do not schedule another
        // layout.
        if (gameOffsetX == offsetX && gameOffsetY == offsetY && gameWidth == viewportWidth) return;
        offsetX = gameOffsetX;
        offsetY = gameOffsetY;
        viewportWidth = gameWidth;
        runOnUiThread(this::relayoutGame);
    }

    /**
     * Runs on a worker thread started by onCreate, and all UI work goes back through
     * runOnUiThread. The steps run in this order: the integrity check (a non-empty result aborts
     * with a toast), rootfs and environment setup, tuning, fixed audio and session variables,
     * building the command, writing the juego.log header, deleting the old warning file, and
     * finally starting the process with an exit callback.
     */
    private void prepareAndLaunch() {
        String integrityPin = AppIntegrity.verifyIntegrity(this);
        if (!integrityPin.isEmpty()) {
            appendLog("candado: " + integrityPin.replace('\n', ' '));
            runOnUiThread(() -> showErrorAndFinish(integrityPin));
            return;
        }

        RuntimeInstaller.setupRootfsDirs(this);
        ParamMap environment = RuntimeInstaller.createEnvironment(this);
        String tuningError = Box64Tuning.applyConfig(this, environment);
        // The performance level is applied only if the tuning config loaded without error. A
        // tuning error is logged and shown as a toast, but the launch still goes ahead.
        if (tuningError == null) {
            String thermalLine = Box64Tuning.applyPerformanceLevel(this, environment);
            if (thermalLine != null) appendLog(thermalLine);
        }
        if (tuningError != null) {
            appendLog(tuningError);
            runOnUiThread(() -> showBenchmarkToast(tuningError));
        }
        environment.put("WINEDLLOVERRIDES", "dsound=b");
        environment.put("ALSA_CONFIG_PATH", RuntimeInstaller.getRootfsDir(this).getPath()
                + "/opt/d2/alsa-d2.conf");
        environment.put("D2_ALSA_RATE", "22050");
        environment.put("OMBU_ANDROID", "1");
        // Without a tuning error, getPerformanceLevel must return 0, 1 or 2 to pick Bajo, Medio or
        // Alto.
        String preStartLine = tuningError != null
                ? tuningError.split("\n")[0]
                : "selector " + (new String[]{"Bajo", "Medio", "Alto"})[Box64Tuning.getPerformanceLevel(this)];
        PerfMeter.start(this, preStartLine + "; Box64: "
                + Box64Tuning.describeEnv(environment) + "; vista "
                + (viewWidth > 800 ? viewWidth + "x600" : "800x600"));
        // Clave de la sesión para el puente táctil.
        environment.put("OMBU_TACTIL_CLAVE", OmbuClient.generateKey());
        // OMBU_VISTA is set only for widened views; at 800 the variable is left out.
        if (viewWidth > 800) {
            environment.put("OMBU_VISTA", viewWidth + "x600");
        }

        // With the local DLL marker or an active update cooldown, the launcher gets --sin-red;
        // otherwise it gets an empty extra argument.
        boolean noNetwork = OmbuServerUpdater.hasLocalDllMarker(this)
                || OmbuServerUpdater.isUpdateCooldownActive();
        appendLog(noNetwork ? "lanzador sin red (DLL y MPQ verificados con firma)"
                : "lanzador con su comprobación");
        String wineCommand = RuntimeInstaller.buildWineExplorerCommand(
                renderWidth + "x" + RENDER_HEIGHT,
                "C:\\OmbuServer", "ombu-android.exe",
                noNetwork ? "--sin-red" : "");
        File gameLog = RuntimeInstaller.getLogFile(this, "juego.log");
        StringBuilder logHeader = new StringBuilder()
                .append("[ombu] ").append(new Date()).append('\n')
                .append("[ombu] ").append(wineCommand).append('\n');
        if (tuningError != null) logHeader.append("[ombu] ").append(tuningError).append('\n');
        FileUtils.writeString(gameLog, logHeader.toString());
        // Deleting the warning before polling starts means pollStartup reacts only to a warning
        // written during this launch.
        getLauncherWarningFile().delete();
        appendLog("arranca Wine");
        uiHandler.postDelayed(this::pollStartup, 1000);
        // The exit callback goes through postProcessExit, which moves the exit code onto the UI
        // thread.
        gameView.start(wineCommand, environment, null,
                exit -> postProcessExit((Integer) exit), gameLog);
    }

    private void postProcessExit(Integer exitCode) {
        runOnUiThread(() -> onGameProcessEnded(exitCode));
    }

    // El proceso del juego terminó.
    private void onGameProcessEnded(Integer exitCode) {
        // gameExited is set first, so pollStartup stops and a warning dialog shown later only
        // finishes the activity.
        gameExited = true;
        // After a player close or an already shown warning, those paths handle finishing
        // themselves. Otherwise a warning the launcher left behind still gets its dialog before
        // the activity finishes.
        if (exiting || warningShown) return;
        if (showLauncherError()) return;
        // A non-zero exit code adds a toast before finishing; zero finishes without one.
        if (exitCode != 0) {
            Toast.makeText(this, "El juego se cerró inesperadamente.", Toast.LENGTH_LONG).show();
        }
        finish();
    }

    private void showErrorAndFinish(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        finish();
    }

    private void showBenchmarkToast(String tuningError) {
        String first = tuningError.split("\n")[0];
        Toast.makeText(this, "Prueba de rendimiento: " + first, Toast.LENGTH_LONG).show();
    }

    /**
     * Player close: sets exiting, then stops the meter, the Wi-Fi lock and the foreground service.
     * The game is stopped off the UI thread, and closeFromPlayer then posts finishAndKill, which
     * finishes and, 400 ms later, kills the other app processes and this one.
     */
    private void shutdown() {
        exiting = true;
        PerfMeter.stop();
        releaseWifiLock();
        OmbuServicio.stopOmbuService(this);
        // cierre pedido por el jugador: se cierra el juego y se matan los procesos
        Executors.newSingleThreadExecutor().execute(this::closeFromPlayer);
    }

    private void closeFromPlayer() {
        // A failure while stopping the game is ignored, so the finish-and-kill step still runs.
        try { gameView.stop("cerrado por el jugador"); } catch (RuntimeException ignored) {}
        uiHandler.post(this::finishAndKill);
    }

    private void finishAndKill() {
        finish();
        uiHandler.postDelayed(OmbuJuegoActivity::forceKillProcess, 400);
    }

    private static void forceKillProcess() {
        killOtherProcesses();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // Mata los demas procesos de la app (mismo uid, otro pid).
    static void killOtherProcesses() {
        int selfPid = android.os.Process.myPid();
        int selfUid = android.os.Process.myUid();
        File[] procEntries = new File("/proc").listFiles();
        if (procEntries == null) return;
        for (File entry : procEntries) {
            int pid;
            try { pid = Integer.parseInt(entry.getName()); } catch (NumberFormatException notPid) { continue; }
            try {
                if (pid != selfPid && Os.stat(entry.getPath()).st_uid == selfUid) {
                    android.os.Process.killProcess(pid);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Given to the touch overlay as its keyboard callback; it forces the soft keyboard to toggle.
     */
    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) WindowUtils.setImmersive(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.setImmersive(this);
        if (gameView != null) gameView.onResume();
        PerfMeter.setPaused(false);
        // The lock is acquired on every resume and released on pause. Because it is not reference
        // counted, repeated acquires still need only one release.
        if (wifiLock != null && !exiting) {
            try { wifiLock.acquire(); } catch (RuntimeException ignored) {}
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (gameView != null) gameView.onPause();
        PerfMeter.setPaused(true);
        releaseWifiLock();
    }

    @Override
    protected void onDestroy() {
        // Repeats the cleanup done by shutdown, so a destroy the player did not start still stops
        // the meter, the lock and the service. Unlike shutdown, it kills no processes.
        PerfMeter.stop();
        releaseWifiLock();
        OmbuServicio.stopOmbuService(this);
        super.onDestroy();
    }

    private void releaseWifiLock() {
        if (wifiLock == null) return;
        try { if (wifiLock.isHeld()) wifiLock.release(); } catch (RuntimeException ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other process with the app's uid is killed before this launch starts.
        killOtherProcesses();
        WindowUtils.setImmersive(this);
        WindowUtils.keepScreenOn(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        setContentView(root);

        appendLog("pantalla del juego " + new Date());
        // A failure to set 60 Hz is ignored.
        try { DisplayRefreshHelper.setRefreshRate(this, 60); } catch (RuntimeException ignored) {}
        launchConfig = Box64Tuning.readConfig(this);
        // pedirle al sistema el "modo sostenido" del telefono
        if (launchConfig != null && launchConfig.sustained) {
            try {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                boolean supported = powerManager != null && powerManager.isSustainedPerformanceModeSupported();
                if (supported) getWindow().setSustainedPerformanceMode(true);
                appendLog("modo sostenido: " + (supported ? "prendido" : "este teléfono no lo tiene"));
            } catch (RuntimeException e) {
                appendLog("modo sostenido: " + e);
            }
        }
        // bloqueo de Wifi en modo de alto rendimiento mientras se juega
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            if (wifiManager != null) {
                int mode = Build.VERSION.SDK_INT >= 29
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wifiManager.createWifiLock(mode, "ombu:juego");
                wifiLock.setReferenceCounted(false);
            }
        } catch (RuntimeException ignored) {
            wifiLock = null;
        }
        // servicio en primer plano: mantiene el juego mientras usás otra app
        OmbuServicio.startOmbuService(this);
        DisplayPolicy.apply();
        DisplayMetrics metrics = new DisplayMetrics();
        // ancho de la vista: proporción de la pantalla a 600 de alto, múltiplo de 4
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Adding 2 before clearing the low two bits rounds to the nearest multiple of 4, and the
        // result is then kept within 800..1344. Example: a 2400x1080 display gives
        // 2400*600/1080=1333, plus 2 makes 1335, masked to 1332. A 1600x1200 display gives 802,
        // masked to 800.
        int longEdge = Math.max(800,
                Math.min(1344, (Math.max(metrics.widthPixels, metrics.heightPixels)
                        * 600
                        / Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels))
                        + 2) & ~3));
        // The view800 setting forces the 800 width whatever the display shape.
        if (launchConfig != null && launchConfig.view800) longEdge = 800;
        viewWidth = longEdge;
        // Leaves 112 pixels of render margin on each side. offsetX starts at that margin, 112,
        // until the game window is seen.
        renderWidth = viewWidth + 2 * 112;
        offsetX = (renderWidth - viewWidth) / 2;
        gameView = new OverlayController(this, root, true, false,
                renderWidth + "x" + RENDER_HEIGHT);
        gameView.getStatusText().setText(
                "Abriendo OmbuServer…\n(la primera vez baja unos 220 MB del servidor: puede tardar varios minutos)");

        touchOverlay = new OmbuControlsView(this, gameView.getEngine(), this::toggleKeyboard);
        gameView.addOverlayView(touchOverlay);
        touchOverlay.setVistaJuego(gameView.getRenderView());

        root.addOnLayoutChangeListener(this::onLayoutChanged);

        // Window change and map events both go to onGameFrameSize. Drawn events from windows at
        // least 800 wide count as frames for the perf meter.
        gameView.getEngine().dispatcher.addListener(new Dispatcher.DispatchListener() {
            @Override public void onWindowChanged(WindowResource w) { onGameFrameSize(w); }
            @Override public void onWindowMapChanged(WindowResource w, boolean vis) { onGameFrameSize(w); }
            @Override public void onWindowDrawn(WindowResource w) {
                if (w.getWidth() >= 800) PerfMeter.onFrame();
            }
        });

        // El juego tapado con el splash hasta su primer cuadro.
        loadingView = OmbuInicioActivity.createSplashView(this, "Abriendo Diablo II…");
        root.addView(loadingView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The splash is removed after 90 s even if no game window ever appears.
        uiHandler.postDelayed(this::hideLoading, 90000); // por las dudas
        Executors.newSingleThreadExecutor().execute(this::prepareAndLaunch);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Back is left to the activity so it reaches onBackPressed and the close dialog. Other
        // keys go to the game view first and fall back to default handling if it does not consume
        // them.
        if (gameView != null && ev.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return gameView.onKeyEvent(ev) || super.dispatchKeyEvent(ev);
        }
        return super.dispatchKeyEvent(ev);
    }

    private void hideLoading() {
        View overlay = loadingView;
        // Clearing loadingView before the fade turns later calls into no-ops, so the several
        // posted hides remove the splash only once.
        if (overlay == null) return;
        loadingView = null;
        overlay.animate().alpha(0f).setDuration(350)
                .withEndAction(() -> removeFromParent(overlay)).start();
    }

    private static void removeFromParent(View v) { ((ViewGroup) v.getParent()).removeView(v); }

    private void onCloseConfirmed(DialogInterface d, int w) { shutdown(); }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setMessage("¿Cerrar el juego? (Para no perder nada, salí antes de la partida con Esc → Guardar y salir.)")
                .setPositiveButton("Cerrar", this::onCloseConfirmed)
                .setNegativeButton("Seguir jugando", null)
                .show();
    }

    /**
     * Both worker threads and the UI thread append here. Each call prefixes the milliseconds since
     * the activity was created and rewrites tiempos.log with the whole buffer.
     */
    private synchronized void appendLog(String line) {
        logBuffer.append(String.format(Locale.ROOT, "[%6d ms] %s%n",
                SystemClock.elapsedRealtime() - startTime, line));
        FileUtils.writeString(RuntimeInstaller.getLogFile(this, "tiempos.log"), logBuffer.toString());
    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Every root layout re-fits the game to the new size.
        applyGameLayout(right - left, bottom - top);
    }
}
