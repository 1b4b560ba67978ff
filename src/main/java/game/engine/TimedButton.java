/*
 * Sprite-backed button with a short press animation. A touch or press() switches the pooled sprite
 * to frame 1 (frame 0 for a single-frame sprite) and starts a 0.3-second cooldown; tick counts it
 * down, returns to frame 0 and raises ready. Callers poll consumeReady, which reports each
 * finished press once, so a press takes effect only after its animation.
 */
package game.engine;

public class TimedButton extends HitArea {
    private int index = -1;
    private boolean pressed = false;
    private float cooldown = 0f;
    public boolean ready = false;

    public TimedButton(int index) { this.index = index; }

    /**
     * Only event type 1 inside the bounds starts a press and returns true; touches during the
     * cooldown are ignored.
     */
    @Override
    public boolean onTouch(app.input.EventQueue.Event event) {
        if (!visible) return false;
        boolean hit = super.onTouch(event) || event.type == 2;
        if (!hit) return false;
        if (event.type == 1 && !pressed) {
            pressed = true;
            cooldown = 0.3f;
            if (SpritePool.getFrameCount(index) > 1) SpritePool.setFrame(index, 1);
            else SpritePool.setFrame(index, 0);
            return true;
        }
        return false;
    }

    @Override
    public void draw() {
        if (!visible) return;
        // Multi-frame sprites are always drawn, while a single-frame sprite shows only while
        // pressed.
        if (SpritePool.getFrameCount(index) > 1) SpritePool.draw(index);
        else {
            if (pressed) SpritePool.draw(index);
        }
    }

    public void press() {
        if (!pressed) {
            pressed = true;
            cooldown = 0.3f;
            if (SpritePool.getFrameCount(index) > 1) SpritePool.setFrame(index, 1);
            else SpritePool.setFrame(index, 0);
        }
    }

    /**
     * The sprite animates on every tick. The cooldown ends on the first tick that takes it to zero
     * or below, about 18 ticks of 1/60 s after the press.
     */
    public void tick(float dt) {
        SpritePool.advance(index, dt);
        if (cooldown != 0) {
            cooldown -= dt;
            if (cooldown <= 0) {
                cooldown = 0;
                pressed = false;
                SpritePool.setFrame(index, 0);
                ready = true;
            }
        }
    }

    public float getX() { return SpritePool.posX[index]; }
    public float getY() { return SpritePool.posY[index]; }
    public float getWidth() { return SpritePool.getWidth(index); }
    public float getHeight() { return SpritePool.getHeight(index); }
    public float getOffsetX() { return SpritePool.pivotX[index]; }
    public float getOffsetY() { return SpritePool.pivotY[index]; }
    public int getIndex() { return index; }

    @Override
    public void destroy() {
        SpritePool.release(index);
    }

    /**
     * Clears ready as it reports it, so each press is seen once even when polled every frame.
     */
    public boolean consumeReady() {
        if (ready) { ready = false; return true; }
        return false;
    }
}
