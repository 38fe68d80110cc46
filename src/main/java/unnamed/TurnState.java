/*
 * Tracks a timed special move for each of two fighter slots and draws fighters affected by one. A
 * slot holds -1 when idle or an id into slotTable; assign() and release() keep activeCount in
 * step, update() advances a slot by one tick on each call its input bit is set, and advance()
 * reports the move finished once the ticks reach the id's frame count. Each slot reads its rival
 * through 1 - slot: a rival in state 2 puts this slot on hold through beginHold() and
 * waitingFlags, and drawSlot() then draws this fighter with the rival's obstacle sprites. reset()
 * reloads bank 0's colour sets and clears the slots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TurnState {
    /**
     * -1 when idle, otherwise a slotTable id; 2 is the holding state the other methods test for.
     */
    private static int slotState[] = new int[2];
    /**
     * Ticks since assign(); delays are only set to 0 or -1 here and read through getDelay().
     */
    private static int[] slotTicks = new int[2];
    private static int[] slotDelays = new int[2];
    /**
     * Flipped by toggleArmed() and cleared by reset().
     */
    private static boolean[] armedFlags = new boolean[2];
    /**
     * Set by beginHold() while the rival is in state 2; cleared by reset() or when the rival's id
     * 2 move ends.
     */
    private static boolean[] waitingFlags = new boolean[2];
    // three ints per obstacle type from 4 on: player y shift, bar color, sprite y offset
    private static final int[] slotLayout;
    // three bytes per id: frame count, animation argument, input bit
    private static final byte[] slotTable;
    /**
     * Number of assign() calls not yet matched by release(); update() and drawSlot() act on moves
     * only when it is non-zero.
     */
    private static int activeCount;
    private static int[] bankColorSets;

    /**
     * Both checks look at the rival's slot, not the given one.
     */
    public static boolean isNotReady(final int slot) {
        return slotState[1 - slot] != 2;
    }

    public static boolean isIdle(final int slot) {
        return slotState[1 - slot] == -1;
    }

    /**
     * Returns false and puts this slot on hold when the rival is in state 2, playing animation 4
     * with the slot's frame index 3; otherwise returns true and changes nothing.
     */
    public static boolean beginHold(final int slot) {
        if (slotState[1 - slot] == 2) {
            DisplayUtil.playAnimation(slot, DisplayUtil.currentTime(), 4, DisplayUtil.frameIndexTable[slot][3], false, 0);
            waitingFlags[slot] = true;
            return false;
        }
        return true;
    }

    /**
     * Counts one tick; before the frame count it replays animation 3 with the id's animation
     * argument and returns false, and from the tick that reaches the count it returns true, e.g. a
     * 3-frame id gives false on ticks 1 and 2 and true on 3. The slot is not released here.
     */
    public static boolean advance(final int slot, final int id) {
        if (++slotTicks[slot] < frameCount(id)) {
            DisplayUtil.playAnimation(slot, DisplayUtil.currentTime(), 3, DisplayUtil.frameIndexTable[slot][20], false, slotTable[id * 3 + 1]);
            return false;
        }
        // Only id 2 has an ending effect: a rival it held goes to fighter state 7, 3 and stops
        // waiting.
        switch (id) {
            case 2: {
                if (waitingFlags[1 - slot]) {
                    waitingFlags[1 - slot] = false;
                    DisplayUtil.setFighterState(1 - slot, 7, 3);
                    break;
                }
                break;
            }
        }
        return true;
    }

    public static void update() {
        if (hasActive()) {
            for (int slot = 0; slot != 2; ++slot) {
                if (slotState[slot] != -1) {
                    // The id's third table byte names a bit in the slot's base flags; the move
                    // advances only on calls where that bit is set.
                    final boolean pressed = (DisplayUtil.getBaseFlagsOf(slot) & 1 << TurnState.slotTable[slotState[slot] * 3 + 2]) != 0x0;
                    if (pressed) {
                        advance(slot, slotState[slot]);
                    }
                    // While this fighter is in state 2 on obstacle type 3, the rival's delay is
                    // set to -1 on each call.
                    if (DisplayUtil.fighterState[slot] == 2) {
                        switch (DisplayUtil.getObstacleType(slot)) {
                            case 3: {
                                TurnState.slotDelays[1 - slot] = -1;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues bank 0's colour sets before clearing state: slot 0 of bankColorSets, the arena's set, is
     * rewritten each time while slot 1 keeps set 4, built in the static block.
     */
    public static void reset() {
        bankColorSets[0] = DisplayUtil.unitSlotOf(0, arenaColorSet());
        DisplayUtil.insertRun(0, bankColorSets, bankColorSets.length);
        // Ticks are left as they are; assign() zeroes them.
        for (int slot = 0; slot != 2; ++slot) {
            TurnState.slotState[slot] = -1;
            TurnState.slotDelays[slot] = 0;
            TurnState.waitingFlags[slot] = false;
            TurnState.armedFlags[slot] = false;
        }
        TurnState.activeCount = 0;
    }

    /**
     * Idle and holding slots never finish; otherwise true only while the tick count is one short
     * of the frame count, e.g. tick 2 of a 3-frame id.
     */
    public static boolean isFinished(final int slot) {
        switch (slotState[slot]) {
            case -1:
            case 2: {
                return false;
            }
            default: {
                return TurnState.slotTicks[slot] + 1 == frameCount(slotState[slot]);
            }
        }
    }

    /**
     * Returns 5 when the toggle turns the flag on and 6 when it turns it off.
     */
    public static int toggleArmed(final int slot) {
        armedFlags[slot] = !armedFlags[slot];
        if (armedFlags[slot]) {
            return 5;
        }
        return 6;
    }

    /**
     * Call only after an assign() on this slot, since it always decrements activeCount; it also
     * clears the rival's delay.
     */
    public static void release(final int slot) {
        TurnState.slotState[slot] = -1;
        TurnState.slotDelays[1 - slot] = 0;
        --TurnState.activeCount;
    }

    /**
     * Starts the id at tick 0; call it only on an idle slot, as each call adds one to activeCount.
     */
    public static void assign(final int slot, final int id) {
        slotState[slot] = id;
        ++TurnState.activeCount;
        TurnState.slotTicks[slot] = 0;
    }

    /**
     * Maps the arena (renderer mode 0..3) to its colour set 0,3,2,1, swapping 1 and 3; any other
     * mode gives -1.
     */
    private static int arenaColorSet() {
        switch (TrackRenderer.getArenaIndex()) {
            case 0: {
                return 0;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 1;
            }
            default: {
                return -1;
            }
        }
    }

    public static boolean hasActive() {
        return TurnState.activeCount != 0;
    }

    /**
     * A special may start only while neither slot runs one, because the two slots interlock: id 2
     * holds the rival until it finishes.
     */
    public static boolean canAct(final int slot, final int id) {
        return slotState[slot] == -1 && slotState[1 - slot] == -1;
    }

    // Bank 0 is drawn in the arena's colour set, or in set 4 while a special flashes (reset loads
    // both).
    public static void applyArenaColors() {
        DisplayUtil.applyLevel(0, arenaColorSet());
    }

    /**
     * Always returns 0.
     */
    public static int applyFlashColors() {
        DisplayUtil.applyLevel(0, 4);
        return 0;
    }

    /**
     * Fills a 46x12 ellipse centred on (x, y).
     */
    private static void drawShadow(final Graphics g, final int x, final int y, final int color) {
        g.setColor(color);
        g.fillArc(x - 23, y - 6, 46, 12, 0, 360);
    }

    private static int frameCount(final int id) {
        return TurnState.slotTable[id * 3 + 0];
    }

    public static int getDelay(final int slot) {
        return TurnState.slotDelays[slot];
    }

    /**
     * Turns the duration into a speed of 2*(radius - 1536 + 30)*1000/duration, so radius 1600 and
     * duration 200 give 188000/200 = 940; a duration of 0 or less gives 0, avoiding division by
     * zero.
     */
    public static int computeSpeed(final int distance) {
        final int duration = DisplayUtil.getDuration(distance, 3, DisplayUtil.currentTime());
        if (duration > 0) {
            return 2 * (DisplayUtil.radius - 1536 + 30) * 1000 / duration;
        }
        return 0;
    }

    /**
     * With no active move every fighter is drawn plainly; otherwise only a rival in state 2
     * changes the drawing, by its obstacle type.
     */
    public static void drawSlot(final int slot, final Graphics g, final int cx, final int cy, final int baseX, final int baseY) {
        if (!hasActive()) {
            DisplayUtil.drawPlayer(slot, g, DisplayUtil.mirroredSides[slot], 0, baseX, baseY);
            return;
        }
        switch (slotState[1 - slot]) {
            case 2: {
                final boolean mirrored = DisplayUtil.mirroredSides[slot];
                final int obstacleType = DisplayUtil.getObstacleType(1 - slot);
                switch (obstacleType) {
                    case 0: {
                        DisplayUtil.drawPlayer(slot, g, mirrored, 0, baseX, baseY);
                        break;
                    }
                    case 1: {
                        final int obstacle = 1245192;
                        // Anchors are measured from the sprite's left edge when mirrored and from
                        // its right edge otherwise, with the sprite flipped: a 40-wide sprite with
                        // anchor 11 uses 29.
                        int anchorX = 11;
                        int flipObs = 0;
                        if (!mirrored) {
                            anchorX = DisplayUtil.getImageWidth(obstacle) - anchorX;
                            flipObs = 1;
                        }
                        // The back copy, 14 right and 7 up, is drawn under the fighter and the
                        // front copy over it.
                        DisplayUtil.drawSprite(g, obstacle, flipObs, cx - anchorX + 14, cy - 7, 0);
                        DisplayUtil.drawPlayer(slot, g, mirrored, 0, baseX, baseY);
                        DisplayUtil.drawSprite(g, obstacle, flipObs, cx - anchorX, cy, 0);
                        break;
                    }
                    case 2: {
                        final int hazard = 1245191;
                        int anchorX = 29;
                        int flipHz = 0;
                        if (!mirrored) {
                            anchorX = DisplayUtil.getImageWidth(hazard) - anchorX;
                            flipHz = 1;
                        }
                        // The hazard is drawn only behind the fighter.
                        DisplayUtil.drawSprite(g, hazard, flipHz, cx - anchorX, cy - 24, 0);
                        DisplayUtil.drawPlayer(slot, g, mirrored, 0, baseX, baseY);
                        break;
                    }
                    case 3: {
                        drawShadow(g, cx, cy, 16762112);
                        final int pit = 1245189;
                        int anchorX = 27;
                        int flipPit = 0;
                        int flipDbl = 1;
                        if (!mirrored) {
                            anchorX = DisplayUtil.getImageWidth(pit) - anchorX;
                            flipPit = 1;
                            flipDbl = 0;
                        }
                        // Two copies of the pit sprite flipped opposite ways: the back one 8 right
                        // and 16 higher, the front one over the fighter.
                        DisplayUtil.drawSprite(g, pit, flipDbl, cx - anchorX + 8, cy - 52 - 16, 0);
                        DisplayUtil.drawPlayer(slot, g, mirrored, 0, baseX, baseY);
                        DisplayUtil.drawSprite(g, pit, flipPit, cx - anchorX, cy - 52, 0);
                        break;
                    }
                    default: {
                        // Obstacle types from 4 select a triple in slotLayout; type 4 uses
                        // entries 0..2 and type 7 uses 9..11, so types above 7 overrun the array.
                        final int layoutBase = (obstacleType - 4) * 3;
                        final int edgeColor = TurnState.slotLayout[layoutBase + 1];
                        drawShadow(g, cx, cy, edgeColor);
                        g.setColor(edgeColor);
                        // The bar runs from y 33 down to cy - 1: with cy 100, barH is 68 and the
                        // rectangle is 67 tall.
                        final int barH = cy - 32;
                        g.fillRect(cx - 23, 33, 46, barH - 1);
                        final int edgeImg = 1245193;
                        int edgeAnchorX = 17;
                        int flipEdge = 0;
                        if (!mirrored) {
                            edgeAnchorX = DisplayUtil.getImageWidth(edgeImg) - edgeAnchorX;
                            flipEdge = 1;
                        }
                        int bobSlot = 0;
                        int bobShift = 0;
                        // A held fighter gets the edge sprite clipped to the bar's column, with
                        // the clip saved and restored around it, and is drawn with bob slot 1,
                        // shifted down by the layout's first value.
                        if (TurnState.waitingFlags[slot]) {
                            GameCanvasScreen.pushClip(g);
                            GameCanvasScreen.setClip(g, cx - 23, 32, 46, barH);
                            DisplayUtil.drawSprite(g, edgeImg, flipEdge, cx - edgeAnchorX, cy - TurnState.slotLayout[layoutBase + 2], 32);
                            GameCanvasScreen.popClip(g);
                            bobShift = TurnState.slotLayout[layoutBase + 0];
                            bobSlot = 1;
                        }
                        DisplayUtil.drawPlayer(slot, g, mirrored, bobSlot, baseX, baseY + bobShift);
                        break;
                    }
                }
                break;
            }
            // Rival idle or running any id other than 2.
            default: {
                DisplayUtil.drawPlayer(slot, g, DisplayUtil.mirroredSides[slot], 0, baseX, baseY);
            }
        }
    }

    static {
        slotLayout = new int[] { 13, 16777083, 33, 14, 16777215, 73, 13, 16777083, 27, 14, 16777215, 49 };
        slotTable = new byte[] { 4, 3, 7, 1, 1, 3, 2, 4, 7, 2, 3, 7, 1, 0, 8 };
        bankColorSets = new int[] { -1, DisplayUtil.unitSlotOf(0, 4) };
    }
}
