/*
 * Turns a stream of raw PCM bytes into a smoothed amplitude envelope and hands it to a Listener.
 * setFormat must come before the first feed, because feed sizes its buffer from the stored rate,
 * channel count and sample size the first time it runs. feed collects bytes until the buffer fills
 * or a flush is asked for. flushEnvelope then reads the bytes as 16-bit little-endian samples,
 * takes per-bin peaks, smooths them with a three-point average, scales them to 0 to 1 and passes
 * them to Listener.onEnvelope. The last two bin values are carried from one call to the next in
 * carry.
 */
package com.lordavia.videoedit.waveform;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

//音频波形包络计算类
public class WaveformEnvelope {
    //采样频率
    private int sampleRate = 0;

    //声道计数
    private int channels = 0;
    /**
     * Stored only to be passed on to Listener.onFormat.
     */
    private long timestamp = 0;
    private int bytesPerSample = 0;
    private int spareValue = 0;

    /**
     * Bytes in one second of audio; set on the first non-flush feed and not changed by later
     * setFormat calls.
     */
    private int bufferSize = 0;

    private ByteBuffer byteBuffer;
    private ShortBuffer shortBuffer;

    /**
     * True until the first block with a whole bin has been processed; after that, smoothing starts
     * from carry.
     */
    private boolean firstBlock =true;
    /**
     * The last two bin values of the previous block; their smoothed outputs need the next block's
     * first value.
     */
    private int carry[] = null;

    /**
     * Number of sample frames whose peak makes one envelope value.
     */
    private int samplesPerBin =1024;
    private Listener listener;

    public WaveformEnvelope(Listener listener, int samplesPerBin){
        this.listener = listener;
        this.samplesPerBin = samplesPerBin;
    }


    /**
     * Only stores the format and reports it; no buffer is resized here.
     */
    protected void setFormat(int sampleRate, int channels, int bytesPerSample, long timeStamp){
        this.sampleRate=sampleRate;
        this.channels=channels;
        this.timestamp=timeStamp;
        this.bytesPerSample = bytesPerSample;
        if(listener!= null) {
            listener.onFormat(sampleRate,channels,bytesPerSample,timestamp,samplesPerBin);
        }

    }

    protected void feed(byte[]samples,boolean flush){
        if(listener != null) {
            // A flush processes whatever is already buffered and ignores samples.
            if (flush == true) {
                flushEnvelope(flush);
            } else {
                if (byteBuffer == null) {
                    // One second of audio, e.g. 44100 Hz × 2 bytes × 2 channels = 176400 bytes.
                    bufferSize = sampleRate *bytesPerSample*channels;
                    byteBuffer = ByteBuffer.allocate(bufferSize);

                }
                int avail = byteBuffer.remaining();
                // When the chunk is larger than the free space, only the part that fits is stored
                // now.
                if (avail < samples.length) {
                    byteBuffer.put(samples, 0, avail);
                } else {
                    byteBuffer.put(samples);
                }
                if (byteBuffer.remaining() == 0) {
                    // Both buffers are rewound so writing restarts at the front, and the rest of
                    // the chunk goes there. E.g. with 176000 of 176400 bytes used and a 1000-byte
                    // chunk, 400 bytes complete this block and 600 start the next; a remainder
                    // longer than the whole buffer makes put throw BufferOverflowException.
                    flushEnvelope(false);
                    ((Buffer) shortBuffer).rewind();
                    ((Buffer) byteBuffer).rewind();
                    if (avail < samples.length) {
                        byteBuffer.put(samples, avail, samples.length - avail);
                    }
                }
            }
        }

    }

    private void flushEnvelope(boolean inFlush){
        // The write position is the number of bytes collected since the last rewind.
        int lengthForBins = this.byteBuffer.position();
        ((Buffer) this.byteBuffer).rewind();
        // The order must be set before asShortBuffer, since the view takes the byte order the
        // buffer has when the view is created.
        this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.shortBuffer = this.byteBuffer.asShortBuffer();

        double []toGo=null;
        // Less than a whole bin counts as no new data.
        if (lengthForBins >= this.samplesPerBin * this.channels * 2) {
            // Counts whole bins only: 176400 bytes with 1024 frames and 2 channels gives 43 bins.
            // The trailing 272 bytes are dropped because the next write starts over at position 0.
            int numEnvVals = (lengthForBins / this.samplesPerBin) /
                    (this.channels * 2);
            ((Buffer) shortBuffer).rewind();
            ((Buffer) byteBuffer).rewind();
            int values[] = new int[numEnvVals];
            for (int i = 0; i < numEnvVals; i++) {
                int max = -1;
                for (int j = 0; j < samplesPerBin; j++) {
                    // Each frame's magnitude is the integer mean of its channels' absolute sample
                    // values.
                    int sum = 0;
                    for (int ch = 0; ch < channels; ch++) {
                        if (shortBuffer.remaining() > 0) {
                            sum += Math.abs(shortBuffer.get());
                        }
                    }
                    sum = sum / channels;
                    if (max < sum) {
                        max = sum;
                    }
                }
                // The bin's peak is compressed by a square root; a full-scale peak of 32768
                // becomes 181.
                max = (int) Math.sqrt(max);

                values[i] = max;
            }

            /*
             * Smooth the values with a three-point moving average. When not in flush,
             * the last two values are kept in carry for the next call.
             */

            if (firstBlock) {
                // The first block holds back its last value unless flushing, because that value's
                // average needs the next block's first value.
                if (inFlush) {
                    toGo = new double[numEnvVals];
                } else {
                    toGo = new double[numEnvVals - 1];
                }
                if (numEnvVals == 1) {
                    toGo[0] = values[0];
                } else if (numEnvVals == 2) {
                    toGo[0] = values[0];
                    toGo[1] = values[1];
                } else if (numEnvVals > 2) {
                    // The first value has no left neighbour, so it averages only itself and the
                    // next value.
                    toGo[0] = values[0] / 2.0 + values[1] / 2.0;
                    int i;
                    for (i = 1; i < numEnvVals - 1; i++) {
                        toGo[i] = values[i - 1] / 3.0 +
                                values[i] / 3.0 +
                                values[i + 1] / 3.0;
                    }
                    // After the loop, i equals numEnvVals - 1, so carry keeps the last two values.
                    if (!inFlush) {
                        carry = new int[2];
                        carry[0] = values[i - 1];
                        carry[1] = values[i];
                    } else {
                        toGo[numEnvVals - 1] = values[numEnvVals - 2] / 2.0 +
                                values[numEnvVals - 1] / 2.0;
                        carry = null;
                    }
                }
                this.firstBlock = false;
            } else {
                // Later blocks first emit the value held back from the previous block, so the
                // output is one longer than the value count on flush and equal to it otherwise.
                if (inFlush) {
                    toGo = new double[numEnvVals + 1];
                } else {
                    toGo = new double[numEnvVals];
                }
                // Smoothed value for carry[1], centred between carry[0] and values[0].
                toGo[0] = carry[0] / 3.0 +
                        carry[1] / 3.0 +
                        values[0] / 3.0;
                if (numEnvVals > 1) {
                    toGo[1] = carry[1] / 3.0 +
                            values[0] / 3.0 +
                            values[1] / 3.0;
                }
                int i = 2;
                for (; i < numEnvVals; i++) {
                    // toGo[i] is centred on values[i - 1], one position behind, because slot 0
                    // went to carry[1].
                    toGo[i] = values[i - 2] / 3.0 +
                            values[i - 1] / 3.0 +
                            values[i] / 3.0;
                }
                // After the loop, i equals numEnvVals when there are at least two values, so carry
                // gets the last two.
                if (!inFlush) {
                    carry[0] = values[i - 2];
                    carry[1] = values[i - 1];
                } else {
                    // With one value, the one before it is carry[1].
                    toGo[numEnvVals] = (numEnvVals > 1 ? values[numEnvVals - 2] : carry[1]) / 2.0 +
                            values[numEnvVals - 1] / 2.0;
                    carry = null;
                }

            }
        }else if (inFlush && carry != null) {
            // A flush with less than a whole bin still emits the held-back last value, averaged
            // with itself.
            toGo = new double[]{
                    carry[1] / 2.0 + carry[1] / 2.0
            };
        }

        double []out = null;
        if (toGo != null) {
            out = new double[toGo.length];
            for (int i = 0; i < out.length; i++) {
                //divide by 255 to scale to 0 to 1 range
                double toSquare = toGo[i] / 255.0;
                //clamp to 0 to 1
                if (toSquare < 0) {
                    toSquare = 0;
                }
                if (toSquare > 1) {
                    toSquare = 1;
                }
                // Squaring after the clamp keeps the range 0 to 1, e.g. 181 / 255 ≈ 0.71 becomes
                // about 0.50.
                out[i] = toSquare * toSquare;
            }
        }
        // out is null when there was neither a whole bin of new data nor a carry.
        listener.onEnvelope(out, inFlush);
    }


    /**
     * Callbacks for the format, once per setFormat call, and for each envelope block, with isFlush
     * marking blocks produced by a flush.
     */
    public interface Listener{
        void onFormat(int sampleRate,int channels,int bytesPerSample,long timestamp,int samplePerBin);
        void onEnvelope(double envelope[],boolean isFlush);
    }

}
