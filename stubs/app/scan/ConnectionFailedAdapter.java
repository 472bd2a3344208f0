// Stand-in (not Google's class): hands an API client's failure listener to the base client, under the name the first commit's GMS client code uses.
package app.scan;

final class ConnectionFailedAdapter implements BaseGmsClient.OnConnectionFailedListener {
    private final ApiClient.OnConnectionFailedListener listener;

    ConnectionFailedAdapter(ApiClient.OnConnectionFailedListener listener) {
        this.listener = listener;
    }
}
