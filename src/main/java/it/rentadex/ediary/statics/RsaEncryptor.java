package it.rentadex.ediary.statics;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the credentials sent to the server (login, password, e-mail, Facebook and OAuth2 tokens)
 * with the server's RSA public key. Only the server, holding the private key, can read them.
 */

public class RsaEncryptor {

	/**
	 * Server public key: X.509 (SubjectPublicKeyInfo), Base64
	 */
	private static final String PUBLIC_KEY =
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtLND4f++DBcasct/AoXD" +
			"uKhvFu2TektSw7+giAcRitWDnQU2pQ2YIe7e7AnVheKT7E3RTAKumjKC3+3pcv/m" +
			"04UVjNWnZRoPodQRgpblnKGmVI2RjhQN4sI7QkD953NOhAiRe0kj8fWySFAiGNqV" +
			"1xPg3i1S2j8xTFqra24ISoEGIJE7oysyMbfByf4r0hzezE9sARBa7BqLJaX7pL/3" +
			"DaEKu4Tcaz4I/yL9yDq2kJXS/rwZqgnTMHgd9Yn48OwSK8C2gqsglgcijShl3Qaf" +
			"tTr3F/7al2vmRGHQ/5qdE7qmL603E1+EUz9fhixhJh7dHKc+DrEJpci9G+8JLEGz" +
			"DwIDAQAB";

	/**
	 * Encrypts a string with RSA/ECB/PKCS1Padding and returns it Base64 encoded, on one line.
	 * A null string is encrypted as an empty one.
	 *
	 * @param plainText The text to encrypt, UTF-8 encoded before encryption
	 * @return The Base64 encoded cipher text
	 */
	public static String encrypt(String plainText) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encrypted = cipher.doFinal((plainText == null ? "" : plainText).getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException("Unable to encrypt with RSA", e);
		}
	}
}
