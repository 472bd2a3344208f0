/*
 * Runs on its own thread and passes one delay to scheduleDelayed, first on each file-scan worker
 * and then on the primary worker.
 */
package app.scan;

public final class ScheduledWorkThread extends Thread
{
    private ScannerService service;
    private long delay;

    public ScheduledWorkThread(ScannerService service, long delay)
    {
        this.service = service;
        this.delay = delay;
    }

    @Override
    public final void run()
    {
        for (ScanController worker: service.workers) worker.scheduleDelayed(delay);
        service.primaryWorker.scheduleDelayed(delay);
    }
}
