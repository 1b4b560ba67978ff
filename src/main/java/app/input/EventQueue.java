/*
 * Collects touch, pinch, key and text input from Android callbacks and dialogs into a ring buffer
 * that the game drains with poll or inspects with peek. Each of the 16 slots holds six ints (type,
 * x, y, a scaled value, flags and a consumed mark), written by push under queueLock. Text cannot
 * fit a slot, so it waits in textBuffer or compositionBuffer, and an event tells the reader to
 * fetch it with takeText or takeComposition.
 */
package app.input;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import game.engine.MathUtils;

public class EventQueue {
	/**
	 * peek and poll fill and return one shared object, so read it before the next call.
	 */
	public static class Event {
		public int type;
		public int x, y;
		public int flags;
		/**
		 * The slot value divided by 100000: 1.5 for a pinch at scale 1.5.
		 */
		public float seconds;
	}

	// event types stored in the queue
	private static final int EVT_MOUSE_DOWN = 1;
	private static final int EVT_MOUSE_UP = 2;
	private static final int EVT_MOUSE_MOVE = 3;
	private static final int EVT_PINCH = 5;
	private static final int EVT_KEY_DOWN = 9;
	static final int EVT_TEXT_INPUT = 14;

	public static EventQueue instance;

	/**
	 * instance stays null until this runs; each call replaces it with an empty queue.
	 */
	public static void initialize() {
		instance = new EventQueue();
		instance.resetKeyStates();
	}

	private boolean keyStates[] = null;
	private boolean multiTouch = false;

	// ring buffer of 16 events, 6 ints each
	private int queue[] = new int[96];
	private int queueHead = 0, queueSize = 0;
	private Event sharedEvent = new Event();
	EventLock queueLock = new EventLock();

	private float pinchStartDistance = -1.0f;
	private static int moveCount;

	static {
		new Point( -1, -1 );
	}

	private String textBuffer = "";
	private String compositionBuffer = "";

	public EventQueue() {
		new Point();
	}

	private void resetKeyStates() {
		keyStates = new boolean[129];
		for ( int i = 0; i < keyStates.length; i++ )
			keyStates[i] = false;

		clear();
	}

	/**
	 * Reads the event argOffset places after the head without removing it, or returns null past
	 * the end; with head 14, offset 3 wraps to slot 1. A marked entry reads as type 0.
	 */
	public Event peek( int argOffset ) {
		if ( queueSize <= 0 || argOffset >= queueSize )
			return null;

		queueLock.acquire();

		Event result;

		int index = ( ( queueHead + argOffset ) % 16 ) * 6;
		if ( queue[index + 5] == 1 ) {
			sharedEvent.type = 0;
		} else {
			sharedEvent.type = queue[index + 0];
			sharedEvent.x = queue[index + 1];
			sharedEvent.y = queue[index + 2];
			sharedEvent.flags = queue[index + 4];
			final float s = 1.0f / 100000.0f;
			sharedEvent.seconds = queue[index + 3] * s;
		}

		result = sharedEvent;

		queueLock.release();

		return result;
	}

	public int size() {
		return queueSize;
	}

	public String takeText() {
		queueLock.acquire();

		String result = textBuffer;
		textBuffer = "";

		queueLock.release();

		return result;
	}

	/**
	 * Typed text: adds argText to what takeText returns and pushes the type-13 event with which
	 * GameLoop takes it and turns its characters into key presses.
	 */
	public void pushTyped( String argText ) {
		queueLock.acquire();
		textBuffer = textBuffer + argText;
		queueLock.release();

		push( 13, 0, 0, 0, 0 );
	}

	public Event poll() {
		if ( queueSize <= 0 )
			return null;

		queueLock.acquire();

		Event result;

		int index = queueHead * 6;
		if ( queue[index + 5] == 1 ) {
			sharedEvent.type = 0;
		} else {
			sharedEvent.type = queue[index + 0];
			sharedEvent.x = queue[index + 1];
			sharedEvent.y = queue[index + 2];
			sharedEvent.flags = queue[index + 4];
			final float s = 1.0f / 100000.0f;
			sharedEvent.seconds = queue[index + 3] * s;
		}
		queueHead = ( queueHead + 1 ) % 16;
		queueSize--;

		result = sharedEvent;

		queueLock.release();

		return result;
	}

	/**
	 * Text of the latest text-input event (type 14, pushed by pushText with the dialog id in
	 * flags and 1 in seconds when it carries text); the screen that handles that event takes it
	 * here. takeText serves type 13, typed characters that GameLoop turns into key presses.
	 */
	public String takeComposition() {
		queueLock.acquire();

		String result = compositionBuffer;
		compositionBuffer = "";

		queueLock.release();

		return result;
	}

	/**
	 * After a resetMoveCount only the first two ACTION_MOVE events go on; later ones are dropped
	 * until the next reset. Down and up events always pass.
	 */
	public void onTouchEvent( MotionEvent event ) {
		if ( event.getAction() == MotionEvent.ACTION_MOVE ) {
			moveCount++;
			if ( moveCount > 2 )
				return;
		}

		// onMotionEvent uses getActionMasked and per-pointer calls from API level 9.
		if ( Build.VERSION.SDK_INT >= 9 )
			onMotionEvent( event );
		else
			onLegacyTouch( event );

	}

	private void onLegacyTouch( MotionEvent event ) {
		int state = 0;
		switch ( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				state = EVT_MOUSE_DOWN;
				break;

			case MotionEvent.ACTION_MOVE:
				state = EVT_MOUSE_MOVE;
				break;

			case MotionEvent.ACTION_UP:
				state = EVT_MOUSE_UP;
				break;
		}

		if ( state != 0 )
			push( state, (int) event.getX(), (int) event.getY(), 1, 0 );
	}

	/**
	 * A marked entry stays queued, but peek and poll report its type as 0; push clears the mark.
	 */
	public void setEventFlag( int argOffset, boolean argStatus ) {
		int index = ( ( queueHead + argOffset ) % 16 ) * 6;
		queue[index + 5] = argStatus ? 1 : 0;
	}

	/**
	 * Pending events become unreachable; the text buffers are kept.
	 */
	public void clear() {
		queueLock.acquire();
		queueHead = 0;
		queue[0] = 0;
		queueSize = 0;
		queueLock.release();
	}

	public void pushSimple( int t, int flags ) {
		push( t, 0, 0, 0, flags );
	}

	public void resetMoveCount( float p ) {
		moveCount = 0;
	}

	/**
	 * The count stops at 15: once 15 events wait, each push rewrites the slot after them without
	 * counting it, so poll does not return it.
	 */
	public void push( int t, int x, int y, int s, int flags ) {
		queueLock.acquire();

		int idx = ( ( queueHead + queueSize ) % 16 ) * 6;
		queue[idx + 1] = x;
		queue[idx + 2] = y;
		queue[idx + 3] = s;
		queue[idx + 0] = t;
		queue[idx + 4] = flags;
		queue[idx + 5] = 0;

		if ( queueSize < ( 16 - 1 ) )
			queueSize++;

		queueLock.release();
	}

	/**
	 * Replaces compositionBuffer rather than appending to it. With null text the buffer is kept
	 * and the slot value is 0, so the reader knows there is nothing to take. Always returns true.
	 */
	public boolean pushText( String argText, int flags ) {
		int s = 0;
		if ( argText != null ) {
			queueLock.acquire();

			compositionBuffer = argText;
			s = 1;

			queueLock.release();
		}

		push( EVT_TEXT_INPUT, 0, 0, s, flags );
		return true;
	}

	/**
	 * Codes outside 0..128 return false. Any msgType but key-down (9) marks the key released; the
	 * code travels in flags.
	 */
	public boolean onKeyEvent( int keyCode, KeyEvent msg, int msgType ) {
		if ( keyCode < 0 || keyCode > 128 )
			return false;

		keyStates[keyCode] = ( msgType == EVT_KEY_DOWN );

		push( msgType, 0, 0, 0, keyCode );

		return true;
	}

	/**
	 * One pointer: down, move and up become mouse events and any pinch ends. Two pointers, only
	 * with multiTouch on: a second finger down records the start distance, moves push pinch
	 * events, and a finger up ends the pinch. Three or more pointers are ignored.
	 */
	@TargetApi(9)
	public void onMotionEvent( MotionEvent event ) {
		int pointerCount = event.getPointerCount();
		int pointerIndex = event.getActionIndex();

		event.getPointerId( pointerIndex );
		float currentX = event.getX( pointerIndex );
		float currentY = event.getY( pointerIndex );

		switch ( pointerCount ) {

			case 1:
				// event type
				int currentState = 0;
				switch ( event.getActionMasked() ) {
					case MotionEvent.ACTION_DOWN:
						currentState = EVT_MOUSE_DOWN;
						break;

					case MotionEvent.ACTION_MOVE:
						currentState = EVT_MOUSE_MOVE;
						break;

					case MotionEvent.ACTION_UP:
						currentState = EVT_MOUSE_UP;
						break;
				}

				if ( currentState != 0 ) {
					push( currentState, (int) currentX, (int) currentY, 1, 0 );
				}

				// clear pinch data
				pinchStartDistance = -1.0f;

				break;

			case 2:
				if ( !multiTouch )
					break;

				int currentAction = event.getActionMasked();

				int pointer1_id = event.getPointerId( 0 );
				float pointer1_x = event.getX( pointer1_id );
				float pointer1_y = event.getY( pointer1_id );

				int pointer2_id = event.getPointerId( 1 );
				float pointer2_x = event.getX( pointer2_id );
				float pointer2_y = event.getY( pointer2_id );

				switch ( currentAction ) {
					case MotionEvent.ACTION_POINTER_DOWN:
						pinchStartDistance = MathUtils.length( pointer1_x - pointer2_x,
								pointer1_y - pointer2_y );
						break;

					case MotionEvent.ACTION_POINTER_UP:
						pinchStartDistance = -1.0f;
						break;

					case MotionEvent.ACTION_MOVE:
						if ( pinchStartDistance <= 0.0f )
							return;

						float distanceFromStart = MathUtils.length( pointer1_x - pointer2_x, pointer1_y
								- pointer2_y );
						float scale = distanceFromStart / pinchStartDistance;
						// Midpoint of the pointers and the distance ratio times 100000: 200 px
						// apart at start and 300 px now gives 150000.
						push( EVT_PINCH, (int) ( pointer1_x + pointer2_x ) / 2, (int) ( pointer1_y + pointer2_y ) / 2, (int) ( 100000.0f * scale ), 0 );
						GameContext.log( "EVT_GESTURE_PINCH: " + scale );
						break;
				}
				break;
		}
	}

}
