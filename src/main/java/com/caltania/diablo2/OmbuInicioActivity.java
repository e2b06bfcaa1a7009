/*
 * Runs the launcher screen: it builds the layout in code, prepares the runtime and game files,
 * offers install options, checks for a newer app release and then starts the game activity. Long
 * work goes through runInBackground, which sets busy and runs one Callable<String> at a time on a
 * single-thread executor. The task returns error text to onSetupFinished on the UI thread, and an
 * empty string means success. The version check runs on its own thread, stores its result in the
 * volatile pendingRelease and passes it to onVersionChecked, and updateStep then moves the update
 * card through download, permission, install or manual uninstall. Status text from any thread
 * reaches the screen through showProgress, and updateButtons picks the visible controls from busy,
 * ready and the missing-file list.
 */
package com.caltania.diablo2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pantalla inicial: prepara el entorno, instala el juego, busca actualizaciones y abre el juego.
 */
public class OmbuInicioActivity extends Activity {
    /**
     * A single worker thread, so queued tasks run one after another; busy also keeps a second task
     * from being queued while one is running.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private LinearLayout root;
    private LinearLayout header;
    private LinearLayout content;
    private ImageView logo;
    private LinearLayout statusCard;
    private TextView statusTitle;
    private TextView statusDetail;
    private TextView percentText;
    private ProgressBarView progressBar;
    private View progressRow;
    private TextView playButton;
    private View performanceRow;
    private View installSection;
    private View installOptions;
    private View fullInstallButton;
    private View addMusicButton;
    private View deleteButton;
    /**
     * Screen density, read at the start of onCreate; dp() depends on it, so it must be set before
     * any view is sized.
     */
    private float density;
    /**
     * True from runInBackground until onSetupFinished; it blocks new tasks, update clicks and
     * refreshes that would fight the running work.
     */
    private boolean busy;
    /**
     * Set only by prepareGameFiles once the runtime and its prefix are in place; until then
     * updateButtons skips the missing-file check.
     */
    private boolean ready;
    /**
     * The action to resume after the storage permission dialog; it is cleared before being run so
     * a later result cannot run it twice.
     */
    private Runnable pendingAfterPermission;

    private LinearLayout updateCard;
    private TextView updateTitle;
    private TextView updateMessage;
    private View updateActions;
    private TextView laterButton;
    /**
     * Written by the version thread and read on the UI and worker threads, hence volatile; null
     * means no release info has arrived yet.
     */
    private volatile ReleaseInfo pendingRelease;
    /**
     * Set synchronously before the version thread starts, so prepareGame on the worker thread can
     * see that a check is still in flight.
     */
    private volatile boolean checking;
    /**
     * Set by "Más tarde"; it hides the card only while the release is not mandatory, and
     * onVersionChecked clears it when a different release arrives.
     */
    private boolean dismissed;
    /**
     * elapsedRealtime of the last check; 0 means no check has started, so onResume does not
     * trigger one on the first resume.
     */
    private long lastCheckMs;
    /**
     * Marks that the app left for the install-permission settings, so onResume knows to continue
     * the install when the user comes back.
     */
    private boolean appUpdating;
    /** 0 descargar, 1 pidiendo el permiso, 2 instalando, 3 descargado (hay que desinstalar a mano). */
    private int updateStep = 0;

    /**
     * Builds the header (logo, title, subtitle), then a content column with the status card,
     * update card, play button, performance selector, install cards and delete button, and wraps
     * it all in a ScrollView. It ends by hiding the action buttons, starting runtime preparation
     * on the worker and starting the version check on a separate thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;
        getWindow().setStatusBarColor(0xFF070A12);
        getWindow().setNavigationBarColor(0xFF070A12);

        root = new LinearLayout(this);
        root.setGravity(Gravity.CENTER);

        header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER);

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);

        logo = new ImageView(this);
        logo.setImageResource(R.drawable.ombuserver);
        header.addView(logo, new LinearLayout.LayoutParams(dp(132), dp(132)));

        TextView title = label("OMBUSERVER", 25, 0xFFF2A83B);
        title.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        title.setLetterSpacing(0.2f);
        title.setPadding(0, dp(10), 0, 0);
        header.addView(title);

        TextView subtitle = label("DIABLO II  ·  LORD OF DESTRUCTION", 11, 0xFF8D97AD);
        subtitle.setLetterSpacing(0.22f);
        subtitle.setPadding(0, dp(4), 0, 0);
        header.addView(subtitle);

        statusCard = new LinearLayout(this);
        statusCard.setOrientation(LinearLayout.VERTICAL);
        statusCard.setBackground(roundedBox(0xFF0F1524, 0xFF232D45, 16));
        statusCard.setPadding(dp(18), dp(16), dp(18), dp(16));

        // Title and percentage share one horizontal row; the title's weight of 1 pushes the
        // percentage to the right edge.
        progressRow = new LinearLayout(this);
        statusTitle = label("Preparando…", 16, 0xFFEEF2F8);
        statusTitle.setGravity(Gravity.START);
        statusTitle.setTypeface(Typeface.DEFAULT_BOLD);
        ((LinearLayout) progressRow).addView(statusTitle,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        percentText = label("", 16, 0xFFF2A83B);
        percentText.setTypeface(Typeface.DEFAULT_BOLD);
        ((LinearLayout) progressRow).addView(percentText);
        statusCard.addView(progressRow);

        progressBar = new ProgressBarView(this);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(10));
        barLp.topMargin = dp(12);
        statusCard.addView(progressBar, barLp);

        statusDetail = label("", 13, 0xFF8D97AD);
        statusDetail.setGravity(Gravity.START);
        statusDetail.setPadding(0, dp(10), 0, 0);
        statusCard.addView(statusDetail);
        content.addView(statusCard, rowParams(0));

        addUpdateCard(content);

        // Botón principal: comprueba el juego y lo abre.
        playButton = label("JUGAR", 18, 0xFF1A1002);
        playButton.setTypeface(Typeface.DEFAULT_BOLD);
        playButton.setLetterSpacing(0.25f);
        playButton.setPadding(0, dp(16), 0, dp(16));
        GradientDrawable playBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFC661, 0xFFD98A1C});
        playBg.setCornerRadius(dp(14));
        playButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), playBg, null));
        playButton.setOnClickListener(this::onPlayClicked);
        content.addView(playButton, rowParams(16));

        // Selector de rendimiento: BAJO / MEDIO / ALTO.
        LinearLayout perfRow = new LinearLayout(this);
        perfRow.setOrientation(LinearLayout.HORIZONTAL);
        perfRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView perfLabel = label("Rendimiento", 13, 0xFF8D97AD);
        perfRow.addView(perfLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String[] perfNames = {"BAJO", "MEDIO", "ALTO"};
        TextView[] perfButtons = new TextView[perfNames.length];
        for (int i = 0; i < perfNames.length; i++) {
            TextView b = label(perfNames[i], 12, 0xFFEEF2F8);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setLetterSpacing(0.12f);
            b.setPadding(0, dp(8), 0, dp(8));
            perfButtons[i] = b;
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            blp.leftMargin = dp(i == 0 ? 12 : 6);
            perfRow.addView(b, blp);
        }
        // The buttons are styled from the saved level, so one refresh after each click keeps the
        // highlight in step with what Box64Tuning stores.
        Runnable refreshPerf = () -> updatePerformanceButtons(perfButtons);
        for (int i = 0; i < perfButtons.length; i++) {
            // The loop index is the level passed to saveLevel, so BAJO, MEDIO and ALTO map to 0, 1
            // and 2, the same indexes updatePerformanceButtons compares against.
            final int level = i;
            perfButtons[i].setOnClickListener(v -> {
                Box64Tuning.saveLevel(this, level);
                refreshPerf.run();
            });
        }
        refreshPerf.run();
        performanceRow = perfRow;
        content.addView(perfRow, rowParams(10));
        LinearLayout installOpts = new LinearLayout(this);
        installOpts.setOrientation(LinearLayout.VERTICAL);
        installOptions = installOpts;
        // The size shown is the updater's total plus a fixed extra byte count, run through
        // formatSize; both install cards live inside installOpts, so updateButtons can show or
        // hide them as one block.
        installSection = addOptionCard(installOpts, "INSTALAR EL JUEGO",
                formatSize(OmbuServerUpdater.getTotalSize(false) + 233832448L),
                true, v -> runInBackground(this::installGame));
        fullInstallButton = addOptionCard(installOpts, "INSTALACIÓN COMPLETA",
                formatSize(OmbuServerUpdater.getTotalSize(true) + 233832448L)
                        + "  ·  con música y voces",
                false, v -> runInBackground(this::installFullGame));
        content.addView(installOpts, rowParams(0));
        addMusicButton = addOptionCard(content, "AGREGAR MÚSICA Y VOCES",
                formatSize(OmbuServerUpdater.getExpansionSizeDifference()) + "  ·  opcional",
                false, v -> runInBackground(this::addMusicAndVoices));
        deleteButton = addTextButton(content, "Borrar archivos del juego",
                v -> new AlertDialog.Builder(this)
                        .setTitle("Borrar archivos del juego")
                        .setMessage("Se borra el juego bajado en el teléfono y después lo podés volver a instalar.\n"
                                + "Tus personajes están a salvo en el servidor.")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Borrar", (d, w) -> runInBackground(this::deleteGameFiles))
                        .show());

        FrameLayout layout = new FrameLayout(this);
        root.addView(header);
        root.addView(content);
        layout.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // El botón de borrar y la versión quedan abajo y centrados, fuera de la columna;
        // la columna deja lugar para ellos con un margen inferior.
        content.removeView(deleteButton);
        // The extra 100 dp of bottom padding keeps the column clear of the delete button (50 dp
        // above the bottom) and the version text (28 dp above the bottom).
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), content.getPaddingBottom() + dp(100));

        FrameLayout.LayoutParams buttonLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        buttonLp.bottomMargin = dp(50);
        layout.addView(deleteButton, buttonLp);
        TextView versionText = label("v0.2.16", 12, 0xFF5E6880);
        FrameLayout.LayoutParams versionLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        versionLp.bottomMargin = dp(28);
        layout.addView(versionText, versionLp);
        // This must run after logo, header and content are attached, because it casts the logo's
        // LinearLayout params and replaces the params of header and content.
        applyLayoutSizes();

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(createBackground(density));
        scroll.addView(layout);
        setContentView(scroll);

        // The controls stay hidden until the first background task ends and onSetupFinished calls
        // updateButtons(true).
        updateButtons(false);
        runInBackground(this::prepareGameFiles);
        checkForUpdates();
    }

    /**
     * Recomputes sizes when the configuration changes while the activity stays alive; the null
     * check covers a change that arrives before onCreate has built the views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (root != null) applyLayoutSizes();
    }

    /**
     * Picks sizes from the current pixel size. Example at density 3: a landscape height of 1080 px
     * is 360 dp, 20% of that is 72 dp, and clamping to 60–96 keeps 72, so the logo is 216 px. In
     * portrait, 1080 px width minus 44 dp (132 px) gives 948 px, which is below 460 dp (1380 px),
     * so the column is 948 px wide.
     */
    private void applyLayoutSizes() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean landscape = metrics.widthPixels > metrics.heightPixels;

        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(landscape ? 10 : 28), dp(22), dp(landscape ? 10 : 28));

        // El logo se achica en horizontal.
        int logoSize = dp(landscape
                ? Math.min(96f, Math.max(60f, (metrics.heightPixels / density) * 0.20f))
                : 132f);
        LinearLayout.LayoutParams logoLp = (LinearLayout.LayoutParams) logo.getLayoutParams();
        logoLp.width = logoSize;
        logoLp.height = logoSize;
        logo.setLayoutParams(logoLp);

        int maxWidth = Math.min(dp(460), landscape ? Math.round(metrics.widthPixels * 0.5f)
                : metrics.widthPixels - dp(44));
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLp.bottomMargin = dp(landscape ? 10 : 22);
        header.setLayoutParams(headerLp);
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(
                maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLp.gravity = Gravity.CENTER_HORIZONTAL;
        content.setLayoutParams(contentLp);
    }

    /**
     * Builds a tappable card with a title line and a smaller detail line; the primary style uses
     * the amber gradient, and the other style uses a translucent fill with an amber outline.
     * refreshUpdateCard relies on the title being child 0 and the detail being child 1.
     */
    private View addOptionCard(LinearLayout parent, String title, String detail, boolean primary,
                               View.OnClickListener click) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable background;
        if (primary) {
            background = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFC661, 0xFFD98A1C});
            background.setCornerRadius(dp(14));
        } else {
            background = roundedBox(0x14F2A83B, 0xFFF2A83B, 14);
        }
        card.setBackground(new RippleDrawable(
                ColorStateList.valueOf(primary ? 0x55FFFFFF : 0x44F2A83B), background, null));
        TextView titleView = label(title, 17, primary ? 0xFF1A1002 : 0xFFFFC661);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setLetterSpacing(0.14f);
        card.addView(titleView);
        TextView sizeView = label(detail, 12, primary ? 0xCC1A1002 : 0xFF8D97AD);
        sizeView.setPadding(0, dp(3), 0, 0);
        card.addView(sizeView);
        card.setOnClickListener(click);
        parent.addView(card, rowParams(14));
        return card;
    }

    /**
     * Full-width, wrap-height row params with a top margin given in dp.
     */
    private LinearLayout.LayoutParams rowParams(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        return params;
    }

    /**
     * Solid rounded rectangle with an outline; Math.max keeps the stroke at least 1 px even on
     * densities where dp(1) would round to 0.
     */
    private GradientDrawable roundedBox(int color, int stroke, int radiusDp) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(color);
        box.setCornerRadius(dp(radiusDp));
        box.setStroke(Math.max(1, dp(1)), stroke);
        return box;
    }

    /** Tarjeta que avisa de una versión nueva y guía cada paso de la actualización. */
    private void addUpdateCard(LinearLayout body) {
        // The card starts hidden; refreshUpdateCard shows it only when a release is known and it
        // has not been dismissed, or when the update is mandatory.
        updateCard = new LinearLayout(this);
        updateCard.setOrientation(LinearLayout.VERTICAL);
        updateCard.setBackground(roundedBox(0xFF0F1524, 0xFFB36F12, 16));
        updateCard.setPadding(dp(18), dp(16), dp(18), dp(10));

        updateTitle = label("", 16, 0xFFEEF2F8);
        updateTitle.setGravity(Gravity.START);
        updateTitle.setTypeface(Typeface.DEFAULT_BOLD);
        updateCard.addView(updateTitle);

        updateMessage = label("", 13, 0xFF8D97AD);
        updateMessage.setGravity(Gravity.START);
        updateMessage.setPadding(0, dp(8), 0, 0);
        updateMessage.setLineSpacing(dp(3), 1f);
        updateCard.addView(updateMessage);

        updateActions = addOptionCard(updateCard, "ACTUALIZAR", "",
                true, v -> onUpdateButtonClicked());
        laterButton = addTextButton(updateCard, "Más tarde", v -> {
            dismissed = true;
            refreshUpdateCard(true);
        });
        updateCard.setVisibility(View.GONE);
        body.addView(updateCard, rowParams(14));
    }

    /**
     * Shifts by 20 to get whole megabytes and switches to gigabytes at 1000 MB, using a comma as
     * the decimal separator. Example: 2,147,483,648 bytes is 2048 MB, which prints as "2,0 GB";
     * 1000 MB prints as "1,0 GB" because 0.977 rounds up; 524,288,000 bytes prints as "500 MB".
     */
    private static String formatSize(long bytes) {
        long mb = bytes >> 20;
        if (mb >= 1000) return String.format(Locale.ROOT, "%.1f GB", mb / 1024.0).replace('.', ',');
        return mb + " MB";
    }

    /** La versión nueva es obligatoria: mientras tanto no se puede jugar. */
    private boolean requiresUpdate() {
        // Reads the volatile field once so the null check and the flag check look at the same
        // release.
        ReleaseInfo info = pendingRelease;
        return info != null && info.hasFlag(37);
    }

    /**
     * Fills the update card from pendingRelease and updateStep. Steps 1–3 show fixed text for
     * their stage, while step 0 shows the release notes plus a notice that depends on whether the
     * release matches this app's signature hash and whether it is mandatory. The card's visibility
     * is set before the null return, so with no release the card is hidden but nothing else
     * changes. The present argument is false while work is still starting, which keeps the card
     * hidden.
     */
    private void refreshUpdateCard(boolean present) {
        ReleaseInfo info = pendingRelease;
        boolean forced = requiresUpdate();
        updateCard.setVisibility(present && info != null && (forced || !dismissed)
                ? View.VISIBLE : View.GONE);
        if (info == null) return;
        // Una actualización obligatoria esconde el botón de jugar.
        if (forced) playButton.setVisibility(View.GONE);

        // A mismatched signature means the new package cannot be installed over this one, so step
        // 0 offers DESCARGAR and the manual path instead of ACTUALIZAR.
        boolean sameKey = info.matchesSignature(UpdateHelper.getSignatureHash(this));
        String body = info.releaseNotes();
        String size = formatSize(info.size);

        String title;
        String hint;
        String button;
        switch (updateStep) {
            case 1:
                title = "Falta un permiso (solo esta vez)";
                body = "Android pide tu permiso para que OmbuServer pueda instalar su propia actualización.\n"
                        + "En la pantalla que se abre, activá «Permitir de esta fuente» y volvé atrás: la instalación sigue sola.";
                button = "DAR EL PERMISO";
                hint = "no lo vuelve a pedir";
                break;
            case 2:
                title = "La versión " + info.version + " está lista";
                body = "Tocá INSTALAR y después «Actualizar» en el cartel de Android. Cuando termine, abrí OmbuServer de nuevo.";
                button = "INSTALAR";
                hint = "no se pierde nada de lo que ya tenés";
                break;
            case 3:
                title = "La versión " + info.version + " ya está descargada";
                body = "Quedó en Descargas › OmbuServer › " + info.fileName + "\n"
                        + "1. Tocá DESINSTALAR y aceptá.\n"
                        + "2. Abrí ese archivo desde Descargas (o desde la app Archivos) e instalalo.\n"
                        + "3. Abrí OmbuServer: el juego se vuelve a bajar. Tus personajes están a salvo en el servidor.";
                button = "DESINSTALAR";
                hint = "paso 1 de 3";
                break;
            default:
                title = "Hay una versión nueva (" + info.version + ")";
                if (!sameKey) {
                    body = body + (body.isEmpty() ? "" : "\n\n")
                            + "Esta actualización se instala a mano, por única vez: hay que desinstalar esta versión y poner la nueva. "
                            + "Tus personajes están a salvo en el servidor; el juego se vuelve a bajar.";
                    button = "DESCARGAR";
                    hint = size + "  ·  queda en tu carpeta Descargas";
                } else {
                    button = "ACTUALIZAR";
                    hint = size + "  ·  no se pierde nada de lo que ya tenés";
                }
                if (forced) {
                    body = body + (body.isEmpty() ? "" : "\n\n")
                            + "Hace falta esta versión para seguir jugando.";
                }
                break;
        }
        updateTitle.setText(title);
        updateMessage.setText(body);
        updateMessage.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) ((LinearLayout) updateActions).getChildAt(0)).setText(button);
        ((TextView) ((LinearLayout) updateActions).getChildAt(1)).setText(hint);

        // Una actualización obligatoria no se puede posponer.
        laterButton.setVisibility(!forced ? View.VISIBLE : View.GONE);
    }

    /**
     * Acts on the current step. Step 3 opens the uninstaller. Step 1 opens the install-permission
     * settings, and onResume picks up from there. Otherwise it downloads: a mismatched signature
     * also copies the file to the public Downloads folder after storage permission is granted, and
     * a matching one downloads and then moves into the install steps.
     */
    private void onUpdateButtonClicked() {
        ReleaseInfo info = pendingRelease;
        if (info == null || busy) return;

        if (updateStep == 3) {
            if (!UpdateHelper.openAppUninstallSettings(this)) {
                showProgress("No se pudo abrir el desinstalador\nDesinstalá OmbuServer desde los Ajustes del teléfono.",
                        -1);
            }
            return;
        }
        if (updateStep == 1) {
            // Abre los ajustes del permiso; si no se pueden abrir, intenta instalar igual.
            appUpdating = true;
            if (!UpdateHelper.openUnknownSourcesSettings(this)) {
                // When the settings screen cannot be opened, appUpdating is reset so onResume does
                // nothing, and the install is tried straight away without another permission
                // check.
                appUpdating = false;
                startUpdateInstall(true);
            }
            return;
        }

        // Con otra firma no se puede instalar encima: el APK queda en la carpeta pública
        // Descargas y el usuario lo instala desde ahí.
        if (!info.matchesSignature(UpdateHelper.getSignatureHash(this))) {
            requireStoragePermission(() -> runInBackground(() -> {
                String error = UpdateHelper.downloadUpdate(this, info, this::showProgress);
                if (error.isEmpty()) error = UpdateHelper.saveToDownloads(this, info);
                // This runs on the worker thread; the card shows step 3 once onSetupFinished calls
                // updateButtons, which refreshes the card.
                if (error.isEmpty()) updateStep = 3;
                return error;
            }));
            return;
        }

        runInBackground(() -> downloadUpdate(info));
    }

    /**
     * Runs on the worker thread; only after a successful download does it post the install flow to
     * the UI thread, and any error text goes back to onSetupFinished.
     */
    private String downloadUpdate(ReleaseInfo info) {
        String error = UpdateHelper.downloadUpdate(this, info, this::showProgress);
        if (error.isEmpty()) runOnUiThread(this::reloadUpdateState);
        return error;
    }

    /**
     * Moves the card to step 1 if installs from this source are not yet allowed; otherwise it
     * moves to step 2 and hands the package to UpdateHelper. If that returns an error, the card
     * goes back to step 0 and the error is shown in the status card.
     */
    private void startUpdateInstall(boolean permissionAlreadyRequested) {
        ReleaseInfo info = pendingRelease;
        if (info == null) return;

        // Sin el permiso de "instalar apps de esta fuente" primero se pide el permiso.
        if (!permissionAlreadyRequested && !UpdateHelper.canRequestInstalls(this)) {
            updateStep = 1;
            dismissed = false;
            refreshUpdateCard(true);
            return;
        }
        updateStep = 2;
        dismissed = false;
        refreshUpdateCard(true);
        String error = UpdateHelper.installUpdate(this, info);
        if (!error.isEmpty()) {
            updateStep = 0;
            refreshUpdateCard(true);
            showProgress(error, -1);
        }
    }

    /**
     * Entry point posted after a download completes; it always checks the install permission
     * first.
     */
    private void reloadUpdateState() {
        startUpdateInstall(false);
    }

    /**
     * Skips the call while a check is running. The timestamp is taken when the check starts, not
     * when it finishes, so onResume's 30-minute window is measured from the start.
     */
    private void checkForUpdates() {
        if (checking) return;
        checking = true;
        lastCheckMs = android.os.SystemClock.elapsedRealtime();
        new Thread(this::fetchVersionInfo, "ombu-version").start();
    }

    /**
     * Runs on the "ombu-version" thread. A null result keeps the previous pendingRelease and sends
     * no UI update.
     */
    private void fetchVersionInfo() {
        ReleaseInfo remote = UpdateHelper.readVersionInfo(getApplicationContext());

        // Se guarda la anterior para saber si cambió la versión.
        ReleaseInfo local = pendingRelease;
        if (remote != null) pendingRelease = remote;
        // Cleared before the null return so the wait loop in prepareGame ends even when the check
        // fails.
        checking = false;
        if (remote == null) return;

        runOnUiThread(() -> onVersionChecked(local, remote));
    }

    /**
     * Only one task can run at a time, and a call made while busy is dropped. The screen is kept
     * on, the buttons are hidden and an indeterminate status is shown until onSetupFinished undoes
     * all three.
     */
    private void runInBackground(Callable<String> task) {
        if (busy) return;
        busy = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateButtons(false);
        showProgress("Preparando el juego", -1);
        io.execute(() -> runCallable(task));
    }

    /**
     * Copies logs into the app's external "registros" folder; a missing folder or any failure is
     * ignored, since this is only a side task.
     */
    private void exportLogs() {
        try {
            File dest = getExternalFilesDir("registros");
            if (dest != null) OmbuServerUpdater.copyLogs(this, dest);
        } catch (Exception ignored) {
        }
    }

    /**
     * Worker-thread task behind JUGAR. It returns an empty string without launching when an update
     * is mandatory, so the update card is the only thing left to act on. Otherwise it checks the
     * game executable and game files, extracts the engine and checks integrity, and it launches
     * only if every step returns no error.
     */
    private String prepareGame() {
        // Espera hasta 4 segundos a que termine la consulta de versión.
        for (int i = 0; checking && i < 40; i++) {
            android.os.SystemClock.sleep(100);
        }
        // The wait above lets a version check that is already running finish first, so a mandatory
        // release found by it blocks the launch.
        if (requiresUpdate()) return "";

        if (!OmbuServerUpdater.isGameExeValid(this)) {
            return "Game.exe no es el del 1.14b\nBajalo de nuevo o revisá tu copia.";
        }
        // When the local DLL marker is present, the file verification pass is skipped and
        // verifyError stays empty.
        String verifyError = OmbuServerUpdater.hasLocalDllMarker(this)
                ? ""
                : OmbuServerUpdater.verifyGameFiles(this, this::showProgress);
        if (!verifyError.isEmpty()) return verifyError;
        try {
            OmbuServerUpdater.extractEngine(this);
        } catch (java.io.IOException e) {
            return "No se pudo copiar el lanzador\n" + e.getMessage();
        }
        showProgress("Comprobando OmbuServer…", -1);
        String integrityError = AppIntegrity.verifyIntegrity(this);
        if (!integrityError.isEmpty()) return integrityError;

        // Starting an activity has to happen on the UI thread, so the launch is posted there; the
        // empty return keeps onSetupFinished from showing an error.
        runOnUiThread(this::launchGame);
        return "";
    }

    private void launchGame() {
        startActivity(new Intent(this, OmbuJuegoActivity.class));
    }

    /** Instala el entorno si falta y prepara el juego; marca la pantalla como lista. */
    private String prepareGameFiles() throws IOException {
        // Extracts the runtime archive only when it is not installed yet, then sets up the prefix
        // only when it is not ready. The progress callbacks ignore their message and keep a single
        // generic status line on screen.
        if (!RuntimeInstaller.isRuntimeInstalled(this)) {
            if (RuntimeInstaller.findRuntimeArchive(this) == null) {
                return "A esta versión le falta el entorno (runtime).";
            }
            RuntimeInstaller.extractRuntime(this, message -> showProgress("Preparando el juego", -1));
        }
        if (!RuntimeInstaller.isPrefixReady(this)) {
            showProgress("Preparando el juego", -1);
            RuntimeInstaller.installRuntime(this, message -> showProgress("Preparando el juego", -1));
        }
        // This is reached only when no step threw; an IOException skips it, and runCallable turns
        // the exception into error text.
        ready = true;
        return "";
    }

    private String installFullGame() {
        return copyGameFiles(true);
    }

    private String installGame() {
        return copyGameFiles(false);
    }

    private String addMusicAndVoices() {
        return copyGameFiles(true);
    }

    /**
     * Downloads the files, with or without the audio content, and runs the verification only when
     * the download returned no error; the first error found is the result.
     */
    private String copyGameFiles(boolean includeAudio) {
        String error = OmbuServerUpdater.downloadGameFiles(this, this::showProgress, includeAudio);
        if (error.isEmpty()) error = OmbuServerUpdater.verifyGameFiles(this, this::showProgress);
        return error;
    }

    /**
     * Rerunning prepareGameFiles after the delete leaves ready set and the runtime checked, so
     * updateButtons can then offer the install options again.
     */
    private String deleteGameFiles() throws IOException {
        showProgress("Borrando archivos…", -1);
        deleteRecursively(OmbuServerUpdater.getServerDirectory(this));
        return prepareGameFiles();
    }

    /**
     * Depth-first delete; a symbolic link is deleted as a link and its target's contents are not
     * walked. The result of each delete() is not checked.
     */
    private static void deleteRecursively(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }

    /** Copia los registros a la carpeta externa en otro hilo. */
    private void collectLogs() {
        // Runs on a new plain thread so file copying never blocks the UI thread or the game task
        // queue.
        new Thread(this::exportLogs).start();
    }

    /** Marca el nivel de rendimiento elegido. */
    private void updatePerformanceButtons(TextView[] buttons) {
        // Reads the saved level and highlights the button at that index with an amber fill and
        // dark text; the others get the dark box.
        int selected = Box64Tuning.getPerformanceLevel(this);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setTextColor(i == selected ? 0xFF1A1002 : 0xFF8D97AD);
            buttons[i].setBackground(roundedBox(i == selected ? 0xFFF2A83B : 0xFF0F1524,
                    i == selected ? 0xFFF2A83B : 0xFF232D45, 10));
        }
    }

    /**
     * Turns every result into a string: a thrown exception becomes its message, and a null message
     * becomes the text "null", which is not empty and so is shown as an error.
     */
    private void runCallable(Callable<String> task) {
        String error;
        try {
            error = task.call();
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
        }
        final String result = error;
        runOnUiThread(() -> onSetupFinished(result));
    }

    /**
     * Runs on the UI thread after each task. busy is cleared before updateButtons so its checks
     * and the later showProgress see the idle state; on an error, the logs are exported and the
     * text stays in the status card.
     */
    private void onSetupFinished(String error) {
        busy = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateButtons(true);
        if (error != null && !error.isEmpty()) {
            collectLogs();
            showProgress(error, -1);
        }
    }

    /**
     * A first release, or one whose signature differs from the previous one, resets the card to
     * step 0 and undoes "Más tarde". While busy, nothing is redrawn here; the task's
     * onSetupFinished refreshes the card later.
     */
    private void onVersionChecked(ReleaseInfo local, ReleaseInfo remote) {
        if (local == null || local.signature != remote.signature) {
            updateStep = 0;
            dismissed = false;
        }
        if (busy) return;
        if (ready) updateButtons(true);
        else refreshUpdateCard(true);
    }

    /**
     * With done false, every action control and the update card are hidden. With done true and
     * ready, play and performance appear only when the missing-file list is empty, and the install
     * block appears otherwise. Example: ready with two missing files shows the install block and
     * hides JUGAR.
     */
    private void updateButtons(boolean done) {
        List<?> missing = ready ? OmbuServerUpdater.listMissingFiles(this) : null;
        boolean playable = missing != null && missing.isEmpty();

        // Con el juego completo se muestran jugar y rendimiento; si no, las opciones de instalación.
        playButton.setVisibility(done && playable ? View.VISIBLE : View.GONE);
        performanceRow.setVisibility(done && playable ? View.VISIBLE : View.GONE);
        installOptions.setVisibility(done && ready && !playable ? View.VISIBLE : View.GONE);
        installSection.setVisibility(View.VISIBLE);
        fullInstallButton.setVisibility(View.GONE);
        addMusicButton.setVisibility(View.GONE);
        boolean hasFiles = done && ready && OmbuServerUpdater.getServerDirectory(this).isDirectory();
        deleteButton.setVisibility(hasFiles ? View.VISIBLE : View.GONE);
        // This comes after the play button's visibility is set, so a mandatory update can hide
        // JUGAR again inside refreshUpdateCard.
        refreshUpdateCard(done);

        if (!done) return;
        if (!ready) {
            showProgress("No se pudo preparar el juego", -1);
            return;
        }
        // On success the status card is hidden, leaving only the buttons that apply.
        statusCard.setVisibility(View.GONE);
    }

    private void onPlayClicked(View button) {
        startGameVerification();
    }

    /**
     * A mandatory update or a running task makes the tap do nothing.
     */
    private void startGameVerification() {
        if (busy || requiresUpdate()) return;
        runInBackground(this::prepareGame);
    }

    /**
     * Resumes the install after the permission screen, repeats the version check when more than 30
     * minutes (1,800,000 ms) have passed since the last one started, redraws the buttons so files
     * changed while away are picked up, and exports logs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Volvió de los ajustes del permiso: si lo dio, sigue la instalación.
        if (appUpdating) {
            appUpdating = false;
            if (!busy && UpdateHelper.canRequestInstalls(this)) startUpdateInstall(false);
        }
        // Vuelve a buscar una versión nueva si pasaron más de 30 minutos.
        if (lastCheckMs > 0 && android.os.SystemClock.elapsedRealtime() - lastCheckMs > 30L * 60 * 1000L) {
            checkForUpdates();
        }
        if (!busy && ready) updateButtons(true);
        collectLogs();
    }

    /**
     * shutdown stops the executor from taking new tasks; a task that is already running is not
     * interrupted.
     */
    @Override
    protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    /**
     * The request code is not checked and only the first grant result is read, which belongs to
     * WRITE_EXTERNAL_STORAGE, the first permission requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable next = pendingAfterPermission;
        pendingAfterPermission = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && next != null) {
            next.run();
        } else {
            showProgress("Falta el permiso de almacenamiento\nSin él no puedo leer tu copia del juego.", -1);
        }
    }

    /**
     * Callable from any thread; the view update is posted to the UI thread.
     */
    private void showProgress(String message, int percent) {
        runOnUiThread(() -> updateStatusViews(message, percent));
    }

    /**
     * Splits the message at its first newline into a bold title and a detail line. Example:
     * "Game.exe no es el del 1.14b\nBajalo…" shows the first part as the title and the rest below
     * it. The title is centered only for a single line with no percentage. The bar is hidden when
     * no percentage is given and no task is running, so an error shown after a task shows no bar.
     */
    private void updateStatusViews(String message, int percent) {
        statusCard.setVisibility(View.VISIBLE);
        int split = message.indexOf('\n');
        statusTitle.setText(split < 0 ? message : message.substring(0, split));
        statusTitle.setGravity(split < 0 && percent < 0 ? Gravity.CENTER : Gravity.START);
        statusDetail.setText(split < 0 ? "" : message.substring(split + 1));
        statusDetail.setVisibility(split < 0 ? View.GONE : View.VISIBLE);
        percentText.setText(percent >= 0 ? percent + " %" : "");

        progressBar.setVisibility(percent < 0 && !busy ? View.GONE : View.VISIBLE);
        progressBar.setProgress(percent);
    }

    /**
     * Text size is given in sp, and every label starts centered.
     */
    private TextView label(String text, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * The rounded box is passed only as the ripple mask with no content layer, so the button is
     * transparent until pressed and the ripple is clipped to its rounded corners.
     */
    private TextView addTextButton(LinearLayout parent, String text, View.OnClickListener click) {
        TextView button = label(text, 13, 0xFFF2A83B);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33F2A83B), null, roundedBox(0xFFFFFFFF, 0x00000000, 10)));
        button.setOnClickListener(click);
        parent.addView(button, rowParams(6));
        return button;
    }

    /** Vista de carga con el logo, un texto y la barra de progreso animada. */
    static View createSplashView(Activity activity, String message) {
        // Static so it can be built for any Activity, with density read from that activity.
        // setClickable(true) makes the layout consume touches so views underneath do not react. A
        // progress of -1 starts the bar in its animated mode.
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(createBackground(d));
        layout.setClickable(true);

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.ombuserver);
        layout.addView(logo, new LinearLayout.LayoutParams(Math.round(110 * d), Math.round(110 * d)));

        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextSize(16);
        text.setTextColor(0xFFEEF2F8);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, Math.round(16 * d), 0, Math.round(14 * d));
        layout.addView(text);

        ProgressBarView progress = new ProgressBarView(activity);
        progress.setProgress(-1);
        layout.addView(progress, new LinearLayout.LayoutParams(Math.round(260 * d), Math.round(8 * d)));
        return layout;
    }

    /**
     * Layers a radial blue glow, centered at half the width and 36% of the height with a 300 dp
     * radius, over a vertical dark gradient.
     */
    static Drawable createBackground(float d) {
        GradientDrawable base = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF0D1322, 0xFF070A12, 0xFF030408});
        GradientDrawable glow = new GradientDrawable();
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setColors(new int[]{0x4D1E86C2, 0x1A1E86C2, 0x00000000});
        glow.setGradientRadius(300 * d);
        glow.setGradientCenter(0.5f, 0.36f);
        return new LayerDrawable(new Drawable[]{base, glow});
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(10) is 27.5, which rounds to 28.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }

    /** Pide el permiso de almacenamiento y, si ya lo tiene, ejecuta next enseguida. */
    private void requireStoragePermission(Runnable next) {
        // When the write permission is already granted, next runs at once on the caller's thread.
        // Otherwise it is stored and onRequestPermissionsResult runs it or reports the refusal.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            next.run();
            return;
        }
        pendingAfterPermission = next;
        requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    /** Barra de progreso: animada si no se sabe el porcentaje, con avance suave si se sabe. */
    static final class ProgressBarView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Rounded clip used only by the animated mode, so the moving highlight does not spill past
         * the track's rounded ends.
         */
        private final android.graphics.Path clipPath = new android.graphics.Path();
        private boolean indeterminate = true;
        /**
         * progress is the fraction currently drawn and target is the fraction requested; onDraw
         * eases the first toward the second, both in the range 0–1.
         */
        private float progress;
        private float target;

        ProgressBarView(Context context) {
            super(context);
        }

        /**
         * A negative percent switches to the animated mode and resets the fill to 0, so the next
         * real percentage grows from empty. Otherwise the target is capped at 1.0, so 150 draws a
         * full bar.
         */
        void setProgress(int percent) {
            indeterminate = percent < 0;
            if (indeterminate) {
                target = 0f;
                progress = 0f;
            } else {
                target = Math.min(100, percent) / 100f;
            }
            invalidate();
        }

        /**
         * Draws the dark track first with the shader cleared, since the same Paint keeps the last
         * gradient between frames.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float radius = h / 2f;
            rect.set(0, 0, w, h);
            paint.setShader(null);
            paint.setColor(0xFF1A2236);
            canvas.drawRoundRect(rect, radius, radius, paint);

            if (indeterminate) {
                // A highlight 35% of the width sweeps from -segment to w every 1500 ms. Example:
                // with w = 300 the segment is 105, and at 750 ms x = 0.5 × 405 − 105 = 97.5.
                float segment = w * 0.35f;
                float x = ((SystemClock.uptimeMillis() % 1500) / 1500f) * (w + segment) - segment;
                clipPath.reset();
                clipPath.addRoundRect(rect, radius, radius, android.graphics.Path.Direction.CW);
                canvas.save();
                canvas.clipPath(clipPath);
                paint.setShader(new LinearGradient(x, 0, x + segment, 0,
                        new int[]{0x00F2A83B, 0xFFFFC661, 0x00F2A83B}, null, Shader.TileMode.CLAMP));
                canvas.drawRect(x, 0, x + segment, h, paint);
                canvas.restore();
                // Requests the next frame, so the sweep keeps animating as long as the mode stays
                // indeterminate.
                postInvalidateOnAnimation();
                return;
            }

            // Each frame closes 12% of the remaining gap: from 0 toward 0.5 the fill goes 0.06,
            // then about 0.113, and so on. Once the gap is under 0.002 it snaps to the target and
            // stops requesting frames.
            progress += (target - progress) * 0.12f;
            if (Math.abs(target - progress) < 0.002f) progress = target;
            else postInvalidateOnAnimation();
            if (progress <= 0f) return;
            // The fill is never narrower than the height, so even a small percentage draws a full
            // rounded cap instead of a squashed shape.
            float fill = Math.max(h, w * progress);
            rect.set(0, 0, fill, h);
            paint.setShader(new LinearGradient(0, 0, fill, 0, 0xFFB36F12, 0xFFFFC661, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
