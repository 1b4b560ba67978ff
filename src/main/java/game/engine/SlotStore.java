/*
 * Keeps five fixed-capacity pools of slots: ints, bytes, booleans, floats and short byte strings.
 * Each pool has a value array, parallel used flags, a count, a first-free hint where searches
 * start, and its highest used index. An add scans from the hint to the end and then from 0, marks
 * the slot used and returns its index, or 65535 when nothing is free. A free clears the flag,
 * moves the hint back and lowers the highest index. Strings share one byte array cut into 64-byte
 * cells, with a length per slot.
 */
package game.engine;

public class SlotStore {

    /**
     * Capacities are chars, so each pool is capped below 65536; the constructor replaces these
     * defaults through setCapacities.
     */
    public char boolCapacity = 100;
    public char intCapacity = 100;
    public char byteCapacity = 100;
    public char floatCapacity = 100;
    public char stringCapacity = 20;

    /**
     * For each kind, slot i holds a live value only while its used flag is set; a freed slot's
     * value stays until overwritten or cleared.
     */
    public boolean[] boolValues = null;
    public boolean[] boolUsed = null;
    public char boolCount = 0;
    /**
     * Where the next add starts scanning; the slot here is not guaranteed free.
     */
    private char boolFirstFree = 0;
    /**
     * Highest index in use, or -1 when the pool is empty.
     */
    public int boolMaxIndex = -1;

    public byte[] byteValues = null;
    public boolean[] byteUsed = null;
    public char byteCount = 0;
    private char byteFirstFree = 0;
    public int byteMaxIndex = -1;

    public int[] intValues = null;
    public boolean[] intUsed = null;
    public char intCount = 0;
    private char intFirstFree = 0;
    public int intMaxIndex = -1;

    public float[] floatValues = null;
    public boolean[] floatUsed = null;
    public char floatCount = 0;
    private char floatFirstFree = 0;
    public int floatMaxIndex = -1;

    /**
     * Slot i occupies bytes i*64 to i*64+63; stringLengths says how many of those bytes are valid.
     */
    public byte[] stringData = null;
    public byte[] stringLengths = null;
    private boolean[] stringUsed = null;
    public char stringCount = 0;
    private char stringFirstFree = 0;
    public int stringMaxIndex = -1;

    /**
     * Allocates all five pools at once through setCapacities.
     */
    public SlotStore(int maxInts, int maxBytes, int maxBools, int maxFloats, int maxStrings) {
        setCapacities(maxInts, maxBytes, maxBools, maxFloats, maxStrings);
    }

    /**
     * Errors are only printed; callers detect failure from the 65535 return values.
     */
    public void logError(String msg) {
        System.out.println(msg);
    }

    /**
     * Empties the pool and keeps its capacity: values zeroed, flags cleared, hint set to 0 and
     * highest index set to -1; the other clear methods do the same for their kinds.
     */
    public void clearBools() {
        int i;
        for (i = 0; i < boolCapacity; i++) {
            boolValues[i] = false;
        }
        for (i = 0; i < boolCapacity; i++) {
            boolUsed[i] = false;
        }
        boolCount = 0;
        boolMaxIndex = -1;
        boolFirstFree = 0;
    }

    public void clearBytes() {
        int i;
        for (i = 0; i < byteCapacity; i++) {
            byteValues[i] = 0;
        }
        for (i = 0; i < byteCapacity; i++) {
            byteUsed[i] = false;
        }
        byteCount = 0;
        byteMaxIndex = -1;
        byteFirstFree = 0;
    }

    public void clearFloats() {
        int i;
        for (i = 0; i < floatCapacity; i++) {
            floatValues[i] = 0f;
        }
        for (i = 0; i < floatCapacity; i++) {
            floatUsed[i] = false;
        }
        floatCount = 0;
        floatMaxIndex = -1;
        floatFirstFree = 0;
    }

    public void clearInts() {
        int i;
        for (i = 0; i < intCapacity; i++) {
            intValues[i] = 0;
        }
        for (i = 0; i < intCapacity; i++) {
            intUsed[i] = false;
        }
        intCount = 0;
        intMaxIndex = -1;
        intFirstFree = 0;
    }

    public void clearStrings() {
        int i;
        for (i = 0; i < stringCapacity; i++) {
            stringUsed[i] = false;
        }
        for (i = 0; i < stringCapacity; i++) {
            stringLengths[i] = 0;
        }
        // Zeroes the whole 64-byte cell of every slot, not just the valid lengths.
        for (i = 0; i < 64 * stringCapacity; i++) {
            stringData[i] = 0;
        }
        stringCount = 0;
        stringMaxIndex = -1;
        stringFirstFree = 0;
    }

    /**
     * Freeing a slot that is not in use changes nothing, so a second free of the same index is
     * ignored. Example: with slots 0, 1, 2 and 5 used and highest 5, freeing 5 walks the highest
     * index down past 4 and 3 to 2.
     */
    public void freeInt(int i) {
        if (i >= intCapacity) {
            logError("Int index is out of range");
            return;
        }
        if (intUsed[i]) {
            intUsed[i] = false;
            if (i < intFirstFree) {
                intFirstFree = (char) i;
            }

            if (intMaxIndex == i) {
                while ((intMaxIndex > -1) && (!intUsed[intMaxIndex])) {
                    intMaxIndex--;
                }
            }
            // The guard keeps the char count from wrapping to 65535 when it is already 0.
            if (intCount > 0) {
                intCount = (char) (intCount - 1);
            }
        }
    }

    /**
     * Decodes the slot's valid bytes with the platform default charset; a freed slot has length 0
     * and gives an empty string.
     */
    public String getString(int idx) {
        return new String(stringData, idx * 64, stringLengths[idx]);
    }

    public void freeString(int idx) {
        if (idx >= stringCapacity) {
            logError("String index is out of range");
            return;
        }
        if (stringUsed[idx]) {
            stringUsed[idx] = false;
            // Unlike the other pools, freeing a string also zeroes its length, so later reads of
            // the slot return nothing.
            stringLengths[idx] = 0;
            if (idx < stringFirstFree) {
                stringFirstFree = (char) idx;
            }

            if (stringMaxIndex == idx) {
                while ((stringMaxIndex > -1) && (!stringUsed[stringMaxIndex])) {
                    stringMaxIndex--;
                }
            }
            if (stringCount > 0) {
                stringCount = (char) (stringCount - 1);
            }
        }
    }

    /******************************
     * Create a storage for values in slots
     */
    public void setCapacities(int maxInts, int maxBytes, int maxBools, int maxFloats, int maxStrings) {
        // 65535 is kept out of range because the add methods return it to mean failure. A rejected
        // call changes nothing, so a rejection from the constructor leaves every array null.
        if ((maxInts > 65534) || (maxBytes > 65534) || (maxBools > 65534) || (maxFloats > 65534) || (maxStrings > 65534)) {
            logError("Number of vals > 0xfffe!");
            return;
        }

        boolCapacity = (char) maxBools;
        intCapacity = (char) maxInts;
        byteCapacity = (char) maxBytes;
        floatCapacity = (char) maxFloats;
        stringCapacity = (char) maxStrings;

        boolMaxIndex = -1;
        byteMaxIndex = -1;
        intMaxIndex = -1;
        stringMaxIndex = -1;
        floatMaxIndex = -1;

        // New arrays replace the old ones, so stored values are discarded rather than copied;
        // resize is the call that keeps them.
        boolValues = new boolean[boolCapacity];
        boolUsed = new boolean[boolCapacity];
        boolCount = 0;
        boolFirstFree = 0;

        byteValues = new byte[byteCapacity];
        byteUsed = new boolean[byteCapacity];
        byteCount = 0;
        byteFirstFree = 0;

        intValues = new int[intCapacity];
        intUsed = new boolean[intCapacity];
        intCount = 0;
        intFirstFree = 0;

        floatValues = new float[floatCapacity];
        floatUsed = new boolean[floatCapacity];
        floatCount = 0;
        floatFirstFree = 0;

        stringData = new byte[64 * stringCapacity];
        stringLengths = new byte[stringCapacity];
        stringUsed = new boolean[stringCapacity];
        stringCount = 0;
        stringFirstFree = 0;
    }

    public void freeByte(int i) {
        if (i >= byteCapacity) {
            logError("Byte index is out of range");
            return;
        }
        if (byteUsed[i]) {
            byteUsed[i] = false;

            if (i < byteFirstFree) {
                byteFirstFree = (char) i;
            }
            if (byteMaxIndex == i) {
                while ((byteMaxIndex > -1) && (!byteUsed[byteMaxIndex])) {
                    byteMaxIndex--;
                }
            }
            if (byteCount > 0) {
                byteCount = (char) (byteCount - 1);
            }
        }
    }

    public void freeFloat(int i) {
        if (i >= floatCapacity) {
            logError("float index is out of range");
            return;
        }
        if (floatUsed[i]) {
            floatUsed[i] = false;

            if (i < floatFirstFree) {
                floatFirstFree = (char) i;
            }
            if (floatMaxIndex == i) {
                while ((floatMaxIndex > -1) && (!floatUsed[floatMaxIndex])) {
                    floatMaxIndex--;
                }
            }
            if (floatCount > 0) {
                floatCount = (char) (floatCount - 1);
            }
        }
    }

    /**
     * Example: capacity 4, slots 0, 1 and 3 used, hint 2. The scan stops at 2, the hint moves to 3
     * and the count reaches 4, so the next call fails the count check and returns 65535.
     */
    public int addInt(int value)
    {
        char index = 0xFFFF;

        // The full check trusts the count, so the count must stay in step with the used flags.
        if (intCount >= intCapacity) {
            logError("Number of ints has exceeded maximum");
            return 65535;
        }
        // The first pass runs from the hint to the end; the wrap pass below covers 0 up to the
        // hint, so each slot is tried once.
        for (int slot = intFirstFree; slot < intCapacity; slot = (char) (slot + 1)) {
            if (!intUsed[slot]) {
                index = (char) slot;
                break;
            }
        }

        // Runs only when the first pass found nothing and the hint is above 0.
        if ((intFirstFree) > 0 && (index == 0xFFFF)) {
            for (int slot = 0; slot < intFirstFree; slot++) {
                if (!intUsed[slot]) {
                    index = (char) slot;
                    break;
                }
            }
        }

        if (index != 65535) {
            intValues[index] = value;
            intUsed[index] = true;
            // The hint moves just past the new slot, except at the last slot, where it stays; the
            // next search then starts there and wraps to the front.
            if (index < intCapacity - 1) {
                intFirstFree = (char) (index + 1);
            }

            if (index > intMaxIndex) {
                intMaxIndex = index;
            }
            intCount += 1;

            return index;
        }
        logError("Free index for int is not found");
        return 65535;
    }

    /**
     * Changes capacities while keeping existing slots below the new size; slots cut off by a smaller
     * size leave the count and the highest used index. With forceExactSize, each size is raised to
     * at least maxIndex + 1 so no used slot is cut off. Example: if ints are used up to index 9, a
     * request of 5 gives capacity 10.
     */
    public void resize(int newIntLimit, int newByteLimit, int newBoolLimit, int newFloatLimit, int newStringLimit, boolean forceExactSize) {
        char newIntCap = (char) newIntLimit;
        char newByteCap = (char) newByteLimit;
        char newBoolCap = (char) newBoolLimit;
        char newFloatCap = (char) newFloatLimit;
        char newStringCap = (char) newStringLimit;

        if (forceExactSize) {
            newIntCap = (char) Math.max(newIntCap, intMaxIndex + 1);
            newByteCap = (char) Math.max(newByteLimit, byteMaxIndex + 1);
            newBoolCap = (char) Math.max(newBoolLimit, boolMaxIndex + 1);
            newFloatCap = (char) Math.max(newFloatLimit, floatMaxIndex + 1);
            newStringCap = (char) Math.max(newStringLimit, stringMaxIndex + 1);
        }

        if (intCapacity != newIntCap) {
            // Slots below the smaller of the old and new capacities are copied; when the pool
            // grows, new slots start free with value 0.
            int copyCount = Math.min(intCapacity, newIntCap);
            intCapacity = newIntCap;
            int[] oldInts = intValues;
            intValues = new int[intCapacity];
            System.arraycopy(oldInts, 0, intValues, 0, copyCount);

            boolean[] oldIntUsed = intUsed;
            intUsed = new boolean[intCapacity];
            System.arraycopy(oldIntUsed, 0, intUsed, 0, copyCount);
            // Used slots beyond the new capacity are lost, and each one lowers the count. Example:
            // capacity 10 with slots 7 and 9 used, shrunk to 8. Slot 9 is dropped, the count falls
            // by one, and the highest index is clamped to 7, which is in use, so it stays there.
            for (int slot = copyCount; slot < oldIntUsed.length; slot++) {
                if (oldIntUsed[slot]) {
                    intCount--;
                }
            }
            // Clamping first keeps the walk-down inside the new array.
            intMaxIndex = Math.min(intMaxIndex, intCapacity - 1);
            while ((intMaxIndex > -1) && (!intUsed[intMaxIndex])) {
                intMaxIndex--;
            }
        }

        // Bytes, booleans and floats repeat the same copy, count and highest-index steps on their
        // own arrays.
        if (byteCapacity != newByteCap) {
            int copyCount = Math.min(byteCapacity, newByteCap);
            byteCapacity = newByteCap;
            byte[] oldByteValues = byteValues;
            byteValues = new byte[byteCapacity];
            System.arraycopy(oldByteValues, 0, byteValues, 0, copyCount);

            boolean[] oldByteUsed = byteUsed;
            byteUsed = new boolean[byteCapacity];
            System.arraycopy(oldByteUsed, 0, byteUsed, 0, copyCount);
            for (int slot = copyCount; slot < oldByteUsed.length; slot++) {
                if (oldByteUsed[slot]) {
                    byteCount--;
                }
            }
            byteMaxIndex = Math.min(byteMaxIndex, byteCapacity - 1);
            while ((byteMaxIndex > -1) && (!byteUsed[byteMaxIndex])) {
                byteMaxIndex--;
            }
        }

        if (boolCapacity != newBoolCap) {
            int copyCount = Math.min(boolCapacity, newBoolCap);
            boolCapacity = newBoolCap;
            boolean[] oldBoolValues = boolValues;
            boolValues = new boolean[boolCapacity];
            System.arraycopy(oldBoolValues, 0, boolValues, 0, copyCount);

            boolean[] oldBoolUsed = boolUsed;
            boolUsed = new boolean[boolCapacity];
            System.arraycopy(oldBoolUsed, 0, boolUsed, 0, copyCount);
            for (int slot = copyCount; slot < oldBoolUsed.length; slot++) {
                if (oldBoolUsed[slot]) {
                    boolCount--;
                }
            }
            boolMaxIndex = Math.min(boolMaxIndex, boolCapacity - 1);
            while ((boolMaxIndex > -1) && (!boolUsed[boolMaxIndex])) {
                boolMaxIndex--;
            }
        }

        if (floatCapacity != newFloatCap) {
            int copyCount = Math.min(floatCapacity, newFloatCap);
            floatCapacity = newFloatCap;
            float[] oldFloats = floatValues;
            floatValues = new float[floatCapacity];
            System.arraycopy(oldFloats, 0, floatValues, 0, copyCount);

            boolean[] oldFloatUsed = floatUsed;
            floatUsed = new boolean[floatCapacity];
            System.arraycopy(oldFloatUsed, 0, floatUsed, 0, copyCount);
            for (int slot = copyCount; slot < oldFloatUsed.length; slot++) {
                if (oldFloatUsed[slot]) {
                    floatCount--;
                }
            }
            floatMaxIndex = Math.min(floatMaxIndex, floatCapacity - 1);
            while ((floatMaxIndex > -1) && (!floatUsed[floatMaxIndex])) {
                floatMaxIndex--;
            }
        }

        if (stringCapacity != newStringCap) {
            int copyCount = Math.min(stringCapacity, newStringCap);
            stringCapacity = newStringCap;
            byte[] oldStringData = stringData;
            stringData = new byte[64 * stringCapacity];
            // String data is copied in whole 64-byte cells, so the copy length is 64 times the
            // slot count.
            System.arraycopy(oldStringData, 0, stringData, 0, 64 * copyCount);

            boolean[] oldStringUsed = stringUsed;
            stringUsed = new boolean[stringCapacity];
            System.arraycopy(oldStringUsed, 0, stringUsed, 0, copyCount);
            for (int slot = copyCount; slot < oldStringUsed.length; slot++) {
                if (oldStringUsed[slot]) {
                    stringCount--;
                }
            }
            stringMaxIndex = Math.min(stringMaxIndex, stringCapacity - 1);
            while ((stringMaxIndex > -1) && (!stringUsed[stringMaxIndex])) {
                stringMaxIndex--;
            }

            // Lengths are copied for the same slots, so each kept string keeps its valid length.
            byte[] oldStringLengths = stringLengths;
            stringLengths = new byte[stringCapacity];
            System.arraycopy(oldStringLengths, 0, stringLengths, 0, copyCount);
        }
    }

    /**
     * Uses the same search and bookkeeping as addInt and returns 65535 when the pool is full.
     */
    public int addBool(boolean value) {
        char index = 0xFFFF;

        if (boolCount >= boolCapacity) {
            logError("Number of booleans has exceeded maximum");
            return 65535;
        }
        for (int slot = boolFirstFree; slot < boolCapacity; slot = (char) (slot + 1)) {
            if (!boolUsed[slot]) {
                index = (char) slot;
                break;
            }
        }

        if ((boolFirstFree > 0) && (index == 0xFFFF)) {
            for (int slot = 0; slot < boolFirstFree; slot++) {
                if (!boolUsed[slot]) {
                    index = (char) slot;
                    break;
                }
            }
        }

        if (index != 65535) {
            boolValues[index] = value;
            boolUsed[index] = true;
            if (index < boolCapacity - 1) {
                boolFirstFree = (char) (index + 1);
            }

            if (index > boolMaxIndex) {
                boolMaxIndex = index;
            }
            boolCount = (char) (boolCount + 1);

            return index;
        }
        logError("Free index for boolean is not found");
        return 65535;
    }

    /**
     * Follows the same rules as freeInt: an index past capacity is logged and ignored, and an
     * unused slot is left as it is.
     */
    public void freeBool(int index) {
        if (index >= boolCapacity) {
            logError("Bool index is out of range");
            return;
        }
        if (boolUsed[index]) {
            boolUsed[index] = false;

            if (index < boolFirstFree) {
                boolFirstFree = (char) index;
            }
            if (boolMaxIndex == index) {
                while ((boolMaxIndex > -1) && (!boolUsed[boolMaxIndex])) {
                    boolMaxIndex--;
                }
            }
            if (boolCount > 0) {
                boolCount = (char) (boolCount - 1);
            }
        }

    }

    /**
     * Works like addInt, for byte slots.
     */
    public int addByte(byte value) {
        char index = 0xFFFF;

        if (byteCount >= byteCapacity) {
            logError("Number of bytes has exceeded maximum");
            return 65535;
        }
        for (int slot = byteFirstFree; slot < byteCapacity; slot = (char) (slot + 1)) {
            if (!byteUsed[slot]) {
                index = (char) slot;
                break;
            }
        }

        if ((byteFirstFree > 0) && (index == 0xFFFF)) {
            for (int slot = 0; slot < byteFirstFree; slot++) {
                if (!byteUsed[slot]) {
                    index = (char) slot;
                    break;
                }
            }
        }

        if (index != 65535) {
            byteValues[index] = value;
            byteUsed[index] = true;
            if (index < byteCapacity - 1) {
                byteFirstFree = (char) (index + 1);
            }

            if (index > byteMaxIndex) {
                byteMaxIndex = index;
            }
            byteCount = (char) (byteCount + 1);
            return index;
        }
        logError("Free index for byte is not found");
        return 65535;
    }

    /**
     * Works like addInt, for float slots.
     */
    public int addFloat(float value) {
        char index = 0xFFFF;

        if (floatCount >= floatCapacity) {
            logError("Number of floats has exceeded maximum");
            return 65535;
        }

        for (int slot = floatFirstFree; slot < floatCapacity; slot = (char) (slot + 1)) {
            if (!floatUsed[slot]) {
                index = (char) slot;
                break;
            }
        }

        if ((floatFirstFree > 0) && (index == 0xFFFF)) {
            for (int slot = 0; slot < floatFirstFree; slot++) {
                if (!floatUsed[slot]) {
                    index = (char) slot;
                    break;
                }
            }
        }

        if (index != 65535) {
            floatValues[index] = value;
            floatUsed[index] = true;
            if (index < floatCapacity - 1) {
                floatFirstFree = (char) (index + 1);
            }

            if (index > floatMaxIndex) {
                floatMaxIndex = index;
            }
            floatCount = (char) (floatCount + 1);

            return index;
        }
        logError("Free index for float is not found");
        return 65535;
    }

    /***************************
     * Add string to an empty slot. Length of string limited to 64 bytes
     */
    public int addString(byte[] src, int offset, int maxLen) {
        char index = 0xFFFF;

        if (stringCount >= stringCapacity) {
            logError("Number of strings has exceeded maximum");
            return 65535;
        }
        for (int slot = stringFirstFree; slot < stringCapacity; slot = (char) (slot + 1)) {
            if (!stringUsed[slot]) {
                index = (char) slot;
                break;
            }
        }

        if ((stringFirstFree > 0) && (index == 0xFFFF)) {
            for (int slot = 0; slot < stringFirstFree; slot++) {
                if (!stringUsed[slot]) {
                    index = (char) slot;
                    break;
                }
            }
        }

        if (index != 65535) {
            stringUsed[index] = true;
            char length;

            // Copies at most 64 bytes: maxLen 100 stores 64 and drops the rest, and maxLen 10
            // stores 10. Any length up to 64 fits in the signed byte of stringLengths.
            if (64 > maxLen) {
                length = (char) maxLen;
            } else {
                length = 64;
            }
            stringLengths[index] = (byte) length;

            // Reads from src starting at offset, so src must hold at least length bytes from
            // there.
            System.arraycopy(src, offset, stringData, index * 64, length);

            if (index < stringCapacity - 1) {
                stringFirstFree = (char) (index + 1);
            }

            if (index > stringMaxIndex) {
                stringMaxIndex = index;
            }
            stringCount = (char) (stringCount + 1);

            return index;
        }
        logError("Free index for string is not found");
        return 65535;
    }

    /**
     * Copies the stored bytes into dst at offset, cut to the room left in dst, and returns the
     * count copied. Example: a 40-byte string read into a 32-byte dst at offset 0 copies 32 and
     * returns 32; a freed slot has length 0 and copies nothing.
     */
    public int readString(int string_id, byte[] dst, int offset) {

        char length;
        int maxRead = dst.length - offset;
        if (stringLengths[string_id] < maxRead) {
            length = (char) stringLengths[string_id];
        } else {
            length = (char) maxRead;
        }

        System.arraycopy(stringData, string_id * 64, dst, offset, length);

        return length;
    }

}
