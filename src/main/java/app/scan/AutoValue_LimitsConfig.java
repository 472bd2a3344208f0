/*
 * Holds the five limits of a LimitsConfig as final fields, which only the nested Builder fills.
 * Equality and hash come from those values, so two configs with the same numbers match. The
 * Builder tracks each property in a nullable box so that build() can tell "never set" apart from
 * "set". Any property left unset fails the build with an IllegalStateException.
 */
package app.scan;

/**
 * The implementation of {@link LimitsConfig} that AutoValue would generate; written by hand
 * because the build runs no annotation processor.
 */
final class AutoValue_LimitsConfig extends LimitsConfig {
  private final long windowMillis;
  private final int maxBatchSize;
  private final int priority;
  private final long backoffMillis;
  private final int maxRetries;

  private AutoValue_LimitsConfig(long windowMillis, int maxBatchSize, int priority, long backoffMillis, int maxRetries) {
    this.windowMillis = windowMillis;
    this.maxBatchSize = maxBatchSize;
    this.priority = priority;
    this.backoffMillis = backoffMillis;
    this.maxRetries = maxRetries;
  }

  @Override
  long getWindowMillis() {
    return windowMillis;
  }

  @Override
  int getMaxBatchSize() {
    return maxBatchSize;
  }

  @Override
  public int getPriority() {
    return priority;
  }

  @Override
  long getBackoffMillis() {
    return backoffMillis;
  }

  @Override
  int getMaxRetries() {
    return maxRetries;
  }

  @Override
  public String toString() {
    return "LimitsConfig{"
        + "windowMillis=" + windowMillis + ", "
        + "maxBatchSize=" + maxBatchSize + ", "
        + "priority=" + priority + ", "
        + "backoffMillis=" + backoffMillis + ", "
        + "maxRetries=" + maxRetries
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality reads the other side through the LimitsConfig getters, so any LimitsConfig with the
    // same five values counts as equal, not only this class.
    if (o instanceof LimitsConfig) {
      LimitsConfig that = (LimitsConfig) o;
      return this.windowMillis == that.getWindowMillis()
          && this.maxBatchSize == that.getMaxBatchSize()
          && this.priority == that.getPriority()
          && this.backoffMillis == that.getBackoffMillis()
          && this.maxRetries == that.getMaxRetries();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each step multiplies by 1000003 and then XORs in one field, in declaration order, so
    // swapping two field values changes the hash.
    h$ *= 1000003;
    // A long is folded into an int by XORing its high and low 32 bits. For example, windowMillis
    // 5000 has zero high bits and adds 5000 unchanged.
    h$ ^= (int) ((windowMillis >>> 32) ^ windowMillis);
    h$ *= 1000003;
    h$ ^= maxBatchSize;
    h$ *= 1000003;
    h$ ^= priority;
    h$ *= 1000003;
    h$ ^= (int) ((backoffMillis >>> 32) ^ backoffMillis);
    h$ *= 1000003;
    h$ ^= maxRetries;
    return h$;
  }

  /**
   * LimitsConfig declares its setters without parameters, so each setter only marks its property
   * as set; the property keeps the value 0.
   */
  static final class Builder extends LimitsConfig.Builder {
    private Long windowMillis;
    private Integer maxBatchSize;
    private Integer priority;
    private Long backoffMillis;
    private Integer maxRetries;

    Builder() {
    }

    @Override
    LimitsConfig.Builder setWindowMillis() {
      this.windowMillis = 0L;
      return this;
    }

    @Override
    LimitsConfig.Builder setMaxBatchSize() {
      this.maxBatchSize = 0;
      return this;
    }

    @Override
    LimitsConfig.Builder setPriority() {
      this.priority = 0;
      return this;
    }

    @Override
    LimitsConfig.Builder setBackoffMillis() {
      this.backoffMillis = 0L;
      return this;
    }

    @Override
    LimitsConfig.Builder setMaxRetries() {
      this.maxRetries = 0;
      return this;
    }

    @Override
    LimitsConfig build() {
      // Each property still null adds its name, so leaving out windowMillis and maxRetries throws
      // "Missing required properties: windowMillis maxRetries". The string stays empty only when
      // every setter was called.
      String missing = "";
      if (this.windowMillis == null) {
        missing += " windowMillis";
      }
      if (this.maxBatchSize == null) {
        missing += " maxBatchSize";
      }
      if (this.priority == null) {
        missing += " priority";
      }
      if (this.backoffMillis == null) {
        missing += " backoffMillis";
      }
      if (this.maxRetries == null) {
        missing += " maxRetries";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The null checks above ensure that the boxed values can be unboxed into the constructor's
      // primitive parameters without a NullPointerException.
      return new AutoValue_LimitsConfig(
          this.windowMillis,
          this.maxBatchSize,
          this.priority,
          this.backoffMillis,
          this.maxRetries);
    }
  }
}
