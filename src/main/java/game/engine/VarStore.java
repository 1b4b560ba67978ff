/*
 * Maps variable slots to typed values kept in a shared SlotStore. For each slot, types holds a
 * code (1 int, 2 byte, 3 bool, 4 float, 5 string) and chars holds that value's index in the
 * matching SlotStore array. Each setter first adds the value to the SlotStore, then asks the
 * subclass's allocSlot for a slot. If either step fails, it returns 65535, and a value already
 * added is freed again. The getters convert between types when a slot's code differs from the type
 * asked for.
 */
package game.engine;

// 变量存储基类，负责分配槽位信息
public abstract class VarStore {

	protected char tag = '\0';
	/**
	 * This is the number of slots in use. It bounds the OrDefault getters and the room check
	 * against maxSize.
	 */
	public char count = '\0';
	protected int lastIndex = -1;
	public SlotStore source = null;
	/**
	 * 0x3E8 is 1000 slots.
	 */
	public char maxSize = 0x3E8;
	public char[] chars = null;
	public char[] names = null;
	public byte[] types = null;
	public byte[] flags = null;

	// 将布尔值写入变量槽
	public int setBoolean(final byte group, final boolean value, final int key) {
		char addBool = (char) this.source.addBool(value);
		if (addBool != 65_535) {
			char c = this.allocSlot(group, key, (byte) 3);
			// If no slot is free, the value just added to the SlotStore is freed, so a failed set
			// leaves nothing behind.
			if (c != 65_535) this.chars[c] = addBool;
			else this.source.freeBool(addBool);
			return c;
		}
		return 65_535;
	}

	// 将整型写入变量槽
	public int setInt(final byte group, final int value, final int key) {
		char addInt = (char) this.source.addInt(value);
		if (addInt != 65_535) {
			char c = this.allocSlot(group, key, (byte) 1);
			if (c != 65_535) this.chars[c] = addInt;
			else this.source.freeInt(addInt);
			return c;
		}
		return 65_535;
	}

	// 读取整数值
	public int getInt(final int index) {
		int result = 0;
		if (this.types[index] == 1) result = this.source.intValues[this.chars[index]];
		else if (this.types[index] == 2) result = this.source.byteValues[this.chars[index]];
		else if (this.types[index] == 3) result = (this.source.boolValues[this.chars[index]] ? 1 : 0);
		else if (this.types[index] == 4) result = (int)this.source.floatValues[this.chars[index]];
		else if (this.types[index] == 5) result = this.source.stringData[this.chars[index] * 64];
		return result;
	}

	// 读取字符串内容
	public String getString(final int index) {
		String s = "";
		// A slot of any other type yields the empty string, not a conversion.
		if (this.types[index] == 5) s = this.source.getString(this.chars[index]);
		return s;
	}

	// 直接以 int 写入字节值
	public int setIntAt(final byte group, final int value, final int key) {
		// The int is cast to a byte, so 300 is stored as 44.
		return this.setByte(group, (byte)value, key);
	}

	// 读取字节值
	public byte getByte(final int index) {
		byte result = 0;
		// Narrowing casts keep only the low 8 bits of ints, floats and first string characters.
		if (this.types[index] == 1) result = (byte)this.source.intValues[this.chars[index]];
		else if (this.types[index] == 5) result = (byte)this.source.stringData[this.chars[index] * 64];
		else if (this.types[index] == 2) result = this.source.byteValues[this.chars[index]];
		else if (this.types[index] == 3) result = (byte)(this.source.boolValues[this.chars[index]] ? 1 : 0);
		else if (this.types[index] == 4) result = (byte)this.source.floatValues[this.chars[index]];
		return result;
	}

	// 写入字节值
	public int setByte(final byte group, final byte value, final int key) {
		char addByte = (char) this.source.addByte(value);
		if (addByte != 65_535) {
			char c = this.allocSlot(group, key, (byte) 2);
			if (c != 65_535) this.chars[c] = addByte;
			else this.source.freeByte(addByte);
			return c;
		}
		return 65_535;
	}

	// 写入浮点值
	public int setFloat(final byte group, final float value, final int key) {
		char addFloat = (char) this.source.addFloat(value);
		if (addFloat != 65_535) {
			char allocSlot = this.allocSlot(group, key, (byte) 4);
			if (allocSlot != 65_535) this.chars[allocSlot] = addFloat;
			else this.source.freeFloat(addFloat);
			return allocSlot;
		}
		return 65_535;
	}

	// 写入字符串数据
	public int setBytes(final byte group, final byte[] array, final int offset, final byte length, final int key) {
		char stringId = (char) this.source.addString(array, offset, length);
		if (stringId != 65_535) {
			char c = this.allocSlot(group, key, (byte) 5);
			if (c != 65_535) this.chars[c] = stringId;
			else this.source.freeString(stringId);
			return c;
		}
		return 65_535;
	}

	// 读取布尔值
	public boolean getBoolean(final int index) {
		boolean result = false;
		if (this.types[index] == 3) result = this.source.boolValues[this.chars[index]];
		else if (this.types[index] == 1) result = (this.source.intValues[this.chars[index]] != 0);
		else if (this.types[index] == 5) result = (this.source.stringData[this.chars[index] * 64] != 0);
		else if (this.types[index] == 2) result = (this.source.byteValues[this.chars[index]] != 0);
		else if (this.types[index] == 4) result = (this.source.floatValues[this.chars[index]] != 0.0f);
		return result;
	}

	// 安全读取整型，带默认值
	public int getIntOrDefault(final int index, final int defaultValue) {
		int result = defaultValue;
		// An index outside 0..count-1 returns the default. A string slot in range returns 0,
		// because no branch reads type 5.
		if (index >= 0 && index < this.count) {
			result = 0;
			if (this.types[index] == 1) result = this.source.intValues[this.chars[index]];
			else if (this.types[index] == 2) result = this.source.byteValues[this.chars[index]];
			else if (this.types[index] == 3) result = this.source.boolValues[this.chars[index]] ? 1 : 0;
			else if (this.types[index] == 4) result = (int)this.source.floatValues[this.chars[index]];
		}
		return result;
	}

	// 安全读取布尔值，带默认值
	public boolean getBooleanOrDefault(final int index, final boolean defaultValue) {
		boolean result = defaultValue;
		if (index >= 0 && index < this.count) {
			// String slots in range keep the default, since no branch handles type 5.
			if (this.types[index] == 3) result = this.source.boolValues[this.chars[index]];
			else if (this.types[index] == 1) result = (this.source.intValues[this.chars[index]] != 0);
			else if (this.types[index] == 2) result = (this.source.byteValues[this.chars[index]] != 0);
			else if (this.types[index] == 4) result = (this.source.floatValues[this.chars[index]] != 0.0f);
		}
		return result;
	}

	// 检查 SlotStore 与本存储是否还能容纳所需数量
	public boolean hasRoom(final char[] array) {
		// The demand array is ordered ints, bytes, bools, floats, strings and one more count. Each
		// of the first five must fit its free SlotStore capacity, and all six together must fit
		// the slots left under maxSize. For example, with count 990 a total demand of 12 fails.
		return this.source.byteCapacity -  this.source.byteCount >= array[1] &&  this.source.boolCapacity -  this.source.boolCount >= array[2] &&  this.source.floatCapacity -  this.source.floatCount >= array[3] &&  this.source.stringCapacity -  this.source.stringCount >= array[4] &&  this.source.intCapacity -  this.source.intCount >= array[0] && this.maxSize - this.count >= array[0] + array[1] + array[2] + array[3] + array[4] + array[5];
	}

	protected abstract char allocSlot(final byte group, final int key, final byte type);

	public abstract int allocIndex(final byte group, final int key);

	public abstract void store(final int ints, final int bytes, final int bools, final int floats, final int strings, final int nodes, final boolean exact);

	public abstract int lookupInt(final int index, final int key);

	public abstract char lookupChar(final int index, final int key);

	public abstract int allocSlotAt(final byte group, final int key, final int slot);

	public abstract int getChildCount(final int index);

	public abstract int firstEntry(final int index);
}
