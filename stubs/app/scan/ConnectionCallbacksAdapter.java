// Stand-in (not Google's class): hands an API client's connection callbacks to the base client, under the name the first commit's GMS client code uses.
package app.scan;

final class ConnectionCallbacksAdapter implements BaseGmsClient.ConnectionCallbacks {
    private final ApiClient.ConnectionCallbacks callbacks;

    ConnectionCallbacksAdapter(ApiClient.ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
