package app.scan;

import androidx.lifecycle.Observer;

/**
 * Receives every new value of an {@link ObservableData}. It is an androidx {@link Observer}, so
 * the data can hand it to LiveData unchanged.
 */
public interface ListChangeListener<T> extends Observer<T> {
}
