/*
 * Runs a polling thread and a two-thread executor that send checksummed byte packets to a server
 * through Codec.process and report each outcome to the game view as an empty message. Callers
 * queue work in one of three ways: by filling pendingRequest and setting state, by setting
 * pageName and pageNum and setting stage, or by posting a Message to handler, whose
 * dispatchMessage submits saveNews or downloadProfiles to the executor. Outgoing packets end with
 * four random mask bytes passed to Codec.writeChecksum and a checksum of all bytes before it.
 * Replies are checked and unmasked by stripShortChecksum or checkChecksum before their first byte
 * is read. taskLock guards packet building and callbackLock guards the downloaded save slots.
 */
package game.mythdefense;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import game.engine.Codec;
import game.engine.GameView;
import game.mythdefense.SaveManager.SaveSlot;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkThread extends Thread {
	/**
	 * Name fields take FIELD_WIDTH + 2 = 18 zero-filled bytes; the query field in buildQueryPacket
	 * takes FIELD_WIDTH = 16.
	 */
	private static final int FIELD_WIDTH = 16;

	/**
	 * Static so sendPacket works without an instance; it is only touched by buildPacketBytes,
	 * which runs only inside sendPacket while bufferLock is held.
	 */
	private static byte[] packetBuffer = new byte[3000];
	/**
	 * Random mask bytes for buildPacketBytes, also used only while bufferLock is held.
	 */
	private static byte[] tempBytes = new byte[4];
	private static Lock bufferLock = new ReentrantLock();

	public boolean connected;
	public float scale;

	private AtomicInteger state = new AtomicInteger();
	private Lock taskLock = new ReentrantLock();
	private Lock callbackLock = new ReentrantLock();
	private ExecutorService executor = null;

	private Future<?> saveFuture = null;
	private Future<?> loadFuture = null;

	/**
	 * One Request is reused; queueRequest and queueQuery overwrite its fields under taskLock, and
	 * only when state reads 0.
	 */
	private Request pendingRequest = new Request();

	/**
	 * Reset to 0 at the start of each runPendingRequest and set to the int read from a code-91
	 * reply.
	 */
	private AtomicInteger serverValue = new AtomicInteger();
	/**
	 * Set only by the type-5 branch of handleRequest: false for any reply of at least 8 bytes,
	 * true when that reply has code 5 and byte 1 is 1.
	 */
	private AtomicBoolean enabledFlag = new AtomicBoolean();
	/**
	 * Cleared for each type-6 reply of at least 8 bytes and set only when the reply has code 6 and
	 * byte 1 is 1.
	 */
	private AtomicBoolean serverHasProfile = new AtomicBoolean();

	/**
	 * Written by downloadProfiles and read by copyServerSlot0 and copyServerSlot1, always under
	 * callbackLock; null means not downloaded or not parsed.
	 */
	private SaveSlot serverSlot0 = null;
	private SaveSlot serverSlot1 = null;

	private AtomicInteger stage = new AtomicInteger();
	public String pageName = "";
	public int pageNum = 0;

	public Handler handler = null;

	/**
	 * Packet buffer shared by buildRequest and buildQueryPacket, which write into it from offset 0
	 * while taskLock is held.
	 */
	private byte[] buffer = new byte[1000];
	/**
	 * Mask bytes for buildNamePacket, buildRequest and buildQueryPacket, refilled by
	 * Codec.randomize before each packet.
	 */
	private byte[] checksum = new byte[4];

	public NetworkThread() {
		// Two worker threads let a news save and a profile download run at the same time, apart
		// from the 200 ms polling loop.
		executor = Executors.newFixedThreadPool(2);

		// A Handler made with no Looper argument binds to the constructing thread's Looper, so
		// this constructor must run on a thread that has one; dispatchMessage then runs on that
		// thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				NetworkThread.this.dispatchMessage(msg);
			}
		};
	}

	@Override
	public void run() {
		// Polls every 200 ms until GameManager.keepAlive is cleared; an interrupt ends the thread
		// at once.
		while (GameManager.keepAlive) {
			try {
				sleep(200);
			} catch (InterruptedException e) {
				return;
			}

			// state: 0 idle, 3 queued, 1 busy. It is set to 1 before handling so queueRequest and
			// queueQuery, which need 0, refuse new work until handleRequest sets it back to 0. The
			// reply goes to the game view, which startGame builds after starting this thread.
			if (state.get() == 3 && GameManager.gameScene != null) {
				state.set(1);

				handleRequest(pendingRequest);
			}

			// stage follows the same 0/3/1 pattern for queueName, but finishes at 4, 90 or 91.
			// queueName is refused only while stage is 3 or 1.
			if (stage.get() == 3) {
				stage.set(1);
				runPendingRequest();
			}
		}
	}

	/**
	 * Sends the code-90 query built from pageName and pageNum and sets stage from the reply: 4 on
	 * any failure, 90 when a code-90 reply was written to a file, 91 when a code-91 reply's int
	 * was kept in serverValue.
	 */
	private void runPendingRequest() {
		int packetLength = 1;

		taskLock.lock();
		try {
			packetLength = buildQueryPacket(pageName, pageNum);
		} finally {
			taskLock.unlock();
		}

		if (packetLength == 0) {
			return;
		}

		// syncState starts as failure, and only a checksum-valid reply with code 90 or 91 clears
		// it.
		int syncState = 1;
		int page = 0;
		serverValue.set(0);

		byte[] response = Codec
				.process(buffer, 0, packetLength, Codec.mainPort);

		// 11 bytes is the 6-byte trailer plus a code byte and the 4-byte int that the code-91 path
		// reads at offset 1.
		if ((response != null) && (response.length >= 11)) {
			int len = stripShortChecksum(response);

			if (len != -1) {
				if ((response[0] == 90) || (response[0] == 91)) {
					try {
						// syncState is cleared before the file write or read, so if either throws,
						// page is still 0 and the stage ends at 91.
						syncState = 0;

						if (response[0] == 90) {

							Codec.writeFile(
									StringDecoder
											.decodeString(40),
									response, 1,
									132);
							page = 1;
						} else {
							int newsCount = Codec.readInt(
									response, 1);
							serverValue.set(newsCount);
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			}
		}

		if (syncState == 1) {
			stage.set(4);
		} else if (page == 1) {
			stage.set(90);
		} else {
			stage.set(91);
		}
	}

	/**
	 * Returns false while a request is queued or running; otherwise queues a type-2 request with a
	 * copy of the profile, so later edits to the caller's object do not reach the packet.
	 */
	public boolean queueRequest(SaveSlot profile) {
		if (state.get() != 0) {
			return false;
		}

		SaveSlot requestProfile = new SaveSlot();
		GameManager.menu.copy(requestProfile, profile);

		// The copy gets stats[0] = 4 and stats[19] = the menu's selected slot before it is
		// serialized by buildRequest.
		requestProfile.stats[0] = 4;
		requestProfile.stats[19] = GameManager.menu.getProgress().selectedSlot;

		taskLock.lock();
		try {
			pendingRequest.name = "";
			pendingRequest.type = 2;
			pendingRequest.result = requestProfile;

			if (GameManager.gameOver == true) {
				pendingRequest.result.revision = 2132;
			}
		} finally {
			taskLock.unlock();
		}

		// state is set only after the lock is released, so run handles a request only once its
		// fields are fully written.
		state.set(3);
		return true;
	}

	/**
	 * Copies into the caller's object under callbackLock, so the caller never holds the shared
	 * slot; returns false when there is no download yet or the slot failed to parse.
	 */
	public boolean copyServerSlot0(SaveSlot output) {
		callbackLock.lock();
		try {
			if (serverSlot0 != null) {
				GameManager.menu.copy(output, serverSlot0);
				return true;
			}
			return false;
		} finally {
			callbackLock.unlock();
		}
	}

	public boolean copyServerSlot1(SaveSlot output) {
		callbackLock.lock();
		try {
			if (serverSlot1 != null) {
				GameManager.menu.copy(output, serverSlot1);
				return true;
			}
			return false;
		} finally {
			callbackLock.unlock();
		}
	}

	/**
	 * Queues a type-6 profile check for name; the result field left over from an earlier request
	 * is ignored because type 6 does not read it.
	 */
	public boolean queueQuery(String name) {
		if (state.get() != 0) {
			return false;
		}

		taskLock.lock();
		try {
			pendingRequest.name = name;
			pendingRequest.type = 6;
		} finally {
			taskLock.unlock();
		}

		state.set(3);
		return true;
	}

	public boolean hasServerProfile() {
		return serverHasProfile.get();
	}

	/**
	 * Drops the call while a query is queued or running; pageNum is always 107, which
	 * buildQueryPacket sends as its int type field.
	 */
	public void queueName(String name) {
		if (stage.get() == 3 || stage.get() == 1) {
			return;
		}

		taskLock.lock();
		try {
			pageName = name;
			pageNum = 107;
		} finally {
			taskLock.unlock();
		}

		stage.set(3);
	}

	/**
	 * After shutdownNow the executor rejects further submits, so the messages still queued for
	 * dispatchMessage are dropped.
	 */
	public void cancelAll() {
		// A null token removes every pending callback and message on this handler, so queued save
		// or download messages never reach dispatchMessage.
		handler.removeCallbacksAndMessages(null);
		if (saveFuture != null) {
			// Only the latest future of each kind is kept; shutdownNow below also interrupts other
			// running tasks and discards queued ones.
			saveFuture.cancel(true);
		}
		if (loadFuture != null) {
			loadFuture.cancel(true);
		}
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	/**
	 * Builds into the shared static packetBuffer under bufferLock and sends a copy taken under it.
	 * The reply from Codec.process is discarded.
	 */
	public static void sendPacket(int commandCode, String titleText,
			String bodyText, int count, String payloadText, int[] matrix) {
		int packetLength = 1;
		byte[] packet = null;

		bufferLock.lock();
		try {
			packetLength = buildPacketBytes(commandCode, titleText, bodyText,
					count, payloadText, matrix);
			packet = Arrays.copyOf(packetBuffer, packetLength);
		} finally {
			bufferLock.unlock();
		}

		if (packetLength == 0) {
			return;
		}

		Codec.process(packet, 0, packetLength,
				Codec.reportPort);
	}

	/**
	 * Reads GameManager.playerName now; the name is sent later on an executor thread by
	 * downloadProfiles.
	 */
	public void queueProfileDownload() {
		Message msg = new Message();
		msg.arg1 = 7;

		// arg1 picks the branch in dispatchMessage, and req.type is checked again by
		// downloadProfiles.
		Request req = new Request();
		req.type = 7;
		req.name = GameManager.playerName;
		msg.obj = req;

		handler.sendMessage(msg);
	}

	public void queueSaveNews(int knownNewsId, byte language, byte gameId) {
		Message msg = new Message();
		msg.arg1 = 24;

		Request req = new Request();
		req.type = 24;
		req.knownNewsId = knownNewsId;
		req.language = language;
		req.gameId = gameId;
		msg.obj = req;

		handler.sendMessage(msg);
	}

	/**
	 * Each submit replaces the stored future, so cancelAll can only cancel the latest save and the
	 * latest download directly.
	 */
	public void dispatchMessage(Message msg) {
		if (msg.arg1 == 24) {
			Object obj = msg.obj;
			if (obj instanceof Request) {
				final Request payload = (Request) obj;

				saveFuture = executor.submit(new Runnable() {
					@Override
					public void run() {
						saveNews(payload);
					}
				});
			}
		}

		if (msg.arg1 == 7) {
			Object obj = msg.obj;

			if (obj instanceof Request) {
				final Request payload = (Request) obj;

				loadFuture = executor.submit(new Runnable() {
					public void run() {
						downloadProfiles(payload);
					}
				});
			}
		}
	}

	/**
	 * Handles types 2, 5 and 6. Each branch builds its packet into buffer under taskLock, sends it
	 * on mainPort, posts one result message and sets state back to 0 so new requests are accepted.
	 */
	private void handleRequest(Request request) {
		int status = 1;
		int packetLength = 0;

		if (request.type == 2) {
			taskLock.lock();
			try {
				packetLength = buildRequest(
						2, request.result, request.name);
			} finally {
				taskLock.unlock();
			}

			status = 1;
			boolean flag = false;

			byte[] response = Codec.process(buffer, 0,
					packetLength, Codec.mainPort);

			// 7 bytes is the 6-byte trailer plus the code byte.
			if ((response != null) && (response.length >= 7)) {
				int len = stripShortChecksum(response);

				if (len != -1) {
					// Code 20 wins over the failure path: it posts 130, as the type-6 branch does.
					if (response[0] == 20) {
						flag = true;
						status = 0;
					} else if (response[0] == 2) {
						status = 0;
					}
				}
			}

			GameView scene = GameManager.gameScene;
			if (scene != null) {
				if (flag) {
					scene.postEmptyMessage(130);
				} else if (status != 0) {
					scene.postEmptyMessage(128);
				} else {
					scene.postEmptyMessage(129);
				}
			}

			state.set(0);
		}

		if (request.type == 5) {
			taskLock.lock();
			try {
				packetLength = buildRequest(
						5, null, request.data);
			} finally {
				taskLock.unlock();
			}

			if (packetLength == 0) {
				return;
			}

			status = 0;

			byte[] response = Codec.process(buffer, 0,
					packetLength, Codec.mainPort);

			// 8 bytes is the 6-byte trailer, the code byte and the flag byte read at index 1.
			if ((response == null) || (response.length < 8)) {
				status = 1;
			} else {
				enabledFlag.set(false);

				int len = stripShortChecksum(response);

				if (len == -1) {
					status = 1;
				} else if (response[0] != 5) {
					status = 1;
				} else {
					enabledFlag.set(response[1] == 1);
				}
			}

			GameView scene = GameManager.gameScene;
			if (scene != null) {
				if (status != 0) {
					scene.postEmptyMessage(126);
				} else {
					scene.postEmptyMessage(127);
				}
			}

			state.set(0);
		}

		if (request.type == 6) {
			taskLock.lock();
			try {
				packetLength = buildRequest(
						6, null, request.name);
			} finally {
				taskLock.unlock();
			}

			if (packetLength == 0) {
				return;
			}

			status = 1;
			boolean flag = false;

			byte[] response = Codec.process(buffer, 0,
					packetLength, Codec.mainPort);

			if ((response != null) && (response.length >= 8)) {
				serverHasProfile.set(false);

				int len = stripShortChecksum(response);

				if (len != -1) {
					if (response[0] == 20) {
						flag = true;
						status = 0;
					} else if (response[0] == 6) {
						status = 0;
						serverHasProfile.set(response[1] == 1);
					}
				}
			}

			GameView scene = GameManager.gameScene;
			if (scene != null) {
				if (flag) {
					scene.postEmptyMessage(130);
				} else if (status != 0) {
					scene.postEmptyMessage(124);
				} else {
					scene.postEmptyMessage(125);
				}
			}

			state.set(0);
		}
	}

	/**
	 * 28 bytes: 4 for the code 7, 18 for the name, 4 mask bytes, and 2 left for the checksum
	 * written by writeLength.
	 */
	private byte[] buildNamePacket(String name) {
		byte[] output = new byte[28];
		int offset = 0;
		int position = 0;

		offset += Codec.writeInt(7, output, position);
		position += offset;

		for (int i = 0; i < FIELD_WIDTH + 2; i++) {
			output[position + i] = 0;
		}

		// Each char is cut to its low byte.
		for (int i = 0; i < name.length(); i++) {
			output[position + i] = (byte) name.charAt(i);
		}

		position += FIELD_WIDTH + 2;

		// The same random bytes go to writeChecksum and are then copied after the body;
		// stripShortChecksum reads such 4 bytes back from a reply to unmask it.
		Codec.randomize(checksum);
		Codec.writeChecksum(output, checksum, position);

		for (int i = 0; i < 4; i++) {
			output[position + i] = checksum[i];
		}

		position += 4;

		position += Codec.writeLength(Codec.checksum(output,
				position), output, position);

		return output;
	}

	/**
	 * Layout: int 80, 18-byte player name, byte-prefixed target (up to 64 bytes), byte-prefixed
	 * search token (up to 255), rank, then either a length and up to 4096 matrix ints or a length
	 * and up to 1700 token bytes, then the command code, seconds since boot, a byte-prefixed
	 * signature (up to 31), marker byte 107, protocol version, mask and checksum.
	 */
	private static int buildPacketBytes(int commandCode, String targetName,
			String searchToken, int rank, String tokenValue, int[] matrix) {
		int position = 0;

		// Command 4000 replaces the shared buffer with 18000 bytes, and later calls keep that
		// size. Up to 4096 ints make 16384 bytes, plus about 400 bytes of header and trailer. The
		// 3000-byte default covers the 1700-byte token path: 347 + 1700 + trailer.
		if (commandCode == 4000) {
			packetBuffer = new byte[18000];
		}

		position += Codec.writeInt(80, packetBuffer, position);

		for (int i = 0; i < FIELD_WIDTH + 2; i++) {
			packetBuffer[position + i] = 0;
		}

		for (int i = 0; i < GameManager.playerName.length(); i++) {
			packetBuffer[position + i] = (byte) GameManager.playerName
					.charAt(i);
		}
		position += FIELD_WIDTH + 2;

		// getBytes uses the platform default charset, so the 64-byte cap counts bytes, not
		// characters.
		byte[] targetBytes = targetName.getBytes();
		int targetLength = targetBytes.length;

		if (targetLength > 64) {
			targetLength = 64;
		}

		packetBuffer[position++] = (byte) targetLength;
		for (int i = 0; i < targetLength; i++) {
			packetBuffer[position + i] = targetBytes[i];
		}
		position += targetLength;

		byte[] searchBytes = searchToken.getBytes();
		int searchLength = searchBytes.length;

		if (searchLength > 255) {
			searchLength = 255;
		}

		// 255 fits one unsigned byte; the cast stores it as -1 signed.
		packetBuffer[position++] = (byte) searchLength;
		for (int i = 0; i < searchLength; i++) {
			packetBuffer[position + i] = searchBytes[i];
		}
		position += searchLength;

		position += Codec.writeInt(rank, packetBuffer,
				position);

		// matrix must be non-null for command 4000 and tokenValue non-null otherwise, because each
		// path dereferences only its own argument.
		if (commandCode == 4000) {
			int valueCount = matrix.length;

			if (valueCount > 4096) {
				valueCount = 4096;
			}

			position += Codec.writeLength(valueCount * 4,
					packetBuffer, position);

			for (int i = 0; i < valueCount; i++) {
				Codec.writeInt(matrix[i], packetBuffer,
						position);
				position += 4;
			}
		} else {
			byte[] tokenBytes = tokenValue.getBytes();
			int tokenLength = tokenBytes.length;

			if (tokenLength > 1700) {
				tokenLength = 1700;
			}

			position += Codec.writeLength(tokenLength,
					packetBuffer, position);

			for (int i = 0; i < tokenLength; i++) {
				packetBuffer[position + i] = tokenBytes[i];
			}

			position += tokenLength;
		}

		position += Codec.writeInt(commandCode, packetBuffer,
				position);

		// Whole seconds since boot: 3,600,500 ms becomes 3600.
		position += Codec.writeInt(
				(int) (SystemClock.elapsedRealtime() / 1000),
				packetBuffer, position);

		byte[] signatureBytes = Codec.getSignature().getBytes();
		int signatureLength = signatureBytes.length;

		if (signatureLength > 31) {
			signatureLength = 31;
		}

		packetBuffer[position++] = (byte) signatureLength;
		for (int i = 0; i < signatureLength; i++) {
			packetBuffer[position + i] = signatureBytes[i];
		}
		position += signatureLength;

		packetBuffer[position++] = (byte) 107;

		position += Codec.writeInt(
				Codec.PROTOCOL_VERSION, packetBuffer, position);

		Codec.randomize(tempBytes);
		Codec.writeChecksum(packetBuffer, tempBytes,
				position);

		for (int i = 0; i < 4; i++) {
			packetBuffer[position + i] = tempBytes[i];
		}

		position += 4;
		position += Codec.writeLength(Codec.checksum(packetBuffer,
				position), packetBuffer, position);

		return position;
	}

	/**
	 * Request layout: 4 + 4 + 1 + 1 + 4 + 4 = 18 bytes, plus 4 random bytes and a 4-byte checksum,
	 * gives exactly the 26-byte messageBuffer. gameId is written before language.
	 */
	private void saveNews(Request request) {
		byte[] messageBuffer = new byte[26];
		byte[] tailBytes = new byte[4];
		byte[] messageData = null;
		int offset = 0;
		int length = 0;

		offset += Codec.writeInt(24, messageBuffer, offset);
		offset += Codec.writeInt(request.knownNewsId,
				messageBuffer, offset);

		messageBuffer[offset++] = request.gameId;
		messageBuffer[offset++] = request.language;

		offset += Codec.writeInt(Codec.getAppVersion(),
				messageBuffer, offset);
		offset += Codec.writeInt(Codec.PROTOCOL_VERSION,
				messageBuffer, offset);

		Codec.randomize(tailBytes);
		Codec.writeChecksum(messageBuffer, tailBytes,
				offset);

		for (int i = 0; i < 4; i++) {
			messageBuffer[offset] = tailBytes[i];
			offset++;
		}

		offset += Codec.writeInt(Codec.checksum(messageBuffer,
				offset), messageBuffer, offset);

		length = offset;
		// Codec.wrap's reply is handled here; a null or empty reply ends the task with no message
		// posted.
		messageData = Codec.wrap(messageBuffer,
				0, length);

		if ((messageData == null) || (messageData.length == 0)) {
			return;
		}

		// checkChecksum unmasks the payload in place; the code below still uses the full array,
		// trailer included.
		if (checkChecksum(messageData) <= -1) {
			return;
		}

		// Code 26 only rewrites the first byte to 24 and posts 130; nothing is written to disk.
		if (messageData[0] == 26) {
			messageData[0] = 24;
			if (GameManager.gameScene != null) {
				GameManager.gameScene.postEmptyMessage(130);
			}
		} else {
			byte[] outputData = messageData;

			// For a 30-byte reply, the checksum of bytes 0 to 21 overwrites the mask at 22 to 25,
			// and news.dat gets bytes 0 to 25.
			int checkValue = Codec.checksumRange(outputData, 0,
					outputData.length - 8);

			Codec.writeInt(checkValue, outputData,
					outputData.length - 8);

			Codec.writeFile("news.dat", outputData, 0,
					outputData.length - 4);

			int newsId = Codec.readInt(outputData, 1);
			Codec.storeCount(newsId, StringDecoder
					.decodeString(322));

			// A new one-byte array is zero, so news.cnt is reset to a single 0 byte.
			byte[] resetCounter = new byte[1];
			Codec.writeFile("news.cnt", resetCounter, 0, 1);
		}
	}

	// Verifies the trailing int checksum and decodes the payload; returns its length or -1.
	private int checkChecksum(byte[] data) {
		// Layout: payload, 4 mask bytes, 4-byte checksum. For a 30-byte reply the checksum is at
		// 26, the mask at 22..25, and 22 bytes are returned. The data is decoded in place. A reply
		// needs at least one payload byte.
		int length = data.length;
		int current = length - 4;

		if (length < 9) {
			return -1;
		}

		if (Codec.readInt(data, current) != Codec.checksum(data,
				current)) {
			return -1;
		}

		byte[] tailBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			tailBytes[i] = data[length - 8 + i];
		}

		int clipped = length - 8;
		Codec.xorTail(data, tailBytes, clipped);
		return clipped;
	}

	/**
	 * Writes the body for mode 2, 5 or 6 into buffer from offset 0, adds the mask and checksum
	 * trailer and returns the total length; any other mode writes nothing and returns 0.
	 */
	private int buildRequest(int mode, SaveSlot profile,
			String textData) {
		int position = 0;
		int end = 0;

		switch (mode) {
		case 2:
			end = Codec.writeInt(mode, buffer, position);
			position += end;

			GameManager.menu.serialize(profile, buffer, position, true);

			// The position moves past sizeOf(profile) plus the 18-byte name width, the span this
			// serialize call is taken to fill.
			end = GameManager.menu.sizeOf(profile) + FIELD_WIDTH + 2;
			position += end;

			byte[] deviceId = Codec.getDeviceId()
					.getBytes();
			int deviceLength = deviceId.length;

			if (deviceLength > 64) {
				deviceLength = 64;
			}

			// The device id and the model are each sent with a one-byte length prefix before their
			// bytes.
			buffer[position++] = (byte) deviceLength;
			for (int i = 0; i < deviceLength; i++) {
				buffer[position + i] = deviceId[i];
			}

			position += deviceLength;

			byte[] modelBytes = Codec.getModel().getBytes();
			int modelLength = modelBytes.length;

			if (modelLength > 256) {
				modelLength = 256;
			}

			buffer[position++] = (byte) modelLength;
			for (int i = 0; i < modelLength; i++) {
				buffer[position + i] = modelBytes[i];
			}

			position += modelLength;

			end = Codec.writeInt(Codec.getClientType(),
					buffer, position);
			position += end;

			end = Codec.writeInt(Codec.getAppVersion(),
					buffer, position);
			position += end;

			end = Codec.writeInt(Codec.PROTOCOL_VERSION,
					buffer, position);
			position += end;

			break;
		case 5:
			end = Codec.writeInt(mode, buffer, position);
			position += end;

			byte textLength = (byte) textData.length();
			buffer[position++] = textLength;
			for (int i = 0; i < textLength; i++) {
				end = Codec.writeChar(textData.charAt(i),
						buffer, position);
				position += end;
			}

			break;
		case 6:
			end = Codec.writeInt(mode, buffer, position);
			position += end;

			// The same zero-filled 18-byte name field as in buildNamePacket.
			for (int i = 0; i < FIELD_WIDTH + 2; i++) {
				buffer[position + i] = 0;
			}

			for (int i = 0; i < textData.length(); i++) {
				buffer[position + i] = (byte) textData
						.charAt(i);
			}

			position += FIELD_WIDTH + 2;

			end = Codec.writeInt(Codec.getAppVersion(),
					buffer, position);
			position += end;

			end = Codec.writeInt(Codec.PROTOCOL_VERSION,
					buffer, position);
			position += end;

			break;
		default:
			return 0;
		}

		Codec.randomize(checksum);
		Codec.writeChecksum(buffer, checksum,
				position);

		for (int i = 0; i < 4; i++) {

			buffer[position + i] = checksum[i];
		}

		position += 4;

		position += Codec.writeLength(Codec.checksum(buffer, position), buffer, position);

		return position;
	}

	/**
	 * Status 0 means both slots were parsed (121), 3 means a wrong reply code (123), and 1 (too
	 * short or null) or 2 (bad checksum) both post 122.
	 */
	private void downloadProfiles(Request request) {
		int messageId = 7;
		byte[] responseData = null;
		int dataLength = 0;
		int offset = 0;
		int status = 0;

		if (request.type != 7) {
			return;
		}

		byte[] payloadData = null;
		taskLock.lock();
		try {
			payloadData = buildNamePacket(request.name);
		} finally {
			taskLock.unlock();
		}
		dataLength = payloadData.length;

		responseData = Codec.process(payloadData, 0,
				dataLength, Codec.mainPort);

		if ((responseData == null) || (responseData.length < 7)) {
			status = 1;
		} else {
			// Old results are dropped before parsing, so copyServerSlot0 and copyServerSlot1 never return
			// data from an earlier reply once a new reply of usable length has arrived.
			callbackLock.lock();
			try {
				serverSlot0 = null;
				serverSlot1 = null;
			} finally {
				callbackLock.unlock();
			}

			int checkedLength = stripShortChecksum(responseData);

			if (checkedLength == -1) {
				status = 2;
			} else if (responseData[offset] != 7) {
				status = 3;
			} else {
				callbackLock.lock();
				try {
					serverSlot0 = new SaveSlot();
					serverSlot1 = new SaveSlot();

					// deserialize returns the bytes it consumed or -1; offset moves only after a
					// good first slot, so after a failed first slot the second is read from offset
					// 1.
					offset += 1;

					int parsedLength = GameManager.menu.deserialize(
							serverSlot0, responseData, offset);

					if (parsedLength == -1) {
						serverSlot0 = null;
					} else {
						offset += parsedLength;
					}

					parsedLength = GameManager.menu.deserialize(
							serverSlot1, responseData, offset);

					if (parsedLength == -1) {
						serverSlot1 = null;
					}
				} finally {
					callbackLock.unlock();
				}
			}
		}

		if (status == 0) {
			messageId = 121;
		} else if (status == 3) {
			messageId = 123;
		} else {
			messageId = 122;
		}

		if (GameManager.gameScene != null) {
			GameManager.gameScene.postEmptyMessage(messageId);
		}
	}

	/**
	 * Layout: int 90, 18-byte player name, 16-byte query field (spaces when query is null or
	 * empty), int type, 4 mask bytes and a 2-byte checksum, 48 bytes in all.
	 */
	public int buildQueryPacket(String query, int type) {
		int length = 0;
		int offset = 0;

		offset += Codec.writeInt(90, buffer, offset);

		for (int i = 0; i < FIELD_WIDTH + 2; i++) {
			buffer[offset + i] = 0;
		}

		for (int i = 0; i < GameManager.playerName.length(); i++) {
			buffer[offset + i] = (byte) GameManager.playerName
					.charAt(i);
		}
		offset += FIELD_WIDTH + 2;

		if ((query == null) || query.equals("")) {
			for (int i = 0; i < (FIELD_WIDTH + 0) + 0; i++) {
				buffer[offset + i] = 32;
			}

			offset += FIELD_WIDTH + 0;
		} else {
			for (int i = 0; i < query.length(); i++) {
				// Codec.encodeChar maps each query char to one byte.
				buffer[offset + i] = Codec.encodeChar(query
						.charAt(i));
			}

			offset += FIELD_WIDTH + 0;
		}

		offset += Codec.writeInt(type, buffer, offset);

		Codec.randomize(checksum);
		Codec.writeChecksum(buffer, checksum, offset);

		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = checksum[i];
		}

		offset += 4;

		offset += Codec.writeLength(Codec.checksum(buffer, offset),
				buffer, offset);

		length = offset;
		return length;
	}

	/**
	 * Fields read per type: 2 uses result, 5 uses data, 6 and 7 use name, 24 uses knownNewsId,
	 * language and gameId.
	 */
	public static class Request {
		public SaveSlot result = null;
		public String name = "";
		public String data = "";
		public int type = 2;
		public int knownNewsId = 0;
		public byte language = 0;
		public byte gameId = 0;
	}

	// Verifies the trailing short checksum and decodes the payload; returns its length or -1.
	private int stripShortChecksum(byte[] data) {
		// Layout: payload, 4 mask bytes, then a 2-byte checksum of everything before it. For a
		// 20-byte reply the checksum is at 18, the mask at 14 to 17, and 14 is returned. There is
		// no length check here, so callers check first.
		int length = data.length;
		int current = length - 2;

		if (Codec.readShort(data, current) != Codec.checksum(
				data, current)) {
			return -1;
		}

		byte[] tailBytes = new byte[4];
		for (int i = 0; i < 4; i++) {

			tailBytes[i] = data[length - 6 + i];
		}

		int clipped = length - 6;
		// The payload is unmasked in place, so callers read the reply code from data[0]
		// afterwards.
		Codec.xorTail(data, tailBytes, clipped);
		return clipped;
	}
}
