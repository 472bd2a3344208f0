/*
 * Caches the application context for subclasses once, when the view model is built.
 */
package app.scan;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;

/**
 * Base of the app's view models. It keeps the application context, so a view model can read
 * resources and settings without holding an activity.
 */
public class AppViewModel extends AndroidViewModel {
    protected final Context context;

    public AppViewModel(Application application) {
        super(application);
        // The application context lives as long as the process, so holding it keeps no activity
        // alive.
        context = application.getApplicationContext();
    }
}
