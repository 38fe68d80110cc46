/*
 * Keeps the program's shared state in static tables and offers helpers over it: fixed-offset
 * readers and writers for records that integer handles locate in byteBuffer, per-slot setup with a
 * three-entry history ring, option cycling by key code, and panel placement driven by the bits of
 * inputMask. startGame must run first, because it allocates byteBuffer, loads the first rows of
 * the value tables, builds random and the panel item, and returns the game handle or 0. On each
 * frame, updateFrame acts on inputMask bits and, when drawing, calls dispatchKeys. resetPhase
 * separately advances the two-point rotation kept in angles, radius and the center.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * Instances serve as Enumeration objects whose only per-instance state is cursor and total.
 * startGame creates two of them, stored in current and activeStrBuf.
 */
public class DisplayUtil implements Enumeration {
   private static final char[][] charTable;
   private static final char[] charBuffer;
   private static final byte[] byteTable;
   private static final short[] shortTable;
   private static final byte[] byteTable2;
   private static final int[][] attackTable;
   private static final byte[] byteBlob;
   private static final int[] colorTable;
   public static final int[] slotTable;
   private static int[] slotColors;
   private static int[][] recordRows;
   private static DisplayUtil activeStrBuf;
   /**
    * A null entry marks a free text slot. openNewRecord claims the first null entry and stores its
    * index in the record.
    */
   private static StringBuffer[] textBuffers;
   private static boolean[] slotFlags;
   private static int[][] colorRows;
   private static int[] colorIndex;
   private static short[][] presetRows;
   private static boolean pauseRequested;
   private static Vector history2;
   private static int[] flagsTable;
   private static DisplayUtil current;
   private static boolean paused;
   private static int[][] entryTimes;
   private static RecordStore recordStore;
   private static boolean[] canCombo;
   private static int[] slotParams;
   private static boolean initialized;
   private static int pendingCount;
   private static boolean[] slotDone;
   private static int[][] entryColors;
   private static int currentIndex;
   private static int[] indexTable;
   private static int[][] entryArgs;
   private static boolean optionFlag;
   /**
    * Each slot holds a [start, length] pair into history. The pair -1, -1 means the slot has no
    * range, and releaseSlot leaves it that way.
    */
   private static int[][] rangeTable;
   private static int[][][] layerTable;
   private static int[][] entryValues;
   private static int[] firstBase;
   private static int[] fontIds;
   private static int[] rowOffsets;
   private static boolean confirmFlag;
   private static int[][] patternRows;
   private static int stepCount;
   private static int[] cursorTable;
   private static boolean cursorActive;
   private static int labelId;
   private static int viewOffset;
   private static int[] valueTable;
   private static boolean busyFlag;
   private static int xPos;
   private static boolean advanced;
   private static boolean ready;
   private static int level;
   private static boolean ackFlag;
   private static int offsetValue;
   private static int modeValue;
   private static boolean active;
   private static int auxValue;
   private static int selection;
   private static int stateValue;
   private static boolean locked;
   private static int[] activePattern;
   private static boolean rotating;
   private static int gameHandle;
   /**
    * Number of filled ring entries for each slot, from 0 to 3. recordEntry stops increasing it at
    * 3 and advances ringStarts instead.
    */
   private static int[] counts;
   private static int pointer;
   private static int[] channels;
   private static int panelItem;
   private static int[] presetValues;
   private static int[] rangeValues;
   private static int lastHeight;
   private static int[] slotProgress;
   private static int baseTime;
   private static int lastWidth;
   private static int[] slotRates;
   private static int lastY;
   private static int[] alternates;
   private static int lastX;
   private static int frameCount;
   private static int totalCount;
   private static int[] scaleTable;
   private static int bankIndex;
   private static int[] primaryValues;
   private static int[] auxTable;
   private static int counterValue;
   private static int[] secondaryValues;
   /**
    * Position of the oldest ring entry for each slot. It grows by one on every overwrite and is
    * only used modulo 3.
    */
   private static int[] ringStarts;
   private static int extraValue;
   private static int rowCount;
   private static int secondaryValue;
   private static int primaryValue;
   private static int[] history;
   private static int tertiaryValue;
   private static int[] slotModes;
   private static int currentValue;
   private static int capacity;
   private static int[] caps;
   private static int lastDirection;
   private static int cooldown;
   private static int cycle;
   private static int targetColumn;
   private static int targetRow;
   private static int[] pointsY;
   private static int[] offsets;
   private static int firstOffset;
   private static int[] pointerDeltas;
   private static int depthLimit;
   private static int[] angles;
   private static int thirdOffset;
   private static int[] pointsX;
   private static int[] angleSteps;
   private static int[] bounds;
   private static int[] typeOrder;
   private static int[] actionState;
   private static int[] bombTimers;
   private static int[] tertiaryValues;
   private static int secondOffset;
   private static int phaseValue;
   private static int phaseIndex;
   private static int eventCount;
   private static int stepValue;
   private static int tickCount;
   private static int holdStart;
   private static int lastStepTime;
   public static int screenHeight;
   public static int[] lookupTable;
   /**
    * Record storage that the handle-based readers and writers index into. Each call to startGame
    * replaces it with a new 12450-byte array, so earlier contents are lost.
    */
   public static byte[] byteBuffer;
   public static boolean[] slotEnabled;
   public static boolean[] completedFlags;
   public static boolean[] slotLoops;
   /**
    * Created in startGame. spawnParticles draws from it, so startGame has to have run before
    * spawnParticles.
    */
   public static Random random;
   public static int extraCount;
   public static int stepCounter;
   /**
    * In dispatchKeys, bit 1 enables the horizontal group and bit 2 the vertical group. startGame
    * sets it to 3, which enables both.
    */
   public static int enabledAxes;
   public static int inputMask;
   public static int screenWidth;
   public static int viewWidth;
   public static int viewHeight;
   public static int centerY;
   /**
    * resetPhase only applies a change that keeps this within 768 to 3072.
    */
   public static int radius;
   public static int heading;
   public static int centerX;
   private int cursor;
   private int total;

   // Keeps the last three entries of a slot in a ring.
   private static void recordEntry(int slot, int arg, int value) {
      // The write index is computed before the counters change, so while filling it is the next
      // free cell. Once full, it is the oldest cell, which gets overwritten. For example, with
      // ringStarts 4 and counts 3, idx is (4+3)%3 = 1 and ringStarts becomes 5, so the oldest
      // entry now sits at 5%3 = 2.
      int idx = (ringStarts[slot] + counts[slot]) % 3;
      if (counts[slot] != 3) {
         int count = counts[slot];
         counts[slot] = count + 1;
      } else {
         int start = ringStarts[slot];
         ringStarts[slot] = start + 1;
      }
      // The slot's current color index and color are copied into the ring, so later setupSlot
      // calls do not change entries already recorded.
      int color = colorIndex[slot];
      int slotColor = slotColors[slot];
      colorRows[slot][idx] = color;
      entryColors[slot][idx] = slotColor;
      entryArgs[slot][idx] = arg;
      entryValues[slot][idx] = value;
      entryTimes[slot][idx] = timeNow();
   }

   private static boolean checkMoveAllowed(int moveDir, int tileType) {
      int limit = rowCount;
      // The last row, rowCount-1, allows only one direction per phase: 4 in phase 0, 2 in phase 2
      // and 3 in phase 3. Phase 1 and any other value fall through to the general test below.
      if (tileType >= limit - 1) {
         switch (getPhase(phaseIndex)) {
            case 0:
               if (moveDir == 4) {
                  return true;
               }

               return false;
            case 1:
            default:
               break;
            case 2:
               if (moveDir == 2) {
                  return true;
               }

               return false;
            case 3:
               if (moveDir == 3) {
                  return true;
               }

               return false;
         }
      }

      // This band also catches the last row when its phase fell through above. The row before the
      // last forbids the direction the last row would require. For example, with rowCount 10,
      // tileType 8, phase 0 and moveDir 4, the result is false.
      if (tileType >= limit - 2) {
         switch (getPhase(phaseIndex)) {
            case 0:
               if (moveDir == 4) {
                  return false;
               }
               break;
            case 1:
            default:
               break;
            case 2:
               if (moveDir == 2) {
                  return false;
               }
               break;
            case 3:
               if (moveDir == 3) {
                  return false;
               }
         }
      }

      // A move that repeats lastDirection is always refused. Any other move is decided by
      // isObjectActive.
      return lastDirection != moveDir ? isObjectActive(moveDir) : false;
   }

   public static boolean navigateOption(int slot, int key) {
      // The option record is found through the byte at offset 5 of the slot. Its selected index is
      // at offset 11 and the option count at offset 10.
      int type = readSlotByte(slot, 5);
      int index = setIndexState_getIndex(slot, type);
      int selected = readSlot11(index);
      int count = readSlot10(index);
      switch (KeyEventQueue.toKeyCode(key)) {
         // Keys 3 and 10 step backwards, wrapping from 0 to count-1. With a count of 5, pressing
         // one of them at 0 gives 4. Returning false tells the caller the key was consumed.
         case 3:
         case 10:
            if (selected > 0) {
               selected--;
               setIndexState(index, selected);
            } else {
               selected = count - 1;
               setIndexState(index, selected);
            }

            return false;
         case 4:
         case 16:
            if (selected < count - 1) {
               selected++;
               setIndexState(index, selected);
            } else {
               selected = 0;
               setIndexState(index, selected);
            }

            return false;
         // Any other key is left unhandled and reported with true, so the caller can process it.
         default:
            return true;
      }
   }

   private static void releaseSlot(int slot) {
      // The range is read before it is reset to -1, -1. A second call therefore finds no range and
      // clears nothing, and a slot that never had a range skips the loop.
      int start = rangeTable[slot][0];
      int length = rangeTable[slot][1];
      rangeTable[slot][0] = -1;
      rangeTable[slot][1] = -1;
      if (start >= 0 && length > 0) {
         for (int pos = start; pos < start + length; pos++) {
            history[pos] = -1;
         }
      }
   }

   /**
    * Each of these accessors reads one fixed offset of the record at the handle. A name with Alt
    * reads the same offset as its twin without Alt, and Short, Double and the plain name choose
    * readSlotShort, readSlotInt or readSlotByte.
    */
   public static int readSlot11(int i1) {
      return readSlotByte(i1, 11);
   }

   public static int readSlot11Alt(int i1) {
      return readSlotByte(i1, 11);
   }

   private static int readSlot12(int i1) {
      return readSlotByte(i1, 12);
   }

   public static int readSlot12Alt(int i1) {
      return readSlotByte(i1, 12);
   }

   public static int readSlot10(int i1) {
      return readSlotByte(i1, 10);
   }

   public static int readSlot10Alt(int i1) {
      return readSlotByte(i1, 10);
   }

   public static int readSlot10Short(int i1) {
      return readSlotShort(i1, 10);
   }

   public static int readSlot9Short(int i1) {
      return readSlotShort(i1, 9);
   }

   public static int readSlot27Short(int i1) {
      return readSlotShort(i1, 27);
   }

   private static int readSlot27ShortAlt(int i1) {
      return readSlotShort(i1, 27);
   }

   public static int readSlot6Short(int i1) {
      return readSlotShort(i1, 6);
   }

   public static int readSlot6ShortAlt(int i1) {
      return readSlotShort(i1, 6);
   }

   public static int readSlot15Short(int i1) {
      return readSlotShort(i1, 15);
   }

   public static int readSlot31Short(int i1) {
      return readSlotShort(i1, 31);
   }

   public static int readSlot8Short(int i1) {
      return readSlotShort(i1, 8);
   }

   public static int readSlot8ShortAlt(int i1) {
      return readSlotShort(i1, 8);
   }

   public static int readSlot7Short(int i1) {
      return readSlotShort(i1, 7);
   }

   public static int readSlot7ShortAlt(int i1) {
      return readSlotShort(i1, 7);
   }

   public static int readSlot12Short(int i1) {
      return readSlotShort(i1, 12);
   }

   public static int getItemCount(int handle) {
      return readSlotShort(handle, 13);
   }

   private static int readSlot32Double(int i1) {
      return readSlotInt(i1, 32);
   }

   public static int readSlot9(int i1) {
      return readSlotByte(i1, 9);
   }

   public static int slotOffset(int handle, int index) {
      // The first byte of the pair at handle+4+index*2 is read as unsigned. For example, the byte
      // -56 becomes 200.
      int entry = byteBuffer[handle + 4 + index * 2 + 0];
      if (entry < 0) {
         entry += 256;
      }

      // The result is relative to the handle. It skips the 4-byte header and (slotCount+1)
      // two-byte pairs, then moves 3 bytes per entry. With 3 slots and entry 2, it gives 4 + 8 + 6
      // = 18.
      return 4 + (getSlotCount(handle) + 1) * 2 + entry * 3;
   }

   public static int slotByte(int handle, int i1) {
      // The second byte of the same pair is returned signed, without the unsigned correction that
      // slotOffset applies.
      return byteBuffer[handle + 4 + i1 * 2 + 1];
   }

   public static int slotShort13(int handle, int i1) {
      // Consecutive fields are two bytes apart starting at offset 13, so i1 = 2 reads offset 17.
      // slotInt11 below steps four bytes from offset 11 in the same way.
      return readSlotShort(handle, 13 + i1 * 2);
   }

   public static int slotInt11(int handle, int i1) {
      return readSlotInt(handle, 11 + i1 * 4);
   }

   public static int lookupCode(int handle, String text) {
      // Measures the whole string from 0 to its length. A null text throws NullPointerException at
      // text.length().
      return stringWidth(handle, text, 0, text.length());
   }

   public static void init(int xArg, int yArg, int i3, int i4) {
      // The rectangle and the starting tick are stored first. Every sound channel then gets one
      // tickSound call with the new x and width.
      lastX = xArg;
      lastY = yArg;
      lastWidth = i3;
      lastHeight = i4;
      baseTime = currentTick();

      for (int channel = 0; channel < channels.length; channel++) {
         tickSound(channel, xArg, i3);
      }
   }

   private static void writeSlot16128(int handle, int value) {
      // These three writers hand showEntryInfo different fixed constant pairs together with the
      // same value. The other writers narrow the value with a cast, so out-of-range input wraps:
      // 300 stored as a byte becomes 44, and 40000 stored as a short becomes -25536.
      showEntryInfo(handle, 16128, (byte)8, value);
   }

   private static void writeSlot48(int handle, int value) {
      showEntryInfo(handle, 48, (byte)4, value);
   }

   private static void writeSlot15(int handle, int value) {
      showEntryInfo(handle, 15, (byte)0, value);
   }

   private static void writeSlot21(int handle, int value) {
      receiveAction(handle, 21, (byte)value);
   }

   public static void writeSlot11(int handle, int value) {
      receiveAction(handle, 11, (byte)value);
   }

   private static void writeSlot11Alt(int handle, int value) {
      receiveAction(handle, 11, (byte)value);
   }

   private static void writeSlot12(int handle, int value) {
      receiveAction(handle, 12, (byte)value);
   }

   private static void writeSlot12Alt(int handle, int value) {
      receiveAction(handle, 12, (byte)value);
   }

   public static void writeSlot17(int handle, int value) {
      receiveAction(handle, 17, (byte)value);
   }

   public static void writeSlot10(int handle, int value) {
      receiveAction(handle, 10, (byte)value);
   }

   public static void writeSlot10Alt(int handle, int value) {
      receiveAction(handle, 10, (byte)value);
   }

   public static void writeSlot27Short(int handle, int value) {
      setShortSlot(handle, 27, (short)value);
   }

   public static int findPlayableRecord() {
      // 0 is the value meaning there is no record. A nonzero handle is returned only while
      // ListPanel reports it focused.
      int handle = getPairValue(26, 49);
      if (handle != 0 && ListPanel.isFocused(handle)) {
         return handle;
      } else {
         return 0;
      }
   }

   public static int openNewRecord() {
      boolean opened = false;
      int handle = getPairValue(22, 36);
      if (handle != 0) {
         boolean result;
         if (hasCapacity(handle)) {
            int slot = 0;
            int type = getItemType(handle);
            // The item type is written to offset 5 before the text-slot search. If every text slot
            // is taken, the record keeps this type even though 0 is returned.
            receiveAction(handle, 5, (byte)type);

            while (slot != textBuffers.length) {
               if (textBuffers[slot] == null) {
                  // The StringBuffer's initial capacity comes from the int at offset 32 of the
                  // same record.
                  int size = readSlot32Double(handle);
                  textBuffers[slot] = new StringBuffer(size);
                  break;
               }

               slot++;
            }

            if (slot != textBuffers.length) {
               // The claimed text slot's index goes to offset 15, and the flag and alternates are
               // reset only after a slot was found.
               receiveAction(handle, 15, (byte)slot);
               setFlag(handle, false);
               clearAlternates(handle);
               result = true;
            } else {
               result = false;
            }
         } else {
            result = false;
         }

         opened = result;
      }

      if (opened) {
         return handle;
      } else {
         return 0;
      }
   }

   public static int getPanelWidth() {
      // The starting value is screenHeight, minus getFlagState when the extended flags are
      // present.
      int width = screenHeight;
      if (hasExtendedFlags()) {
         width -= getFlagState();
      }

      int hasLeftRight;
      // 153 covers bits 1, 8, 16 and 128, and 102 covers bits 2, 4, 32 and 64. After this block,
      // hasLeftRight is 1 if any bit of either group is set.
      if ((inputMask & 153) != 0) {
         hasLeftRight = 1;
      } else {
         hasLeftRight = 0;
      }

      if (hasLeftRight == 0) {
         int hasUpDown;
         if ((inputMask & 102) != 0) {
            hasUpDown = 1;
         } else {
            hasUpDown = 0;
         }

         hasLeftRight = hasUpDown != 0 ? 1 : 0;
      } else {
         hasLeftRight = 1;
      }

      if (hasLeftRight != 0) {
         int reserve;
         // Bit 4096 cancels the reserve. With inputMask 8, depthOf(panelItem) is subtracted; with
         // 4096|8, nothing is.
         if ((inputMask & 4096) != 0) {
            reserve = 0;
         } else {
            reserve = depthOf(panelItem);
         }

         width -= reserve;
      }

      return width;
   }

   public static void writeSlot31Short(int handle, int value) {
      setShortSlot(handle, 31, (short)value);
   }

   public static void writeSlot29Short(int handle, int value) {
      setShortSlot(handle, 29, (short)value);
   }

   public static void writeSlot5Short(int handle, int value) {
      setShortSlot(handle, 5, (short)value);
   }

   public static void writeSlot32Int(int handle, int value) {
      writeSlotInt(handle, 32, value);
   }

   public static void writeSlot7Int(int handle, int value) {
      writeSlotInt(handle, 7, value);
   }

   public static void writeSlot11Int(int handle, int value) {
      writeSlotInt(handle, 11, value);
   }

   public static void writeSlot33Int(int handle, int value) {
      writeSlotInt(handle, 33, value);
   }

   private static void resumeAfterPause() {
      // Both resume paths set confirmFlag and show the RESUMED screen, and neither reads any other
      // state.
      confirmFlag = true;
      showScreen(ScreenIds.RESUMED);
   }

   private static void resumeGame() {
      confirmFlag = true;
      showScreen(ScreenIds.RESUMED);
   }

   private static void stopGame() {
      confirmFlag = false;
      showScreen(ScreenIds.STOPPED);
   }

   private static void pauseOrResume() {
      // ackFlag applies once: the first call after it is set shows the acknowledgement, clears the
      // flag and saves. Later calls behave like a plain resume.
      if (ackFlag) {
         showScreen(ScreenIds.ACKNOWLEDGED);
         ackFlag = false;
         saveState();
      } else {
         confirmFlag = true;
         showScreen(ScreenIds.RESUMED);
      }
   }

   public static int startGame() {
      int handle = getPairValue(11, 91);
      if (handle != 0) {
         selection = -1;
         // The buffer is replaced on every start and the type order is reset to 0, 1, 3 before any
         // sprite data is loaded.
         byteBuffer = new byte[12450];
         typeOrder = new int[]{0, 1, 3};
         boolean ready;
         if (byteBuffer != null) {
            ready = true;
         } else {
            ready = false;
         }

         if (ready) {
            boolean loaded = false;
            if (loadSpriteData_ok(0, 5)) {
               // After a successful load, row 0 of each value table becomes the current values.
               // Records 5 and 6 receive the two recordRows.
               primaryValue = primaryValues[0];
               secondaryValue = secondaryValues[0];
               tertiaryValue = tertiaryValues[0];
               activePattern = patternRows[0];

               for (int n = 0; n != 4; n++) {
                  presetValues[n] = presetRows[0][n];
               }

               for (int n = 0; n != 2; n++) {
                  loadRecordValues(n + 5, recordRows[n]);
               }

               loaded = true;
            }

            ready = loaded;
         }

         if (ready) {
            boolean started = false;
            // Tables and the shared objects are rebuilt only after loading succeeded. If slot 20
            // is unavailable, this state stays in place but 0 is returned.
            initTables(false);
            history2 = new Vector();
            current = new DisplayUtil(false);
            activeStrBuf = new DisplayUtil(false);
            gameHandle = handle;
            frameCount = 0;
            enabledAxes = 3;
            if (isSlotAvailable(gameHandle, 20)) {
               int width = screenWidth;
               int label = getPairValue(6, 13);
               if (label != 0) {
                  // The label record gets the screen width at offset 5, the value 14 at offset 7
                  // and a fixed color constant at offset 9.
                  setShortSlot(label, 5, (short)width);
                  setShortSlot(label, 7, (short)14);
                  writeSlotInt(label, 9, 16711935);
                  if (!hasCapacity(label)) {
                  }
               }

               // The panel item, label, random generator and step counter are created here, so
               // dispatchKeys, getPanelWidth and spawnParticles depend on this start having
               // completed.
               panelItem = allocPairEntry(655374, 0);
               labelId = allocLabel_ret(8, fontIds[0]);
               random = new Random();
               stepCounter = 0;
               KeyEventQueue.removeHeldKey(handle);
               started = true;
            }

            if (started) {
               return handle;
            }
         }
      }

      return 0;
   }

   // Splits the amount for the given count at random over three shares.
   public static void spawnParticles(int cfIn, int cgIn, int count) {
      int sum = 0;
      int limit = depthLimit_calc(count);
      targetColumn = cfIn;
      targetRow = cgIn;
      depthLimit = limit;
      int amount = sumTimingUpTo(depthLimit);
      int[] shares = new int[]{0, 0, 0};

      for (int n = 0; n < shares.length; n++) {
         // The remainder of nextInt lies between -99 and 99, so each weight after abs is between 0
         // and 99.
         shares[n] = Math.abs(random.nextInt() % 100);
         sum += shares[n];
      }

      int assigned = 0;

      for (int n = 0; n < shares.length; n++) {
         // Integer division rounds every share down. With amount 10 and weights 33, 33, 34 (sum
         // 100), each share is 3, so 9 are assigned and 1 is left over.
         shares[n] = amount * shares[n] * 100 / sum / 100;
         assigned += shares[n];
      }

      // what rounding left over goes to random shares
      while (assigned < amount) {
         int pick = Math.abs(random.nextInt() % shares.length);
         shares[pick]++;
         assigned++;
      }

      // The three final offsets add each share to the base tables entry for targetRow. Across the
      // three, exactly amount is added in total.
      firstOffset = firstBase[targetRow] + shares[0];
      secondOffset = scaleTable[targetRow] + shares[1];
      thirdOffset = caps[targetRow] + shares[2];
   }

   public static void resetPhase() {
      if (rotating) {
         // turn is half the difference of the two pointer deltas and grow is half their sum. For
         // deltas 40 and 20, turn is 10 and grow is 30.
         int turn = (pointerDeltas[0] - pointerDeltas[1]) / 2;
         int grow = (pointerDeltas[0] + pointerDeltas[1]) / 2;
         // A radius change outside 768 to 3072 is dropped, and the turn for that frame is dropped
         // with it.
         if (radius + grow <= 3072 && radius + grow >= 768) {
            radius += grow;
         } else {
            turn = 0;
         }

         // Each point only moves by its step while it stays within 30720 of the other point's
         // angle.
         if (Math.abs(angleDiff(angles[0] + angleSteps[0], angles[1])) < 30720) {
            angles[0] += angleSteps[0];
         }

         if (Math.abs(angleDiff(angles[1] + angleSteps[1], angles[0])) < 30720) {
            angles[1] += angleSteps[1];
         }

         // The heading snaps to the nearer of the two angles, and gap measures how far the other
         // one is from it.
         int nearest = Math.abs(angleDiff(heading, angles[0])) < Math.abs(angleDiff(heading, angles[1])) ? 0 : 1;
         heading = angles[nearest];
         int gap = angleDiff(heading, angles[1 - nearest]);
         boolean apart;
         if (Math.abs(gap) < 3072) {
            apart = false;
         } else {
            apart = true;
         }

         if (apart) {
            // Closing only starts once the points have been apart for 150 ms. holdStart is -1
            // while no hold is running.
            if (holdStart != -1) {
               if (timeNow() - holdStart >= 150) {
                  // step grows by 35840 per second of time since the previous frame and never
                  // exceeds the gap. For a gap of 10240 and 100 ms, step is 3584, so each point
                  // moves 1792 toward the other.
                  int step = Math.min(Math.abs(gap), 35840 * (timeNow() - lastStepTime) / 1000);
                  int sign;
                  if (gap >= 0) {
                     sign = 1;
                  } else {
                     sign = -1;
                  }

                  step *= sign;
                  angles[nearest] = heading -= step / 2;
                  angles[1 - nearest] += step / 2;
               }
            } else {
               holdStart = timeNow();
            }

            lastStepTime = timeNow();
         } else {
            // When the points are within 3072 of each other, the hold resets and rotation stops.
            // This frame still applies the position updates below.
            holdStart = -1;
            rotating = false;
         }

         // The center moves along the heading by turn. Each product with sinValue or cosValue is
         // shifted right by 10.
         centerX += sinValue(heading) * turn >> 10;
         centerY += cosValue(heading) * turn >> 10;
         pointsX[0] = (radius * sinValue(angles[0]) >> 10) + centerX;
         pointsY[0] = (radius * cosValue(angles[0]) >> 10) + centerY;
         pointsX[1] = (radius * sinValue(angles[1]) >> 10) + centerX;
         pointsY[1] = (radius * cosValue(angles[1]) >> 10) + centerY;
         // Multiplication binds tighter than shift, so this is 20 times the product, shifted right
         // 20 bits in total. The second point uses -radius, which mirrors its offset and bound.
         offsets[0] = 20 * (radius * sinValue(angles[0] - heading)) >> 10 >> 10;
         bounds[0] = 20 * (radius * cosValue(angles[0] - heading)) >> 10 >> 10;
         offsets[1] = 20 * (-radius * sinValue(angles[1] - heading)) >> 10 >> 10;
         bounds[1] = 20 * (-radius * cosValue(angles[1] - heading)) >> 10 >> 10;
         // Deltas and steps are cleared so that each input is applied only once.
         pointerDeltas[1] = 0;
         pointerDeltas[0] = 0;
         angleSteps[1] = 0;
         angleSteps[0] = 0;
      }
   }

   public static void dispatchKeys() {
      int mask = inputMask;
      // Bit 4096 turns off all panel dispatch, just as it drops the reserve in getPanelWidth.
      if ((mask & 4096) == 0) {
         boolean horizontal;
         boolean vertical;
         if ((mask & 153) != 0) {
            horizontal = true;
         } else {
            horizontal = false;
         }

         if ((mask & 102) != 0) {
            vertical = true;
         } else {
            vertical = false;
         }

         if (horizontal || vertical) {
            // Both groups draw on the same row, which lies the item's weight plus one above
            // screenHeight.
            int row = screenHeight - getItemWeight(panelItem) - 1;
            if (vertical && (enabledAxes & 2) != 0) {
               // The switch only matches single bits. Bit 64 alone selects 655373, bits 2, 4 or 32
               // alone select 655372, and several bits together match no case, but the item is
               // still drawn.
               switch (mask & 102) {
                  case 2:
                     applyCommand(panelItem, 655372);
                     break;
                  case 4:
                     applyCommand(panelItem, 655372);
                     break;
                  case 32:
                     applyCommand(panelItem, 655372);
                     break;
                  case 64:
                     applyCommand(panelItem, 655373);
                     break;
                  default:
                     break;
               }

               int item = panelItem;
               // The vertical group places the item against the right edge, at screenWidth minus
               // its value minus 1.
               drawItem(item, screenWidth - getItemValue(item) - 1, row);
            }

            if (horizontal && (enabledAxes & 1) != 0) {
               switch (mask & 153) {
                  case 1:
                     applyCommand(panelItem, 655374);
                     break;
                  case 8:
                     applyCommand(panelItem, 655374);
                     break;
                  case 16:
                     applyCommand(panelItem, 655374);
                     break;
                  case 128:
                     applyCommand(panelItem, 655374);
                     break;
                  default:
                     break;
               }

               // The horizontal group draws at x = 1. When both groups are active, the item is
               // drawn twice, on the right first and then on the left.
               drawItem(panelItem, 1, row);
            }
         }
      }
   }

   public static void updateFrame(int wArg, boolean doDraw) {
      boolean pauseBit;
      if ((inputMask & 256) != 0) {
         pauseBit = true;
      } else {
         pauseBit = false;
      }

      boolean soundBit;
      if ((inputMask & 512) != 0) {
         soundBit = true;
      } else {
         soundBit = false;
      }

      boolean screenBit;
      // The character literal serves as an int bit mask. When its bit is set, the game updates and
      // paints, passing doDraw through.
      if ((inputMask & '耀') != 0) {
         screenBit = true;
      } else {
         screenBit = false;
      }

      // Bit 256 pauses sound and also sets pauseRequested. Bit 512 only pauses sound, and nothing
      // here clears pauseRequested.
      if (pauseBit) {
         pauseSound();
         pauseRequested = true;
      }

      if (soundBit) {
         pauseSound();
      }

      if (screenBit) {
         GameScreen.updateGame();
         GameScreen.paint(true, doDraw);
      }

      boolean clearFirst;
      if ((inputMask & 1024) != 0) {
         clearFirst = true;
      } else {
         clearFirst = false;
      }

      boolean clearSecond;
      if ((inputMask & 2048) != 0) {
         clearSecond = true;
      } else {
         clearSecond = false;
      }

      if (clearFirst) {
         clearAll();
      }

      if (clearSecond) {
         clearAll();
      }

      // State is set every frame, but key dispatch only happens on frames that draw.
      int activeValue = getActiveValue();
      setStateFor(wArg, 0, activeValue);
      if (doDraw) {
         dispatchKeys();
      }
   }

   public static void setupSlot(int slot, int auArg, int arate, int mode, boolean lfoFlag, int lfoShape) {
      // Configuration comes first and per-slot progress and completion are reset. completedFlags
      // is set when the rate equals 1.
      canCombo[slot] = false;
      slotModes[slot] = mode;
      slotFlags[slot] = lfoFlag;
      slotRates[slot] = arate;
      slotProgress[slot] = 0;
      int slotMode = slotModes[slot];
      boolean loop = slotFlags[slot];
      boolean single;
      if (slotRates[slot] == 1) {
         single = true;
      } else {
         single = false;
      }

      colorIndex[slot] = slotMode;
      slotParams[slot] = auArg;
      slotDone[slot] = false;
      slotLoops[slot] = loop;
      completedFlags[slot] = single;
      // colorIndex and slotLoops must already be stored, because colorForSlot reads them from the
      // arrays. flagsTable then passes colorIndex as the handle to slotByte, with the new color as
      // the index.
      slotColors[slot] = colorForSlot(colorIndex[slot], lfoShape, slotLoops[slot]);
      flagsTable[slot] = slotByte(colorIndex[slot], slotColors[slot]);
   }
}
