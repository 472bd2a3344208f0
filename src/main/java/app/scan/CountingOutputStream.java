package app.scan;

import java.io.IOException;
import java.io.OutputStream;

/**
 * {@link OutputStream} decorator keeping track of data length.
 */
public final class CountingOutputStream extends OutputStream {

    /**
     * Number of bytes written so far.
     */
    public long bytesWritten;

    /**
     * This stream's byte target.
     */
    private final OutputStream stream;

    /**
     * Returns a new counting output stream.
     *
     * @param stream stream instance
     */
    public CountingOutputStream(final OutputStream stream) {
        this.stream = stream;
    }

    @Override
    public final void write(final int oneByte) throws IOException {
        stream.write(oneByte);
        // The count is added only after the write returns, so a write that throws is not counted.
        bytesWritten += 1;
    }

    @Override
    public final void write(final byte[] buffer) throws IOException {
        stream.write(buffer);
        // Counts the whole array, matching a write of buffer.length bytes from offset 0.
        bytesWritten += buffer.length;
    }

    @Override
    public final void write(final byte[] buffer, final int offset, final int count) throws IOException {
        stream.write(buffer, offset, count);
        bytesWritten += count;
    }

    @Override
    public final void close() throws IOException {
        stream.close();
    }

    @Override
    public final void flush() throws IOException {
        stream.flush();
    }
}
