package app.scan;

import java.io.ByteArrayOutputStream;

/**
 * An upload in progress: {@link #buffer} holds the request bytes not yet sent; resetting it drops
 * them, so a cancelled upload sends nothing more.
 */
public final class Uploader {
    /** Request bytes assembled and not yet sent. */
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
}
