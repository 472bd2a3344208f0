/*
 * Adds an observe that needs no lifecycle owner on top of MutableLiveData. The listener is handed
 * to observeForever, so ListChangeListener must be an Observer, and it stays registered until
 * removeObserver is called with it.
 */
package app.scan;

import androidx.lifecycle.MutableLiveData;

/**
 * A value a view model publishes to its screen: LiveData whose value may be set from outside,
 * and which can be observed without a lifecycle owner.
 */
public class ObservableData<T> extends MutableLiveData<T> {

    /**
     * Registers a listener that gets the current value, if one is set, and every later value on
     * the main thread. There is no owner, so the listener stays registered as long as this data
     * lives, which for a view model field is until the view model is cleared.
     */
    public void observe(ListChangeListener<? super T> listener) {
        observeForever(listener);
    }
}
