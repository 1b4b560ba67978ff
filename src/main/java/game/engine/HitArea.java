/*
 * Base for touch targets whose geometry comes from subclasses. On each event, onTouch rebuilds a
 * pixel rectangle from position minus offset and from size, and reports whether an event of type 1
 * or 2 falls inside it. A disabled target never reports a hit.
 */
package game.engine;

import android.graphics.Rect;

public abstract class HitArea {
    protected boolean enabled = true;
    public boolean visible = true;

    private Rect bounds = new Rect();

    public boolean onTouch(app.input.EventQueue.Event event) {
        if (!enabled) return false;
        if (event.type == 1 || event.type == 2) {
            // The rectangle is rebuilt on every event so a target that moved is tested where it is
            // now; e.g. x 100, offset 20 and width 50 span 80 to 130, with the right edge excluded
            // by Rect.contains.
            bounds.left = (int) getX() - (int) getOffsetX();
            bounds.top = (int) getY() - (int) getOffsetY();
            bounds.right = bounds.left + (int) getWidth();
            bounds.bottom = bounds.top + (int) getHeight();
            return bounds.contains(event.x, event.y);
        }
        return false;
    }

    public abstract void draw();
    public abstract void destroy();
    public abstract float getX();
    public abstract float getY();
    public abstract float getWidth();
    public abstract float getHeight();
    public abstract float getOffsetX();
    public abstract float getOffsetY();
    public abstract int getIndex();
}
