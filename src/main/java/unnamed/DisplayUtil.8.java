/*
 * Draws and lays out game screens: table-cell text, glyph runs mapped to sprite frames, and a
 * scrolling progress band. It also loads sprite sheet blocks into the shared byteBuffer, scans PNG
 * chunks, allocates and fills record slots, builds substituted strings, clamps scroll offsets,
 * handles keys, and steps turns on timers. Almost all state is static and shared. The cell layout
 * fields must be set before drawAlignedText runs, and loadSpriteData must fill byteBuffer before
 * drawGlyphRun reads it. resetLevel seeds the turn fields, which updateTimers then drives through
 * advanceTurn once a pending delay runs out.
 */
package unnamed;

import com.alvazo.project.GameMIDlet;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DisplayUtil implements Enumeration{
    private static final char[][] charTable;
    private static final int[][] frameTimings;
    private static final char[] charBuffer;
    private static final byte[] flagBytes;
    private static final short[] shortTable;
    private static final byte[] byteTable2;
    private static final int[][] lookupTables;
    private static final int[] indexList;
    private static final int[] contentIds;
    public static final String[] languageCodes;
    public static final int[] entryTable;
    public static final int[] bitMasks;
    public static final int[] entryOrder;
    private static DisplayUtil[] instances;
    private static boolean[] dirtyFlags;
    private static int[][] rowTable;
    private static int pendingState;
    private static DisplayUtil activeInstance;
    /**
     * Holds, per sheet k, the byteBuffer offset where each data block starts, as filled by
     * loadSpriteData.
     */
    private static short[][] blockOffsets;
    private static boolean needsRedraw;
    private static int[][] spriteParams;
    private static String cellText;
    private static boolean eventFlag;
    private static boolean upHeld;
    private static int headerIndex;
    private static int activeIndex;
    private static int[] indexTable;
    /**
     * Kept in the range viewLength-contentLength through 0 by scrollHorizontal, so it is never
     * positive.
     */
    private static int scrollOffset;
    private static boolean keyLocked;
    private static boolean[] lockedSlots;
    private static boolean listOpen;
    /**
     * Indexed as [columnB][bottomRow][field]. advanceTurn dispatches fields 0 and 1, and
     * resetLevel zeroes field 5 of every entry.
     */
    private static int[][][] stepTable;
    private static boolean autoSave;
    private static int[] defaultFontIds;
    private static boolean roundFlag;
    private static int[] fontIds;
    private static boolean stepFlag;
    private static int contentLength;
    private static int[] paramList;
    private static int[][] frameSizes;
    private static boolean queueFlag;
    private static boolean cueFlag;
    private static int[][] actionParams;
    private static boolean cancelFlag;
    private static int[] elapsedTimes;
    private static int viewMode;
    private static boolean stageActive;
    private static boolean busyFlag;
    private static int scoreValue;
    private static boolean phaseFlag;
    private static int pendingSlot;
    private static int pendingAction;
    private static boolean ackFlag;
    private static int[] codeList;
    private static boolean menuShown;
    private static int[] lastParams;
    private static int savedCount;
    private static boolean pausedFlag;
    private static int savedState;
    private static boolean downHeld;
    private static boolean paramsRestored;
    private static int[] savedParams;
    private static boolean hintFlag;
    private static int startIndex;
    private static int[] anchors;
    private static int spriteCount;
    private static int[] scrollSprites;
    private static int barCount;
    private static int[] rowValues;
    private static int lineScreenH;
    private static int baseTime;
    private static int lineScreenW;
    private static int lineScreenY;
    private static int lineScreenX;
    private static int cursorX;
    private static int[] defaultPairs;
    private static int rowHeight;
    private static int[] sheetWidths;
    private static int[] menuLists;
    private static int cellFont;
    private static int[] displayedTimes;
    private static int cellWidth;
    private static int cursorY;
    private static int[] sheetFlags;
    private static int[] scoreTable;
    private static int totalPoints;
    private static int moveCount;
    private static int hitCount;
    private static int bonusIndex;
    private static int[] baseIds;
    private static int[] attackStrength;
    private static int bankIndex;
    private static int lossCount;
    private static int[] rankTable;
    private static int extraPoints;
    private static int previousSlot;
    private static int passCount;
    private static int bottomRow;
    private static int baseRow;
    private static int turnCount;
    private static int playerSlot;
    private static int tableTop;
    /**
     * A value of -1 means no delayed turn advance is pending; otherwise it holds the start time of
     * the pending delay in milliseconds.
     */
    private static int pendingSince;
    private static int secondarySlot;
    private static int columnB;
    private static int[] defaultParams;
    private static int choiceIndex;
    private static int primarySlot;
    private static int targetArea;
    private static int targetSection;
    private static int stagePhase;
    private static int[] commandList;
    private static int regionY;
    private static int regionX;
    private static int regionHeight;
    private static int stageTicks;
    private static int[] typeList;
    private static int colWidth;
    private static int[] actionState;
    private static int[] bombTimers;
    private static int[] sheetModes;
    private static int regionWidth;
    private static int primaryLink;
    private static int viewLength;
    private static int menuIndex;
    private static int menuSize;
    private static int phaseValue;
    /**
     * A value of -1 means no displayed-time update is waiting; otherwise it holds the time the
     * wait began.
     */
    private static int lastTickTime;
    private static int effectValue;
    private static int fighterValue;
    private static int scrollTarget;
    private static int currentSlot;
    private static int listScrollOffset;
    private static int flashValue;
    private static int listTarget;
    private static int listViewLength;
    private static int listContentLength;
    public static int keyState;
    /**
     * Sprite data shared by all sheets. loadSpriteData writes blocks into it, and drawGlyphRun
     * reads three-byte glyph records from it.
     */
    public static byte[] byteBuffer;
    public static boolean[] frozenSlots;
    public static int worldId;
    public static int[] lastPressTimes;
    public static int doCount;
    public static int frameDelay;
    public static int markerValue;
    private int frameCount;
    private byte[] glyphTops;
    private byte[] glyphHeights;
    private int currentRow;
    /**
     * parseArchive sets this to the number of PLTE entries, and flushPending also counts its calls
     * with it, so a transfer happens only while it is 0.
     */
    private int paletteSize;
    /**
     * Position of the PLTE chunk data in glyphTops, or -1 until found.
     */
    private int pixelPos;
    private int imageHeight;
    private int imageWidth;
    /**
     * Position of the first IDAT chunk data in glyphTops, or -1 until found.
     */
    public int baseline2;
    /**
     * Receiver of this object's queued elements in flushPending; it must be non-null whenever
     * elements is not empty at that point.
     */
    public DisplayUtil next;
    public Vector elements;
    
	public static void drawAlignedText(final int tableId,final int row,final int start,final int length,final int x,final int y)
	{
		// Flag 17 of the table selects alignment: 0 is left, 1 is right, and any other value
		// centers the text.
		final byte align=flagByte(tableId,17);
		final int colSpace=cellWidth;
		final int colWidth=DisplayUtil.colWidth;
		final int drawAtY=tableTop+y;
		final int font=cellFont;
		final int rowStep=rowHeight;
		// Rows are rowHeight tall, counted down from tableTop+y. For example, rowHeight 12,
		// tableTop 20, y 0 and row 3 give a band from 56 to 68.
		final int drawAtStartY=rowStep*row+drawAtY;
		final int drawAtEndY=rowStep+drawAtStartY;
		final String str=cellText;
		final Graphics g=GameCanvasScreen.getInstance().getGraphics();
		// Skips rows that lie wholly outside the clip. A row that only touches the clip edge
		// counts as outside.
		if (drawAtEndY<=g.getClipY()||drawAtStartY>=g.getClipY()+g.getClipHeight())
			return;

		int drawFromX;
		// Measures only the substring that will be drawn, so the alignment matches the drawn text.
		final int strWidth=stringWidth(font,str,start,length);
		switch (align)
		{
			case 0:
				{
					// 靠左
					drawFromX=x+colWidth;
				}
				break;
			// Right alignment ends the text at x+colWidth+cellWidth. With x 0, colWidth 4,
			// cellWidth 60 and a 30-pixel string, drawing starts at 34.
			case 1:
				{
					// 靠右
					drawFromX=x+colWidth+colSpace-strWidth;
				}
				break;
			// Centering puts the string midpoint at the cell midpoint. The same numbers as above
			// give 4+30-15=19.
			default:
				{
					// 居中
					drawFromX=x+colWidth+colSpace/2-strWidth/2;
				}
				break;
		}

		drawString(font,str,start,length,drawFromX,drawAtStartY);
	}
	
	public static void drawGlyphRun(final int base, final Graphics graphics, final boolean mirror, final int[] srcMap, final int[] dstMap, final int frame, final int x, final int y, final int width)
	{
		// Each glyph record is three bytes in byteBuffer: the glyph code, the x offset, then the y
		// offset. count records start at dataOffsetOf(base,frame)+base.
		final int count=countOf(base,frame);
		final int startAt=0;
		final int offs=dataOffsetOf(base,frame)+3*startAt;
		int iA=offs+base+1;
		int iB=offs+base+2;
		int iC=base+offs+0;
		int glyphKey;
		for (int idx=0; idx<count; idx++)
		{
			glyphKey=byteBuffer[iC];
			// Java bytes are signed, so adding 256 turns -128..-1 into 128..255 and each record
			// byte reads as 0..255.
			if (glyphKey<0)
				glyphKey=256+glyphKey;
			int map;
			int found=-1;
			// the highest range whose start is not above the glyph code maps it into its sprite bank
			for (int j=dstMap.length-1; j!=-1; j--)
			{
				if (j>=srcMap.length||glyphKey<srcMap[j])
					continue;
				map=j;
				if (dstMap[map]!=-1)
					found=((dstMap[map]<<16)|(glyphKey-srcMap[map]));
				break;
			}
			if (found!=-1)
			{
				int glyphA=byteBuffer[iA];
				int glyphB=byteBuffer[iB];
				if (glyphA<0)
					glyphA=256+glyphA;
				if (glyphB<0)
					glyphB=256+glyphB;
				iB+=3;
				iC+=3;
				iA+=3;
				
				int flip=0;
				// Mirroring reflects the glyph inside the run width. With width 100, glyph x 10
				// and frame width 20, the glyph is drawn at x 70 with flip 1.
				if (mirror)
				{
					flip=1;
					glyphA=width-(glyphA+frameWidth(found));
				}
				drawFrame(graphics,found,flip,x+glyphA,y+glyphB,0);
			}
		}
	}
	
	public static boolean loadSpriteData(final int k,final int i)
	{
		// Byte 0 of the 26-byte record i in byteTable2 picks the content id of the resource to
		// open.
		final InputStream is=openResource(contentIds[byteTable2[i*26+0]]);
		if (is!=null)
		{
			// When the resource opens, the method returns true even if a later read throws,
			// because IOExceptions are only printed.
			loadRecordValues(i,spriteParams[k]);
			// Records 5 and up load at offset 0. Lower records use a separate region per sheet:
			// k=0 starts at 251 and k=1 at 6351.
			int ofs=((i>=5)?0:(6100*k+250+1));
			try
			{
				// The header is width and anchor (both unsigned), flags and mode (both signed),
				// then the frame count and block count.
				int sheetWidth=(byte)is.read();
				int anchor=(byte)is.read();
				if (sheetWidth<0)
					sheetWidth=256+sheetWidth;
				if (anchor<0)
					anchor=256+anchor;
				DisplayUtil.sheetWidths[k]=sheetWidth;
				DisplayUtil.anchors[k]=anchor;
                DisplayUtil.sheetFlags[k]=(byte)is.read();
                DisplayUtil.sheetModes[k]=(byte)is.read();
				final byte frameCount=(byte)is.read();
				final byte blockCount=(byte)is.read();
				// frameDefs holds one size byte per frame, followed by two length bytes per block.
				byte[] frameDefs=new byte[frameCount+(2*blockCount)];
				is.read(frameDefs);
				final int[] sizes=new int[frameCount];
				for (int idx=0; idx!=frameCount;idx++)
				{
					int vv;
					if (frameDefs[idx]<0)
						vv=256+frameDefs[idx];
					else
						vv=frameDefs[idx];
					sizes[idx]=vv;
				}
				int cc=0;
				frameSizes[k]=sizes;
				// (frameDefs.length-frameCount)/2 equals blockCount, so the loop reads exactly one
				// data block per declared length.
				while(cc<(frameDefs.length-frameCount)/2)
				{
					// Block lengths are little-endian. The bytes 0x10 and 0x02 give 0x0210, which
					// is 528 bytes copied into byteBuffer.
					final int angle=((frameDefs[frameCount+cc*2+1]&255)<<8)|(frameDefs[frameCount+cc*2]&255);
					try
					{
						is.read(byteBuffer,ofs,angle);
					}
					catch (final IOException ex)
					{
						// A failed block read is only printed. The offset still advances by the
						// declared length, so later blocks keep their positions.
						ex.printStackTrace();
					}
					// Offsets are stored as short, so they read back correctly only while they
					// stay within the short range.
					blockOffsets[k][cc]=(short)ofs;
					ofs+=angle;
					cc++;
				}
			}
			catch (final IOException ex2)
			{
				ex2.printStackTrace();
			}
			return true;
		}
		return false;
	}
	
    /**
     * Scans the PNG chunks for the palette and the image data.
     */
    private void parseArchive(final byte[] data,final int dataLen,final int chunkInfo,final byte[] headInfo)
    {
            // Keeps the whole PNG byte array, which later readers index through pixelPos and
            // baseline2.
            glyphTops=data;
            for (int i=0;i<8;i++)
            {
                if (glyphTops[i]!=signature[i])
                {
                }
            }
            // In PNG, the IHDR chunk follows the 8-byte signature, and its width and height sit at
            // bytes 16 and 20.
            imageWidth=readInt(glyphTops,16);
            imageHeight=readInt(glyphTops,20);
            pixelPos=-1;
            baseline2=-1;
            int pos=8;
            // Each chunk is a 4-byte length, a 4-byte type, the data, then a 4-byte CRC.
            while (pos<dataLen)
            {
                int offset=readInt(glyphTops,pos);
                pos+=4;
                int type=readInt(glyphTops,pos);
                pos+=4;
                if (pixelPos==-1&&type==1347179589)// "PLTE"
                {
                    // PLTE stores 3 bytes per colour, so a 48-byte chunk gives 16 entries.
                    // pixelPos points at the first entry.
                    paletteSize=offset/3;
                    pixelPos=pos;
                }
                else if (baseline2==-1&&type==1229209940)// "IDAT"
                {
                    baseline2=pos;
                }
                else if (baseline2!=-1 && pixelPos!=-1)
                    break;
                // chunk data followed by its CRC
                pos+=offset+4;
            }
            if (pixelPos== -1)
            {
            }
            if (baseline2== -1)
            {
            }

            // Reads the first three bytes of IDAT data to test for the header layout checked
            // below.
            final int b0=glyphTops[baseline2] & 255;
            final int b1=glyphTops[baseline2+1]& 255;
            final byte b2=glyphTops[baseline2+2];
           
            // zlib header followed by a stored (uncompressed) final block
            final int compressed;
            if (b0==120&&b1==156&&b2==1)
                 compressed=0;
            else
                 compressed=1;
           
            // Without headInfo the frame count is 1. Otherwise the first byte is read unsigned, so
            // 0xFF gives 255.
            int count=1;
            if (headInfo!=null)
                 count=headInfo[0]&255;
            glyphHeights=headInfo;
            frameCount=count;
    }
   
    public void flushPending()
    {
           // The transfer runs only while paletteSize is still 0. The increment at the end means
           // later calls just count up.
           if (paletteSize==0&&elements.size()!=0)
           {
                   Enumeration vec=elements.elements();
                   while (vec.hasMoreElements())
                   {
                          DisplayUtil tmpGS=next;
                          Object eas=vec.nextElement();
                          // If next has no holes (currentRow 0), the element is appended.
                          // Otherwise it fills the first null entry and currentRow drops by one.
                          if (tmpGS.currentRow==0)
                          {
                                 tmpGS.elements.addElement(eas);
                          }
                          else
                          {
                                 for (int i=0;i<tmpGS.elements.size();i++)
                                 {
                                        if (tmpGS.elements.elementAt(i)==null)
                                        {
                                               tmpGS.elements.setElementAt(eas,i);
                                               tmpGS.currentRow--;
                                               break;
                                        }
                                 }
                          }
                   }
                   // The local list is always emptied, including elements that found no null entry
                   // in next.
                   elements.removeAllElements();
           }
           paletteSize++;
    }
    
    public static boolean resetSlot(final int k)
    {
           // Returns false and changes nothing when hasSlot(k) is false. Otherwise it sends action
           // 5 with the item type and zeroes fields 10Alt, 11 and 12.
           if (hasSlot(k))
           {
                  final int j=getItemType(k);
                  receiveAction(k,5,(byte)j);
                  writeSlot10Alt(k,0);
                  writeSlot11(k,0);
                  writeSlot10Alt(k,0);
                  writeSlot12(k,0);
                  return true;
           }
           return false;
    }
   
    public static boolean appendSlot(final int k,final int value)
    {
           // readSlot10 gives the number of stored entries. Only indices 0..7 are written, so a
           // count of 7 stores one last value, moves the count to 8, and the next call returns
           // false.
           final int k1=readSlot10(k);
           if (k1<8)
           {
                  writeRowEntry(k,k1,value);
                  writeSlot10Alt(k,k1+1);
                  return true;
           }
           return false;
    }
   
    public static int allocPairEntry(final int k,final int value)
    {
           // Takes a slot from range (2,10). A result of 0 means no slot, and the method returns 0
           // if either allocation or insertion fails.
           final int g1=allocSlotInRange(2,10);
           if (g1==0||!insertEntry(g1,k,value))
                  return 0;
           return g1;
    }
   
    public static int allocLabel(final int k,final int value)
    {
           // Copies the whole string k, from 0 to its length, into a slot from range (1,13).
           final int length=stringAt(k).length();
           final int g1=allocSlotInRange(1,13);
           if (g1==0||!writeStringRange(g1,k,0,length,value))
                  return 0;
           return g1;
    }
   
    public static int allocNamedLabel(final int k,final int value)
    {
           final int g1=allocSlotInRange(12,18);
           final String text=stringAt(k);
           if (g1==0)
           {
                   return 0;
           }
           // Field 17 is set to 2 before the text is written, so it holds 2 even when the string
           // write fails and 0 is returned.
           writeSlot17(g1,2);
           if (writeStringRange(g1,k,0,text.length(),value))
                  return g1;
           return 0;
    }

   
    public static void initTables(final boolean type){
		if (type)
			resetDisplay();
		// Pushes state commands (25,0) and (16,2) before the command lists.
		final int k=25;
		final int i=0;
		pushStateCommand(k,i);
		final int k1=16;
		final int i1=2;
		pushStateCommand(k1,i1);
		// type1 and type2 hold equal slot lists but are separate arrays. type3 holds ten slots in
		// a different order.
		final int[] type1={unitSlotOf(0,0),unitSlotOf(1,0),unitSlotOf(0,1),unitSlotOf(0,3),unitSlotOf(1,3),unitSlotOf(0,2),unitSlotOf(1,2)};
		final int[] type2={unitSlotOf(0,0),unitSlotOf(1,0),unitSlotOf(0,1),unitSlotOf(0,3),unitSlotOf(1,3),unitSlotOf(0,2),unitSlotOf(1,2)};
        final int[] type3={unitSlotOf(0,0),unitSlotOf(1,0),unitSlotOf(0,2),unitSlotOf(1,2),unitSlotOf(0,1),unitSlotOf(0,3),unitSlotOf(0,4),unitSlotOf(1,4),unitSlotOf(0,5),unitSlotOf(1,5)};
		pushCommand(15,type1,type1.length-0);
		pushCommand(12,type2,type2.length-0);
		pushCommand(13,type3,type3.length-0);
		pushCommand(9,type1,type1.length-0);
		pushCommand(11,type1,type1.length-0);
		// Focus is cleared with -1 after every command has been queued.
		setFocus(-1);
	}
	
	
	public static void restartStage(final int value,final boolean i)
	{
		// The phase, active flag and tick counter are set before resetStageState runs, so that
		// call sees the new stage values.
		stagePhase=3;
		stageActive=true;
		stageTicks=0;
		resetStageState();
		if (i)
		{
			clearTile(targetArea);
		}
        // The region is applied before loading starts, so the load uses the current target area
        // and section.
        applyRegion(0,targetSection,regionX,regionY,regionWidth,regionHeight);
        GameCanvasScreen.getInstance().startLoading(targetArea,targetSection,value,true);
	}

	public static void replaceSubstringWithInt(final int stringId,final int index,final int stringId2,final int value)
	{
		final String str=stringAt(stringId);
		final StringBuffer buffer=bufferFor(index);
		final String subStr=stringAt(stringId2);
		final int indexOf=str.indexOf(subStr);
		final int orgSubLen=subStr.length();
		// The buffer is emptied first, so it holds only this result. When the search string is
		// absent, it ends up holding the original text.
		buffer.delete(0,buffer.length());
		if (indexOf<0)
		{
			buffer.append(str);
			return;
		}
		// Only the first occurrence is replaced. For example, "Lv %" with "%" and value 12 gives
		// "Lv 12".
		buffer.append(str.substring(0,indexOf));
		buffer.append(value);
		buffer.append(str.substring(indexOf+orgSubLen,str.length()));
	}
	
	public static void replaceSubstringWithString(final int oriStrID,final int strBufID,final int replaceSrcStrID,final int replaceDstStrID)
	{
		final String oriStr=stringAt(oriStrID);
		final StringBuffer strBuf=bufferFor(strBufID);
		final String replaceSrcStr=stringAt(replaceSrcStrID);
		final int idx=oriStr.indexOf(replaceSrcStr);
		final int replaceSrcStrLen=replaceSrcStr.length();
		// Works like replaceSubstringWithInt, but the replacement is the string for
		// replaceDstStrID.
		strBuf.delete(0,strBuf.length());
		if (idx>=0)
		{
			strBuf.append(oriStr.substring(0,idx));
			strBuf.append(stringAt(replaceDstStrID));
			strBuf.append(oriStr.substring(idx+replaceSrcStrLen,oriStr.length()));
		}
		else
		{
			strBuf.append(oriStr);
		}
	}
	
	private static void selectItem(final int k,final int v) {
		// menuIndex is updated before refreshSelection, so that call can read the new index.
		ItemMenu.setContent(k,menuLists[v]);
		ItemMenu.refresh(k);
		menuIndex=v;
		refreshSelection(k);
		// Label 245 marks the last item (index menuSize-1 or beyond). Any other item gets 244.
		final int i= menuIndex>=menuSize-1?245:244;
		ItemMenu.setLabel(k,i);
		needsRedraw=true;
	}
	
	public static void scrollHorizontal(final int slot,final int delta)
	{
		// With view 100 and content 250, the minimum is -150, so an offset of -140 scrolled by -20
		// clamps to -150. If content is shorter than the view, the minimum is positive and the
		// second clamp forces 0.
		final int minValue=viewLength-contentLength;
		scrollOffset+=delta;
		if (scrollOffset<minValue)
			scrollOffset=minValue;
		if (scrollOffset>0)
			scrollOffset=0;
		setSlotValue(scrollTarget,readSlot27Short(scrollTarget),scrollOffset);
		needsRedraw=true;
	}
	
	private static void scrollVertical(final int slot,final int delta)
	{
		// Uses the same clamping as scrollHorizontal, but on the list fields and listTarget.
		final int minValue=listViewLength- listContentLength;
		listScrollOffset +=delta;
		if (listScrollOffset<minValue)
			listScrollOffset=minValue;
		if (listScrollOffset>0)
			listScrollOffset=0;
		setSlotValue(listTarget,readSlot27Short(listTarget),listScrollOffset);
		needsRedraw=true;
	}
	
	public static void setFlag(final int k, final boolean z)
	{
		// The boolean is sent as 1 or 0 through action 30.
		final byte i=(byte)(z?1:0);
		receiveAction(k,30,i);
	}
	
	public static int allocSlot()
	{
		final int k1= 25;
		final int i1=0;
		// Takes a slot from range (25,14) and sends action 13 with 0.
		final int g1=allocSlotInRange(k1,i1+14);
		final int i2;
		if (0==0)
			i2=0;
		else
			i2=1;
		receiveAction(g1,13,(byte)i2);
		return g1;
	}
	
	public static int allocSlotOf(final boolean flag)
	{
		int k1;
		int k2;
		byte i;
		// false uses range (28,24) with value 0, and true uses range (27,24) with value 1. Both
		// send the value through action 19.
		if (!flag)
		{
			k1=28;
			k2=24;
			i=0;
		}
		else
		{
			k1=27;
			k2=24;
			i=1;
		}
		final int g1=allocSlotInRange(k1,k2);
		receiveAction(g1,19,i);
		return g1;
	}
	
	public static boolean handleCommand(final int slot, final int input)
	{
		final int key=KeyEventQueue.toKeyCode(input);
		boolean b = false;
		switch (key)
		{
			// Key 18 stops the MIDlet, and every other key opens the menu screen, so the method
			// always returns true.
			case 18:
				GameMIDlet.getInstance().stopRunning();
				b=true;
				break;
            default:
                showScreen(GameConstants.MENU_STATE);
                b=true;
                break;
		}
		return b;
	}
	
	private static void playSound(final int sel)
	{
		// Selection 1 places 294, and any other value places 295.
		final int snd=(sel==1)?294:295;
		GameScreen.placeSlot(snd,0);
	}
	
	private static void releaseItem(final int tmpValue)
	{
		final int v1=readSlot8Short(tmpValue);
		// A positive field 8 value is decremented into field 15, so 3 becomes 2. The entry is
		// cleared either way.
		if (v1>0)
		{
			final int idx=v1-1;
			writeSlot15(tmpValue,idx);
		}
		clearSlotEntry(tmpValue);
	}

	
	private static void processEvent(final int type)
	{
		// Field 11 links to another slot. 0 means no link, and then nothing happens.
		final int xh=slotShort13(type,11);
		if (xh!=0)
		{
			// Types 21 and 41 both pass the slot score to DialogPanel.isSelectable, and the result
			// is not used.
			switch (getItemType(xh))
			{
				case 21:
					DialogPanel.isSelectable(xh,slotScore(type));
					break;
				case 41:
					DialogPanel.isSelectable(xh,slotScore(type));
					return;
				default:
					break;
			}
		}
	}
	
	public static void clearKeyFlag(final int slot, final int input)
	{
		switch (KeyEventQueue.toKeyCode(input))
		{
			// Codes 12 and 5 release the up state, codes 14 and 6 release the down state, and
			// other keys change nothing.
			case 12:
			case 5:
				upHeld=false;
				break;

			case 14:
			case 6:
				downHeld=false;
				break;
		}
	}
	
	public static void handleKeyHold(final int slot, final int input)
	{
		final int code=KeyEventQueue.toKeyCode(input);
		final int v1=readSlot10Alt(slot);
		final int v2=entryAt(slot,v1);
		final int v7=stateAt(slot,v1);
		// Acts only when the current entry's state is 4. All four navigation codes then pass that
		// entry to dispatchNavigationKey.
		if (v7!=4)
		{
			return;
		}
		switch (code)
		{
			case 12:
			case 6:
				dispatchNavigationKey(slot,v2);
				break;
			case 5:
			case 14:
				dispatchNavigationKey(slot,v2);
				return;
		}
	}

	public static boolean handleInput(final int slot, final int key1)
	{
		// Input is ignored while the slot is locked, the world is busy, or the slot is frozen.
		if (!lockedSlots[slot]&&!isBusy(worldId))
		{
			final int hk=KeyEventQueue.toKeyCode(key1);
			if (!frozenSlots[slot])
			{
				// Mapped key 9 sets object state 5, 12 sets 1 and 14 sets 2. The method returns
				// false on every path.
				switch (mapKey(hk))
				{
					case 9:
						refreshObjectState(slot,5);
						break;
					case 12:
						refreshObjectState(slot,1);
						return false;
					case 14:
						refreshObjectState(slot,2);
						return false;
					default:
						break;
				}
			}
		}
		return false;
	}
	
	
	private static void advanceTurn()
	{
		// Column 2 never advances. Column 1 runs extra side updates on rows 1 and 2 before the
		// common row handling.
		if (columnB==2)
			return;
		if (columnB==1)
		{
			if (bottomRow==1)
			{
				int st=1-0;
				updateSide(st,0,1);
				lastPressTimes[0]=Integer.MAX_VALUE;
				setStatusCode(0,8,3);
			}
			if (bottomRow==2)
			{
				updateSide(1-0,0,0);
			}
		}
		// Rows below 8 load their menu items and dispatch the two step values of that row. Row 8
		// and above end the column with a result screen.
		if (bottomRow<8)
		{
			loadMenuItems(bottomRow);
			// The row is read into v5 before finishStep, so the step entries used are those of the
			// row just loaded.
			final int v5=bottomRow;
			finishStep();
			final int v2=stepTable[columnB][v5][0];
			final int v3=stepTable[columnB][v5][1];
			// menuSize is cleared before the dispatches, so they rebuild the menu from empty.
			menuSize=0;
			dispatchValue(v2);
			dispatchValue(v3);
			requestScreen(GameConstants.ROUND_STATE);
			return;
		}
		finishStep();
		GameScreen.clearSlot(1);
		if (columnB==0)
		{
			requestScreen(GameConstants.FIRST_RESULT_STATE);
			return;
		}
		if (columnB==1)
		{
			requestScreen(GameConstants.SECOND_RESULT_STATE);
		}
	}
	
	public static void resetLevel()
	{
		// Starts at row 1 with no pending advance, and clears field 5 of every step in every
		// column.
		bottomRow=1;
		pendingSince=-1;
		turnCount=0;
		for (int slot=0;slot<stepTable.length;slot++)
		{
			for (int i1=0;i1<stepTable[slot].length;i1++)
			{
				stepTable[slot][i1][5]=0;
			}
		}
		roundFlag=false;
		phaseFlag=false;
		stepFlag=false;
		eventFlag=false;
		cueFlag=false;
		hintFlag=false;
		autoSave=false;
		// The primary and secondary slots are found in the player's slot through fields 13 and 11,
		// and each is then linked through the other field.
		primarySlot=findSlot(playerSlot,13);
		primaryLink=linkSlot(playerSlot,primarySlot,11);
		secondarySlot=findSlot(playerSlot,11);
		baseRow=linkSlot(playerSlot,secondarySlot,13);
		resetTimers();
	}
	
	public static void resetState()
	{
		totalPoints=0;
		extraPoints=0;
		busyFlag=false;
		currentSlot=-1;
		previousSlot=-1;
		bankIndex=-1;
		choiceIndex=-1;
		moveCount=0;
		hitCount=0;
		lossCount=0;
		passCount=0;
		// Each of the 5 fighters gets its defaults. Its initial state is the timing sum up to its
		// start index.
		for (int i1=0;i1<5;i1++)
		{
			setAutoSave(i1,0);
			setActionParam(i1,defaultParams[i1]);
			setFontId(i1,defaultFontIds[i1]);
			setPairValue(i1,defaultPairs[i1]);
			setStepCount(i1,0);
			setInitialState(i1,sumTimingUpTo(readStartIndex(i1)));
			setComboCount(i1,0);
		}
	}
	
	public static void applyPendingState(final int slot)
	{
		switch (pendingAction)
		{
			// Action 3 applies lastParams[0..2] as font, pair value and action parameter to
			// pendingSlot, saves, then pops the history state.
			case 3:
				setFontId(pendingSlot,lastParams[0]);
				setPairValue(pendingSlot,lastParams[1]);
				setActionParam(pendingSlot,lastParams[2]);
				setInitialState(pendingSlot,pendingState);
				saveState();
				popHistoryState();
				break;
			case 4:
			{
				// Action 4 restores the saved parameters and state without applying them, and
				// marks them restored. Other actions do nothing.
				for (int i2=0;i2<3;i2++)
				{
					lastParams[i2]=savedParams[i2];
				}
				pendingState=savedState;
				paramsRestored=true;
				popHistoryState();
				break;
			}
		}
	}
	
	public static void updateTimers()
	{
		if (pendingSince>=0)
		{
			final int known=nowMillis();
			// The advance waits 2000 ms. In WAIT_STATE, pendingSince moves to now-1900, so another
			// check passes 100 ms later. With pendingSince 1000 and now 3100, it becomes 1200 and
			// retries once now passes 3200.
			if (known-pendingSince>2000)
			{
				if (currentScreen()==GameConstants.WAIT_STATE)
				{
					pendingSince=known-1900;
				}
				else
				{
					pendingSince=-1;
					advanceTurn();
				}
			}
		}
		resetPhase();
		// Fighter 1 is updated before fighter 0, and the turns tick only after both.
		updateFighter(1);
		updateFighter(0);
		TurnState.tickTurns();
		final int now=nowMillis();
		// The displayed time is copied from timeOf(0) one second after a lag is seen. A new wait
		// then starts only while displayedTimes[0] still lags.
		if (lastTickTime>=0&&now-lastTickTime>=1000)
		{
			setTimeSlot(0,timeOf(0));
			lastTickTime=-1;
		}
		if (lastTickTime<0&&displayedTimes[0]<timeOf(0))
		{
			lastTickTime=now;
		}
	}
	
	public static void drawProgressBar(final Graphics g)
	{
		final int totalWidth=frameWidth(1638407);
		final int i=(currentTime()-baseTime);
		// The band scrolls 20 pixels per second of elapsed time. Math.abs keeps the value
		// non-negative if the current time is before baseTime.
		final int mapX=Math.abs(i*20/1000);
		final int l=mapX*2;
		// off wraps the shift within one frame width. With 2500 ms elapsed and a 32-pixel frame,
		// mapX is 50 and the band starts 18 pixels left and is drawn 18 pixels wider.
		final int off=mapX%totalWidth;
        // The clip is pushed and popped around the band, so only the scrolling band is limited to
        // the line area.
        GameCanvasScreen.pushClip(g);
        GameCanvasScreen.setClip(g,lineScreenX,lineScreenY,lineScreenW,lineScreenH);
        drawBand(g,1638407,lineScreenX-off,lineScreenY,lineScreenW+off,lineScreenH);
        GameCanvasScreen.popClip(g);
		final int spriteWidth=SpriteAnimator.getFrameWidth(4);
		for (int ii=0;ii< scrollSprites.length;ii++)
		{
            // Sprites shift by twice mapX, so they move at twice the band speed.
            SpriteAnimator.drawSprite(scrollSprites[ii],g,-l,lineScreenY,0);
			// A sprite that has moved more than its width past the left edge is handed to
			// tickSound with a position just right of the view.
			if (SpriteAnimator.getPosX(scrollSprites[ii])-l<-spriteWidth)
            {
				tickSound(ii,lineScreenX+lineScreenW+spriteWidth,lineScreenW);
            }
		}
        drawBand(g,1638409,lineScreenX,lineScreenY,lineScreenW,-1);
        // The lower overlay is placed so its frame ends at the bottom of the line area.
        drawBand(g,1638408,lineScreenX,lineScreenY+lineScreenH- frameHeight(1638408),lineScreenW,-1);
	}
    
}
