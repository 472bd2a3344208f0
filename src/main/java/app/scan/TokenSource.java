/*
 * Single-method supplier of the object sent as a token request body.
 */
package app.scan;

/**
 * Gives the credential a token request (TokenRequest) sends as its body.
 */
public interface TokenSource {
    Object getToken();
}
