package app.audio;

import android.media.AudioTrack;

import app.connector.ClientListener;

import com.caltania.xconnector.a_2;

/**
 * Accepts the guest's sound clients (one per PCM stream) and closes a stream's track when its
 * client goes.
 */
public class RequestHandler implements ClientListener {
    /** One PCM stream: its format once configured, and its track. */
    public static class Stream extends a_2 {
        final AudioSettings.DefaultAudioOptions sink;
        AudioTrack track;
        int rate;
        int channels;

        Stream(long fd, int id, AudioSettings.DefaultAudioOptions sink) {
            super(fd, id);
            this.sink = sink;
        }
    }

    private final AudioSettings.DefaultAudioOptions sink;

    public RequestHandler(AudioSettings.DefaultAudioOptions sink) {
        this.sink = sink;
    }

    @Override
    public a_2 createClient(long fd, int id) {
        return new Stream(fd, id, sink);
    }

    @Override
    public void onClientCreated(a_2 client) {
    }

    @Override
    public void onClientDestroyed(a_2 client) {
        Stream stream = (Stream) client;
        if (stream.track != null) {
            sink.close(stream.track);
            stream.track = null;
        }
    }
}
