/*
 * Draws the arena backdrop for one frame in three passes. First come parallax scenery layers with
 * per-arena animated extras, or full-width colored stripes while an effect or turn is active. Then
 * comes a perspective floor grid, and, during those same effect or turn states, scrolling streak
 * sprites. resetTrack picks a new arena and resets the camera basis, spawn timers and streaks, so
 * it must run before paint relies on them. paint keeps all state between frames in static fields:
 * scroll offsets, last heading and camera position, the cached view matrix, and timers. Grid
 * points go through updateProjection into eye space, and clipSegment then clips and projects each
 * line.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TrackRenderer {
    private static final int floorHeight;
    private static final int projScaleY;
    private static final int[][] arenaTable;
    private static final int floorTop;
    private static final int[][] eventTable;
    private static final int projScaleX;
    private static final int gridExtentY;
    private static final int gridExtentX = 15360 * DisplayUtil.screenHeight / 119;
    public static final int viewWidth;
    public static final int centerY;
    public static final int centerX;
    /**
     * Time of the last streak step; 0 means the next paint only records the time and draws no
     * streaks.
     */
    private static int streakStepTime;
    private static int matrixHeading;
    private static int m12;
    private static int upY;
    private static int forwardZ;
    /**
     * Outputs of updateProjection, overwritten by each call, so callers copy them before calling
     * again.
     */
    private static int eyeX;
    /**
     * Projected screen end points of the 20 grid lines: slots 0-9 hold lines along depth, slots
     * 10-19 lines across; -1 in all four arrays marks a line culled by clipSegment.
     */
    private static int[] lineStartX;
    private static int lastCameraX;
    private static int forwardX;
    private static int eventIndex;
    private static int m11;
    private static int lastSpawnTime2;
    private static int m20;
    private static int eyeY;
    private static int heading;
    private static int lastSpawnTime3;
    private static int eyeZ;
    private static int m00;
    private static int effectId;
    private static int[] lineEndY;
    private static int m21;
    private static int projY2;
    private static int lastHeading;
    private static int lastArenaIndex;
    private static int lastBeatTime;
    private static int projX2;
    private static int effectEndTime;
    private static int m22;
    private static int m02;
    private static int cameraOffsetY;
    private static int m10;
    private static int lastCameraY;
    private static int[] lineStartY;
    private static int nearScroll;
    private static int[] streakY;
    private static int cameraOffsetX;
    private static int gridOriginY;
    private static int[] effectTable;
    private static int gridOriginX;
    private static int m13;
    private static int cameraHeight;
    private static int m03;
    private static int rightZ;
    /**
     * Outputs of clipSegment, valid only after it returns true.
     */
    private static int projY1;
    private static int projX1;
    private static int[] streakX;
    private static int arenaIndex;
    /**
     * Time the arena-1 effect began, or -1 when none is playing; paint treats any value above 0 as
     * playing.
     */
    private static int effectStartTime;
    private static int m23;
    private static int m01;
    private static int[] lineEndX;
    private static int farScroll;
    private static int rightX;

    static {
        // Same formula as gridExtentX, so the grid covers a square patch; with a 320-pixel-high
        // screen both are 15360*320/119 = 41304.
        gridExtentY = 15360 * DisplayUtil.screenHeight / 119;
        // Rows above y=32 are kept out of the scene, and the floor starts 60% of the way down the
        // rest. For a 320-pixel-high screen that gives 32 + 288*60/100 = 204, leaving floorHeight
        // 116 and centerY (204+204+116)/2 = 262, the middle of the floor band.
        floorTop = 32 + (DisplayUtil.screenHeight - 32) * 60 / 100;
        viewWidth = DisplayUtil.screenWidth - 0;
        floorHeight = DisplayUtil.screenHeight - floorTop;
        centerX = (0 + viewWidth) / 2;
        centerY = (floorTop + floorTop + floorHeight) / 2;
        // Values are in 10-bit fixed point (1024 is 1.0) as everywhere here; updateProjection
        // rotates projScaleX by the heading to place the camera and uses projScaleY as its height.
        projScaleX = 3072 * DisplayUtil.sinValue(35840) >> 10;
        projScaleY = 3072 * DisplayUtil.cosValue(35840) >> 10;
        streakX = new int[10];
        streakY = new int[10];
        heading = 0;
        // Starting at -1 means a first call with any heading of 0 or above rebuilds the matrix.
        matrixHeading = -1;
        gridOriginX = -1;
        gridOriginY = -1;
        lineStartX = new int[20];
        lineEndX = new int[20];
        lineStartY = new int[20];
        lineEndY = new int[20];
        // One row per arena, chosen by arenaIndex: column 0 is the resource slot loaded by
        // resetTrack, 1 the near scenery image, 2 the far image (whose width sets the tiling
        // step), 3 the image tiled from floorTop, 4 the floor-grid color.
        arenaTable = new int[][] { { 21, 1376257, 1376256, 1376258, 5725020, 3486770, 5856342, 3947320 }, { 20, 1310721, 1310720, 1310723, 5133629, 5133629, 11577735, 6776900 }, { 24, 1572865, 1572864, 1572866, 16768148, 16768148, 16500864, 14240308 }, { 22, 1441794, 1441792, 1441795, 11441262, 11441262, 11046251, 6115423 } };
        arenaIndex = 0;
        lastArenaIndex = -1;
        // Arena-0 script that paint cycles through: a nonzero column 0 draws image column 1 at x
        // offset column 2 from the far layer with its bottom column 3 above floorTop; column 4 is
        // how long the row lasts.
        eventTable = new int[][] { { 1, 1376259, 4, 70, 100 }, { 0, 0, 0, 0, 100 }, { 1, 1376259, 4, 70, 100 }, { 0, 0, 0, 0, 100 }, { 1, 1376260, 70, 75, 100 }, { 0, 0, 0, 0, 100 }, { 1, 1376260, 70, 75, 100 }, { 0, 0, 0, 0, 100 }, { 0, 0, 0, 0, 2000 } };
        // Pairs of (x, y) offsets, one pair per animation frame of the arena-1 effect, so there are
        // 9 frames.
        effectTable = new int[] { 0, 13, 11, 9, 3, 15, 0, 22, 4, 30, 10, 35, 12, 43, 8, 46, 4, 46 };
        eventIndex = 0;
    }

    // Clips a segment against the near plane and stores both projected end points
    private static boolean clipSegment(int x1, int y1, int z1, int x2, int y2, int z2, int near) {
        // With both ends at or behind the near plane nothing is drawn, and projX1..projY2 keep
        // their previous values.
        if (z1 <= near && z2 <= near) {
            return false;
        }
        if (z1 <= near) {
            // Only end 1 is behind here, so z2 > near >= z1 and the divisor is positive. t is the
            // fraction (times 1024) of the way from end 2 back to end 1 where z equals near; with
            // z1 = 0, z2 = 2048 and near = 1024, t = 512 and end 1 moves to the midpoint.
            int t = (z2 - near << 10) / (z2 - z1);
            x1 = (t * (x1 - x2) >> 10) + x2;
            y1 = y2 + ((y1 - y2) * t >> 10);
            z1 = near;
        }
        // Reached only when end 1 was in front from the start, since the first branch leaves z1 =
        // near while z2 > near.
        if (z2 <= near) {
            int t = (z1 - near << 10) / (z1 - z2);
            y2 = (t * (y2 - y1) >> 10) + y1;
            x2 = x1 + ((x2 - x1) * t >> 10);
            z2 = near;
        }
        // Perspective divide, giving roughly x / z in pixels; both depths are now at least near,
        // which paint passes as 1024, so neither divisor is zero.
        projX1 = (x1 << 10) / z1 >> 10;
        projY1 = (y1 << 10) / z1 >> 10;
        projX2 = (x2 << 10) / z2 >> 10;
        projY2 = (y2 << 10) / z2 >> 10;
        return true;
    }

    // Transforms a world point into eye space; the matrix is rebuilt only when the heading changes
    private static void updateProjection(int x, int y, int z) {
        if (heading != matrixHeading) {
            matrixHeading = heading;
            int cos = DisplayUtil.cosValue(heading);
            int sin = DisplayUtil.sinValue(heading);
            int negSin = -sin;
            // r = Rz(heading) times B, where B has columns right (rightX, 0, rightZ), up (0, upY,
            // 0) and forward (forwardX, 0, forwardZ), and Rz rotates about the third axis; the
            // literal zeros are the components of B that are always zero.
            int r00 = cos * rightX + negSin * 0 + 0 * rightZ >> 10;
            int r01 = cos * 0 + negSin * upY + 0 * 0 >> 10;
            int r02 = cos * forwardX + negSin * 0 + 0 * forwardZ >> 10;
            int r10 = sin * rightX + cos * 0 + 0 * rightZ >> 10;
            int r11 = sin * 0 + cos * upY + 0 * 0 >> 10;
            int r12 = sin * forwardX + cos * 0 + 0 * forwardZ >> 10;
            int r20 = 0 * rightX + 0 * 0 + 1024 * rightZ >> 10;
            int r21 = 0 * 0 + 0 * upY + 1024 * 0 >> 10;
            int r22 = 0 * forwardX + 0 * 0 + 1024 * forwardZ >> 10;
            int halfHeight = 5120 * DisplayUtil.tan(2048 / 2) >> 10;
            int left = -halfHeight * 1024 >> 10;
            int right = -left;
            int scaleX = 2 * ((5120 << 10) / (right - left));
            int bottom = -halfHeight;
            int scaleY = 2 * ((5120 << 10) / (halfHeight - bottom));
            int depthScale = -(15360 + 5120 << 10) / (15360 - 5120);
            int offsetX = (right + left << 10) / (right - left);
            int offsetY = (halfHeight + bottom << 10) / (halfHeight - bottom);
            int depthOffset = -2 * (15360 * 5120) / (15360 - 5120);
            // Because left = -right and bottom = -halfHeight, offsetX and offsetY are 0, so m =
            // diag(scaleX, scaleY, -1) times r transposed: each row of m is a column of r scaled
            // by scaleX, scaleY or -1, and m03, m13 and m23 come out 0.
            m00 = scaleX * r00 + 0 * r01 + offsetX * r02 + 0 * 0 >> 10;
            m01 = scaleX * r10 + 0 * r11 + offsetX * r12 + 0 * 0 >> 10;
            m02 = scaleX * r20 + 0 * r21 + offsetX * r22 + 0 * 0 >> 10;
            m03 = scaleX * 0 + 0 * 0 + offsetX * 0 + 0 * 1024 >> 10;
            m10 = 0 * r00 + scaleY * r01 + offsetY * r02 + 0 * 0 >> 10;
            m11 = 0 * r10 + scaleY * r11 + offsetY * r12 + 0 * 0 >> 10;
            m12 = 0 * r20 + scaleY * r21 + offsetY * r22 + 0 * 0 >> 10;
            m13 = 0 * 0 + scaleY * 0 + offsetY * 0 + 0 * 1024 >> 10;
            m20 = 0 * r00 + 0 * r01 + -1024 * r02 + 0 * 0 >> 10;
            m21 = 0 * r10 + 0 * r11 + -1024 * r12 + 0 * 0 >> 10;
            m22 = 0 * r20 + 0 * r21 + -1024 * r22 + 0 * 0 >> 10;
            m23 = 0 * 0 + 0 * 0 + -1024 * 0 + 0 * 1024 >> 10;
            // Places the camera projScaleX away from the grid origin along the heading direction
            // and offsets depth by projScaleY.
            cameraOffsetX = projScaleX * DisplayUtil.cosValue(heading) >> 10;
            cameraOffsetY = projScaleX * DisplayUtil.sinValue(heading) >> 10;
            cameraHeight = projScaleY;
        }
        // Positions are taken relative to the camera offset plus the last grid origin, so
        // gridOriginX/gridOriginY must be set before the grid is projected.
        int dx = x - (cameraOffsetX + gridOriginX);
        int dy = y - (cameraOffsetY + gridOriginY);
        int dz = z - cameraHeight;
        // Shift binds looser than +, so the shift count is 10 + m03, which is 10 because m03 is
        // always 0. The first matrix row feeds eyeY, negated, and the second feeds eyeX.
        eyeY = -(dx * m00 + dy * m01 + dz * m02 >> 10 + m03);
        eyeX = dx * m10 + dy * m11 + dz * m12 >> 10 + m13;
        eyeZ = dx * m20 + dy * m21 + dz * m22 >> 10 + m23;
    }

    public static int getArenaIndex() {
        return arenaIndex;
    }

    public static void resetTrack() {
        // Stops the sprites created under id 5 by paint's arena extras, so none carry over into
        // the new arena.
        SpriteAnimator.stopOwned(5);
        // Redraws until the arena differs from the previous one. lastArenaIndex starts at -1, so the
        // first pick is always accepted.
        while ((arenaIndex = Math.abs(DisplayUtil.random.nextInt()) % 4) == lastArenaIndex) {}
        lastArenaIndex = arenaIndex;
        // Timers restart at 0, so the first arena-1 effect starts once currentTime reaches 2000,
        // and the arena-3 extra once it passes 4000.
        lastSpawnTime2 = 0;
        effectStartTime = -1;
        effectEndTime = 0;
        lastSpawnTime3 = 0;
        DisplayUtil.loadResourceSlot(arenaTable[arenaIndex][0], 0);
        final int cos = DisplayUtil.cosValue(35840);
        final int sin = DisplayUtil.sinValue(35840);
        // Fixed camera basis that updateProjection reads when it rebuilds the matrix: right and
        // forward lie in the plane of the first and third axes, tilted by the same angle as
        // projScaleX/Y, and up is -1024 along the second axis.
        rightX = -cos;
        rightZ = sin;
        upY = -1024;
        forwardX = sin;
        forwardZ = cos;
        for (int i = 0; i < 10; ++i) {
            // -4096 is the sentinel that makes paint respawn the streak.
            streakX[i] = -4096;
            streakY[i] = -4096;
        }
        streakStepTime = 0;
    }

    public static void paint(final Graphics graphics, final int baseX, final int baseY) {
        // Negative headings are raised by 368640 so the matrix cache and the scroll delta see a
        // non-negative value.
        heading = DisplayUtil.toFixedAngle(DisplayUtil.heading);
        if (heading < 0) {
            heading += 368640;
        }
        // Outer clip saved here and restored after the grid; every push in this method is matched
        // by a pop.
        GameCanvasScreen.pushClip(graphics);
        int effectActive;
        // effectActive is 1 while effect 0 or 1 is active; turnActive is true while a turn is
        // active. Either one replaces the scenery with colored stripes.
        if (!DisplayUtil.isEffectActive(1) && !DisplayUtil.isEffectActive(0)) {
            effectActive = 0;
        } else {
            effectActive = 1;
        }
        final boolean turnActive = TurnState.hasActive();
        if (effectActive != 1 && !turnActive) {
            GameCanvasScreen.pushClip(graphics);
            GameCanvasScreen.setClip(graphics, 0, 32, viewWidth, DisplayUtil.screenHeight - baseY);
            // moved is the camera's movement since the last scenery frame projected on the heading
            // direction, (dy*cos + dx*sin) >> 10; both deltas feed scroll accumulators held in
            // 10-bit fixed-point pixels.
            int headingDelta = lastHeading - heading;
            int moved = (lastCameraY - DisplayUtil.centerY) * DisplayUtil.cosValue(heading) + (lastCameraX - DisplayUtil.centerX) * DisplayUtil.sinValue(heading) >> 10;
            int tileWidth = DisplayUtil.getImageWidth(arenaTable[arenaIndex][2]);
            if (tileWidth <= DisplayUtil.getImageWidth(arenaTable[arenaIndex][1])) {}
            int farHeight = DisplayUtil.getImageHeight(arenaTable[arenaIndex][2]);
            // The far layer gets 1.5 times the near layer's heading term but half its movement
            // term. For headingDelta 3600: 3600*94/360 = 940, times 4 = 3760 for near, then
            // 3760*3/2 = 5640 for far; dividing by 360 first means a delta of magnitude under 4
            // adds nothing.
            farScroll = headingDelta * 94 / 360 * 4 * 3 / 2 + farScroll + moved * 5;
            int farX;
            // Steps the start left by whole tiles until it is 0 or less, so tiling begins at or
            // beyond the left edge; with (farScroll >> 10) % 100 = 50, tileWidth 100 and baseX 0,
            // farX becomes -50.
            for (farX = (farScroll >> 10) % tileWidth + baseX; farX > 0; farX -= tileWidth) {}
            // The far image's bottom rests on floorTop, and any band between y=32 and its top is
            // filled with color 0.
            int groundY = floorTop - farHeight + baseY;
            if (groundY > 32) {
                int fillHeight = groundY - 32;
                GameCanvasScreen.pushClip(graphics);
                GameCanvasScreen.setClip(graphics, 0, 32, DisplayUtil.screenWidth, fillHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 32, DisplayUtil.screenWidth, fillHeight);
                GameCanvasScreen.popClip(graphics);
            }
            DisplayUtil.drawTiled(graphics, arenaTable[arenaIndex][2], farX, groundY, viewWidth - farX, -1);
            DisplayUtil.drawTiled(graphics, arenaTable[arenaIndex][3], farX, floorTop + baseY, viewWidth - farX, -1);
            final int now = DisplayUtil.currentTime();
            switch (arenaIndex) {
                case 0: {
                    // Moves to the next script row once the current row's column-4 duration has
                    // passed; the rows shown give eight 100 ms steps alternating sprite and gap,
                    // then a 2000 ms pause.
                    if (now - lastBeatTime >= eventTable[eventIndex][4]) {
                        eventIndex = (eventIndex + 1) % eventTable.length;
                        lastBeatTime = now;
                    }
                    if (eventTable[eventIndex][0] != 0) {
                        int spriteId = eventTable[eventIndex][1];
                        int spriteHeight = DisplayUtil.getImageHeight(spriteId);
                        DisplayUtil.drawImage(graphics, spriteId, eventTable[eventIndex][2] + farX + tileWidth, floorTop - eventTable[eventIndex][3] - spriteHeight, 0);
                    }
                    break;
                }
                case 1: {
                    // effectEndTime is -1 while an effect plays. A new effect starts 2000 ms after
                    // the previous one ended.
                    if (effectEndTime >= 0 && now - effectEndTime >= 2000) {
                        effectEndTime = -1;
                        effectStartTime = now;
                        // The x is stored relative to the far layer by subtracting farX; the draw
                        // below adds farX back, with the per-frame offsets from effectTable.
                        effectId = SpriteAnimator.createSprite(5, 6, DisplayUtil.randomInt(0, viewWidth) - farX, floorTop - 20 - 46);
                    }
                    if (effectStartTime > 0) {
                        int frame = SpriteAnimator.getCurrentFrame(effectId);
                        SpriteAnimator.drawOwned(5, graphics, effectTable[frame * 2] + farX, effectTable[frame * 2 + 1], 0);
                    }
                    break;
                }
                case 2: {
                    // The range's upper bound grows with time since the last spawn; extras are
                    // drawn with x offset 0, so they do not scroll with the layers.
                    if (DisplayUtil.randomInt(0, now - lastSpawnTime2 + 1) > 1000) {
                        lastSpawnTime2 = now;
                        SpriteAnimator.createSprite(5, 5, DisplayUtil.randomInt(0, viewWidth), groundY);
                    }
                    SpriteAnimator.drawOwned(5, graphics, 0, baseY, 0);
                    break;
                }
                case 3: {
                    // One extra every 4000 ms, stored relative to farX so drawing with offset farX
                    // scrolls it with the far layer.
                    if (now - lastSpawnTime3 > 4000) {
                        SpriteAnimator.createSprite(5, 7, DisplayUtil.randomInt(0, viewWidth) - farX, floorTop - 104);
                        lastSpawnTime3 = now;
                    }
                    SpriteAnimator.drawOwned(5, graphics, farX, baseY, 0);
                    break;
                }
                default:
                    break;
            }
            final int nearHeight = DisplayUtil.getImageHeight(arenaTable[arenaIndex][1]);
            nearScroll = headingDelta * 94 / 360 * 4 + nearScroll + moved * 10;
            int nearX;
            for (nearX = (nearScroll >> 10) % tileWidth + baseX; nearX > 0; nearX -= tileWidth) {}
            int nearY = floorTop - nearHeight + baseY;
            // The near image repeats every tileWidth pixels with its bottom on floorTop.
            for (int x = nearX; x < viewWidth - nearX; x += tileWidth) {
                DisplayUtil.drawImage(graphics, arenaTable[arenaIndex][1], x, nearY, 0);
            }
            // Saved only in scenery mode, so the first scenery frame after a stripe period scrolls
            // by the whole change made meanwhile.
            lastHeading = heading;
            lastCameraY = DisplayUtil.centerY;
            lastCameraX = DisplayUtil.centerX;
            GameCanvasScreen.popClip(graphics);
            switch (3) {
                case 0: {
                    graphics.setColor(0);
                    graphics.fillRect(0, floorTop + baseY, viewWidth, floorTop + floorHeight + baseY);
                    break;
                }
                case 2: {
                    final int red = (arenaTable[arenaIndex][7] & 0xFF0000) >> 16;
                    final int green = (arenaTable[arenaIndex][7] & 0xFF00) >> 8;
                    final int blue = (arenaTable[arenaIndex][7] & 0xFF) >> 0;
                    final int redEnd = (arenaTable[arenaIndex][6] & 0xFF0000) >> 16;
                    final int greenEnd = (arenaTable[arenaIndex][6] & 0xFF00) >> 8;
                    final int blueEnd = (arenaTable[arenaIndex][6] & 0xFF) >> 0;
                    final int stripeH = floorHeight / 3;
                    for (int step = 0; step < 3; step++) {
                        graphics.setColor(red + (redEnd - red) * step / (3 - 1), green + (greenEnd - green) * step / (3 - 1),
                                blue + (blueEnd - blue) * step / (3 - 1));
                        graphics.fillRect(0, floorTop + stripeH * step + baseY, viewWidth, floorTop + stripeH * (step + 1) + baseY);
                    }
                    graphics.fillRect(0, floorTop + stripeH * 3 + baseY, viewWidth, floorHeight + 20);
                    break;
                }
                default:
                    break;
            }
        }
        else {
            int palette;
            // When a turn and an effect are both active, the turn palette is used.
            if (turnActive) {
                palette = 0;
            } else {
                palette = 1;
            }
            int stripeY = 32;
            int stripe = 0;
            int totalHeight = DisplayUtil.screenHeight - 32;
            while (stripe < 13) {
                if (palette == 0) {
                    graphics.setColor(DisplayUtil.turnStripeColors[stripe]);
                }
                else {
                    graphics.setColor(DisplayUtil.effectStripeColors[stripe]);
                }
                // Each of the 13 stripes takes stripeHeights[stripe] percent of the area below
                // y=32.
                final int stripeHeight = totalHeight * DisplayUtil.stripeHeights[stripe] / 100;
                stripe++;
                graphics.fillRect(0, stripeY + baseY, viewWidth, stripeY + stripeHeight + baseY);
                stripeY += stripeHeight;
            }
        }
        switch (arenaIndex) {
            case 1: {
                // Runs in both modes, so the end check still happens while stripes show: on the
                // last frame, effectTable.length / 2 - 1 = 8, the effect is marked ended, its end
                // time starts the 2000 ms gap, and its sprites stop.
                if (effectStartTime > 0 && SpriteAnimator.getCurrentFrame(effectId) == effectTable.length / 2 - 1) {
                    effectStartTime = -1;
                    effectEndTime = DisplayUtil.currentTime();
                    SpriteAnimator.stopOwned(5);
                }
                break;
            }
            default:
                break;
        }
        switch (0) {
            case 0: {
                // Uses the arena's own color, replaced by a fixed color during an effect and
                // another during a turn; the turn test comes last, so it wins.
                int gridColor = arenaTable[arenaIndex][4];
                if (effectActive != 0) {
                    gridColor = 16742144;
                }
                if (turnActive) {
                    gridColor = 16711680;
                }
                final int posX = DisplayUtil.centerX;
                final int posY = -DisplayUtil.centerY;
                GameCanvasScreen.setClip(graphics, 0, floorTop + baseY, viewWidth, floorHeight - baseY);
                GameCanvasScreen.getInstance().getGraphics().setColor(gridColor);
                if (heading == matrixHeading && posX == gridOriginX && posY != gridOriginY) {}
                // Camera position read by updateProjection, with y negated to match worldZ below.
                gridOriginX = posX;
                gridOriginY = posY;
                final int stepX = gridExtentX / 10;
                final int stepZ = gridExtentX / 10;
                final int worldX = DisplayUtil.centerX << 10;
                final int worldZ = -DisplayUtil.centerY << 10;
                // Snaps the grid centre down to a multiple of the step so lines stay fixed in the
                // world and slide as the camera moves. With a 320-pixel screen stepX is 4130; for
                // centerX 10000, (10000 << 10) / 4130 = 2479, >> 10 gives 2, so cx = 8260.
                final int cx = (worldX / stepX >> 10) * stepX;
                final int cz = (worldZ / stepZ >> 10) * stepZ;
                final int startZ = cz - gridExtentY / 2;
                final int endZ = cz + gridExtentY / 2;
                // Lines running along the depth axis
                int x = cx - gridExtentX / 2;
                // Each line's two ends are transformed separately, and the first results are
                // copied because the second call overwrites them; world depth goes in the second
                // argument and the third is 0, the floor plane.
                for (int i = 0; i < 10; ++i) {
                    updateProjection(x, startZ, 0);
                    final int nearX = eyeX;
                    final int nearY = eyeY;
                    final int nearZ = eyeZ;
                    updateProjection(x, endZ, 0);
                    x += stepX;
                    // With a near plane of 1024, every projected depth is at least 1024; results
                    // are shifted to centerX and centerY, the middle of the floor band.
                    if (clipSegment(nearX, nearY, nearZ, eyeX, eyeY, eyeZ, 1024)) {
                        lineStartX[i] = projX1 + centerX;
                        lineStartY[i] = projY1 + centerY;
                        lineEndX[i] = projX2 + centerX;
                        lineEndY[i] = projY2 + centerY;
                    }
                    else {
                        lineStartX[i] = -1;
                        lineStartY[i] = -1;
                        lineEndX[i] = -1;
                        lineEndY[i] = -1;
                    }
                }
                // Lines running across the view
                final int startX = cx - gridExtentX / 2;
                final int endX = cx + gridExtentX / 2;
                int z = cz - gridExtentY / 2;
                for (int j = 0; j < 10; ++j) {
                    updateProjection(startX, z, 0);
                    final int prevX = eyeX;
                    final int prevY = eyeY;
                    final int prevZ = eyeZ;
                    updateProjection(endX, z, 0);
                    z += stepZ;
                    if (clipSegment(prevX, prevY, prevZ, eyeX, eyeY, eyeZ, 1024)) {
                        lineStartX[j + 10] = projX1 + centerX;
                        lineStartY[j + 10] = projY1 + centerY;
                        lineEndX[j + 10] = projX2 + centerX;
                        lineEndY[j + 10] = projY2 + centerY;
                    }
                    else {
                        lineStartX[j + 10] = -1;
                        lineStartY[j + 10] = -1;
                        lineEndX[j + 10] = -1;
                        lineEndY[j + 10] = -1;
                    }
                }
                for (int i = 0; i < lineStartX.length; ++i) {
                    // A line is drawn if any of its coordinates is not -1.
                    if (lineStartX[i] != -1 || lineEndX[i] != -1 || lineStartY[i] != -1 || lineEndY[i] != -1) {
                        graphics.drawLine(lineStartX[i] + baseX, lineStartY[i] + baseY, lineEndX[i] + baseX, lineEndY[i] + baseY);
                    }
                }
                break;
            }
            default:
                break;
        }
        GameCanvasScreen.popClip(graphics);
        if (effectActive == 1 || turnActive) {
            final int maxWidth = Math.max(DisplayUtil.getImageWidth(1179649), DisplayUtil.getImageWidth(1179650));
            int advance = 0;
            if (streakStepTime == 0) {
                streakStepTime = DisplayUtil.currentTime();
            }
            else {
                // Streaks step at most once per 20 ms of elapsed time, whatever the frame rate:
                // the first five by 10 px, the rest by 5 px.
                if (DisplayUtil.currentTime() - streakStepTime > 20) {
                    streakStepTime = DisplayUtil.currentTime();
                    advance = 1;
                }
                for (int i = 0; i < 10; ++i) {
                    // A streak past the right edge is marked with the -4096 sentinel and respawned
                    // in the same pass.
                    if (streakX[i] >= viewWidth) {
                        streakX[i] = -4096;
                    }
                    if (-4096 == streakX[i]) {
                        // A random x from just over -viewWidth up to 0 is moved left by the wider
                        // image's width, so the streak enters fully from off-screen. Then y is
                        // redrawn until it is at least 10 px from every other streak's y.
                        streakX[i] = -Math.abs(DisplayUtil.random.nextInt() % viewWidth);
                        streakX[i] -= maxWidth;
                        boolean spaced;
                        do {
                            streakY[i] = Math.abs(DisplayUtil.random.nextInt() % (DisplayUtil.screenHeight - 32));
                            spaced = true;
                            for (int other = 0; other < 10; other++) {
                                if (other != i && Math.abs(streakY[i] - streakY[other]) < 10) {
                                    spaced = false;
                                    break;
                                }
                            }
                        } while (!spaced);
                    }
                    final boolean fast = i < 5;
                    if (!fast) {
                        DisplayUtil.drawSprite(graphics, 1179650, 0, streakX[i], 32 + streakY[i], 4);
                    }
                    else {
                        DisplayUtil.drawSprite(graphics, 1179649, 0, streakX[i], 32 + streakY[i], 4);
                    }
                    if (advance != 0) {
                        if (!fast) {
                            streakX[i] += 5;
                        }
                        else {
                            streakX[i] += 10;
                        }
                    }
                }
            }
        }
    }
}
