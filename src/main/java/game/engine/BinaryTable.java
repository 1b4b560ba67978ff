package game.engine;

import java.util.Arrays;

/**
 * A VarStore tree as BinXmlIo reads and writes it. Every entry (value or node) has an index below
 * count; a node's children form a linked list in the order they were added, and a link is the
 * child's own index. Values live in the SlotStore source.
 */
public class BinaryTable extends VarStore {

	// the same arrays as flags and types (store() keeps them so)
	public byte[] tags;
	public byte[] nodeTypes;

	// child list of each node and the next sibling of each entry, 65535 = none
	private char[] firstChild;
	private char[] lastChild;
	private char[] nextSibling;
	// number of children of each node
	private char[] childCount;

	// two independent selections: node, tag and the current child of each
	private int[] cursorNode = new int[2];
	private byte[] cursorTag = new byte[2];
	private int[] cursorAt = new int[2];

	public BinaryTable(int ints, int bytes, int bools, int floats, int strings, int nodes) {
		source = new SlotStore(ints, bytes, bools, floats, strings);
		maxSize = (char) Math.min(65535, ints + bytes + bools + floats + strings + nodes);
		count = 0;
		setArrays(maxSize);
	}

	private void setArrays(int size) {
		chars = Arrays.copyOf(chars == null ? new char[0] : chars, size);
		types = Arrays.copyOf(types == null ? new byte[0] : types, size);
		flags = Arrays.copyOf(flags == null ? new byte[0] : flags, size);
		firstChild = Arrays.copyOf(firstChild == null ? new char[0] : firstChild, size);
		lastChild = Arrays.copyOf(lastChild == null ? new char[0] : lastChild, size);
		nextSibling = Arrays.copyOf(nextSibling == null ? new char[0] : nextSibling, size);
		childCount = Arrays.copyOf(childCount == null ? new char[0] : childCount, size);
		tags = flags;
		nodeTypes = types;
	}

	// Takes the next free entry, or 65535 when the table is full.
	private char newEntry(byte group, byte type) {
		if (count >= maxSize)
			return 65535;
		char c = count++;
		types[c] = type;
		flags[c] = group;
		chars[c] = 0;
		firstChild[c] = 65535;
		lastChild[c] = 65535;
		nextSibling[c] = 65535;
		childCount[c] = 0;
		return c;
	}

	// Appends entry c as the last child of node.
	private void link(int node, char c) {
		if (firstChild[node] == 65535)
			firstChild[node] = c;
		else
			nextSibling[lastChild[node]] = c;
		lastChild[node] = c;
		childCount[node]++;
	}

	private boolean isNode(int index) {
		return index >= 0 && index < count && types[index] == 6;
	}

	protected char allocSlot(byte group, int key, byte type) {
		if (!isNode(key))
			return 65535;
		char c = newEntry(group, type);
		if (c != 65535)
			link(key, c);
		return c;
	}

	/**
	 * A new root node. Its slot count is the number of children it gets, so key (the count a file
	 * declares) is not kept apart.
	 */
	public int allocIndex(byte group, int key) {
		return newEntry(group, (byte) 6);
	}

	public int allocSlotAt(byte group, int key, int slot) {
		return allocSlot(group, key, (byte) 6);
	}

	/**
	 * Grows the value pool and the entry arrays so that the given numbers of values and nodes
	 * fit besides those held. Nothing shrinks.
	 */
	public void store(int ints, int bytes, int bools, int floats, int strings, int nodes, boolean exact) {
		source.resize(Math.max(source.intCapacity, source.intCount + ints),
				Math.max(source.byteCapacity, source.byteCount + bytes),
				Math.max(source.boolCapacity, source.boolCount + bools),
				Math.max(source.floatCapacity, source.floatCount + floats),
				Math.max(source.stringCapacity, source.stringCount + strings), exact);
		maxSize = (char) Math.min(65535, Math.max(maxSize, count + ints + bytes + bools + floats + strings + nodes));
		setArrays(maxSize);
	}

	public int lookupInt(int index, int key) {
		return nextSibling[key];
	}

	public char lookupChar(int index, int key) {
		return (char) key;
	}

	/**
	 * The number of children: BinXmlIo writes it as the element count of packed arrays.
	 */
	public int getChildCount(int index) {
		return childCount[index];
	}

	public int firstEntry(int index) {
		if (!isNode(index))
			return 65535;
		return firstChild[index];
	}

	public int nextEntry(int node, int link) {
		return lookupInt(node, link);
	}

	public char entryNode(int node, int link) {
		return lookupChar(node, link);
	}

	/**
	 * First direct child of node with that tag, 65535 when there is none.
	 */
	public int child(int node, byte tag) {
		for (int j = firstEntry(node); j != 65535; j = lookupInt(node, j)) {
			if (flags[j] == tag)
				return j;
		}
		return 65535;
	}

	/**
	 * Selects the direct children of node that have the tag, in file order, into cursor 0 or 1.
	 */
	public void select(int node, byte tag, int cursor) {
		cursorNode[cursor] = node;
		cursorTag[cursor] = tag;
		cursorAt[cursor] = 65535;
	}

	public int count(int cursor) {
		int n = 0;
		for (int j = firstEntry(cursorNode[cursor]); j != 65535; j = lookupInt(cursorNode[cursor], j)) {
			if (flags[j] == cursorTag[cursor])
				n++;
		}
		return n;
	}

	public char first(int cursor) {
		return seek(cursor, firstEntry(cursorNode[cursor]));
	}

	public char next(int cursor) {
		if (cursorAt[cursor] == 65535)
			return 65535;
		return seek(cursor, lookupInt(cursorNode[cursor], cursorAt[cursor]));
	}

	// Moves the cursor to the first selected child from link j on.
	private char seek(int cursor, int j) {
		while (j != 65535 && flags[j] != cursorTag[cursor])
			j = lookupInt(cursorNode[cursor], j);
		cursorAt[cursor] = j;
		return (char) j;
	}

	public int getInt(int index, int defaultValue) {
		return getIntOrDefault(index, defaultValue);
	}

	public boolean getBool(int index, boolean defaultValue) {
		return getBooleanOrDefault(index, defaultValue);
	}

	public int intValue(int index) {
		return getInt(index);
	}
}
