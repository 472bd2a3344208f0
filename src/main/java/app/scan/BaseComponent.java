/*
 * Gives every subclass package-level access to the one AppComponent it was built with.
 */
package app.scan;

/**
 * A part of an {@link AppComponent}, which it keeps as {@link #component}.
 */
public abstract class BaseComponent {
    final AppComponent component;

    BaseComponent(AppComponent component) {
        this.component = component;
    }
}
