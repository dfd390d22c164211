package lib.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of purchase data.
 */
final class SignatureVerifier
{
	/**
	 * True only when signature, in Base64, is a SHA1withRSA signature of signedData by the
	 * Base64 X.509 RSA key publicKey. Empty input or any failure gives false.
	 */
	static boolean verifyPurchase(final String publicKey, final String signedData, final String signature)
	{
		if(TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;

		try
		{
			final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			final Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch(final Exception ex)
		{
			return false;
		}
	}
}
