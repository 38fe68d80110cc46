/*
 * Keeps up to four label/value rows in a menu's byte block and draws them inside an ItemMenu box.
 * Rows are added with addRow, and prepareRows then creates their value labels. drawRows paints the
 * rows, and commitRows fills the value texts and hides the bar. The bar's levels and experience
 * come from initRange and setRange, and updateDirty decides whether the bar shows. All of that bar
 * state is static and shared by every row menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Builds a menu of label/value rows in a byte block and draws a two-level progress bar under the
 * rows while experienceBarShown is set.
 */
public class RowMenu
{

    /**
     * labelFont and valueFont are both font 0; only the last row's value uses font 3.
     */
    private static final int labelFont = DisplayUtil.getFont(0);
    private static final int valueFont = DisplayUtil.getFont(0);
    private static final int lastValueFont = DisplayUtil.getFont(3);

    /**
     * Experience after and before a gain, and the lower and upper levels of the bar; drawRows
     * scales both fills between the thresholds of minLevel and maxLevel.
     */
    private static int experienceAfter = 2000;
    private static int experienceBefore = 1000;
    private static int minLevel;
    private static int maxLevel = 1;
    /**
     * Starts true; commitRows clears it and updateDirty recomputes it.
     */
    private static boolean experienceBarShown = true;

    public static void updateDirty()
    {
        // setRange makes maxLevel differ from minLevel unless level equals minLevel and is 14 or
        // more, so only that case hides the bar here.
        experienceBarShown = minLevel != maxLevel;
    }

    public static void initRange(int startLevel, int startExperience, int level, int experience)
    {
        // minLevel has to be set before setRange runs, because setRange compares level against it.
        minLevel = startLevel;
        // experienceBefore takes the experience before the gain; the new level and experience go on to
        // setRange.
        experienceBefore = startExperience;
        setRange(level, experience);
    }

    public static void setRange(int level, int experience)
    {
        // When level equals minLevel the upper level is one step higher, capped so it never passes
        // 14; for example minLevel 3 and level 3 gives maxLevel 4.
        maxLevel = level == minLevel ? level + (level < 14 ? 1 : 0) : level;
        // experienceAfter never exceeds the threshold of maxLevel, so the filled bar stays within
        // range.
        experienceAfter = Math.min(experience, DisplayUtil.levelThreshold(maxLevel));
    }

    // The row count is kept as a byte at offset 107 of the menu data.
    private static int getRowCount(int menuId)
    {
        return DisplayUtil.readByte(menuId, 107);
    }

    private static void setRowCount(int menuId, int count)
    {
        DisplayUtil.writeByte(menuId, 107, (byte) count);
    }

    // Per row: label handles from offset 59, value handles from 75, source data ids from 91.
    public static int getRowLabel(int menuId, int index)
    {
        return DisplayUtil.readInt(menuId, 59 + 4 * index);
    }

    public static int getRowValue(int menuId, int index)
    {
        return DisplayUtil.readInt(menuId, 75 + 4 * index);
    }

    public static int allocateRowMenu()
    {
        // 108 is one past byte 107, the highest offset used; the int tables at 59, 75 and 91 are
        // 16 bytes each, room for four rows.
        int handle = DisplayUtil.allocSlotInRange(35, 108);
        if (handle != 0)
        {
            setRowCount(handle, 0);
            // The handle is returned only if ItemMenu.init succeeds; isAvailable runs either way
            // and its result is not used.
            boolean ready = ItemMenu.init(handle, 33);
            DisplayUtil.isAvailable(handle);
            if (ready)
            {
                return handle;
            }
        }
        return 0;
    }

    public static void resetRows(int menuId)
    {
        ItemMenu.resetItem(menuId);
    }

    public static void refreshRow(int menuId, int index)
    {
        ItemMenu.setContent(menuId, index);
    }

    /**
     * Appends a row at index count: it allocates and formats the label, and stores valueId as the
     * source data id that commitRows formats later. The value label itself is created by
     * prepareRows.
     */
    public static void addRow(int menuId, int labelId, int valueId)
    {
        int count = getRowCount(menuId);
        int label = DisplayUtil.allocNamedLabel(labelId, labelFont);
        DisplayUtil.wrapText(label, 100);
        DisplayUtil.setTextAlign(label, 0);
        DisplayUtil.writeInt(menuId, 59 + count * 4, label);
        DisplayUtil.writeInt(menuId, 91 + count * 4, valueId);
        setRowCount(menuId, count + 1);
    }

    public static void selectRow(int menuId, int index)
    {
        ItemMenu.selectItem(menuId, index);
    }

    public static int rowMenuWidth(int menuId)
    {
        return ItemMenu.menuWidth(menuId);
    }

    public static void updateRow(int menuId, int index)
    {
        ItemMenu.updateItem(menuId, index);
    }

    public static int rowMenuHeight(int menuId)
    {
        return ItemMenu.menuHeight(menuId);
    }

    /**
     * Creates one value label per row from data ids 390 upward and stores its handle at offset 75;
     * it uses the current count, so it must follow the last addRow. Returns ItemMenu.isUsable.
     */
    public static boolean prepareRows(int menuId)
    {
        int count = getRowCount(menuId);
        for (int i = 0; i < count; i++)
        {
            // Every row uses valueFont except the last, which uses lastValueFont.
            int valueId = i < count - 1 ? valueFont : lastValueFont;
            DisplayUtil.writeInt(menuId, 75 + i * 4,
                          DisplayUtil.allocLabel(390 + i, valueId));
        }
        return ItemMenu.isUsable(menuId);
    }

    /**
     * x is not used, and y is replaced by the top returned from drawMenuBox plus 8.
     */
    public static void drawRows(int menuId, int x, int y)
    {
        int count = getRowCount(menuId);
        int totalHeight = 0;
        for (int i = 0; i < count; i++)
        {
            int label = getRowLabel(menuId, i);
            int value = getRowValue(menuId, i);
            totalHeight += Math.max(DisplayUtil.getItemHeight(label), DisplayUtil.getItemHeight(value));
        }
        // The box height sums each row's taller item and adds (count - 2) * 4 + 1, so three
        // 12-pixel rows give 36 + 4 + 1 = 41. The bar adds 6, the caption font height and 11.
        int rowsHeight = totalHeight + (count - 2) * 4 + 1;
        if (experienceBarShown)
        {
            int captionFont = DisplayUtil.getFont(0);
            rowsHeight += 6 + DisplayUtil.getHeight(captionFont) + 11;
        }
        y = ItemMenu.drawMenuBox(menuId, rowsHeight) + 8;
        // Rows span the centred content width: screen 176 and contentWidth 160 give left 9 and
        // right 168. Labels start 10 pixels inside left, and values end 10 pixels before right.
        int left = DisplayUtil.getScreenWidth() / 2 - DisplayUtil.contentWidth / 2 + 1;
        int right = DisplayUtil.getScreenWidth() / 2 + DisplayUtil.contentWidth / 2;
        Graphics g = GameCanvasScreen.getInstance().getGraphics();
        for (int i = 0; i < count; i++)
        {
            // The last row is separated from the others by a white line.
            if (i == count - 1)
            {
                g.setColor(0xFFFFFF);
                g.fillRect(left, y, right - left, 1);
                y += 4;
            }
            int label = getRowLabel(menuId, i);
            int value = getRowValue(menuId, i);
            int labelHeight = DisplayUtil.getItemHeight(label);
            int valueHeight = DisplayUtil.getItemHeight(value);
            int labelY = y;
            // The value is bottom-aligned with its label, so a 14-pixel label and a 10-pixel value
            // put the value 4 pixels lower.
            int valueY = y + (labelHeight - valueHeight);
            DisplayUtil.drawItem(label, left + 10, labelY);
            DisplayUtil.drawItem(value, right - 10 - DisplayUtil.getItemWidth(value), valueY);
            y = y + Math.max(labelHeight, valueHeight) + 4;
        }

        if (experienceBarShown)
        {
            // Passes minLevel + 1 and maxLevel + 1; strings 396 and 397, the targets of these
            // calls, are drawn left and right of the bar.
            DisplayUtil.replaceSubstringWithInt(144, 396, 69, minLevel + 1);
            DisplayUtil.replaceSubstringWithInt(145, 397, 69, maxLevel + 1);
            int captionX = DisplayUtil.getScreenWidth() / 2 - DisplayUtil.contentWidth / 2 + 1 + 10;
            int sliderWidth = DisplayUtil.getScreenWidth() / 2;
            int sliderHeight2 = DisplayUtil.contentWidth / 2;
            int captionFont = DisplayUtil.getFont(0);
            int lowFont = DisplayUtil.getFont(1);
            int highFont = DisplayUtil.getFont(0);
            DisplayUtil.drawString(captionFont, DisplayUtil.stringAt(143), captionX, y);
            y += DisplayUtil.getHeight(captionFont);
            int barWidth = 96;
            int barHeight = 9;
            // The 96 by 9 bar is centred on the screen, black with a grey outline; the fills are
            // inset 2 pixels and are 6 high.
            int barX = DisplayUtil.getScreenWidth() / 2 - barWidth / 2;
            int barY = y;
            g.setColor(0);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(0x8A8A8A);
            g.drawRect(barX, barY, barWidth, barHeight);
            int barInset = 2;
            int levelMin = DisplayUtil.levelThreshold(minLevel);
            int levelMax = DisplayUtil.levelThreshold(maxLevel);
            // Scales experienceAfter into the 93-pixel bar between the two level thresholds; for
            // example thresholds 1000 and 2000 with experienceAfter 1500 give 46. Equal thresholds
            // divide by zero.
            int upperFill = (experienceAfter - levelMin) * 93 / (levelMax - levelMin);
            // The same scale applies to the amount before the gain: 1200 between 1000 and 2000
            // gives 18.
            int lowerFill = (experienceBefore - levelMin) * 93 / (levelMax - levelMin);
            upperFill = clampToLimit(upperFill);
            lowerFill = clampToLimit(lowerFill);
            // The upper fill is drawn first and the lower one over it, so only the part of
            // upperFill beyond lowerFill keeps the first image.
            DisplayUtil.drawTiled(g, 655371, barX + barInset, barY + barInset, upperFill, 6);
            DisplayUtil.drawTiled(g, 655370, barX + barInset, barY + barInset, lowerFill, 6);
            // The low level text ends 3 pixels left of the bar and the high level text starts 3
            // pixels right of it; both are centred on the bar's middle.
            int lowLabelX = barX - 3 - DisplayUtil.stringWidth(lowFont, DisplayUtil.stringAt(396));
            int lowLabelY = barY + barHeight / 2 - DisplayUtil.getHeight(lowFont) / 2;
            DisplayUtil.drawString(lowFont, DisplayUtil.stringAt(396), lowLabelX, lowLabelY);
            int highLabelY = barY + barHeight / 2 - DisplayUtil.getHeight(highFont) / 2;
            DisplayUtil.drawString(highFont, DisplayUtil.stringAt(397), barX + barWidth + 3, highLabelY);
        }
    }

    /**
     * Builds each row's value text in data id 390 + i and sets it on the value label. The first
     * call reads the row's source id and writes the target, and the later ones read and write the
     * target, so the six substitutions stack on one text. Every row gets the same primary and
     * secondary numbers and their sums.
     */
    public static void commitRows(int menuId)
    {
        int count = getRowCount(menuId);
        for (int i = 0; i < count; i++)
        {
            int valueId = getRowValue(menuId, i);
            int dataId = DisplayUtil.readInt(menuId, 91 + i * 4);
            int targetDataId = 390 + i;
            DisplayUtil.replaceSubstringWithInt(dataId, targetDataId, 88, DisplayUtil.getPrimaryValue());
            DisplayUtil.replaceSubstringWithInt(targetDataId, targetDataId, 89, DisplayUtil.getSecondaryValue());
            DisplayUtil.replaceSubstringWithInt(targetDataId, targetDataId, 114,
                    DisplayUtil.getPrimaryCount());
            DisplayUtil.replaceSubstringWithInt(targetDataId, targetDataId, 90, DisplayUtil.getSecondaryCount());
            DisplayUtil.replaceSubstringWithInt(targetDataId, targetDataId, 116,
                    DisplayUtil.getPrimaryCount() + DisplayUtil.getSecondaryCount());
            DisplayUtil.replaceSubstringWithInt(targetDataId, targetDataId, 91,
                    DisplayUtil.getPrimaryValue() + DisplayUtil.getSecondaryValue());
            DisplayUtil.setText(valueId, targetDataId);
        }
        ItemMenu.finishItem(menuId);
        // Clearing experienceBarShown hides the progress bar on the next draw.
        experienceBarShown = false;
    }

    /**
     * Caps a fill width at 93 pixels; smaller values, negative ones included, pass through
     * unchanged.
     */
    private static int clampToLimit(int i)
    {
        return i >= 93 ? 93 : i;
    }

}
