import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable {
    public static int[] upKeys = {1, 50};
    public static int[] downKeys = {6, 56};
    public static int[] selectKeys = {21, 20, 53};
    
    public static int[] dismissKeys  = {53, 21, 20, 22};
    public static int[] altUpKeys = {50, 1};
    public static int[] altSelectKeys  = {21, 53};
    private static byte[] optionBytes;
    public static DataInputStream resourceStream;
    public static byte[] buffer;
    public static int fontHeight = 9;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font textFont = Font.getFont(  0, 0, 8);
    public static int[] crcTable;
    public static int crcValue;
    public static int frameCounter;
    public static final byte[] ihdrChunk = "IHDR".getBytes();
    public static final byte[] trnsChunk = "tRNS".getBytes();
    private static boolean loaded = false;
    public static byte[] decodeBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[9078];
    private static int clipX = 0;
    public static int currentTime;
    public static int elapsedMs2;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    private static int[] dirtyRects = new int[4];
    public static int selectedIndex = -1;
    public static byte[][] soundData = new byte[1][];
    public static short[][] tileData = new short[6][];
    public static int[][] animationFrames = new int[4][];
    private static PlayerListener playerListener = new PlayerListener() { 
        public final void playerUpdate(Player player, String event, Object eventData) {}};
    private static Player currentPlayer;
    private static boolean initialized = false;
    public static String[] languageCodes = {"EN", "DE", "ES", "FR", "IT", "NL", "PT"};
    public static String[] langNames = {"English", "German", "Spanish", "French", "Italian", "Dutch", "Portuguese"};
    public static String[] strings = new String[75];
    private static int[] keyBuffer = new int[20];
    public static Graphics graphics;
    private static boolean busy;
    private static boolean hasFocus;
    public static GameScreen currentScreen;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static int[] angleOffsets;
    public static int[] edgeFlags;
    private static boolean exitRequested;
    private static boolean bonusFlag;
    private static boolean dialogOpen;
    public static int animTimer;
    public static int[] menuItems;
    //visileItemsTables
    public static int[][] _2DVisibleItemsTables;
    public static int[] lifeCounts;
    public static int[] ammoCounts;
    public static int menuDepth;
    public static int bonusCount;
    public static int itemCount;
    public static int menuMode;
    public static int menuRows;
    public static int scrollOffset;
    public static String currentText;
    public static int[] visibleItems;
    public static int optionIndex;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxOption;
    public static int[] levelSizes;
    public static String[] labelTexts;
    public static String[] hintTexts;
    private static int columnWidth;
    public static final int[] animStepsB;
    public static ScoreSlot[] entries;
    public static int entryCount;
    public static int currentEntry;
    public static byte phase;
    public static byte bitB;
    public static byte choiceIndex;
    public static String timeText;
    public static byte formatExtra;
    public static int stageStartTime;
    public static int elapsedTime;
    public static int cycleOrigin;
    public static int lastDraw;
    public static boolean dataLoaded;
    public static byte[] saveBytes;
    public static int lastFrame;
    public static int alCounter;
    /**
     * The item record at itemId*3 holds type and id, then a state word, then a string index.
     * Action 1 is select, 2 is next and 3 is previous.
     */
    public static void activateItem(int itemId, int action) {
		// low 16 bits hold the item type, high 16 bits the menu or option id
		int type = menuItems[itemId * 3];
		int id = type >> 16;
		type &= 65535;
		if (type == 1 && action == 1) {
		    pushMenu(id);
		}
		if (type == 4 && action == 1) {
		    // Toggles between 0 and 1. Option 0 also stops the sound that is playing.
		    optionBytes[id] = (byte) (1 - optionBytes[id]);
		    saveOptions();
		    if (id == 0) {
		    	stopCurrentSound();
		    }
		}
		if (type == 6) {
		    byte currentVal = optionBytes[id];
		    if (action == 1) {
		    	// 65536 confirms the language instead of changing it.
		    	applySetting(itemId, 65536);
		    }
		    if (action == 2) {
		    	applySetting(itemId, currentVal + 1);
		    }
		    if (action == 3) {
		    	applySetting(itemId, currentVal - 1);
		    }
		    saveOptions();
		}
		// Command items use their own item number as the command code in runCommand.
		if (type == 2 && action == 1 && checkDialogTrigger(itemId)) {
		    runCommand(itemId);
		}
		if (type == 3 && action == 1 && checkDialogTrigger(itemId)) {
		    enterScreen(itemId);
		}
    }

    public static void runCommand(int command) {
		if (command == 10) {
		    exitRequested = true;
		}
		if (command == 15) {
		    updateCurrentScreen();
		}
		if (command == 12) {
		    popMenu();
		}
		if (command == 13) {
		    // Confirming a dialog activates the item stored in animTimer.
		    activateItem(animTimer, 1);
		    dialogOpen = false;
		}
		if (command == 14) {
		    dialogOpen = false;
		}
		if (command == 4) {
		    resetAllTables();
		}
		if (command == 8) {
		    optionBytes[0] = 1;
		}
    }

    public static void handleInput2(int keyCode) {
		int value;
		// While a dialog is open, select confirms through item 13 and key 22 cancels through item
		// 14. No other key is handled.
		if (dialogOpen) {
		    if (containsInt(keyCode, selectKeys)) {
		    	activateItem(13, 1);
		    }
	
		    if (equalInts(keyCode, 22)) {
		    	activateItem(14, 1);
		    }
	
		    return;
		}
		if (bonusFlag) {
		    if (containsInt(keyCode, dismissKeys)) {
				bonusFlag = false;
				skipFrame(5);
				resetHint(4);
				refreshMenuState();
		    }
		    return;
		}
		switch (menuMode) {
		    case 0 :
				value = 0;
				if (containsInt(keyCode, upKeys)) {
				    value = -1;
				}
				if (containsInt(keyCode, downKeys)) {
				    value = 1;
				}
				// skip entries that cannot be selected
				while (value != 0) {
				    blinkOn = true;
				    lastBlinkTime = currentTime;
				    bonusCount += value;
				    if (bonusCount < 0) {
				    	bonusCount = itemCount - 1;
				    }
				    if (bonusCount >= itemCount) {
				    	bonusCount = 0;
				    }
				    if (menuItems[visibleItems[bonusCount] * 3 + 1] == 0) {
				    	value = 0;
				    }
				}
				value = visibleItems[bonusCount];
				if (containsInt(keyCode, selectKeys) || equalInts(keyCode, 5) || equalInts(keyCode, 2)) {
				    int action = 1;
				    if (containsInt(keyCode, selectKeys)) {
				    	action = 1;
				    } else if (equalInts(keyCode, 5)) {
				    	action = 2;
				    } else if (equalInts(keyCode, 2)) {
				    	action = 3;
				    }
		
				    activateItem(value, action);
				}
				break;
		    case 1 :
				if (containsInt(keyCode, downKeys)) {
				    optionIndex++;
				}
				if (containsInt(keyCode, upKeys)) {
				    optionIndex--;
				}
		
				if (optionIndex > maxOption) {
				    optionIndex = maxOption;
				}
				if (optionIndex < 0) {
				    optionIndex = 0;
				}
				break;
		    case 2:
				handleKeyAction(keyCode, lifeCounts[menuDepth]);
				
				if ( containsInt(keyCode, upKeys) || containsInt( keyCode, downKeys ) ) {
					blinkOn = true;
					lastBlinkTime = currentTime;
				}
		        // Returns early so that key 22 goes to handleKeyAction instead of the back
		        // handling below.
		        return;
		    default :
				break;
		}
		if (equalInts(keyCode, 22)) {
		    // Back at the top level exits when hasFocus is set; otherwise it runs command 15.
		    // Deeper levels pop, so popMenu is never reached at depth 0.
		    if (menuDepth == 0) {
				if (hasFocus) {
				    activateItem(10, 1);
				} else {
				    activateItem(15, 1);
				}
		    } else {
		    	activateItem(12, 1);
		    }
		}
    }

    public static void processHold(int keyCode) {
		if (menuMode == 2) {
		    // Key 22 is excluded so that holding back does not repeat in the screen.
		    if (equalInts(keyCode, 22)) {
		    	return;
		    }
	
		    onTick(keyCode, lifeCounts[menuDepth]);
		}
    }




    public static void clearPending() {
		loadItemTable(angleOffsets);
		angleOffsets = null;
		loadMenuTable(edgeFlags);
		edgeFlags = null;
    }

    public static void resetMenuDepth() {
    	menuDepth = -1;
    }

    public static void loadCurrentMenu() {
		int menuId = lifeCounts[menuDepth];
		menuMode = _2DVisibleItemsTables[menuId][0];
		menuRows = _2DVisibleItemsTables[menuId][1];
		itemCount = 0;
		scrollOffset = 0;
		if (menuMode == 0) {
		    for (int i = 2; i < _2DVisibleItemsTables[menuId].length; i++) {
				int item = _2DVisibleItemsTables[menuId][i];
				// State 2 hides an item entirely. Other nonzero states stay listed but are stepped
				// over by cursor movement.
				if (item != -1 && menuItems[item * 3 + 1] != 2) {
				    visibleItems[itemCount] = item;
				    itemCount++;
			    }
		    }
		}
		else if (menuMode == 1) {
		    int source = _2DVisibleItemsTables[menuId][2];
		    int textId = source >> 16;
		    source &= 65535;
		    switch (source) {
				case 1 :
					currentText =  strings[textId];
					if(menuId == 3){
						// Menu 3 always has strings[2] appended below its text.
						currentText= currentText + "\n\n" + strings[2];
					}
					break;
				case 2 :
				    if (textId < 256) {
				    	currentText = formatScores(textId);
				    }
				    break;
				default :
					break;
		    }
		    wrapText(256, currentText, 176 - getFontHeight(256) * 2 - getFontHeight(256) * 2,
			    182 - getFontHeight(256) * 4 - (getFontHeight(256) * 5 + 37));
		    optionIndex = 0;
		    // A text page counts as a single item.
		    itemCount++;
		}
		else if (menuMode == 2) {
			leaveScreen(menuId);
		}
    }

    /**
     * Saves the cursor of the level being left so popMenu can restore it. From depth -1 nothing is
     * saved and the new menu becomes depth 0.
     */
    public static void pushMenu(int menuId) {
		if (menuDepth >= 0) {
		    ammoCounts[menuDepth] = bonusCount;
		}
		menuDepth++;
		lifeCounts[menuDepth] = menuId;
		bonusCount = 0;
		loadCurrentMenu();
    }

    public static void popMenu() {
		menuDepth--;
		bonusCount = ammoCounts[menuDepth];
		loadCurrentMenu();
    }
    public static int findItemIndex(int menuId, int item) {
		int[] table = _2DVisibleItemsTables[menuId];
	
		for (int i = 2; i < table.length; i++) {
		    if (table[i] == item) {
		    	return i - 2;
		    }
		}
	
		return -1;
    }
    public static void insertItem(int menuId, int item, int before) {
		int index = findItemIndex(menuId, before);
		int[] table = _2DVisibleItemsTables[menuId];
		// Shifting right drops the last slot, so the table needs a trailing -1 spare or its final
		// item is lost.
		for (int i = table.length - 2; i >= index + 2; i--) {
		    table[i + 1] = table[i];
		}
		table[index + 2] = item;
    }
    /**
     * Puts the new item where the replaced one was, keeping its position in the menu.
     */
    public static void addItem(int menuId, int item, int replaced) {
		insertItem(menuId, item, replaced);
		removeItem(menuId, replaced);
    }
    public static void removeItem(int menuId, int item) {
		int index = findItemIndex(menuId, item);
		int[] table = _2DVisibleItemsTables[menuId];
	
		for (int i = 2 + index; i < table.length - 1; i++) {
		    table[i] = table[i + 1];
		}
		// Keeps the table length fixed; loadCurrentMenu skips the -1 left at the end.
		table[table.length - 1] = -1;
    }

    public static void setItem(int itemId, int typeAndId, int state, int textId) {
		menuItems[itemId * 3] = typeAndId;
		menuItems[itemId * 3 + 1] = state;
		menuItems[itemId * 3 + 2] = textId;
    }
    public static void setMenuTable(int menuId, int[] items) {
    	_2DVisibleItemsTables[menuId] = items;
    }

    /**
     * Source layout: menuId, type, rows, then for type 0 a count, a number of spare slots and the
     * count items. The result is [type, rows, items..., -1 per spare slot]. Type 1 keeps one extra
     * word. For example, type 0 with count 3 and 2 spares gives a 7-int array and advances the
     * reader by 8.
     */
    public static int readTableEntry(int[] table, int offset) {
		int menuId = table[offset];
		int type = table[offset + 1];
		int len = 2;
		int count = 0;
		if (type == 0) {
		    count = table[offset + 3];
		    len += count + table[offset + 4];
		} else if (type == 1) {
		    len++;
		}
	
		int[] data = new int[len];
		data[0] = type;
		data[1] = table[offset + 2];
		if (type == 0) {
		    for (int i = 2; i < len; i++) {
				if (i - 2 < count) {
				    data[i] = table[offset + 3 + i];
				}
				else{
					data[i] = -1;
				}
		    }
		}
		else if (type == 1) {
		    data[2] = table[offset + 3];
		}
	
		setMenuTable(menuId, data);
		if (type == 0) {
		    // Type 0 consumes the five header words plus the items. Spare slots are not stored in
		    // the source.
		    return count + 5;
		}
		// Type 1 advances by 4 and any other type by 3.
		return len + 1;
    }
    public static void loadMenuTable(int[] table) {
		int index = 0;
		while (index < table.length) {
			int advance = readTableEntry(table, index);
		    index += advance;
		}
    }

    public static void loadItemTable(int[] table) {
		for (int i = 0; i < table.length; i += 4) {
		    setItem(table[i], table[i + 1], table[i + 2], table[i + 3]);
		}
    }

    public static int measureItemLabel(int fontId) {
		int width = 0;
		int base = visibleItems[bonusCount] * 3;
		StringBuffer label = new StringBuffer(strings[menuItems[base + 2]]);
		if ((menuItems[base] & 65535) == 4) {
		    label.append(" : ");
		    label.append((optionBytes[base >> 16] != 0) ? strings[30] : strings[31]);
		    width = stringWidth2(fontId, label.toString());
		} else if ((menuItems[base] & 65535) == 6) {
		    label.append(" : ");
		    label.append(getLanguageName(visibleItems[bonusCount], optionBytes[base >> 16]));
		    width = stringWidth2(fontId, label.toString());
		} else {
		    width = stringWidth2(fontId, label.toString());
		}
	
		return width;
    }

    public static String getLanguageName(int itemId, int language) {
		String name = "";
		if (itemId == 9) {
		    name = langNames[language];
		}
		return name;
    }

    public static void applySetting(int itemId, int value) {
		if (itemId == 9) {
		    // 65536 confirms the current choice instead of changing it
		    if (value == 65536) {
		    	setLanguage(optionBytes[1]);
		    }
		    else {
				if (value < 0) {
				    // Steps wrap within the seven languages, 0..6.
				    value = 6;
				}
			
				if (value >= 7) {
				    value = 0;
				}
			
				optionBytes[1] = (byte) value;
		    }
		}
    }

    public static void wrapText(int fontId, String text, int width, int height) {
	    int pos = 0;
		int lastSpace = -1;
		int lastHyphen = -1;
		int lineMode = 17;
		boolean columnBreak = false;
		boolean wrapNeeded = false;
		String columnLabel = null;
		int columnPos = -1;
	
		// Only the first 100 lines are cleared, which also bounds how many lines a text may
		// produce.
		for (int i = 0; i < 100; i++) {
		    labelTexts[i] = null;
		    hintTexts[i] = null;
		}
	
		System.gc();
		columnWidth = width;
		linesPerPage = height / getFontHeight(fontId);
		if (linesPerPage < 1) {
		    linesPerPage = 1;
		}
	
		lineCount = 0;
		// characters 20 and 22 switch the line alignment, 21 splits a line into two columns
		for (pos = 0; pos < text.length(); pos++) {
		    char ch = text.charAt(pos);
		    boolean lineBreak = false;
		    boolean splitWord = false;
		    int breakPos = -1;
		    breakPos = pos;
		    int nextMode = -1;
		    if (ch == '\n') {
		    	lineBreak = true;
		    } else if (ch == 20) {
				lineBreak = true;
				nextMode = 20;
		    } else if (ch == 22) {
				lineBreak = true;
				nextMode = 17;
		    } else if (ch == (byte) 21) {
				if (lineMode == 20) {
				    columnBreak = true;
				    // lastHyphen always holds the index just before the start of the current line.
				    columnLabel = text.substring(lastHyphen + 1, pos);
				    columnPos = pos;
				    ch = (char) 32;
				} else {
			    	lineBreak = true;
			    	nextMode = 24;
				}
		    } else {
		    	wrapNeeded = true;
		    }
	
		    if (!wrapNeeded && nextMode != -1) {
		    	lineMode = nextMode;
				lineBreak = false;
				nextMode = -1;
				lastHyphen++;
		    } else if (!lineBreak) {
				int scanPos = pos;
			    if (stringWidth2(fontId, text.substring(lastHyphen + 1, pos)) >= columnWidth) {
			        lineBreak = true;
			        if (columnBreak) {
			        	columnBreak = false;
						breakPos = columnPos;
			    	    nextMode = 24;
			        } else if (lastSpace != -1) {
			        	breakPos = lastSpace;
			        } else {
			        	// No space on this line, so the word is cut one character early. splitWord
			        	// then backs lastHyphen up so that character starts the next line.
			        	breakPos = pos - 1;
			    	    splitWord = true;
			        }
			    }
		    }
	
			if (ch == 32) {
		    	lastSpace = pos;
			}
		    if (!lineBreak && pos == text.length() - 1) {
		    	lineBreak = true;
				breakPos = text.length();
		    }
		    if (lineBreak) {
				if (columnBreak) {
		    	    labelTexts[lineCount] = columnLabel;
		    	    hintTexts[lineCount] = text.substring(columnPos + 1, breakPos);
				    levelSizes[lineCount] = -65535;
				    columnBreak = false;
				} else {
					labelTexts[lineCount] = text.substring(lastHyphen + 1, breakPos);
				    levelSizes[lineCount] = lineMode;
				}
			
				lastHyphen = breakPos;
				pos = breakPos;
				if (splitWord) {
		    	    lastHyphen--;
				}
			
				lineCount++;
				lastSpace = -1;
				wrapNeeded = false;
				if (nextMode != -1) {
				    lineMode = nextMode;
				}
		    }
		}
	
		pageCount = 0;
	
		// Rounds up. For example, 10 lines at 4 per page give 3 pages.
		while (pageCount * linesPerPage < lineCount) {
			pageCount++;
		}
	
		// Negative when the text fits on one page. Scrolling clamps optionIndex back to 0 in that
		// case.
		maxOption = lineCount - linesPerPage;
		System.gc();
    }

    public static void drawTextLines(Graphics g, int fontId, int x, int y, int firstLine) {
		for (int line = firstLine; line < firstLine + linesPerPage && line < lineCount; line++) {
		    if (line >= 0 && line < labelTexts.length) {
				int anchor = levelSizes[line];
				int lineX = x;
			    boolean twoColumns = false;
			    if (anchor == -65535) {
			    	twoColumns = true;
			    	anchor = 20;
			    }
	
		    	// Bit 1 is HCENTER, so x moves to the column's middle. Bit 8 (RIGHT) below moves x
		    	// to its right edge.
		    	if ((anchor & 0 + 1) != 0) {
		    		lineX = x + (columnWidth >> 1);
				}
	
			    if ((anchor & 8) != 0) {
			    	lineX = x + columnWidth;
			    }
			
			    drawTextWithFont(g, fontId, labelTexts[line], lineX, y, anchor);
	
	    		if (twoColumns) {
	    		    // The right half of a two-column line is right-aligned at the column's right
	    		    // edge.
	    		    drawTextWithFont(g, fontId, hintTexts[line], lineX + columnWidth, y, 24);
	    		}
	    		y += getFontHeight(fontId);
			}
	    }
    }

    public static byte[] serializeRecords() {
		byte[] data = null;
	
		try {
		    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
			DataOutputStream out = new DataOutputStream(byteStream);
			// Counts are written as single bytes. loadRecords reads them signed, so entryCount
			// must stay within 0..127 to round-trip.
			out.writeByte(entryCount);
			out.writeByte(choiceIndex);
			out.writeByte(currentEntry);
			out.writeByte(formatExtra);
			// The field order per entry must match loadRecords exactly.
			for (int i = 0; i < entryCount; i++) {
			    ScoreSlot slot = entries[i];
			    out.writeUTF(slot.name);
			    out.writeInt(slot.score);
			    out.writeInt(slot.extra);
			    out.writeInt(slot.time);
				out.writeUTF(slot.note);
			}
	
			data = byteStream.toByteArray();
			byteStream = null;
			out = null;
		}
	
		catch (Exception ex) {
			return data;
		}
	
		return data;
    }

    public static void loadRecords() {
		saveBytes = loadRecord("ppgcontinue");
		if (saveBytes == null) {
		    return;
		}
	
		// A stored record makes item 0 selectable. discardSavedData sets its state back to 2 to
		// hide it.
		menuItems[1] = 0;
		ByteArrayInputStream byteStream = new ByteArrayInputStream(saveBytes);
		DataInputStream in = new DataInputStream(byteStream);
		
		try {
			entryCount = in.readByte();
			choiceIndex = in.readByte();
			currentEntry = in.readByte();
			formatExtra = in.readByte();
			// On a read error the fields keep whatever was read before the failure.
			entries = new ScoreSlot[entryCount];

			for (int i = 0; i < entryCount; i++) {
			    String name = in.readUTF();
			    int score = in.readInt();
			    int extra = in.readInt();
			    int time = in.readInt();
			    String note = in.readUTF();
			    entries[i] = new ScoreSlot(name, score, extra, time, note);
			}
		}
	
		catch (Exception ex) {
		}
    }

    public static void discardSavedData() {
	if (saveBytes != null) {
	    menuItems[1] = 2;
	    deleteRecord("ppgcontinue");
	    saveBytes = null;
	    dataLoaded = false;
	}
    }

    public static void fillBox(int x, int y, int width, int height, int fillColor, int borderColor, int borderWidth) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		// Rings are drawn outside the filled area, one pixel further out per step. drawRect spans
		// width+1 pixels, hence the -1. With width 10 and i = 1, the ring covers x-1 to x+10.
		for (int i = 1; i <= borderWidth; i++) {
		    graphics.drawRect(x - i, y - i, width + i * 2 - 1, height + i
			    * 2 - 1);
		}
    }

    /**
     * Returns new ScoreSlot objects, so the order of entries is left unchanged.
     */
    public static ScoreSlot[] sortRecords(int sortMode) {
		ScoreSlot[] records = new ScoreSlot[entryCount];
		for (int i = 0; i < entryCount; i++) {
		    records[i] = new ScoreSlot(entries[i]);
		}
		for (int j = 0; j < entryCount; j++) {
		    for (int i = 0; i < entryCount - 1; i++) {
				int first;
				int second;
				// Bubble sort, highest first. A swap happens only on a strict less-than, so equal
				// values keep their order. Modes 1 and 4 negate times so the shortest time comes
				// first.
				if (sortMode == 0 || bitB == 8 || phase == 8) {
				    first = records[i].score;
				    second = records[i + 1].score;}
				else {
				first = records[i].time;
				second = records[i + 1].time;
				if (sortMode == 1 || sortMode == 4) {first = -first;
				second = -second;}}
				if (first < second) {
				ScoreSlot tmp = records[i];
				records[i] = records[i + 1];
				records[i + 1] = tmp;}}}
		return records;
    }

    public static void updateTimeText() {
		StringBuffer text = new StringBuffer(8);
		int seconds = 0;
		int hundredths = 0;
		// For example, 75230 ms gives "1:15.23" and 8040 ms gives "00:08.04". Minutes are not
		// zero-padded.
		elapsedTime = elapsedMs2 - stageStartTime;
		seconds = elapsedTime / 1000;
		hundredths = elapsedTime % 1000 / 10;
		if (seconds >= 60) {
		    text.append(seconds / 60);
		    text.append(":");
		    seconds %= 60;
		}
		else {
			text.append("00:");
		}
		if (seconds < 10) {
			text.append("0");
		}
			text.append(seconds);
			text.append(".");
		if (hundredths < 10) {
			text.append("0");
		}
			text.append(hundredths);
			timeText = text.toString();
    }

    public static void drawHeaderBar(int offsetX, int y) {
		// The bar is 32 pixels tall, so nothing of it is visible at or above -32.
		if (y <= -32) {
		    return;
		}
	
		graphics.setColor(3758695);
		graphics.fillRect(0, y, 176, 32);
		
		graphics.setColor( 440573 );
		graphics.fillRect(0, y + 6, 176, 8);
		graphics.setColor( 11462399 );
		graphics.fillRect(0, y + 6 + 1 + 8, 176, 8);
		graphics.setColor(3758695);
		// Separators repeat every 33 pixels starting at offsetX. Positions at or left of 0 are
		// skipped.
		for (int x = offsetX; x < 176; x += 33) {
		    if (x > 0){
		    	graphics.drawLine(x, y + 6, x, y + 6 + 1 + 16);}
		}
    }

    public static void drawMessageBox(int y, String message) {
	if (message == null) {
	    return;
	}
	int index = 0;
	int start = 0;
	Vector lines = new Vector();
	while (start < message.length()
		&& (index = message.indexOf("\n", start)) != -1) {
	    lines.addElement(message
		    .substring(start, index));
	    start = index + 1;
	}
	
	// The text after the last newline, or the whole message if it has none, is always added as a
	// line.
	lines.addElement(message.substring(start));
	// Four pixels of padding plus one line height and a 1-pixel gap per line. The outer box adds
	// 16 more.
	int boxHeight = 4 + lines.size() * (getFontHeight(256) + 1);
	graphics.setColor(16768768);
	graphics.fillRect(0, y, 176, 16 + boxHeight);
	graphics.setColor(4608172);
	graphics.fillRect(137, y, 13, 16 + boxHeight);
	graphics.setColor(4461056);
	graphics.fillRect(8, y + 8, 176 - 16, boxHeight);
	graphics.setColor(5460819);
	graphics.fillRect(0, y + 16 + boxHeight, 176, 1);
	index = 0;
	int lineY = y + 10;
	while (index < lines.size()) {
	    drawTextWithFont(graphics, 256,
			(String) lines.elementAt(index), 176 / 2, lineY, 17);
	    index++;
	    lineY += getFontHeight(256) + 1;
	}
	lines = null;
    }

}
