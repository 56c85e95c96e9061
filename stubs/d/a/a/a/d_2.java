// Stand-in for the obfuscated FFT class d.a.a.a.d_2 that RecordService uses for its visualizer,
// written from the app's calls; hands the work on to JTransforms (DoubleFFT_1D.realForward).
package d.a.a.a;

import org.jtransforms.fft.DoubleFFT_1D;

public class d_2 {
    private final int n;
    private final DoubleFFT_1D fft;

    /** An FFT of n points. */
    public d_2(int n) {
        this.n = n;
        this.fft = new DoubleFFT_1D(n);
    }

    /**
     * Transforms the first n values of x in place (real forward FFT). The result is packed the
     * JTransforms way: x[0] = Re[0], x[1] = Re[n/2], then Re[k], Im[k] pairs for 0 < k < n/2.
     */
    public void s(double[] x) {
        if (x.length < n) {
            throw new IllegalArgumentException("need " + n + " values, got " + x.length);
        }
        fft.realForward(x);
    }
}
