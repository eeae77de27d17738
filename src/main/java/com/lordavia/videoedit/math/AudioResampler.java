package com.lordavia.videoedit.math;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Changes the sample rate of interleaved little-endian signed PCM with a windowed-sinc filter
 * (Kaiser window, through BesselApprox). The constructor does the whole job.
 */
public class AudioResampler {
    // Stop-band attenuation the Kaiser window is shaped for, in dB.
    private static final double STOPBAND_DB = 96;
    // Zero crossings of the sinc on each side of its centre.
    private static final int ZERO_CROSSINGS = 32;
    // Kernel table points per input sample; values in between are interpolated.
    private static final int STEPS = 256;

    private final float[] input;
    private final int channels, frames, outBytes, num, den, half;
    private final double[] kernel;
    private final Random random = new Random(0);

    /**
     * @param sfrq    source rate in Hz
     * @param dfrq    target rate in Hz
     * @param bps     bytes per input sample (1 to 4)
     * @param dbps    bytes per output sample (1 to 4)
     * @param nch     channels
     * @param length  most input bytes read
     * @param att     output attenuation in dB
     * @param dither  0 for none, else triangular dither of one output step
     * @param twopass scans the output first and scales it down if it would clip
     */
    public AudioResampler(InputStream in, OutputStream out, int sfrq, int dfrq, int bps, int dbps, int nch,
                          long length, double att, int dither, boolean twopass) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int r; length > 0 && (r = in.read(chunk, 0, (int) Math.min(chunk.length, length))) > 0; length -= r) {
            bytes.write(chunk, 0, r);
        }
        byte[] raw = bytes.toByteArray();
        channels = nch;
        outBytes = dbps;
        frames = raw.length / (bps * nch);
        input = new float[frames * nch];
        for (int s = 0; s < input.length; s++) {
            int v = 0;
            for (int b = bps - 1; b >= 0; b--) v = (v << 8) | (raw[s * bps + b] & 0xff);
            input[s] = (v << (32 - 8 * bps)) / 2147483648f;
        }
        int g = gcd(sfrq, dfrq);
        num = sfrq / g;
        den = dfrq / g;
        // Cut-off in cycles per input sample is fc / 2: 90% of the lower rate's Nyquist
        // frequency, the rest left to the transition band; half is the reach on each side, in
        // input samples.
        double fc = 0.9 * Math.min(1.0, (double) dfrq / sfrq);
        half = (int) Math.ceil(ZERO_CROSSINGS / fc);
        double beta = 0.1102 * (STOPBAND_DB - 8.7), i0Beta = BesselApprox.evaluate(beta);
        kernel = new double[2 * half * STEPS + 2];
        for (int k = 0; k < kernel.length; k++) {
            double u = (double) k / STEPS - half, x = u / half;
            double sinc = u == 0 ? 1 : Math.sin(Math.PI * fc * u) / (Math.PI * fc * u);
            kernel[k] = Math.abs(x) > 1 ? 0 : fc * sinc * BesselApprox.evaluate(beta * Math.sqrt(1 - x * x)) / i0Beta;
        }
        double gain = Math.pow(10, -att / 20);
        if (twopass) {
            double peak = run(null, gain, 0);
            if (peak > 1) gain /= peak;
        }
        run(out, gain, dither);
    }

    /**
     * Filters the whole input, writing the output when out is given; answers its peak, 1 being
     * full scale.
     */
    private double run(OutputStream out, double gain, int dither) throws IOException {
        double full = Math.pow(2, 8 * outBytes - 1), peak = 0;
        long outFrames = ((long) frames * den + num - 1) / num;
        byte[] buf = new byte[outBytes * channels * 1024];
        int pos = 0;
        for (long n = 0; n < outFrames; n++) {
            // Output frame n sits at input position n * sfrq / dfrq, kept exact as i + frac.
            long at = n * num;
            int i = (int) (at / den);
            double frac = (double) (at % den) / den;
            for (int ch = 0; ch < channels; ch++) {
                double y = 0;
                for (int k = Math.max(0, i - half + 1); k <= Math.min(frames - 1, i + half); k++) {
                    y += input[k * channels + ch] * kernel(i - k + frac);
                }
                y *= gain;
                peak = Math.max(peak, Math.abs(y));
                long q = Math.round(y * full + (dither != 0 ? random.nextDouble() - random.nextDouble() : 0));
                q = Math.max((long) -full, Math.min((long) full - 1, q));
                for (int b = 0; b < outBytes; b++) buf[pos++] = (byte) (q >> (8 * b));
            }
            if (pos == buf.length || n == outFrames - 1) {
                if (out != null) out.write(buf, 0, pos);
                pos = 0;
            }
        }
        return peak;
    }

    /**
     * The kernel at u input samples from its centre, -half <= u < half.
     */
    private double kernel(double u) {
        double pos = (u + half) * STEPS;
        int k = (int) pos;
        return kernel[k] + (kernel[k + 1] - kernel[k]) * (pos - k);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
