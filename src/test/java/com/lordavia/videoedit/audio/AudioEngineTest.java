/*
 * Exercises the audio engine under Robolectric: decoding to PCM with channel, width and rate
 * changes, mixing a video's sound with music into a muxed file, MP3 and M4A conversion, waveform
 * envelope smoothing, the format helpers, resampling, multi-track PCM mixing and keyed task
 * delays. Each test builds 16-bit little-endian PCM with tone or constant and le, registers it as
 * a media path through media, runs the engine and reads the output back with shorts. It then
 * checks frequency with pitch and level with peak, or compares exact samples. The Muxer shadow
 * records every added track in a static list shared by all tests.
 */
package com.lordavia.videoedit.audio;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Environment;

import com.lordavia.videoedit.DeviceCodec;
import com.lordavia.videoedit.DeviceExtractor;
import com.lordavia.videoedit.audio.decode.AudioDecoder;
import com.lordavia.videoedit.audio.exception.ComposeException;
import com.lordavia.videoedit.math.AudioResampler;
import com.lordavia.videoedit.media.AudioMixer;
import com.lordavia.videoedit.media.TaskScheduler;
import com.lordavia.videoedit.model.AudioTrackManager;
import com.lordavia.videoedit.model.MusicItem;
import com.lordavia.videoedit.model.PcmTrack;
import com.lordavia.videoedit.waveform.WaveformEnvelope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The audio engine on PCM the test makes; the device's extractor and end of stream,
 * Robolectric's pass-through codecs and raw muxer play the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceExtractor.class, DeviceCodec.class, AudioEngineTest.Muxer.class})
public class AudioEngineTest {
    private final Context app = RuntimeEnvironment.getApplication();
    // Every source and output path is built under this directory, so media's shadow registrations
    // and the engine's reads meet on the same names.
    private final File dir = Environment.getExternalStorageDirectory();

    /** 16-bit little-endian bytes of the samples. */
    private static byte[] le(short[] samples) {
        // Writes the low byte first, then the high byte; the cast keeps the low eight bits, so
        // 1000 (0x03E8) becomes E8 03 and -2 becomes FE FF.
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }

    private static short[] shorts(byte[] b, int from, int to) {
        // An odd trailing byte in from..to is dropped by the integer halving.
        short[] s = new short[(to - from) / 2];
        // Masking the low byte with 0xff stops its sign from spreading, while the high byte keeps
        // its sign, so E8 03 gives 1000 and FE FF gives -2.
        for (int i = 0; i < s.length; i++) s[i] = (short) ((b[from + 2 * i] & 0xff) | (b[from + 2 * i + 1] << 8));
        return s;
    }

    private static short[] tone(int n, double hz, int rate, double amp) {
        short[] s = new short[n];
        // amp must stay within 32767, or the rounded value wraps when cast to short.
        for (int i = 0; i < n; i++) s[i] = (short) Math.round(amp * Math.sin(2 * Math.PI * hz * i / rate));
        return s;
    }

    private static short[] constant(int n, int value) {
        short[] s = new short[n];
        Arrays.fill(s, (short) value);
        return s;
    }

    /** Frequency from the rising zero crossings of s[from..to). */
    private static double pitch(short[] s, int rate, int from, int to) {
        int first = -1, last = -1, count = 0;
        for (int i = from + 1; i < to; i++) {
            // A rising crossing is a negative sample followed by one at or above zero; a 1 kHz
            // tone at 44100 Hz has one about every 44.1 samples.
            if (s[i - 1] < 0 && s[i] >= 0) {
                if (first < 0) first = i;
                last = i;
                count++;
            }
        }
        // count - 1 whole periods lie between the first and last crossing. With one crossing this
        // is 0/0, giving NaN; with none it is negative infinity. Either way the surrounding
        // assertEquals fails.
        return (count - 1) * (double) rate / (last - first);
    }

    private static double peak(short[] s, int from, int to) {
        int p = 0;
        // The short is widened to int before Math.abs, so -32768 counts as 32768.
        for (int i = from; i < to; i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }

    /** The host's muxer, keeping each track's rate and channels. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        /**
         * Static and shared across tests, so a test that reads it clears it first.
         */
        static final List<String> tracks = new ArrayList<>();

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            List<String> k = Arrays.asList(keys);
            // A format without a sample-rate key is logged as "video". Any other is logged as
            // rate/channels, for example "44100/1".
            int rate = k.indexOf(MediaFormat.KEY_SAMPLE_RATE);
            tracks.add(rate < 0 ? "video" : values[rate] + "/" + values[k.indexOf(MediaFormat.KEY_CHANNEL_COUNT)]);
            // Delegating keeps the shadow's own track handling, so the raw output file is still
            // written.
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }
    }

    /** An audio track (and, with videoBytes, a video track first) the host's extractor serves. */
    private String media(String name, int rate, int channels, byte[] pcm, byte[] videoBytes) {
        String path = new File(dir, name).getPath();
        if (videoBytes != null) {
            MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
            video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024);
            video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
            // The video track is registered before the audio one, so it takes the lower track
            // index.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, videoBytes);
        }
        if (pcm != null) {
            // The format says AAC but the bytes are raw PCM, which the tests expect to pass
            // through the codecs unchanged; the declared one-second duration does not follow the
            // byte count.
            MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            audio.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, pcm);
        }
        // Gives the shadow player a 1000 ms duration for this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return path;
    }

    @Test
    public void decodeWritesMonoSixteenBitResampledTo44100() throws Exception {
        // 22050 Hz stereo, 1 kHz: left at 8000, right at 4000.
        short[] left = tone(11025, 1000, 22050, 8000), right = tone(11025, 1000, 22050, 4000);
        // Interleaves left and right, left first, into 11025 stereo frames, half a second at 22050
        // Hz.
        short[] stereo = new short[2 * left.length];
        for (int i = 0; i < left.length; i++) {
            stereo[2 * i] = left[i];
            stereo[2 * i + 1] = right[i];
        }
        String src = media("tone.m4a", 22050, 2, le(stereo), null);
        String dest = new File(dir, "tone.pcm").getPath();
        AudioDecoder decoder = new AudioDecoder();
        decoder.setTargetChannels(1);
        decoder.setTargetBitWidth(2);
        decoder.setTargetSampleRate(44100);
        decoder.decode(src, dest, 0, 0);

        byte[] out = Files.readAllBytes(new File(dest).toPath());
        short[] mono = shorts(out, 0, out.length);
        // Half a second at 44100 Hz is 22050 mono samples.
        assertEquals(22050, mono.length);
        assertEquals(1000, pitch(mono, 44100, 2000, 20000), 2);
        // 6000 is the mean of the 8000 and 4000 channel peaks, so the test expects channels to be
        // averaged.
        assertEquals(6000, peak(mono, 2000, 20000), 60);

        // 100 ms to 300 ms: 8820 samples at 44100 Hz, give or take the host's 512-byte buffers.
        decoder.decode(src, dest, 100, 300);
        out = Files.readAllBytes(new File(dest).toPath());
        // One 512-byte buffer of 22050 Hz stereo holds 128 frames, which is 256 samples at 44100
        // Hz mono; the tolerance allows two such buffers.
        assertEquals(8820, out.length / 2, 2 * 256);

        // To the rate asked for: half a second at 11025 Hz.
        decoder.setTargetSampleRate(11025);
        decoder.decode(src, dest, 0, 0);
        // 0.5 s at 11025 Hz is 5512.5 samples, hence 5512 with a tolerance of one.
        assertEquals(5512, new File(dest).length() / 2, 1);

        // A file without sound is refused, not taken as decoded.
        try {
            // The path has only a video track, so decode is expected to throw ComposeException;
            // returning normally reaches fail().
            decoder.decode(media("picture.mp4", 0, 0, null, new byte[1024]), dest, 0, 0);
            fail();
        } catch (ComposeException expected) {
        }
    }

    @Test
    public void mixWritesVideoAndTracksAtTheirVolumesOrAnswersEmptyWithoutSound() throws Exception {
        // The host's encoder: pass-through with room for the mixer's 2048-byte chunks.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Copies the input straight into the output, so the encoder adds no change
                        // of its own.
                        out.put(in);
                    }
                }));
        byte[] picture = new byte[1024];
        // Filling with 7 makes the video bytes distinguishable from the mixed samples in the
        // output.
        Arrays.fill(picture, (byte) 7);
        String video = media("clip.mp4", 44100, 1, le(constant(4000, 10000)), picture);
        AudioTrackManager tracks = new AudioTrackManager(app, new MediaPlayer(), video);
        tracks.setBgmVolume(0.6f);
        MusicItem song = new MusicItem(media("song.mp3", 44100, 1, le(constant(4000, 18000)), null), app);
        song.setVolume(0.5f);
        tracks.addTrack(song);
        // No volume is set here, and the expected mix takes this track at full level. It shares
        // the file name song.mp3 with the track above, yet both are expected to be mixed.
        tracks.addTrack(new MusicItem(media("Music/song.mp3", 44100, 1, le(constant(4000, 3000)), null), app));
        MusicItem muted = new MusicItem(media("muted.mp3", 44100, 1, le(constant(4000, 30000)), null), app);
        // The expected sum divides by three, so a track at volume zero is expected to drop out of
        // the count rather than add a silent share.
        muted.setVolume(0f);
        tracks.addTrack(muted);
        String newPath = new File(dir, "mixed.mp4").getPath();

        // Success is expected to return the output path itself.
        assertEquals(newPath, new AudioMixer(0, 1000, app).mix(tracks, video, newPath));
        // The raw muxer: the video samples, then the mixed sound (6000 / 3 + 9000 / 3 + 3000 / 3,
        // the last two songs of one file name).
        byte[] out = Files.readAllBytes(new File(newPath).toPath());
        // 1024 video bytes followed by 4000 mixed samples of two bytes each.
        assertEquals(1024 + 8000, out.length);
        assertArrayEquals(picture, Arrays.copyOf(out, 1024));
        // 10000 × 0.6, 18000 × 0.5 and 3000 × 1 each divided by three give 2000 + 3000 + 1000 =
        // 6000 in every sample.
        assertArrayEquals(constant(4000, 6000), shorts(out, 1024, out.length));

        String silent = media("silent.mp4", 0, 0, null, picture);
        // A one-element array lets the anonymous listener record the call.
        final boolean[] told = {false};
        AudioMixer mixer = new AudioMixer(0, 1000, app);
        mixer.setListener(new AudioMixer.MixListener() {
            @Override
            public void onNoAudioTrack() {
                told[0] = true;
            }

            @Override
            public void onStart() {
            }
        });
        // Without any audio track, mix is expected to return an empty string and report through
        // onNoAudioTrack.
        assertEquals("", mixer.mix(new AudioTrackManager(app, new MediaPlayer(), silent), silent, newPath + "2"));
        assertTrue(told[0]);

        // A sound file alone, 22050 Hz stereo: its sound at 44100 Hz mono, under a track saying so.
        String voice = media("voice.m4a", 22050, 2, le(constant(2000, 10000)), null);
        // Clears tracks recorded by the earlier mixes so only this one is checked.
        Muxer.tracks.clear();
        assertEquals(newPath, new AudioMixer(0, 1000, app).mix(new AudioTrackManager(app, new MediaPlayer(), voice), voice, newPath));
        assertEquals(Arrays.asList("44100/1"), Muxer.tracks);
        // 2000 shorts of stereo are 1000 frames at 22050 Hz; at 44100 Hz mono that is 2000
        // samples, or 4000 bytes.
        assertEquals(4000, new File(newPath).length());
    }

    /** Decodes an MP3 with jump3r's decoder: left channel samples; data gets rate and channels. */
    private static short[] decodeMp3(byte[] mp3, MP3Data data) {
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        // jump3r's decoder needs its modules wired to each other before hip_decode_init.
        mpg.setModules(intf, common);
        intf.setModules(new VBRTag(), common);
        MPGLib.mpstr_tag hip = mpg.hip_decode_init();
        short[] left = new short[4608], right = new short[4608];
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The first call gets the whole MP3; n is the count of samples per channel produced.
        int n = mpg.hip_decode1_headers(hip, mp3, mp3.length, left, right, data);
        // A negative n ends the loop, and the call cap keeps a decoder that never signals its end
        // from spinning forever.
        for (int calls = 0; n >= 0 && calls < 100000; calls++) {
            // Only the left channel is kept; right is filled but not read.
            byte[] b = le(Arrays.copyOf(left, n));
            all.write(b, 0, b.length);
            // Later calls pass no new bytes and drain frames the decoder still holds, stopping
            // once one yields zero samples.
            n = mpg.hip_decode1_headers(hip, new byte[0], 0, left, right, data);
            if (n == 0) break;
        }
        byte[] b = all.toByteArray();
        return shorts(b, 0, b.length);
    }

    @Test
    public void convertWritesMp3ThatDecodesBackAndM4aThroughTheCodec() throws Exception {
        short[] mono = tone(11025, 1000, 22050, 8000);
        String src = media("voice.m4a", 22050, 1, le(mono), null);
        String mp3 = new File(dir, "voice.mp3").getPath();
        // Start and end of 0 are passed in the same way as decode's full-range calls above.
        new AudioConverter().convert(src, mp3, AudioConverter.AudioFormat.MP3, AudioConverter.BitRate.K128, 0, 0);

        MP3Data data = new MP3Data();
        short[] back = decodeMp3(Files.readAllBytes(new File(mp3).toPath()), data);
        assertEquals(22050, data.samplerate);
        // The mono source is expected to come out as a two-channel MP3.
        assertEquals(2, data.stereo);
        assertEquals(128, data.bitrate);
        // MP3 decoding may add padding samples, so only a lower bound on length is checked. Pitch
        // and peak are measured away from both ends, with a 10 % level tolerance for the lossy
        // codec.
        assertTrue(back.length >= mono.length);
        assertEquals(1000, pitch(back, 22050, 3000, 10000), 5);
        assertEquals(8000, peak(back, 3000, 10000), 800);

        // The host's AAC encoder passes bytes through and its muxer writes them raw: the
        // decoded stereo PCM.
        String m4a = new File(dir, "voice.m4a").getPath();
        new AudioConverter().convert(src, m4a, AudioConverter.AudioFormat.M4A, AudioConverter.BitRate.K128, 0, 0);
        short[] stereo = new short[2 * mono.length];
        // The expected M4A bytes are the mono tone duplicated into both channels.
        for (int i = 0; i < mono.length; i++) stereo[2 * i] = stereo[2 * i + 1] = mono[i];
        assertArrayEquals(le(stereo), Files.readAllBytes(new File(m4a).toPath()));
    }

    /** Collects what the envelope hands out. */
    private static class Envelope extends WaveformEnvelope {
        Envelope(final List<double[]> out) {
            // The final argument, 10, is the number of frames per bin, matching the test's own
            // description.
            super(new Listener() {
                @Override
                public void onFormat(int sampleRate, int channels, int bytesPerSample, long timestamp, int samplePerBin) {
                }

                @Override
                public void onEnvelope(double[] values, boolean isFlush) {
                    // Keeps each handed-out array, so the test can check how values were split
                    // between calls.
                    out.add(values);
                }
            }, 10);
        }

        void format() {
            // 100 Hz, one channel, two bytes per sample, timestamp 0; feed is not called before
            // this.
            setFormat(100, 1, 2, 0);
        }

        void push(byte[] bytes, boolean flush) {
            feed(bytes, flush);
        }
    }

    @Test
    public void envelopeSmoothsAcrossBlocksAndFlush() {
        // 100 Hz mono, 10 frames a bin: a block is one second, 10 bins. Bin j holds samples of
        // +-level^2, so its value is level = 20 + 4 * j.
        // 33 bins, then 31: the flush has three bins after the last block, then one.
        for (int bins : new int[]{33, 31}) {
            double[] level = new double[bins];
            short[] pcm = new short[bins * 10];
            for (int j = 0; j < bins; j++) {
                level[j] = 20 + 4 * j;
                // Samples alternate between +level² and -level²; bin 0 uses ±400, and the last of
                // 33 bins, level 148, uses ±21904, which still fits a short.
                for (int k = 0; k < 10; k++) pcm[j * 10 + k] = (short) ((k % 2 == 0 ? 1 : -1) * level[j] * level[j]);
            }
            // Three-point moving average, halves at both ends, scaled to 0..1 and squared.
            double[] expected = new double[bins];
            for (int j = 0; j < bins; j++) {
                // For example, bin 1 averages 20, 24 and 28 to 24, and bin 0 averages only 20 and
                // 24 to 22.
                double v = j == 0 ? (level[0] + level[1]) / 2 : j == bins - 1 ? (level[j - 1] + level[j]) / 2
                        : (level[j - 1] + level[j] + level[j + 1]) / 3;
                // 24 gives (24 / 255)² ≈ 0.00886.
                expected[j] = (v / 255) * (v / 255);
            }
            List<double[]> out = new ArrayList<>();
            Envelope envelope = new Envelope(out);
            envelope.format();
            byte[] bytes = le(pcm);
            // Each 200-byte chunk is 100 samples, ten bins, one full block.
            for (int b = 0; b < 3; b++) envelope.push(Arrays.copyOfRange(bytes, b * 200, b * 200 + 200), false);
            // The remainder is 60 bytes (three bins) for 33 bins and 20 bytes (one bin) for 31.
            envelope.push(Arrays.copyOfRange(bytes, 600, bytes.length), false);
            // A null buffer with flush set ends the stream.
            envelope.push(null, true);

            // The first block holds back its last value; each later one gives that and nine more;
            // the flush gives the held-back one and its own bins.
            assertEquals(4, out.size());
            // The first call lacks the block's last value because it needs the next bin's level to
            // smooth it.
            assertArrayEquals(Arrays.copyOfRange(expected, 0, 9), out.get(0), 1e-9);
            assertArrayEquals(Arrays.copyOfRange(expected, 9, 19), out.get(1), 1e-9);
            assertArrayEquals(Arrays.copyOfRange(expected, 19, 29), out.get(2), 1e-9);
            assertArrayEquals(Arrays.copyOfRange(expected, 29, bins), out.get(3), 1e-9);
        }
    }

    @Test
    public void formatAndBitDepthConvertBothWays() {
        byte[] mono = le(new short[]{1000, -2});
        // Mono to stereo is expected to copy each sample into both channels.
        assertArrayEquals(le(new short[]{1000, 1000, -2, -2}), AudioDecoder.convertFormat(1, 2, 2, mono));
        // Stereo to mono is expected to average each pair: (100 + 300) / 2 = 200, and two -32768
        // values stay -32768 without overflowing.
        assertArrayEquals(le(new short[]{200, -32768}), AudioDecoder.convertFormat(2, 1, 2, le(new short[]{100, 300, -32768, -32768})));
        // 8-bit to 16-bit is expected to scale by 256: -128 → -32768, 127 → 32512, 1 → 256.
        assertArrayEquals(le(new short[]{-32768, 32512, 256}), AudioDecoder.convertBitDepth(1, 2, new byte[]{-128, 127, 1}));
        // The expected values match dividing by 256 and truncating toward zero: 300 → 1, -300 →
        // -1, 32767 → 127.
        assertArrayEquals(new byte[]{1, -1, 127}, AudioDecoder.convertBitDepth(2, 1, le(new short[]{300, -300, 32767})));
    }

    private static short[] resample(short[] in, int from, int to) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The constructor does all the work; the output stream is read as soon as it returns.
        new AudioResampler(new ByteArrayInputStream(le(in)), out, from, to, 2, 2, 1, Integer.MAX_VALUE, 0.0, 0, true);
        byte[] b = out.toByteArray();
        return shorts(b, 0, b.length);
    }

    @Test
    public void resamplerKeepsFrequencyAndLevelAndDropsWhatTheTargetCannotHold() throws Exception {
        // Up from 22050 Hz (1 kHz) and down from 48000 Hz (3 kHz) to 44100 Hz.
        for (int[] from : new int[][]{{22050, 1000}, {48000, 3000}}) {
            // One second of tone at the source rate should give exactly one second, 44100 samples,
            // at the target rate.
            short[] out = resample(tone(from[0], from[1], from[0], 10000), from[0], 44100);
            assertEquals(44100, out.length);
            assertEquals(from[1], pitch(out, 44100, 4000, 40000), 1);
            assertEquals(10000, peak(out, 4000, 40000), 100);
        }

        // 15 kHz is above 22050 Hz's Nyquist frequency: filtered out, not folded to 7050 Hz.
        short[] alias = resample(tone(48000, 15000, 48000, 10000), 48000, 22050);
        assertEquals(22050, alias.length);
        assertTrue(peak(alias, 2000, 20000) < 10);
    }

    private static String pcmFile(File dir, String name, short[] samples) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(le(samples));
        }
        return file.getPath();
    }

    @Test
    public void mixSamplesGivesEachTrackItsOwnVolumeAlsoAfterAShorterOneEnds() throws Exception {
        // mixPcmToFile is private and is invoked with a null target below, so it is static.
        Method mix = AudioMixer.class.getDeclaredMethod("mixPcmToFile", List.class, String.class);
        mix.setAccessible(true);
        // 210 samples: the last 100-byte round holds only 10.
        String a = pcmFile(dir, "a.pcm", constant(210, 10000));
        String b = pcmFile(dir, "b.pcm", constant(100, 20000));
        String c = pcmFile(dir, "c.pcm", constant(210, -4000));
        short[] expected = new short[210];
        // Three tracks: 3000 / 3 + 20000 / 3 - 2000 / 3; once b has ended: 3000 / 2 - 2000 / 2.
        Arrays.fill(expected, 0, 100, (short) 7000);
        Arrays.fill(expected, 100, 210, (short) 500);
        // The tracks' order must not hang on hashing: several runs with new tracks.
        for (int run = 0; run < 6; run++) {
            String target = new File(dir, "mix" + run + ".pcm").getPath();
            // a contributes 3000, b 20000 and c -2000: (3000 + 20000 - 2000) / 3 = 7000 while all
            // three play, then (3000 - 2000) / 2 = 500 after b's 100 samples.
            mix.invoke(null, Arrays.asList(new PcmTrack(a, 0.3f), new PcmTrack(b, 1f), new PcmTrack(c, 0.5f)), target);
            byte[] out = Files.readAllBytes(new File(target).toPath());
            assertArrayEquals(expected, shorts(out, 0, out.length));
        }
    }

    @Test
    public void aKeyedTaskWaitingBehindAnotherKeepsItsOwnDelay() throws Exception {
        final long[] ranAt = new long[1];
        final CountDownLatch ran = new CountDownLatch(1);
        // The first task holds the key for 50 ms so the second one, with the same key, has to wait
        // behind it.
        TaskScheduler.submit(new TaskScheduler.Task("", 50, "key") {
            @Override
            public void execute() {
            }
        });
        long start = System.currentTimeMillis();
        TaskScheduler.submit(new TaskScheduler.Task("", 400, "key") {
            @Override
            public void execute() {
                ranAt[0] = System.currentTimeMillis();
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The second task must still wait its own 400 ms from submission, not just run after the
        // first; 5 ms of slack allows for clock granularity.
        assertTrue(ranAt[0] - start >= 395);
    }
}
