/*
 * Builds a new MP4 from a source video or audio file. The video track, if there is one, is copied
 * sample by sample from startMs on. The audio is replaced by a mix of the source's own sound and
 * any music items. Each audio input is decoded by AudioDecoder to a mono 44100 Hz PCM temp file,
 * which the mixer reads as two-byte samples. mixPcmToFile blends those files chunk by chunk
 * through mixSamples, and encodeAudioToTrack re-encodes the blend in the source audio's mime type
 * into the same muxer. mix drives this path and must add every muxer track before start() and
 * before any sample is written.
 */
package com.lordavia.videoedit.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.lordavia.lib.util.Logger;
import com.lordavia.common.MyApp;
import com.lordavia.videoedit.audio.decode.AudioDecoder;
import com.lordavia.videoedit.audio.exception.ComposeException;
import com.lordavia.videoedit.audio.pcm.PcmSampleUtil;
import com.lordavia.videoedit.model.AudioTrackManager;
import com.lordavia.videoedit.model.MusicItem;
import com.lordavia.videoedit.model.PcmTrack;
import com.lordavia.videoformatconversion.util.MediaDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 音频混合剪辑类
 **/

public class AudioMixer {
    private static final String TAG = AudioMixer.class.getSimpleName();
    private final int startMs;
    private final int endMs;
    private final long startUs;
    private final long endUs;
    private Context context;
    private MixListener listener;
    /**
     * Set to false only when the source has no audio track; the finally block of mix reads it to
     * decide whether the muxer was started and must be stopped.
     */
    boolean hasAudio = true;

    public void setListener(MixListener listener) {
        this.listener = listener;
    }

    /**
     * onStart fires once the extractor and muxer exist, before any track is inspected;
     * onNoAudioTrack fires before the empty output file is deleted.
     */
    public interface MixListener {
        void onNoAudioTrack();

        void onStart();
    }

    /**
     * Callers pass milliseconds; startUs and endUs hold each value multiplied by 1000.
     */
    public AudioMixer(int startMs, int endMs, Context context) {
        this.startMs = startMs;
        this.endMs = endMs;
        startUs = startMs * 1000L;
        endUs = endMs * 1000L;
        this.context = context;
    }
    /**
     * 音频合成音频
     *
     * @param tracks  音频编辑轨道
     * @param path    原视频路径,或者原音频路径
     * @param newPath 新音频保存的路径
     */
    public String mix(AudioTrackManager tracks,String path,String newPath) throws ComposeException, IOException {
        // Returns newPath after the copy and the audio encode, or "" when the source has no audio
        // track; both resources are declared outside the try so the finally block can release
        // whichever was created.
        MediaExtractor videoExtractor = null; //视频提取器
        MediaMuxer videoMuxer = null;
        int videoDuration = 0; //视频时长
        MediaFormat audioFormat = null;
        MediaFormat videoFormat = null;
        int videoTrackIndex = -1;
        int audioTrackIndex = -1;
        try {
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(path);
            videoMuxer = new MediaMuxer(newPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (listener != null) listener.onStart();
            int videotrackCount = videoExtractor.getTrackCount();
            int inputBufferSize = 0;
            // Each track is classified by its mime prefix; with several tracks of one kind, the
            // last one seen is kept.
            for (int i = 0; i < videotrackCount; i++) {
                MediaFormat inputFormat = videoExtractor.getTrackFormat(i);
                String mimeType = inputFormat.getString(MediaFormat.KEY_MIME);
                if (mimeType.startsWith("video/")) {
                    // Sizes the buffer that holds one copied video sample; it stays 0 when there
                    // is no video, and then the copy loop never runs.
                    inputBufferSize = inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    long vduration = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;
                    // Microseconds to milliseconds, e.g. a duration of 12,345,678 µs gives 12345
                    // ms; this later bounds how much mixed PCM is encoded.
                    videoDuration = (int) (vduration / 1000);
                    videoFormat = inputFormat;
                    videoTrackIndex = i;

                    Log.d(TAG,"ComineMusic: videotrackindex : "+ videoTrackIndex);
                }else  if (mimeType.startsWith("audio/")){
                    audioFormat = inputFormat;
                    audioTrackIndex = i;
                    // Without a video track, the audio's duration bounds the encoding.
                    if (videoTrackIndex < 0 && inputFormat.containsKey(MediaFormat.KEY_DURATION)) videoDuration = (int) (inputFormat.getLong(MediaFormat.KEY_DURATION) / 1000);
                    Log.d(TAG,"ComineMusic: audioTrackIndex : "+audioTrackIndex);

                }
            }

            //检查是否存在音轨
            if (audioTrackIndex < 0){
                hasAudio = false;
                if (listener!=null){
                    listener.onNoAudioTrack();
                }
                // The MediaMuxer constructor has already created the file at newPath, so it is
                // removed before returning the empty result.
                new File(newPath).delete();
                return "";
            }

            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

            // MediaMuxer accepts tracks only before start(). The audio track takes the format its
            // samples are re-encoded to (the source's mime, 44100 Hz, mono); the encoder's first
            // output carries its codec data.
            int videoInputTrack = videoFormat != null ? videoMuxer.addTrack(videoFormat) : -1;
            int audioInputTrack = videoMuxer.addTrack(MediaFormat.createAudioFormat(audioFormat.getString(MediaFormat.KEY_MIME), 44100, 1));
            videoMuxer.start();

            ByteBuffer inputBuffer = ByteBuffer.allocate(inputBufferSize);

            // seekTo acts on the selected tracks; with no video track nothing is selected, and the
            // seek has no sample to land on.
            if (videoTrackIndex >= 0) videoExtractor.selectTrack(videoTrackIndex);
            videoExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            long startReadvideoPts = -1;

            // Runs only for a video track and ends on the break below, either at the end of the
            // window or when the extractor has no more samples.
            while (videoTrackIndex >= 0) {
                int sampleSize = videoExtractor.readSampleData(inputBuffer, 0);
                long currentReadvideoPts = videoExtractor.getSampleTime();
                // When endMs > 0, timestamps are rebased so the first read sample is at 0.
                // Otherwise the original timestamps are kept and the copy runs to the end of the
                // track.
                if (endMs > 0) {
                    if (startReadvideoPts < 0){
                        startReadvideoPts = currentReadvideoPts;
                    }
                    currentReadvideoPts -= startReadvideoPts;
                }

                // With startMs 2000 and endMs 7000 the window is 5,000,000 µs, so the first sample
                // whose rebased time reaches that value is not written; readSampleData returns a
                // negative size at the end of the track.
                if (endMs > 0 && currentReadvideoPts >= endUs - startUs
                        || sampleSize < 0) {
                    Logger.d("startReadTime:" + startReadvideoPts
                            + ",currentReadTime(end):" + currentReadvideoPts);
                    break;
                }

                videoBufferInfo.size = sampleSize;
                videoBufferInfo.presentationTimeUs = currentReadvideoPts;
                videoBufferInfo.offset = 0;
                // Copying the extractor's flags keeps sync samples marked as key frames in the
                // output.
                videoBufferInfo.flags = videoExtractor.getSampleFlags();
                videoMuxer.writeSampleData(videoInputTrack, inputBuffer,
                        videoBufferInfo);

                videoExtractor.advance();

            }

            // Unselecting leaves the extractor free of the video track before the audio work,
            // which does not read from it.
            if (videoTrackIndex >= 0) videoExtractor.unselectTrack(videoTrackIndex);

            //混合音频
            if (tracks !=null){
                List<PcmTrack> list = new ArrayList<>();
                AudioDecoder audioDecoder = new AudioDecoder();
                audioDecoder.setTargetChannels(1);
                audioDecoder.setTargetBitWidth(2);
                audioDecoder.setTargetSampleRate(44100);
                // Temp files are named after the track's index and its file name, so two inputs with
                // the same name get their own temp paths.
                String outputPath = MediaDirs.getTempDir(MyApp.getContext()) + File.separator + list.size() + "_" + ( new File(tracks.getSourcePath()).getName()) + ".temp";
                // Only the startMs to endMs span of the source is decoded, so every PCM file
                // begins at the window's start.
                audioDecoder.decode(tracks.getSourcePath(), outputPath, startMs, endMs);
                // When music items exist, a source volume of 0 is raised to 0.1 so the original
                // sound stays faintly audible; with no music the source keeps its volume, even 0.
                if (tracks.getMusicItems().size()>0){
                    list.add(new PcmTrack(outputPath,tracks.getBgmVolume()==0?0.1f:tracks.getBgmVolume()));

                }else{

                    list.add(new PcmTrack(outputPath,tracks.getBgmVolume()));
                }
                Logger.d(TAG,"ComineMusic: "+tracks.getMusicItems().toString());
                for (MusicItem item:tracks.getMusicItems()
                     ) {
                    // A music item at volume 0 is skipped entirely: it is not decoded and gets no
                    // slot in the mix, so it does not count toward the divisor in mixSamples.
                    if (item.getVolume()!=0){
                        AudioDecoder decoder = new AudioDecoder();
                        decoder.setTargetChannels(1);
                        decoder.setTargetBitWidth(2);
                        decoder.setTargetSampleRate(44100);
                        String out = MediaDirs.getTempDir(MyApp.getContext()) + File.separator + list.size() + "_" + (new File(item.getPath()).getName()) + ".temp";
                        decoder.decode(item.getPath(), out, startMs, endMs);
                        list.add(new PcmTrack(out,item.getVolume()));
                    }

                }

                Log.d(TAG, "ComineMusic: pcmtostring"+list.toString());
                // The mixed PCM path is the output file's name plus "_cp.temp" in the temp
                // directory, so different outputs do not share a mix file.
                final String compoundPcmAudioPath = MediaDirs.getTempDir(MyApp.getContext()) + File.separator + (new File(newPath).getName()) + "_cp.temp";
                mixPcmToFile(list,compoundPcmAudioPath);
                Logger.d("compoundPcmAudioPath:" + compoundPcmAudioPath);
                // Encodes from 0 to the full source video duration in milliseconds (the audio's
                // when there is no video).
                encodeAudioToTrack(videoMuxer, audioInputTrack, audioFormat, compoundPcmAudioPath,0,videoDuration);



            }
            File fileNew = new File(newPath);
            if (fileNew.exists()) {
                fileNew.deleteOnExit();
            }

            Logger.d("writeaudio finish" + newPath);

        } finally {
            // The muxer is started only when an audio track was found, so only then is it stopped;
            // muxer and extractor are released either way.
            if (hasAudio) {
                if (videoMuxer != null) {
                    videoMuxer.stop();
                    videoMuxer.release();
                }

                if (videoExtractor != null) {
                    videoExtractor.release();
                }
            } else {
                if (videoMuxer != null) videoMuxer.release();
                if (videoExtractor != null) videoExtractor.release();
            }
        }
        // Reached only on the path that found an audio track; the no-audio path returned "" above.
        return newPath;
    }

    /**
     * Mix several PCM files into one PCM file, sample by sample.
     */
    private static void mixPcmToFile(List<PcmTrack> files, String target) throws IOException {
        // The target is opened before the inputs, so an input that cannot be opened leaves the
        // target created and empty.
        RandomAccessFile randomAccessTargetFile = new RandomAccessFile(target, "rw");
        // "rw" keeps what an earlier mix to the same path left there; it is cut away.
        randomAccessTargetFile.setLength(0);
        final FileChannel target_ch = randomAccessTargetFile.getChannel();
        List<RandomAccessFile> randomAccessFiles_list = new ArrayList<>();
        List<FileChannel> ch_list = new ArrayList<>();
        // Channels and files are stored in the same order as the PcmTrack list, so index m
        // addresses the same track in files, ch_list and randomAccessFiles_list.
        for (PcmTrack file : files) {
            RandomAccessFile f = new RandomAccessFile(file.getPath(), "r");
            ch_list.add(f.getChannel());
            randomAccessFiles_list.add(f);
        }

        // A LinkedHashMap keeps the insertion order of this round's reads, so its values and its
        // keys come out in matching order for mixSamples.
        Map<PcmTrack, byte[]> samples_map = new LinkedHashMap<>();
        List<FileChannel> finished = new ArrayList<>();

        // Each round reads at most 100 bytes per input, i.e. 50 two-byte samples, so a mixed chunk
        // never exceeds the 100-byte targetBuffer.
        ByteBuffer targetBuffer = ByteBuffer.allocate(100);
        ByteBuffer ch_buf = ByteBuffer.allocate(100);
        while (true) {
            for (int m = 0; m < ch_list.size(); m++) {
                if (finished.contains(ch_list.get(m))) {
                    continue;
                }
                // rewind resets only the position; the limit stays at the capacity of 100 because
                // this buffer is never flipped.
                ch_buf.rewind();
                // A channel that returns 0 or -1 is treated as finished and skipped in every later
                // round, so shorter inputs simply drop out of the mix.
                int r = ch_list.get(m).read(ch_buf);
                Logger.d(ch_list.get(m).toString() + "bytebuffer channel r = " + r);
                if (r > 0) {
                    Logger.d("bytebuffer position  = " + ch_buf.position());

                    ch_buf.rewind();
                    byte[] arr = new byte[r];
                    ch_buf.get(arr);
                    samples_map.put(files.get(m), arr);
                } else {
                    finished.add(ch_list.get(m));
                }

            }
            // An empty map means no channel produced bytes this round, which happens only once
            // every input is finished.
            if (samples_map.size() == 0) {
                // all channel is finished.
                break;
            }
            // Volumes are looked up by position in the key list, which lines up with the order of
            // values because both come from the same map.
            mixSamples(samples_map.values(), targetBuffer,new ArrayList<>(samples_map.keySet()));

            // flip limits the write to the bytes mixSamples put, then clear readies the buffer for
            // the next round.
            targetBuffer.flip();
            target_ch.write(targetBuffer);
            targetBuffer.clear();

            samples_map.clear();
        }

        target_ch.close();
        randomAccessTargetFile.close();
        targetBuffer.clear();
        ch_buf.clear();
        for (FileChannel ch : ch_list) {
            ch.close();
        }

        for (RandomAccessFile f : randomAccessFiles_list) {
            f.close();
        }

    }

    /**
     * Mix all given samples. sum and divide.
     */
    private static void mixSamples(Collection<byte[]> sampleSet, ByteBuffer buf,List<PcmTrack> pcmList) {

        // The longest array in the round sets how many sample positions are produced; shorter
        // arrays simply stop contributing past their end.
        int maxlen = 0;
        for (byte[] samples : sampleSet) {
            maxlen = samples.length > maxlen ? samples.length : maxlen;
        }
        // The divisor is the number of arrays read this round, including any that run out before
        // maxlen.
        int number = sampleSet.size();
        // Each step handles one two-byte sample, so a 100-byte array gives pos 0 to 49.
        for (int pos = 0; pos * 2 < maxlen; pos++) {
            short dest;
            float result = 0;


            int index = -1;

            short sum = 0;
            for (byte[] samples : sampleSet) {
                index++;

                if (pos * 2 >= samples.length) {
                    continue;
                }

                // Both the decode here and the encode below use the platform's native byte order,
                // so read and written samples agree.
                result = PcmSampleUtil.toSample(samples[pos * 2], samples[pos * 2 + 1], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

                // With volumes 1.0 and 0.5 and decoded values 1000 and 2000, both become 1000
                // after scaling, and with two arrays the sum is 500 + 500 = 1000.
                dest = (short) (result * pcmList.get(index).getVolume()) ;
                // Dividing before adding keeps each share at most one nth of a sample; the
                // compound assignment narrows the int result back to short.
                sum += dest / number;
            }


            // Exactly one two-byte sample is appended per position, so the chunk grows by 2 ×
            // (number of positions) bytes.
            buf.put(PcmSampleUtil.toBytes(sum, ByteOrder.nativeOrder() ==
                    ByteOrder.BIG_ENDIAN));
        }
    }



    /**
     * Encodes the mixed PCM file into audioInputTrack of the started muxer. It feeds up to
     * 2048-byte chunks to a MediaCodec encoder set to mono, 44100 Hz and 64 kbps in the source's
     * mime type, while draining encoded frames into the muxer in the same loop. It stops after the
     * encoder reports end of stream. The span to encode, from startTimeMills to endTimeMills, sets
     * how many PCM bytes are read at most.
     */
    private void encodeAudioToTrack(MediaMuxer videoMuxer, int audioInputTrack, MediaFormat audioFormat, String audioPath,int startTimeMills,int endTimeMills) throws IOException {
        int audioSampleRateInHz = 44100;
        int audioChannel = 1;
        int audioTrackBitrate = 64000;
        String mimeType = audioFormat.getString(MediaFormat.KEY_MIME);

        MediaCodec audioEncodecCoder = MediaCodec.createEncoderByType(mimeType);
        MediaFormat audioEncodeFormat = MediaFormat.createAudioFormat(mimeType, audioSampleRateInHz, audioChannel);
        audioEncodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioTrackBitrate);

        audioEncodecCoder.configure(audioEncodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioEncodecCoder.start();
        MediaCodec.BufferInfo audioEncodeBuffferInfo = new MediaCodec.BufferInfo();
        ByteBuffer[] encoderOutputBuffers = audioEncodecCoder.getOutputBuffers();
        ByteBuffer[] encoderInputBuffers = audioEncodecCoder.getInputBuffers();

        FileInputStream audioInputStream = null;
        FileChannel fileChannel = null;
        ByteBuffer buffer = null;

        // Bytes of mono two-byte PCM in the span, e.g. 10000 ms gives 10000 × 44100 / 1000 × 1 × 2
        // = 882,000 bytes.
        long totalBytes = (long) (endTimeMills - startTimeMills) * audioSampleRateInHz / 1000 * audioChannel * 2;
        long readBytes = 0;
        byte[] data = new byte[2048];
        List<Integer> audioSampleSizeList = new ArrayList<>();
        long presentationTimeStamp = 0;


        boolean audioINputEOF = false;
        // A read chunk waits here until an input buffer takes it.
        boolean dataPending = false;

        try {
            audioInputStream = new FileInputStream(audioPath);
            fileChannel = audioInputStream.getChannel();
            buffer = ByteBuffer.allocate(data.length);

            int r = 0;
            while (true) {   //数据循环送到编码队列中

                // No new chunk is read while one is still waiting for an input buffer, and nothing
                // more is fed after end of stream has been queued.
                if (!audioINputEOF && !dataPending) {
                    if (readBytes >= totalBytes) {
                        // End of stream goes in an empty buffer with flag END_OF_STREAM; if no
                        // buffer is free within 10 ms, the next pass tries again.
                        int eosIndex = audioEncodecCoder.dequeueInputBuffer(10000);
                        if (eosIndex >= 0) {
                            audioEncodecCoder.queueInputBuffer(eosIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            audioINputEOF = true;
                        }
                    } else {//还有数据,就一直送到队列中
                        buffer.rewind();
                        r = fileChannel.read(buffer);
                        if (r > 0 && readBytes <= totalBytes) {
                            readBytes += r;
                            // Trims the last chunk to the span, e.g. totalBytes 882,000 with
                            // 880,640 read before and r 2048 gives a 1360-byte chunk.
                            if (readBytes > totalBytes) {
                                data = new byte[(int) (totalBytes - (readBytes - r))];
                            } else {
                                // A short final read shrinks data to r, so only real bytes are
                                // queued.
                                if (r < 2048) {
                                    data = new byte[r];
                                }
                            }
                            buffer.rewind();
                            // Copies the first data.length bytes of the read chunk into data.
                            buffer.get(data);
                            dataPending = true;
                        } else {
                            // 表示已经data取完了
                            int eosIndex = audioEncodecCoder.dequeueInputBuffer(10000);

                            if (eosIndex >= 0) {
                                audioEncodecCoder.queueInputBuffer(eosIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                audioINputEOF = true;
                            }

                        }
                    }
                }


                //将取到的data放到编码队列中
                int inputBufferIndex = dataPending ? audioEncodecCoder.dequeueInputBuffer(10000) : -1;
                if (inputBufferIndex >= 0) {
                    dataPending = false;
                    encoderInputBuffers[inputBufferIndex].clear();
                    if (data.length > encoderInputBuffers[inputBufferIndex].remaining()) {
                        continue;
                    } else {
                        encoderInputBuffers[inputBufferIndex].put(data);
                    }
                    audioEncodecCoder.queueInputBuffer(inputBufferIndex, 0, data.length, presentationTimeStamp, 0);
                    // Each queued chunk moves the timestamp by 2048000000 / 88200 = 23219 µs, the
                    // length of 1024 mono two-byte samples at 44100 Hz.
                    presentationTimeStamp += 1000000 * 2 * 1024 / (audioSampleRateInHz * audioChannel * 2); //计算presentationtimestamp,pcm编码 int16  ,直接计算


                }

                //编码输出
                int outputBufferIndex = audioEncodecCoder.dequeueOutputBuffer(audioEncodeBuffferInfo, 100);
                // Only non-empty output with a non-negative timestamp is written; the bytes are
                // copied out before releaseOutputBuffer returns the buffer to the codec.
                if (outputBufferIndex >= 0 && audioEncodeBuffferInfo.size > 0 && audioEncodeBuffferInfo.presentationTimeUs >= 0) {
                    Logger.d("info.presentationTimeUs:" + audioEncodeBuffferInfo.presentationTimeUs);
                    audioSampleSizeList.add(audioEncodeBuffferInfo.size);
                    byte[] outData = new byte[audioEncodeBuffferInfo.size];
                    encoderOutputBuffers[outputBufferIndex].get(outData, 0, audioEncodeBuffferInfo.size);
                    encoderOutputBuffers[outputBufferIndex].clear();
                    audioEncodecCoder.releaseOutputBuffer(outputBufferIndex, false);
                    //将音频数据写入到混编器中
                    ByteBuffer wrappedBuffer = ByteBuffer.allocate(audioEncodeBuffferInfo.size);
                    wrappedBuffer.put(outData);
                    wrappedBuffer.flip();
                    videoMuxer.writeSampleData(audioInputTrack, wrappedBuffer, audioEncodeBuffferInfo);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = audioEncodecCoder.getOutputBuffers();

                }

                // 如果已经录制结束，则不再在循环中运行，以节省效率
                if ((audioEncodeBuffferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    audioEncodecCoder.stop();
                    audioEncodecCoder.release();
                    audioEncodecCoder = null;
                    break;
                }


            }
        } finally {
            // Non-null only when the loop left through an exception, so the encoder is still
            // released.
            if (audioEncodecCoder != null) {
                audioEncodecCoder.release();
            }

            // Both closes are attempted even if one fails, and the last close error is kept;
            // thrown from finally, it replaces any exception from the try block.
            IOException exception = null;
            if (audioInputStream != null)
                try{
                    audioInputStream.close();
                }catch (IOException e){
                    exception = e;
                }
            if (fileChannel != null)
                try{
                    fileChannel.close();
                }catch (IOException e){
                    exception = e;
                }
            if (buffer != null) {
                buffer.clear();
            }
            if (exception != null) {

                throw exception;
            }
        }
    }
}
