package app.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;


import app.events.ErrorEvent;

import com.caltania.diablo2.GameTestSetup;
import com.caltania.guest.X11Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * The request decoder's error paths: a request that breaks the protocol gets the X error with its
 * code, bad value, opcode and sequence number, and the connection goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class XserverRequestErrorsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private GameTestSetup.XServer server;
    private ContainerEngine engine;
    private String socket;
    private X11Client client;

    @Before
    public void connect() throws Exception {
        server = new GameTestSetup.XServer(temp.newFolder("rootfs"), 800, 600);
        engine = server.engine;
        socket = server.socket.getPath();
        client = X11Client.connect(socket);
    }

    @After
    public void close() throws Exception {
        client.close();
        server.components.stopAll();
    }

    private X11Client.Message answer(int seq) throws Exception {
        X11Client.Message message = client.awaitAnswer(seq, 10_000);
        assertNotNull("no answer to request " + seq, message);
        return message;
    }

    private void assertError(int code, int value, int major, X11Client.Message message) {
        assertEquals(message.toString(), X11Client.ERROR, message.type());
        assertEquals(message.toString(), code, message.detail());
        assertEquals(message.toString(), value, message.int32(4));
        assertEquals(message.toString(), major, message.errorMajor());
    }

    /** The connection still works: InternAtom answers with a reply to the right request. */
    private void assertStillServed() throws Exception {
        assertEquals(39, client.internAtom("WM_NAME", true));
    }

    @Test
    public void unknownResourcesAndForeignIdsAreRefused() throws Exception {
        int window = client.createWindow(client.root, 0, 0, 50, 50, 0);
        // a parent that does not exist
        int seq = client.request(1, 24, X11Client.body(28).putInt(client.newId()).putInt(0x7777)
                .putShort((short) 0).putShort((short) 0).putShort((short) 10).putShort((short) 10)
                .putShort((short) 0).putShort((short) 1).putInt(0).putInt(0).array());
        assertError(ErrorEvent.BAD_WINDOW, 0x7777, 1, answer(seq));
        // an id from outside the client's range, then one already taken
        seq = client.request(1, 24, X11Client.body(28).putInt(0x100).putInt(client.root)
                .putShort((short) 0).putShort((short) 0).putShort((short) 10).putShort((short) 10)
                .putShort((short) 0).putShort((short) 1).putInt(0).putInt(0).array());
        assertError(ErrorEvent.BAD_ID_CHOICE, 0x100, 1, answer(seq));
        seq = client.request(1, 24, X11Client.body(28).putInt(window).putInt(client.root)
                .putShort((short) 0).putShort((short) 0).putShort((short) 10).putShort((short) 10)
                .putShort((short) 0).putShort((short) 1).putInt(0).putInt(0).array());
        assertError(ErrorEvent.BAD_ID_CHOICE, window, 1, answer(seq));
        assertStillServed();
    }

    @Test
    public void badValuesFormatsAndLengthsAreRefused() throws Exception {
        int window = client.createWindow(client.root, 0, 0, 50, 50, 0);
        int gc = client.createGC(window);
        // a property format other than 8, 16 or 32
        int seq = client.request(18, 0, X11Client.body(24).putInt(window).putInt(39).putInt(31)
                .put((byte) 7).put(new byte[3]).putInt(4).put(new byte[4]).array());
        assertError(ErrorEvent.BAD_VALUE, 7, 18, answer(seq));
        assertEquals("", engine.windowTracker.get(window).getTitle());
        // an image in XYPixmap format
        seq = client.request(72, 1, X11Client.body(24).putInt(window).putInt(gc).putShort((short) 1)
                .putShort((short) 1).putInt(0).put((byte) 0).put((byte) 24).putShort((short) 0).putInt(0).array());
        assertError(ErrorEvent.BAD_MATCH, 0, 72, answer(seq));
        // an image with fewer pixels than its size says
        seq = client.request(72, 2, X11Client.body(24).putInt(window).putInt(gc).putShort((short) 4)
                .putShort((short) 4).putInt(0).put((byte) 0).put((byte) 24).putShort((short) 0).putInt(0).array());
        assertError(ErrorEvent.BAD_LENGTH, 0, 72, answer(seq));
        // MapWindow that is shorter than its window id
        seq = client.raw(ByteBuffer.allocate(4).put((byte) 8).put((byte) 0).put((byte) 1).put((byte) 0).array());
        assertError(ErrorEvent.BAD_LENGTH, 0, 8, answer(seq));
        assertFalse(engine.windowTracker.get(window).isMapped());
        assertStillServed();
    }

}
