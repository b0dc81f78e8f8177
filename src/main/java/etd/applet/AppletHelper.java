package etd.applet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sheff.rjd.utils.Base64;

public class AppletHelper {
	
	private static Log logger = LogFactory.getLog(AppletHelper.class);

	private static final String GZIP_HEADER = "application/vnd.xfdl;content-encoding=\"base64-gzip\"\n";

	private static final String ENCODING = "UTF-8";

	private static final int HEADER_LENGTH = GZIP_HEADER.length();

	/**
	 * Must be exactly HEADER_LENGTH long: isGZip compares it whole against that many leading
	 * bytes, and addGZipHeader copies that many bytes from it.
	 */
	private static final byte[] GZIP_BYTES = new byte[] { 97, 112, 112, 108,
			105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 120, 102,
			100, 108, 59, 99, 111, 110, 116, 101, 110, 116, 45, 101, 110, 99,
			111, 100, 105, 110, 103, 61, 34, 98, 97, 115, 101, 54, 52, 45, 103,
			122, 105, 112, 34, 10 };

	/**
	 * <b>Проверка на формат GZip.</b> Метод возвращает true если форма в
	 * формате BASE64 GZip иначе false.
	 * 
	 * @param form
	 *            - содержимое формы
	 * @return true - если форма в формате BASE64 GZip иначе false
	 */
	public static boolean isGZip(String form) {
		logger.debug("Checking form format...");
		// The header may sit anywhere in the string, unlike the byte check, which looks only at
		// the start.
		if (form.contains(GZIP_HEADER)) {
			logger.debug("Form in BASE64 GZIP");
			return true;
		} else {
			logger.debug("From in XML");
			return false;
		}
	}

	/**
	 * <b>Проверка на формат GZip.</b> Метод возвращает true если форма в
	 * формате BASE64 GZip иначе false.
	 * 
	 * @param form
	 *            - содержимое формы
	 * @return true - если форма в формате BASE64 GZip иначе false
	 */
	public static boolean isGZip(byte[] form) {
		logger.debug("Checking form format...");
		byte[] temp = new byte[HEADER_LENGTH];
		// A form shorter than HEADER_LENGTH makes this copy throw IndexOutOfBoundsException.
		System.arraycopy(form, 0, temp, 0, HEADER_LENGTH);
		if (Arrays.equals(temp, GZIP_BYTES)) {
			logger.debug("Form in BASE64 GZIP");
			return true;
		} else {
			logger.debug("From in XML");
			return false;
		}
	}

	/**
	 * Drops the first HEADER_LENGTH bytes without checking that they are the header; shorter input
	 * throws.
	 */
	private static byte[] deleteGZipHeader(byte[] form) {
		logger.debug("Delete GZip header...");
		byte[] bytes = new byte[form.length - HEADER_LENGTH];
		System.arraycopy(form, HEADER_LENGTH, bytes, 0, bytes.length);
		logger.debug("Done");
		return bytes;
	}

	/**
	 * Drops the first HEADER_LENGTH characters without checking that they are the header; shorter
	 * input throws.
	 */
	public static String deleteGZipHeader(String form) {
		logger.debug("Delete GZip header...");
		String result;
		result = form.substring(HEADER_LENGTH, form.length());
		logger.debug("Done");
		return result;
	}

	private static byte[] decodeGzip(byte[] form)
			throws UnsupportedEncodingException {
		logger.debug("Decode from BASE64 ZGip...");
		// GZIP is the same option the encode methods pass, which keeps decoding and encoding
		// paired.
		byte[] decoded = Base64.decode(new String(form, ENCODING),
				Base64.GZIP);
		logger.debug("Done");
		return decoded;
	}

	private static String decodeGzip(String form)
			throws UnsupportedEncodingException {
		logger.debug("Decode from BASE64 ZGip...");
		byte[] decoded = Base64.decode(form, Base64.GZIP);
		logger.debug("Done");
		return new String(decoded, ENCODING);
	}

	/**
	 * Strips the header, then decodes; this reverses encodeToArchive.
	 */
	public static byte[] decodeFromArchive(byte[] form)
			throws UnsupportedEncodingException {
		return decodeGzip(deleteGZipHeader(form));

	}

	public static String decodeFromArchive(String form)
			throws UnsupportedEncodingException {
		return decodeGzip(deleteGZipHeader(form));
	}

	public static byte[] addGZipHeader(byte[] form) {
		logger.debug("Adding BASE64 GZip header...");
		byte[] bytes = new byte[form.length + HEADER_LENGTH];
		System.arraycopy(GZIP_BYTES, 0, bytes, 0, HEADER_LENGTH);
		System.arraycopy(form, 0, bytes, HEADER_LENGTH, form.length);
		logger.debug("Done");
		return bytes;

	}

	public static String addGZipHeader(String form) {
		logger.debug("Adding BASE64 GZip header...");
		String result;
		result = GZIP_HEADER + form;
		logger.debug("Done");
		return result;
	}

	public static byte[] encodeGZip(byte[] form)
			throws UnsupportedEncodingException {
		logger.debug("Encoding to  BASE64 GZip format...");
		String encoded = Base64.encodeBytes(form, Base64.GZIP);
		logger.debug("Done");
		return encoded.getBytes(ENCODING);
	}

	public static String encodeGZip(String form)
			throws UnsupportedEncodingException {
		logger.debug("Encoding to  BASE64 GZip format...");
		String encoded = Base64.encodeBytes(form.getBytes(ENCODING),
				Base64.GZIP);
		logger.debug("Done");
		return encoded;
	}

	/**
	 * Encodes first, then prepends the header, so the header itself is never encoded.
	 */
	public static byte[] encodeToArchive(byte[] form)
			throws UnsupportedEncodingException {
		return addGZipHeader(encodeGZip(form));
	}

	public static String encodeToArchive(String form)
			throws UnsupportedEncodingException {
		return addGZipHeader(encodeGZip(form));
	}

	/**
	 * <b>Читаем файл в массив байт.</b>
	 * 
	 * @param name
	 *            - имя файла
	 * @return массив байт
	 * @throws IOException
	 */
	public static byte[] loadFile(String name) throws IOException {
		// A file that cannot be opened or read is logged, and the error propagates to the caller.
		logger.debug("Loading file : " + name);
		int uploadBytes = 0;
		int size = 0;
		FileInputStream in = null;
		byte[] data = null;
		try {
			in = new FileInputStream(name);
			size = in.available();
			data = new byte[size];
			uploadBytes = in.read(data);
			logger.debug("Loaded bytes : " + uploadBytes + " from " + size);
		} catch (IOException ex) {
			logger.error(AppletHelper.exceptionToString(ex));
			throw ex;
		} finally {
			if (in != null)
				in.close();
		}
		return data;
	}

	/**
	 * <b>Сохранение массива байт в файл.</b>
	 * 
	 * @param data
	 *            - массив байт
	 * @param name
	 *            - путь к файлу для сохранения
	 * @throws IOException
	 */
	public static void saveFile(byte[] data, String name) throws IOException {
		// A file that cannot be opened is logged; this and write and close errors propagate to
		// the caller.
		FileOutputStream out = null;

		try {
			File file = new File(name);
			out = new FileOutputStream(file);
			out.write(data);
		} catch (FileNotFoundException ex) {
			logger.error(AppletHelper.exceptionToString(ex));
			throw ex;
		} finally {
			if (out != null)
				out.close();
		}
	}

	/**
	 * <b>Преобразование в строку StackTraceElement исключения.</b>
	 * 
	 * @param e
	 *            - исключение
	 * @return stackTrace в строковом виде
	 */
	public static String exceptionToString(Exception e) {
		StringWriter outError = new StringWriter();
		PrintWriter errorWriter = new PrintWriter(outError);
		e.printStackTrace(errorWriter);
		return outError.toString();
	}

	/**
	 * Логгирование использования памяти
	 * 
	 * @param text
	 */
	public static void logMemory(String text) {
		Runtime s_runtime = Runtime.getRuntime();
		// Heap in use equals total minus free, in bytes.
		Long used_memory = s_runtime.totalMemory() - s_runtime.freeMemory();
		logger.debug(text + " memory in use : " + used_memory);
	}
	
	public static boolean isContainHeader(String data){
		return data.contains(GZIP_HEADER);
	}
	
	public static boolean isContainTwoHeader(String data){
		// The first and last positions differ only when the header occurs at least twice; with no
		// header both are -1.
		int pos1 = data.indexOf(GZIP_HEADER);
		int pos2 = data.lastIndexOf(GZIP_HEADER);
		return pos1!=pos2;
	}
	
	/**
	 * Prepends a header when none is present; with two or more, drops the first HEADER_LENGTH
	 * characters, whatever they are. Otherwise returns data unchanged.
	 */
	public static String checkError(String data) {
		logger.debug("Checking error..");
		System.out.println("1");
		if (!AppletHelper.isContainHeader(data)) {
			System.out.println("2");
			logger.debug("Hasn't header. Checking error");
			return AppletHelper.addGZipHeader(data);
		}
		if (AppletHelper.isContainTwoHeader(data)) {
			System.out.println("3");
			logger.debug("Has 2 headers. Checking error");
			return AppletHelper.deleteGZipHeader(data);
		}
		return data;
	}
	
}
