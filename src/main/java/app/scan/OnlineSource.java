/*
 * A file entry that carries a signature string and two cloud flags, stored boxed. It is always
 * typed ONLINE_PRECOGNIZED, so ScanResolver builds one SHA1 request for it.
 */
package app.scan;

import java.io.File;

public final class OnlineSource extends FileEntry {
    final String signature;
    final Boolean cloudFlag;
    final Boolean fromCloud;
    public OnlineSource(final File file, final String sig, final boolean isCloud, final boolean usedCloud) {
        super(file);
        signature = sig;
        cloudFlag = isCloud;
        fromCloud = usedCloud;
    }

    @Override
    public final ThreatType getType() {
        return ThreatType.ONLINE_PRECOGNIZED;
    }
}
