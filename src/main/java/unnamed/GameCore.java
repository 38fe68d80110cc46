/*
 * Turns keypad presses into multi-tap text edits and draws sprite frames, with each frame stored
 * in four mirrored variants. Frames come from packed images kept per instance in the static
 * instances array. Callers pass a packed id whose high 16 bits pick the instance and whose low 16
 * bits pick the frame. That frame's source rectangle is read from frameRects, and setRow is called
 * to select the flip variant before the clipped draw. The stream constructor reads a glyph and row
 * layout table and builds its image page with the archive constructor. The static helpers also
 * match runs against history to resize ranges in rangeTable, and fill per-side statusRows.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCore
  implements Enumeration
{
  /**
   * Each row holds character groups, each ended by a 0 char; handleInput2 walks to the group of
   * the pressed digit.
   */
  private static final char[][] charTable;
  private static final char[] charBuffer;
  private static final byte[] flagBytes;
  private static final int[][] attackTable;
  public static final int[] bitMasks;
  /**
   * Indexed by the high 16 bits of a packed sprite id; a null entry makes the draw methods do
   * nothing.
   */
  private static GameCore[] instances;
  private static boolean[] dirtyFlags;
  /**
   * Four shorts per frame, in the order source x, source y, width and height within the owning
   * image.
   */
  private static short[] frameRects;
  /**
   * Offset into frameRects where each instance's frames begin, so frame f of instance k starts at
   * frameStarts[k] + f * 4.
   */
  private static short[] frameStarts;
  private static int currentIndex;
  /**
   * Pairs of [start, length] over positions in history; -1 marks an unused pair.
   */
  private static int[][] rangeTable;
  private static int[][] statusRows;
  private static int maxCount;
  private static int pendingValue;
  private static boolean busyFlag;
  private static int[] auxValues;
  private static boolean secondaryFlag;
  private static boolean active;
  private static int modeValue;
  private static int stepCount;
  private static boolean readyFlag;
  private static int phaseCount;
  private static int selectionValue;
  private static int[] attackIndex;
  private static int slotCount;
  private static int[] attackStrength;
  private static int[] actionStates;
  private static int[] history;
  private static int levelValue;
  private static int cursorValue;
  private static int[] bounds;
  private static int[] copies;
  private static int frameLimit;
  private static int anchor;
  public static int baseline;
  public static int trackCount;
  public static int lastKey;
  public static int[] lookupTable;
  public static boolean[] enabledFlags;
  public static int[] fighterState;
  public static int depthValue;
  private GameCore page;
  private short[] glyphYOffsets;
  /**
   * Indexed [row][column]; the row is the flip bit set and the column is the frame, and rows not
   * built stay null.
   */
  private Image[][] frames;
  private char[] charCodes;
  private int frameCount;
  private byte[] advanceWidths;
  /**
   * Passed to Image.createImage as encoded image bytes whenever images are rebuilt, and set to
   * null once all frames are prebuilt.
   */
  private byte[] glyphTops;
  private byte[] glyphHeights;
  private short[] glyphXOffsets;
  private int currentColumn;
  private Image currentImage;
  private int currentRow;
  private int[] charOffsets;
  /**
   * Per-character advance; charOffsets holds their running sums, so the advances 3, 2 give the
   * offsets 0, 3.
   */
  private int[] charAdvances;
  private int headerByte;
  private int imageHeight;
  private int imageWidth;
  public GameCore next;
  public boolean cached;
  
  public static boolean handleInput2(int paramInt1, int paramInt2)
  {
    int i1 = resolveSlot(paramInt1, readFlagByte(paramInt1, 5));
    int i2 = 0;
    StringBuffer localStringBuffer = memoryString(i1);
    int i4 = -1;
    switch (KeyEventQueue.toKeyCode(paramInt2))
    {
    case 10: 
      i4 = 2;
      break;
    case 11: 
      i4 = 3;
      break;
    case 12: 
      i4 = 4;
      break;
    case 13: 
      i4 = 5;
      break;
    case 14: 
      i4 = 6;
      break;
    case 15: 
      i4 = 7;
      break;
    case 16: 
      i4 = 8;
      break;
    case 17: 
      i4 = 9;
      break;
    case 18: 
      return isAllowed(i1);
    case 8: 
      i4 = 0;
      break;
    case 9: 
      i4 = 1;
      break;
    case 1: 
    case 7: 
      // Keys 1 and 7 toggle edit mode and consume the key without touching the text.
      boolean bool = !hasPendingFlag(i1);
      setPendingFlag(i1, bool);
      return true;
    case 5: 
      // Outside edit mode this key falls through and acts like any other non-digit key.
      if (hasPendingFlag(i1)) {
        if (cursorPosition(i1) > 0)
        {
          releaseItem(i1);
          return true;
        }
        refreshCursor(i1);
        
        return true;
      }
      break;
    case 6: 
      if (hasPendingFlag(i1)) {
        // Advances the cursor by one, but never past the end of the text.
        if (cursorPosition(i1) < localStringBuffer.length())
        {
          int i3 = cursorPosition(i1);
          if (i3 < memoryString(i1).length())
          {
            writeSlot15(i1, i3 + 1);
          }
          refreshCursor(i1);
          return true;
        }
        refreshCursor(i1);
        return true;
      }
      break;
    case 19: 
      if (hasPendingFlag(i1))
      {
        // Cycles the value stored through writeSlot48: 0 becomes 1 at cursor 0 and 2 elsewhere, 1
        // becomes 2, and 2 becomes 1.
        int i5 = strengthOf(i1);
        switch (i5)
        {
        case 0: 
          if (cursorPosition(i1) == 0) {
            writeSlot48(i1, 1);
          } else {
            writeSlot48(i1, 2);
          }
          break;
        case 1: 
          writeSlot48(i1, 2);
          break;
        case 2: 
          writeSlot48(i1, 1);
        }
        refreshCursor(i1);
        return true;
      }
      break;
    }
    // a digit key outside edit mode starts a fresh text
    if (!hasPendingFlag(i1) && i4 != -1)
    {
      i2 = 1;
      localStringBuffer.setLength(0);
      clearText(i1);
      setPendingFlag(i1, true);
    }
    if ((hasPendingFlag(i1)) && (i4 != -1))
    {
      // a repeated press of the same key cycles the last character instead of inserting
      boolean bool1 = true;
      if ((soundVolumeOf(i1) != -1) && 
        (readField(i1, 245760, (byte)14) - 1 == i4) && (isUnassigned(i1)) && (
        !isTimeExpired(i1))) {
        bool1 = false;
      }
      int i6 = 0;
      int i7 = strengthOf(i1);
      char[] arrayOfChar1;
      if (bool1)
      {
        // Table 1 is used when the stored value is 1, or when it is 0 and the cursor is not at the
        // start; otherwise table 0 is used.
        if ((i7 == 1) || ((i7 == 0) && (cursorPosition(i1) != 0)))
        {
          arrayOfChar1 = charTable[1];
          
          applyMode(i1, 1);
        }
        else
        {
          arrayOfChar1 = charTable[0];
          
          applyMode(i1, 0);
        }
        // skip to the zero-terminated character group of the pressed key
        for (int n = 0; n < i4; n++)
        {
          while (arrayOfChar1[i6] != 0) {
            i6++;
          }
          i6++;
        }
      }
      else
      {
        // On a repeat press the same table, read back through soundVolumeOf, and the saved group
        // start from flag byte 21 are reused, so the cycle stays in one group.
        arrayOfChar1 = charTable[soundVolumeOf(i1)];
        i6 = readFlagByte(i1, 21);
      }
      writeSlot21(i1, i6);
      // When flag byte 31 is nonzero, a press always inserts charBuffer[digit] rather than
      // cycling.
      int n = readFlagByte(i1, 31) == 0 ? 0 : 1;
      if ((!bool1) && (n == 0))
      {
        int i8 = cursorPosition(i1) - 1;
        // Steps to the next character in the group and wraps at the 0 terminator, so for a group
        // of three a fourth press returns to index 0.
        int i9 = readField(i1, 16128, (byte)8) + 1;
        if (arrayOfChar1[(i6 + i9)] == 0) {
          i9 = 0;
        }
        writeSlot16128(i1, i9);
        
        // The character being cycled sits just before the cursor, because the first press advanced
        // the cursor past it.
        localStringBuffer.setCharAt(i8, arrayOfChar1[(i6 + i9)]);
        i2 = 1;
      }
      else if (localStringBuffer.length() < maxLength(i1))
      {
        char i10 = arrayOfChar1[i6];
        int i11 = cursorPosition(i1);
        if (n != 0) {
          i10 = charBuffer[i4];
        }
        i2 = 1;
        localStringBuffer.insert(i11, i10);
        writeSlot15(i1, i11 + 1);
        // Resets the cycle index so that the next repeat press steps from the group's first
        // character.
        writeSlot16128(i1, 0);
      }
      else
      {
        refreshCursor(i1);
      }
    }
    setLastDigit(i1, i4);
    if (i4 != -1) {
      // A digit arms timer 22 to 1000 ticks ahead; any other key calls clearAttack instead.
      setTimer(i1, 22, currentTicks() + 1000);
    } else {
      clearAttack(i1);
    }
    if (i2 != 0) {
      processEvent(i1);
    }
    // Keys that reach this point count as handled only when they were digits.
    return i4 != -1 ? true : false;
  }
  
  public static void drawLayers(Graphics paramGraphics, int paramInt1, int paramInt2, boolean[] paramArrayOfBoolean)
  {
    // The track is painted first, so that both units appear over it.
    TrackRenderer.paint(paramGraphics, paramInt1, paramInt2);
    // The unit with the larger bounds entry is drawn second within each of the four layers;
    // drawing is interleaved by layer, so a higher layer of either unit covers lower layers of
    // both.
    int b1 = bounds[1] < bounds[0] ? 1 : 0;
    int b2 = 1 - b1;
    for (int b3 = 0; b3 != 4; b3++)
    {
      if (paramArrayOfBoolean[b1]) {
        drawUnit(b1, paramGraphics, paramInt1, paramInt2, b3);
      }
      if (paramArrayOfBoolean[b2]) {
        drawUnit(b2, paramGraphics, paramInt1, paramInt2, b3);
      }
    }
  }
  
  public static void insertRun(int paramInt1, int paramInt2, int[] paramArrayOfInt, int paramInt3)
  {
    // Scans end positions from the newest down, so only the latest run equal to
    // paramArrayOfInt[0..paramInt3-1] is used, and it ends at i1.
    for (int i1 = totalRangeLength() - 1; i1 >= paramInt3 - 1; i1--)
    {
      boolean b = true;
      int i2 = i1;
      int i3 = paramInt3 - 1;
      for (; i2 > i1 - paramInt3; i2--)
      {
        if (history[i2] != paramArrayOfInt[i3])
        {
          b = false;
          break;
        }
        i3--;
      }
      if (b)
      {
        // find the range that holds the start of the match
        int i4 = 0;
        int i5 = i2 + 1;
        while (true)
        {
          if (i4 >= rangeTable.length)
          {
            i4 = -1;
            break;
          }
          int i7 = rangeTable[i4][0];
          int i9 = rangeTable[i4][1];
          if ((i5 >= i7) && (i5 < i7 + i9)) {
            break;
          }
          i4++;
        }
        // The range is resized to the run length; i6 is the growth, and later pairs are shifted by
        // i6. With i6 = 1, pair i4+1 takes pair i4+2's values and the last pair becomes -1, -1.
        int i6 = paramInt3 - rangeTable[i4][1];
        if (i6 != 0)
        {
          int i7 = i4 + 1;
          rangeTable[i4][1] = paramInt3;
          for (; i7 < rangeTable.length; i7++)
          {
            int i10 = -1;
            int i11 = -1;
            if (i7 + i6 < rangeTable.length)
            {
              i10 = rangeTable[(i7 + i6)][0];
              i11 = rangeTable[(i7 + i6)][1];
            }
            rangeTable[i7][0] = i10;
            rangeTable[i7][1] = i11;
          }
        }
        // Returns after the first match; when nothing matches, rangeTable is left unchanged.
        return;
      }
    }
  }
  
  public void setColumn(int paramInt)
  {
    if ((paramInt < this.frameCount) && (paramInt < 0)) {}
    // Rebuilds only when the column changes or no image exists yet.
    if ((paramInt < this.frameCount) && ((paramInt != this.currentColumn) || (this.currentImage == null)))
    {
      if ((this.glyphTops != null) && (this.glyphHeights != null))
      {
        // The old image is released and gc is run before decoding, so that two decoded images are
        // not held at once.
        this.currentImage = null;
        System.gc();
        // The remap is relative to the frame currently held in the bytes, so currentColumn must
        // still hold the old frame here.
        remapPixels(this.currentColumn, paramInt);
        this.currentImage = Image.createImage(this.glyphTops, 0, this.glyphTops.length);
      }
      else
      {
        this.currentImage = this.frames[this.currentRow][paramInt];
      }
      this.currentColumn = paramInt;
    }
  }
  
  public void setRow(int paramInt)
  {
    if (paramInt != this.currentRow)
    {
      if (this.glyphTops == null)
      {
        if ((paramInt >= 0) && (paramInt < 4) && (this.frames[paramInt] == null)) {}
        this.currentImage = this.frames[paramInt][this.currentColumn];
      }
      else
      {
        this.currentImage = null;
        System.gc();
        // The XOR gives the flip bits that differ from the current variant, so only the change is
        // applied to the bytes; currentRow is updated only afterwards.
        unfilterImage(paramInt ^ this.currentRow);
        this.currentRow = paramInt;
        this.currentImage = Image.createImage(this.glyphTops, 0, this.glyphTops.length);
      }
      this.currentRow = paramInt;
    }
  }
  
  public GameCore(byte[] paramArrayOfByte, int paramInt1, int paramInt2, byte[] paramArrayOfByte1, boolean paramBoolean1, boolean paramBoolean2)
  {
    parseArchive(paramArrayOfByte, paramInt1, paramInt2, paramArrayOfByte1);
    this.cached = paramBoolean2;
    if (!paramBoolean1)
    {
      this.frames = new Image[4][];
      for (int i1 = 0; i1 < 4; i1++) {
        // Builds only the rows whose flip bits are a subset of paramInt2; for example 1 gives rows
        // 0 and 1, and 3 gives all four.
        if ((i1 & paramInt2) == i1)
        {
          this.frames[i1] = new Image[this.frameCount];
          unfilterImage(i1 ^ this.currentRow);
          this.currentRow = i1;
          for (int i2 = 0; i2 < this.frameCount; i2++)
          {
            remapPixels(this.currentColumn, i2);
            this.currentColumn = i2;
            this.frames[i1][i2] = Image.createImage(this.glyphTops, 0, this.glyphTops.length);
          }
        }
        else
        {
          this.frames[i1] = null;
        }
      }
      // Once every variant is decoded, the source bytes are dropped, and setColumn and setRow then
      // just pick from frames.
      this.glyphTops = null;
      this.glyphHeights = null;
      System.gc();
      this.currentImage = this.frames[0][0];
    }
    else
    {
      // In lazy mode only one image exists at a time, and setColumn and setRow rebuild it from the
      // kept bytes.
      this.currentImage = Image.createImage(this.glyphTops, 0, this.glyphTops.length);
      System.gc();
    }
    this.currentRow = 0;
    this.currentColumn = 0;
  }
  
  public GameCore(byte[] paramArrayOfByte1, int paramInt1, int[] paramArrayOfInt, int paramInt2, byte[] paramArrayOfByte2, boolean paramBoolean)
  {
    // sort the requested frame ids ascending
    for (int i1 = 0; i1 != paramInt2; i1++)
    {
      // The ids are sorted with a selection sort; each id is frame << 2 | row.
      int i2 = -1;
      int i3 = Integer.MAX_VALUE;
      for (int i4 = i1; i4 != paramInt2; i4++) {
        if (i3 > paramArrayOfInt[i4])
        {
          i3 = paramArrayOfInt[i4];
          i2 = i4;
        }
      }
      int i4 = paramArrayOfInt[i1];
      paramArrayOfInt[i1] = paramArrayOfInt[i2];
      paramArrayOfInt[i2] = i4;
    }
    int i1 = 0;
    int i2 = 0;
    for (int i5 = 0; i5 != paramInt2; i5++)
    {
      // i2 collects the rows used and i1 the frames used; Java takes the shift count mod 32, so
      // only frames 0 to 31 map to distinct bits.
      i2 |= 1 << (paramArrayOfInt[i5] & 0x3);
      i1 |= 1 << (paramArrayOfInt[i5] >> 2);
    }
    parseArchive(paramArrayOfByte1, paramInt1, i2 >> 1, paramArrayOfByte2);
    this.cached = paramBoolean;
    this.frames = new Image[4][];
    for (int i3 = 0; i3 < 4; i3++) {
      if (isBitSet(i3, i2)) {
        this.frames[i3] = new Image[this.frameCount];
      } else {
        this.frames[i3] = null;
      }
    }
    int i3 = 0;
    // Because the ids are sorted, walking frames and then rows meets them in order, so one index
    // i3 is enough. For ids {0, 5}, frame 0 row 0 is built first, then frame 1 row 1, and the loop
    // then returns.
    for (int i4 = 0; i4 < this.frameCount; i4++) {
      if (isBitSet(i4, i1))
      {
        remapPixels(this.currentColumn, i4);
        this.currentColumn = i4;
        for (int i5 = 0; i5 < 4; i5++) {
          if ((paramArrayOfInt[i3] >> 2 == i4) && ((paramArrayOfInt[i3] & 0x3) == i5))
          {
            unfilterImage(i5 ^ this.currentRow);
            i3++;this.currentRow = i5;
            this.currentImage = (this.frames[i5][i4] = Image.createImage(this.glyphTops, 0, this.glyphTops.length));
            if (i3 == paramInt2)
            {
              this.glyphTops = null;
              this.glyphHeights = null;
              System.gc();
              
              return;
            }
          }
        }
      }
    }
    this.glyphTops = null;
    this.glyphHeights = null;
    System.gc();
  }
  
  public GameCore(InputStream paramInputStream, byte[] paramArrayOfByte)
    throws IOException
  {
    try
    {
      // header: three skipped bytes and a format marker
      paramInputStream.read();
      paramInputStream.read();
      paramInputStream.read();
      if (paramInputStream.read() != 100) {}
      // The three single bytes below are stored as they are; the starting column is read as a
      // signed byte.
      this.headerByte = paramInputStream.read();
      this.currentRow = paramInputStream.read();
      this.currentColumn = ((byte)paramInputStream.read());
      int i1 = paramInputStream.read();
      int[] arrayOfInt1 = new int[i1];
      int[] arrayOfInt2 = new int[i1];
      // Each row has a height in arrayOfInt1 and a glyph count in arrayOfInt2.
      for (int i3 = 0; i3 < i1; i3++)
      {
        arrayOfInt1[i3] = paramInputStream.read();
        arrayOfInt2[i3] = paramInputStream.read();
      }
      int i7 = 0;
      // The glyph count is little-endian.
      int i2 = paramInputStream.read() | paramInputStream.read() << 8;
      this.advanceWidths = new byte[i2];
      this.glyphHeights = new byte[i2];
      this.glyphTops = new byte[i2];
      this.glyphXOffsets = new short[i2];
      this.glyphYOffsets = new short[i2];
      int i8 = 0;
      int i6 = 0;
      int i5 = arrayOfInt1[0];
      int i4 = i5;
      int i9 = 0;
      // Glyphs are laid out left to right across rows. With heights {10, 12}, counts {2, 1} and
      // advances 5, 6 and 7, the glyphs get x, y of 0, 0, then 5, 0, then 0, 10, with height 12.
      for (int i10 = 0; i10 < i2; i10++)
      {
        i7++;
        this.advanceWidths[i10] = ((byte)paramInputStream.read());
        
        this.glyphTops[i10] = ((byte)paramInputStream.read());
        
        this.glyphHeights[i10] = ((byte)i4);
        this.glyphYOffsets[i10] = ((short)i6);
        this.glyphXOffsets[i10] = ((short)i9);
        i9 += this.advanceWidths[i10];
        // end of a row: move down by the row height and start the next row
        if (i7 >= arrayOfInt2[i8])
        {
          i9 = 0;
          i8++;
          i6 += i4;
          i7 = 0;
          if (i8 < i1)
          {
            i4 = arrayOfInt1[i8];
            if (i4 > i5) {
              i5 = i4;
            }
          }
        }
      }
      this.frameCount = (paramInputStream.read() | paramInputStream.read() << 8);
      
      this.charCodes = new char[this.frameCount];
      this.charAdvances = new int[this.frameCount];
      this.charOffsets = new int[this.frameCount];
      int i11 = 0;
      int i12;
      for (i12 = 0; i12 < this.frameCount; i12++)
      {
        // Character codes are 16-bit little-endian.
        this.charCodes[i12] = ((char)(paramInputStream.read() | paramInputStream.read() << 8));
        
        this.charAdvances[i12] = paramInputStream.read();
        this.charOffsets[i12] = i11;
        i11 += this.charAdvances[i12];
      }
      // The page length is read big-endian, unlike the counts above.
      i12 = paramInputStream.read() << 8 | paramInputStream.read();
      byte[] arrayOfByte = new byte[i12];
      paramInputStream.read(arrayOfByte, 0, i12);
      // Row mask 0 with prebuilding means the page gets only unflipped frames.
      this.page = new GameCore(arrayOfByte, i12, 0, paramArrayOfByte, false, false);
    }
    catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException)
    {
      localArrayIndexOutOfBoundsException.printStackTrace();
    }
  }
  
  public void drawClipped(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    // The anchor uses the Graphics constants: RIGHT (8) moves left by the width and HCENTER (1) by
    // half of it; BOTTOM (32) and VCENTER (2) do the same vertically.
    if (paramInt7 != 0)
    {
      if ((paramInt7 & 0x8) == 0)
      {
        if ((paramInt7 & 0x1) != 0) {
          paramInt1 -= (paramInt5 >> 1);
        }
      }
      else {
        paramInt1 -= paramInt5;
      }
      if ((paramInt7 & 0x20) == 0)
      {
        if ((paramInt7 & 0x2) != 0) {
          paramInt2 -= (paramInt6 >> 1);
        }
      }
      else {
        paramInt2 -= paramInt6;
      }
    }
    int i1 = paramGraphics.getClipX();
    int i2 = paramGraphics.getClipY();
    int i3 = paramGraphics.getClipWidth();
    int i4 = paramGraphics.getClipHeight();
    paramGraphics.clipRect(paramInt1, paramInt2, paramInt5, paramInt6);
    // The clip shows only the width by height window, and the image is drawn offset so that source
    // point (paramInt3, paramInt4) lands on the anchored corner.
    paramGraphics.drawImage(this.currentImage, paramInt1 - paramInt3, paramInt2 - paramInt4, 0);
    // The caller's clip is restored, so clipping does not leak to later draws.
    paramGraphics.setClip(i1, i2, i3, i4);
  }
  
  public static void drawSprite(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    GameCore local_bv = instances[(paramInt1 >> 16)];
    int i1 = paramInt2 & 0xFF;
    if (local_bv != null)
    {
      int i2 = frameStarts[(paramInt1 >> 16)] + (paramInt1 & 0xFFFF) * 4;
      
      int i3 = frameRects[(i2 + 0)];
      
      int i4 = frameRects[(i2 + 1)];
      
      short s1 = frameRects[(i2 + 2)];
      short s2 = frameRects[(i2 + 3)];
      // Bit 0 mirrors the source x inside the flipped image: with width 100, x 10 and frame width
      // 20, x becomes 70. Bit 1 does the same vertically.
      if ((i1 & 0x1) != 0) {
        i3 = local_bv.imageWidth - i3 - s1;
      }
      if ((i1 & 0x2) != 0) {
        i4 = local_bv.imageHeight - i4 - s2;
      }
      local_bv.setRow(i1);
      try
      {
        // Draw exceptions are swallowed, so a failed frame is simply skipped.
        local_bv.drawClipped(paramGraphics, paramInt3, paramInt4, i3, i4, s1, s2, paramInt5);
      }
      catch (Exception localException) {}
    }
  }
  
  public static void drawScaled(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9)
  {
    int i1 = paramInt2 & 0xFF;
    GameCore local_bv = instances[(paramInt1 >> 16)];
    if (local_bv != null)
    {
      int i2 = frameStarts[(paramInt1 >> 16)] + (paramInt1 & 0xFFFF) * 4;
      
      // Offsets into the frame by paramInt5 and paramInt6 and uses paramInt7 by paramInt8 as the
      // size, which draws a sub-rectangle of the frame.
      int i3 = frameRects[(i2 + 0)] + paramInt5;
      
      int i4 = frameRects[(i2 + 1)] + paramInt6;
      if ((i1 & 0x1) != 0) {
        i3 = local_bv.imageWidth - i3 - paramInt7;
      }
      if ((i1 & 0x2) != 0) {
        i4 = local_bv.imageHeight - i4 - paramInt8;
      }
      local_bv.setRow(i1);
      try
      {
        local_bv.drawClipped(paramGraphics, paramInt3, paramInt4, i3, i4, paramInt7, paramInt8, paramInt9);
      }
      catch (Exception localException) {}
    }
  }
  
  public static void drawTiled(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10)
  {
    int i1 = paramInt2 & 0xFF;
    int i2 = paramInt1 >> 16;
    int i3 = frameStarts[(paramInt1 >> 16)] + (paramInt1 & 0xFFFF) * 4;
    // A negative tile width or height falls back to the frame's size, and a negative area size
    // falls back to one tile.
    if (paramInt9 < 0) {
      paramInt9 = frameWidth(paramInt1);
    }
    if (paramInt10 < 0) {
      paramInt10 = frameHeight(paramInt1);
    }
    int i4 = paramInt5 < 0 ? paramInt9 : paramInt5;
    int i5 = paramInt6 < 0 ? paramInt10 : paramInt6;
    int i6 = frameRects[(i3 + 0)] + paramInt7;
    
    int i7 = frameRects[(i3 + 1)] + paramInt8;
    GameCore local_bv = instances[i2];
    if (local_bv != null)
    {
      if ((i1 & 0x1) != 0) {
        i6 = local_bv.imageWidth - i6 - paramInt9;
      }
      if ((i1 & 0x2) != 0) {
        i7 = local_bv.imageHeight - i7 - paramInt10;
      }
      local_bv.setRow(i1);
      try
      {
        int i8 = paramGraphics.getClipX();
        int i9 = paramInt3 + i4;
        int i10 = paramGraphics.getClipY();
        int i11 = paramGraphics.getClipWidth();
        int i12 = paramInt4 + i5;
        int i13 = paramGraphics.getClipHeight();
        
        // repeat the frame over the area, clipped to both the area and the current clip
        for (int i22 = paramInt4; (i22 < i12) && (i22 <= i10 + i13); i22 += paramInt10) {
          if (i22 + paramInt10 >= i10) {
            for (int i23 = paramInt3; (i23 < i9) && (i23 <= i8 + i11); i23 += paramInt9) {
              if (i23 + paramInt9 >= i8)
              {
                int i14 = i23 >= i8 ? i23 : i8;
                int i15 = i22 >= i10 ? i22 : i10;
                // Each tile's clip is the overlap of the tile, the saved clip and the area; for
                // example the last tile in a 50-wide area of 20-wide tiles is cut to 10.
                int i16 = i8 + i11 > i23 + paramInt9 ? i23 + paramInt9 - i14 : i8 + i11 - i14;
                int i17 = i10 + i13 > i22 + paramInt10 ? i22 + paramInt10 - i15 : i10 + i13 - i15;
                
                if (i14 + i16 > i9) {
                  i16 = i9 - i14;
                }
                if (i15 + i17 > i12) {
                  i17 = i12 - i15;
                }
                paramGraphics.setClip(i14, i15, i16, i17);
                paramGraphics.drawImage(local_bv.currentImage, i23 - i6, i22 - i7, 0);
              }
            }
          }
        }
        paramGraphics.setClip(i8, i10, i11, i13);
      }
      catch (Exception localException) {}
    }
  }
  
  private static void setTileInfo(int paramInt1, int paramInt2, int paramInt3)
  {
    // Buckets paramInt2: below 35 gives 0, 35 to 42 gives 1, 43 to 64 gives 2, and 65 or more
    // gives 3, so 40 gives 1.
    statusRows[paramInt1][1] = (paramInt2 < 43 ? paramInt2 < 35 ? 0 : 1 : paramInt2 < 65 ? 2 : 3);
    statusRows[paramInt1][2] = paramInt3;
    statusRows[paramInt1][3] = (remainingTime(paramInt1) != totalTime(paramInt1) ? 1 : 0);
    // Gives the quarter of time left: with a total of 100 and 60 remaining this is 60 / 25 = 2,
    // and full time gives 4.
    statusRows[paramInt1][4] = (
      remainingTime(paramInt1) / (totalTime(paramInt1) / 4));
    // 0 when this side is dirty, otherwise 1.
    statusRows[paramInt1][5] = (dirtyFlags[paramInt1] != false ? 0 : 1);
    // state of the other side
    int i1 = 1 - paramInt1;
    switch (actionStates[i1])
    {
    case 0: 
      switch (fighterState[i1])
      {
      case 8: 
      case 9: 
        statusRows[paramInt1][6] = 4;
        runScriptNode(paramInt1, 0);
        return;
      }
      break;
    case 1: 
      statusRows[paramInt1][6] = 3;
      runScriptNode(paramInt1, 0);
      return;
    case 2: 
      statusRows[paramInt1][6] = 2;
      runScriptNode(paramInt1, 0);
      return;
    }
    // With no special opponent state, slot 6 holds the opponent's dirty flag as 1 or 0; every
    // branch ends by calling runScriptNode with 0.
    statusRows[paramInt1][6] = (dirtyFlags[i1] != false ? 1 : 0);
    runScriptNode(paramInt1, 0);
  }
}
