/*
 * Provides LimitsConfig.DEFAULT from get() and nests DatabaseAgeBuckets, six public counters
 * serialized as a flat JSON object.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

public final class DatabaseAgeStats implements Bindings.InstanceFactory<LimitsConfig> {

  public static final class DatabaseAgeBuckets {
    public static final DatabaseAgeStats instance = new DatabaseAgeStats();
    public long bucket76;
    public long bucket52;
    public long bucket28;
    public long bucket0;
    public long bucket124;
    public long bucket172;

    public DatabaseAgeBuckets() {
    }
  
    /**
     * Writes the buckets with keys "0", "28", "52", "76", "124" and "172", in ascending key order
     * rather than declaration order.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("0", bucket0);
        json.put("28", bucket28);
        json.put("52", bucket52);
        json.put("76", bucket76);
        json.put("124", bucket124);
        json.put("172", bucket172);
        return json;
    }
    
  }

  
  /**
   * Fails with NullPointerException rather than returning null if DEFAULT has not been assigned.
   */
  @Override
  public final Object get() {
    LimitsConfig config = LimitsConfig.DEFAULT;
    if (config == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return config;
  }
}
