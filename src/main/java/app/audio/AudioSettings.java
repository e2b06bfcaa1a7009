package app.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The device's output rate, read once (a(Context)), and the default sink that plays the guest's
 * PCM streams on AudioTracks.
 */
public final class AudioSettings {
    private static volatile int outputRate = 48000;

    private AudioSettings() {
    }

    /** Reads the device's native output rate. */
    public static void a(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String rate = manager != null ? manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) : null;
        if (rate != null) {
            try {
                outputRate = Integer.parseInt(rate);
            } catch (NumberFormatException ignored) {
                // keep the default
            }
        }
    }

    /** Plays each stream on its own AudioTrack, 16-bit PCM. */
    public static class DefaultAudioOptions {
        public AudioTrack open(int rate, int channels) {
            int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minBuffer = AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setChannelMask(channelMask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(minBuffer, rate * channels * 2 / 10))
                    .build();
            track.play();
            return track;
        }

        public void write(AudioTrack track, byte[] pcm, int length) {
            track.write(pcm, 0, length);
        }

        public void close(AudioTrack track) {
            track.stop();
            track.release();
        }
    }
}
