/*
 * Keeps two save slots and a settings record in memory and moves them to and from files through
 * the shared GameManager.viewport store. Slot saves run serialize, two running sums, an additive
 * byte shift, a checksum and Codec.encrypt with a random 8-byte key appended, then store the bytes
 * as viewport entries and hand them to exportToStorage. readSlot walks the same steps backwards,
 * with a separate legacy branch when entry 20 is absent. Before each save, loadFile copies the
 * current .dat to .bk0; on load, a file recovered from a backup or the external copy is written
 * back over the main file. GameManager.isBusy() picks file names and constants, and a slot written
 * while it is false can be read while it is true, but not the other way round.
 */
package game.mythdefense;

import android.os.Environment;

import game.engine.BinXmlIo;
import game.engine.Codec;
import game.engine.ViewportStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SaveManager
{
	/**
	 * Slot index 0; getSlot maps every other index to backupSlot.
	 */
	public SaveSlot primarySlot = null;
	public SaveSlot backupSlot = null;
	/**
	 * Settings record filled by readProgress and written by writeProgress.
	 */
	private Progress progress = null;

	public SaveManager()
	{
		primarySlot = new SaveSlot();
		backupSlot = new SaveSlot();
		progress = new Progress();
	}

	/**
	 * Clears in place and keeps the same array objects, so arrays already handed out by applySlot
	 * to SlotPanel and UpgradeTable see the zeros too.
	 */
	public void reset(SaveSlot b_)
	{
		b_.title = "";
		b_.timestamp = 0;
		b_.revision = 0;

		int i;
		for (i = 0; i < b_.stats.length; i++)
			b_.stats[i] = 0;
		for (i = 0; i < b_.flags.length; i++)
			b_.flags[i] = 0;
		for (i = 0; i < b_.bits.length; i++)
			b_.bits[i] = 0;
		for (i = 0; i < b_.counters.length; i++)
			b_.counters[i] = 0;
		for (i = 0; i < b_.markers.length; i++)
			b_.markers[i] = 0;
	}

	/**
	 * Copies element by element into b_'s existing arrays, so references given out by applySlot
	 * stay valid; lengths come from b_.
	 */
	public void copy(SaveSlot b_, SaveSlot s_)
	{
		b_.title = s_.title;
		b_.timestamp = s_.timestamp;
		b_.revision = s_.revision;

		int i;
		for (i = 0; i < b_.stats.length; i++)
			b_.stats[i] = s_.stats[i];
		for (i = 0; i < b_.flags.length; i++)
			b_.flags[i] = s_.flags[i];
		for (i = 0; i < b_.bits.length; i++)
			b_.bits[i] = s_.bits[i];
		for (i = 0; i < b_.counters.length; i++)
			b_.counters[i] = s_.counters[i];
		for (i = 0; i < b_.markers.length; i++)
			b_.markers[i] = s_.markers[i];

		// Clamps stats[2]: a negative value such as -5, or anything above 2000000000, becomes
		// 2000000000.
		if (b_.stats[2] < 0 || b_.stats[2] > 2000000000)
			b_.stats[2] = 2000000000;
	}

	/**
	 * Bytes serialize writes without the name field: the fixed 224 plus a 2-byte length and 2
	 * bytes per title char, so "Ann" gives 224 + 6 + 2 = 232. A null slot gives 0.
	 */
	public int sizeOf(SaveSlot b_)
	{
		if (b_ == null)
			return 0;
		return headerSize() + b_.title.length() * 2 + 2;
	}

	/**
	 * Tries the names in order, reading the first one openHandle opens as a settings record. If
	 * that was not index 0, the main file is rebuilt from the backup. Returns true when any file
	 * opened.
	 */
	public boolean loadProgress()
	{
		String s_name = "main";
		String[] arrs_files = new String[4];
		int i_active = -1;

		if (GameManager.isBusy())
			s_name += "f";

		for (int i = 0; i < arrs_files.length; i++)
			arrs_files[i] = "";

		arrs_files[0] = s_name + ".dat";
		for (int i = 1; i <= 1; i++)
			arrs_files[i] = s_name + ".bk" + (i - 1);

		GameManager.viewport.clear();

		// Stops after three attempts, or at the first handle that is zero or more.
		for (int i = 0; ; i++)
		{
			if (i > 2)
				break;

			int i_handle = openHandle(arrs_files[i], false);
			if (i_handle >= 0)
			{
				readProgress(progress, i_handle);
				i_active = i;
				break;
			}
		}

		// Read from the backup: write it back over the main file.
		if (i_active > 0 && i_active <= 2)
			rotateBackups(!GameManager.isBusy() ? "main" : "mainf", i_active - 1);

		// Timers restart and the selected slot's arrays are pushed to the panels, whether or not a
		// file was found.
		GameManager.resetTimers();
		GameManager.menu.applySlot(GameManager.menu.getProgress().selectedSlot);
		return (i_active != -1);
	}

	/**
	 * Buffer layout for a payload of S bytes: sum1 at 0, payload at 4, sum2 at S+4, checksum at
	 * S+8, key at S+12, total S+20. For "Ann", S = 232 and the buffer holds 252 bytes.
	 */
	public int writeSlot(SaveSlot b_)
	{
		ViewportStore viewport;
		int i_index;
		int i_size;
		int i_verify;
		int i_start;
		int i_packed;

		viewport = GameManager.viewport;
		// Tag -2 marks a slot record; readSlot rejects any other tag.
		i_index = viewport.allocIndex((byte)-2, 0);

		for (int i = 0; i < 32; i++)
		{
			byte i_flag = b_.bits[i];
		}
		for (int i = 32; i < 64; i++)
		{
			byte i_bit = b_.bits[i];
		}

		// Room for two sums, a checksum and an 8-byte key.
		i_size = sizeOf(b_) + 20;
		byte[] arri_data = new byte[i_size];

		serialize(b_, arri_data, 4, false);

		// Two running sums over the payload.
		i_start = 4;
		int i_sum1 = 0;
		int i_sum2 = 0;
		// Sums cover only the payload bytes 4 to S+3; int overflow wraps, and readSlot repeats the
		// same arithmetic, so the wrapped values still match.
		for (int i = i_start; i < i_size - 8 - 8; i++)
		{
			i_sum1 = i_sum1 + (i * arri_data[i]) + i * 71;
			i_sum2 = i_sum2 + arri_data[i] + i_sum1;
		}
		BinXmlIo.writeInt(i_sum1, arri_data, 0);
		BinXmlIo.writeInt(i_sum2, arri_data, i_size - 8 - 8);

		// The shift then covers sum1, the payload and sum2, everything before the checksum.
		i_start = 0;

		// Additive byte scrambling.
		for (int i = i_start; i < i_size - 4 - 8; i++)
		{
			// readSlot chooses the reverse shift by i_key < 1000; stored keys of 4 and 1004 fall
			// on the matching sides.
			if (GameManager.isBusy())
				arri_data[i] += (i + 19) * 23;
			else
				arri_data[i] += (i + 13) * 29;
		}

		// Checksum, then encrypt with a random 8-byte key stored at the end.
		i_size -= 8;
		// After the 8-byte cut, i_size is S+12, so the checksum covers bytes 0 to S+7 and sits at
		// S+8.
		Codec.writeChecksum(Codec.checksum(arri_data, 0, i_size - 4), arri_data, i_size - 4);
		byte[] arri_key = new byte[8];
		Codec.fillRandom(arri_key);
		Codec.encrypt(arri_data, arri_key, i_size, 7, 11);
		// Each key byte is shifted by (i+37)*3 after it was used, e.g. +111 at i = 0; readSlot
		// subtracts the same amount before decrypting.
		for (int i = 7; i >= 0; i--)
		{
			arri_key[i] += (i + 37) * 3;
			arri_data[i_size + i] = arri_key[i];
		}
		i_size += 8;

		// readSlot subtracts 9895933 from entry 20 to get 1004 or 4 and requires stats[0] to equal
		// it.
		i_verify = 9895933;
		i_verify += (!GameManager.isBusy() ? 1004 : 4);
		// Stored size is offset, e.g. 252 - 2229013 = -2228761; readSlot adds the constant back.
		i_packed = i_size - 2229013;

		viewport.setInt((byte)20, i_verify, i_index);
		viewport.setInt((byte)14, i_packed, i_index);

		// One entry 13 per byte, in order, after the size entry 14, which readSlot needs first to
		// allocate its buffer.
		for (int i = 0; i < arri_data.length; i++)
			viewport.setByte((byte)13, arri_data[i], i_index);

		return i_index;
	}

	/**
	 * Skipped when not busy and the game is over. Any exception, including a failing cast of
	 * screen 2, is printed and swallowed.
	 */
	public void flush()
	{
		if (!GameManager.isBusy() && GameManager.gameOver)
			return;
		try
		{
			((MenuScreen) GameManager.resourceManager.getScreen((byte)2)).saveState();
		}
		catch(Exception er)
		{
			er.printStackTrace();
		}
	}

	/**
	 * loadFile copies the existing .dat to .bk0 first, so the previous version survives a broken
	 * write. The viewport is cleared so the new record is the only one exported.
	 */
	public boolean saveProgress()
	{
		String s_name = "main";
		int i_handle;

		if (GameManager.isBusy())
			s_name += "f";
		loadFile(s_name);

		GameManager.viewport.clear();
		i_handle = writeProgress(progress);
		// The result reflects only the app-private write, not the external copy.
		return exportToStorage("ExampleStudio/saves/MythDefense/" + s_name + ".dat", i_handle);
	}

	public boolean saveCurrent()
	{
		return saveSlot(getProgress().selectedSlot);
	}

	/**
	 * Hands the slot arrays over by reference, so later changes made through SlotPanel and
	 * UpgradeTable land directly in the slot that saveSlot serializes. Without a panel instance
	 * nothing is assigned.
	 */
	public void applySlot(int i_index)
	{
		if (SlotPanel.instance == null)
			return;
		SlotPanel.instance.maxCounts = GameManager.menu.getSlot(i_index).markers;
		SlotPanel.instance.levelCounts = GameManager.menu.getSlot(i_index).counters;
		SlotPanel.instance.resetCounts();
		UpgradeTable.savedBytes = GameManager.menu.getSlot(i_index).flags;
		UpgradeTable.savedFlags = GameManager.menu.getSlot(i_index).bits;
	}

	/**
	 * Returns false without saving when the index is already selected. Otherwise the old slot is
	 * saved before switching, so its changes are kept.
	 */
	public boolean selectSlot(int i_index)
	{
		if (progress.selectedSlot == i_index)
			return false;
		saveCurrent();
		getProgress().selectedSlot = i_index;
		applySlot(i_index);
		getProgress().tutorialDone = false;
		try { GameManager.activity.deleteFile("ms.dat"); } catch(Exception er) { er.printStackTrace(); }
		return true;
	}

	/**
	 * Stamps stats[0] with the value loadSlotFile and readSlot check, stats[19] with the slot
	 * index, and the timestamp in Unix seconds; all other fields keep their values.
	 */
	public void initSlot(SaveSlot b_, String s_title, int i_slot)
	{
		b_.stats[0] = GameManager.isBusy() ? 4 : 1004;
		b_.stats[19] = i_slot;
		b_.title = s_title;
		b_.timestamp = (int)(System.currentTimeMillis() / 1000L);

		b_.markers[0] = 1;
		b_.markers[1] = 1;
		b_.markers[2] = 1;
	}

	/**
	 * Splits at the last '/', e.g. "a/b/main.dat" gives dir "a/b" and name "main.dat". Mode 3
	 * matches the private read in openHandle, mode 2 the external one.
	 */
	private boolean exportToStorage(String s_path, int i_handle)
	{
		String s_dir = "";
		int i_save;
		int i_slash = s_path.lastIndexOf('/');
		if (i_slash != -1)
		{
			s_dir = s_path.substring(0, i_slash);
			s_path = s_path.substring(i_slash + 1);
		}
		i_save = BinXmlIo.writeFile(s_path, 3, GameManager.viewport, i_handle);

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String s_root = Environment.getExternalStorageDirectory().getAbsolutePath();
			File file_folder = new File(s_root + "/" + s_dir);
			// A failing mkdirs is ignored; the external write below then reports its own result,
			// which is not used.
			try { file_folder.mkdirs(); } catch(Exception er) { };
			BinXmlIo.writeFile(s_root + "/" + s_dir + "/" + s_path, 2, GameManager.viewport, i_handle);
		}

		return (i_save == 0);
	}

	/**
	 * Empty when stats[12] or stats[2] is zero or negative; compareSlots uses the opposite test.
	 */
	public boolean isEmpty(SaveSlot b_)
	{
		return (b_.stats[12] <= 0 || b_.stats[2] <= 0);
	}

	/**
	 * Layout: 2-byte title length, 2 bytes per char, timestamp, revision, 32 stats ints, two
	 * packed bit ints, an optional 18-byte name field, 32 flags bytes, 4 counter ints and 16
	 * marker shorts. Returns false without writing if the buffer is null or too short.
	 */
	public boolean serialize(SaveSlot b_, byte[] arri_buf, int i_offset, boolean b_with_name)
	{
		int i_len = 0;
		int i_pos = 0;

		if (arri_buf == null)
			return false;

		// i_pos first holds the required size for the bounds check, then becomes the write
		// position.
		i_pos = sizeOf(b_);
		if (b_with_name)
			i_pos += 18;

		if (arri_buf.length < i_offset + i_pos)
			return false;
		i_pos = i_offset;

		// Title.
		i_len = b_.title.length();
		// The position advances by the byte count each Codec write returns.
		i_pos += Codec.writeShort(i_len, arri_buf, i_pos);
		for (int i = 0; i < i_len; i++)
		{
			i_pos += Codec.writeShort(b_.title.charAt(i), arri_buf, i_pos);
		}

		i_pos += Codec.writeInt(b_.timestamp, arri_buf, i_pos);
		i_pos += Codec.writeInt(b_.revision, arri_buf, i_pos);

		for (int i = 0; i < b_.stats.length; i++)
			i_pos += Codec.writeInt(b_.stats[i], arri_buf, i_pos);

		// Pack bits 0-31 into one int.
		int i_fl = 0;
		for (int i = 0; i < 32; i++)
		{
			int i_flag_bit = 1 << i;
			// Any positive entry sets its bit; zero and negative entries clear it, and deserialize
			// restores only 0 or 1.
			if (b_.bits[i] > 0)
				i_fl |= i_flag_bit;
		}
		i_pos += Codec.writeInt(i_fl, arri_buf, i_pos);

		// Pack bits 32-63 into one int.
		int i_fl_add = 0;
		for (int i = 32; i < 64; i++)
		{
			int i_flag_bit = 1 << (i - 32);
			if (b_.bits[i] > 0)
				i_fl_add |= i_flag_bit;
		}
		i_pos += Codec.writeInt(i_fl_add, arri_buf, i_pos);

		// Each name char keeps only its low 8 bits; the rest of the 18-byte field is skipped, not
		// written.
		if (b_with_name)
		{
			i_len = GameManager.playerName.length();
			for (int i = 0; i < i_len; i++)
			{
				arri_buf[i_pos] = (byte)GameManager.playerName.charAt(i);
				i_pos++;
			}
			i_pos += 18 - i_len;
		}

		for (int i = 0; i < b_.flags.length; i++)
		{
			arri_buf[i_pos] = b_.flags[i];
			i_pos++;
		}

		for (int i = 0; i < b_.counters.length; i++)
			i_pos += Codec.writeInt(b_.counters[i], arri_buf, i_pos);

		for (int i = 0; i < b_.markers.length; i++)
			i_pos += Codec.writeShort(b_.markers[i], arri_buf, i_pos);
		return true;
	}

	/**
	 * Does nothing before a level is loaded. Order: settings file, current slot, menu screen
	 * state, then timers.
	 */
	public void autoSave()
	{
		if (GameManager.resourceManager == null || GameManager.resourceManager.getCurrentLevel() == 0)
			return;

		saveProgress();
		saveCurrent();
		flush();
		GameManager.resetTimers();
	}

	/**
	 * Index 0 is never checked; indices 3, 5, 6, 7 and 8 may hold up to 2; every other index must
	 * be zero or negative. For example flags[4] = 1 is zeroed and the result is true.
	 */
	public boolean sanitizeFlags(SaveSlot b_)
	{
		boolean b_changed = false;

		for (int i = 0; i < b_.flags.length; i++)
		{
			if (i == 0)
				continue;
			if (i == 3 || i == 5 || i == 6 || i == 7 || i == 8) // these may hold values up to 2
			{
				if (b_.flags[i] > 2)
				{
					b_.flags[i] = 0;
					b_changed = true;
				}
				continue;
			}
			if (b_.flags[i] > 0)
			{
				b_.flags[i] = 0;
				b_changed = true;
			}
		}
		return b_changed;
	}

	/**
	 * Refuses an untitled slot and, when not busy, a finished game. stats[19] and stats[0] are
	 * stamped so loadAll can route the file by index and readSlot can match the variant.
	 */
	public boolean saveSlot(int i_index)
	{
		SaveSlot b_ = getSlot(i_index);
		String s_suffix;
		String s_name;
		int i_handle;

		if (b_.title.length() == 0)
			return false;
		if (!GameManager.isBusy() && GameManager.gameOver)
			return false;

		b_.stats[19] = i_index;
		b_.stats[0] = GameManager.isBusy() ? 4 : 1004;

		// Slot 1 files carry the "c" suffix that loadSlotFile adds for i_slot 1.
		s_suffix = i_index == 1 ? "c" : "";
		s_name = (!GameManager.isBusy() ? StringDecoder.decodeString(67) : StringDecoder.decodeString(68)) + s_suffix;
		loadFile(s_name);

		GameManager.viewport.clear();
		i_handle = writeSlot(b_);
		return exportToStorage("ExampleStudio/saves/MythDefense/" + s_name + ".dat", i_handle);
	}

	/**
	 * Tag -3 is the one readProgress requires; each property id here must match a case there.
	 */
	public int writeProgress(Progress a_)
	{
		int i_handle;

		i_handle = GameManager.viewport.allocIndex((byte)-3, 0);
		GameManager.viewport.setInt((byte)0, a_.coins, i_handle);
		GameManager.viewport.setIntAt((byte)15, a_.selectedSlot, i_handle);
		GameManager.viewport.setBoolean((byte)1, a_.tutorialDone, i_handle);
		GameManager.viewport.setBoolean((byte)3, a_.musicOn, i_handle);
		GameManager.viewport.setIntAt((byte)16, a_.renderMode, i_handle);
		GameManager.viewport.setBoolean((byte)17, a_.vibrate, i_handle);
		GameManager.viewport.setIntAt((byte)18, a_.language, i_handle);
		GameManager.viewport.setBoolean((byte)19, a_.simpleMode, i_handle);
		return i_handle;
	}

	public SaveSlot currentSlot()
	{
		return getSlot(progress.selectedSlot);
	}

	/**
	 * firstIndex starts the record's child list, lookupInt advances it and 65535 ends it.
	 * lookupChar gives the child whose flags byte is the property id. Unknown ids are skipped and
	 * missing ones keep their current values.
	 */
	public boolean readProgress(Progress a_, int i_handle)
	{
		int i_prop;
		int i_loop;
		char c_off;

		// The wrong tag leaves a_ untouched.
		if (GameManager.viewport.flags[i_handle] != -3)
			return false;

		i_loop = GameManager.viewport.firstIndex(i_handle);
		while (i_loop != 65535)
		{
			c_off = GameManager.viewport.lookupChar(i_handle, i_loop);
			if (c_off != 65535)
			{
				i_prop = GameManager.viewport.flags[c_off];
				switch (i_prop)
				{
				case 0:
					a_.coins = GameManager.viewport.getInt(c_off);
					break;

				case 1:
					a_.tutorialDone = GameManager.viewport.getBoolean(c_off);
					break;

				case 3:
					a_.musicOn = GameManager.viewport.getBoolean(c_off);
					break;

				case 15:
					a_.selectedSlot = GameManager.viewport.getByte(c_off);
					break;

				case 16:
					a_.renderMode = GameManager.viewport.getByte(c_off);
					break;

				case 17:
					a_.vibrate = GameManager.viewport.getBoolean(c_off);
					break;

				case 18:
					a_.language = GameManager.viewport.getByte(c_off);
					break;

				case 19:
					a_.simpleMode = GameManager.viewport.getBoolean(c_off);
					break;
				}
			}
			i_loop = GameManager.viewport.lookupInt(i_handle, i_loop);
		}
		return true;
	}

	/**
	 * The first pass only finds entry 20 to choose the format; the second collects the bytes.
	 */
	public boolean readSlot(SaveSlot b_, int i_handle)
	{
		int i_count;
		int i_size;
		int i_loop;
		int i_key;
		char c_off;
		byte[] arri_buf;

		if (GameManager.viewport.flags[i_handle] != -2)
			return false;

		// Entry 20 holds the offset format version; without it the file uses the legacy format.
		i_key = -1;
		i_loop = GameManager.viewport.firstIndex(i_handle);
		while (i_loop != 65535)
		{
			c_off = GameManager.viewport.lookupChar(i_handle, i_loop);
			if (c_off != 65535)
			{
				if (GameManager.viewport.flags[c_off] == 20)
					i_key = GameManager.viewport.getInt(c_off) - 9895933;
			}
			i_loop = GameManager.viewport.lookupInt(i_handle, i_loop);
		}

		i_count = 0;
		i_size = 0;
		arri_buf = null;
		i_loop = GameManager.viewport.firstIndex(i_handle);
		while (i_loop != 65535)
		{
			c_off = GameManager.viewport.lookupChar(i_handle, i_loop);
			if (c_off != 65535)
			{
				switch (GameManager.viewport.flags[c_off])
				{
				// Bytes seen before an entry 14, or beyond the allocated size, are dropped.
				case 13:
					if (arri_buf != null && i_count < arri_buf.length)
					{
						arri_buf[i_count] = GameManager.viewport.getByte(c_off);
						i_count++;
					}
					break;

				// Each entry 14 starts a new buffer, so the last one seen wins.
				case 14:
				{
					i_size = GameManager.viewport.getInt(c_off);
					// New format, e.g. -2228761 + 2229013 = 252. Sizes above 10000 fail the whole
					// read.
					if (i_key != -1)
						i_size += 2229013;
					if (i_size > 10000)
						return false;
					arri_buf = new byte[i_size];
					i_count = 0;
				}
				break;
				}
			}
			i_loop = GameManager.viewport.lookupInt(i_handle, i_loop);
		}

		// A partial or missing byte stream fails here, before any decoding.
		if (i_count <= 0 || i_count != i_size)
			return false;

		// New format, reversing writeSlot: unshift the key, decrypt, checksum, undo the byte
		// shift, check the sums, deserialize from offset 4, and require stats[0] to equal i_key.
		// b_ is only changed after all checks pass.
		if (i_key != -1)
		{
			// A busy key of 4 fails when not busy, since 4 < 1004.
			boolean is100 = !GameManager.isBusy() ? (i_key >= 1004) : (i_key >= 4);
			if (is100)
			{
				byte[] arri_key = new byte[8];
				for (int i = 7; i >= 0; i--)
				{
					arri_key[i] = arri_buf[i_size - 8 + i];
					arri_key[i] -= (i + 37) * 3;
				}
				Codec.decrypt(arri_buf, arri_key, i_size - 8, 7, 11);

				int i_checksum = Codec.checksum(arri_buf, 0, i_size - 8 - 4);
				int i_stored = Codec.readChecksum(arri_buf, i_size - 8 - 4);
				if (i_checksum == i_stored)
				{
					// Same range the writer shifted: everything before the checksum.
					for (int i = 0; i < i_size - 8 - 4; i++)
					{
						if (i_key < 1000)
							arri_buf[i] -= (i + 19) * 23;
						else
							arri_buf[i] -= (i + 13) * 29;
					}

					// Verify the running sums before deserializing
					int i_sum1 = 0;
					int i_sum2 = 0;
					for (int i = 4; i < i_size - 8 - 8; i++)
					{
						i_sum1 = i_sum1 + (i * arri_buf[i]) + i * 71;
						i_sum2 = i_sum2 + arri_buf[i] + i_sum1;
					}
					int i_check1 = BinXmlIo.readInt(arri_buf, 0);
					int i_check2 = BinXmlIo.readInt(arri_buf, i_size - 8 - 8);
					if (i_check1 != i_sum1 || i_check2 != i_sum2)
						return false;

					SaveSlot b_1 = new SaveSlot();
					deserialize(b_1, arri_buf, 4);

					// Ties the payload to the variant recorded in entry 20.
					if (b_1.stats[0] != i_key)
						return false;
					copy(b_, b_1);
					return true;
				}
			}
			return false;
		}
		else
		{
			// Legacy format: the last 4 bytes are the key, the checksum int sits 8 bytes from the
			// end, and the payload starts at 0 without sums.
			byte[] arri_key = new byte[4];
			for (int i = 0; i < 4; i++) arri_key[i] = arri_buf[i_size - 4 + i];
			Codec.decryptLegacy(arri_buf, arri_key, i_size - 4);

			int i_checksum = Codec.checksumLegacy(arri_buf, 0, i_size - 8);
			int i_stored = Codec.readInt(arri_buf, i_size - 8);
			if (i_checksum == i_stored)
			{
				SaveSlot b_1 = new SaveSlot();
				deserialize(b_1, arri_buf, 0);
				// Legacy payloads need stats[0] of at least 1002, or 2 when busy.
				if (!GameManager.isBusy() ? (b_1.stats[0] >= 1002) : (b_1.stats[0] >= 2))
				{
					copy(b_, b_1);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the number of bytes consumed, or -1 for a null slot, a null or empty buffer, or a
	 * buffer too short for the title and fixed fields.
	 */
	public int deserialize(SaveSlot b_, byte[] arri_buf, int i_offset)
	{
		int i_len = 0;
		int i_pos = 0;
		int i_fl = 0;
		char[] ach = null;

		if (arri_buf == null || b_ == null || arri_buf.length == 0)
			return -1;
		// Checks only the 2-byte title length can be read; the full size check follows once the
		// length is known.
		if (arri_buf.length - i_offset < headerSize() + 2 + 2)
			return -1;

		i_pos = i_offset;
		i_len = Codec.readShort(arri_buf, i_pos);
		// i_pos briefly holds the required size, e.g. 232 for a 3-char title.
		i_pos = i_len * 2 + 2 + headerSize();
		if (arri_buf.length < i_offset + i_pos)
			return -1;
		i_pos = i_offset;
		ach = new char[i_len];
		i_pos += 2;
		for (int i = 0; i < i_len; i++)
		{
			ach[i] = Codec.readChar(arri_buf, i_pos);
			i_pos += 2;
		}
		b_.title = new String(ach);

		b_.timestamp = Codec.readInt(arri_buf, i_pos);
		i_pos += 4;

		b_.revision = Codec.readInt(arri_buf, i_pos);
		i_pos += 4;

		for (int i = 0; i < b_.stats.length; i++)
		{
			b_.stats[i] = Codec.readInt(arri_buf, i_pos);
			i_pos += 4;
		}

		// Unpack bits 0-31.
		i_fl = Codec.readInt(arri_buf, i_pos);
		i_pos += 4;
		for (int i = 0; i < 32; i++)
		{
			int i_flag_bit = 1 << i;
			b_.bits[i] = (i_fl & i_flag_bit) != 0 ? (byte)1 : (byte)0;
		}

		// Unpack bits 32-63.
		int i_fl_add = Codec.readInt(arri_buf, i_pos);
		i_pos += 4;
		for (int i = 0; i < 32; i++)
		{
			int i_flag_bit = 1 << i;
			b_.bits[32 + i] = (i_fl_add & i_flag_bit) != 0 ? (byte)1 : (byte)0;
		}

		for (int i = 0; i < b_.flags.length; i++)
		{
			b_.flags[i] = arri_buf[i_pos];
			i_pos++;
		}

		for (int i = 0; i < b_.counters.length; i++)
		{
			b_.counters[i] = Codec.readInt(arri_buf, i_pos);
			i_pos += 4;
		}

		for (int i = 0; i < b_.markers.length; i++)
		{

			b_.markers[i] = Codec.readChar(arri_buf, i_pos);
			i_pos += 2;
		}
		return i_pos - i_offset;
	}

	/**
	 * A result of zero or more is a usable handle; -2 means external storage was not mounted.
	 */
	public int openHandle(String s_path, boolean b_app)
	{
		ViewportStore viewport = GameManager.viewport;
		int i_mode;
		int i_handle;

		i_handle = -2;
		i_mode = !b_app ? 3 : 2;

		if (!b_app)
			i_handle = BinXmlIo.readFile(s_path, viewport, i_mode);
		else
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				i_handle = BinXmlIo.readFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + s_path, viewport, i_mode);
		}
		return i_handle;
	}

	public boolean writeFile(String s_path, byte[] arri_data)
	{
		return writeFileBytes(s_path, arri_data, -1);
	}

	/**
	 * i_len -1 writes the whole array. Returns true only when the write call succeeded; open and
	 * close errors are swallowed.
	 */
	public boolean writeFileBytes(String s_path, byte[] arri_data, int i_len)
	{
		boolean b_ok = false;
		int i_size;

		i_size = 0;
		if (arri_data != null)
			i_size = i_len == -1 ? arri_data.length : i_len;
		FileOutputStream fout = null;
		try
		{
			// MODE_PRIVATE replaces any existing file of that name.
			fout = GameManager.activity.openFileOutput(s_path, GameManager.activity.MODE_PRIVATE);
		}
		catch(Exception e) {}

		if (fout != null)
		{
			try
			{
				fout.write(arri_data, 0, i_size);
				b_ok = true;
			}
			catch(Exception e) { }

			try
			{
				fout.flush();
				fout.close();
			}
			catch(Exception e) {}
		}
		return b_ok;
	}

	/**
	 * Reads the slot 0 and slot 1 files, but routes each by the stats[19] it holds, so a file
	 * claiming index 0 fills primarySlot whichever file it came from. If only one slot loaded, the
	 * other gets that slot's title; if neither loaded and primarySlot is untitled, both start
	 * under the player name. Returns true when either file loaded.
	 */
	public boolean loadAll(boolean b_autoSelect)
	{
		SaveSlot b_1;
		boolean b_primary;
		boolean b_backup;

		if (!GameManager.isBusy() && GameManager.gameOver)
			return false;

		b_primary = false;
		b_backup = false;

		b_1 = new SaveSlot();
		reset(b_1);
		// b_autoSelect also picks the file name in loadSlotFile.
		if (loadSlotFile(b_1, b_autoSelect, 0))
		{
			if (b_1.stats[2] < 0 || b_1.stats[2] > 2000000000)
				b_1.stats[2] = 2000000000;
			if (b_1.stats[19] == 0)
			{
				copy(primarySlot, b_1);
				b_primary = true;
			}
			else
			{
				copy(backupSlot, b_1);
				b_backup = true;
			}
		}

		reset(b_1);
		if (loadSlotFile(b_1, b_autoSelect, 1))
		{
			if (b_1.stats[2] < 0 || b_1.stats[2] > 2000000000)
				b_1.stats[2] = 2000000000;
			if (b_1.stats[19] == 0)
			{
				copy(primarySlot, b_1);
				b_primary = true;
			}
			else
			{
				copy(backupSlot, b_1);
				b_backup = true;
			}
		}

		if (b_primary && !b_backup)
			initSlot(backupSlot, primarySlot.title, 1);
		else if (!b_primary && b_backup)
			initSlot(primarySlot, backupSlot.title, 0);
		// No profile saved yet: both start fresh under the player's name, so they can be saved.
		else if (!b_primary && !b_backup && primarySlot.title.length() == 0)
		{
			initSlot(primarySlot, GameManager.playerName, 0);
			initSlot(backupSlot, GameManager.playerName, 1);
		}

		// A slot failing sanitizeFlags is wiped and the method returns false before any slot is
		// selected.
		if (!GameManager.isBusy())
		{
			if (sanitizeFlags(primarySlot))
			{
				reset(primarySlot);
				Codec.prepareDialog(true, true);
				Codec.showMessage(StringDecoder.decodeString(69));
				return false;
			}
			if (sanitizeFlags(backupSlot))
			{
				reset(backupSlot);
				Codec.prepareDialog(true, true);
				Codec.showMessage(StringDecoder.decodeString(69));
				return false;
			}
		}

		if (b_primary && !b_backup)
			GameManager.hasSave = true;
		// compareSlots chooses the fuller slot; hasSave then overrides the choice to 0.
		if (b_autoSelect)
			GameManager.menu.getProgress().selectedSlot = GameManager.menu.compareSlots(GameManager.menu.getSlot(0), GameManager.menu.getSlot(1));
		if (GameManager.hasSave)
			GameManager.menu.getProgress().selectedSlot = 0;
		GameManager.menu.applySlot(GameManager.menu.getProgress().selectedSlot);
		return (b_primary || b_backup);
	}

	/**
	 * Order: private .dat, external copy of .dat, private .bk0, then index 2. Success on the
	 * external copy writes it to the private .dat; success on .bk0 copies .bk0 over .dat.
	 */
	private boolean loadSlotFile(SaveSlot b_dest, boolean b_app, int i_slot)
	{
		String s_name;
		String s_path;
		String[] arrs_files;

		boolean b_slot = false;
		arrs_files = new String[4];
		arrs_files[0] = "";
		arrs_files[1] = "";
		arrs_files[2] = "";
		arrs_files[3] = "";
		for (int i = 0; i < arrs_files.length; i++)
			arrs_files[i] = "";

		s_name = !GameManager.isBusy() ? StringDecoder.decodeString(67) : StringDecoder.decodeString(68);
		s_path = (b_app ? StringDecoder.decodeString(67) : s_name) + (i_slot == 1 ? "c" : "");

		arrs_files[0] = s_path + ".dat";
		for (int i = 1; i <= 1; i++)
			arrs_files[i] = s_path + ".bk" + (i - 1);

		GameManager.viewport.clear();

		boolean b_ext = false;
		int i = 0;
		int i_handle = -1;

		do
		{
			if (b_ext)
			{
				i_handle = openHandle("ExampleStudio/saves/MythDefense/" + arrs_files[i], true);
				b_ext = false;
			}
			else
			{
				i_handle = openHandle(arrs_files[i], false);
				// b_ext makes the next pass retry index 0 from external storage before i moves on.
				if (i == 0)
					b_ext = true;
			}

			if (i_handle >= 0)
			{
				try
				{
					b_slot = readSlot(b_dest, i_handle);
				}
				catch (Exception e)
				{
					// A read that throws is logged and counts as a failed candidate.
					Codec.logError("PROFILE" + Codec.describe(e));
					b_slot = false;
				}
			}

			// The external copy of the main file is tried before moving on.
			if (!b_slot && !b_ext)
				i++;
		}
		while (!b_slot && i <= 2);

		// Read from the backup or the external copy: write it back over the main file.
		if (i > 0 && i <= 2)
			rotateBackups(s_path, i - 1);
		else if (b_slot && !b_ext)
			BinXmlIo.writeFile(arrs_files[0], 3, GameManager.viewport, i_handle);
		// Slot-level checks follow: an untitled slot is rejected, and when not busy stats[0] must
		// be at least 1002.
		if (!b_slot)
			return false;

		if (b_dest.title.length() == 0)
		{
			reset(b_dest);
			return false;
		}

		if (!GameManager.isBusy())
		{
			if (b_dest.stats[0] < 1002)
			{
				reset(b_dest);
				return false;
			}
		}
		else if (b_dest.stats[0] >= 1002)
		{
			// When busy, the marker is reduced to 4.
			b_dest.stats[0] = 4;
		}
		return true;
	}

	/**
	 * Copies name.dat to name.bk0 in private storage. Returns true only when both the read and the
	 * write succeeded; a missing .dat leaves .bk0 as it was.
	 */
	private boolean loadFile(String s_name)
	{
		FileInputStream finput;
		String[] arrs_files;
		byte[] arri_buf;
		int i_len;
		boolean b_loaded;
		boolean b_saved;

		b_loaded = false;
		b_saved = false;


		arrs_files = new String[4];
		arrs_files[0] = "";
		arrs_files[1] = "";
		arrs_files[2] = "";
		arrs_files[3] = "";

		arrs_files[0] = s_name + ".dat";
		for (int i = 1; i <= 1; i++)
			arrs_files[i] = s_name + ".bk" + (i - 1);

		finput = null;
		try
		{
			finput = GameManager.activity.openFileInput(arrs_files[0]);
			// available() is taken as the file size and read in one call.
			i_len = finput.available();
			b_loaded = true;
		}
		catch(Exception e)
		{
			b_loaded = false;
			i_len = 0;
		}

		if (b_loaded)
		{
			arri_buf = new byte[i_len];
			b_loaded = false;

			try
			{
				finput.read(arri_buf);
				finput.close();
				b_loaded = true;
			}
			catch(Exception e) { }

			if (b_loaded)
				b_saved = writeFile(arrs_files[1], arri_buf);
			else
				b_saved = false;
		}
		return b_saved;
	}

	/**
	 * Copies .bk0 back over the file at i_start, continuing while i stays within 1. A start of 1
	 * does nothing.
	 */
	private void rotateBackups(String s_path, int i_start)
	{
		String[] arrs_files;
		FileInputStream finput;
		byte[] arri_buf;
		int i_len;
		boolean b_loaded;

		if (i_start == 1)
			return;

		arrs_files = new String[4];
		arrs_files[0] = "";
		arrs_files[1] = "";
		arrs_files[2] = "";
		arrs_files[3] = "";

		finput = null;
		arrs_files[0] = s_path + ".dat";
		for (int i = 1; i <= 1; i++)
			arrs_files[i] = s_path + ".bk" + (i - 1);

		int i = i_start;
		int j = 1;
		// A source that fails to open or read skips its copy without telling the caller.
		do
		{
			b_loaded = false;
			try
			{
				finput = GameManager.activity.openFileInput(arrs_files[j]);
				i_len = finput.available();
				b_loaded = true;
			}
			catch(Exception e)
			{
				i_len = 0;
			}

			if (b_loaded)
			{
				arri_buf = new byte[i_len];
				b_loaded = false;
				try
				{
					finput.read(arri_buf);
					finput.close();
					b_loaded = true;
				}
				catch(Exception e) { }

				if (b_loaded)
					writeFile(arrs_files[i], arri_buf);
			}

			i++;
			j++;
		}
		while (i <= 1);
	}

	public Progress getProgress()
	{
		return progress;
	}

	/**
	 * Any index but 0, e.g. 1, -1 or 5, returns backupSlot.
	 */
	public SaveSlot getSlot(int i_slot)
	{
		return i_slot == 0 ? primarySlot : backupSlot;
	}

	/**
	 * A slot counts as filled when stats[12] and stats[2] are both positive. If both are filled,
	 * the higher stats[2] wins and ties go to 1, e.g. 500 against 500 gives 1. If only the second
	 * is filled it gives 1; otherwise 0.
	 */
	public int compareSlots(SaveSlot b_a, SaveSlot b_c)
	{
		boolean b_slotA;
		boolean b_slotC;

		b_slotA = b_a.stats[12] > 0 && b_a.stats[2] > 0;
		b_slotC = b_c.stats[12] > 0 && b_c.stats[2] > 0;

		if (b_slotA && b_slotC)
		{
			if (b_a.stats[2] > b_c.stats[2])
				return 0;
			else
				return 1;
		}
		else if (!b_slotA && b_slotC)
			return 1;

		return 0;
	}

	public int headerSize()
	{
		// Fixed serialized bytes: 4 + 4 + 128 stats + 8 bits + 32 flags + 16 counters + 32 markers
		// = 224.
		return 224;
	}

	/**
	 * These array lengths set the serialized layout; changing any of them changes the 224-byte
	 * header and makes older files unreadable.
	 */
	public static class SaveSlot
	{
		public String title;
		public int timestamp;
		public int revision;
		public int[] stats;
		public byte[] flags;
		public byte[] bits;
		public int[] counters;
		public char[] markers;

		public SaveSlot()
		{
			title = "";
			timestamp = 0;
			revision = 0;
			stats = new int[32];
			flags = new byte[32];
			bits = new byte[64];
			counters = new int[4];
			markers = new char[16];
		}
	}

	/**
	 * Defaults stay in place for any property readProgress does not find.
	 */
	public static class Progress
	{
		public int coins;
		public boolean tutorialDone;
		public boolean musicOn;
		public int renderMode;
		public boolean vibrate;
		public int language;
		// The "Simple animation" option: the *_simple sprite trees are loaded at start.
		public boolean simpleMode;
		public int selectedSlot;

		public Progress()
		{
			coins = 0;
			tutorialDone = false;
			musicOn = true;
			renderMode = 1;
			vibrate = true;
			language = 0;
			simpleMode = false;
			selectedSlot = 0;
		}
	}
}
