package com.caltania.diablo2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import app.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Piezas del instalador. Las que devuelven un string dan "" si salió bien y,
 * si no, el motivo para mostrar.
 */
abstract class UpdateHelper {
    /** Pantalla del sistema donde tildar "Permitir desde esta fuente". */
    static boolean openUnknownSourcesSettings(Activity activity) {
        // Any RuntimeException from startActivity, such as no activity handling this settings
        // action, is reported as false instead of crashing the caller.
        try {
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /** Dónde queda el APK bajado. */
    static File getUpdateFile(Context context, ReleaseInfo version) {
        // Download, install and the copy to Downloads all use this one path, so the file name
        // comes only from version.fileName.
        return new File(new File(context.getFilesDir(), "actualizacion"), version.fileName);
    }

    /**
     * Baja la versión nueva y se asegura de que esté íntegra. "" si quedó
     * lista para instalar; si no, el motivo.
     */
    static String downloadUpdate(Context context, ReleaseInfo version,
                                 OmbuServerUpdater.ProgressListener progress) {
        File apk = getUpdateFile(context, version);
        apk.getParentFile().mkdirs();
        // Keeps only files whose name starts with version.fileName. Everything else in the folder
        // is removed before the download starts.
        deleteOldUpdates(context, version); // las versiones viejas no sirven más
        String label = "Bajando la versión " + version.version;

        // Un archivo que no coincide en tamaño o hash se descarta antes de usarlo.
        try {
            if (apk.isFile() && (apk.length() != version.size
                    || !version.sha256.equals(ChecksumDownloader.sha256Hex(apk)))) {
                apk.delete();
            }
        } catch (IOException ignored) {
            apk.delete();
        }

        // This is still true after the check above if the file was missing or was just deleted.
        if (!apk.isFile()) {
            String failure = OmbuServerUpdater.downloadFile(
                    AppIntegrity.getPrimaryEnvPath() + "android/" + version.fileName,
                    apk, version.size, version.sha256, label, progress);
            if (!failure.isEmpty())
                return failure.replace("JUGAR", "el botón");
        }
        // El APK tiene que ser de este paquete y de la versión anunciada.
        PackageInfo uploaded = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (uploaded == null
                || !context.getPackageName().equals(uploaded.packageName)
                || uploaded.versionCode != version.versionCode) {
            apk.delete();
            return "La actualización llegó mal\nProbá de nuevo más tarde.";
        }
        return "";
    }

    static boolean canRequestInstalls(Context context) {
        try {
            return context.getPackageManager().canRequestPackageInstalls();
        } catch (RuntimeException error) {
            return true; // si no se puede consultar, se asume que sí
        }
    }

    /** El hash de la primera firma de esta app; "" si no se pudo leer. */
    static String getSignatureHash(Context context) {
        try {
            @SuppressWarnings("deprecation")
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) return "";
            return ReleaseInfo.signatureHash(signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException | RuntimeException error) {
            return "";
        }
    }

    /**
     * La versión publicada, verificada con su firma. null si no hay aviso o si
     * algo falló (sin red, firma mala, serie vieja).
     */
    static ReleaseInfo readVersionInfo(Context context) {
        // Both the record and its signature come from the same base path. Any network, parse or
        // signature failure lands in the catch and gives null.
        try {
            ReleaseInfo record = ReleaseInfo.parse(
                    fetchBytes(AppIntegrity.getPrimaryEnvPath() + "android/version.json"),
                    new String(fetchBytes(AppIntegrity.getPrimaryEnvPath() + "android/version.json.firma"), "UTF-8"),
                    ReleaseInfo.PUBLIC_KEY);
            SharedPreferences memory = context.getSharedPreferences("ombu_actualizacion", Context.MODE_PRIVATE);
            String known = memory.getString("serie", "");
            // Series are compared as text. The first time, known is "", so any series passes. Once
            // a series is stored, a record with a lower series is refused.
            if (record.series.compareTo(known) < 0) return null; // serie más vieja que la ya vista
            // The preference is written only when the series changes.
            if (!record.series.equals(known))
                memory.edit().putString("serie", record.series).apply();
            if (record.hasFlag(37))
                return record;
            // With no flag 37 there is no update to offer, so every downloaded update file is
            // removed (keep is null).
            deleteOldUpdates(context, null);
            return null;
        } catch (IOException | ReleaseInfo.ReleaseException | RuntimeException error) {
            return null;
        }
    }

    /** Adónde se copia el APK: la carpeta pública de Descargas. */
    static File getDownloadsFile(ReleaseInfo version) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "OmbuServer/" + version.fileName);
    }

    /**
     * Copia el APK ya bajado a Descargas/OmbuServer para instalarlo a mano
     * y verifica el tamaño de la copia. "" o motivo.
     */
    static String saveToDownloads(Context context, ReleaseInfo version) {
        File copy = getDownloadsFile(version);
        copy.getParentFile().mkdirs();
        // Only the size of the copy is checked, not its hash.
        if (!FileUtils.copy(getUpdateFile(context, version), copy)
                || copy.length() != version.size)
            return "No se pudo guardar en Descargas\nRevisá el permiso de almacenamiento y el espacio libre.";
        return "";
    }

    /**
     * Abre la pantalla desde donde el propio sistema desinstala esta app.
     * Devuelve si pudo abrirse.
     */
    static boolean openAppUninstallSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_DELETE,
                    Uri.parse("package:" + activity.getPackageName())));
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /** Le entrega el APK al instalador de Android. "" o motivo. */
    static String installUpdate(Activity activity, ReleaseInfo version) {
        // The hash is checked again here because the file may have changed or been removed since
        // downloadUpdate checked it.
        File apk = getUpdateFile(activity, version);
        try {
            if (!apk.isFile() || apk.length() != version.size
                    || !version.sha256.equals(ChecksumDownloader.sha256Hex(apk)))
                return "Falta bajar la actualización\nTocá ACTUALIZAR de nuevo.";
            // The authority must match the one declared for the FileProvider, or getUriForFile
            // throws and the catch returns the message.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".FileProvider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the system installer open the content URI. Without it, the
            // installer cannot read the file.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
            return "";
        } catch (IOException | RuntimeException error) {
            return "No se pudo abrir el instalador de Android\n" + error.getMessage();
        }
    }

    /**
     * A null keep deletes every file in the folder. Subfolders are skipped whenever delete fails
     * on a non-empty directory.
     */
    static void deleteOldUpdates(Context context, ReleaseInfo keep) {
        File[] files = new File(context.getFilesDir(), "actualizacion").listFiles();
        if (files == null) return;
        for (File file : files)
            if (keep == null || !file.getName().startsWith(keep.fileName))
                file.delete(); // todo lo que no sea de la versión que se conserva
    }

    /** Baja un archivo chico: más de 64 KiB se rechaza. */
    private static byte[] fetchBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each timeout is 8 s: one for connecting, one for each read.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "OmbuServer-Android");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("el servidor contestó " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The size check runs after each write, so up to 64 KiB plus one buffer (8191
                // bytes) is held before the throw. Exactly 65536 bytes is accepted.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    if (out.size() > 64 * 1024)
                        throw new IOException("respuesta demasiado grande");
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on every path, including a non-200 response and the size error.
            connection.disconnect();
        }
    }
}
