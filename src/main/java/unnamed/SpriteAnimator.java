/*
 * Animates up to 20 sprites held in parallel per-slot arrays, each driven by one row of
 * frameTable. startSprite or createSprite sets up a slot, and tickAnimations advances active slots
 * once their interval has passed. drawSprite or drawOwned then draws the current frame from a
 * horizontal strip. Owner numbers group slots so that stopOwned and drawOwned act on every sprite
 * created for one owner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteAnimator
{
    /**
     * Row layout: 0 is the draw mode (only 0 is drawn), 1 the end behaviour, 2 the timer passed to
     * elapsedOf, 3 the interval between frames, 4 and 5 the frame width and height, 6 the frame
     * count, and 7 the image passed to drawScaled. animationTimer is read once, when the class
     * initialises.
     */
    private static final int[][] frameTable = {
            {0,
                    0,
                    DisplayUtil.animationTimer,
                    100,
                    36,
                    34,
                    5,
                    0x120000},
            {0,
                    0,
                    DisplayUtil.animationTimer,
                    100,
                    28,
                    37,
                    3,
                    0x110002},
            {0,
                    0,
                    DisplayUtil.animationTimer,
                    100,
                    21,
                    25,
                    3,
                    0x110000},
            {0,
                    1,
                    DisplayUtil.animationTimer,
                    100,
                    34,
                    5,
                    3,
                    0x120003},
            {0,
                    1,
                    0,
                    100,
                    16,
                    16,
                    6,
                    0x190004},
            {0,
                    0,
                    DisplayUtil.animationTimer,
                    100,
                    3,
                    87,
                    4,
                    0x180003},
            {0,
                    0,
                    DisplayUtil.animationTimer,
                    200,
                    3,
                    3,
                    9,
                    0x140002},
            {0,
                    0,
                    DisplayUtil.animationTimer,
                    100,
                    23,
                    18,
                    3,
                    0x160001},
            {0,
                    0,
                    DisplayUtil.animationTimer,
                    100,
                    24,
                    21,
                    3,
                    0x110001}};
    /**
     * Indexed by slot 0 to 19; a spriteOwner of -1 marks a slot with no owner.
     */
    private static byte[] activeFlags = new byte[20];
    private static byte[] spriteType = new byte[20];
    private static byte[] spriteOwner = new byte[20];
    private static short[] posX = new short[20];
    private static short[] posY = new short[20];
    /**
     * Time of the last frame change, in elapsedOf units of the sprite's timer.
     */
    private static int[] lastTick = new int[20];
    private static byte[] frameCounters = new byte[20];


    public static int getFrameHeight(int type)
    {
        return frameTable[type][5];
    }

    public static int getFrameCount(int type)
    {
        return frameTable[type][6];
    }

    public static int getFrameWidth(int type)
    {
        return frameTable[type][4];
    }

    public static void setFrame(int spriteId, int frame)
    {
        frameCounters[spriteId] = (byte) frame;
    }

    public static void startSprite(int spriteId, int type)
    {
        // Position and owner are reset here, so createSprite sets its own values only after
        // calling this.
        spriteType[spriteId] = (byte) type;
        activeFlags[spriteId] = 1;
        setPosition(spriteId, 0, 0);
        spriteOwner[spriteId] = -1;
        frameCounters[spriteId] = 0;
        lastTick[spriteId] = DisplayUtil.elapsedOf(frameTable[type][2]);
    }

    public static void stopSprite(int spriteId)
    {
        activeFlags[spriteId] = 0;
        spriteOwner[spriteId] = -1;
    }

    public static void tickAnimations()
    {
        for (int i = 0; i < 20; i++)
        {
            if (activeFlags[i] != 0)
            {
                int[] row = frameTable[spriteType[i]];
                int tick = DisplayUtil.elapsedOf(row[2]);
                // Advances at most one frame per call: with interval 100, lastTick 1000 and tick
                // 1250, the frame moves once and lastTick becomes 1250.
                if (tick - lastTick[i] > row[3])
                {
                    lastTick[i] = tick;
                    frameCounters[i]++;
                    if (frameCounters[i] == row[6])
                    {
                        // row[1]: 0 stops after the last frame, 1 loops
                        switch (row[1])
                        {
                            default:
                                break;
                            case 0:
                                stopSprite(i);
                                break;
                            case 1:
                                frameCounters[i] = 0;
                                break;
                        }
                    }
                }
            }
        }
    }

    public static int getCurrentFrame(int spriteId)
    {
        // A sprite stopped at its end keeps a counter equal to the frame count, so for 5 frames
        // this clamps 5 to 4.
        return Math.min(frameCounters[spriteId], frameTable[spriteType[spriteId]][6] - 1);
    }

    public static void drawSprite(int spriteId, Graphics g, int offsetX, int offsetY, int flags)
    {
        if (activeFlags[spriteId] != 0)
        {
            int[] row = frameTable[spriteType[spriteId]];
            switch (row[0])
            {
                default:
                    break;
                case 0:
                    int frameW = row[4];
                    int frameH = row[5];
                    // Frames sit side by side in the strip, so frame 2 of a 36-pixel-wide type
                    // starts at x 72.
                    int srcX = frameW * frameCounters[spriteId];
                    DisplayUtil.drawScaled(g, row[7], 0, posX[spriteId] + offsetX, posY[spriteId] + offsetY,
                            srcX, 0, frameW, frameH, flags);
                    break;
            }
        }
    }

    public static void ensureSpriteType(int spriteId, int type)
    {
        // Restarts only if the slot is inactive or holds another type, so repeated calls leave a
        // running animation alone.
        if (activeFlags[spriteId] != 1 || spriteType[spriteId] != type)
        {
            startSprite(spriteId, type);
        }
    }

    public static void setPosition(int spriteId, int x, int y)
    {
        // Coordinates are stored as shorts and wrap outside -32768 to 32767.
        posX[spriteId] = (short) x;
        posY[spriteId] = (short) y;
    }

    public static int getPosX(int spriteId)
    {
        return posX[spriteId];
    }

    public static void stopOwned(int owner)
    {
        for (int i = 0; i < spriteOwner.length; i++)
        {
            if (spriteOwner[i] == owner)
            {
                stopSprite(i);
            }
        }
    }

    public static void drawOwned(int owner, Graphics g, int offsetX, int offsetY, int flags)
    {
        for (int i = 0; i < 20; i++)
        {
            if (spriteOwner[i] == owner)
            {
                drawSprite(i, g, offsetX, offsetY, flags);
            }
        }

    }

    // Slots below 6 are reserved; falls back to slot 6 when all are busy.
    public static int findFreeSlot()
    {
        for (int i = 6; i < 20; i++)
        {
            if (activeFlags[i] == 0)
            {
                return i;
            }
        }
        return 6;
    }

    /**
     * The owner is stored as a byte, so stopOwned and drawOwned match it only for owners from -128
     * to 127. When every slot is busy, the sprite in slot 6 is restarted as the new one.
     */
    public static int createSprite(int owner, int type, int x, int y)
    {
        int slot = findFreeSlot();
        startSprite(slot, type);
        spriteOwner[slot] = (byte) owner;
        setPosition(slot, x, y);
        return slot;
    }

}
