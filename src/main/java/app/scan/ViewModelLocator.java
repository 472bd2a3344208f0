/*
 * Wraps one ViewModelProvider built for the given owner; every lookup goes through that owner's
 * ViewModelStore.
 */
package app.scan;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * Finds the view models of an activity or a fragment. A view model is created on first request,
 * with the owner's default factory (which passes the Application to AppViewModel subclasses), and
 * the same instance is returned until the owner is finally destroyed.
 */
public final class ViewModelLocator {
    private final ViewModelProvider provider;

    public ViewModelLocator(ViewModelStoreOwner owner) {
        provider = new ViewModelProvider(owner);
    }

    /**
     * Keyed by class, so two calls with the same class return the same instance.
     */
    public <T extends ViewModel> T get(Class<T> modelClass) {
        return provider.get(modelClass);
    }
}
