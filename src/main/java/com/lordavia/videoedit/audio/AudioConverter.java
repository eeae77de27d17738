/*
 * Converts the audio of a time range of a media file into an MP3 or M4A file in two passes.
 * convert() first has AudioDecoder write that range as raw 16-bit stereo PCM to a temporary file
 * next to dest, and captures the sample rate the decoder reports. It then hands the file either to
 * encodeMp3, which feeds it block by block to jump3r's LAME encoder, or to encodeAac, which pushes
 * it through a MediaCodec AAC encoder into a MediaMuxer MP4 file. The temporary file is removed
 * whether or not encoding succeeds.
 */
package com.lordavia.videoedit.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lordavia.videoedit.audio.decode.AudioDecoder;
import com.lordavia.videoedit.audio.exception.ComposeException;
import com.lordavia.videoedit.audio.pcm.PcmFormat;
import com.lordavia.videoedit.audio.pcm.PcmSampleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Writes the audio of a segment of a media file as MP3 (through jump3r's LAME, no javax.sound)
 * or as M4A (AAC from MediaCodec in an MP4 from MediaMuxer).
 */
public class AudioConverter {

    public enum AudioFormat {
        MP3(".mp3"), M4A(".m4a");

        private final String extension;

        AudioFormat(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    /**
     * Bit rates of the MP3 output.
     */
    public enum BitRate {
        K128(128), K192(192), K256(256), K320(320);

        /**
         * Passed to LAME as its bit rate in kbps.
         */
        private final int kbps;

        BitRate(int kbps) {
            this.kbps = kbps;
        }

        @Override
        public String toString() {
            return kbps + "kbps";
        }
    }

    // The decoded PCM: 16-bit stereo at the source's rate.
    private static final int CHANNELS = 2;
    /**
     * Bits per second of the AAC output; this value is fixed, since BitRate is used for MP3 only.
     */
    private static final int AAC_BIT_RATE = 128000;

    /**
     * Writes dest from src's audio between fromMs and toMs (to the end when toMs is not above 0).
     * bitRate applies to MP3 only.
     */
    public void convert(String src, String dest, AudioFormat format, BitRate bitRate, int fromMs, int toMs) throws ComposeException, IOException {
        // Boxed in an array so the anonymous decoder can write to it; it stays 44100 only if
        // setFormat is never called.
        final int[] sampleRate = {44100};
        AudioDecoder decoder = new AudioDecoder() {
            @Override
            protected void setFormat(int rate, int channels, int bytesPerSample, long timeStamp) {
                super.setFormat(rate, channels, bytesPerSample, timeStamp);
                // Records the source rate, which both encoders need as their input rate.
                sampleRate[0] = rate;
            }
        };
        // Two bytes per sample and two channels make each PCM frame 4 bytes, the layout both
        // encoders read.
        decoder.setTargetBitWidth(2);
        decoder.setTargetChannels(CHANNELS);
        String pcmPath = dest + ".pcm";
        try {
            decoder.decode(src, pcmPath, fromMs, toMs);
            if (format == AudioFormat.MP3) {
                encodeMp3(pcmPath, dest, sampleRate[0], bitRate.kbps);
            } else {
                encodeAac(pcmPath, dest, sampleRate[0]);
            }
        } finally {
            // Deletes the PCM file even when decoding or encoding throws.
            new File(pcmPath).delete();
        }
    }

    private static void encodeMp3(String pcmPath, String dest, int sampleRate, int kbps) throws IOException {
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        // jump3r's modules are separate objects that reference each other; these calls connect
        // them, and all of this wiring is done before lame_init is called.
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = CHANNELS;
        flags.in_samplerate = sampleRate;
        flags.brate = kbps;
        // On LAME's 0 to 9 scale, where 0 is the slowest and best, 5 is a middle setting.
        flags.quality = 5;
        id3.id3tag_init(flags);
        // No ID3 tag is written, even though the tag state is initialised above.
        flags.write_id3tag_automatic = false;
        // The Xing/Info frame would need a rewrite of the file's start once done; none is written.
        flags.bWriteVbrTag = false;
        if (lame.lame_init_params(flags) < 0) throw new IOException("MP3 encoder refused " + sampleRate + " Hz, " + kbps + " kbps");

        FileInputStream pcm = new FileInputStream(pcmPath);
        FileOutputStream mp3 = new FileOutputStream(dest);
        try {
            // Holds 1152 stereo frames of 4 bytes each, the sample count of one MPEG-1 Layer III
            // frame, so frames never exceeds the length of left and right.
            byte[] in = new byte[1152 * 2 * CHANNELS];
            int[] left = new int[1152], right = new int[1152];
            byte[] out = new byte[16384];
            int read;
            // Runs until readFully returns 0 at the end of the PCM file; every block except the
            // last is full.
            while ((read = readFully(pcm, in, in.length)) > 0) {
                // A full block of 4608 bytes is 1152 frames; a final read of 10 bytes is 2 frames,
                // and its 2 trailing bytes are dropped.
                int frames = read / (2 * CHANNELS);
                for (int i = 0; i < frames; i++) {
                    // jump3r takes 32-bit samples.
                    left[i] = PcmSampleUtil.toShort(in[4 * i], in[4 * i + 1], PcmFormat.SAMPLE_ORDER) << 16;
                    // Shifting the 16-bit value into the top half keeps its sign and scale: 0x1234
                    // becomes 0x12340000, and -1 becomes -65536.
                    right[i] = PcmSampleUtil.toShort(in[4 * i + 2], in[4 * i + 3], PcmFormat.SAMPLE_ORDER) << 16;
                }
                // Returns the number of bytes produced, which may be 0 while LAME is still
                // buffering input; a negative value is an encoder error.
                int written = lame.lame_encode_buffer_int(flags, left, right, frames, out, 0, out.length);
                if (written < 0) throw new IOException("MP3 encoding failed: " + written);
                mp3.write(out, 0, written);
            }
            // Flushing writes out the samples LAME still holds, so the end of the audio is not
            // lost.
            mp3.write(out, 0, lame.lame_encode_flush(flags, out, 0, out.length));
            lame.lame_close(flags);
        } finally {
            pcm.close();
            mp3.close();
        }
    }

    private static void encodeAac(String pcmPath, String dest, int sampleRate) throws IOException {
        // AAC-LC stereo at the source's rate, matching the 16-bit PCM layout read below.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = new MediaMuxer(dest, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        FileInputStream pcm = new FileInputStream(pcmPath);
        // Stays -1 until the muxer has started; the finally block checks it to know whether stop()
        // may be called.
        int track = -1;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            ByteBuffer[] inputs = codec.getInputBuffers();
            ByteBuffer[] outputs = codec.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] chunk = new byte[4096];
            long frames = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer buffer = inputs[index];
                        buffer.clear();
                        // Whole frames only, so that the time of each buffer is exact.
                        int size = Math.min(chunk.length, buffer.remaining()) / (2 * CHANNELS) * (2 * CHANNELS);
                        int read = readFully(pcm, chunk, size);
                        // Presentation time comes from the frames already queued: after 44100
                        // frames at 44100 Hz, the next buffer is stamped 1000000 µs.
                        long timeUs = frames * 1000000 / sampleRate;
                        // At the end of the PCM file, an empty buffer carries the end-of-stream
                        // flag, and no more input is offered after it.
                        if (read <= 0) {
                            codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(chunk, 0, read);
                            codec.queueInputBuffer(index, 0, read, timeUs, 0);
                            frames += read / (2 * CHANNELS);
                        }
                    }
                }
                // Output is drained on every pass, both while input is being fed and after end of
                // stream, until the end-of-stream buffer comes out.
                int index = codec.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track is added from the encoder's actual output format, which carries
                    // its codec config, and the muxer may start only after its track is added.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The codec has replaced its output buffers, and later indexes refer to the
                    // new array.
                    outputs = codec.getOutputBuffers();
                } else if (index >= 0) {
                    // Codec config is carried by the track's format, not written as a sample.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer buffer = outputs[index];
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        muxer.writeSampleData(track, buffer, info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    // The buffer flagged end of stream is the last one; leaving the loop here is
                    // the only normal exit.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            codec.stop();
        } finally {
            pcm.close();
            codec.release();
            // MediaMuxer.stop() throws if the muxer never started, so it is called only when a
            // track was added.
            if (track >= 0) muxer.stop();
            muxer.release();
        }
    }

    /**
     * Reads until length bytes are in buf or the stream ends; answers the bytes read.
     */
    private static int readFully(InputStream in, byte[] buf, int length) throws IOException {
        int total = 0;
        // Stops at the first read that returns -1 or 0; otherwise keeps reading until length bytes
        // are in buf.
        for (int r; total < length && (r = in.read(buf, total, length - total)) > 0; total += r) ;
        return total;
    }
}
