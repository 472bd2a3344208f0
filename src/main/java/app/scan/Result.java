/*
 * Contract for results: each one exposes the Status describing its outcome.
 */
package app.scan;

import com.google.android.gms.common.api.Status;

public interface Result {
    Status getStatus();
}
