/*
 * Shows long toasts on the UI thread and gathers records from eight numbered save slots. A slot
 * yields a record only when its key exists and passes Codec.check, its int file reads non-null and
 * matches FileIO.getReference(), and the stored key value base64-decodes.
 */
package game.mythdefense;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import game.engine.Codec;
import game.tools.Base64DecoderException;
import game.tools.Base64Util;

public abstract class RecordLoader {
    /**
     * Returns silently when no activity is set or the message is null.
     */
    public static void showToast(final String message) {
        Activity activity = GameManager.activity;
        if (activity == null || message == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GameManager.activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Computed once at class load and prefixed to every slot file path.
     */
    public static final String keyPrefix = StringDecoder.decodeString(214);

    static {
        StringDecoder.decodeString(379);
    }

    // Checks the eight numbered record slots (1001..1008)
    public static List<Record> loadRecords() {
        List<Record> records = new ArrayList();
        // Slot numbers run from 1001 to 1008; for example, i=0 gives 1001.
        for (int i = 0; i < 8; i++) {
            String recordFilePathSaved = keyPrefix + StringDecoder.decodeString(215) + (1000 + i + 1);
            String keySaved = StringDecoder.decodeString(216) + (1000 + i + 1);
            boolean recordFileSaved = Codec.contains(keySaved);
            boolean keySavedFlag = Codec.check(keySaved);
            // The slot is skipped if either check fails.
            if (!(recordFileSaved && keySavedFlag)) {
                continue;
            }
            // A null read skips the slot instead of failing the whole load.
            int[] filedata = FileIO.readInts(recordFilePathSaved, true);
            if (filedata == null) {
                continue;
            }
            if (FileIO.matches(FileIO.getReference(), filedata)) {
                Record record = new Record();
                byte[] legalDigest = CryptoUtil.digestInts(filedata);
                Base64Util.encode(legalDigest);
                byte[] keyBytes = null;
                try {
                    // A malformed value is caught, which leaves keyBytes null, so the slot is
                    // skipped below.
                    keyBytes = Base64Util.decode(Codec.read(GameManager.activity, keySaved));
                } catch (Base64DecoderException e) {
                }
                if (keyBytes == null) {
                    continue;
                }
                Base64Util.encode(CryptoUtil.digestBytes(keyBytes));
                int length = filedata.length;
                // Record has no fields, so the list size equals the number of valid slots.
                records.add(record);
            }
        }
        // Returns an empty list, never null, when no slot qualifies.
        return records;
    }

    protected static RecordLoader instance = null;

    public static RecordLoader getInstance() {
        return instance;
    }

    public static class Record {

    }
}
