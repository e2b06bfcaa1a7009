package app.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.SharedPreferences;

import app.audio.AudioOutput;
import app.audio.AudioSettings;
import app.connector.PathUtils;
import app.runtime.ComponentManager;
import app.runtime.RootFs;
import app.xserver.components.ClientConnectorComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/**
 * The guest's sound socket beside the X server.
 */
@RunWith(RobolectricTestRunner.class)
public class XserverSocketsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ContainerEngine engine;
    private ComponentManager components;
    private String rootfs;

    @Before
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new ContainerEngine(new HostProvider() {
            @Override public RenderView getRenderView() { return null; }
            @Override public ContainerEngine getEngine() { return engine; }
            @Override public Activity getActivity() { return activity; }
            @Override public SharedPreferences getPreferences() { return null; }
        }, new ContainerConfig("800x600"));
        rootfs = temp.newFolder("rootfs").getPath();
        components = new ComponentManager(activity, RootFs.create(activity));
        components.addComponent(new ClientConnectorComponent(PathUtils.join(rootfs, "/tmp/.sound/AS0"),
                new AudioSettings.DefaultAudioOptions()));
        components.startAll();
    }

    @After
    public void stop() {
        components.stopAll();
    }

    private static SocketChannel open(File socket) throws Exception {
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(UnixDomainSocketAddress.of(socket.getPath()));
        return channel;
    }

    @Test
    public void soundWhilePausedIsCountedNotPlayed() throws Exception {
        File socket = new File(rootfs, "tmp/.sound/AS0");
        AudioOutput.pauseOutput();
        try (SocketChannel channel = open(socket)) {
            // 22050 Hz stereo 16-bit: 88200 bytes are one second
            ByteBuffer packets = ByteBuffer.allocate(8 + 8 + 8 + 88200).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(0).putInt(8).putInt(22050).putInt(2)
                    .putInt(1).putInt(88200).put(new byte[88200]);
            packets.flip();
            while (packets.hasRemaining()) {
                channel.write(packets);
            }
        }
        // The connector reads and plays on its own thread; give it time, then end the pause.
        Thread.sleep(1500);
        long ms = AudioOutput.resumeOutput();
        assertEquals(1000, ms);
        components.stopAll();
        assertFalse(socket.exists());
    }
}
