/*
 * Holds the static key, builder and Api descriptor that tie the common API to GmsClientImpl. Each
 * instance also pairs a float value with an x index and prints both.
 */
package app.scan;

public class CommonApi {
    public static final Api.ClientKey<GmsClientImpl> CLIENT_KEY = new Api.ClientKey<>();
    private static final Api.ClientBuilder<GmsClientImpl, Object> CLIENT_BUILDER = new ClientBuilderImpl();
    public static final Api<Object> API = new Api<Object>("Common.API", CLIENT_BUILDER, CLIENT_KEY);
    public static final ApiImpl API_IMPL = new DefaultApiImpl();
    private float value;
    private Object data;
    public int xIndex;

    public CommonApi() {
        this.value = 0.0f;
        this.xIndex = 0;
        this.data = null;
    }

    /**
     * Fields are first reset to their defaults and then overwritten, so data stays null in both
     * constructors.
     */
    public CommonApi(float val, int xIndex) {
        this.value = 0.0f;
        this.xIndex = 0;
        this.data = null;
        this.value = val;
        this.xIndex = xIndex;
    }

    public float getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return "Entry, xIndex: " + this.xIndex + " val (sum): " + getValue();
    }
}
