/*
 * Draws one UI item onto the shared canvas Graphics by switching on its numeric type. Each type is
 * either drawn inline or handed to a panel class such as ScrollPanel, GridPanel, TablePanel,
 * ChartPanel or DialogPanel. Container types call drawItem again for their children, so one call
 * draws a whole item tree. Many cases read static layout and animation state, such as slider and
 * scroll bounds, carousel selection and intro phase timers, that is set elsewhere before drawing.
 * Several animated cases also advance that state from now() while they draw, so drawing is what
 * moves those animations forward. An unknown type prints a message and throws.
 */
package unnamed;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all rendering and animation state in static fields, so every draw call and every caller
 * sees the same values; drawItem never works on an instance.
 */
public class DisplayUtil implements Enumeration {
   private static final char[][] charRows;
   private static final char[] charBuffer;
   private static final byte[] byteBuffer;
   private static final short[] shortValues;
   private static final byte[] byteValues;
   private static final int[][] intGrid;
   private static final int[] nameTextIds;
   private static final int[] delays;
   private static final int[] frameCounts;
   private static final int[] initialStates;
   private static final int[] iconIds;
   public static final int[] typeTable;
   /**
    * Card carousel slots in display order; an entry of -1 is passed to drawIcon as the image id
    * itself, while any other entry indexes cardImages.
    */
   public static final int[] carouselItems;
   /**
    * Time of the last spinner frame change; the type 24 spinner advances only when more than 300
    * ms have passed since it.
    */
   private static long lastSpinnerStep;
   /**
    * Indexed in step with iconIds over the first five slots; the entry whose id matches the
    * selected profile icon becomes activeIcon.
    */
   private static byte[][] iconData;
   private static int[] intValues;
   private static DisplayUtil[] instances;
   private static int shownCount;
   /**
    * Time reference for intro phases 2 and 4 and for the hold after a phase's last frame; it is
    * reset at frame 0 of those phases and again when a phase's frames run out.
    */
   private static long phaseStart;
   /**
    * Set to true every time type 39 or 44 is drawn; nothing in drawItem clears it.
    */
   private static boolean redrawAll;
   /**
    * Clock of the current intro phase: 0 means not started (the next draw records now()), -1 means
    * all frames are shown and the phase is holding, and a positive value is the start time that
    * introFrame is computed from.
    */
   private static long animStart;
   private static int resultTextId;
   private static DisplayUtil currentItem;
   private static boolean altMode;
   private static long slideStart;
   /**
    * Current column of the three-column spinner strip, cycling 0, 1, 2.
    */
   private static byte spinnerFrame;
   private static boolean hidden;
   private static int width;
   /**
    * Scroll position for type 25; offsets from 0 down to -(scrollMax - scrollMin) map to thumb
    * positions 0 to 1000, and anything outside that is clamped.
    */
   private static int scrollOffset;
   private static int leftCard;
   private static boolean compact;
   private static int scrollTop;
   private static int[] fontIds;
   private static int scrollMax;
   private static int[] cardImages;
   private static boolean singleCardMode;
   /**
    * When true, the type 32 screen shows the result text line instead of the card carousel.
    */
   private static boolean showingResult;
   private static int rightCard;
   private static int stateValue;
   /**
    * -1 makes type 32 build a randomized score text; any other value is formatted into text 384
    * with resultTextId.
    */
   private static int resultValue;
   private static boolean waiting;
   private static int leftLabelY;
   private static int lineIndex;
   private static boolean finished;
   private static int selectedSlot;
   /**
    * Focused row on the type 34 screen: 0 to 2 highlight the three stat bars, 3 and 4 the two
    * buttons.
    */
   private static int focusRow;
   /**
    * introFrame at which the first rising sprite started in phases 2 and 4; 0 means not yet
    * recorded, and it is reset to 0 when a phase ends.
    */
   private static int firstRiseFrame;
   private static boolean targetHidden;
   private static int rightLabelX;
   /**
    * Limits of the three type 34 stat bars, paired by index with barValues.
    */
   private static int[] barLimits;
   private static int rightLabelItem;
   private static int baseX;
   private static int leftLabelX;
   /**
    * When 1, type 44 moves its arrow during the first 5000 ms after slideStart.
    */
   private static int slideMode;
   private static int nextScreen;
   private static boolean loaded;
   private static int[] barValues;
   /**
    * Milliseconds per pixel of arrow movement in type 44; for example 25 moves the arrow 40 pixels
    * per second.
    */
   private static int slideSpeed;
   private static int activeCount;
   private static int levelIndex;
   private static int slideOffset;
   private static int[] offsets;
   private static int[] heights;
   private static int anchorValue;
   private static int[] itemBounds;
   /**
    * Carousel position of the picked card, negative when no card is picked.
    */
   private static int pickedIndex;
   /**
    * Carousel position of the target card, negative when there is none.
    */
   private static int targetIndex;
   private static int pendingCount;
   private static int cursor;
   private static int childTotal;
   private static int[] columnWidths;
   private static int[] rowHeights;
   private static int leftLabelItem;
   /**
    * Card screen step: 0 blinks the picked card and gives it state bit 4, 1 blinks the target and
    * gives it bit 0x10, and 2 shows leftCard and rightCard directly.
    */
   private static int dragPhase;
   private static int secondRiseFrame;
   private static int scrollMin;
   private static int highlight;
   /**
    * Intro phase 0 to 5, used to index delays, frameCounts and initialStates; after phase 5
    * finishes its hold, nextScreen is set instead of advancing.
    */
   private static int introPhase;
   private static int rightLabelY;
   private static int footerFont;
   private static int headerItem;
   private static int eventId;
   private static int rowY;
   private static int panelX;
   /**
    * How many of the five profile icons, counted from the end, get state bit 1.
    */
   private static int lockedCount;
   /**
    * Index 0 to 4 of the highlighted profile icon; it gets state bit 2 and its data is published
    * in activeIcon.
    */
   private static int selectedIcon;
   private static int iconSpacing;
   private static int panelY;
   private static int sliderOffset;
   private static int sliderWidth;
   /**
    * Thumb size of the type 14 slider in thousandths of its inner height; 500 makes the thumb half
    * the track.
    */
   private static int sliderRatio;
   private static int sliderHeight;
   private static int sliderX;
   private static int sliderMin;
   private static int sliderMax;
   private static int sliderY;
   /**
    * Time of a press on the card screen, or -1 when there is none; type 32 puts it back to -1 200
    * ms later.
    */
   private static int pressTime;
   /**
    * Frame within the current intro phase, computed from elapsed time rather than counted, so a
    * slow device skips frames instead of running the intro longer.
    */
   private static int introFrame;
   /**
    * Value of elapsed at which the phase 4 blink began; 0 means unset.
    */
   private static int anchor;
   public static int resultTextY;
   public static int buttonGap;
   public static int carouselY;
   public static int bottomY;
   public static int viewHeight;
   public static boolean[] flags;
   /**
    * Data of the last selected profile icon, or null when its id is not among the first five
    * iconIds.
    */
   public static byte[] activeIcon;
   public static int panelWidth;
   public static int footerMargin;
   public static int captionY;
   public static int cardRowY;
   public static int lineWidth;
   public static int marginX;
   public static int rowSpacing;
   public static int baseline;
   public static int barTopGap;
   public static int buttonsY;
   public static int lineGap;
   /**
    * Carousel slot drawn at the fixed focus position, marked with state bit 2.
    */
   public static int carouselIndex;

   /**
    * Draws item with its top-left corner at (x, y). Most types add their own padding and offset
    * from getPaddingXOf and getOffsetXOf, while several ignore x and y and use fixed or static
    * positions. Nothing follows the switch, so a return inside a case ends the call the same way a
    * break does.
    */
   public static void drawItem(int item, int x, int y) {
      switch (getItemType(item)) {
         case 0:
            drawBasicItem(item, x, y);
            break;
         case 1:
            drawTextItem(item, x, y);
            break;
         case 2: {
            // Types 2 and 3 draw a single image whose id is property 5, using the item's
            // transform; type 3 also crops it starting at the region given by getRegionX and
            // getRegionY.
            int drawX = x + getPaddingXOf(item);
            int drawY = y + getOffsetXOf(item);
            drawImageTransformed(GameCanvasScreen.getInstance().getGraphics(), getProperty(item, 5), getTransform(item), drawX, drawY, 0);
            break;
         }
         case 3: {
            int drawX = x + getPaddingXOf(item);
            int drawY = y + getOffsetXOf(item);
            drawImageClipped(GameCanvasScreen.getInstance().getGraphics(), getProperty(item, 5), getTransform(item), drawX, drawY, getRegionX(item), getRegionY(item), 0, 0, -1, -1);
            break;
         }
         case 4:
            // A group gets neither x nor y, so it places itself.
            drawGroup(item, true);
            break;
         case 6:
            // Solid rectangle in the color held in property 9.
            GameCanvasScreen.getInstance().getGraphics().setColor(getProperty(item, 9));
            GameCanvasScreen.getInstance().getGraphics().fillRect(x + getPaddingXOf(item), y + getOffsetXOf(item), getItemWidth(item), getItemHeight(item));
            break;
         case 12:
            wrapText(item, x, y);
            break;
         case 13: {
            // clipped container: draws its children shifted by the content offset
            Graphics localGraphics = GameCanvasScreen.getInstance().getGraphics();
            // The current clip is saved first and restored after the children, so children cannot
            // draw past the container and siblings get the parent's clip back.
            GameCanvasScreen.pushClip(localGraphics);
            int offsetX = getPaddingXOf(item);
            int offsetY = getOffsetXOf(item);
            GameCanvasScreen.setClip(localGraphics, x + offsetX, y + offsetY, getItemWidth(item), getItemHeight(item));
            int childCount = getChildCount(item);
            for (int index = 0; index < childCount; index++) {
               // Every child is offset by the same scroll amounts (getContentOffsetX for x, short
               // property 29 for y), so changing those values scrolls all children at once.
               drawItem(getChild(item, index), x + offsetX + getContentOffsetX(item), y + offsetY + getShortProperty(item, 29));
            }
            GameCanvasScreen.popClip(localGraphics);
            break;
         }
         case 14: {
            Graphics localGraphics2 = GameCanvasScreen.getInstance().getGraphics();
            // Slider: a black outline, a white inner area and then the thumb, all placed from the
            // static slider fields rather than from the item.
            localGraphics2.setColor(0);
            localGraphics2.drawRect(x + sliderX, y + sliderY, sliderWidth, sliderHeight);
            localGraphics2.setColor(16777215);
            localGraphics2.fillRect(x + sliderX + 1, y + sliderY + 1, sliderWidth - 1, sliderHeight - 1);
            localGraphics2.setColor(7368816);
            // With sliderHeight 101 and sliderRatio 250, the thumb is 100 * 250 / 1000 = 25 pixels
            // and travel is 100 - 25 = 75.
            int thumbHeight = (sliderHeight - 1) * sliderRatio / 1000;
            int barX = x + sliderX + 1;
            int barY = y + sliderY;
            int travel = sliderHeight - 1 - thumbHeight;
            int range = sliderMax - sliderMin;
            // The offset maps to 0 to 1000: with sliderMin -400, sliderMax 0 and sliderOffset
            // -100, position = -1000 * -100 / 400 = 250, so the thumb sits 75 * 250 / 1000 = 18
            // pixels down. Values past either end are clamped so the thumb stays in the track.
            int position = -1000 * sliderOffset / range;
            if (position < 0) {
               position = 0;
            }
            if (position > 1000) {
               position = 1000;
            }
            // The +1 keeps the thumb below the outline's top edge.
            localGraphics2.fillRect(barX, barY + travel * position / 1000 + 1, sliderWidth - 1, thumbHeight);
            break;
         }
         case 17:
            // Drawn as a basic item pinned to the origin, whatever x and y were passed.
            drawBasicItem(item, 0, 0);
            break;
         case 18:
            GameScreen.drawHeader(item, x, y);
            break;
         case 19:
         case 33:
         case 36:
         case 38:
         case 43:
            // These types draw nothing here.
            break;
         case 21:
            DialogPanel.drawDialog(item, x, y);
            break;
         case 22: {
            int offsetX = getPaddingXOf(item);
            int offsetY = getOffsetXOf(item);
            int state;
            // Field state: 0 when locked, 1 when unlocked, 2 when unlocked with the pending flag
            // set; it selects the frame colors below.
            if (isUnlocked(item)) {
               if (hasPendingFlag(item)) {
                  state = 2;
               } else {
                  state = 1;
               }
            } else {
               state = 0;
            }
            switch (getItemType(item)) {
               case 22: {
                  Graphics localGraphics3 = GameCanvasScreen.getInstance().getGraphics();
                  int boxY = y + offsetY;
                  // The starting colors are for the locked state; states 1 and 2 switch the outer
                  // frame to white and use their own fill colors.
                  int outerColor = 9079434;
                  int boxX = x + offsetX;
                  int innerColor = 4802889;
                  switch (state) {
                     case 1:
                        innerColor = 9079434;
                        outerColor = 16777215;
                        break;
                     case 2:
                        outerColor = 16777215;
                        innerColor = 14876672;
                        break;
                     default:
                        break;
                  }
                  localGraphics3.setColor(outerColor);
                  // Unlocked fields get the full 87 by 22 backing as a border around the box,
                  // while locked ones get a smaller inset backing.
                  if (state != 0) {
                     localGraphics3.fillRect(boxX, boxY, 85 + 2, 22);
                  } else {
                     localGraphics3.fillRect(boxX + 1, boxY + 1, 85, 20);
                  }
                  localGraphics3.setColor(0);
                  localGraphics3.drawRect(boxX + 2, boxY + 2, 85 - 3, 17);
                  localGraphics3.setColor(innerColor);
                  localGraphics3.fillRect(boxX + 3, boxY + 3, 85 - 4, 16);
                  break;
               }
               default:
                  break;
            }
            switch (getItemType(item)) {
               case 22: {
                  String str = getText(item);
                  int cursorPos = getCursorPosition(item);
                  int blinkStart = getProperty(item, 26);
                  // When property 26 holds a start time, the cursor shows for 300 ms and hides for
                  // 300 ms in turn; -1 turns it off. For example, 450 ms after the start, 450 /
                  // 300 = 1 is odd, so the cursor is hidden.
                  int showCursor = (blinkStart != -1) && ((now() - blinkStart) / 300 % 2 == 0) ? 1 : 0;
                  int textY = y + offsetY;
                  int font = fontIds[0];
                  int textX = x + offsetX;
                  int masked = getFlagProperty(item, 30) != 0 ? 1 : 0;
                  if (masked != 0) {
                     // password field: every character but the one just typed becomes '*'
                     StringBuffer localStringBuffer = new StringBuffer(str);
                     int visibleIndex = -1;
                     // While editing with the cursor shown, the character just before the cursor
                     // stays readable: text "abc" with cursor 3 shows as "**c".
                     int showLast = (isEditing(item)) && (!isCursorHidden(item)) ? 1 : 0;
                     if (showLast != 0) {
                        visibleIndex = cursorPos - 1;
                     }
                     for (int charIndex = 0; charIndex < localStringBuffer.length(); charIndex++) {
                        if (charIndex != visibleIndex) {
                           localStringBuffer.setCharAt(charIndex, '*');
                        }
                     }
                     str = localStringBuffer.toString();
                  }
                  // The cursor x is measured on the displayed, possibly masked, string, so it
                  // lines up with what is drawn.
                  int cursorX = substringWidth(font, str, 0, cursorPos);
                  // Centers the text in the inner width; for example, an inner width of 81 and a
                  // text width of 41 give an offset of 20.
                  int centerOffset = (getInnerWidth(item) - stringWidth(font, str)) / 2;
                  drawString(font, str, textX + centerOffset, textY + (getInnerHeight(item) - getHeight(font)) / 2 + 1);
                  if (showCursor != 0) {
                     GameCanvasScreen.getInstance().getGraphics().setColor(16777215);
                     GameCanvasScreen.getInstance().getGraphics().fillRect(textX + centerOffset + cursorX, textY + (getInnerHeight(item) - getHeight(font)) / 2, 1, getHeight(font));
                  }
                  break;
               }
               default:
                  break;
            }
            break;
         }
         case 24: {
            if (GameCanvasScreen.getInstance().settings.showMultiplier) {
               // The header text is rebuilt on every draw: text 395, formatted with
               // GameData.multiplier * 10, when the multiplier setting is on, otherwise fixed text
               // 39.
               formatText(365, 395, 366, GameData.multiplier * 10);
               setItemText(headerItem, 395);
            } else {
               setItemText(headerItem, 39);
            }
            Graphics localGraphics3 = GameCanvasScreen.getInstance().getGraphics();
            int headerTop = getFlagState() + bottomY;
            int headerX = getScreenWidth() / 2 - getItemWidth(headerItem) / 2;
            int headerY = headerTop + getImageHeight(1638402) + lineGap;
            drawImage(localGraphics3, 1638402, getScreenWidth() / 2 - getImageWidth(1638402) / 2, getFlagState() + bottomY, 0);
            // The spinner strip holds three equal frames side by side. Subtracting a sixth of its
            // width (half of one frame) centers it horizontally, and shifting it up by half the
            // height difference centers it on the image drawn above.
            int spinnerShift = (getImageHeight(1638403) - getImageHeight(1638402)) / 2;
            int spinnerWidth = getImageWidth(1638403) / 3;
            drawImageRegion(localGraphics3, 1638403, 0, getScreenWidth() / 2 - getImageWidth(1638403) / 6, getFlagState() + bottomY - spinnerShift, spinnerFrame * spinnerWidth, 0, spinnerWidth, getImageHeight(1638403), 0);
            drawItem(headerItem, headerX, headerY);
            // Two tiled bars frame the footer text: the lower one sits footerMargin above
            // viewHeight, and the upper one sits two footer-font lines plus 2 pixels above it.
            int lowerBarY = viewHeight - footerMargin - getImageHeight(1638400);
            int upperBarY = lowerBarY - 2 - getHeight(footerFont) * 2 - getImageHeight(1638400);
            int centerX = getScreenWidth() / 2;
            // rowY vertically centers eventId's content between the top of the upper bar and the
            // bottom of the lower bar.
            rowY = (lowerBarY + upperBarY + getImageHeight(1638400) - getContentHeight(eventId)) / 2;
            drawTiled(localGraphics3, 1638400, 0, lowerBarY, getScreenWidth(), -1);
            drawTiled(localGraphics3, 1638400, 0, upperBarY, getScreenWidth(), -1);
            wrapText(eventId, 0, rowY);
            // The spinner advances at most once per 300 ms and wraps after frame 2, so its speed
            // does not depend on the frame rate.
            if (now() - lastSpinnerStep > 300) {
               lastSpinnerStep = now();
               spinnerFrame++;
            }
            if (spinnerFrame > 2) {
               spinnerFrame = 0;
            }
            break;
         }
         case 25:
            // The scrollbar is drawn only while activeCount is below 1000, the visible share of
            // the content in thousandths.
            if (activeCount < 1000) {
               Graphics localGraphics4 = GameCanvasScreen.getInstance().getGraphics();
               // width is the track length here: width 120 and activeCount 250 give a 30 pixel
               // thumb and 90 pixels of free travel.
               int thumbLength = (width - 0) * activeCount / 1000;
               int thumbWidth = getImageWidth(655366);
               int trackTop = y + scrollTop;
               int freeLength = width - 0 - thumbLength;
               int range = scrollMax - scrollMin;
               // Same offset-to-position mapping and clamping as the type 14 slider.
               int position = -1000 * scrollOffset / range;
               if (position < 0) {
                  position = 0;
               }
               if (position > 1000) {
                  position = 1000;
               }
               int thumbY = trackTop + freeLength * position / 1000 + 0;
               int capHeight = getImageHeight(655366);
               int trackCapHeight = getImageHeight(655363);
               // The thumb is built from a top cap, a bottom cap and a tiled middle; when it is no
               // longer than two caps the middle is skipped and the caps overlap.
               int middleLength = thumbLength - capHeight * 2;
               // The track's drawn length comes from short property 5 rather than width, and it is
               // built the same way from two caps and a tiled middle.
               short trackLength = getShortProperty(item, 5);
               int trackHalf = getImageWidth(655362) / 2;
               int thumbHalf = thumbWidth / 2;
               int trackX = x + baseX;
               drawImage(localGraphics4, 655363, trackX, y + scrollTop, 0);
               drawImage(localGraphics4, 655361, trackX, y + scrollTop + trackLength - trackCapHeight, 0);
               drawTiled(localGraphics4, 655362, trackX, y + scrollTop + trackCapHeight, -1, trackLength - trackCapHeight * 2);
               // Centers the thumb on the track by lining up their half widths.
               int thumbX = trackX + trackHalf - thumbHalf;
               drawImage(localGraphics4, 655366, thumbX, thumbY, 0);
               drawImage(localGraphics4, 655364, thumbX, thumbY + thumbLength - capHeight, 0);
               if (middleLength > 0) {
                  drawTiled(localGraphics4, 655365, thumbX, thumbY + capHeight, -1, middleLength);
               }
            }
            break;
         case 26:
            ScrollPanel.drawItem(item, x, y);
            break;
         case 27:
            drawList(item, x, y);
            break;
         case 28:
            drawList(item, x, y);
            break;
         case 29:
            GridPanel.drawItem(item, x, y);
            break;
         case 30: {
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            // Shows the portrait with a frame when GameData.portrait exists, otherwise icon 7 in
            // its place.
            if (GameData.portrait != null) {
               Image portrait = GameData.portrait;
               int left = panelX;
               int top = panelY;
               graphics.drawImage(portrait, left, top, 0);
               drawFrame(graphics, portrait.getWidth(), 0, left, top);
            } else {
               drawIcon(graphics, 7, 0, panelX, panelY);
            }
            int font = fontIds[0];
            graphics.setColor(9079434);
            // A 90 pixel separator line, with the title right-aligned to its end.
            graphics.drawLine(panelX + iconSpacing, panelY + iconSpacing / 2, panelX + iconSpacing + 90, panelY + iconSpacing / 2);
            drawString(font, GameData.title, panelX + 90 - stringWidth(font, GameData.title), panelY + 3);
            // five icons, each as: id, x, y, and two unused slots
            int[] layout = new int[25];
            layout[0] = 6;
            layout[1] = panelX;
            layout[2] = panelY + iconSpacing + 18;
            layout[3] = 0;
            layout[4] = 1;
            layout[5] = 2;
            layout[6] = panelX + 9 + iconSpacing;
            layout[7] = panelY + iconSpacing + 18;
            layout[8] = 0;
            layout[9] = 1;
            int index = 0;
            layout[10] = 3;
            layout[11] = panelX + (9 + iconSpacing) * 2;
            layout[12] = panelY + iconSpacing + 18;
            layout[13] = 0;
            layout[14] = 1;
            layout[15] = 4;
            layout[16] = panelX + 23;
            layout[17] = panelY + iconSpacing * 2 + 18 + 9;
            layout[18] = 0;
            layout[19] = 1;
            layout[20] = 5;
            layout[21] = panelX + 23 + iconSpacing + 9;
            layout[22] = panelY + iconSpacing * 2 + 18 + 9;
            layout[23] = 0;
            layout[24] = 1;
            for (; index < 5; index++) {
               int state = 0;
               // Icons at index 5 - lockedCount and above get bit 1; for example, lockedCount 2
               // marks indices 3 and 4.
               if (index >= 5 - lockedCount) {
                  state = 0 | 1;
               }
               if (selectedIcon == index) {
                  // Linear search of the first five iconIds for the selected icon's id; if none
                  // matches, activeIcon becomes null.
                  int iconId = layout[index * 5];
                  int slot = 0;
                  byte[] data;
                  while (true) {
                     if (slot == 5) {
                        data = null;
                        break;
                     }
                     if (iconIds[slot] == iconId) {
                        data = iconData[slot];
                        break;
                     }
                     slot++;
                  }
                  activeIcon = data;
                  state |= 2;
               }
               drawIcon(graphics, layout[index * 5], state, layout[index * 5 + 1], layout[index * 5 + 2]);
            }
            break;
         }
         case 31:
            TablePanel.drawItem(item, x, y);
            break;
         case 32: {
            // Press feedback lasts 200 ms, after which pressTime returns to -1.
            if (pressTime >= 0 && now() - pressTime >= 200) {
               pressTime = -1;
            }
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            drawBackground(graphics);
            if (!showingResult) {
               // card carousel, wrapping around the item list
               int startX = getScreenWidth() / 2 - 16;
               // startX is where the current card goes, and cards are laid out from enough earlier
               // slots, plus one, to reach past the left edge. On a 240 pixel screen startX = 104
               // and before = 2, so drawing starts 3 slots earlier at slotX = 104 - 126 = -22.
               int before = startX / 42;
               int index = carouselIndex - before - 1;
               int slotX = startX - (carouselIndex - index) * 42;
               // Wraps a negative start index around the list: carouselIndex 1 in a 10-item list
               // starts at -2, which becomes 8.
               for (; index < 0; index += carouselItems.length) {}
               // Cards are drawn 42 pixels apart, with the index wrapping by modulo, until the
               // next slot would start past the right edge; the do-while always draws at least one
               // card.
               do {
                  int state = 0;
                  // State bits: 1 unavailable, 2 current, 4 or 8 for the picked card depending on
                  // dragPhase, 0x10 or 0x20 for the target.
                  if (!isAvailable(carouselItems[index])) {
                     state = 1;
                  }
                  if (index == carouselIndex) {
                     state |= 2;
                  }
                  if (pickedIndex == index) {
                     if (dragPhase == 0) {
                        state |= 4;
                     } else {
                        state |= 8;
                     }
                  }
                  if (targetIndex == index) {
                     if (dragPhase != 1) {
                        if (!targetHidden) {
                           state |= 0x20;
                        }
                     } else {
                        state |= 0x10;
                     }
                  }
                  int image;
                  // A -1 slot is drawn as image -1 itself; any other slot is a card index mapped
                  // through cardImages.
                  if (carouselItems[index] != -1) {
                     int card = carouselItems[index];
                     image = cardImages[card];
                  } else {
                     image = carouselItems[index];
                  }
                  drawIcon(graphics, image, state, slotX, carouselY);
                  slotX += 42;
                  index = (index + 1) % carouselItems.length;
               } while (slotX <= getScreenWidth());
            } else {
               int font = fontIds[0];
               // With resultValue -1, a random roll and the matches for leftCard are computed each
               // draw. The template is 198 for two matches, 199 for three, and 197 otherwise
               // (including 0 and 1), and one bonus line is appended per match, up to three.
               if (resultValue == -1) {
                  int roll = randomInt(0, 10);
                  int[] matches = new int[3];
                  int matchCount = findMatches(leftCard, roll, matches);
                  int templateId;
                  switch (matchCount) {
                     case 2:
                        templateId = 198;
                        break;
                     case 3:
                        templateId = 199;
                        break;
                     default:
                        templateId = 197;
                        break;
                  }
                  appendText(templateId, 384, 214, getScore(leftCard, roll));
                  if (matchCount > 0) {
                     appendText(384, 384, 200, getBonus(getRank(matches[0])));
                  }
                  if (matchCount > 1) {
                     appendText(384, 384, 201, getBonus(getRank(matches[1])));
                  }
                  if (matchCount > 2) {
                     appendText(384, 384, 202, getBonus(getRank(matches[2])));
                  }
               } else {
                  formatText(resultTextId, 384, 134, resultValue);
               }
               int textY = resultTextY;
               // The result line is centered on panelWidth, not on the screen width.
               int textX = panelWidth / 2 - stringWidth(font, getString(384)) / 2;
               drawString(font, getString(384), textX, textY);
            }
            int cardY = cardRowY + 26;
            int centerX = getScreenWidth() / 2;
            int picked = pickedIndex;
            int pickedCard;
            if (picked >= 0) {
               pickedCard = carouselItems[picked];
            } else {
               pickedCard = -1;
            }
            int target = targetIndex;
            int targetCard;
            if (target >= 0) {
               targetCard = carouselItems[target];
            } else {
               targetCard = -1;
            }
            // In phase 2 the pair shown is leftCard and rightCard themselves, skipping the
            // carousel lookup, and both are treated as present.
            if (dragPhase == 2) {
               picked = leftCard;
               pickedCard = picked;
               targetCard = rightCard;
               target = targetCard;
            }
            if (!singleCardMode) {
               drawImage(graphics, 655369, centerX, cardY, 3);
               // The picked card is always drawn once dragPhase leaves 0; in phase 0 it shows only
               // while the blink is on.
               if (picked >= 0 && (dragPhase != 0 || isBlinkOn())) {
                  drawCard(graphics, pickedCard, centerX - 25 - 22, cardY, true, 382, false);
               }
               if (target >= 0 && (dragPhase != 1 || isBlinkOn())) {
                  int targetX = centerX + 25 + 22;
                  boolean sameCard;
                  // sameCard tells drawCard that the target is the same card as the picked one.
                  if (targetCard == pickedCard) {
                     sameCard = true;
                  } else {
                     sameCard = false;
                  }
                  drawCard(graphics, targetCard, targetX, cardY, false, 383, sameCard);
                  return;
               }
               break;
            }
            // Single-card mode shows only the picked card, centered and blinking.
            if (picked >= 0 && isBlinkOn()) {
               drawCard(graphics, pickedCard, centerX, cardY, true, 382, false);
               return;
            }
            break;
         }
         case 34: {
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            drawTiled(graphics, 1638411, 8, 0, -1, 145);
            drawImage(graphics, 1638410, 9, 137, 0);
            drawImage(graphics, 1638412, 8, 23, 0);
            drawCardPreview(graphics, selectedSlot, true, 34, 143, false);
            int nameFont = fontIds[0];
            // The name and level lines are each centered on the width of the backing image that
            // starts at x 8.
            int nameWidth = stringWidth(nameFont, getString(nameTextIds[selectedSlot]));
            int nameX = 8 + getImageWidth(1638411) / 2 - nameWidth / 2;
            drawString(nameFont, getString(nameTextIds[selectedSlot]), nameX, 43);
            formatText(73, 385, 69, levelIndex + 1);
            int levelFont = fontIds[0];
            int levelWidth = stringWidth(levelFont, getString(385));
            int levelX = 8 + getImageWidth(1638411) / 2 - levelWidth / 2;
            drawString(levelFont, getString(385), levelX, 43 + getHeight(nameFont));
            // layoutStats runs before the baseline, captionY, rowSpacing, barTopGap and buttonsY
            // values below are read.
            layoutStats();
            int statsFont = fontIds[3];
            graphics.setColor(9079434);
            graphics.fillRect(82, baseline + getHeight(statsFont) + 1, 94, 1);
            formatText(75, 387, 82, shownCount);
            drawString(statsFont, getString(387), 82, baseline);
            drawString(fontIds[0], getString(74), 82 + stringWidth(statsFont, getString(387)) + 10, captionY);
            // Bars are stacked rowSpacing + 11 apart, starting below the underline and barTopGap;
            // rowSpacing 4 puts them 15 pixels apart.
            int spacing = rowSpacing + 11;
            int barY = baseline + getHeight(fontIds[3]) + 1 + 1 + barTopGap;
            int value = barValues[0];
            int limit = barLimits[0];
            drawStatBar(graphics, 82, barY, 76, 77, 83, 387, value, limit, focusRow == 0);
            value = barValues[1];
            limit = barLimits[1];
            int nextBarY = barY + spacing;
            drawStatBar(graphics, 82, nextBarY, 78, 79, 84, 388, value, limit, focusRow == 1);
            value = barValues[2];
            limit = barLimits[2];
            nextBarY += spacing;
            drawStatBar(graphics, 82, nextBarY, 80, 81, 85, 389, value, limit, focusRow == 2);
            int buttonY = buttonsY;
            // Buttons are one button-font line plus buttonGap apart, and rows 3 and 4 of focusRow
            // highlight them.
            int buttonStep = buttonGap + getHeight(fontIds[1]);
            drawButton(graphics, buttonY, 86, focusRow == 3);
            buttonY += buttonStep;
            drawButton(graphics, buttonY, 87, focusRow == 4);
            break;
         }
         case 35:
            ChartPanel.drawItem(item, x, y);
            break;
         case 37:
            drawStatusBar(item, x, y);
            break;
         case 39: {
            // intro animation, one phase after another
            redrawAll = true;
            Graphics localGraphics4 = GameCanvasScreen.getInstance().getGraphics();
            switch (introPhase) {
               case 0: {
                  localGraphics4.setColor(0);
                  localGraphics4.fillRect(0, 0, getScreenWidth(), getPanelWidth());
                  int logoHeight = getImageHeight(1966084);
                  int logoWidth = getImageWidth(1966084);
                  int logoX = getScreenWidth() / 2 - logoWidth / 2;
                  int logoY = getPanelWidth() / 2 - logoHeight / 2;
                  drawImage(localGraphics4, 1966084, logoX, logoY, 0);
                  // Phase 0 reveal: the logo is split into three bands, and two black bars per
                  // band shrink by one pixel per frame, so the logo opens up as introFrame grows.
                  int band = logoHeight / 3;
                  for (int index = 0; index < 3; index++) {
                     localGraphics4.setColor(0);
                     localGraphics4.fillRect(logoX, logoY + band * index + introFrame, logoWidth, band / 2 - introFrame);
                     localGraphics4.fillRect(logoX, logoY + band / 2 + band * index, logoWidth, band / 2 - introFrame);
                  }
                  break;
               }
               case 1: {
                  // Phase 1 narrows a colored column from both screen edges: inset grows linearly,
                  // so by the last frame the column is about 93 pixels wide.
                  int inset = (getScreenWidth() - 93) / 2 / frameCounts[introPhase] * introFrame;
                  int step = (16777215 - 16776960 + 147) / frameCounts[introPhase];
                  int color = step * introFrame <= 255 ? 16777215 - step * introFrame : 16776960 - (step * introFrame << 8);
                  localGraphics4.setColor(0);
                  localGraphics4.fillRect(0, 0, getScreenWidth(), getPanelWidth());
                  localGraphics4.setColor(color);
                  localGraphics4.fillRect(inset, 0, getScreenWidth() - inset * 2, getPanelWidth());
                  break;
               }
               case 2: {
                  if (introFrame == 0) {
                     phaseStart = now();
                  }
                  localGraphics4.setColor(0);
                  localGraphics4.fillRect(0, 0, getScreenWidth(), getPanelWidth());
                  int tileHeight = getImageHeight(1966085);
                  int tileWidth = getImageWidth(1966085);
                  int tileX = getScreenWidth() / 2 - tileWidth / 2;
                  // Tiles the full height, with one extra row so the bottom edge is covered.
                  for (int tileRow = 0; tileRow <= getPanelWidth() / tileHeight; tileRow++) {
                     drawImage(localGraphics4, 1966085, tileX, tileRow * tileHeight, 0);
                  }
                  int stripe = getImageHeight(1966088) * 2;
                  // The stripes scroll 345 pixels over the phase; stripeTop wraps modulo the
                  // stripe period so the copies keep covering the panel.
                  int scroll = 345 * introFrame / frameCounts[introPhase];
                  int stripeCount = getPanelWidth() / stripe + 2;
                  int stripeX = getScreenWidth() / 2 - getImageWidth(1966088) / 2;
                  for (int index = 0; index < stripeCount; index++) {
                     int stripeTop = -scroll;
                     if (-stripeTop > stripe) {
                        stripeTop %= stripe;
                     }
                     drawImage(localGraphics4, 1966088, stripeX, stripeTop + stripe * index, 0);
                  }
                  int frameTime = delays[introPhase] / frameCounts[introPhase];
                  int travel = getPanelWidth() + getImageHeight(1966083);
                  // Rise timing comes from the phase's frame time so each rising sprite takes
                  // about 500 ms. For example, delays 3000 and frameCounts 30 give 100 ms frames,
                  // 5 rise frames, and a step of (panel height + sprite height) / 5 per frame,
                  // enough to leave the top.
                  int riseFrames = 500 / frameTime;
                  int risePerFrame = travel / riseFrames;
                  // The first sprite starts 750 ms into the phase and the second at 1500 ms; each
                  // records the introFrame it started at, so elapsed counts frames from its own
                  // start.
                  if (now() - phaseStart > 750) {
                     if (firstRiseFrame == 0) {
                        firstRiseFrame = introFrame;
                     }
                     int elapsed = introFrame - firstRiseFrame;
                     if (elapsed < riseFrames) {
                        drawImage(localGraphics4, 1966083, tileX + 20, getPanelWidth() - elapsed * risePerFrame, 0);
                     }
                  }
                  if (now() - phaseStart > 1500) {
                     if (secondRiseFrame == 0) {
                        secondRiseFrame = introFrame;
                     }
                     int elapsed = introFrame - secondRiseFrame;
                     if (elapsed < riseFrames) {
                        drawImage(localGraphics4, 1966083, tileX + 67, getPanelWidth() - elapsed * risePerFrame, 0);
                     }
                  }
                  // This image moves up from y 220 to y 60 over the phase.
                  drawImage(localGraphics4, 1966081, tileX, 220 - 160 * introFrame / frameCounts[introPhase], 0);
                  for (int index = 0; index < stripeCount; index++) {
                     int stripeTop = stripe / 2 - scroll + 2;
                     if (-stripeTop > stripe) {
                        stripeTop %= stripe;
                     }
                     drawImage(localGraphics4, 1966087, stripeX, stripeTop + stripe * index, 0);
                  }
                  break;
               }
               case 3:
                  localGraphics4.setColor(16777215);
                  localGraphics4.fillRect(0, 0, getScreenWidth(), getPanelWidth());
                  break;
               case 4: {
                  if (introFrame == 0) {
                     phaseStart = now();
                  }
                  // Lift grows from 0 toward 94 pixels across the phase, and the final two frames
                  // pull it back by 1 and 2 pixels.
                  int lift = (100 - 9 + 3) * introFrame / frameCounts[introPhase];
                  if (introFrame == frameCounts[introPhase] - 2) {
                     lift--;
                  }
                  if (introFrame == frameCounts[introPhase] - 1) {
                     lift -= 2;
                  }
                  int halfWidth = getImageWidth(1900544);
                  int leftX = (getScreenWidth() - halfWidth * 2) / 2;
                  drawTiled(localGraphics4, 1966086, 0, 0, getScreenWidth(), getPanelWidth());
                  int topY = 100 - lift;
                  int sparkHeight = getImageHeight(524288);
                  int frameTime = delays[introPhase] / frameCounts[introPhase];
                  int travel = getPanelWidth() + sparkHeight * 2;
                  int riseFrames = 500 / frameTime;
                  int risePerFrame = travel / riseFrames;
                  int sparkX = 0;
                  int elapsed = -1;
                  // After 600 ms a spark rises at leftX + 40, and after 1300 ms it is replaced by
                  // one at leftX + 170 counted from its own start frame. elapsed -1 means no spark
                  // yet, and each spark has a copy drawn with transform 2 just below it.
                  if (now() - phaseStart > 600) {
                     if (firstRiseFrame == 0) {
                        firstRiseFrame = introFrame;
                     }
                     sparkX = leftX + 40;
                     elapsed = introFrame - firstRiseFrame;
                  }
                  if (now() - phaseStart > 1300) {
                     if (secondRiseFrame == 0) {
                        secondRiseFrame = introFrame;
                     }
                     elapsed = introFrame - secondRiseFrame;
                     sparkX = leftX + 170;
                  }
                  if (elapsed != -1) {
                     int sparkY = getPanelWidth() - elapsed * risePerFrame;
                     if (elapsed < riseFrames) {
                        drawImage(localGraphics4, 524288, sparkX, sparkY, 0);
                        drawImageTransformed(localGraphics4, 524288, 2, sparkX, sparkY + sparkHeight, 0);
                     }
                  }
                  drawImage(localGraphics4, 1900544, leftX, topY, 0);
                  // The right half is the same image drawn with transform 1 next to the left half.
                  drawImageTransformed(localGraphics4, 1900544, 1, leftX + halfWidth, topY, 0);
                  // Once the current spark is past half its rise, anchor records that point and
                  // the eye strip moves one column every 3 frames while blink is at most 15.
                  if ((elapsed != -1) && (elapsed > riseFrames / 2)) {
                     if (anchor == 0) {
                        anchor = elapsed;
                     }
                     int blink = elapsed - anchor;
                     int eyeWidth = getImageWidth(1900546) / 5;
                     int eyeHeight = getImageHeight(1900546);
                     if (blink <= 15) {
                        drawImageRegion(localGraphics4, 1900546, 0, leftX + 58, topY + 20, blink / 3 * eyeWidth, 0, eyeWidth, eyeHeight, 0);
                        drawImageRegion(localGraphics4, 1900546, 1, leftX + 125, topY + 20, blink / 3 * eyeWidth, 0, eyeWidth, eyeHeight, 0);
                     }
                  }
                  // Everything below the image is blacked out.
                  int floorY = topY + getImageHeight(1900544);
                  localGraphics4.setColor(0);
                  localGraphics4.fillRect(0, floorY, getScreenWidth(), getPanelWidth() - floorY);
                  break;
               }
               case 5: {
                  int halfWidth = getImageWidth(1900544);
                  int leftX = (getScreenWidth() - halfWidth * 2) / 2;
                  int rightX = halfWidth + leftX;
                  drawTiled(localGraphics4, 1966086, 0, 0, getScreenWidth(), getPanelWidth());
                  drawImage(localGraphics4, 1900544, leftX, 9, 0);
                  drawImageTransformed(localGraphics4, 1900544, 1, rightX, 9, 0);
                  int eyeWidth = getImageWidth(1900545) / 3;
                  int eyeHeight = getImageHeight(1900545);
                  // The eyes open over frames 0 to 2 and then stay on the last column.
                  int eyeFrame = introFrame > 2 ? 2 : introFrame;
                  drawImageRegion(localGraphics4, 1900545, 0, leftX + 71, 9 + 22, eyeFrame * eyeWidth, 0, eyeWidth, eyeHeight, 0);
                  drawImageRegion(localGraphics4, 1900545, 1, leftX + 114, 9 + 22, eyeFrame * eyeWidth, 0, eyeWidth, eyeHeight, 0);
                  int floorY = 9 + getImageHeight(1900544);
                  localGraphics4.setColor(0);
                  localGraphics4.fillRect(0, floorY, getScreenWidth(), getPanelWidth() - floorY);
                  // From frame 6 the logo is shown: frames 6 to 8 step through the three title
                  // rows while the band mask shrinks, and at frame 9 only the logo is drawn,
                  // unmasked.
                  if (introFrame >= 6) {
                     int titleWidth = getImageWidth(1966080);
                     int titleHeight = getImageHeight(1966080) / 3;
                     int logoHeight = getImageHeight(1966082);
                     int logoWidth = getImageWidth(1966082);
                     int logoX = getScreenWidth() / 2 - logoWidth / 2;
                     int logoY = getPanelWidth() - logoHeight - 4;
                     drawImage(localGraphics4, 1966082, logoX, logoY, 0);
                     if (introFrame != 9) {
                        int titleX = getScreenWidth() / 2 - titleWidth / 2;
                        if (introFrame < 9) {
                           drawImageRegion(localGraphics4, 1966080, 0, titleX, getPanelWidth() - titleHeight - 7, 0, (introFrame - 6) * titleHeight, titleWidth, titleHeight, 0);
                        }
                        int band = logoHeight / 4;
                        for (int index = 0; index < 4; index++) {
                           localGraphics4.setColor(0);
                           localGraphics4.fillRect(logoX, logoY + band * index + (introFrame - 6), logoWidth, band / 2 - (introFrame - 6));
                           localGraphics4.fillRect(logoX, logoY + band / 2 + band * index, logoWidth, band / 2 - (introFrame - 6));
                        }
                     }
                  }
                  break;
               }
               default:
                  break;
            }
            // Frame timing: animStart 0 starts the phase clock now, and afterwards introFrame is
            // elapsed time divided by the per-frame delay. For example, delays 1000 and
            // frameCounts 10 give frame 3 at 350 ms.
            if (introPhase != -1) {
               if (animStart != 0L) {
                  if (animStart > 0L) {
                     introFrame = (int) ((now() - animStart) / (delays[introPhase] / frameCounts[introPhase]));
                  }
               } else {
                  animStart = now();
               }
            }
            // When frames run out, animStart -1 freezes introFrame and phaseStart marks the start
            // of the hold. After initialStates[introPhase] ms the next phase starts at frame 0
            // with all rise anchors cleared, except after phase 5, where nextScreen is set.
            if (introFrame >= frameCounts[introPhase]) {
               if (animStart != -1) {
                  animStart = -1;
                  phaseStart = now();
               }
               if (now() - phaseStart >= initialStates[introPhase]) {
                  if (introPhase >= 5) {
                     nextScreen = ScreenIds.afterIntro;
                  } else {
                     introPhase += 1;
                  }
                  introFrame = 0;
                  animStart = 0L;
                  secondRiseFrame = (firstRiseFrame = anchor = 0);
                  return;
               }
            }
            break;
         }
         case 41:
            DialogPanel.drawDialog(item, x, y);
            break;
         case 42:
            TablePanel.drawItem(item, x, y);
            break;
         case 44: {
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            getFlagState();
            int top = bottomY;
            // The panel is one image plus the same image drawn with transform 2 below it, so it is
            // twice the image height, right-aligned and vertically centered from getFlagState().
            int panelHeight = getImageHeight(1048576) * 2;
            int panelLeft = getScreenWidth() - getImageWidth(1048576);
            int panelTop = getFlagState() + (getPanelWidth() - panelHeight) / 2;
            drawImage(graphics, 1048576, panelLeft, panelTop, 0);
            drawImageTransformed(graphics, 1048576, 2, panelLeft, panelTop + panelHeight / 2, 0);
            int arrowX = getScreenWidth() - getImageWidth(1638401);
            int arrowY = panelTop + panelHeight - getImageHeight(1638401);
            // The arrow sits at the panel's bottom-right and is shifted right by slideOffset.
            drawImage(graphics, 1638401, arrowX + slideOffset, arrowY, 0);
            wrapText(leftLabelItem, leftLabelX, leftLabelY);
            wrapText(rightLabelItem, rightLabelX, rightLabelY);
            long time = now();
            // For 5000 ms after slideStart in slideMode 1, slideOffset grows by one pixel per
            // slideSpeed ms; after that it keeps its last value.
            if (slideMode == 1 && time - slideStart < 5000) {
               slideOffset = (int) (time - slideStart) / slideSpeed;
            }
            redrawAll = true;
            return;
         }
         default:
            // An unknown type is reported on standard output, and the draw then ends with a
            // NullPointerException.
            System.out.println(new StringBuffer().append("unrecognized Item type ").append(getItemType(item)).toString());
            throw new NullPointerException();
      }
   }
}
