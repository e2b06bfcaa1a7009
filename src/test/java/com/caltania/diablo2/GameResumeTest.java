package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.caltania.diablo2.GameTestSetup.await;
import static com.caltania.diablo2.GameTestSetup.hex;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ModLink;

/**
 * Resume at the saved place: a save in one run remembers the place the mod reports, and the next
 * run of the same character sends that place back to the mod and shows the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class GameResumeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> shown = new ArrayList<>();
    private int refused;
    private final Context context = RuntimeEnvironment.getApplication();

    private ResumeManager2 manager(GameSession session, File saveDir) {
        ResumeManager2 m = new ResumeManager2(context, session, new ResumeManager2.ResumeHost() {
            @Override public String getText(int resId, Object... args) { return context.getString(resId, args); }
            @Override public boolean isInGame() { return false; }
            @Override public boolean isPaused() { return false; }
            @Override public void showMessage(String msg, long durationMs) { shown.add(msg); }
            @Override public void onWayOutRefused() { refused++; }
            @Override public void saveNow() { }
        });
        // as the game screen keys it: by the game folder, whose save folder holds the .d2s
        m.setSaveRoot(saveDir.getParentFile());
        return m;
    }

    /** A resume record with the offer part: level 3 at 5100,4800, difficulty 1, all caps, direct start. */
    private static byte[] resumeBody(int state) {
        ByteBuffer b = ByteBuffer.allocate(125).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 124);
        b.position(75);
        b.putShort((short) 3).putShort((short) 5100).putShort((short) 4800).putInt(0x1234ABCD)
                .putShort((short) 5000).putShort((short) 4700).putShort((short) 40).putShort((short) 30)
                .put((byte) 1).put((byte) 7).put((byte) state).put((byte) 0).put((byte) 0);
        b.position(121);
        b.put((byte) 1);
        return b.array();
    }

    /** A state record: area 3, in a level of size 12, single player. */
    private static byte[] stateBody() {
        ByteBuffer b = ByteBuffer.allocate(105 + 24 + 6).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 3).put((byte) (0x20 | 0x80)).put((byte) 0);
        b.position(105);
        b.putFloat(5100f).putFloat(4800f).putShort((short) 12);
        return b.array();
    }

    private GameSession startRun(File saveDir, File record, String scenario) throws Exception {
        GameSession session = new GameSession();
        session.start();
        ModLink mod = new ModLink(session.getPort(), record, saveDir);
        mod.startReceiving();
        File f = new File(tmp.getRoot(), "scenario.txt");
        Files.write(f.toPath(), scenario.getBytes(StandardCharsets.UTF_8));
        mod.play(f);
        await(() -> session.getGameState() != null && session.getResumeInfo() != null && session.getCharName() != null);
        return session;
    }

    @Test
    public void placeRememberedWithTheSaveIsSentOnTheNextStart() throws Exception {
        context.getSharedPreferences("d2launch", 0).edit().putBoolean("resume", true).commit();
        File saveDir = tmp.newFolder("save");
        String inGame = "start 2 0 0\nfigure Abc 9\nreport 1 " + hex(stateBody()) + "\n";

        // First run: in the level, the player saves.
        File record1 = new File(tmp.getRoot(), "run1.txt");
        GameSession run1 = startRun(saveDir, record1, inGame + "report 6 " + hex(resumeBody(0)) + "\n");
        ResumeManager2 first = manager(run1, saveDir);
        first.update(run1.getGameState(), 10_000);
        first.saveNow(10_100);
        assertTrue(run1.requestSave());
        File save = new File(saveDir, "Abc.d2s");
        await(save::isFile);
        first.update(run1.getGameState(), 10_500);
        run1.close();
        // The launcher's start page finds the place under the game folder.
        assertTrue(SaveResolver.hasResumeSave(context, tmp.getRoot(), "Abc", 1));

        // Next run of the same character: the place goes back to the mod.
        File record2 = new File(tmp.getRoot(), "run2.txt");
        GameSession run2 = startRun(saveDir, record2, inGame + "report 6 " + hex(resumeBody(0)) + "\n");
        ResumeManager2 next = manager(run2, saveDir);
        next.update(run2.getGameState(), 20_000);
        assertEquals(1, ResumeManager2.getResult());
        await(() -> GameTestSetup.lines(record2).stream().anyMatch(l -> l.startsWith("23 ")));
        String place = Files.readAllLines(record2.toPath()).stream().filter(l -> l.startsWith("23 ")).findFirst().get();
        // level 3, x 5100, y 4800, seed 0x1234ABCD, room 5000,4700 40x30, difficulty 1
        assertEquals("23 4432414301170000" + "0300ec13c012cdab3412" + "88135c1228001e00" + "01", place);

        // The mod reports the arrival: the outcome is shown once.
        ModLink reply = new ModLink(run2.getPort(), new File(tmp.getRoot(), "reply.txt"), saveDir);
        reply.send(6, resumeBody(2));
        await(() -> run2.getResumeInfo().state == 2);
        next.update(run2.getGameState(), 20_600);
        next.update(run2.getGameState(), 20_700);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith(context.getString(R.string.resume_done, "")));
        // The way-out prompt starts unrefused; the host hears of a refusal when the mod reports one (exit 4).
        assertEquals(0, refused);
        byte[] refusal = resumeBody(2);
        refusal[124] = 4;
        reply.send(6, refusal);
        await(() -> run2.getResumeInfo().exit == 4);
        next.update(run2.getGameState(), 20_800);
        assertEquals(1, refused);
        run2.close();
    }
}
