/*
 * Callbacks for reporting registration details and toggling an enabled state.
 */
package app.scan;

public interface SettingsCallback
{
    public void reportRegistration(String mid, String eid, String authHeader, String verHash);
    public void setEnabled(boolean enabled);
}
