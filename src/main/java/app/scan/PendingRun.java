/*
 * Runnable that starts a TaskRequest through AppComponent.startTask and then applies that task's
 * settings to the same component, in that order.
 */
package app.scan;

final class PendingRun implements Runnable {
  private final AppComponent manager;
  private final TaskRequest task;

  PendingRun(AppComponent taskManager, TaskRequest taskRequest) {
    this.manager = taskManager;
    this.task = taskRequest;
  }

  @Override public final void run() {
    AppComponent.startTask(this.manager, this.task);
    this.manager.applySettings(this.task.settings);
  }
}
