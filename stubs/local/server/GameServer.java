/*
 * A stand-in for the game's server, which cannot be had, on this machine. It speaks the wire
 * framing of game.engine.Codec.process/wrap (an int32 length, then the packet) and the game's
 * packet framing (payload masked with 4 random bytes, the mask, then a u16 checksum, or an int32
 * checksum for the news request 24), using Codec's own checksum and mask helpers, and answers
 * from what it holds in its data directory:
 *   <player>/0.rec, <player>/1.rec  the player's two profiles (slot 0 and 1), each one record in
 *                                   SaveManager.serialize's format without the name
 *   news.txt                        the news: first line its id (an int), the rest its text
 *   reports.log                     one line per report received
 * Requests: 6 "do you hold a profile for this player" -> [6, 1|0]; 7 "send the profiles" -> [7]
 * and both records (a slot it does not hold goes as an empty record), or [6, 0] when it holds
 * none; 2 "store this profile" -> writes the record into the slot in its stats[19], [2]; 24
 * "news newer than id" -> [24, int id, text] or [26] "nothing new"; 80 report -> appended to
 * reports.log, [80]. 90, the activation code, is a licence check: this stand-in always refuses
 * it with [91, int 0]. Anything else gets no reply (length 0).
 * Start: GameServer --port 7007 --report-port 7008 --data DIR (defaults 7007, 7008, server-data).
 * The game uploads no profile by itself (NetworkThread.queueRequest has no caller), so a player's
 * records are put in DIR by hand (SaveManager.serialize(slot, buf, 0, false)) or by a request 2.
 */
package local.server;

import game.engine.Codec;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class GameServer implements Closeable {

    /** Fixed part of a profile record (SaveManager.headerSize), and the name field of uploads. */
    private static final int RECORD_HEADER = 224;
    private static final int NAME = 18;

    private final File dir;
    private final ServerSocket main;
    private final ServerSocket report;

    /** Listens on the loopback ports (0 = any free port) and serves from dir. */
    public GameServer(int port, int reportPort, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        InetAddress host = InetAddress.getLoopbackAddress();
        main = new ServerSocket(port, 50, host);
        report = new ServerSocket(reportPort, 50, host);
        serve(main);
        serve(report);
    }

    public int port() {
        return main.getLocalPort();
    }

    public int reportPort() {
        return report.getLocalPort();
    }

    public void close() throws IOException {
        main.close();
        report.close();
    }

    public static void main(String[] args) throws IOException {
        int port = 7007;
        int reportPort = 7008;
        File dir = new File("server-data");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--report-port")) {
                reportPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                dir = new File(args[i + 1]);
            }
        }
        GameServer s = new GameServer(port, reportPort, dir);
        System.out.println("game server on 127.0.0.1:" + s.port() + " (reports " + s.reportPort() + "), data "
                + dir.getAbsolutePath());
    }

    /** One exchange per connection, one connection at a time, on a thread of its own. */
    private void serve(final ServerSocket socket) {
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket c = socket.accept()) {
                    if (socket.isClosed()) {
                        break; // a connection that raced close() gets no answer
                    }
                    c.setSoTimeout(3000);
                    DataInputStream in = new DataInputStream(c.getInputStream());
                    int n = in.readInt();
                    if (n <= 0 || n > (1 << 20)) {
                        continue;
                    }
                    byte[] packet = new byte[n];
                    in.readFully(packet);
                    byte[] reply = answer(packet);
                    DataOutputStream out = new DataOutputStream(c.getOutputStream());
                    out.writeInt(reply == null ? 0 : reply.length);
                    if (reply != null) {
                        out.write(reply);
                    }
                    out.flush();
                } catch (IOException | RuntimeException e) {
                    if (!socket.isClosed()) {
                        System.err.println("game server: " + e);
                    }
                }
            }
        }, "game-server-" + socket.getLocalPort());
        t.start();
    }

    /** The framed reply to one framed request, or null for none. */
    private byte[] answer(byte[] packet) throws IOException {
        int n = packet.length;
        // The news request ends in an int32 checksum, all others in a u16 one.
        if (n >= 12 && Codec.readInt(packet, n - 4) == Codec.checksum(packet, n - 4)) {
            byte[] p = open(packet, n - 8);
            if (Codec.readInt(p, 0) == 24) {
                return seal(news(Codec.readInt(p, 4)), true);
            }
        }
        if (n < 10 || Codec.readShort(packet, n - 2) != Codec.checksum(packet, n - 2)) {
            return null;
        }
        byte[] p = open(packet, n - 6);
        int type = Codec.readInt(p, 0);
        String player = p.length >= 4 + NAME ? name(p, 4) : "";
        byte[] reply = null;
        if (type == 6) {
            System.out.println("game server: player " + player + (holds(player) ? ": profiles held" : ": no profile held"));
            reply = new byte[] {6, (byte) (holds(player) ? 1 : 0)};
        } else if (type == 7) {
            reply = holds(player) ? profiles(player) : new byte[] {6, 0};
        } else if (type == 2) {
            reply = store(p);
        } else if (type == 90) {
            System.out.println("game server: activation code for " + player + " refused");
            reply = new byte[5];
            reply[0] = 91;
            Codec.writeInt(0, reply, 1);
        } else if (type == 80) {
            reply = report(p, player);
        }
        return reply == null ? null : seal(reply, false);
    }

    /** Unmasks packet[0..len) with the 4 mask bytes after it. */
    private static byte[] open(byte[] packet, int len) {
        byte[] p = Arrays.copyOf(packet, len);
        Codec.xorTail(p, Arrays.copyOfRange(packet, len, len + 4), len);
        return p;
    }

    /** payload, masked with 4 random bytes, the mask, then the checksum of all before it. */
    private static byte[] seal(byte[] payload, boolean intChecksum) {
        int n = payload.length;
        byte[] r = Arrays.copyOf(payload, n + 4 + (intChecksum ? 4 : 2));
        byte[] mask = new byte[4];
        Codec.randomize(mask);
        Codec.writeChecksum(r, mask, n);
        System.arraycopy(mask, 0, r, n, 4);
        if (intChecksum) {
            Codec.writeInt(Codec.checksum(r, n + 4), r, n + 4);
        } else {
            Codec.writeLength(Codec.checksum(r, n + 4), r, n + 4);
        }
        return r;
    }

    /** The 18-byte zero-padded name field at off. */
    private static String name(byte[] p, int off) {
        int len = 0;
        while (len < NAME && p[off + len] != 0) {
            len++;
        }
        return new String(p, off, len, StandardCharsets.ISO_8859_1);
    }

    /** The player's directory, or null for a name that is no plain file name. */
    private File player(String name) {
        return name.matches("[A-Za-z0-9_-]+") ? new File(dir, name) : null;
    }

    private boolean holds(String name) {
        File d = player(name);
        return d != null && (new File(d, "0.rec").isFile() || new File(d, "1.rec").isFile());
    }

    private byte[] profiles(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(7);
        for (int slot = 0; slot < 2; slot++) {
            File f = new File(player(name), slot + ".rec");
            out.write(f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[2 + RECORD_HEADER]);
        }
        return out.toByteArray();
    }

    /** Request 2: int 2, then the record with an 18-byte name field after its two bit ints. */
    private byte[] store(byte[] p) throws IOException {
        if (p.length < 6) {
            return null;
        }
        int title = 2 + 2 * Codec.readShort(p, 4);
        int head = title + 4 + 4 + 32 * 4 + 8;
        byte[] record = new byte[title + RECORD_HEADER];
        File d = p.length < 4 + record.length + NAME ? null : player(name(p, 4 + head));
        if (d == null) {
            return null;
        }
        System.arraycopy(p, 4, record, 0, head);
        System.arraycopy(p, 4 + head + NAME, record, head, record.length - head);
        // stats[19] holds the slot the profile was uploaded from.
        int slot = Codec.readInt(record, title + 4 + 4 + 19 * 4) == 1 ? 1 : 0;
        d.mkdirs();
        Files.write(new File(d, slot + ".rec").toPath(), record);
        return new byte[] {2};
    }

    /** Request 24: the news when its id is newer than the one the client has, else 26. */
    private byte[] news(int known) throws IOException {
        File f = new File(dir, "news.txt");
        if (f.isFile()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            int nl = text.indexOf('\n');
            int id = Integer.parseInt((nl < 0 ? text : text.substring(0, nl)).trim());
            if (id > known) {
                byte[] body = (nl < 0 ? "" : text.substring(nl + 1)).getBytes(StandardCharsets.UTF_8);
                byte[] r = new byte[5 + body.length];
                r[0] = 24;
                Codec.writeInt(id, r, 1);
                System.arraycopy(body, 0, r, 5, body.length);
                return r;
            }
        }
        return new byte[] {26};
    }

    /** Request 80: name, target and search texts, rank; the rest is kept as its length. */
    private byte[] report(byte[] p, String player) throws IOException {
        int pos = 4 + NAME;
        int targetLen = p[pos++] & 0xff;
        String target = new String(p, pos, targetLen, StandardCharsets.UTF_8);
        pos += targetLen;
        int searchLen = p[pos++] & 0xff;
        String search = new String(p, pos, searchLen, StandardCharsets.UTF_8);
        pos += searchLen;
        int rank = Codec.readInt(p, pos);
        pos += 4;
        pos += 2 + Codec.readShort(p, pos);
        int command = Codec.readInt(p, pos);
        try (Writer w = new FileWriter(new File(dir, "reports.log"), true)) {
            w.write(player + " command " + command + " target " + target + " search " + search + " rank " + rank
                    + " (" + p.length + " bytes)\n");
        }
        return new byte[] {80};
    }
}
