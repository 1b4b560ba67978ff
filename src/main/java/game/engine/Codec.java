package game.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import game.mythdefense.GameManager;
import game.mythdefense.Localization;

/**
 * Static helpers shared by the engine and the game: big-endian byte packing, checksums and the
 * byte ciphers of the save and network records, the app's private file storage, device identity,
 * the game-server client, logging and the dialog requests posted to the game view.
 */
public class Codec {

    private static final String TAG = "GameEngine";

    /** Version of the game-server protocol, sent with every request that carries a version. */
    public static final int PROTOCOL_VERSION = 1;

    /** Id of the texture passed last to TextureManager.addRef (diagnostics). */
    public static int lastTexRef = -1;

    /** Last sign-in state code given to setState (65 user action, 66 refused, 70 granted); 0 after resetAuth. */
    public static byte authState = 0;

    private static final SecureRandom random = new SecureRandom();

    // ---------------------------------------------------------------------------------------
    // Big-endian byte helpers (the layout of BinXmlIo)
    // ---------------------------------------------------------------------------------------

    public static int writeInt(int v, byte[] b, int off) {
        return BinXmlIo.writeInt(v, b, off);
    }

    public static int readInt(byte[] b, int off) {
        return BinXmlIo.readInt(b, off);
    }

    /** Writes the low 16 bits of v; returns 2. */
    public static int writeShort(int v, byte[] b, int off) {
        return BinXmlIo.writeChar((char) v, b, off);
    }

    /** Reads an unsigned 16-bit value. */
    public static int readShort(byte[] b, int off) {
        return BinXmlIo.readChar(b, off);
    }

    /** A 16-bit length field; the same layout as writeShort. */
    public static int writeLength(int v, byte[] b, int off) {
        return writeShort(v, b, off);
    }

    public static char readChar(byte[] b, int off) {
        return BinXmlIo.readChar(b, off);
    }

    public static int writeChar(char c, byte[] b, int off) {
        return BinXmlIo.writeChar(c, b, off);
    }

    /**
     * Writes the decimal digits of v (with a leading '-' when negative) into out[0..] and
     * returns how many chars were written.
     */
    public static int toChars(int v, char[] out) {
        long n = v;
        int pos = 0;
        if (n < 0) {
            out[pos++] = '-';
            n = -n;
        }
        int start = pos;
        do {
            out[pos++] = (char) ('0' + (int) (n % 10));
            n /= 10;
        } while (n > 0);
        for (int i = start, j = pos - 1; i < j; i++, j--) {
            char t = out[i];
            out[i] = out[j];
            out[j] = t;
        }
        return pos;
    }

    /** One character of an activation code as its ASCII byte. */
    public static byte encodeChar(char c) {
        return (byte) c;
    }

    /** Random int in [0, n). */
    public static int randomInt(int n) {
        return MathUtils.randomInt(n);
    }

    /** Fills b with random bytes. */
    public static void randomize(byte[] b) {
        random.nextBytes(b);
    }

    public static void fillRandom(byte[] b) {
        randomize(b);
    }

    // ---------------------------------------------------------------------------------------
    // Checksums, masks and ciphers
    // ---------------------------------------------------------------------------------------

    /** 16-bit checksum (0..65535) of b[0..len), the CRC-16 of BinXmlIo. */
    public static int checksum(byte[] b, int len) {
        return checksum(b, 0, len);
    }

    /** 16-bit checksum (0..65535) of b[off..off+len). */
    public static int checksum(byte[] b, int off, int len) {
        return BinXmlIo.computeHash(b, off, len);
    }

    public static int checksumRange(byte[] b, int off, int len) {
        return checksum(b, off, len);
    }

    /** Stores a checksum as 4 bytes at b[off]. */
    public static void writeChecksum(int value, byte[] b, int off) {
        writeInt(value, b, off);
    }

    public static int readChecksum(byte[] b, int off) {
        return readInt(b, off);
    }

    /** Masks buf[0..len) with the 4 mask bytes (XOR, mask byte i % 4). xorTail undoes it. */
    public static void writeChecksum(byte[] buf, byte[] mask4, int len) {
        for (int i = 0; i < len; i++) {
            buf[i] ^= mask4[i & 3];
        }
    }

    /** Unmasks buf[0..len) masked by writeChecksum with the same 4 bytes. */
    public static void xorTail(byte[] buf, byte[] mask4, int len) {
        writeChecksum(buf, mask4, len);
    }

    /**
     * Enciphers data[0..len) in place with key. Each byte is XORed with a key byte and then
     * shifted by a running value s (s = s * mult + key byte + position, starting at base), which
     * does not depend on the data, so decrypt with the same key, base and mult is the exact
     * inverse.
     */
    public static void encrypt(byte[] data, byte[] key, int len, int base, int mult) {
        int n = Math.min(len, data.length);
        int s = base;
        for (int i = 0; i < n; i++) {
            s = (s * mult + (key[i % key.length] & 0xff) + i) & 0xff;
            data[i] = (byte) ((data[i] ^ key[(i + 1) % key.length]) + s);
        }
    }

    /** Inverse of encrypt with the same key, length, base and mult. */
    public static void decrypt(byte[] data, byte[] key, int len, int base, int mult) {
        int n = Math.min(len, data.length);
        int s = base;
        for (int i = 0; i < n; i++) {
            s = (s * mult + (key[i % key.length] & 0xff) + i) & 0xff;
            data[i] = (byte) ((data[i] - s) ^ key[(i + 1) % key.length]);
        }
    }

    /** Deciphers the head of a packed texture file: decrypt with base 0 and mult 1. */
    public static void decrypt(byte[] data, byte[] key, int len) {
        decrypt(data, key, len, 0, 1);
    }

    /** One-way use of the record cipher (analytics user id). */
    public static void scramble(byte[] data, byte[] key, int len, int base, int mult) {
        encrypt(data, key, len, base, mult);
    }

    /** Records without a version entry: data[0..len) XORed with the 4-byte key only. */
    public static void decryptLegacy(byte[] data, byte[] key4, int len) {
        int n = Math.min(len, data.length);
        for (int i = 0; i < n; i++) {
            data[i] ^= key4[i & 3];
        }
    }

    /** Checksum of legacy records: 32-bit polynomial sum (h = h * 31 + byte) over b[off..off+len). */
    public static int checksumLegacy(byte[] b, int off, int len) {
        int h = 0;
        for (int i = off; i < off + len; i++) {
            h = h * 31 + (b[i] & 0xff);
        }
        return h;
    }

    /**
     * An 8-byte key for the records kept by encode/decode: from the device key and the package
     * name when device is true, from the package name alone otherwise.
     */
    public static byte[] getKey(boolean device) {
        Context ctx = GameManager.activity;
        String seed = ctx.getPackageName();
        if (device) {
            seed = getDeviceKey(ctx) + "/" + seed;
        }
        return Arrays.copyOf(digest("SHA-256", seed.getBytes()), 8);
    }

    /** Enciphers buf in place with key (see encrypt); decode is the inverse. */
    public static void encode(byte[] buf, byte[] key) {
        encrypt(buf, key, buf.length, 5, 13);
    }

    public static void decode(byte[] buf, byte[] key) {
        decrypt(buf, key, buf.length, 5, 13);
    }

    // ---------------------------------------------------------------------------------------
    // Storage: the activity's private files (internal, or the app's external files folder)
    // ---------------------------------------------------------------------------------------

    private static File storageFile(String name, boolean ext) {
        File dir = ext ? GameManager.activity.getExternalFilesDir(null) : GameManager.activity.getFilesDir();
        if (dir == null) {
            return null;
        }
        return new File(dir, name);
    }

    /** Writes data[off..off+len) as the whole file; false when it cannot be written. */
    private static boolean writeStorage(String name, byte[] data, int off, int len, boolean ext) {
        File f = storageFile(name, ext);
        if (f == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File parent = f.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            out = new FileOutputStream(f);
            out.write(data, off, len);
            return true;
        } catch (IOException e) {
            log("write " + name + ": " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** The whole file, or null when it is missing or unreadable. */
    private static byte[] readStorage(String name, boolean ext) {
        File f = storageFile(name, ext);
        if (f == null || !f.isFile()) {
            return null;
        }
        try {
            return readAll(new FileInputStream(f));
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                bo.write(chunk, 0, n);
            }
            return bo.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The private file name, or null when it is missing. */
    public static byte[] loadBytes(String name) {
        return readStorage(name, false);
    }

    public static void saveBytes(byte[] data, String name) {
        writeStorage(name, data, 0, data.length, false);
    }

    /** ext picks the app's external files folder instead of the internal one. */
    public static byte[] load(String name, boolean ext) {
        return readStorage(name, ext);
    }

    public static void store(byte[] data, String name, boolean ext) {
        writeStorage(name, data, 0, data.length, ext);
    }

    /**
     * Fills dst from the start of the private file name (a shorter file fills only its length).
     * Returns 0 on success and -1 when the file is missing.
     */
    public static int readBytes(String name, byte[] dst) {
        byte[] b = readStorage(name, false);
        if (b == null) {
            return -1;
        }
        System.arraycopy(b, 0, dst, 0, Math.min(b.length, dst.length));
        return 0;
    }

    /**
     * Writes data[0..len) as the private file name. mode is the storage code of the caller
     * (0, or 16 as GameContext's flag files use): both are the app's private files.
     */
    public static void writeBytes(String name, byte[] data, int mode, int len) {
        writeStorage(name, data, 0, len, false);
    }

    /** Writes data[off..off+len) as the private file name. */
    public static void writeFile(String name, byte[] data, int off, int len) {
        writeStorage(name, data, off, len, false);
    }

    /**
     * Opens a file that is not an APK asset: an absolute path as it is, a relative one under
     * the private files folder. Returns null when the file is missing.
     */
    public static InputStream openFile(String path) {
        File f = path.startsWith("/") ? new File(path) : storageFile(path, false);
        if (f == null || !f.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(f);
        } catch (IOException e) {
            return null;
        }
    }

    private static SharedPreferences values() {
        return GameManager.activity.getSharedPreferences("game_values", Context.MODE_PRIVATE);
    }

    /** Keeps an int under key (for example the id of the last news received). */
    public static void storeCount(int value, String key) {
        values().edit().putInt(key, value).commit();
    }

    /** The int kept by storeCount under key, 0 when none. */
    public static int readCount(String key) {
        SharedPreferences p = values();
        try {
            return p.getInt(key, 0);
        } catch (ClassCastException e) {
            return 0;
        }
    }

    /** True when a text value is kept under key. */
    public static boolean contains(String key) {
        return values().contains(key);
    }

    /** True when the text kept under key is non-empty Base64. */
    public static boolean check(String key) {
        String v = read(GameManager.activity, key);
        if (v.length() == 0) {
            return false;
        }
        try {
            android.util.Base64.decode(v, android.util.Base64.DEFAULT);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The text kept under key ("" when none). */
    public static String read(Context ctx, String key) {
        SharedPreferences p = ctx.getSharedPreferences("game_values", Context.MODE_PRIVATE);
        try {
            return p.getString(key, "");
        } catch (ClassCastException e) {
            return "";
        }
    }

    /** True when the APK holds the asset path. */
    public static boolean exists(String path) {
        try {
            GameManager.activity.getAssets().open(path).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean assetExists(String path) {
        return exists(path);
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /** Text before the last '/', "" when there is none. */
    public static String getDirectory(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    /** Text after the last '/'. */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Parses the XML asset file. */
    public static Document parseDocument(String file) throws XmlPullParserException {
        try {
            InputStream in = GameManager.activity.getAssets().open(file);
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new XmlPullParserException(file + ": " + e);
        }
    }

    /**
     * Comma-separated ints, decimal or (hex) hexadecimal without prefix; hex values above
     * 0x7FFFFFFF keep their bits. "" gives an empty array.
     */
    public static int[] parseIntList(String s, boolean hex) {
        if (s == null || s.trim().length() == 0) {
            return new int[0];
        }
        String[] parts = s.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String t = parts[i].trim();
            out[i] = hex ? (int) Long.parseLong(t, 16) : Integer.parseInt(t);
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Device and app identity
    // ---------------------------------------------------------------------------------------

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(algorithm, e);
        }
    }

    private static String hex(byte[] b, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count && i < b.length; i++) {
            sb.append(String.format("%02x", b[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * The device's key: Settings.Secure.ANDROID_ID, or where the system gives none an
     * installation id made once and kept in the app's values.
     */
    public static String getDeviceKey(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0) {
            return id;
        }
        SharedPreferences p = ctx.getSharedPreferences("game_values", Context.MODE_PRIVATE);
        id = p.getString("installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString("installation_id", id).commit();
        }
        return id;
    }

    /** The player's name on the game server: 16 hex chars derived from the device key (fits the 18-byte field). */
    public static String getPlayerName(Context ctx) {
        return hex(digest("SHA-1", getDeviceKey(ctx).getBytes()), 8);
    }

    /** Sign-in token: the player name and a SHA-256 over package, name and device key. */
    public static String buildToken(String pkg, String name, String key) {
        return name + ":" + hex(digest("SHA-256", (pkg + "\n" + name + "\n" + key).getBytes()), 32);
    }

    public static String getDeviceId() {
        return getDeviceKey(GameManager.activity);
    }

    public static String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** 2 on a large screen, 1 otherwise. */
    public static int getClientType() {
        return isLargeScreen(GameManager.activity) ? 2 : 1;
    }

    private static PackageInfo packageInfo(int flags) {
        try {
            return GameManager.activity.getPackageManager().getPackageInfo(GameManager.activity.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app's version code (0 when unknown). */
    public static int getAppVersion() {
        PackageInfo pi = packageInfo(0);
        return pi == null ? 0 : pi.versionCode;
    }

    public static String getVersionName() {
        PackageInfo pi = packageInfo(0);
        return (pi == null || pi.versionName == null) ? "" : pi.versionName;
    }

    /** Hex SHA-1 of the app's first signing certificate ("" when there is none). */
    @SuppressWarnings("deprecation")
    public static String getSignature() {
        PackageInfo pi = packageInfo(PackageManager.GET_SIGNATURES);
        if (pi == null || pi.signatures == null || pi.signatures.length == 0) {
            return "";
        }
        Signature s = pi.signatures[0];
        return hex(digest("SHA-1", s.toByteArray()), 20);
    }

    public static String getBuildInfo() {
        return Build.DISPLAY + " " + Build.ID;
    }

    /** Suffix of per-version records: the app's version code. */
    public static String getSessionKey() {
        return String.valueOf(getAppVersion());
    }

    /** Screen size class of the activity: 1 small, 2 normal, 3 large, 4 xlarge. */
    public static int getMode() {
        return GameManager.activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isLargeScreen(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** True on an emulator, from the usual markers of android.os.Build and the telephony operator. */
    public static boolean isEmulator(Context ctx) {
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT) || Build.PRODUCT.startsWith("sdk_gphone")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")) {
            return true;
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && "Android".equals(tm.getNetworkOperatorName());
    }

    /** A context that can no longer host the game: none, or an activity that is finishing or destroyed. */
    public static boolean isBlocked(Context ctx) {
        if (ctx == null) {
            return true;
        }
        if (ctx instanceof Activity) {
            Activity a = (Activity) ctx;
            return a.isFinishing() || a.isDestroyed();
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Game-server client
    // ---------------------------------------------------------------------------------------

    /*
     * Wire framing (both directions, one exchange per TCP connection): the client connects to
     * the server host (System property game.server.host, default 127.0.0.1) on the channel's
     * port (mainPort = game.server.port, default 7007, for requests 2/5/6/7/90 and the news request
     * 24 sent by wrap; reportPort = game.server.reportPort, default 7008, for report 80), writes a
     * big-endian int32 length N followed by the N packet bytes exactly as NetworkThread built
     * them (payload, 4 mask bytes, then a u16 checksum, or an int32 checksum for request 24),
     * then reads the reply the same way: an int32 length M and M bytes in the same framing.
     * M == 0 means "no reply". Connect and read each time out after 3 s; any failure (refused,
     * timeout, closed early, M < 0 or M > 1 MiB) gives null.
     */

    private static final int TIMEOUT_MS = 3000;
    private static final int MAX_REPLY = 1 << 20;

    public static int mainPort = port("game.server.port", 7007);
    public static int reportPort = port("game.server.reportPort", 7008);

    private static int port(String property, int def) {
        try {
            return Integer.parseInt(System.getProperty(property, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Reads the server settings (ports of both channels) again. */
    public static void prepare() {
        mainPort = port("game.server.port", 7007);
        reportPort = port("game.server.reportPort", 7008);
    }

    /** Sends buf[off..off+len) to the server on port and returns the reply, or null when there is none. */
    public static byte[] process(byte[] buf, int off, int len, int port) {
        String host = System.getProperty("game.server.host", "127.0.0.1");
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(len);
            out.write(buf, off, len);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int n = in.readInt();
            if (n <= 0 || n > MAX_REPLY) {
                return null;
            }
            byte[] reply = new byte[n];
            in.readFully(reply);
            return reply;
        } catch (IOException e) {
            log("server " + host + ":" + port + ": " + e);
            return null;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** The news request: sent on the main channel. */
    public static byte[] wrap(byte[] buf, int off, int len) {
        return process(buf, off, len, mainPort);
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in state
    // ---------------------------------------------------------------------------------------

    public static void setState(byte state) {
        authState = state;
        log("sign-in state " + state);
    }

    public static void resetAuth() {
        authState = 0;
    }

    /** True while the game view's loop exists and is not paused, so a timer there can run out. */
    public static boolean isAvailable() {
        GameView v = GameManager.gameScene;
        return v != null && v.init() != null && !v.init().isPaused();
    }

    // ---------------------------------------------------------------------------------------
    // Dialog requests to the game view (GameView.handleGameMessage, arg1 1000)
    // ---------------------------------------------------------------------------------------

    private static int nextKind = 1;
    private static boolean nextError = false;

    private static void post(GameView.DialogRequest r, boolean error) {
        if (error) {
            logError("dialog: " + r.message);
        } else {
            log("dialog: " + r.message);
        }
        GameView v = GameManager.gameScene;
        if (v == null || v.handler == null) {
            return;
        }
        Message m = Message.obtain();
        m.arg1 = 1000;
        m.obj = r;
        v.handler.sendMessage(m);
    }

    /**
     * Sets up the next showMessage: notice (kind 1, one OK button) or yes/no (kind 0); error
     * logs it as an error.
     */
    public static void prepareDialog(boolean notice, boolean error) {
        nextKind = notice ? 1 : 0;
        nextError = error;
    }

    /** Shows text in the dialog set up by prepareDialog (a notice by default). */
    public static void showMessage(String text) {
        GameView.DialogRequest r = new GameView.DialogRequest();
        r.kind = nextKind;
        r.message = text;
        boolean error = nextError;
        nextKind = 1;
        nextError = false;
        post(r, error);
    }

    public static void showNotice(String text, boolean error) {
        prepareDialog(true, error);
        showMessage(text);
    }

    /** Shows the localized string id as a notice. */
    public static void showNotice(int id, boolean error) {
        showNotice(Localization.getString(id), error);
    }

    /** A licence/link request (kind 6) with code; code 10 shows nothing and frees the input. */
    public static void postEvent(String message, int code) {
        GameView.DialogRequest r = new GameView.DialogRequest();
        r.kind = 6;
        r.code = code;
        r.message = message;
        post(r, false);
    }

    /** Quits: the game view saves and exits on its UI thread (arg1 2000), or exit at once without one. */
    public static void release() {
        GameView v = GameManager.gameScene;
        if (v != null && v.handler != null) {
            Message m = Message.obtain();
            m.arg1 = 2000;
            v.handler.sendMessage(m);
        } else {
            GameManager.exit();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Logging, crash log and diagnostics
    // ---------------------------------------------------------------------------------------

    private static final String CRASH_LOG = "crash.log";
    private static String[] recent = new String[40];
    private static int recentPos = 0;

    private static synchronized void remember(String s) {
        recent[recentPos] = s;
        recentPos = (recentPos + 1) % recent.length;
    }

    /** Sets how many recent log lines the crash log keeps. */
    public static synchronized void configure(int lines) {
        recent = new String[Math.max(1, lines)];
        recentPos = 0;
    }

    public static void log(String s) {
        Log.d(TAG, s);
        remember(s);
    }

    public static void logInfo(String s) {
        Log.i(TAG, s);
        remember(s);
    }

    public static void logError(String s) {
        Log.e(TAG, s);
        remember(s);
    }

    public static void logFatal(String s) {
        Log.e(TAG, "FATAL: " + s);
        reportError(s);
    }

    /** Logs text and writes the crash log (recent lines, then text) to the private file crash.log. */
    public static void reportError(String text) {
        Log.e(TAG, text);
        StringBuilder sb = new StringBuilder();
        synchronized (Codec.class) {
            for (int i = 0; i < recent.length; i++) {
                String line = recent[(recentPos + i) % recent.length];
                if (line != null) {
                    sb.append(line).append('\n');
                }
            }
        }
        sb.append(text).append('\n').append(getStatus()).append('\n');
        if (GameManager.activity != null) {
            byte[] b = sb.toString().getBytes();
            writeStorage(CRASH_LOG, b, 0, b.length, false);
        }
    }

    public static void clearCrashLog() {
        if (GameManager.activity != null) {
            GameManager.activity.deleteFile(CRASH_LOG);
        }
    }

    public static String stackTraceOf(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String getStackTrace(Throwable t) {
        return stackTraceOf(t);
    }

    public static String stackTrace(Throwable t) {
        return stackTraceOf(t);
    }

    public static String describe(Throwable t) {
        return stackTraceOf(t);
    }

    public static String describeError(Throwable t) {
        return stackTraceOf(t);
    }

    public static String describeThrowable(Throwable t) {
        return stackTraceOf(t);
    }

    /** Memory status text. */
    public static String getStatus() {
        Runtime r = Runtime.getRuntime();
        return " [mem free " + (r.freeMemory() >> 10) + "K total " + (r.totalMemory() >> 10) + "K max "
                + (r.maxMemory() >> 10) + "K]";
    }

    /** Diagnostic dump of the sprite pool's texture-region ids (-1 = free slot): each id in use and its count. */
    public static void logSprites(int[] ids) {
        int[] s = ids.clone();
        Arrays.sort(s);
        int used = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length; ) {
            int j = i;
            while (j < s.length && s[j] == s[i]) {
                j++;
            }
            if (s[i] != -1) {
                used += j - i;
                sb.append(' ').append(s[i]).append('x').append(j - i);
            }
            i = j;
        }
        log("sprites in use " + used + "/" + ids.length + ", last texture " + lastTexRef + ":" + sb);
    }

    // ---------------------------------------------------------------------------------------
    // Timing
    // ---------------------------------------------------------------------------------------

    /** Sleeps ms milliseconds; an interruption ends the sleep early. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void delay(long ms) {
        sleep(ms);
    }

    public static void waitMillis(long ms) {
        sleep(ms);
    }
}
