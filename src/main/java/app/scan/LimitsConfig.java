/*
 * Declares an immutable AutoValue holding the window, batch size, priority, backoff and retry
 * limits, with DEFAULT built once through the generated builder.
 */
package app.scan;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class LimitsConfig {
  
  /**
   * AutoValue's build() throws if any property was left unset, so every one of the five setters
   * must be called here.
   */
  public static final LimitsConfig DEFAULT =
      new AutoValue_LimitsConfig.Builder()
          .setWindowMillis()
          .setPriority()
          .setBackoffMillis()
          .setMaxBatchSize()
          .setMaxRetries()
          .build();

  abstract long getWindowMillis();

  abstract int getMaxBatchSize();

  public abstract int getPriority();

  abstract long getBackoffMillis();

  abstract int getMaxRetries();


  @AutoValue.Builder
  abstract static class Builder {

    abstract Builder setWindowMillis();

    abstract Builder setMaxBatchSize();

    abstract Builder setPriority();

    abstract Builder setBackoffMillis();

    abstract Builder setMaxRetries();

    abstract LimitsConfig build();
  }

  /**
   * Package-private, so only same-package subclasses such as the generated AutoValue_LimitsConfig
   * can extend it.
   */
  LimitsConfig() {
  }
}
