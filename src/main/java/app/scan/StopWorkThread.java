/*
 * On its own thread, stops each file-scan worker, then the primary worker, then the scheduler, in
 * that order.
 */
package app.scan;

public final class StopWorkThread extends Thread
{
    private ScannerService service;

    public StopWorkThread(ScannerService service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        for (ScanController worker : service.workers) worker.stop();
        service.primaryWorker.stop();
        service.scheduler.stop();
    }
}
