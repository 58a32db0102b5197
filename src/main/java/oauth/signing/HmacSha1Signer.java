/*
 * Computes the HMAC-SHA1 signature. The key is the percent-encoded consumer secret and token
 * secret joined by an ampersand. The message is the signature base string from
 * SignatureBaseBuilder, and the digest is returned as Base64 text.
 */
package oauth.signing;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oauth.OAuthUtils;
import oauth.exception.SigningException;
import oauth.request.OAuthRequest;
import oauth.request.ParameterMap;

public class HmacSha1Signer extends AbstractSigner {

	@Override
	public String getSignatureMethod() {
		return "HMAC-SHA1";
	}

	@Override
	public String sign(OAuthRequest r, ParameterMap parameters) throws SigningException {
		try {
			String key = OAuthUtils.percentEncode(getConsumerSecret()) + "&" + OAuthUtils.percentEncode(getTokenSecret());
			byte[] keyBytes = key.getBytes("UTF-8");

			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			String sbs =  new SignatureBaseBuilder(r, parameters).buildSignatureBase();
			OAuthUtils.logDebug("SBS", sbs);
			// Both the key and the base string are converted to UTF-8 bytes; SHA1 yields 20 bytes,
			// which encode to 28 Base64 characters.
			byte[] rawHmac = mac.doFinal(sbs.getBytes("UTF-8"));
			String sig = encode(rawHmac);
			sig = sig.trim();
			return sig;
		} catch (GeneralSecurityException e) {
			throw new SigningException(e);
		} catch (UnsupportedEncodingException e) {
			throw new SigningException(e);
		}
	}
}
