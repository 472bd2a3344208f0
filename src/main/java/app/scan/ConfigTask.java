/*
 * Runs as a Callable that copies fields of the given config into a "client" JSON object and stores
 * it as state on the owner. Nothing is returned. A JSON error is thrown out of call to whoever
 * runs the task.
 */
package app.scan;

import android.content.Context;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/** Puts the client's configuration (product, tenant, language, package, version) into the state every event carries. */
final class ConfigTask implements Callable<Object> {
    private final UpstreamImplementation owner;
    private final Context context;
    private final SafeParcelReader config;

    ConfigTask(UpstreamImplementation owner, Context context, SafeParcelReader config) {
        this.owner = owner;
        this.context = context;
        this.config = config;
    }

    @Override
    public final Object call() throws Exception {
        JSONObject client = new JSONObject();
        client.put("product", config.ˎ);
        client.put("tenant", config.ˏ);
        client.put("language", config.ˋ);
        // A null package field falls back to the running app's own package name.
        client.put("package", config.ॱ != null ? config.ॱ : context.getPackageName());
        client.put("version", config.ˊ);
        // The whole object is stored at once under "client", replacing whatever the owner held
        // there.
        owner.putState("client", client);
        return null;
    }
}
