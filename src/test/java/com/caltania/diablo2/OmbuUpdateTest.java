package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import standin.FolderHttpServer;
import standin.OmbuServerFolder;

/** The signed version record is read from the (stand-in) server and refused: the app holds no key of its maker. */
@RunWith(RobolectricTestRunner.class)
public class OmbuUpdateTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void versionRecordIsRefusedWithoutTheMakersKey() throws Exception {
        File served = temp.newFolder("servidor");
        OmbuServerFolder.make(served);
        File android = new File(served, "android");
        byte[] record = Files.readAllBytes(new File(android, "version.json").toPath());
        // Signed again with a key this test knows, so the record itself is shown to be well formed.
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(record);
        String firma = Base64.getEncoder().encodeToString(signer.sign());
        Files.write(new File(android, "version.json.firma").toPath(), firma.getBytes("UTF-8"));
        byte[] encoded = pair.getPublic().getEncoded();
        byte[] signerKey = Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);

        ReleaseInfo withSignerKey = ReleaseInfo.parse(record, firma, signerKey);
        assertEquals("0.2.17", withSignerKey.version);
        assertTrue(withSignerKey.hasFlag(37));

        try (FolderHttpServer server = new FolderHttpServer(served, 0)) {
            System.setProperty("ombu.servidor", server.getBaseUrl() + "/");
            assertNull(UpdateHelper.readVersionInfo(context));
        } finally {
            System.clearProperty("ombu.servidor");
        }
        // Nothing of the refused record was remembered.
        assertEquals("", context.getSharedPreferences("ombu_actualizacion", Context.MODE_PRIVATE)
                .getString("serie", ""));
    }

    @Test(expected = ReleaseInfo.ReleaseException.class)
    public void aChangedRecordFailsItsSignature() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] record = "{\"version\":\"1\"}".getBytes("UTF-8");
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(record);
        String firma = Base64.getEncoder().encodeToString(signer.sign());
        byte[] encoded = pair.getPublic().getEncoded();
        record[2] = 'V';
        ReleaseInfo.parse(record, firma, Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
    }
}
