/*
 * Wraps an InputStream and adds the number of bytes returned by each read call to the public
 * bytesRead field, passing every other call straight to the wrapped stream.
 */
package app.scan;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link InputStream} decorator keeping track of data length.
 */
public final class CountingInputStream extends InputStream {

    /**
     * Number of bytes read so far.
     */
    public long bytesRead;

    /**
     * This stream's byte source.
     */
    private final InputStream stream;

    /**
     * Returns a new counting input stream.
     *
     * @param stream stream instance
     */
    public CountingInputStream(final InputStream stream) {
        this.stream = stream;
    }

    @Override
    public final int read() throws IOException {
        final int result = stream.read();
        // A result of -1 marks end of stream and is not counted; any other value is one byte
        // delivered.
        if (result != -1) {
            bytesRead += 1;
        }
        return result;
    }

    @Override
    public final int read(final byte[] target) throws IOException {
        final int result = stream.read(target);
        if (result != -1) {
            // A zero-length buffer can return 0, which adds nothing to the count.
            bytesRead += result;
        }
        return result;
    }

    @Override
    public final int read(final byte[] target, final int offset, final int length) throws IOException {
        final int result = stream.read(target, offset, length);
        if (result != -1) {
            bytesRead += result;
        }
        return result;
    }

    @Override
    public final int available() throws IOException {
        return stream.available();
    }

    @Override
    public final void close() throws IOException {
        stream.close();
    }

    @Override
    public final void mark(final int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public final boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public final long skip(final long byteCount) throws IOException {
       // Skipped bytes are not added to bytesRead, so the count covers only bytes handed to the
       // caller.
       return stream.skip(byteCount);
    }

    @Override
    public final synchronized void reset() throws IOException {
        // The wrapped stream goes back to its mark but bytesRead keeps its value, so bytes read
        // again after a reset are counted a second time.
        stream.reset();
    }
}
