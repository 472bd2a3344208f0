package app.scan;

/**
 * <p>Helper class for {@code Component} implementations that retains information
 * about whether the {@code Component} has been initialized.
 */
public abstract class InitializableComponent extends BaseComponent {
  /**
   * Set only after onComponentInitialized has run, so a failing callback leaves the component
   * uninitialized and a retry is possible.
   */
  private boolean initialized;

  InitializableComponent(AppComponent taskManager) {
    super(taskManager);
    // Registers with the owning component during construction, before any initialization attempt.
    component.register(this);
  }

  /**
   * Gets a flag indicating whether the component has been initialized.
   */
  final boolean isInitialized() {
    return this.initialized;
  }

  /**
   * Validates that initialization has occurred.
   *
   * @throws IllegalStateException if initialization has not happened
   */
  public final void checkInitialized() {
    if (!isInitialized()) {
      throw new IllegalStateException("Not initialized");
    }
  }

  /**
   * Component-specific step of {@link #tryInitialize()}; returning true leaves the
   * component not marked as initialized.
   */
  protected abstract boolean onTryInitialize();

  /**
   * Performs any work that is needed before {@link #initialize()} marks the component
   * as initialized.
   */
  protected void onInitialize() {}

  /**
   * Tries to initialize the component.
   *
   * @throws IllegalStateException if the component has already been initialized
   */
  public final void tryInitialize() {
    if (initialized) {
      throw new IllegalStateException("Can't initialize twice");
    } else if (!onTryInitialize()) {
      component.onComponentInitialized();
      this.initialized = true;
    }
  }

  /**
   * Initializes the component.
   *
   * @throws IllegalStateException if the component has already been initialized
   */
  public final void initialize() {
    if (initialized) {
      throw new IllegalStateException("Can't initialize twice");
    }
    onInitialize();
    // The component is notified before the flag is set, so checkInitialized still fails during the
    // callback.
    component.onComponentInitialized();
    this.initialized = true;
  }
}
