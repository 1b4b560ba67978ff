package game.mythdefense;

/**
 * The hidden string data read by StringDecoder: entry n holds the encoded bytes of string id n
 * followed by its 4-byte key.
 */
public class ByteTable {
    // No entries in the tree: every id decodes to "".
    public static byte[][] tables = new byte[0][];
}
