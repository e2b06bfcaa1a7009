package com.caltania.diablo2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.caltania.core.EnvBridge;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Verificación de la firma del APK y de los archivos instalados (vía EnvBridge).
 */
abstract class AppIntegrity {
    /** SHA-256 (hex) de los certificados de firma aceptados. */
    private static final String[] EXPECTED_HASHES = {
        "256675c43cf5953f69f855fae03ccc56de06f036b7cc44e7841c214622d5ed67",
    };

    /** Base de las direcciones de descarga (valor 0 de EnvBridge). */
    static String getPrimaryEnvPath() {
        return readEnvBridge(0);
    }

    /** Valor 1 de EnvBridge. */
    static String getSecondaryEnvPath() {
        return readEnvBridge(1);
    }

    private static boolean isExpectedHash(String hash) {
        for (String expected : EXPECTED_HASHES)
            if (expected.equals(hash)) return true;
        return false;
    }

    private static String readEnvBridge(int index) {
        // Any Throwable, including a failure to load or link, gives "". Callers then build a URL
        // that starts with "android/".
        try {
            return EnvBridge.a(index);
        } catch (Throwable error) {
            return "";
        }
    }

    /**
     * "" si la firma y los archivos están bien; si no, el mensaje para el
     * usuario. Los códigos negativos de la verificación nativa solo se registran.
     */
    static String verifyIntegrity(Context context) {
        if (!hasValidSignature(context))
            return "Esta copia de OmbuServer fue modificada\nBajá la app oficial desde descargas.example.\n(código 1)";
        // 99 stays if the call throws. Since 99 is not below 30, the user gets the "files not
        // published" message.
        int code = 99;
        try {
            code = EnvBridge.b(OmbuServerUpdater.getServerDirectory(context).getAbsolutePath());
        } catch (Throwable ignored) { }
        if (code == 0) return "";
        if (code < 0) {
            Log.w("OmbuCandado", "verificacion nativa: " + -code + " (debug: se sigue)");
            return "";
        }
        // Codes from 1 to 29 give the modified-copy message; 30 and above give the files message.
        if (code < 30)
            return "Esta copia de OmbuServer fue modificada\nBajá la app oficial desde descargas.example.\n(código "
                    + code + ")";
        return "Los archivos de OmbuServer no son los publicados\nTocá JUGAR de nuevo para bajarlos otra vez. (código "
                + code + ")";
    }

    /** true si hay firmas y todas están en EXPECTED_HASHES. */
    static boolean hasValidSignature(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            android.content.pm.Signature[] signatures;
            // From API 28 (P) on, signingInfo is used; below that, the deprecated GET_SIGNATURES
            // is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) return false;
                // With several signers, every current signer must be in the list.
                if (info.signingInfo.hasMultipleSigners()) {
                    signatures = info.signingInfo.getApkContentsSigners();
                } else {
                    // un solo firmante: el último certificado del historial
                    signatures = info.signingInfo.getSigningCertificateHistory();
                    signatures = signatures == null || signatures.length == 0 ? null : new android.content.pm.Signature[]{signatures[signatures.length - 1]};
                }
            } else {
                signatures = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            return signatures != null && signatures.length != 0
                    && Arrays.stream(signatures).allMatch(signature -> isExpectedHash(sha256Hex(signature.toByteArray())));
        } catch (Exception e) {
            return false;
        }
    }

    private static String sha256Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            // Lowercase, two digits per byte, 64 characters. That matches the form of
            // EXPECTED_HASHES.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
