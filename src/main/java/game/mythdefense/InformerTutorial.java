/*
 * Runs a step-by-step tutorial overlay, plus a sliding award banner and a timed text bubble. Game
 * code calls triggerStep or triggerStepAt with an event type, which picks a step index. That
 * step's record in STEP_DATA gives a localized text and pointer sprites placed around an anchor
 * stored in cursorPos. showStep lays out the panel, spawns and aims the pointers, marks the step
 * done and saves stepDone to a file. Taps reach advanceStep through onCommand and tryAdvance, and
 * advanceStep either chains to a follow-on step or ends the sequence. buildLabels must run first,
 * because it loads the sprites and builds the step index, and onUpdate and onDraw then animate and
 * draw whatever is active.
 */
package game.mythdefense;

import app.input.EventQueue;
import app.input.GameContext;
import game.engine.Codec;
import game.engine.GameState;
import game.engine.MathUtils;
import game.engine.SpriteManager;
import game.engine.SpritePool;
import game.engine.TextLabel;
import smpxg.mythdefense_free.R;

public class InformerTutorial extends SpriteManager {
    /**
     * Set by createInstance; a second call replaces the previous object.
     */
    public static InformerTutorial instance;

    // Each step: string id, panel x and y offsets, two further values, then
    // frame/x/y triples for the pointer sprites, terminated by 99999.
    private static final int[] STEP_DATA = new int[]
                {378, -200, -180, 0, -1, 0, 0, -12, 99999,
                379, -120, 30, 0, -1, 0, 0, 0, 99999,
                380, -120, 30, 0, -1, 0, 0, -40, 99999,
                381, -120, 30, 0, -1, 0, -44, 0, 99999,
                382, -120, 30, 0, -1, 0, 44, 0, 99999,
                383, 0, 0, 0, -1, 99999,
                384, -260, 0, 0, -1, 0, 0, 0, 99999,
                385, -60, -160, 0, -1, 0, 0, -6, 1, 128, -18, 0, 256, -6, 99999,
                386, 30, 30, 0, -1, 0, 0, 0, 99999,
                387, 0, 42, 0, -1, 0, 0, 0, 0, 70, 0, 0, 148, 0, 1, 220, 0, 99999,
                388, -50, -140, 0, -1, 1, 0, 0, 99999,
                389, -60, -140, 0, -1, 1, 174, 0, 99999,
                377, 0, 0, 0, -1, 99999,
                390, -60, 30, 0, -1, 0, 0, 0, 99999,
                391, -120, 50, 0, -1, 0, 0, 24, 99999,
                392, -120, 60, 0, -1, 0, 0, 48, 99999,
                393, -120, 48, 0, -1, 1, 0, 0, 99999,
                394, -60, 30, 0, -1, 0, 0, 0, 99999,
                395, -60, 30, 0, -1, 0, 0, 0, 99999,
                396, 30, 30, 0, -1, 1, 0, 0, 99999,
                397, 30, 60, 0, -1, 99999,
                396, 30, 30, 0, -1, 1, 0, 0, 99999};
    /**
     * True while the tutorial panel is up. layoutPanel sets it, and tryAdvance and advanceStep
     * clear it; onDraw draws the panel only while it holds.
     */
    private boolean running = false;
    /**
     * Counts down while the panel is up. Unforced taps are ignored until it reaches zero, and
     * while positive it makes the body text pulse.
     */
    private float idleTimer = 0;
    /**
     * Seconds left for the hint bubble; during the last second it is also the bubble's alpha.
     */
    private float hintTimer = 0;

    /**
     * Hides the bubble once time runs out, otherwise advances its sprite animation and fades it
     * linearly over the final second.
     */
    private void tickHint(float delta) {
        this.hintTimer -= delta;
        if (this.hintTimer <= 0.0F) {
            hintBubble.visible = false;
            return;
        } 
        int i = hintBubble.getSpriteId();
        // The label may have no sprite yet, in which case there is nothing to animate.
        if (i == -1) {
            return;
        }

        SpritePool.advance(i, delta);
        if (this.hintTimer < 1.0F) {
            SpritePool.alpha[i] = this.hintTimer;
        } 
    }

    /**
     * Returns false and shows nothing when the step is negative or already done. In that case
     * advanceStep runs from the current step instead, so a done step inside a chain is skipped
     * over.
     */
    private boolean showStep(int step) {
        if (step < 0 || this.stepDone[step] == 1) {
            advanceStep();
            return false;
        }

        this.currentStep = step;

        // Fills cursorPos with the screen anchor the panel and pointers are placed around. A value
        // of -1 in either coordinate later makes layoutPanel centre the panel on that axis, as
        // long as the step's offset is also zero.
        switch (step) {
            case 0: // '\0'
                HudLayer.instance.getAnchor(0, this.cursorPos);
                break;
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                HudLayer.instance.getAnchor(1, this.cursorPos);
                break;
            case 6: // '\006'
                GameScreen.instance.getAnchorPosition(2, this.cursorPos);
                break;
            case 7: // '\007'
                GameScreen.instance.getAnchorPosition(3, this.cursorPos);
                break;
            case 8: // '\b'
                GameScreen.instance.getAnchorPosition(12, this.cursorPos);
                break;
            case 9: // '\t'
                GameScreen.instance.getAnchorPosition(11, this.cursorPos);
                break;
            case 10: // '\n'
            case 11: // '\013'
                GameScreen.instance.getAnchorPosition(4, this.cursorPos);
                break;
            case 12: // '\f'
                // The x coordinate starts at the right edge, so layoutPanel pulls the panel back
                // to sit flush right. A y of -1 plus the zero offset of record 12 centres it
                // vertically.
                this.cursorPos[0] = GameState.surfaceWidth;
                this.cursorPos[1] = -1;
                break;
            case 13: // '\r'
                GameScreen.instance.getAnchorPosition(10, this.cursorPos);
                break;
            case 14: // '\016'
                HudLayer.instance.getAnchor(7, this.cursorPos);
                break;
            case 15: // '\017'
                HudLayer.instance.getAnchor(5, this.cursorPos);
                // This anchor comes in HUD coordinates and is converted to screen space in place.
                HudLayer.instance.mapToScreen(this.cursorPos[0], this.cursorPos[1], this.cursorPos);
                break;
            case 16: // '\020'
                HudLayer.instance.getAnchor(6, this.cursorPos);
                break;
            // Steps 17 and 18 keep cursorPos as it was. triggerStepAt sets it from a path node for
            // types 13 and 14 just before triggering them.
            case 17: // '\021'
            case 18: // '\022'
                break;
            case 19: // '\023'
                GameScreen.instance.getAnchorPosition(9, this.cursorPos);

                break;
            default:
                // Used by steps 5, 20 and 21. Step 5's offsets are 0, 0, which gives -1, -1, so
                // its panel is centred on both axes.
                this.cursorPos[0] = -1;
                this.cursorPos[1] = -1;
                break;
        }
        // Pointers are spawned before the panel is laid out, and from the same cursorPos, so both
        // share one anchor.
        spawnSprites(this.stepStart[step]);
        float panelX = GameState.scale * STEP_DATA[this.stepStart[step] + 1] + this.cursorPos[0];
        float panelY = GameState.scale * STEP_DATA[this.stepStart[step] + 2] + this.cursorPos[1];

        // Field 0 of the record is the string id; the title is left empty.
        this.setLabels("", Localization.getString(STEP_DATA[this.stepStart[step] + 0]));
        this.layoutPanel(panelX, panelY, 0, 0);

        // Must come after layoutPanel, which sets 1.3; 0.8 is the delay that actually applies
        // before a tap can dismiss the step.
        this.idleTimer = 0.8F;

        this.stepDone[step] = 1;

        // Centre of the panel sprite after layout, which the pointers are turned to face.
        float x = SpritePool.posX[this.spriteIds[1]] + (SpritePool.width[this.spriteIds[1]] / 2);
        float y = SpritePool.posY[this.spriteIds[1]] + (SpritePool.height[this.spriteIds[1]] / 2);

        if (this.spawned != null) {
            int i = 0;

            while (i < this.spawned.length) {
                float rx = SpritePool.posX[this.spawned[i]] - x;
                float ry = SpritePool.posY[this.spawned[i]] - y;

                // The angle from the panel centre to each pointer, plus 90, aims the pointer's
                // artwork at the panel.
                SpritePool.rotation[this.spawned[i]] = MathUtils.angle(rx, ry) + 90;
                SpritePool.notifyChanged(this.spawned[i]);

                i++;
            }
        }

        // Progress is written every time a step is shown, so a step counts as seen even if it is
        // never dismissed.
        this.saveProgress();
        return true;
    }

    public static void createInstance() {
        instance = new InformerTutorial();
    }

    /**
     * The award panel (sprite 10) and its two strips (11 and 12) are drawn first, then the text on
     * top of them.
     */
    private void drawAward() {
        for (int j = 10; j <= 12; ++j) {
            int i = this.spriteIds[j];

            SpritePool.draw(i);
        }

        this.awardLabel.show();
    }

    /**
     * Removes the current pointers and closes the panel, then decides what follows. Steps 2 and 3
     * lead to the next step, and 8 to 10 chain up to 11. Step 15 leads to 16, and every other step
     * ends the sequence by setting currentStep to -1. Returns false only when leaving step 2 or 3.
     */
    private boolean advanceStep() {
        this.releaseSpawned();
        boolean success = true;
        running = false;

        switch (this.currentStep) {
            case 2: // '\002'
            case 3: // '\003'
                // showStep sets currentStep itself. If the next step is already done, it calls
                // back in here and moves on again.
                this.showStep(++this.currentStep);
                success = false;
                break;
            case 15: // '\017'
                this.showStep(this.currentStep = 16);
                break;
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
                this.showStep(++this.currentStep);
                break;
            default:
                this.currentStep = -1;
                break;
        }

        return success;
    }

    /**
     * Releases each pointer sprite back to the pool and drops the array, so onDraw and onUpdate
     * stop touching them. Safe to call when there are no pointers.
     */
    private void releaseSpawned() {
        if (this.spawned == null) {
            return;
        }

        int i = 0;

        while (i < this.spawned.length) {
            SpritePool.release(this.spawned[i]);
            this.spawned[i] = -1;
            ++i;
        }

        this.spawned = null;
    }

    /**
     * Records where each step starts in STEP_DATA: each 99999 except the final one opens the next
     * record. For example, the first terminator sits at index 8, so stepStart[1] is 9.
     */
    private void initSteps() {
        this.stepStart[0] = 0;
        int c = 0;

        for (int k = 0; k < STEP_DATA.length; k++) {
            if (STEP_DATA[k] == 99999 && k != STEP_DATA.length - 1) {
                this.stepStart[++c] = k + 1;
            }
        }

        this.currentStep = -1;
        this.loadProgress();
    }

    /**
     * Clears every flag first. If the file can't be opened, all steps stay pending and finished
     * keeps its previous value.
     */
    private void loadProgress() {
        for (int i = 0; i < this.stepDone.length; i++) {
            this.stepDone[i] = 0;
        }

        int i = GameContext.open("infht.dat", 16);

        if (i == -1) {
            return;
        }

        GameContext.read(i, this.stepDone);
        GameContext.close(i);
        this.finished = true;

        for (int j = 0; j < this.stepDone.length; ++j) {
            // finished becomes true only when all 22 loaded flags are 1.
            this.finished &= this.stepDone[j] == 1;
        }
    }

    /**
     * Writes the whole stepDone array; a failed open skips saving without any error.
     */
    private void saveProgress() {
        int i = GameContext.open("infht.dat", 17);

        if (i == -1) {
            return;
        }

        GameContext.write(i, this.stepDone, 0, this.stepDone.length);
        GameContext.flush(i);
        GameContext.close(i);
    }

    /**
     * Order matters: the tree load must come before the wrap width and initSteps. The wrap width
     * reads sprite 10's size, and the steps rely on the loaded sprites. A load failure is only
     * printed, and setup continues.
     */
    public void buildLabels(String titleFont, String bodyFont) {
        this.titleLabel.setFont(titleFont, null);
        this.titleLabel.setTextAttributes(GameState.scale * 30, -256, 1);
        this.titleLabel.setShadowAndGradient(1610612736, (int) (3 * GameState.scale), 1.0f, new int[]{-4064, -1}, new float[]{0.0f, 1.0f});
        this.bodyLabel.setFont(bodyFont, null);
        this.bodyLabel.setTextAttributes(GameState.scale * 21, -1, 1);
        this.bodyLabel.setShadowAndGradient(1610612736, (int) (3 * GameState.scale), 1.0f, null, null);

        this.hintBubble.setFont(bodyFont, null);
        this.hintBubble.setTextAttributes(GameState.scale * 24, -256, 1);
        this.hintBubble.setShadowAndGradient(1610612736, (int) (3 * GameState.scale), 1.0f, null, null);

        this.awardLabel.setFont(titleFont, null);
        this.awardLabel.setTextAttributes(GameState.scale * 30, -256, 1);

        this.awardLabel.setShadowAndGradient(1610612736, (int) (3 * GameState.scale), 1.0f, new int[]{-4064, -1}, new float[]{0.0f, 1.0f});
        try {
            this.load("xml/levels/informer.tree");
        } catch (Exception e) {
            e.printStackTrace();
        }


        this.awardLabel.setWrapWidth((int) (SpritePool.width[this.spriteIds[10]] * 0.9f));
        this.initSteps();
    }

    public void setLabels(String title, String body) {
        this.titleLabel.setText(title);
        this.bodyLabel.setText(body);
    }

    /**
     * Only changes the in-memory flag; it reaches the file on the next save.
     */
    public void markPending(int i) {
        this.stepDone[i] = 0;
    }

    @Override
    public void onDraw() {
        int i;

        // Draws, in order: the panel background (sprite 1), the four edges (2 to 5), the four
        // corners (6 to 9), and then the text.
        if (this.running) {
            i = this.spriteIds[1];
            SpritePool.draw(i);

            int k;
            for (k = 0; k < 4; ++k) {
                int j = this.spriteIds[k + 2];

                SpritePool.draw(j);
            }

            for (k = 0; k < 4; ++k) {
                i = this.spriteIds[k + 6];
                SpritePool.draw(i);
            }

            this.titleLabel.show();
            this.bodyLabel.show();
        }

        if (this.awardTimer > 0.0F) {
            this.drawAward();
        }

        if (this.hintTimer > 0.0F) {
            this.hintBubble.show();
        }

        if (this.spawned != null) {
            for (int k1 = 0; k1 < this.spawned.length; ++k1) {
                SpritePool.draw(this.spawned[k1]);
            }
        }
    }

    /**
     * Only hides the bubble; hintTimer keeps running, and tickHint keeps hiding it until it
     * expires.
     */
    public void hideHint() {
        this.hintBubble.visible = false;
    }

    public void finish() {
        this.finished = true;
    }

    /**
     * Skips tutorial parts based on the current slot's stats: over 30 in stats[11] ends the whole
     * tutorial. Over 8 marks steps 0 to 3 done, and more than 3 in totalRemaining marks steps 8 to
     * 11 done. None of this is saved here.
     */
    public void checkProgress() {
        int[] counts = GameManager.menu.currentSlot().stats;

        if (counts[11] > 30) {
            this.finish();
            return;
        }

        if (counts[11] > 8) {
            this.stepDone[3] = 1;
            this.stepDone[2] = 1;
            this.stepDone[1] = 1;
            this.stepDone[0] = 1;
        }

        if (SlotPanel.instance.totalRemaining > 3) {
            this.stepDone[11] = 1;
            this.stepDone[10] = 1;
            this.stepDone[9] = 1;
            this.stepDone[8] = 1;
        }
    }

    /**
     * onCommand only reacts to taps while this is true.
     */
    public boolean isBusy() {
        return this.running || this.awardTimer > 0.0F;
    }

    public boolean isRunning() {
        return this.running;
    }

    TextLabel titleLabel = new TextLabel();
    TextLabel bodyLabel = new TextLabel();
    TextLabel hintBubble = new TextLabel();
    TextLabel awardLabel = new TextLabel();

    private float awardTimer;
    /**
     * Index in STEP_DATA where each step's record begins; filled by initSteps.
     */
    private int[] stepStart = new int[22];
    /**
     * 1 once a step has been shown, 0 while pending; saved as raw bytes.
     */
    private byte[] stepDone = new byte[22];
    /**
     * Pool ids of the current step's pointer sprites, or null when there are none.
     */
    private int[] spawned = null;
    /**
     * -1 when no step is active.
     */
    private int currentStep = -1;

    /**
     * Phase for the pointers' vertical bob; it grows by 12 per second.
     */
    private float waveTime;

    private float[] cursorPos = new float[2];

    /**
     * When true, triggerStep and triggerStepAt do nothing.
     */
    private boolean finished;

    /**
     * Shows whatever text the labels already hold, in a panel sized to fit and centred on screen.
     */
    public void showIdle() {
        this.layoutPanel(-1.0F, -1.0F, 0.0F, 0.0F);
    }

    /**
     * Picks one of 15 consecutive strings from id 360, offset by Codec.randomInt(15). It shows the
     * text centred, 112 scaled units above the bottom, in style 2 for 1.1 seconds. Style 2 sets no
     * animation, so after the first 0.1 second the bubble just fades.
     */
    public void showIntro() {
        showBubble(
                Localization.getString(Codec.randomInt(15) + 360),
                GameState.surfaceWidth / 2,
                GameState.surfaceHeight - GameState.scale * 112,
                2, 1.1f);
    }

    /**
     * Closes the panel when forced or once idleTimer has run out, and advances if a step is
     * active. Returns false when the tap came too early, or when the step left was 2 or 3.
     */
    public boolean tryAdvance(boolean force) {
        boolean result = true;

        if (force || this.idleTimer <= 0.0F) {
            this.running = false;

            if (this.currentStep != -1) {
                result = this.advanceStep();
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Maps an event type to a step index and shows it. Types 9, 8, 7, 10 and 16 go to steps 7, 12,
     * 8, 13 and 19. Steps 9 to 11 and 16 are reached only through advanceStep chains.
     */
    public void triggerStep(int type) {
        if (this.finished) return;

        int value = -1;   // default = ignore

        switch (type) {

            case 3:
                value = 1;
                // Step 0 is marked done without being shown, so a later type 6 event won't bring
                // it back.
                this.stepDone[0] = 1;
                break;

            case 2:
                // Shows the first pending step among 2, 3 and 4. When all three are done, value
                // stays -1 and nothing is shown.
                for (int p = 2; p <= 4; p++) {
                    if (this.stepDone[p] == 0) { value = p; break; }
                }
                break;

            case 11:
                value = 5;
                break;

            case 12:
                value = 15;
                break;

            case 13:
                value = 17;
                break;

            case 14:
                value = 18;
                break;

            case 15:
                value = 14;
                break;

            case 9:  value = 7; break;
            case 8:  value = 12; break;
            case 7:  value = 8; break;
            case 10: value = 13; break;
            case 16: value = 19; break;
            case 5:
                // Step 6 is offered only after step 5 has been shown, and only on level 1.
                if (this.stepDone[5] == 1 &&
                    WaveSpawner.instance.state.level == 1) {
                    value = 6;
                } else {
                    value = -1;
                }
                break;
            case 6:  value = 0; break;
            default: value = -1;
        }

        if (value == -1) return;

        this.showStep(value);
    }

    /**
     * A record's pointer triples start 5 values after its start, and their count is the number of
     * values before 99999 divided by 3. For example, record 9 holds 12 values, which gives 4
     * pointers. Each pointer is a copy of sprite 0, with its frame and scaled x/y offsets from
     * cursorPos. Old pointers are always released first, even when the new step has none.
     */
    private void spawnSprites(int start) {
        int i = start + 5;
        int count = 0;

        while (STEP_DATA[i++] != 99999) {
            ++count;
        }

        count /= 3;

        this.releaseSpawned();

        if (count == 0) {
            return;
        }

        this.spawned = new int[count];

        for (int c = 0; c < count; ++c) {
            this.spawned[c] = SpritePool.copy(this.spriteIds[0]);
            SpritePool.setFrame(this.spawned[c], STEP_DATA[5 + (3 * c) + start + 0]);
            SpritePool.posX[this.spawned[c]] = GameState.scale * STEP_DATA[5 + (3 * c) + start + 1] + this.cursorPos[0];
            SpritePool.posY[this.spawned[c]] = GameState.scale * STEP_DATA[5 + (3 * c) + start + 2] + this.cursorPos[1];
        }
    }

    /**
     * Starts the award banner: it places sprite 10 flush right, leaving a margin of 10% of its
     * width. For example, a surface 800 wide and a panel 200 wide give x = 580. The strips sit 1
     * scaled unit above the top and below the bottom, and the text is string 182 + 2 × reward, so
     * reward 3 gives 188. The banner lasts 2 seconds, and animateAward(0) applies its first frame.
     */
    public void show(int reward) {
        int panel = this.spriteIds[10];

        SpritePool.posX[panel] = Math.round(GameState.surfaceWidth - (SpritePool.width[panel] * 1.1F));
        SpritePool.posY[this.spriteIds[11]] = SpritePool.posY[panel] - (GameState.scale * 1);
        SpritePool.posY[this.spriteIds[12]] = SpritePool.posY[panel] + (SpritePool.height[panel] - SpritePool.height[this.spriteIds[12]]) + (GameState.scale * 1);
        this.awardLabel.setText(Localization.getString(182 + (reward * 2)));

        this.awardLabel.getSpriteId();

        this.awardLabel.setPosition(SpritePool.posX[panel] + (SpritePool.width[panel] / 2), Math.round(SpritePool.posY[panel] + (GameState.scale * 42)));
        this.awardLabel.show();
        SoundThrottle.instance.playSound(R.raw.seff_award);
        this.awardTimer = 2.0F;
        this.animateAward(0.0F);
    }

    private static final float BUBBLE_TTL = 3.5f;

    /**
     * Bubbles shown through this method and showText last 3.5 seconds.
     */
    public void showLocalized(int strId, float x, float y, int style) {
        showBubble(Localization.getString(strId), x, y, style, BUBBLE_TTL);
    }

    public void showText(String text, float x, float y, int style) {
        showBubble(text, x, y, style, BUBBLE_TTL);
    }

    /**
     * Style 1 and style 2 each pick their own text and shadow colours; any other style uses the
     * default pair. Alpha is reset to 1 because tickHint may have faded an earlier bubble. If the
     * label has no sprite, the method returns before setting hintTimer, so the bubble lives only
     * as long as any time left from before.
     */
    public void showBubble(String text, float x, float y, int style, float ttl) {
        int textColor, shadowColor;
        switch (style) {
            case 1:  textColor = -4048; shadowColor = -1873797120; break;
            case 2:  textColor = -208;  shadowColor = -1879048192; break;
            default: textColor = -1;    shadowColor = -1879048192; break;
        }

        hintBubble.visible = true;
        hintBubble.setPosition(x, y);
        hintBubble.setTextColor(textColor);
        hintBubble.setShadowAndGradient(shadowColor, (int)(4 * GameState.scale), 1.0f, null, null);
        hintBubble.setText(text);
        int sid = hintBubble.getSpriteId();

        if (sid == -1) return;

        SpritePool.alpha[sid] = 1.0F;

        if (style != 2) {
            SpritePool.setAnimation(sid, 1, 0.0f, 0, 0.0f, 0.0f, 0.0f, 0.0f, false);
            SpritePool.setAnimation(sid, 1, 0.5f, 5, 1.0f, 1.0f, 0.0f, 0.0f, false);
        }

        hintTimer = ttl;
    }

    /**
     * r runs from 0 to 1 over the 2 seconds, and t = 2r − 1 runs from -1 to 1. Alpha is 1.3 × (1 −
     * t⁴), capped at 1, so it is 0 at both ends and fully opaque while |t| ≤ about 0.69. The top
     * strip slides from the panel's left edge to its right edge while the bottom strip slides the
     * other way. Once the timer reaches 0, later calls return immediately.
     */
    private void animateAward(float delta) {
        if (this.awardTimer <= 0.0F) {
            return;
        }

        this.awardTimer -= delta;

        if (this.awardTimer < 0.0F) {
            this.awardTimer = 0.0F;
        }

        float r = 1.0F - (this.awardTimer / 2);
        float alpha = (1.3F * (1.0F - (((((2 * r) - 1) * ((2 * r) - 1)) * ((2 * r) - 1)) * ((2 * r) - 1))));
        float br = 1.5F * (1.0F - ((((((2 * r) - 1) * ((2 * r) - 1)) * ((2 * r) - 1)) * ((2 * r) - 1)) * 16));

        if (alpha > 1.0F) {
            alpha = 1.0F;
        }

        if (br > 1.0F) {
            br = 1.0F;
        }

        int panelId = this.spriteIds[10];
        int topId = this.spriteIds[11];
        int bottomId = this.spriteIds[12];

        SpritePool.alpha[panelId] = alpha;
        if (this.awardLabel.getSpriteId() != -1) {
            SpritePool.alpha[this.awardLabel.getSpriteId()] = alpha;
        }
        SpritePool.alpha[topId] = SpritePool.alpha[bottomId] = alpha;
        SpritePool.posX[topId] = SpritePool.posX[panelId] + ((SpritePool.width[panelId] - SpritePool.width[topId]) * r);
        SpritePool.posX[bottomId] = SpritePool.posX[panelId] + ((SpritePool.width[panelId] - SpritePool.width[bottomId]) * (1 - r));
        SpritePool.notifyChanged(panelId);
        SpritePool.notifyChanged(topId);
        SpritePool.notifyChanged(bottomId);

    }

    /**
     * w and h are in unscaled units, and 0 means fit to the labels. Fitting takes the widest label
     * plus 24, and the title height + 12, the body height + 12, and 18 more, all scaled. The panel
     * is clamped to the right and bottom edges first, then to the left and top. Showing the panel
     * clears any award banner and sets running.
     */
    public void layoutPanel(float x, float y, float w, float h) {
        int title = this.titleLabel.getSpriteId();
        int body = this.bodyLabel.getSpriteId();

        this.running = true;
        this.awardTimer = 0.0F;
        this.idleTimer = 1.3F;
        w = Math.round(w * GameState.scale);
        h = Math.round(h * GameState.scale);

        float fitWidth = 0.0f;
        float fitHeight = 0.0f;

        if (title != -1) {
            fitWidth = SpritePool.width[title];
            fitHeight = SpritePool.height[title] + (12 * GameState.scale);
        }

        if (body != -1) {
            fitWidth = Math.max(fitWidth, SpritePool.width[body]);
            fitHeight += SpritePool.height[body] + (12 * GameState.scale);
        }

        fitWidth += 24 * GameState.scale;
        fitHeight += 18 * GameState.scale;

        if (w == 0.0F) {
            w = fitWidth;
        }

        if (h == 0.0F) {
            h = fitHeight;
        }

        if (x + w > GameState.surfaceWidth) {
            x = GameState.surfaceWidth - w;
        }

        if (y + h > GameState.surfaceHeight) {
            y = GameState.surfaceHeight - h;
        }

        // The left and top edges hold the panel too; -1 is left for the centring below.
        if (x < 0.0F && x != -1.0F) {
            x = 0.0F;
        }

        if (y < 0.0F && y != -1.0F) {
            y = 0.0F;
        }

        int panel = this.spriteIds[1];

        SpritePool.alpha[panel] = 0.94F;
        SpritePool.width[panel] = w;
        SpritePool.height[panel] = h;

        // Centring happens after the size is known, which is why -1 was kept out of the clamps
        // above.
        if (x == -1.0F) {
            x = Math.round((GameState.surfaceWidth - w) / 2);
        }

        if (y == -1.0F) {
            y = Math.round((GameState.surfaceHeight - h) / 2);
        }

        SpritePool.posX[panel] = x;
        SpritePool.posY[panel] = y;

        SpritePool.notifyChanged(panel);

        int centerX = (int) (x + (w / 2));
        float titleY;

        if (title != -1) {
            SpritePool.alpha[title] = 1.0F;
            // A label's position is the top of its text, so the title starts 12 units below the
            // panel top and the body 12 units below the title.
            titleY = Math.round(y + (12 * GameState.scale));
            this.titleLabel.setPosition(centerX, titleY);
        } else {
            titleY = y;
        }

        if (body != -1) {
            SpritePool.alpha[body] = 1.0F;
            float bodyY = titleY + Math.round((title != -1 ? SpritePool.height[title] : 0) + (12 * GameState.scale));
            this.bodyLabel.setPosition(centerX, bodyY);
        }

        // Edges 3 and 4 are turned upright, so their width is the panel height; edges 2 and 5 span
        // the panel width.
        SpritePool.rotation[this.spriteIds[3]] = 90.0F;
        SpritePool.rotation[this.spriteIds[4]] = -90.0F;
        SpritePool.width[this.spriteIds[5]] = SpritePool.width[this.spriteIds[2]] = w;
        SpritePool.width[this.spriteIds[3]] = SpritePool.width[this.spriteIds[4]] = h;

        // i % 2 and i / 2 give the corners (x, y), (x + w, y), (x, y + h) and (x + w, y + h). Edge
        // sprite i + 2 and corner sprite i + 6 share each corner.
        for (int i = 0; i < 4; i++) {
            SpritePool.posX[this.spriteIds[2 + i]] = SpritePool.posX[this.spriteIds[6 + i]] = (i % 2) * w + x;
            SpritePool.posY[this.spriteIds[2 + i]] = SpritePool.posY[this.spriteIds[6 + i]] = (i / 2) * h + y;
            SpritePool.notifyChanged(this.spriteIds[2 + i]);
            SpritePool.notifyChanged(this.spriteIds[6 + i]);
        }
    }

    /**
     * Only events of type 1 act, and only while the panel or award is up; the method returns false
     * in every case.
     */
    @Override
    public boolean onCommand(EventQueue.Event event) {
        if (event.type == 1 && this.isBusy()) {
            this.tryAdvance(false);
        }

        return false;
    }

    @Override
    public void onUpdate(float delta) {
        if (this.running) {
            this.idleTimer -= delta;

            int i = this.bodyLabel.getSpriteId();

            if (i != -1) {

                if (this.idleTimer > 0.0F) {
                    // Pulses the body text's alpha between 0.6 and 1.0 until the tap delay ends,
                    // then holds it at 1.
                    SpritePool.alpha[i] = (float) Math.cos(this.idleTimer * 50.0D) * 0.2F + 0.8F;
                } else {
                    SpritePool.alpha[i] = 1.0F;
                }
            }
        }

        this.animateAward(delta);
        tickHint(delta);

        if (this.spawned != null) {
            this.waveTime += 12.0F * delta;

            for (int i1 = 0; i1 < this.spawned.length; ++i1) {
                // Each pointer's height swings by ±10% around its normal size.
                SpritePool.scaleY[this.spawned[i1]] = 1.0F + (0.1F * MathUtils.sine(this.waveTime));
                SpritePool.advance(this.spawned[i1], delta);
                SpritePool.notifyChanged(this.spawned[i1]);
            }
        }
    }

    /**
     * Sets cursorPos from a map object before triggering. It uses unit index for type 3 and
     * monster index for types 13 and 14, converting map to screen with zoom plus camera offset.
     * Other types keep the old cursorPos. When finished is set, cursorPos isn't touched either.
     */
    public void triggerStepAt(int type, int index) {
        if (this.finished) {
            return;
        }

        switch (type) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            default:
                break;
            case 3: // '\003'
                this.cursorPos[0] = UnitManager.instance.centerX[index] * LevelMap.zoom + LevelMap.cameraX;
                this.cursorPos[1] = UnitManager.instance.centerY[index] * LevelMap.zoom + LevelMap.cameraY;
                break;
            case 13: // '\r'
            case 14: // '\016'
                this.cursorPos[0] = MonsterManager.instance.posX[index] * LevelMap.zoom + LevelMap.cameraX;
                this.cursorPos[1] = MonsterManager.instance.posY[index] * LevelMap.zoom + LevelMap.cameraY;
                break;
        }

        this.triggerStep(type);
    }

    @Override
    public void onLoaded() {
    }

    /**
     * Sets 16 of the 22 flags (steps 0 to 14 and 20) to state and writes the array to the progress
     * file; steps 15 to 19 and 21 keep their values.
     */
    public void setAllSteps(byte state) {
        this.stepDone[12] = state;
        this.stepDone[8] = state;
        this.stepDone[9] = state;
        this.stepDone[10] = state;
        this.stepDone[11] = state;
        this.stepDone[13] = state;
        this.stepDone[1] = state;
        this.stepDone[2] = state;
        this.stepDone[3] = state;
        this.stepDone[4] = state;
        this.stepDone[0] = state;
        this.stepDone[6] = state;
        this.stepDone[7] = state;
        this.stepDone[14] = state;
        this.stepDone[5] = state;
        this.stepDone[20] = state;

        int fd = GameContext.open("infht.dat", 17);

        if (fd == -1) {
            return;
        }

        GameContext.write(fd, this.stepDone, 0, this.stepDone.length);
        GameContext.close(fd);
    }
}
