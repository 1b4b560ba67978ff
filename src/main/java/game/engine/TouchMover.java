/*
 * Turns touch drags into a scroll position (x, y) with fling momentum. onTouch moves the position
 * against the finger and clamps it to the bounds unless frozen, and touch up starts a fling.
 * update, called each frame, sets dx/dy to the displacement from the anchor. While not flinging,
 * or while still dragging, it also derives a unit direction and a capped speed from that
 * displacement over the frame time. While flinging, it moves the position and slows it down.
 * saveAnchor sets a new reference point for dx/dy and clears the drag flag.
 */
package game.engine;

public class TouchMover
{
	public float x = 0.0f, y = 0.0f;
	public float dx = 0.0f, dy = 0.0f;
	private boolean frozen = false;
	/**
	 * These large defaults mean that, until setBounds is called, clamping in practice only stops
	 * negative positions.
	 */
	private float maxX = 100000.0f, maxY = 100000.0f;
	private float anchorX = 0.0f, anchorY = 0.0f;
	private float touchX = 0.0f, touchY = 0.0f;
	private float lastTouchX = 0.0f, lastTouchY = 0.0f;
	private float dirX = 0.0f, dirY = 0.0f;
	private float speed = 0.0f;
	private boolean flinging = false;
	private boolean dragging = false;
	private float friction = 1.0f;

	// Upper limit for the fling speed
	private float maxSpeed = 900.0f;

////////////////////////////////////////////////////////////////////////////////////////////////////	

	private void clampBounds()
	{
		// When frozen, no clamping is done, so the position may leave the bounds.
		if (frozen) return;

		if (x < 0.0f) x = 0.0f;
		if (y < 0.0f) y = 0.0f;
		if (x > maxX) x = maxX;
		if (y > maxY) y = maxY;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////	

	public TouchMover()
	{
	}

////////////////////////////////////////////////////////////////////////////////////////////////////	

	public void setBounds(float newMaxX, float newMaxY)
	{
		maxX = newMaxX;
		maxY = newMaxY;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////	

	public void setMaxSpeed(float newSpeed)
	{
		// The value passed here is multiplied by GameState.scale, while the 900 default is not.
		maxSpeed = newSpeed * GameState.scale;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////

	public float getDirY()
	{
		return dirY;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	public void reset()
	{
		x = 0.0f;
		y = 0.0f;
		dx = 0.0f;
		dy = 0.0f;
		anchorX = 0.0f;
		anchorY = 0.0f;
		touchX = 0.0f;
		touchY = 0.0f;
		lastTouchX = 0.0f;
		lastTouchY = 0.0f;
		dirX = 0.0f;
		dirY = 0.0f;
		speed = 0.0f;
		flinging = false;
		dragging = false;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	public void stop()
	{
		if (flinging)
		{
			dirX = dirY = speed = 0;
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////	

	public float getSpeed()
	{
		return speed;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////	

	public void update(float deltaTime)
	{
		dx = x - anchorX;
		dy = y - anchorY;

		// Example: dx=6 and dy=8 over 0.02 s give a velocity of (300, 400). That is a speed of
		// 500, and the direction is normalised to (0.6, 0.8).
		if ((flinging == false || dragging == true) && deltaTime > 0.0f)
		{
			dirX = dx / deltaTime;
			dirY = dy / deltaTime;
			speed = (float) Math.sqrt(dirX * dirX + dirY * dirY);

			if (speed != 0.0f)
			{
				dirX /= speed;
				dirY /= speed;

				if (speed > maxSpeed)
					speed = maxSpeed;
			}
		}

		if (flinging)
		{
			x += dirX * speed * deltaTime;
			y += dirY * speed * deltaTime;
			// Deceleration is linear at 400 units/s² times friction, so a speed of 500 with
			// friction 1 stops after 1.25 s.
			speed -= friction * 400.0f * deltaTime;

			if (speed < 0.0f)
			{
				speed = 0.0f;
				flinging = false;
			}

			clampBounds();
			// dx/dy are recomputed so that they include this fling step.
			dx = x - anchorX;
			dy = y - anchorY;
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////	

	public void setFrozen(boolean newFrozen)
	{
		frozen = newFrozen;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////	

	public void setFriction(float newFriction)
	{
		friction = newFriction;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////	

	public boolean onTouch(int type, float newX, float newY)
	{
		switch (type)
		{
		case 1: // touch down
			lastTouchX = touchX = newX;
			lastTouchY = touchY = newY;
			// The anchor records where the drag began, and any running fling is cancelled.
			anchorX = x;
			anchorY = y;
			flinging = false;
			break;
		case 2: // touch up
			// dragging is left set, so until saveAnchor clears it, update keeps deriving direction
			// and speed from the anchor displacement during the fling.
			flinging = true;
			return false;
		case 3: // touch moved
			touchX = newX;
			touchY = newY;
			// The position moves opposite to the finger, so a finger moving right by 10 lowers x
			// by 10.
			x -= touchX - lastTouchX;
			y -= touchY - lastTouchY;
			lastTouchX = touchX;
			lastTouchY = touchY;
			flinging = false;
			dragging = true;
			clampBounds();

			// Returns false when the move leaves the position at the anchor, for example when it
			// is clamped at a bound.
			if (x == anchorX && y == anchorY)
				return false;
			break;
		default:
			return false;
		}

		return true;
	}

	// Moves the anchor to the current location
	public void saveAnchor()
	{
		anchorX = x;
		anchorY = y;
		dragging = false;
	}
}
