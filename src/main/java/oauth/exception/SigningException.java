/*
 * Signing failed; wraps the cause under its localized message.
 */
package oauth.exception;

public class SigningException extends OAuthException {
    public SigningException(Exception e) {
        super(e.getLocalizedMessage(), e);
    }
}
