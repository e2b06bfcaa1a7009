package app.audio;

import com.caltania.xconnector.RequestListener;
import com.caltania.xconnector.XInputStream;
import com.caltania.xconnector.a_2;

/**
 * The sound packets: an int operation and an int payload length, little-endian, then the payload.
 * 0 starts the stream (payload: rate, channels), 1 carries 16-bit PCM, 2 stops it.
 */
public class PacketHandler implements RequestListener {
    public static final int START = 0;
    public static final int DATA = 1;
    public static final int STOP = 2;

    @Override
    public boolean handleRequest(a_2 client) {
        XInputStream in = client.d();
        if (in.a() < 8) {
            return false;
        }
        int start = in.position();
        int operation = in.readInt();
        int length = in.readInt();
        if (length < 0 || in.a() < length) {
            in.position(start);
            return false;
        }
        RequestHandler.Stream stream = (RequestHandler.Stream) client;
        if (operation == START && length >= 8) {
            stream.rate = in.readInt();
            stream.channels = in.readInt();
            in.q(length - 8);
            if (stream.track != null) {
                stream.sink.close(stream.track);
            }
            stream.track = stream.sink.open(stream.rate, stream.channels);
        } else if (operation == DATA && stream.track != null) {
            byte[] pcm = new byte[length];
            in.read(pcm, 0, length);
            long ms = 1000L * length / Math.max(1, stream.rate * stream.channels * 2);
            if (AudioOutput.admit(ms)) {
                stream.sink.write(stream.track, pcm, length);
            }
        } else if (operation == STOP && stream.track != null) {
            in.q(length);
            stream.sink.close(stream.track);
            stream.track = null;
        } else {
            in.q(length);
        }
        return true;
    }
}
