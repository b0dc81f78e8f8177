package sheff.rjd.utils;

/**
 * Plain Base64 decoding of bytes; line breaks are skipped, gzip is left to the caller.
 */
public class Base64Codec {

	public static byte[] base64Decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
