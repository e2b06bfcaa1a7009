package com.caltania.diablo2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

/**
 * La versión publicada de la app (android/version.json), firmada con Ed25519 en
 * android/version.json.firma. Solo se usa si la firma es del autor.
 */
final class ReleaseInfo {
    /**
     * Clave pública Ed25519 del autor. No está en el código: sin ella ningún registro se verifica y
     * parse siempre lo rechaza.
     */
    static final byte[] PUBLIC_KEY = null;

    String version;
    int versionCode;
    String fileName;
    long size;
    String sha256;
    String series;
    /** El texto de la firma tal como llegó. */
    String signature;
    private int[] flags;
    private String certificate;
    private String notes;

    static final class ReleaseException extends Exception {
        ReleaseException(String message) {
            super(message);
        }
    }

    boolean hasFlag(int flag) {
        for (int value : flags)
            if (value == flag) return true;
        return false;
    }

    /** true si el APK publicado está firmado con el certificado de hash certHash. */
    boolean matchesSignature(String certHash) {
        return certificate.equalsIgnoreCase(certHash);
    }

    String releaseNotes() {
        return notes;
    }

    /** SHA-256 (hex) de un certificado de firma. */
    static String signatureHash(byte[] cert) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(cert))
                hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Verifica la firma (64 bytes en base64 o hex) sobre los bytes exactos de json con key y
     * después lee el registro.
     */
    static ReleaseInfo parse(byte[] json, String signatureText, byte[] key) throws ReleaseException {
        String text = signatureText.trim();
        byte[] signatureBytes;
        try {
            signatureBytes = text.matches("[0-9a-fA-F]{128}") ? hexBytes(text) : Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new ReleaseException("firma ilegible");
        }
        if (!Ed25519Verifier.verify(key, json, signatureBytes))
            throw new ReleaseException("la firma no es del autor");
        try {
            JSONObject object = new JSONObject(new String(json, StandardCharsets.UTF_8));
            ReleaseInfo info = new ReleaseInfo();
            info.version = object.getString("version");
            info.versionCode = object.getInt("versionCode");
            info.fileName = object.getString("fileName");
            info.size = object.getLong("size");
            info.sha256 = object.getString("sha256").toLowerCase(Locale.ROOT);
            info.series = object.getString("series");
            info.certificate = object.optString("certificate", "");
            info.notes = object.optString("notes", "");
            JSONArray flagArray = object.optJSONArray("flags");
            info.flags = new int[flagArray == null ? 0 : flagArray.length()];
            for (int i = 0; i < info.flags.length; i++) info.flags[i] = flagArray.getInt(i);
            info.signature = text;
            return info;
        } catch (JSONException e) {
            throw new ReleaseException("registro ilegible: " + e.getMessage());
        }
    }

    private static byte[] hexBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return out;
    }
}
