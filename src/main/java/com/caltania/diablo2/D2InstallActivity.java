package com.caltania.diablo2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.archive.Widget;
import app.util.ParamMap;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The game installer: language choice, space check, download of Blizzard's installers (Downloader,
 * verified by ChecksumDownloader and ManifestVerifier), the CD keys (CodeValidator), the installers
 * run under Wine with their helper log driving the progress, the 1.13d patch, and the markers of
 * Diablo2Installs. A finished folder is stored as the game folder (GameDirs) and handed back.
 *
 * The helper that drives an installer gets, in its environment, the helper log to write
 * (D2_HELPER_LOG, lines "&lt;time&gt; &lt;event&gt; &lt;value&gt;"), a loopback port that hands it the CD key
 * once (D2_KEY_PORT) and the target folder (D2_INSTALL_DIR, a Windows path).
 */
public class D2InstallActivity extends BaseActivity {
    /** The extra of the result: the finished game folder. */
    static final String EXTRA_INSTALL_DIR = "d2_install_dir";
    /** Prefs "d2launch": where the 1.13d patch comes from; the default is the code's address. */
    static final String KEY_PATCH_URL = "installerPatchUrl";

    private final ProgressTracker tracker = new ProgressTracker();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Diablo2Installs.Language> languages = new ArrayList<>();

    private TextView statusView;
    private ProgressBar progressBar;
    private RadioGroup languageGroup;
    private View keyPanel;
    private EditText classicKeyField;
    private EditText lodKeyField;
    private Button startButton;
    private Button closeButton;

    private File root;
    private File pending;
    File installDir;
    Diablo2Installs.Language language;
    /** Both keys once entered: classic, then LoD. Wiped when the installs end. */
    private char[][] keys;
    private volatile boolean stopped;
    private volatile int runningPid = -1;
    /** The installer that the next key submission runs: the one whose key was refused, else classic. */
    private Diablo2Installs.Product keyProduct = Diablo2Installs.Product.CLASSIC;
    /** Taken at the first Install tap and held while this screen lives: no game starts meanwhile. */
    private boolean installGate;

    /** An install in this folder was begun and holds no saves, so it can be continued. */
    static boolean hasResumableInstall(Context context, File dir) {
        return Diablo2Installs.isResumable(dir);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.install_title);
        root = RuntimeInstaller.getDownloadsDir();
        pending = findResumable(root);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);
        TextView intro = new TextView(this);
        intro.setText(R.string.install_intro);
        column.addView(intro);
        TextView languageLabel = new TextView(this);
        languageLabel.setText(R.string.install_language);
        column.addView(languageLabel);
        languageGroup = new RadioGroup(this);
        Diablo2Installs.Language preset = DecisionRules.firstNonNull(
                DecisionRules.firstNonNull(Diablo2Installs.readInstalledLanguage(pending),
                        Diablo2Installs.readInstallerLanguage(root)),
                Diablo2Installs.languageForLocale(Locale.getDefault()));
        for (Diablo2Installs.Language each : Diablo2Installs.Language.values()) {
            if (!each.installable) continue;
            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            button.setText(getResources().getIdentifier("install_lang_" + each.code, "string", getPackageName()));
            languageGroup.addView(button);
            languages.add(each);
            if (each == preset) languageGroup.check(button.getId());
        }
        column.addView(languageGroup);
        startButton = new Button(this);
        startButton.setText(pending != null ? R.string.install_resume_button : R.string.install_start);
        startButton.setOnClickListener(v -> startInstall());
        column.addView(startButton);

        LinearLayout keys = new LinearLayout(this);
        keys.setOrientation(LinearLayout.VERTICAL);
        TextView keyPrompt = new TextView(this);
        keyPrompt.setText(R.string.install_keys_prompt);
        keys.addView(keyPrompt);
        classicKeyField = keyField(R.string.install_key_classic);
        keys.addView(classicKeyField);
        lodKeyField = keyField(R.string.install_key_lod);
        keys.addView(lodKeyField);
        Button keyButton = new Button(this);
        keyButton.setText(R.string.install_key_continue);
        keyButton.setOnClickListener(v -> submitKeys());
        keys.addView(keyButton);
        keys.setVisibility(View.GONE);
        keyPanel = keys;
        column.addView(keys);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        column.addView(progressBar);
        statusView = new TextView(this);
        column.addView(statusView);
        if (pending != null) statusView.setText(getString(R.string.install_resume, pending.getPath()));
        closeButton = new Button(this);
        closeButton.setText(R.string.install_back);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(v -> finish());
        column.addView(closeButton);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override
    protected void onDestroy() {
        stopped = true;
        int pid = runningPid;
        if (pid > 0) android.os.Process.killProcess(pid);
        wipeKeys();
        if (installGate) LaunchGate.endInstall();
        super.onDestroy();
    }

    private EditText keyField(int hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        return field;
    }

    /** The first install folder (in name order) that was begun, holds no saves and can go on. */
    static File findResumable(File root) {
        File[] dirs = Diablo2Installs.getD2Dir(root).listFiles();
        if (dirs == null) return null;
        Arrays.sort(dirs);
        for (File dir : dirs)
            if (dir.getName().startsWith("Diablo2") && hasResumableInstall(null, dir)) return dir;
        return null;
    }

    private Diablo2Installs.Language selectedLanguage() {
        int checked = languageGroup.getCheckedRadioButtonId();
        for (int i = 0; i < languageGroup.getChildCount(); i++)
            if (languageGroup.getChildAt(i).getId() == checked) return languages.get(i);
        return Diablo2Installs.languageForLocale(Locale.getDefault());
    }

    private void showStatus(String text) {
        handler.post(() -> statusView.setText(text));
    }

    private void showProgress() {
        int percent = tracker.overallPercent();
        handler.post(() -> progressBar.setProgress(percent));
    }

    /** Space check, then the install folder and its marker, then the downloads on a worker thread. */
    void startInstall() {
        if (!installGate && !(installGate = LaunchGate.tryBeginInstall())) {
            statusView.setText(R.string.launcher_already_starting);
            return;
        }
        language = selectedLanguage();
        if (pending != null && Diablo2Installs.isInstallComplete(pending)) {
            // Interrupted after the installers: their files are there, only the patch and check remain.
            installDir = pending;
            language = DecisionRules.firstNonNull(Diablo2Installs.readInstalledLanguage(pending), language);
            startButton.setEnabled(false);
            new Thread(this::finishInstall, "install-finish").start();
            return;
        }
        File dir = Diablo2Installs.chooseInstallDir(root, pending);
        long free = Downloader.freeBytes(root);
        long required = DecisionRules.requiredSpace(Diablo2Installs.getInstallingSize(dir),
                Diablo2Installs.getInstallerSize(root));
        if (!DecisionRules.isAtLeast(free, required)) {
            statusView.setText(getString(R.string.install_no_space,
                    Diablo2Installs.formatGigabytes(free, Locale.getDefault()),
                    Diablo2Installs.formatGigabytes(required, Locale.getDefault())));
            return;
        }
        try {
            Diablo2Installs.beginInstall(dir, language);
            Diablo2Installs.writeInstallerLanguage(root, language);
        } catch (IOException e) {
            statusView.setText(getString(R.string.install_failed, e.getMessage()));
            return;
        }
        installDir = dir;
        pending = dir;
        startButton.setEnabled(false);
        languageGroup.setEnabled(false);
        new Thread(this::runDownloads, "install-download").start();
    }

    private void runDownloads() {
        // Stage order: LoD's installer first, then the classic one.
        for (Diablo2Installs.Product product : new Diablo2Installs.Product[]{
                Diablo2Installs.Product.LOD, Diablo2Installs.Product.CLASSIC}) {
            tracker.setStage(ProgressTracker.downloadStageFor(product));
            showProgress();
            showStatus(getString(R.string.install_downloading, productTitle(product)));
            try {
                Downloader.download(this, root, language, product, new Downloader.Listener() {
                    @Override
                    public void onProgress(int percent) {
                        tracker.setStagePercent(percent);
                        showProgress();
                    }

                    @Override
                    public boolean isStopped() {
                        return stopped;
                    }
                });
            } catch (ChecksumDownloader.VerificationException refused) {
                downloadEnded(getString(R.string.install_refused, refused.getMessage()));
                return;
            } catch (Downloader.TransferException failed) {
                downloadEnded(getString(R.string.install_transfer_failed, transferText(failed.error), failed.getMessage()));
                return;
            } catch (IOException e) {
                downloadEnded(getString(R.string.install_failed, e.getMessage()));
                return;
            }
        }
        handler.post(this::showKeyEntry);
    }

    /** A download that did not get through: its reason is shown and the install can be tried again. */
    private void downloadEnded(String reason) {
        handler.post(() -> {
            statusView.setText(reason);
            startButton.setEnabled(true);
            languageGroup.setEnabled(true);
        });
    }

    private String productTitle(Diablo2Installs.Product product) {
        return getString(product == Diablo2Installs.Product.CLASSIC ? R.string.install_product_classic
                : R.string.install_product_lod);
    }

    private String transferText(Downloader.TransferError error) {
        switch (error) {
            case REFUSED: return getString(R.string.install_transfer_refused);
            case NO_ACCESS: return getString(R.string.install_transfer_no_access);
            case NO_SPACE: return getString(R.string.install_transfer_no_space);
            default: return getString(R.string.install_transfer_no_network);
        }
    }

    void showKeyEntry() {
        tracker.setStage(ProgressTracker.Stage.KEYS);
        progressBar.setProgress(tracker.overallPercent());
        keyPanel.setVisibility(View.VISIBLE);
        classicKeyField.requestFocus();
    }

    private static char[] fieldChars(EditText field) {
        CharSequence text = field.getText();
        char[] chars = new char[text.length()];
        for (int i = 0; i < chars.length; i++) chars[i] = text.charAt(i);
        return chars;
    }

    /** Checks the format of both keys; the installer itself checks the keys. */
    void submitKeys() {
        char[] rawClassic = fieldChars(classicKeyField);
        char[] rawLod = fieldChars(lodKeyField);
        char[] classic = CodeValidator.normalize(rawClassic);
        char[] lod = CodeValidator.normalize(rawLod);
        CodeValidator.wipeChars(rawClassic);
        CodeValidator.wipeChars(rawLod);
        String error = keyError(classic, false);
        if (error == null) error = keyError(lod, true);
        if (error != null) {
            CodeValidator.wipeChars(classic);
            CodeValidator.wipeChars(lod);
            statusView.setText(error);
            return;
        }
        classicKeyField.setText("");
        lodKeyField.setText("");
        keyPanel.setVisibility(View.GONE);
        keys = new char[][]{classic, lod};
        runInstaller(keyProduct);
    }

    private String keyError(char[] code, boolean lodRow) {
        Widget.KeyStatus status;
        switch (CodeValidator.validate(code)) {
            case OK: return null;
            case EMPTY: status = Widget.KeyStatus.EMPTY; break;
            case BAD_CHARACTER: status = Widget.KeyStatus.BAD_CHARACTER; break;
            default: status = Widget.KeyStatus.BAD_LENGTH; break;
        }
        String row = getString(lodRow ? R.string.install_key_lod : R.string.install_key_classic);
        switch (CodeValidator.classify(status, lodRow)) {
            case EMPTY: return getString(R.string.install_key_empty, row);
            case CHARACTER: return getString(R.string.install_key_character, row);
            case LENGTH: return getString(R.string.install_key_length, row);
            default: return getString(R.string.install_key_invalid, row);
        }
    }

    private void wipeKeys() {
        if (keys != null) for (char[] key : keys) CodeValidator.wipeChars(key);
        keys = null;
    }

    /** Runs one product's installer under Wine on a worker thread, with its key. */
    void runInstaller(Diablo2Installs.Product product) {
        tracker.setStage(ProgressTracker.installStageFor(product));
        progressBar.setProgress(tracker.overallPercent());
        statusView.setText(getString(R.string.install_running, productTitle(product)));
        char[] key = keys[product == Diablo2Installs.Product.CLASSIC ? 0 : 1];
        new Thread(() -> {
            File installer = ChecksumDownloader.findFile(Diablo2Installs.getInstallerFile(root, product),
                    "Installer.exe", 2, language.code);
            if (installer == null) {
                showStatus(getString(R.string.install_failed, getString(R.string.install_missing_installer)));
                return;
            }
            DecisionRules.InstallOutcome outcome;
            String error;
            try {
                File log = RuntimeInstaller.getLogFile(this, "installer-helper.log");
                String started = runHelped(installer, log, CodeValidator.toLineBytes(key));
                List<String> lines = readLines(log);
                error = started != null ? started : Diablo2Installs.parseHelperLogError(lines);
                boolean failedToStart = error != null && error.startsWith("start-failed");
                outcome = DecisionRules.toInstallOutcome(error, failedToStart,
                        "dialog-unknown".equals(Diablo2Installs.parseHelperProgress(lines)),
                        hasProductFiles(product), Downloader.freeBytes(installDir));
            } catch (IOException e) {
                showStatus(getString(R.string.install_failed, e.getMessage()));
                return;
            }
            String detail = error;
            handler.post(() -> onInstallerEnded(product, outcome, detail));
        }, "install-run").start();
    }

    /**
     * Starts the program under Wine, hands it the key once through the loopback port, and follows
     * its helper log until it ends. Returns "start-failed -1" when it did not start, else null.
     */
    private String runHelped(File program, File log, byte[] keyLine) throws IOException {
        Files.deleteIfExists(log.toPath());
        final boolean[] ended = {false};
        try (ServerSocket keyPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread handOver = new Thread(() -> {
                try (Socket client = keyPort.accept(); OutputStream out = client.getOutputStream()) {
                    if (keyLine != null) out.write(keyLine);
                } catch (IOException ignored) {
                    // the installer did not ask: its helper log says why
                } finally {
                    CodeValidator.wipeBytes(keyLine);
                }
            }, "install-key");
            handOver.setDaemon(true);
            handOver.start();
            ParamMap env = new ParamMap();
            env.put("D2_HELPER_LOG", log.getAbsolutePath());
            env.put("D2_KEY_PORT", keyPort.getLocalPort());
            env.put("D2_INSTALL_DIR", RuntimeInstaller.toWindowsPath(this, installDir));
            runningPid = Downloader.startUnderWine(this, program, env, status -> {
                synchronized (ended) {
                    ended[0] = true;
                    ended.notifyAll();
                }
            }, "installer");
            if (runningPid < 0) return "start-failed -1";
            synchronized (ended) {
                while (!ended[0] && !stopped) {
                    try {
                        ended.wait(500);
                    } catch (InterruptedException e) {
                        if (!ended[0]) android.os.Process.killProcess(runningPid);
                        Thread.currentThread().interrupt();
                        break;
                    }
                    followProgress(readLines(log));
                }
            }
            runningPid = -1;
        }
        return null;
    }

    /** The helper's last "progress N" sets the stage's percent. */
    private void followProgress(List<String> lines) {
        if (!"progress".equals(Diablo2Installs.parseHelperProgress(lines))) return;
        for (String line : lines) {
            String[] fields = line.trim().split(" ");
            if (fields.length >= 3 && fields[1].equals("progress")) {
                try {
                    tracker.setStagePercent(Integer.parseInt(fields[2]));
                } catch (NumberFormatException ignored) {
                    // a progress line without a number moves nothing
                }
            }
        }
        showProgress();
    }

    private static List<String> readLines(File log) {
        try {
            return log.isFile() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private boolean hasProductFiles(Diablo2Installs.Product product) {
        return product == Diablo2Installs.Product.CLASSIC
                ? new File(installDir, "Game.exe").isFile() && new File(installDir, "d2data.mpq").isFile()
                : new File(installDir, "d2exp.mpq").isFile();
    }

    private void onInstallerEnded(Diablo2Installs.Product product, DecisionRules.InstallOutcome outcome, String error) {
        switch (outcome) {
            case OK:
                if (product == Diablo2Installs.Product.CLASSIC) {
                    runInstaller(Diablo2Installs.Product.LOD);
                } else {
                    wipeKeys();
                    new Thread(this::finishInstall, "install-finish").start();
                }
                return;
            case WRONG_KEY:
                keyProduct = product;
                wipeKeys();
                statusView.setText(R.string.install_wrong_key);
                showKeyEntry();
                return;
            case NO_START:
                statusView.setText(getString(R.string.install_no_start, error));
                break;
            case NO_SPACE:
                statusView.setText(R.string.install_transfer_no_space);
                break;
            case UNKNOWN_DIALOG:
                statusView.setText(getString(R.string.install_unknown_dialog, error));
                break;
            default:
                statusView.setText(getString(R.string.install_installer_failed, error));
                break;
        }
        wipeKeys();
    }

    /** Markers, the 1.13d patch when the folder needs it, the folder check, then the hand-back. */
    void finishInstall() {
        try {
            Diablo2Installs.markInstalled(installDir, language);
            GameInstallValidator.ValidationResult check = GameDirs.checkGameDir(this, installDir);
            DecisionRules.CheckOutcome outcome = DecisionRules.toCheckOutcome(isUsable(check),
                    check.status == GameInstallValidator.ValidationStatus.WRONG_VERSION, false);
            if (outcome == DecisionRules.CheckOutcome.REPATCH) {
                tracker.setStage(ProgressTracker.Stage.PATCH);
                showProgress();
                showStatus(getString(R.string.install_patching));
                File patch = new File(new File(Diablo2Installs.getD2Dir(root), "Installer"), ChecksumDownloader.PATCH_NAME);
                ChecksumDownloader.downloadPatch(patch, getSharedPreferences("d2launch", MODE_PRIVATE)
                        .getString(KEY_PATCH_URL, ChecksumDownloader.PATCH_URL));
                File log = RuntimeInstaller.getLogFile(this, "patch-helper.log");
                runHelped(patch, log, null);
                if (DecisionRules.toPatchOutcome(!readLines(log).isEmpty(), patch.isFile())
                        == DecisionRules.PatchOutcome.PATCH_FAILED) {
                    showStatus(getString(R.string.install_check_failed, check.detail));
                    return;
                }
                tracker.setStage(ProgressTracker.Stage.CHECK);
                showProgress();
                check = GameDirs.checkGameDir(this, installDir);
                outcome = isUsable(check) ? DecisionRules.CheckOutcome.DONE : DecisionRules.CheckOutcome.CHECK_FAILED;
            }
            if (outcome != DecisionRules.CheckOutcome.DONE) {
                showStatus(getString(R.string.install_check_failed, GameDirs.describeStatus(this, check)));
                return;
            }
            tracker.setStage(ProgressTracker.Stage.CHECK);
            tracker.setStagePercent(100);
            showProgress();
            Diablo2Installs.markPassed(installDir);
            GameDirs.selectGameDir(this, installDir);
        } catch (IOException e) {
            showStatus(getString(R.string.install_failed, e.getMessage()));
            return;
        }
        handler.post(() -> {
            statusView.setText(getString(R.string.install_done, installDir.getPath()));
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_INSTALL_DIR, installDir.getAbsolutePath()));
            closeButton.setVisibility(View.VISIBLE);
        });
    }

    private static boolean isUsable(GameInstallValidator.ValidationResult check) {
        return check.status == GameInstallValidator.ValidationStatus.OK
                || check.status == GameInstallValidator.ValidationStatus.MODIFIED;
    }
}
