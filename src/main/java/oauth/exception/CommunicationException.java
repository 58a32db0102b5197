/*
 * Wraps a failure in talking to the service provider, keeping the cause and its message.
 */
package oauth.exception;

public class CommunicationException extends OAuthException {

    public CommunicationException(Exception e) {
        super("Communication with the service provider failed: " + e.getLocalizedMessage(), e);
    }
}
