package game.mythdefense;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import game.engine.Codec;

/**
 * int[] files of the game: private records (the generated map "genmap.md"), the level layouts
 * shipped as APK assets, and the purchased-content records.
 *
 * File format (all of them): the ints one after another, 4 bytes each, big-endian; the file
 * length is 4 times the count. Level layouts are the assets levels/level%02d.dat (level 1 is
 * levels/level01.dat), each holding the int[] that LevelMap.applyLayout reads.
 */
public class FileIO {

    /** Folder for downloaded map images (ends with '/'); the private "maps" folder after init. */
    public static String dataPath = "maps/";

    /** Private file holding the reference that purchased-content records must match. */
    private static final String REFERENCE = "content.ref";

    public static void init() {
        dataPath = new File(GameManager.activity.getFilesDir(), "maps").getPath() + "/";
    }

    private static int[] toInts(byte[] b) {
        if (b == null) {
            return null;
        }
        int[] out = new int[b.length / 4];
        for (int i = 0; i < out.length; i++) {
            out[i] = Codec.readInt(b, i * 4);
        }
        return out;
    }

    /** Writes data as the private file name. */
    public static void save(int[] data, String name) {
        byte[] b = new byte[data.length * 4];
        for (int i = 0; i < data.length; i++) {
            Codec.writeInt(data[i], b, i * 4);
        }
        Codec.saveBytes(b, name);
    }

    /** The ints of the private file name, or null when it is missing. */
    public static int[] load(String name) {
        return readInts(name, false);
    }

    /**
     * The ints of a file: path is a file-system path when absolute is true, else a private file
     * name. Null when the file is missing or unreadable.
     */
    public static int[] readInts(String path, boolean absolute) {
        if (!absolute) {
            return toInts(Codec.loadBytes(path));
        }
        File f = new File(path);
        if (!f.isFile()) {
            return null;
        }
        try {
            return toInts(Codec.readAll(new FileInputStream(f)));
        } catch (IOException e) {
            return null;
        }
    }

    /** The layout of level index from the asset levels/level%02d.dat, or null when there is none. */
    public static int[] loadLevelData(int index, String[] unused) {
        String name = String.format(Locale.US, "levels/level%02d.dat", index);
        try {
            return toInts(Codec.readAll(GameManager.activity.getAssets().open(name)));
        } catch (IOException e) {
            return null;
        }
    }

    /** True when both are present and equal. */
    public static boolean matches(int[] reference, int[] data) {
        return reference != null && data != null && Arrays.equals(reference, data);
    }

    /**
     * The reference that purchased content must match: only installed content writes it, so it
     * is null (and nothing matches) until then.
     */
    public static int[] getReference() {
        return load(REFERENCE);
    }
}
