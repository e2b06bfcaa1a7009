package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import app.assist.SaveState;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules of the potion purchase (AlertController): when it may order, what an empty plan
 * says, one order at a time until its answer, and an order left without answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AlertsRulesTest {
    private static final int[] BELT = {1, 2, 0, 0, 1, 2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0};
    private static final int FLAG_F = 0x20 | 0x02;

    private Context context;
    private GameSession session;
    private AutoPickup pickup;
    private AlertController alerts;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        session = new GameSession();
        pickup = new AutoPickup();
        alerts = new AlertController(context, session, pickup);
        byte[] figure = new byte[56];
        System.arraycopy("Abc".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, figure, 14 - 8, 3);
        report(GameSession.REPORT_FIGURE, figure);
    }

    @After
    public void tearDown() {
        session.close();
    }

    private void report(int type, byte[] body) {
        byte[] d = new byte[8 + body.length];
        d[0] = 'D'; d[1] = '2'; d[2] = 'A'; d[3] = 'M'; d[4] = 1; d[5] = (byte) type;
        System.arraycopy(body, 0, d, 8, body.length);
        session.handleReport(d, d.length, SystemClock.uptimeMillis());
    }

    /** The mod reports the inventory and the shop open with the given belt; the belt's columns are seen. */
    private BlobHeader shopOpen(byte[] inventory, int[] belt) {
        report(GameSession.REPORT_INVENTORY, inventory);
        report(BlobHeader.TYPE, AlertsPotionShopTest.state(1L << 12, belt));
        pickup.autoUseBelt(session.getGameState(), session.getInventory(), SystemClock.uptimeMillis());
        return session.getGameState();
    }

    private long orderId() {
        return ((Planner) ReflectionHelpers.getField(alerts, "throttle")).currentId();
    }

    @Test
    public void ordersOnlyAtAnOpenShopWithFlagFAndTheSettingOn() {
        BlobHeader shop = shopOpen(AlertsPotionShopTest.inventory(FLAG_F, 4, 1, 3, 0, 0, 0, 0, 0), BELT);
        assertTrue(alerts.isEligible(shop));
        assertFalse(alerts.isEligible(BlobHeader.parse(withHeader(AlertsPotionShopTest.state(1L << 25, BELT)), 119)));
        context.getSharedPreferences("d2launch", 0).edit().putBoolean("potionShop", false).commit();
        assertFalse(alerts.isEligible(shop));
        assertNull(alerts.submitSample(shop));
        assertEquals(0L, orderId());
        context.getSharedPreferences("d2launch", 0).edit().putBoolean("potionShop", true).commit();
        // without flag F neither the shop purchase nor the town trip's order is made
        report(GameSession.REPORT_INVENTORY, AlertsPotionShopTest.inventory(0x02, 4, 1, 3, 0, 0, 0, 0, 0));
        assertFalse(alerts.isEligible(shop));
        SaveState save = new SaveState();
        save.beltSlots = BELT;
        save.beltRows = 4;
        assertNull(alerts.createRecord(save));
    }

    private static byte[] withHeader(byte[] body) {
        byte[] d = new byte[8 + body.length];
        d[0] = 'D'; d[1] = '2'; d[2] = 'A'; d[3] = 'M'; d[4] = 1; d[5] = (byte) BlobHeader.TYPE;
        System.arraycopy(body, 0, d, 8, body.length);
        return d;
    }

    @Test
    public void anEmptyPlanSaysWhyAndOrdersNothing() {
        int[] full = {1, 2, 0, 0, 1, 2, 0, 0, 1, 2, 0, 0, 1, 2, 0, 0};
        BlobHeader shop = shopOpen(AlertsPotionShopTest.inventory(FLAG_F, 4, 5, 5, 0, 0, 0, 0, 0), full);
        assertEquals("Tränke: nichts zu kaufen – Vorrat voll", alerts.submitSample(shop));
        assertEquals(0L, orderId());
        // short of potions, but all 40 cells taken (the grid bits start as the experience bytes)
        byte[] crammed = AlertsPotionShopTest.inventory(FLAG_F, 4, 1, 3, 0, 0, 0, 0, 0);
        for (int i = 13; i < 18; i++) crammed[i] = (byte) 0xFF;
        shop = shopOpen(crammed, full);
        assertEquals("Tränke: nichts zu kaufen – nicht alles passt ins Inventar", alerts.submitSample(shop));
        assertEquals(0L, orderId());
    }

    @Test
    public void oneOrderAtATimeUntilItsAnswerComes() {
        BlobHeader shop = shopOpen(AlertsPotionShopTest.inventory(FLAG_F, 4, 1, 3, 0, 0, 0, 0, 0), BELT);
        assertNull(alerts.submitSample(shop));
        long id = orderId();
        assertTrue(id > 0 && id <= 0xFFFFFFFFL);
        assertFalse(alerts.isEligible(shop));
        // another order's answer, and this order's while it is not finished, are no answer
        report(GameSession.REPORT_INVENTORY, AlertsPotionShopTest.inventory(FLAG_F, 4, 1, 3, id + 1, 2, 0, 6, 2));
        assertNull(alerts.pollMessage());
        report(GameSession.REPORT_INVENTORY, AlertsPotionShopTest.inventory(FLAG_F, 4, 1, 3, id, 1, 0, 0, 0));
        assertNull(alerts.pollMessage());
        assertFalse(alerts.isEligible(shop));
        // finished, the shop closed on it: 2 healing bought
        report(GameSession.REPORT_INVENTORY, AlertsPotionShopTest.inventory(FLAG_F, 4, 1, 3, id, 2, 4, 2, 0));
        assertEquals("Tränke gekauft: 2 Heil, 0 Mana – Laden zu", alerts.pollMessage());
        assertNull(alerts.pollMessage());
        assertTrue(alerts.isEligible(shop));
        // a cut plan carries its status into the answer; reason 0 adds nothing
        byte[] tight = AlertsPotionShopTest.inventory(FLAG_F, 4, 1, 3, id, 2, 4, 2, 0);
        for (int i = 13; i < 17; i++) tight[i] = (byte) 0xFF;
        tight[17] = 0x0F; // 4 cells left for 6 wanted
        report(GameSession.REPORT_INVENTORY, tight);
        assertNull(alerts.submitSample(shop));
        long next = orderId();
        assertTrue(next != id);
        report(GameSession.REPORT_INVENTORY, AlertsPotionShopTest.inventory(FLAG_F, 4, 1, 3, next, 2, 0, 4, 2));
        assertEquals("Tränke gekauft: 4 Heil, 2 Mana – nicht alles passt ins Inventar", alerts.pollMessage());
    }

    @Test
    public void anUnansweredOrderLapsesOnce() {
        BlobHeader shop = shopOpen(AlertsPotionShopTest.inventory(FLAG_F, 4, 1, 3, 0, 0, 0, 0, 0), BELT);
        assertNull(alerts.submitSample(shop));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Planner.ANSWER_MS - 1000));
        assertNull(alerts.pollMessage());
        assertFalse(alerts.isEligible(shop));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("Tränkekauf: keine Antwort vom Händler", alerts.pollMessage());
        assertNull(alerts.pollMessage());
        assertTrue(alerts.isEligible(shop));
    }
}
