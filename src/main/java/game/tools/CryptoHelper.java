/*
 * Wraps an encrypting and a decrypting cipher that share one key, derived from a password and
 * salt, plus a fixed IV, and adds a CRC32 checksum to each payload. The constructor builds both
 * ciphers, and encrypt and decrypt reuse them. encrypt prefixes the data with its 4-byte
 * big-endian CRC32 before encrypting. decrypt checks that prefix after decrypting and strips it,
 * so a wrong key or corrupted data normally ends in an exception.
 */
package game.tools;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import game.mythdefense.StringDecoder;

public class CryptoHelper {
	private Cipher encryptCipher;
	private Cipher decryptCipher;
	private static String keyAlgorithm = "";
	private static String cipherTransform = "";
	private final static byte[] iv;

	static {
		iv = new byte[] { (byte) 0x10, (byte) 0x4a, (byte) 0x47,
				(byte) 0xb0, (byte) 0x20, (byte) 0x65, (byte) 0xd1,
				(byte) 0x48, (byte) 0x75, (byte) 0xf2, (byte) 0x00,
				(byte) 0xe3, (byte) 0x46, (byte) 0x41, (byte) 0xf4,
				(byte) 0x4a };	
	}

	/**
	 * Writes the int big-endian, most significant byte first, and returns the byte count 4.
	 */
	private static int writeInt(int val, byte[] buf, int offset) {
		buf[offset + 0] = (byte) ((val & 0xFF000000L) >> 24);
		buf[offset + 1] = (byte) ((val & 0x00FF0000L) >> 16);
		buf[offset + 2] = (byte) ((val & 0x0000FF00L) >> 8);
		buf[offset + 3] = (byte) ((val & 0x000000FFL));
		return 4;
	}

	/**
	 * Rebuilds a big-endian int. Masking each byte with 0xFF keeps the sign bits of negative bytes
	 * out of the result.
	 */
	private static int readInt(byte[] buf, int offset) {
		return (int) (((((buf[offset + 0] & 0xFF) << 24)
				| ((buf[offset + 1] & 0xFF) << 16)
				| ((buf[offset + 2] & 0xFF) << 8) | ((buf[offset + 3] & 0xFF))) & 0xFFFFFFFFL));
	}

	/**
	 * Returns -1 when fewer than 4 bytes remain instead of reading past the end.
	 */
	private static int readIntOrMinusOne(byte[] buf, int offset) {
		if (buf.length - offset >= 4)
			return readInt(buf, offset);
		else
			return -1;
	}

	public CryptoHelper(byte[] salt, String key, String key2) {
		try {
			StringDecoder.decodeString(17);
			// These are static fields, so each new instance overwrites them for all instances.
			keyAlgorithm = StringDecoder.decodeString(18);
			cipherTransform = StringDecoder.decodeString(19);
			StringDecoder.decodeString(20);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(keyAlgorithm);
			// The password is the two strings joined, used with 1024 iterations and a 256-bit key
			// length. The derived bytes are rewrapped as a SecretKeySpec for the ciphers.
			KeySpec keySpec = new PBEKeySpec((key + key2).toCharArray(), salt, 1024, 256);
			SecretKey tmpKey = factory.generateSecret(keySpec);
			SecretKey secret = new SecretKeySpec(tmpKey.getEncoded(), StringDecoder.decodeString(21));
			encryptCipher = Cipher.getInstance(cipherTransform);
			encryptCipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
			decryptCipher = Cipher.getInstance(cipherTransform);
			decryptCipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
		}
		catch (GeneralSecurityException e) {
			// Setup failures become unchecked exceptions, so callers need not declare them.
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public byte[] encrypt(byte[] array, int offset, int len) {
        try {
            if (array == null)
                return null;
            // encode with crc integrity check
            CRC32 crc = new CRC32();
    		crc.update(array, offset, len);
    		byte[] tmp = null;
    		if(len <= array.length - offset) {
	    		// Example: with offset 2 and len 8, the buffer is 12 bytes, holding the CRC in
	    		// bytes 0 to 3 and the data in bytes 4 to 11.
	    		tmp = new byte[len + 4];
	    	}
    		else {
    			throw new RuntimeException("Invalid array len");
    		}

    		writeInt((int)crc.getValue(), tmp, 0);
    		System.arraycopy(array, offset, tmp, 4, len);
            return encryptCipher.doFinal(tmp);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

	public byte[] decrypt(byte[] array, int offset, int len) throws Exception {
		try {
            if (array == null)
                return null;
		    byte[] tmp = decryptCipher.doFinal(array, offset, len);
		    // Plain text shorter than 4 bytes cannot hold the checksum and is rejected. Otherwise
		    // the CRC of bytes 4 onward must equal the stored prefix, and only those bytes are
		    // returned.
		    if(tmp != null && tmp.length >= 4) {
		    	// validate crc checksum
		    	CRC32 crc = new CRC32();
		    	crc.update(tmp,4,tmp.length-4);
				if((int)crc.getValue() == readIntOrMinusOne(tmp, 0)) {
			    	byte[] ret = new byte[tmp.length - 4];
			    	System.arraycopy(tmp, 4, ret, 0, tmp.length - 4);
			    	tmp = ret;
				}
				else {
					throw new Exception("crc check fail (invalid data or key)");
				}
		    }
		    else {
		    	throw new Exception("crc read fail (invalid data or key)");
		    }
            return tmp;
		} 
		catch (IllegalBlockSizeException ex) {
			throw new Exception(ex.getMessage());
		}
		catch (BadPaddingException ex) {
			throw new Exception(ex.getMessage());
		}
		catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
		}
		catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
    }

}
