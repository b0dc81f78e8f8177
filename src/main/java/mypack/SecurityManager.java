/*
 * Wraps a sign object, created and initialised in getInit, and keeps what initialisation and the
 * latest call returned in fields with getters and setters: reader name, certificate serial, public
 * key, key type, result code and signature. The public operations run getInit first whenever
 * readyFlag is false, then pass the stored reader and key to the sign object. Signing and
 * encryption calls return a string array whose first entry is parsed into code and whose second is
 * hex-decoded into the result bytes. On failure each method prints a stack trace, sets error and
 * returns a one-byte zero array.
 */
package mypack;

import aisa.crypto.sign;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Hex;

public class SecurityManager {


	private  String CertUser = "";
	private static byte[] hexNumberTable = new byte[255];

	private static byte[] lookUpHexAlphabet = new byte[16];

	static {
		for (int i = 0; i < 255; ++i) {
			hexNumberTable[i] = -1;
		}
		for (int i = '9'; i >= '0'; --i) {
			hexNumberTable[i] = (byte) (i - '0');
		}
		for (int i = 'F'; i >= 'A'; --i) {
			hexNumberTable[i] = (byte) (i - 'A' + 10);
		}
		for (int i = 'f'; i >= 'a'; --i) {
			hexNumberTable[i] = (byte) (i - 'a' + 10);
		}

		// Builds the uppercase alphabet used by encode: indexes 0 to 9 hold the digits and 10 to
		// 15 hold A to F.
		for (int i = 0; i < 10; i++) {
			lookUpHexAlphabet[i] = (byte) ('0' + i);
		}
		for (int i = 10; i <= 15; ++i) {
			lookUpHexAlphabet[i] = (byte) ('A' + i - 10);
		}
	}

    public String getCertSerial() {
		return CertSerial;
	}


	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	public void setKey(int key) {
		this.key = key;
	}

	public Integer getKey() {
		return key;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getHash() {
		return hash;
	}

	public void setCertSerial(String certSerial) {
		CertSerial = certSerial;
	}



	public void setPublickey(byte[] publickey) {
		this.publickey = publickey;
	}

	public byte[] getPublickey() {
		return publickey;
	}

	/**
	 * Does not call getInit, so readyFlag stays false and the first signing, encrypting or
	 * decrypting call initialises the sign object.
	 */
	public SecurityManager(String password) {
		super();
		this.password = password;

	}

	


	public String getCertUser() {
		return CertUser;
	}

	public void setCertUser(String certUser) {
		CertUser = certUser;
	}

	public String getReader() {
		return reader;
	}

	public void setReader(String reader) {
		this.reader = reader;
	}



	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}



	public boolean isReady() {
		return readyFlag;
	}

	public void setReady(boolean readyFlag) {
		this.readyFlag = readyFlag;
	}



	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isRead() {
		return read;
	}



	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * If initialisation fails here, error is set and readyFlag stays false, so the next operation
	 * runs getInit again.
	 */
	public SecurityManager() {
		super();
		getInit();
	}

	/**
	 * Initialises first when not ready, without checking whether getInit succeeded, then delegates
	 * with the reader and key type that getInit stored.
	 */
	public byte[] getNewSignature(byte[] datain) {
		if (isReady()) {
			return getNewSignature(getReader(), getKey().intValue(), datain);
		} else {
			getInit();
			return getNewSignature(getReader(), getKey().intValue(), datain);

		}

	}
	
	public byte[] EncryptMessage(byte[] in)
	{
		if (isReady()) {
			return encrypt(in);
		} else {
			getInit();
			return encrypt(in);
		}
		
	}
	
	public byte[] DecryptMessage(byte[] in)
	{
		if (isReady()) {
			return decrypt(in);
		} else {
			getInit();
			return decrypt(in);
		}
		
	}
	public byte[] getNewSignatureCMS(byte[] datain) {
		if (isReady()) {
			return getNewSignatureCMS(getReader(), getKey().intValue(), datain);
		} else {
			getInit();
			return getNewSignatureCMS(getReader(), getKey().intValue(), datain);
			
		}

	}
	
	
	/**
	 * Passes mode 1 to CryptDecrypt, where encrypt passes 0; once a failure sets error it stays
	 * true until a later successful getInit clears it.
	 */
	public  byte[] decrypt(byte[] datain)
	{
		try {
			String[] data=signatureObj.CryptDecrypt(datain,1);
			code=Integer.parseInt(data[0]);
			return  Hex.decodeHex(data[1].toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			return new byte[1];
		}
	}
	
	public  byte[] encrypt(byte[] datain)
	{
		try {
			String[] data=signatureObj.CryptDecrypt(datain,0);
			code=Integer.parseInt(data[0]);
			return  Hex.decodeHex(data[1].toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			return new byte[1];
		}
	}


	private boolean readyFlag = false;


	private boolean read = false;

	private String CertSerial;
	private byte[] signature;
	private String password;
	private byte[] publickey;
	private String reader;
	private int key;
	
	private int code;
	private String hash;

	private boolean error = false;
	
	/**
	 * The hex-decoded second entry from SignCMS becomes both the stored signature and the return
	 * value, and the first entry goes to code.
	 */
	public byte[] getNewSignatureCMS(String readername, int keytype,
			byte[] datain) {
		try {
			String[] data=signatureObj.SignCMS(readername, keytype,datain);
			code=Integer.parseInt(data[0]);
			signature=Hex.decodeHex(data[1].toCharArray());

			return signature;

		} catch (Exception ex) {
			ex.printStackTrace();
			error = true;
			setSignature(new byte[1]);
			return new byte[1];
		}
	}
	
	private sign signatureObj;
	
	public byte[] getNewSignature(String readername, int keytype,
			byte[] datain) {
		try {
			
			setSignature(signature);		
			setHash(hash);
			return signature;


		} catch (Exception ex) {
			ex.printStackTrace();
			error = true;
			setSignature(new byte[1]);
			return new byte[1];
		}

	}
	
	

	/**
	 * Reads the five Init entries in order: result code, reader name, certificate serial, hex
	 * public key and integer key type. A bad number or hex string lands in the catch, which keeps
	 * readyFlag false so later calls retry. Only this method resets error to false, and readyFlag
	 * is set only after every entry has parsed.
	 */
	public  byte[] getInit() {
		try {
			
			
			 signatureObj = sign.Instance();
			

			 
			String[] data=signatureObj.Init();
			code=Integer.parseInt(data[0]);
			reader=data[1];
			this.CertSerial = data[2];
			this.publickey = Hex.decodeHex(data[3].toCharArray());
			this.key=Integer.parseInt(data[4]);
			
			
			error = false;
			setKey(key);
			setCertSerial(CertSerial);
			setRead(true);
			setPublickey(publickey);
			setReady(true);

			return publickey;

		} catch (Exception ex) {
			ex.printStackTrace();
			error = true;
			setReady(false);
			setSignature(new byte[1]);
			return new byte[1];
		}

	}


	
	

	/**
	 * Returns the uppercase hex form, two characters per byte, or null for null input; for example
	 * {0x01, (byte) 0xAB} gives "01AB".
	 */
	public  String bytesToString(byte[] binaryData) {
		if (binaryData == null) {
			return null;
		}
		return new String(encode(binaryData));
	}

	/**
	 * Encodes the UTF-8 bytes of a string as an ASCII <code>String</code> made
	 * by using hex characters (byte represented as two hex digits of the byte)
	 * Example: bytes "0x01, 0xAB" would result in "01AB" String.
	 * 
	 * @param binaryData
	 *            the string input
	 * @return a <code>String</code>, or <code>null</code>
	 */
	private static String encode(String binaryData) {
		if (binaryData == null) {
			return null;
		}
		byte[] encoded = null;
		try {
			encoded = encode(binaryData.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
		}

		return (encoded != null) ? new String(encoded) : null;
	}

	
	/**
	 * Each byte yields two alphabet indexes, the high nibble by shift and mask and the low nibble
	 * by mask. The mask matters for negative bytes: 0xAB is -85, -85 >> 4 is -6 because the sign
	 * extends, and -6 & 0xf is 10, which gives 'A'. An empty array gives an empty result.
	 */
	private static byte[] encode(byte[] binaryData) {
		if (binaryData == null) {
			return null;
		}
		int lengthData = binaryData.length;
		int lengthEncode = lengthData * 2;
		byte[] encodedData = new byte[lengthEncode];

		for (int i = 0; i < lengthData; i++) {
			encodedData[i * 2] = lookUpHexAlphabet[(binaryData[i] >> 4) & 0xf];
			encodedData[i * 2 + 1] = lookUpHexAlphabet[binaryData[i] & 0xf];
		}
		return encodedData;
	}

}
