package aisa.crypto;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Hex;

/**
 * STAND-IN for the crypto device (reader, certificate, CMS signing, encryption). It is no real
 * device: the keys are made with the JDK when the stand-in starts, and "CMS" is a plain
 * SHA256withRSA signature. Every reply is positional, element 0 the status code ("0" is success).
 * Setting {@link #present} to false takes the token out of the reader: Init and SignCMS then
 * answer with an error code alone.
 */
public class sign {

	public static volatile boolean present = true;

	private static sign instance;

	private final KeyPair keyPair;

	private final SecretKey secretKey;

	private sign() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		secretKey = KeyGenerator.getInstance("AES").generateKey();
	}

	public static synchronized sign Instance() throws Exception {
		if (instance == null) {
			instance = new sign();
		}
		return instance;
	}

	/** code, reader, certificate serial, public key in hex, key type */
	public String[] Init() throws Exception {
		if (!present) {
			return new String[] { "-1" };
		}
		byte[] publicKey = keyPair.getPublic().getEncoded();
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(publicKey);
		String serial = new BigInteger(1, digest).toString(16).substring(0, 16);
		return new String[] { "0", "stand-in reader", serial, Hex.encodeHexString(publicKey), "1" };
	}

	/** code, hex signature of the data */
	public String[] SignCMS(String reader, int keytype, byte[] data) throws Exception {
		if (!present) {
			return new String[] { "-1" };
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keyPair.getPrivate());
		signature.update(data);
		return new String[] { "0", Hex.encodeHexString(signature.sign()) };
	}

	/** mode 0 encrypts, 1 decrypts; code, hex result */
	public String[] CryptDecrypt(byte[] data, int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey);
		return new String[] { "0", Hex.encodeHexString(cipher.doFinal(data)) };
	}
}
