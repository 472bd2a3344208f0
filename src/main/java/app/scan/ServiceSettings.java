package app.scan;

/**
 * The settings of the service a token request (TokenRequest) is made for.
 */
public interface ServiceSettings {
}
