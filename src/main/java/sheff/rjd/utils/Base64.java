/*
 * Both directions sit on java.util.Base64, and the options are bit flags that combine with |, as
 * in GZIP | DONT_BREAK_LINES. decode decides from the decoded bytes themselves whether to unpack
 * them.
 */
package sheff.rjd.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 of the forms and templates. Options: GZIP compresses before encoding, DONT_BREAK_LINES
 * writes one line, else lines are 76 characters long. Decoding skips line breaks and unpacks
 * what is gzip.
 */
public class Base64 {

	public static final int GZIP = 2;

	public static final int DONT_BREAK_LINES = 8;

	public static String encodeBytes(byte[] source, int options) {
		try {
			if ((options & GZIP) != 0) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(out);
				gzip.write(source);
				gzip.close();
				source = out.toByteArray();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder()
				: java.util.Base64.getMimeEncoder(76, new byte[] { '\n' });
		return encoder.encodeToString(source);
	}

	public static byte[] decode(String s, int options) {
		byte[] bytes = Base64Codec.base64Decode(s.getBytes(StandardCharsets.US_ASCII));
		// Gzip data starts with 0x1f 0x8b, so text made by encodeBytes(data, GZIP) is unpacked.
		// Plain data, or fewer than two bytes, comes back as decoded.
		if (bytes.length < 2 || bytes[0] != (byte) GZIPInputStream.GZIP_MAGIC
				|| bytes[1] != (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) {
			return bytes;
		}
		try {
			return new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
		} catch (IOException e) {
			// A stream that starts like gzip but fails to unpack returns the raw decoded bytes
			// instead of throwing.
			return bytes;
		}
	}

	public static byte[] decode(String s) {
		return decode(s, 0);
	}
}
