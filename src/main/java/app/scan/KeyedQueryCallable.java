/*
 * Callable returning the store's queryEvents result for three caller-supplied strings, passed in
 * name, origin, key order, once the service is initialized.
 */
package app.scan;

import java.util.concurrent.Callable;

final class KeyedQueryCallable implements Callable {
  private final MeasurementProxy owner;
  private final String name;
  private final String origin;
  private final String key;

  KeyedQueryCallable(MeasurementProxy measurementProxy, String name, String origin, String key) {
    this.owner = measurementProxy;
    this.name = name;
    this.origin = origin;
    this.key = key;
  }

  /**
   * Unlike EventQueryCallable, no request is involved; the first argument comes straight from the
   * caller.
   */
  @Override public final Object call() {
    this.owner.service.ensureInitialized();
    return this.owner.service.getStore().queryEvents(this.name, this.origin, this.key);
  }
}
