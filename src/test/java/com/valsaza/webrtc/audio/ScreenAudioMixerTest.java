/*
 * Checks that ScreenAudioMixer adds the sound other apps play onto each 16-bit mic buffer given to
 * onBuffer, saturating at the 16-bit limits. It also checks when the mixer builds, rebuilds and
 * releases its playback-capture AudioRecord as the projection, the wanted flag, mute and the mic
 * format change. A Robolectric source provider hands the test every AudioRecord the mixer builds
 * and feeds it the bytes queued by play. The mixer comes from get() and is shared by every test,
 * so tearDown puts its flags, its projection and the stub service back after each one.
 */
package com.valsaza.webrtc.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiopolicy.AudioMixingRule;
import android.media.audiopolicy.AudioMixingRule.AudioMixMatchCriterion;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioService.class)
public class ScreenAudioMixerTest {

    private static final int PCM_16 = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Arbitrary timestamp; onBuffer must hand it back unchanged.
     */
    private static final long TIME_NS = 123_456_789L;

    /**
     * Same instance in every test, so state left here would leak into the next test unless
     * tearDown clears it.
     */
    private final ScreenAudioMixer mixer = ScreenAudioMixer.get();
    private MediaProjection projection;

    /** The capture record that the mixer built last, and the bytes that other apps play next. */
    private AudioRecord capture;
    private byte[] screen = new byte[0];
    /**
     * When true, the next capture read throws, which stands for losing the capture in the middle
     * of a mix.
     */
    private boolean screenFails;

    @Before
    public void setUp() {
        // From here on, each AudioRecord built records itself in capture and reads its data from
        // screen.
        ShadowAudioRecord.setSourceProvider(
                record -> {
                    capture = record;
                    return new ShadowAudioRecord.AudioRecordSource() {
                        @Override
                        public int readInByteArray(
                                byte[] audioData, int offset, int size, boolean blocking) {
                            if (screenFails) throw new IllegalStateException("capture lost");
                            // Copies no more than the mixer asked for, so a queue shorter than
                            // size gives a short read.
                            int n = Math.min(size, screen.length);
                            System.arraycopy(screen, 0, audioData, offset, n);
                            // Each queued sound is served once; later reads return 0 bytes until
                            // play queues more.
                            screen = new byte[0];
                            return n;
                        }
                    };
                });
        // Token that allows audio capture; tests needing a refusal grant their own.
        projection = MediaProjectionService.grant(true);
    }

    @After
    public void tearDown() {
        // The mixer and the static stub flag outlive the test, so every setting a test may change
        // is undone here.
        mixer.setWanted(false);
        mixer.setProjection(null);
        mixer.setVoiceMuted(false);
        ShadowAudioService.refusing = false;
    }

    private static ByteBuffer mic(int... samples) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) buffer.putShort((short) s);
        // Puts moved the position to the end; clear sets it back to 0 so the whole buffer is seen
        // from the start.
        buffer.clear();
        return buffer;
    }

    private static short[] samples(ByteBuffer buffer) {
        short[] out = new short[buffer.capacity() / 2];
        // Reads through a duplicate over the full capacity, so it ignores the position and leaves
        // the buffer untouched.
        buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    private void play(int... samples) {
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) bytes.putShort((short) s);
        screen = bytes.array();
    }

    private short[] sendIn(int channels, int rate, int... micSamples) {
        ByteBuffer buffer = mic(micSamples);
        // Passes the full capacity as bytesRead, so every sample is in range of the mix.
        assertEquals(TIME_NS, mixer.onBuffer(buffer, PCM_16, channels, rate, buffer.capacity(), TIME_NS));
        return samples(buffer);
    }

    private short[] send(int... micSamples) {
        return sendIn(1, 48000, micSamples);
    }

    private void capturing() {
        mixer.setProjection(projection);
        mixer.setWanted(true);
    }

    @Test
    public void mixesOtherAppsSoundIntoTheMicClamped() {
        capturing();
        play(1000, -2000, 10000, -10000, 7);
        ByteBuffer buffer = mic(1, 2, 30000, -30000, 5, 6);

        // bytesRead 10 covers five of the six samples: 30000+10000 clamps to 32767, -30000-10000
        // to -32768, 5+7 gives 12, and the sixth sample keeps its 6.
        assertEquals(TIME_NS, mixer.onBuffer(buffer, PCM_16, 1, 48000, 10, TIME_NS));

        // Only the first bytesRead bytes change.
        assertArrayEquals(new short[] {1001, -1998, 32767, -32768, 12, 6}, samples(buffer));
        // The mixer writes in place and leaves the position where it found it.
        assertEquals(0, buffer.position());
        assertTrue(mixer.isCapturing());
    }

    @Test
    public void capturesMediaGameAndUnknownOfOtherAppsOnly() {
        capturing();
        // The first buffer after capturing() is what builds the capture and registers its policy.
        send(new int[4]);

        assertTrue(mixer.isCapturing());
        assertEquals(MediaRecorder.AudioSource.REMOTE_SUBMIX, capture.getAudioSource());
        Set<AudioMixMatchCriterion> expected = new HashSet<>();
        for (int usage : new int[] {
                AudioAttributes.USAGE_MEDIA, AudioAttributes.USAGE_GAME, AudioAttributes.USAGE_UNKNOWN}) {
            expected.add(new AudioMixMatchCriterion(
                    new AudioAttributes.Builder().setUsage(usage).build(),
                    AudioMixingRule.RULE_MATCH_ATTRIBUTE_USAGE));
        }
        // Excludes this app's own uid, so its own playback is not captured back into the mic.
        expected.add(new AudioMixMatchCriterion(Process.myUid(), AudioMixingRule.RULE_EXCLUDE_UID));
        assertEquals(expected, new HashSet<>(
                ShadowAudioService.registered.getConfig().getMixes().get(0).getRule().getCriteria()));
    }

    @Test
    public void shortOrOddScreenReadLeavesTheRestOfTheMic() {
        capturing();
        // Two samples and half of a third.
        screen = new byte[] {10, 0, 20, 0, 30};

        assertArrayEquals(new short[] {11, 22, 3, 4}, send(1, 2, 3, 4));
    }

    @Test
    public void mutedVoiceSendsTheScreenSoundAlone() {
        capturing();
        mixer.setVoiceMuted(true);
        play(5, -6);
        ByteBuffer buffer = mic(100, 200, 300);

        // bytesRead 4 spans two samples, which the screen sound replaces instead of adding to,
        // while 300 lies past bytesRead and stays.
        mixer.onBuffer(buffer, PCM_16, 1, 48000, 4, TIME_NS);
        assertArrayEquals(new short[] {5, -6, 300}, samples(buffer));
    }

    @Test
    public void mutedVoiceWithoutScreenSoundOrInOtherFormatIsZeroed() {
        mixer.setVoiceMuted(true);
        // With mute and no capture, every sample is zeroed.
        assertArrayEquals(new short[] {0, 0, 0}, send(100, 200, 300));

        capturing();
        ByteBuffer floats = mic(100, 200, 300);
        // In float format nothing is mixed; the first 4 bytes are still zeroed for mute, read back
        // here as two 16-bit zeros.
        mixer.onBuffer(floats, AudioFormat.ENCODING_PCM_FLOAT, 1, 48000, 4, TIME_NS);
        assertArrayEquals(new short[] {0, 0, 300}, samples(floats));
    }

    @Test
    public void preferenceBuildsTheCaptureOnTheNextBufferAndReleasesItAtOnce() {
        mixer.setProjection(projection);
        mixer.setWanted(true);
        // setWanted alone builds nothing; the build waits for the next buffer.
        assertFalse(mixer.isCapturing());

        send(new int[2]);
        assertTrue(mixer.isCapturing());
        AudioRecord built = capture;

        mixer.setWanted(false);
        // Turning the wish off releases the record at once rather than on the next buffer.
        assertFalse(mixer.isCapturing());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, built.getState());
        play(5, 6);
        // Sound queued after the release is never read, so the mic passes through unchanged.
        assertArrayEquals(new short[] {1, 2}, send(1, 2));
    }

    @Test
    public void captureFollowsTheMicRateAndChannelCount() {
        capturing();
        sendIn(1, 48000, new int[2]);
        assertEquals(48000, capture.getSampleRate());
        assertEquals(1, capture.getChannelCount());

        // A change in channel count rebuilds the capture to match the mic.
        sendIn(2, 48000, new int[4]);
        assertEquals(2, capture.getChannelCount());

        // A change in sample rate rebuilds it as well, keeping the current channel count.
        sendIn(2, 16000, new int[4]);
        assertEquals(16000, capture.getSampleRate());
        assertEquals(2, capture.getChannelCount());
    }

    @Test
    public void newProjectionDropsTheCaptureAndItsOwnStopReleasesIt() {
        capturing();
        send(new int[2]);
        AudioRecord first = capture;
        // The system stops the first projection; its callback is still queued when it is replaced.
        projection.stop();

        MediaProjection second = MediaProjectionService.grant(true);
        // Replacing the projection releases the old capture immediately.
        mixer.setProjection(second);
        assertFalse(mixer.isCapturing());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());

        send(new int[2]);
        // Runs the first projection's queued stop callback, which must not drop the capture now
        // built on the second projection.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mixer.isCapturing());

        second.stop();
        // Stopping the current projection drops the capture, and later buffers do not rebuild it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mixer.isCapturing());
        send(new int[2]);
        assertFalse(mixer.isCapturing());
    }

    @Test
    public void refusedCaptureSendsTheVoiceWithNoNewTryUntilAskedAgain() {
        // The stub service refuses the policy, so the mic passes through unchanged and no capture
        // exists.
        ShadowAudioService.refusing = true;
        capturing();
        assertArrayEquals(new short[] {1, 2}, send(1, 2));
        assertFalse(mixer.isCapturing());

        ShadowAudioService.refusing = false;
        send(new int[2]);
        // Neither later buffers nor setting the same projection again retry the build; only
        // setWanted(true) does.
        mixer.setProjection(projection);
        send(new int[2]);
        assertFalse(mixer.isCapturing());

        mixer.setWanted(true);
        send(new int[2]);
        assertTrue(mixer.isCapturing());
    }

    @Test
    public void projectionWithoutAudioSendsTheVoiceUntilANewProjection() {
        // This token forbids audio, so no capture is built until a different projection arrives.
        mixer.setProjection(MediaProjectionService.grant(false));
        mixer.setWanted(true);
        assertArrayEquals(new short[] {1, 2}, send(1, 2));
        assertFalse(mixer.isCapturing());

        mixer.setProjection(projection);
        send(new int[2]);
        assertTrue(mixer.isCapturing());
    }

    @Test
    public void errorWhileMixingWhenMutedZeroesAndStopsTrying() {
        capturing();
        mixer.setVoiceMuted(true);
        send(new int[2]);
        screenFails = true;

        // A failing read while muted zeroes the buffer and drops the capture, and no rebuild
        // follows once reads work again.
        assertArrayEquals(new short[] {0, 0}, send(1, 2));
        assertFalse(mixer.isCapturing());
        screenFails = false;
        send(new int[2]);
        assertFalse(mixer.isCapturing());
    }

    @Test
    public void belowApi29NothingIsCaptured() {
        // Playback capture needs API 29, so at level 28 the mixer reports no support and never
        // builds an AudioRecord.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertFalse(ScreenAudioMixer.isSupported());
            capturing();
            play(5, 6);
            assertArrayEquals(new short[] {1, 2}, send(1, 2));
            assertFalse(mixer.isCapturing());
            assertNull(capture);
        } finally {
            // Puts the level back for the tests that follow.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
