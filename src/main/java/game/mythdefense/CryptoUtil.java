/*
 * Static helpers for a game's hashing, key derivation and authenticated decryption, plus
 * big-endian int and long packing. init() must run first, since every other method reads the
 * algorithm and charset names it loads into the static fields. deriveKeyIv turns a password and a
 * Base64 salt into a KeyIvPair through doubleHash, hashBytes, makeAesKey and makeIv, and that pair
 * feeds decrypt. crypt checks a hash prefix with concat, and the digest helpers back hashToName.
 */
package game.mythdefense;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import game.tools.Base64DecoderException;
import game.tools.Base64Util;

public class CryptoUtil
{
  /**
   * Holds a derived key and IV together; either field is null when its input had the wrong length.
   */
  public static class KeyIvPair
  {
    public SecretKey key;
    public IvParameterSpec iv;
    
    public KeyIvPair(final SecretKey k, final IvParameterSpec i)
    {
      key = k;
      iv = i;
    }
  }
  
  public static String charsetName;
  public static String cipherTransform;
  public static String keyAlgorithm;
  public static String hashAlgorithm;
  public static String digestAlgorithm;
  
  /**
   * Fills the four static names from the string table; the order of these calls matches the
   * original sequence.
   */
  public static void init()
  {
    CryptoUtil.charsetName = StringDecoder.decodeString(258);
    StringDecoder.decodeString(17);
    CryptoUtil.cipherTransform = StringDecoder.decodeString(19);
    StringDecoder.decodeString(295);
    CryptoUtil.keyAlgorithm = StringDecoder.decodeString(21);
    StringDecoder.decodeString(296);
    CryptoUtil.hashAlgorithm = StringDecoder.decodeString(45);
    CryptoUtil.digestAlgorithm = StringDecoder.decodeString(273);
    StringDecoder.decodeString(297);
  }
  
  /**
   * Returns null for any length other than 16, so callers must check before passing the key to a
   * cipher.
   */
  public static SecretKey makeAesKey(final byte[] keyData)
  {
    if (keyData.length != 16) {
      return null;
    }
    return new SecretKeySpec(keyData, CryptoUtil.keyAlgorithm);
  }
  
  public static byte[] hashBytes(final byte[] data)
  {
    return hashRange(data, 0, data.length);
  }
  
  // A null input (a charset name missing from the string table) gives null.
  public static byte[] digestBytes(final byte[] data)
  {
    return data == null ? null : digestRange(data, 0, data.length);
  }
  
  /**
   * A null array gives null, but an unsupported charset name is swallowed and yields the empty
   * string.
   */
  public static String decodeString(final byte[] data, final int offset, final int length)
  {
    if (data == null) {
      return null;
    }
    String result = "";
    try
    {
      result = new String(data, offset, length, CryptoUtil.charsetName);
    }
    catch (Exception ex) {}
    return result;
  }
  
  /**
   * Bounds check: with a length of 10, an offset of 4 and a requested length of 7, 7 > 6, so the
   * result is null instead of an exception from the digest.
   */
  public static byte[] digestRange(final byte[] data, final int offset, final int length)
  {
    if (length > data.length - offset) {
      return null;
    }
    MessageDigest digest = null;
    try
    {
      digest = MessageDigest.getInstance(CryptoUtil.digestAlgorithm);
    }
    catch (NoSuchAlgorithmException ex) { return null; }
    digest.update(data, offset, length);
    return digest.digest();
  }
  
  /**
   * Returns null both for null input and when encoding with charsetName fails.
   */
  public static byte[] toBytes(final String src)
  {
    if (src == null) {
      return null;
    }
    byte[] result = null;
    try
    {
      result = src.getBytes(CryptoUtil.charsetName);
    }
    catch (Exception ex) {}
    return result;
  }
  
  /**
   * Big-endian: each byte is masked with 0xFFL so a negative byte does not sign-extend over the
   * bits already shifted in.
   */
  public static long readLong(final byte[] src, final int offset)
  {
    long v;
    v = (src[offset + 0] & 0xFFL);
    v = (v << 8 | (src[offset + 1] & 0xFFL));
    v = (v << 8 | (src[offset + 2] & 0xFFL));
    v = (v << 8 | (src[offset + 3] & 0xFFL));
    v = (v << 8 | (src[offset + 4] & 0xFFL));
    v = (v << 8 | (src[offset + 5] & 0xFFL));
    v = (v << 8 | (src[offset + 6] & 0xFFL));
    v = (v << 8 | (src[offset + 7] & 0xFFL));
    return v;
  }
  
  /**
   * Big-endian read; bytes 01 02 03 04 give 0x01020304, the inverse of writeInt.
   */
  public static int readInt(final byte[] data, final int offset)
  {
    int v = data[offset] & 0xFF;
    v <<= 8;
    v |= (data[offset + 1] & 0xFF);
    v <<= 8;
    v |= (data[offset + 2] & 0xFF);
    v <<= 8;
    v |= (data[offset + 3] & 0xFF);
    return (int)(v & 0xFFFFFFFFL);
  }
  
  /**
   * Writes the int most significant byte first and returns the 4 bytes written, so callers can
   * advance an offset.
   */
  public static int writeInt(final int srcInt, final byte[] dest, final int offset)
  {
    long v = srcInt;
    dest[offset + 0] = (byte)((v & 0xFF000000L) >> 24);
    dest[offset + 1] = (byte)((v & 0xFF0000L) >> 16);
    dest[offset + 2] = (byte)((v & 0xFF00L) >> 8);
    dest[offset + 3] = (byte)(v & 0xFFL);
    return 4;
  }
  
  public static IvParameterSpec makeIv(final byte[] ivData)
  {
    if (ivData.length != 16) {
      return null;
    }
    return new IvParameterSpec(ivData);
  }
  
  /**
   * Sums all lengths first, then copies each array in order; for example, {1,2} and {3} give
   * {1,2,3}, and an empty outer array gives an empty result.
   */
  public static byte[] concat(final byte[][] arrays)
  {
    int length = 0;
    for (int i = 0; i < arrays.length; ++i) {
      length += arrays[i].length;
    }
    final byte[] result = new byte[length];
    int pos = 0;
    for (int j = 0; j < arrays.length; ++j)
    {
      System.arraycopy(arrays[j], 0, result, pos, arrays[j].length);
      pos += arrays[j].length;
    }
    return result;
  }
  
  public static byte[] decrypt(final byte[] data, final SecretKey key, final IvParameterSpec iv)
  {
    return crypt(data, key, iv, false);
  }
  
  // The plaintext is prefixed with a 16-byte hash of the payload that follows it.
  private static byte[] crypt(final byte[] data, final SecretKey key, final IvParameterSpec iv, final boolean encrypt)
  {
    byte[] result = null;
    Cipher cipher = null;
    try
    {
      cipher = Cipher.getInstance(CryptoUtil.cipherTransform);
    }
    catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {}
    try
    {
      if (encrypt) {
        // Modes 1 and 2 are Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE.
        cipher.init(1, key, iv);
      } else {
        cipher.init(2, key, iv);
      }
    }
    catch (InvalidKeyException | InvalidAlgorithmParameterException ex) {}
    MessageDigest digest;
    byte[] output;
    try
    {
      try
      {
        digest = MessageDigest.getInstance(CryptoUtil.hashAlgorithm);
      }
      catch (NoSuchAlgorithmException ex)
      {
        digest = null;
      }
      if (encrypt) {
        return cipher.doFinal(concat(new byte[][] { digest.digest(data), data }));
      }
      output = cipher.doFinal(data);
    }
    catch (IllegalBlockSizeException | BadPaddingException ex) {
      return result;
    }
    if (output == null) {
      return result;
    }
    // Hashes everything after the 16-byte prefix; Arrays.equals also compares lengths, so the
    // check can pass only when hashAlgorithm yields exactly 16 bytes.
    digest.update(output, 16, output.length - 16);
    final byte[] hash = digest.digest();
    final byte[] received = new byte[16];
    System.arraycopy(output, 0, received, 0, 16);
    if (!Arrays.equals(hash, received)) {
      return result;
    }
    // On a match, the prefix is stripped and only the payload is returned; any mismatch or padding
    // failure returns null.
    result = new byte[output.length - 16];
    System.arraycopy(output, 16, result, 0, result.length);
    return result;
  }
  
  /**
   * Computes H(H(src1) || src2) with one MessageDigest instance, which digest() resets between the
   * two rounds.
   */
  public static byte[] doubleHash(final byte[] src1, final byte[] src2, final String hashAlgo)
  {
    MessageDigest digest = null;
    try
    {
      digest = MessageDigest.getInstance(hashAlgo);
    }
    catch (NoSuchAlgorithmException ex) {}
    final byte[] inter1 = digest.digest(src1);
    byte[] inter2 = new byte[inter1.length + src2.length];
    System.arraycopy(inter1, 0, inter2, 0, inter1.length);
    System.arraycopy(src2, 0, inter2, inter1.length, src2.length);
    inter2 = digest.digest(inter2);
    return inter2;
  }
  
  /**
   * The key is doubleHash(salt, password), so makeAesKey gives null unless that digest is 16 bytes
   * long.
   */
  public static KeyIvPair deriveKeyIv(final String password, final String salt)
  {
    final byte[] passwordBytes = toBytes(password);
    byte[] saltBytes = null;
    try
    {
      saltBytes = Base64Util.decode(salt);
    }
    catch (Base64DecoderException ex) {}
    final byte[] hashInput = doubleHash(saltBytes, passwordBytes, CryptoUtil.hashAlgorithm);
    final byte[] passwordHash = hashBytes(passwordBytes);
    final byte[] ivData = new byte[16];
    // Copies the password hash into the IV in reverse: hash byte 0 lands at index 15 and byte 15
    // at index 0; if the hash is shorter, the low IV indices stay zero.
    for (int j = 0; j < Math.min(16, passwordHash.length); ++j) {
      ivData[15 - j] = passwordHash[j];
    }
    return new KeyIvPair(makeAesKey(hashInput), makeIv(ivData));
  }
  
  public static byte[] hashRange(final byte[] data, final int offset, final int length)
  {
    MessageDigest digest = null;
    try
    {
      digest = MessageDigest.getInstance(CryptoUtil.hashAlgorithm);
    }
    catch (NoSuchAlgorithmException ex) {}
    digest.update(data, offset, length);
    return digest.digest();
  }
  
  public static byte[] digestInts(final int[] src)
  {
    return digestIntRange(src, 0, src.length);
  }
  
  /**
   * Same bounds rule as digestRange, counted in ints rather than bytes.
   */
  public static byte[] digestIntRange(final int[] src, final int offset, final int length)
  {
    if (length > src.length - offset) {
      return null;
    }
    MessageDigest digest = null;
    try
    {
      digest = MessageDigest.getInstance(CryptoUtil.digestAlgorithm);
    }
    catch (NoSuchAlgorithmException ex) {}
    final byte[] buf = new byte[4];
    // Each int is fed as its 4 big-endian bytes, so the result equals the digest of that byte
    // serialization.
    for (int i = offset; i < offset + length; ++i)
    {
      writeInt(src[i], buf, 0);
      digest.update(buf);
    }
    return digest.digest();
  }
  
  // Lowercase Base64 of the digest, with non-alphanumeric characters replaced by letters.
  public static String hashToName(final String src)
  {
    final byte[] hashResult = digestBytes(toBytes(src));
    // Without the charset and digest names there is no hash, and so no name.
    if (hashResult == null) {
      return "";
    }
    final String b64 = Base64Util.encode(hashResult);
    String result = "";
    for (int i = 0; i < b64.length(); ++i) {
      if (Character.isDigit(b64.charAt(i)) || Character.isLetter(b64.charAt(i))) {
        result += Character.toLowerCase(b64.charAt(i));
      } else {
        // The fill letter depends only on the position: at i = 3, 9 % 25 gives 'j'; at i = 5, 25 %
        // 25 gives 'a'.
        result += (char)('a' + i * i % 25);
      }
    }
    return result;
  }
  
  /**
   * Big-endian counterpart of readLong; returns the 8 bytes written.
   */
  public static int writeLong(long v, final byte[] dest, final int offset)
  {
    dest[offset + 0] = (byte)(v >> 56);
    dest[offset + 1] = (byte)(v >> 48);
    dest[offset + 2] = (byte)(v >> 40);
    dest[offset + 3] = (byte)(v >> 32);
    dest[offset + 4] = (byte)(v >> 24);
    dest[offset + 5] = (byte)(v >> 16);
    dest[offset + 6] = (byte)(v >> 8);
    dest[offset + 7] = (byte)v;
    return 8;
  }
}
