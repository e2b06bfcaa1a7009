/*
 * Hosts a guest display inside the given FrameLayout: a render view covered by a status text until
 * the first mapped, titled window appears, plus an input router that sees key and motion events
 * before the engine keyboard. start() builds the component set, including the guest process
 * manager, and then starts input routing. A non-null component manager marks the started state
 * that the lifecycle and stop methods check. stop(String) and stopGuarded() take things down in
 * the order guest process manager, router, components.
 */
package app.archive;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltania.diablo2.ExitGuard;
import com.caltania.diablo2.GuestProcessManager;
import com.caltania.diablo2.LocaleUtils;
import com.caltania.diablo2.R;
import com.caltania.diablo2.RuntimeInstaller;
import app.audio.AudioSettings;
import app.xserver.components.ClientConnectorComponent;
import app.xserver.components.SharedMemoryComponent;
import app.xserver.components.SocketComponent;
import app.xserver.components.SyncHandler;
import app.connector.PathUtils;
import app.runtime.ComponentManager;
import app.runtime.RootFs;
import app.runtime.XServerComponent;
import app.input.ContainerConfig;
import app.input.ContainerEngine;
import app.input.Dispatcher;
import app.input.HostProvider;
import app.input.InputRouter;
import app.input.RenderView;
import app.input.Renderer;
import app.input.WindowResource;
import app.util.AppPreferences;
import app.util.ClientCallback;
import app.util.ParamMap;

import java.io.File;

public class OverlayController implements HostProvider {
    private final Activity activity;
    private final FrameLayout container;
    private final boolean audioEnabled;
    private final SharedPreferences prefs;
    private final ContainerEngine engine;
    private final RenderView renderView;
    private final TextView statusText;
    private final InputRouter inputRouter = new InputRouter(this);
    private ComponentManager components;
    private GuestProcessManager winHandler;

    public OverlayController(Activity activity, FrameLayout container, boolean verbose, boolean showFps) {
        this(activity, container, verbose, showFps, null);
    }

    public OverlayController(Activity activity, FrameLayout container, boolean verbose, boolean showFps, String screenResolution) {
        this.activity = activity;
        this.container = container;
        // The verbose flag decides whether start() adds the audio connector component.
        this.audioEnabled = verbose;
        this.prefs = AppPreferences.get(activity);

        ContainerConfig config = new ContainerConfig(
                screenResolution != null ? screenResolution : RuntimeInstaller.getScreenResolution(activity));
        engine = new ContainerEngine(this, config);
        engine.attachInputRouter(inputRouter);

        // The listener is registered before renderView and statusText are assigned, and reads them
        // through the outer fields only when a callback fires.
        engine.dispatcher.addListener(new Dispatcher.DispatchListener() {
            private boolean waitingForWindow = true;
            // Wartet auf das erste Fenster mit Inhalt und schaltet erst dann das Rendern ein
            // und den Statustext aus.

            private void hideStatus() {
                statusText.setVisibility(View.GONE);
            }

            @Override
            public void onWindowChanged(WindowResource window) {
                // The first mapped window with a non-empty title ends the waiting state for good,
                // so later windows never toggle rendering or the status text again.
                if (waitingForWindow && window.isMapped() && !window.getTitle().isEmpty()) {
                    waitingForWindow = false;
                    renderView.getRenderer().setRenderingEnabled(true);
                    // Only the view change is posted to the UI thread; the renderer flag is set on
                    // the calling thread.
                    activity.runOnUiThread(this::hideStatus);
                }
                if (window.state.isDirty() && window.isViewable()) {
                    // The dirty flag is cleared before the visibility check, so a dirty but
                    // invisible window is cleared without a redraw.
                    window.state.setDirty(false);
                    if (window.state.isVisible()) {
                        window.redraw();
                    }
                }
            }
        });

        renderView = new RenderView(activity, engine);
        Renderer renderer = renderView.getRenderer();
        // Rendering stays off until the listener sees the first titled window; meanwhile the
        // status text covers the view.
        renderer.setRenderingEnabled(false);
        engine.setRenderer(renderer);
        container.addView(renderView);

        engine.setShowFps(showFps);

        statusText = new TextView(activity);
        statusText.setText(LocaleUtils.getString(activity, R.string.status_wine_display_startet));
        statusText.setTextColor(0xFFC7B377);
        statusText.setTextSize(18.0f);
        statusText.setGravity(Gravity.CENTER);
        statusText.setBackgroundColor(0xFF000000);
        // Because the status text is added after renderView, it covers it.
        container.addView(statusText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams toggle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        int density = Math.round(activity.getResources().getDisplayMetrics().density * 6.0f);
        toggle.setMargins(density, density, 0, 0);
    }

    @Override public RenderView getRenderView() { return renderView; }
    @Override public ContainerEngine getEngine() { return engine; }
    @Override public Activity getActivity() { return activity; }
    @Override public SharedPreferences getPreferences() { return prefs; }

    public void addOverlayView(View v) {
        // Each new overlay is placed directly above the render view, beneath earlier overlays and
        // the status text.
        container.addView(v, container.indexOfChild(renderView) + 1);
    }

    public void stop() {
        // Input routing is stopped before the components. Before start() only the router is
        // stopped.
        inputRouter.stop();
        if (components != null) components.stopAll();
    }

    public void stop(String code) {
        // The reason is set before stop() is called on the guest process manager, and the general
        // stop follows.
        if (winHandler != null) { winHandler.setPendingReason(code); winHandler.stop(); }
        stop();
    }

    // Fährt alles schrittweise herunter; jeder Schritt wird dem Watchdog gemeldet.
    public void stopGuarded(String code, ExitGuard guard) {
        // Each stage name is set before its step, so if a step stalls the guard holds the name of
        // that step.
        guard.setStage("WinHandler");
        if (winHandler != null) { winHandler.setPendingReason(code); winHandler.stop(); }
        guard.setStage("InputRouter");
        inputRouter.stop();
        if (components == null) return;
        // Components are stopped one at a time in iteration order, each under its class's simple
        // name. The guest process manager is among them, since start() added it.
        for (XServerComponent component : components) {
            guard.setStage(component.getClass().getSimpleName());
            component.stop();
        }
    }

    public TextView getStatusText() { return statusText; }
    public InputRouter getInputRouter() { return inputRouter; }
    public boolean isStarted() { return components != null; }   // start() schon gelaufen?

    public boolean onMotionEvent(MotionEvent event) { return inputRouter.onMotionEvent(event); }

    public boolean onKeyEvent(KeyEvent event) {
        boolean handled = inputRouter.onKeyEvent(event);
        // The engine keyboard sees the event only when the router did not handle it.
        return !handled && engine.keyboard.onKeyEvent(event);
    }

    public void pauseComponents() {
        // Like the other lifecycle methods, this does nothing before start() has created the
        // components.
        if (components != null) components.prepareAll();
    }

    public void onPause() {
        if (components != null) renderView.onPause();
    }

    public void onResume() {
        if (components == null) return;
        renderView.onResume();
        components.releaseAll();
    }

    public void resumeComponents() {
        if (components != null) components.releaseAll();
    }

    public void start(String command, ParamMap envVars, String diagLabel, ClientCallback callback) {
        start(command, envVars, diagLabel, callback, null);
    }

    public void start(String command, ParamMap envVars, String diagLabel, ClientCallback callback, File logDir) {
        File rootDir = RuntimeInstaller.getRootfsDir(activity);
        String rootPath = rootDir.getPath();
        // Each call builds a new component manager over the root file system returned by
        // RootFs.create.
        components = new ComponentManager(activity, RootFs.create(activity));
        components.addComponent(new SharedMemoryComponent(engine, PathUtils.join(rootPath, "/tmp/.sysvshm/SM0")));
        components.addComponent(new SocketComponent(engine, PathUtils.join(rootPath, "/tmp/.X11-unix/X0")));
        components.addComponent(new SyncHandler());
        if (audioEnabled) components.addComponent(new ClientConnectorComponent(PathUtils.join(rootPath, "/tmp/.sound/AS0"), new AudioSettings.DefaultAudioOptions()));
        // The guest process manager is kept in winHandler so the stop methods can hand it a
        // reason.
        winHandler = new GuestProcessManager(rootDir, command, envVars, callback, diagLabel, logDir);
        components.addComponent(winHandler);
        // All components are added before startAll(), with the guest process manager last.
        components.startAll();
        // Input routing starts only after startAll() returns.
        inputRouter.start();
    }
}
