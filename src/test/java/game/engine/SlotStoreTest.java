package game.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The value pool behind the save files and layout trees. */
public class SlotStoreTest {

    @Test
    public void freedSlotsAreReusedAndStringsKeepAtMost64Bytes() {
        SlotStore s = new SlotStore(3, 3, 3, 3, 2);
        assertEquals(0, s.addInt(7));
        assertEquals(1, s.addInt(8));
        s.freeInt(0);
        assertEquals(0, s.addInt(9));
        assertEquals(2, s.addInt(10));
        assertEquals(65535, s.addInt(11));
        assertEquals(9, s.intValues[0]);

        byte[] text = new byte[100];
        for (int i = 0; i < text.length; i++)
            text[i] = (byte) ('a' + i % 26);
        int id = s.addString(text, 0, 100);
        byte[] back = new byte[100];
        assertEquals(64, s.readString(id, back, 0));
        assertEquals(text[63], back[63]);
        assertEquals(0, back[64]);
    }
}
