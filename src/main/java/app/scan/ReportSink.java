/*
 * A single callback that receives one ScanResult per judged file.
 */
package app.scan;

/**
 * Takes the record of each file a scan engine judged (ScanController hands it to the engine's
 * server session), for the telemetry.
 */
public interface ReportSink {
    void report(ScanResult result);
}
