/*
 * Base class for signature algorithms. It holds the consumer and token secrets that subclasses
 * combine into a key, and it Base64-encodes the raw signature bytes. The encoder is transient and
 * rebuilt in readObject, so a deserialized signer can still encode. Subclasses supply the method
 * name and the signing step.
 */
package oauth.signing;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import oauth.exception.SigningException;
import oauth.request.OAuthRequest;
import oauth.request.ParameterMap;

/**
 * Common methods of all signers
 */
public abstract class AbstractSigner implements Serializable {
	private static final long serialVersionUID = 4445779788786131202L;

    private String consumerSecret;
	private String tokenSecret;

	private transient org.apache.commons.codec.binary.Base64 encoder = new org.apache.commons.codec.binary.Base64();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		encoder = new org.apache.commons.codec.binary.Base64(); // the transient field is not restored by deserialization, rebuild it
	}

	abstract public String getSignatureMethod();

	abstract public String sign(OAuthRequest r, ParameterMap headerParams) throws SigningException;

	/**
	 * Returns the Base64 text of the bytes; for example, three bytes give four characters.
	 */
	protected String encode(byte[] key) {
		return new String(encoder.encode(key));
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
