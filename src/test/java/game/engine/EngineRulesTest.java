/*
 * Checks engine rules through small standalone scenarios under Robolectric: a save tree written by
 * BinXmlIo from a ViewportStore and read back from a plain file or a zip entry, a write failure
 * reported as -1, SlotStore shrinking, task scheduling on a Screen, tween keys in TextureManager,
 * and reuse and exhaustion of SpritePool slots. Each test builds its own objects, except the
 * sprite test, which sets the static GameState.mode and restores it in a finally block so later
 * tests see the original mode.
 */
package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine rules the game rests on: the save-file tree format, the task scheduler, the tween store, the sprite pool. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    @Test
    public void saveTreeWrittenAndReadBackThroughViewportStoreAndRejectedWhenDamaged() throws Exception {
        ViewportStore out = new ViewportStore();
        // Every entry below is added under this root, and the reader later tells entries apart by
        // the flag each was written with (20 for the int, 4 for the bytes, 13 for each single
        // byte).
        int root = out.allocIndex((byte) -2, 0);
        out.setInt((byte) 20, 9895933 + 1004, root);
        byte[] title = "Advanced".getBytes("UTF-8");
        out.setBytes((byte) 4, title, 0, (byte) title.length, root);
        // a whole slot record: one byte entry per record byte, more than SlotStore's default 100
        for (int i = 0; i < 300; i++)
            out.setByte((byte) 13, (byte) (i * 7), root);
        File file = File.createTempFile("slot", ".dat");
        // writeFile returns 0 when the whole tree was written; the same 2 is given to readFile
        // below, while the zip test reads with 1.
        assertEquals(0, BinXmlIo.writeFile(file.getPath(), 2, out, root));

        ViewportStore in = new ViewportStore();
        int back = BinXmlIo.readFile(file.getPath(), in, 2);
        assertTrue(back >= 0);
        List<Integer> bytes = new ArrayList<>();
        String text = null;
        int version = 0;
        // The children form a chain: firstIndex gives the first link, lookupInt gives the next,
        // and 65535 ends it; lookupChar turns a link into the entry index whose flags entry holds
        // its kind.
        for (int link = in.firstIndex(back); link != 65535; link = in.lookupInt(back, link)) {
            char e = in.lookupChar(back, link);
            if (in.flags[e] == 13) bytes.add((int) in.getByte(e));
            if (in.flags[e] == 4) text = in.getString(e);
            if (in.flags[e] == 20) version = in.getInt(e);
        }
        assertEquals(9895933 + 1004, version);
        assertEquals("Advanced", text);
        // All 300 byte entries come back, and the loop below compares them index by index, so read
        // order must equal write order.
        assertEquals(300, bytes.size());
        for (int i = 0; i < 300; i++)
            assertEquals((byte) (i * 7), (byte) (int) bytes.get(i));

        // one changed bit in the data fails the CRC check
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // Offset 10 lies inside the written data; flipping its lowest bit must make readFile
            // return -8 instead of a tree index.
            f.seek(10);
            int b = f.read();
            f.seek(10);
            f.write(b ^ 1);
        }
        assertEquals(-8, BinXmlIo.readFile(file.getPath(), new ViewportStore(), 2));
        file.delete();
    }

    /** A tree of n random 60-byte strings under one root, too big for one write buffer or one zip read. */
    private static int randomTree(ViewportStore out, int n) {
        out.store(0, 0, 0, 0, n, n, true);
        int root = out.allocIndex((byte) -2, 0);
        java.util.Random r = new java.util.Random(1);
        byte[] text = new byte[60];
        for (int i = 0; i < n; i++) {
            r.nextBytes(text);
            out.setBytes((byte) 4, text, 0, (byte) text.length, root);
        }
        return root;
    }

    @Test
    public void saveTreeReadFromACompressedZipEntry() throws Exception {
        ViewportStore out = new ViewportStore();
        File file = File.createTempFile("slot", ".dat");
        // 1500 strings of 60 bytes make 90,000 bytes of text; the Random seeded with 1 gives the
        // same bytes on every run.
        assertEquals(0, BinXmlIo.writeFile(file.getPath(), 2, out, randomTree(out, 1500)));
        File zip = File.createTempFile("slot", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("slot.dat"));
            z.write(Files.readAllBytes(file.toPath()));
        }
        ViewportStore in = new ViewportStore();
        // The zip path with 1 reads the entry slot.dat, and the walk below must count all 1500
        // strings.
        int back = BinXmlIo.readFile(zip.getPath(), in, 1);
        assertTrue(back >= 0);
        int strings = 0;
        for (int link = in.firstIndex(back); link != 65535; link = in.lookupInt(back, link))
            strings++;
        assertEquals(1500, strings);
        file.delete();
        zip.delete();
    }

    @Test
    public void aSaveWhoseWriteFailsIsReportedAsFailed() throws Exception {
        ViewportStore out = new ViewportStore();
        int root = randomTree(out, 100);
        File file = File.createTempFile("slot", ".dat");
        // the disk is full for the first buffer written, not for the rest
        FileOutputStream full = new FileOutputStream(file) {
            boolean failed;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (!failed) {
                    failed = true;
                    throw new IOException("No space left on device");
                }
                super.write(b, off, len);
            }
        };
        assertEquals(-1, BinXmlIo.writeStream(full, out, root));
        full.close();
        file.delete();
    }

    @Test
    public void slotsCutOffByASmallerSizeLeaveTheCount() {
        SlotStore s = new SlotStore(10, 0, 0, 0, 0);
        for (int i = 0; i < 10; i++)
            s.addInt(i);
        s.freeInt(2);
        // Ten ints take indices 0 to 9, index 2 is freed, and the resize to 5 keeps 0, 1, 3 and 4:
        // count 4, max index 4, and the freed index 2 is handed out again by the next addInt.
        s.resize(5, 0, 0, 0, 0, false);
        assertEquals(4, s.intCount);
        assertEquals(4, s.intMaxIndex);
        assertEquals(2, s.addInt(7));
    }

    @Test
    public void scheduledTasksRunAfterTheirDelayAndCanBeRemovedOrCancelledFromInsideATask() {
        Screen s = new Screen();
        List<String> ran = new ArrayList<>();
        Object a = new Object(), b = new Object();
        s.schedule(a, () -> ran.add("a1"), 0.3f);
        s.schedule(b, () -> ran.add("b1"), 0.1f);
        s.schedule(a, () -> ran.add("a2"), 0.5f);
        // After 0.2 s only b's 0.1 s task has run; remove(a) then drops both of a's tasks, at 0.3
        // s and 0.5 s, so a further second runs nothing.
        s.advance(0.2f);
        assertEquals(List.of("b1"), ran);
        s.remove(a);
        s.advance(1f);
        assertEquals(List.of("b1"), ran);

        // a running task schedules the next one and cancels everything else
        s.schedule(a, () -> { ran.add("c"); s.cancel(); s.schedule(b, () -> ran.add("d"), 0.1f); }, 0.1f);
        s.schedule(b, () -> ran.add("never"), 0.2f);
        // The first 0.15 s step runs "c" at 0.1 s, whose cancel drops "never" and whose new task
        // is due 0.1 s later; the second step runs "d".
        s.advance(0.15f);
        s.advance(0.15f);
        assertEquals(List.of("b1", "c", "d"), ran);
    }

    @Test
    public void tweenRunsFromStartKeyToEndKeyThenStops() {
        TextureManager t = new TextureManager();
        int slot = t.allocate();
        // A freshly allocated slot starts with value -1 and is not active.
        assertEquals(-1f, t.values[slot * 4], 0f);
        assertFalse(t.isActive(slot));
        t.setMode(slot, 0);
        t.setKeys(slot, 0f, 0f, 10f, 1f, 1f);
        t.addKey(slot, 0.5f, 1f, 20f, 1f, 0f);
        assertTrue(t.isAnimating(slot));
        // The keys run from time 0 (0, 10, 1, 1) to 0.5 (1, 20, 1, 0); at 0.25, halfway, the
        // values are 0.5, 15 and 0.5 for the first, second and fourth.
        t.advance(slot, 0.25f);
        assertEquals(0.5f, t.values[slot * 4], 1e-5f);
        assertEquals(15f, t.values[slot * 4 + 1], 1e-5f);
        assertEquals(0.5f, t.values[slot * 4 + 3], 1e-5f);
        // Advancing past the last key leaves the end values in place and makes the slot inactive.
        t.advance(slot, 1f);
        assertEquals(1f, t.values[slot * 4], 0f);
        assertFalse(t.isActive(slot));

        // two keys at time 0: the second is applied at once by the next advance
        t.setKeys(slot, 0f, 5f, 5f, 5f, 5f);
        t.setKeys(slot, 0f, 7f, 7f, 7f, 7f);
        t.advance(slot, 0f);
        assertEquals(7f, t.values[slot * 4 + 2], 0f);
        assertFalse(t.isActive(slot));
        t.release(slot);
        // A released slot is the next one allocate returns.
        assertEquals(slot, t.allocate());
    }

    @Test
    public void aFreedSpriteSlotComesBackAsANewSpriteAndAFullPoolMakesNoMoreCopies() {
        int mode = GameState.mode;
        // Mode 2 is set before init so the sprite pool and texture store are built for it.
        GameState.mode = 2;
        GameState.init();
        GameState.textureStore.reload();
        try {
            int s = SpritePool.allocate();
            SpritePool.blendMode[s] = 2;
            SpritePool.release(s);
            assertEquals(s, SpritePool.allocate());
            assertEquals(0, SpritePool.blendMode[s]);

            // the strips stop where the pool runs out, and a copy is then no sprite
            SpritePool.initialize(s, 0, 0, 0, 4, 4, 1, 1, 1f);
            // The slot s already holds one sprite, so the strips can take at most MAX_SPRITES - 1
            // slots; once the pool is full, copy returns -1.
            int[] strips = SpritePool.splitStrips(s, 0, 0, 4 * SpritePool.MAX_SPRITES, false, false);
            assertEquals(SpritePool.MAX_SPRITES - 1, strips.length);
            assertEquals(-1, SpritePool.copy(s));
        } finally {
            GameState.mode = mode;
            GameState.init();
        }
    }
}
