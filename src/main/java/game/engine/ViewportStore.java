package game.engine;

/**
 * The tree the save files are built in and read into (GameManager.viewport). It holds one record
 * at a time: SaveManager clears it before building or reading one.
 */
public class ViewportStore extends BinaryTable {

	/**
	 * A slot record is kept as one byte entry per record byte (about 250 plus the title), so the
	 * byte pool and the entry table are sized well above that.
	 */
	public ViewportStore() {
		super(64, 1024, 64, 16, 16, 16);
	}

	public void clear() {
		count = 0;
		source.clearInts();
		source.clearBytes();
		source.clearBools();
		source.clearFloats();
		source.clearStrings();
	}

	public int firstIndex(int index) {
		return firstEntry(index);
	}
}
