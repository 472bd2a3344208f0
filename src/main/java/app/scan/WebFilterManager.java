/*
 * An eagerly created singleton holding one volatile flag, so a value set on one thread is seen by
 * the others; setEnabled is its only writer.
 */
package app.scan;

/**
 * The on/off switch of parental control's web content filter. ProtectionManager turns it on and
 * off with the parental control feature; the filter applies the blocked categories of
 * ParentalControlSettings only while it is on.
 */
public final class WebFilterManager {
    private static final WebFilterManager INSTANCE = new WebFilterManager();

    private volatile boolean enabled;

    private WebFilterManager() {
    }

    public static WebFilterManager getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
