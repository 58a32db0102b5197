/*
 * Checked base for the OAuth errors, keeping message and cause.
 */
package oauth.exception;

public abstract class OAuthException extends Exception {
    public OAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
