/*
 * Interface for reporting info, warning, event and error messages, some tagged with an event type.
 */
package app.scan;

public interface EventReporter
{
    public void reportInfo(String formatString);
    public void reportWarning(String eventType, String formatString);
    public void reportWarning(String formatString);
    public void reportEvent(String eventType, String formatString);
    public void reportError(String eventType, String formatString);
}
