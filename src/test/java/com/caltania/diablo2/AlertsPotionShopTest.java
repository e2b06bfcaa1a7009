package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.ModLink;

/**
 * The potion purchase at the merchant as the game screen drives it (AlertController): the mod
 * reports the shop open with two empty healing slots in the belt and a short stock; the screen
 * orders the missing potions, and the mod's answer to that order is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AlertsPotionShopTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Polls up to 30 s with the main looper's clock running (GameTestSetup.run). */
    private static void run(BooleanSupplier until) throws InterruptedException {
        GameTestSetup.run(until, 30_000);
    }

    /**
     * An inventory report body (from byte 8): flag F and a fillable belt of {@code rows} rows, the
     * potion stock, an empty 10x4 grid, no items, then the order record and its flag byte.
     */
    static byte[] inventory(int flags, int rows, int heal, int mana, long orderId, int status, int reason,
                            int count, int manaCount) {
        ByteBuffer b = ByteBuffer.allocate(3 + 6 + 4 + 5 + 1 + 10).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) flags).put((byte) 30).put((byte) rows);
        b.put((byte) 0).put((byte) heal).put((byte) 0).put((byte) mana).put((byte) 0).put((byte) 0);
        b.put((byte) 0xFF).put((byte) 0).put((byte) 0xFF).put((byte) 0);
        b.put(new byte[5]).put((byte) 0);
        b.putInt((int) orderId).put((byte) 16).put((byte) status).put((byte) reason).put((byte) count)
                .put((byte) manaCount).put((byte) 1);
        return b.array();
    }

    /** A state record body (from byte 8) in town with the given panel mask and belt codes. */
    static byte[] state(long panels, int[] belt) {
        ByteBuffer b = ByteBuffer.allocate(105 + 6).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 1).put((byte) (0x01 | 0x80)).put((byte) 0).putLong(panels);
        b.position(49 - 8);
        for (int code : belt) b.put((byte) code);
        return b.array();
    }

    @Test
    public void openShopBuysTheMissingPotionsAndShowsTheAnswer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameScreen screen = new GameScreen(activity, null, null, () -> { });
        screen.loadGame(tmp.newFolder("game"), tmp.newFolder("save"), true);
        File orders = new File(tmp.getRoot(), "orders.txt");
        ModLink mod = new ModLink(screen.getCharacter().getPort(), orders, tmp.newFolder("modsave"));
        mod.startReceiving();
        // Belt: column 0 healing in rows 0-1 (rows 2-3 empty), column 1 mana full; 1 healing and
        // 3 mana potions in the inventory; the reserves are 5 each. The shop is open (bit 12).
        int[] belt = {1, 2, 0, 0, 1, 2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0};
        File scenario = new File(tmp.getRoot(), "scenario.txt");
        Files.write(scenario.toPath(), ("figure Abc 9\nreport 4 " + GameTestSetup.hex(inventory(0x20 | 0x02, 4, 1, 3, 0, 0, 0, 0, 0))
                + "\nreport 1 " + GameTestSetup.hex(state(1L << 12, belt)) + "\n").getBytes(StandardCharsets.UTF_8));
        mod.play(scenario);

        // Order 41: request id, then 6 healing (2 for the belt), 2 mana, 2 belt healing, 0 belt mana.
        String[] order = new String[1];
        run(() -> {
            try {
                List<String> lines = orders.exists() ? Files.readAllLines(orders.toPath()) : List.of();
                for (String l : lines) if (l.startsWith("41 ")) order[0] = l.substring(3);
            } catch (java.io.IOException e) {
                return false;
            }
            return order[0] != null;
        });
        assertEquals("06020200", order[0].substring(24, 32));
        long token = Long.reverseBytes(Long.parseUnsignedLong(order[0].substring(16, 24) + "00000000", 16));
        assertTrue(token != 0);

        // The mod's answer: finished, gold limit reached, 5 healing and 1 mana bought.
        mod.send(4, inventory(0x20 | 0x02, 4, 4, 4, token, 2, 1, 5, 1));
        run(() -> "Tränke gekauft: 5 Heil, 1 Mana – Gold-Limit erreicht"
                .equals(ReflectionHelpers.getField(screen, "message")));
        screen.shutdown();
    }

}
