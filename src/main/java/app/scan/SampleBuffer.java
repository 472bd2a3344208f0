/*
 * Abstract base holding a fixed-size float sample array, a count of stored samples and X and Y
 * scale factors. reset and setScale change only the count and scales and leave the sample values
 * in place.
 */
package app.scan;

public abstract class SampleBuffer<T> {
    public final float[] samples;
    protected int count = 0;
    protected float scaleX = 1.f;
    protected float scaleY = 1.f;

    private int head = 0;
    private int tail = 0;

    public SampleBuffer(int samples) {
        this.count = 0;
        this.samples = new float[samples];
    }

    final public void reset() {
        this.count = 0;
    }

    final public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
