/*
 * Decodes the first audio track of a media file into raw PCM in a destination file. It can cut the
 * output to a time range and convert sample width, channel count and sample rate, and it feeds
 * every written buffer to the inherited waveform envelope. decode opens a MediaExtractor,
 * startDecoding checks the track format and configures a MediaCodec decoder, and decodeSamples
 * pumps samples through the codec, converts and writes each output buffer, then resamples the
 * finished file in place when a target rate is set. The target settings must be set before decode,
 * and each decode overwrites the format fields.
 */
package com.lordavia.videoedit.audio.decode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lordavia.common.io.file.FileUtil;
import com.lordavia.videoedit.waveform.DecodeListener;
import com.lordavia.videoedit.waveform.WaveformEnvelope;
import com.lordavia.videoedit.audio.exception.ComposeException;
import com.lordavia.videoedit.audio.pcm.PcmFormat;
import com.lordavia.videoedit.audio.pcm.PcmSampleUtil;
import com.lordavia.videoedit.math.AudioResampler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 调整音频的采样频率
 */

public class AudioDecoder extends WaveformEnvelope {
    /**
     * Sample rate of the decoded audio in Hz. It comes from the track format (44100 when the key
     * is missing), is replaced when the decoder reports its output format, and is the source rate
     * for the final resampling.
     */
    private int sampleRate = 0;
    // Number of channels in the audio stream.
    private int channelCount = 0;

    // The duration... in microseconds.
    private long durationUs = 0;

    // The number of bytes per sample in the pcm stream.
    private int bytesPerSample = 0;

    // 目标采样频率, -1 保留
    private int targetSampleRate = -1;

    // 大于0时转换为16bit, -1 保留
    private int targetBitWidth = -1;
    // 声道 1 单声道 2 双声道 -1 保留
    private int targetChannels = -1;


    public AudioDecoder() {
        super(null, 0);
    }

    /**
     * 设置调整后声音的采样频率
     * @param targetSampleRate 采样频率, -1 保留
     */
    public void setTargetSampleRate(int targetSampleRate) {
        this.targetSampleRate = targetSampleRate;
    }

    /**
     * 大于0时将每个采样转换为16bit, -1 保留
     */
    public void setTargetBitWidth(int targetBitWidth) {
        this.targetBitWidth = targetBitWidth;
    }

    /**
     * 设置调整后声道个数 1 单声道 2 双声道 -1 保留
     */
    public void setTargetChannels(int targetChannels) {
        this.targetChannels = targetChannels;
    }

    /**
     * 调整声音
     * @param srcPath 原始声音路径
     * @param destPath 处理后的路径
     * @param fromMs 从哪里开始，单位 毫秒
     * @param toMs  到哪里结束，单位 毫秒, 不大于0时到结尾
     */
    public void decode(String srcPath, String destPath, int fromMs, int toMs) throws ComposeException {
        // A false result from any setup step (unreadable path, no audio track, non-audio mime,
        // codec creation or configure failure) becomes a ComposeException, the same exception
        // decodeSamples throws for failures during decoding.
        if (!decodeFile(srcPath, destPath, fromMs, toMs, null, null)) throw new ComposeException("解码出错");
    }
    private boolean decodeFile(String filePath, String destPath, int fromMs, int toMs, Handler decodeHandler, DecodeListener decodeListener) throws ComposeException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);
        } catch (Exception ex) {
            Log.w("AndroidDecoder", "设置解码音频文件路径错误", ex);
            extractor.release();
            return false;
        }
        // From here on the extractor belongs to startDecoding: it is released there on early
        // failure, or in decodeSamples' finally block.
        return startDecoding(extractor, destPath, fromMs, toMs, null, null);
    }

    /**
     * Picks and selects the first audio track, records its rate, channel count and duration, and
     * builds a decoder for its mime type before handing both objects to decodeSamples. Each
     * failure path releases what was created so far and returns false.
     */
    private boolean startDecoding(MediaExtractor extractor, String destPath, int fromMs, int toMs, Handler decodeHandler, DecodeListener decodeListener) throws ComposeException {
        MediaCodec codec = null;
        int audioTrack = selectAudioTrack(extractor);
        if (audioTrack < 0) {
            extractor.release();
            return false;
        }
        MediaFormat format = extractor.getTrackFormat(audioTrack);
        // Defaults when the format lacks a key: 44100 Hz, 1 channel, duration 0.
        sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
        channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
        durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;

        String mime = format.containsKey(MediaFormat.KEY_MIME) ? format.getString(MediaFormat.KEY_MIME) : "";
        Log.d("AndroidDecoder", "歌曲信息 Track info: mime:" + mime + " 采样率sampleRate:" + sampleRate + " channels:" + channelCount + " duration:" + durationUs);
        if (TextUtils.isEmpty(mime) || !mime.startsWith("audio/")) {
            Log.w("AndroidDecoder", "解码文件不是音频文件 mime:" + mime);
            extractor.release();
            return false;
        }

        // A track reported as "audio/ffmpeg" is relabelled with the standard MPEG audio type, in
        // the format too, so the decoder is looked up and configured under that type.
        if (mime.equals("audio/ffmpeg")) {
            mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
            format.setString(MediaFormat.KEY_MIME, mime);
        }

        try {
            codec = MediaCodec.createDecoderByType(mime);
            // No output surface, no crypto and flags 0, so the codec is configured as a plain
            // decoder that returns PCM in byte buffers.
            codec.configure(format, null, null, 0);
        } catch (Exception ex) {
            Log.w("AndroidDecoder", "解码器configure出错", ex);
            if (codec != null) codec.release();
            extractor.release();
            return false;
        }

        // Returning true relies on decodeSamples throwing rather than returning on failure.
        decodeSamples(extractor, codec, destPath, fromMs, toMs, decodeHandler, decodeListener);

        return true;
    }

    /**
     * Runs the decode loop for the range fromMs..toMs and writes converted PCM to destPath, then
     * optionally resamples that file. It always stops and releases the codec and the extractor
     * before returning or throwing.
     */
    private void decodeSamples(MediaExtractor extractor, MediaCodec codec, String destPath, int fromMs, int toMs, final Handler decodeHandler, final DecodeListener decodeListener) throws ComposeException {
        boolean getDecodeData = true;
        long startTimeMs = System.currentTimeMillis(); // 启动解码时间

        // 需要跳过的位置
        final long skipTimeUs = fromMs * 1000L;
        // 结束位置, 默认到结尾
        final long endTimeUs = toMs > 0 ? toMs * 1000L : -1;

        BufferedOutputStream bufferedOutputStream = FileUtil.openBufferedOutput(destPath);

        try {
            MediaFormat outputFormat = codec.getOutputFormat();
            // Width in bytes from the "bit-width" key, for example 16 gives 2; a missing key gives
            // 0, which later leaves convertBitDepth a no-op.
            bytesPerSample = (outputFormat.containsKey("bit-width") ? outputFormat.getInteger("bit-width") : 0) / 8;
        } catch (Exception ex) {
            // 读取位宽失败时保持原值
        }

        try {
            codec.start();

            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

            // selectAudioTrack finds the same first audio track again and selects it, so
            // readSampleData reads from that track.
            extractor.selectTrack(selectAudioTrack(extractor));

            // Start decoding and get the PCM output.
            MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();
            int inputBufferIndex;
            boolean sawInputEOF = false;
            long presentationTimeUs = 0;

            while (getDecodeData) {
                long nowTime = System.currentTimeMillis();
                if(nowTime - startTimeMs > 1000) {
                    startTimeMs = nowTime;
                }

                // 从extractor读取数据到codecInputBuffer
                // No input is asked for once end of input is queued.
                inputBufferIndex = sawInputEOF ? MediaCodec.INFO_TRY_AGAIN_LATER : codec.dequeueInputBuffer(100);
                // Each pass feeds at most one input buffer and drains at most one output buffer,
                // so input and output proceed in step.
                if(inputBufferIndex >= 0){
                    ByteBuffer buffer = codecInputBuffers[inputBufferIndex];
                    // A negative size means the extractor has no more samples; an empty buffer is
                    // then queued with the end-of-stream flag so the decoder can flush its
                    // remaining output.
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    if(sampleSize < 0) {
                        sawInputEOF = true;
                        sampleSize = 0;
                    } else {
                        // On end of stream presentationTimeUs keeps the time of the last real
                        // sample; it is also the time the skip and end checks below use.
                        presentationTimeUs = extractor.getSampleTime();
                    }
                    // 通知解码器有buffer需要解码
                    codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, sawInputEOF ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    // The extractor advances only after real data, since there is nothing left to
                    // move past once the end is reached.
                    if (!sawInputEOF)
                        extractor.advance();
                }
                else if (!sawInputEOF) {
                    // A negative index here means no input buffer became free within the 100
                    // microsecond timeout; the sample is simply retried on the next pass.
                    Log.w("SoundProcessTask", "inputBufferIndex" + inputBufferIndex);
                }

                // Get decoded stream from the decoder output buffers.
                int outputBufferIndex = codec.dequeueOutputBuffer(decodeInfo, 100);
                // Non-negative indices are decoded buffers; negative ones are status codes handled
                // in the switch below.
                if (outputBufferIndex >= 0) {
                    //由outputBuffer处理, 即解码后的数据
                    ByteBuffer buf = codecOutputBuffers[outputBufferIndex];
                    // The bytes are copied out before releaseOutputBuffer, because the released
                    // buffer goes back to the codec for reuse.
                    byte[] bytes = new byte[decodeInfo.size];
                    buf.get(bytes);
                    buf.clear();

                    //将解码后的数据释放
                    codec.releaseOutputBuffer(outputBufferIndex, false);

                    // The end-of-stream buffer may still carry data, so it is processed before the
                    // loop ends.
                    if ((decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        getDecodeData = false;
                    }

                    if (bytes.length > 0 && bufferedOutputStream != null) {
                        // The skip compares the time of the last sample queued to the decoder, not
                        // the output buffer's own time; with fromMs 1500, output is dropped until
                        // a queued sample reaches 1500000 us. Such a continue also skips the end
                        // check below.
                        if(presentationTimeUs < skipTimeUs) { // 没有到读取的部分
                            continue;
                        }
                        // The value of targetBitWidth only switches this on; output is always 2
                        // bytes per sample, for example 1-byte samples become 2-byte ones.
                        if (targetBitWidth > 0) bytes = convertBitDepth(bytesPerSample, 2, bytes);
                        // The sample width passed is 2, the width the previous step produces when
                        // it runs.
                        if (targetChannels > 0) bytes = convertFormat(channelCount, targetChannels, 2, bytes);
                        bufferedOutputStream.write(bytes);
                        feed(bytes, false); // 增加波形
                    }

                    // The end check runs after the write, so the buffer that crosses the end time
                    // is written whole. feed(null, true) closes the waveform before leaving the
                    // loop, at the end time or at the end of the stream.
                    if(!getDecodeData || endTimeUs > 0 && presentationTimeUs > endTimeUs) { // 读到结束位置
                        feed(null, true);
                        break;
                    }

                } else {
                    switch (outputBufferIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            // Output indices refer to the new array after this status, so the old
                            // array must not be used again.
                            codecOutputBuffers = codec.getOutputBuffers();
                            Log.w("SoundProcessTask", "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [AudioDecoder]output buffers have changed.");
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            // should happen before receiving buffers, and should only happen once
                            MediaFormat outputFormat = codec.getOutputFormat();
                            // Keys missing from the new format keep the values read from the track
                            // format.
                            sampleRate = outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sampleRate;
                            channelCount = outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channelCount;
                            bytesPerSample = 0;
                            if (outputFormat.containsKey("bit-width")) {
                                bytesPerSample = outputFormat.getInteger("bit-width") / 8;
                            }
                            // Passes the decoder's real output format and the track duration to
                            // the waveform envelope before any data is fed to it.
                            setFormat(sampleRate, channelCount, bytesPerSample, durationUs);
                            Log.w("SoundProcessTask", "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED [AudioDecoder]output format has changed to " + codec.getOutputFormat());
                            break;
                        default:
                            // This also logs INFO_TRY_AGAIN_LATER, returned when no output is
                            // ready within 100 microseconds; the loop just tries again.
                            Log.w("SoundProcessTask", "error:[AudioDecoder] dequeueOutputBuffer returned " + outputBufferIndex);
                            break;
                    }
                }
            }

            // Resampling runs only when a target rate is set and differs from the final decoded
            // rate, for example 48000 Hz decoded to a 44100 Hz target.
            if (targetSampleRate > 0 && sampleRate != targetSampleRate) {
                // The resampler reads the file, so the buffered tail is written out first.
                if (bufferedOutputStream != null) bufferedOutputStream.flush();
                resampleFile(sampleRate, targetSampleRate, destPath);
            }
            Log.d("SoundProcessTask", "文件解码成功");
        } catch (Exception ex) {
            Log.w("SoundProcessTask", "getDecodeData异常", ex);
            // Every exception, including an IOException from writing or resampling, is turned into
            // a ComposeException after logging.
            throw new ComposeException("解码出错");
        } finally {
            Log.d("SoundProcessTask", "文件解码成功XXX");
            // The finally block always closes the output and stops and releases the codec and the
            // extractor, whether decoding succeeded or threw.
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException ex) {
                    Log.w("SoundProcessTask", "关闭bufferedOutputStream异常", ex);
                }
            }

            if (codec != null) {
                codec.stop();
                codec.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /**
     * 将音频从channelCount 转换为channelCountTo
     * 只支持PCM格式
     */
    public static byte[] convertFormat(int channelCount, int channelCountTo, int bytesPerSample, byte[] inBuf) {
        // Equal channel counts, sample widths other than 1 or 2, and any channel pair other than 1
        // to 2 or 2 to 1 all return the input array itself, unchanged.
        if (channelCount != channelCountTo) { // 不同
            int bufSize = 0;
            byte[] outBuff = null;
            switch (bytesPerSample) {
                case 1:
                case 2:
                    bufSize = inBuf.length;
                    break;
                default:
                    return inBuf;
            }
            switch (channelCount) {
                case 1:
                    switch (channelCountTo) {
                        case 2:
                            outBuff = new byte[bufSize * 2];
                            switch (bytesPerSample) {
                                case 1:
                                    // Mono to stereo with 1-byte samples writes each byte twice,
                                    // as left and right.
                                    for (int i = 0; i < bufSize; i++) {
                                        outBuff[i * 2] = inBuf[i];
                                        outBuff[i * 2 + 1] = inBuf[i];
                                    }
                                    break;
                                case 2:
                                    // With 2-byte samples i steps over whole samples. For input a0
                                    // a1 b0 b1, i=0 writes a0 a1 a0 a1 to bytes 0..3 and i=2
                                    // writes b0 b1 b0 b1 to bytes 4..7.
                                    for (int i = 0; i < bufSize; i += 2) {
                                        // 左声道
                                        outBuff[2 * i] = inBuf[i];
                                        outBuff[2 * i + 1] = inBuf[i + 1];

                                        // 右声道
                                        outBuff[2 * i + 2] = inBuf[i];
                                        outBuff[2 * i + 3] = inBuf[i + 1];
                                    }
                                    break;

                            }
                            return outBuff;
                    }
                    break;
                case 2:
                    switch (channelCountTo) {
                        case 1:
                            outBuff = new byte[bufSize / 2];
                            switch (bytesPerSample) {
                                case 1:
                                    for (int i = 0; i < outBuff.length; i++) {
                                        // 左右声道取平均值
                                        outBuff[i] = (byte) ((inBuf[2 * i] + inBuf[2 * i + 1]) >> 1);
                                    }
                                    break;
                                case 2:
                                    // Each output sample at i, i+1 is built from the stereo frame
                                    // at 2i..2i+3 (left low and high, right low and high), so 4
                                    // input bytes become 2.
                                    for (int i = 0; i < outBuff.length; i += 2) {
                                        byte[] bData = PcmSampleUtil.mixSamples(inBuf[2 * i], inBuf[2 * i + 1], inBuf[2 * i + 2], inBuf[2 * i + 3], PcmFormat.SAMPLE_ORDER);
                                        outBuff[i] = bData[0];
                                        outBuff[i+1] = bData[1];
                                    }
                                    break;
                            }
                            return outBuff;
                    }
                    break;
            }
        }

        return inBuf;
    }

    /**
     * 重新调整字节宽度
     */
    public static byte[] convertBitDepth(int bitWidth, int toBitWidth, byte[] oldBuffer) {
        if (bitWidth != toBitWidth) {
            int bufSize = 0;
            byte[] outBuff = null;
            bufSize = oldBuffer.length;
            switch (bitWidth) {
                case 1:
                    switch(toBitWidth) {
                        case 2:
                            outBuff = new byte[bufSize * 2];
                            for (int i = 0; i < bufSize; i++) {
                                // Multiplying by 256 puts the byte in the high half of the 16-bit
                                // sample, for example 16 becomes 4096, which toBytes writes in
                                // PcmFormat.SAMPLE_ORDER.
                                short data = (short) (oldBuffer[i] * 256);
                                byte[] newData = PcmSampleUtil.toBytes(data, PcmFormat.SAMPLE_ORDER);
                                outBuff[2 * i] = newData[0];
                                outBuff[2 * i + 1] = newData[1];
                            }
                            return outBuff;
                    }
                    break;
                case 2:
                    switch (toBitWidth) {
                        case 1:
                            outBuff = new byte[bufSize / 2];
                            for (int i = 0; i < outBuff.length; ++i) {
                                short newData = PcmSampleUtil.toShort(oldBuffer[2 * i], oldBuffer[2 * i + 1], PcmFormat.SAMPLE_ORDER);
                                // Division truncates toward zero, so 4096 becomes 16 and -300
                                // becomes -1.
                                newData = (short)(newData / 256);
                                outBuff[i] = (byte) newData;
                            }
                            return outBuff;
                    }
            }
        }

        // Despite the parameter names these are widths in bytes, and only 1 to 2 and 2 to 1 are
        // converted; any other pair, including a width of 0, returns the buffer unchanged.
        return oldBuffer;
    }

    /**
     * 音频重采样, 原文件会修改
     * @param sampleRate 原采样率
     * @param newSampleRate 采样率
     * @param oldPcmPath 原音频文件地址
     */
    public static void resampleFile(int sampleRate, int newSampleRate, String oldPcmPath) throws IOException {
        // The resampled data goes to a sibling file named by appending "new" to the path, and that
        // file then replaces the original.
        String newPcmPath = oldPcmPath + "new";
        FileInputStream fis = new FileInputStream(new File(oldPcmPath));
        FileOutputStream fos = new FileOutputStream(new File(newPcmPath));
        // The resampler object is not kept: both streams are closed as soon as its constructor
        // returns.
        new AudioResampler(fis, fos, sampleRate, newSampleRate, 2, 2, 1, Integer.MAX_VALUE, 0.0, 0, true);
        fis.close();
        fos.close();
        // Moving the new file over the original path is how the original file is replaced.
        FileUtil.moveFile(newPcmPath, oldPcmPath);
    }

    private static boolean isAudioFormat(MediaFormat format) {
        return getMimeType(format).startsWith("audio/");
    }

    private static String getMimeType(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Returns the index of the first track whose mime type starts with "audio/", or -1 when there
     * is none. As a side effect it selects that track on the extractor.
     */
    private int selectAudioTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (isAudioFormat(format)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

}
