import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Font selection and text drawing, CRC and PNG encoding, image loading and drawing,
// clipping, a frame timer and the high score table.
// Members declared in other parts that this code uses:
//   public static byte[] loadRecord(String key)
//   public static boolean saveRecord(String key, byte[] data)
//   public static void openResource(String name, long offset)
//   public static void closeResourceStream()
//   public static void readBytesFromStream(int offset, int length, byte[] target) throws IOException
//   public static int scaleByFlags(int flags, int size)
//   public static int scaleByFlagsAlt(int flags, int size)
//   public static int textWidth(int fontId, String text)
//   public static void refreshScreen(int mode, int index)
//   public static int scoreThreshold(int table, int index)
//   public static int scorePercent(int table, int index)
//   public static String getAuthorTag(int table, int index)
//   int charIndex(char ch)
public class GameCanvas extends Canvas
	implements Runnable
{
	public static int keysBack[] = {1, 50};
	public static int leftKeyCodes[] = {21, 22};
	public static int backKeyCodes[] = {54, 5};
	public static int keysUp[] = {50, 1};
	public static int confirmKeys[] = {21, 53};
    public static DataInputStream resourceStream;
    public static int brightness = 255;
    public static byte buffer[];
    public static int glyphHeight = 9;
    /**
     * Sized from brightness, which must be declared above this line to give 256 entries.
     */
    public static int glyphColors[] = new int[brightness + 1];
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font textFont = Font.getFont(0, 0, 8);
    private static int cachedFontId = -1;
    private static int selectedIndex2 = -1;
    private static Graphics cachedGraphics = null;

    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipW = 176;
    private static int screenHeight = 182;

    public static int frameCount;
    public static int currentTime;
    private static int elapsedMs;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int frameTimeAvg;
    private static int mapHeight;
    private static int dirtyRects[] = new int[4];
    public static int highScoreData[];
    public static String highScoreNames[];
    public static int selectedIndex = -1;
    public static int menuItems[];
    public static String currentText;

    public static short[][] tileData = new short[6][];
    public static int[][] imageInfo = new int[4][];
    private static boolean[] soundSteps;
    private static int activeSound;
    private static boolean isOver;

	/**
Draws a text with the bitmap font, glyph by glyph. Characters below 16 move the pen by their value,
a space moves it by 3 pixels and any other character is cut out of image 41 using its width and offset.
@param graphics Graphics object used onto which to draw the text
@param fontid id of the font to be drawn
@param text Text to draw
@param posx position on the X axis used to draw the text
@param posy position on the Y axis used to draw the text
@param anchor Flags used to position the coordinates relative to the text
*/
    public static void drawAlignedText(Graphics graphics, int fontid, String text, int posx, int posy, int anchor)
    {
        // LEFT is tested first, so it wins when several horizontal flags are set; TOP likewise
        // wins vertically.
        if((anchor & Graphics.LEFT) != 0)
            posx = posx;
        else
        if((anchor & Graphics.RIGHT) != 0)
            posx -= textWidth(fontid, text);
        else if((anchor & Graphics.HCENTER) != 0)
            posx -= textWidth(fontid, text) >> 1;
        if((anchor & Graphics.TOP) != 0)
            posy = posy;
        else if((anchor & Graphics.BOTTOM) != 0)
            posy -= glyphHeight;
        else if((anchor & Graphics.VCENTER) != 0)
            posy -= glyphHeight >> 1;
        for(int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            // Characters below 16 advance the pen by their own value; characters 16 to 31 draw
            // nothing.
            if(ch < '\020')
            {
                posx += ch;
            } else
            if(ch >= ' ')
            {
                if(ch == ' ') {
                    posx += 3;
                } else {
                    int k = charIndex(ch);
                    // Glyph widths sit in buffer from index 2 + brightness (257 while brightness
                    // is 255), and each glyph's x offset in image 41 is in glyphColors; anchor 20
                    // is TOP | LEFT.
                    drawSprite(graphics, 41, posx, posy, 20, buffer[2 + brightness + k], glyphHeight, glyphColors[k], 0);
                    posx += buffer[2 + brightness + k] + 1;
                }
            }
        }

    }

    public static void drawTextWithFont(Graphics graphics, int fontid, String text, int posx, int posy, int anchor)
    {
        if(fontid == 256)
            drawAlignedText(graphics, fontid, text, posx, posy, anchor);
        else
        {
            selectFont(graphics, fontid);
            graphics.drawString(text, posx, posy, anchor);
        }
    }

    public static int stringWidth2(int id, String text)
    {
        if(id == 256)
            return textWidth(256, text);
        Font f = fontFor(id);
        return f.stringWidth(text);
    }

    private static final Font fontFor(int id)
    {
        switch(id)
        {
        case 16: // '\020'
            return textFont;

        case 1: // '\001'
            return boldFont;

        case 2: // '\002'
            return largeFont;

        case 0: // '\0'
            return smallFont;
        }
        // Unknown ids give null; fontHeight returns -1 for them instead.
        return null;
    }

    private static final void selectFont(Graphics graphics, int id)
    {
        // frameCount in the cache key forces setFont at least once per frame, even for the same
        // Graphics and font.
        if(cachedGraphics != graphics || selectedIndex2 != frameCount || cachedFontId != id)
        {
            cachedGraphics = graphics;
            selectedIndex2 = frameCount;
            cachedFontId = id;
            graphics.setFont(fontFor(id));
        }
    }

    public static int fontHeight(int id)
    {
        switch(id)
        {
        case 16: // '\020'
            return textFont.getHeight();

        case 1: // '\001'
            return boldFont.getHeight();

        case 2: // '\002'
            return largeFont.getHeight();

        case 0: // '\0'
            return smallFont.getHeight();
        case 256:
            return glyphHeight;
        }
        return -1;
    }


    public static int[] crcTable;
    public static int crcValue;
    public static int frameCounter;
    public static int level;
    public static final byte IHDR_CHUNK[] = "IHDR".getBytes();
    public static final byte paletteChunkType[] = "PLTE".getBytes();
    public static final byte TRNS_CHUNK[] = "tRNS".getBytes();
    public static final byte iendType[] = "IEND".getBytes();
    public static final byte idatTag[] = "IDAT".getBytes();
    public static short palettes[][];
    private static boolean loaded = false;
    public static byte decodeBuffer[] = new byte[4096];
    public static byte[] imageBuffer = new byte[9078];
    public static Image images[] = new Image[104];

    public static void buildCrcTable()
    {
        crcTable = new int[256];
        for(int n = 0; n < 256; n++)
        {
            int c = n;
            for(int k = 0; k < 8; k++)
                if((c & 1) != 0)
                    c = 0xedb88320 ^ c >>> 1;
                else
                    c >>>= 1;

            crcTable[n] = c;
        }
    }

    public static void updateCrc(byte buffer[], int len)
    {
        if(crcTable == null)
            buildCrcTable();
        for(int n = 0; n < len; n++)
            crcValue = crcTable[(crcValue ^ buffer[n]) & 0xff] ^ crcValue >>> 8;
    }

    public static void putIntAt(int offset, int value)
    {
        decodeBuffer[offset] = (byte)(value >>> 24);
        decodeBuffer[offset + 1] = (byte)(value >>> 16 & 0xff);
        decodeBuffer[offset + 2] = (byte)(value >>> 8 & 0xff);
        decodeBuffer[offset + 3] = (byte)(value & 0xff);
    }

    public static void writeBytes(byte buffer[], int len)
    {
        for(int n = 0; n < len; n++)
            imageBuffer[frameCounter++] = buffer[n];

    }

    public static void appendInt(int value)
    {
        imageBuffer[frameCounter++] = (byte)(value >>> 24);
        imageBuffer[frameCounter++] = (byte)(value >>> 16);
        imageBuffer[frameCounter++] = (byte)(value >>> 8);
        imageBuffer[frameCounter++] = (byte)value;
    }

    public static void writeChunk(byte type[], int dataLen)
    {
        // The CRC starts at all ones and is inverted when written; it covers type and data but not
        // the length field, as PNG requires.
        crcValue = -1;
        appendInt(dataLen);
        writeBytes(type, 4);
        writeBytes(decodeBuffer, dataLen);
        updateCrc(type, 4);
        updateCrc(decodeBuffer, dataLen);
        appendInt(~crcValue);
    }

    // Builds a PNG at the start of imageBuffer from the packed image data at the given index.
    public static int encodePng(int index)
        throws Exception
    {
        // frameCounter is the write cursor into imageBuffer for the whole PNG.
        frameCounter = 0;
        byte header[] = {
            -119, 80, 78, 71, 13, 10, 26, 10
        };
        writeBytes(header, 8);
        int width = readUnsignedShort(index);
        index += 2;
        int height = readUnsignedShort(index);
        index += 2;
        putIntAt(0, width);
        putIntAt(4, height);
        // IHDR data: bit depth 8, colour type 3 (indexed), default compression and filter, no
        // interlace.
        decodeBuffer[8] = 8;
        decodeBuffer[9] = 3;
        decodeBuffer[10] = 0;
        decodeBuffer[11] = 0;
        decodeBuffer[12] = 0;
        writeChunk(IHDR_CHUNK, 13);
        // The palette number is an unsigned byte following width and height.
        int palIdx = imageBuffer[index];
        index++;
        if(palIdx < 0)
            palIdx += 256;
        // Palette entry 0 is never filled from the table; loadPalettes never reads element 0
        // either.
        for(int i = 1; i < palettes[palIdx].length; i++)
        {
            short color = palettes[palIdx][i];
            // Converts RGB565 to 8-bit channels; 0xFFFF gives 248, 252, 248.
            decodeBuffer[i * 3] = (byte)((color >> 11 & 0x1f) << 3);
            decodeBuffer[i * 3 + 1] = (byte)((color >> 5 & 0x3f) << 2);
            decodeBuffer[i * 3 + 2] = (byte)((color & 0x1f) << 3);
        }

        writeChunk(paletteChunkType, palettes[palIdx].length * 3 + 3);
        // The single tRNS byte is decodeBuffer[0], still the top byte of the width from IHDR, so
        // it is 0 for any width under 2^24 and palette index 0 is fully transparent.
        writeChunk(TRNS_CHUNK, 1);
        // The zlib header 0x78 0xDA is sent alone as the first IDAT chunk, and the stored blocks
        // follow in later IDAT chunks.
        decodeBuffer[0] = 120;
        decodeBuffer[1] = -38;
        writeChunk(idatTag, 2);
        int s1 = 1;
        int s2 = 0;
        // Each row is preceded by a filter-type byte of 0, so a 16x16 image yields 17 * 16 = 272
        // bytes of zlib input.
        int len = (width + 1) * height;
        int idx2 = 0;
        do
        {
            int chunkLen = len;
            // Each stored block is capped at 4087 bytes so the 5-byte block header plus data (4092
            // bytes) fits in the 4096-byte decodeBuffer.
            if(chunkLen > 4087)
                chunkLen = 4087;
            len -= chunkLen;
            for(int i = 0; i < chunkLen; i++)
            {
                int value = 0;
                if(idx2 % (width + 1) != 0)
                {
                    value = imageBuffer[index];
                    index++;
                }
                idx2++;
                decodeBuffer[i + 5] = (byte)value;
                if(value < 0)
                    value += 256;
                // Adler-32 over every uncompressed byte, filter bytes included; reducing modulo
                // 65521 on each step keeps s2 from overflowing.
                s1 += value;
                s2 += s1;
                s1 %= 65521;
                s2 %= 65521;
            }

            // The first header byte is the deflate BFINAL flag of a stored block, 1 only on the
            // last block. A zero-height image still gets one empty final block because the loop
            // runs at least once.
            if(len == 0)
                decodeBuffer[0] = 1;
            else
                decodeBuffer[0] = 0;
            decodeBuffer[1] = (byte)(chunkLen & 0xff);
            decodeBuffer[2] = (byte)(chunkLen >>> 8 & 0xff);
            // NLEN is the one's complement of LEN, both little-endian; for 4087 (0x0FF7) LEN is F7
            // 0F and NLEN is 08 F0.
            decodeBuffer[3] = (byte)((char)'\uFFFF' - chunkLen & 0xff);
            decodeBuffer[4] = (byte)((char)'\uFFFF' - chunkLen >>> 8 & 0xff);
            writeChunk(idatTag, 5 + chunkLen);
        } while(len > 0);
        // The Adler-32 trailer goes in its own IDAT chunk; PNG readers join consecutive IDAT data,
        // so the zlib stream may be split across chunks.
        putIntAt(0, (s2 << 16) + s1);
        writeChunk(idatTag, 4);
        writeChunk(iendType, 0);
        // level receives the PNG length in bytes; the return value is the input position just past
        // the pixels.
        level = frameCounter;
        return index;
    }

    public static int readUnsignedShort(int pos)
    {
        int bHigh = imageBuffer[pos++];
        int bLow = imageBuffer[pos];
        if(bHigh < 0)
            bHigh += 256;
        if(bLow < 0)
            bLow += 256;
        return (bHigh << 8) + bLow;
    }

    public static void loadPalettes()
    {
        // A failed load leaves loaded false, so the next call tries again.
        if(loaded)
            return;
        try
        {
            openResource("p", 0L);
            int count = resourceStream.readByte();
            if(count < 0)
                count += 256;
            palettes = new short[count][];
            for(int c = 0; c < count; c++)
            {
                // Each palette is an unsigned size byte followed by size - 1 shorts; element 0
                // stays 0.
                int size = resourceStream.readByte();
                if(size < 0)
                    size += 256;
                palettes[c] = new short[size];
                for(int i = 1; i < size; i++)
                    palettes[c][i] = resourceStream.readShort();

            }

            loaded = true;
        }
        catch(Exception exception) { }
    }

    public static int getImageHeight(int id)
    {
        return images[id].getHeight();
    }

    public static int getImageWidth(int id)
    {
        return images[id].getWidth();
    }

    public static void loadFrameGroup(int frameId)
    {
        // tileData[1] gives the number of images in the group and tileData[2] its first image
        // slot.
        short frameCount = tileData[1][frameId];
        int imageId = tileData[2][frameId];
        loadPalettes();
        // Only the first slot is checked; if it is set the whole group counts as loaded.
        if(images[imageId] != null)
            return;
        try
        {
            openResource(new StringBuffer("g").append(frameId).toString(), 0L);
            for(int i = 0; i < frameCount; i++)
            {
                refreshScreen(2, imageId);
                decodeImage(imageId);
                imageId++;
            }

            closeResourceStream();
        }
        catch(Exception exception) { }
    }

    public static void skipFrame(int frameId)
    {
    }

    public static void decodeImage(int frameId)
    {
        try
        {
            int size = imageInfo[1][frameId];
            // Packed data is read into the tail of imageBuffer so encodePng can write the PNG from
            // index 0 while reading ahead; the PNG written so far must stay below the input still
            // to be read.
            int offset = 9078 - size - 1;
            int keySize = size;
            readBytesFromStream(offset, size, imageBuffer);
            int index = encodePng(offset);

            images[frameId] = createImage(imageBuffer, 0, level);

            int supportedDepth = imageBuffer[index++] & 0xf;
        }
        catch(Exception ex)
        {}
    }

    public static void drawSprite(Graphics graphic, int imageId, int posx, int posy, int anchor, int width, int height, int clipWidth, int clipHeight)
    {
        int originX = posx - scaleByFlags(anchor, width);
        int originY = posy - scaleByFlagsAlt(anchor, height);
        // Skips sprites wholly outside the fixed 176x182 screen, regardless of the current clip.
        if(originX >= 176 || originY >= 182 || originX + width < 0 || originY + height < 0)
            return;
        // The whole image is drawn shifted by clipWidth and clipHeight through a clip the size of
        // the frame, so only that frame shows; the stored clip is restored after.
        intersectClip(graphic, originX, originY, width, height);
        drawImageAt(graphic, imageId, originX - clipWidth, originY - clipHeight,0,0);
        applyClip(graphic);
    }

    public static void drawImageAt(Graphics graphic, int imageId, int posx, int posy, int anchor, int augment)
    {
        int imgW = getImageWidth(imageId);
        int imgH = getImageHeight(imageId);
        posx -= scaleByFlags(anchor, imgW);
        posy -= scaleByFlagsAlt(anchor, imgH);
        graphic.drawImage(images[imageId], posx, posy, 0);
    }

    public static Image createImage(byte imgData[], int offset, int length)
    {
        return Image.createImage(imgData, offset, length);
    }

    public static void setClipRect(Graphics graphic, int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        screenHeight = h;
        applyClip(graphic);
    }

    private static final void applyClip(Graphics graphic)
    {
        graphic.setClip(clipX, clipY, clipW, screenHeight);
    }

    private static final void intersectClip(Graphics graphic, int x, int y, int width, int height)
    {
        int ax2 = x + width;
        int ay2 = y + height;
        int bx2 = clipX + clipW;
        int by2 = clipY + screenHeight;

        if(x < clipX) x = clipX;
        if(y < clipY) y = clipY;
        if(ax2 > bx2) ax2 = bx2;
        if(ay2 > by2) ay2 = by2;
        // With no overlap the width or height comes out zero or negative.
        graphic.setClip(x, y, ax2 - x, ay2 - y);
    }

    public static void drawHLine(Graphics g, int x, int y, int x2)
    {
        if(x2 < x)
        {
            int tmp = x;
            x = x2;
            x2 = tmp;
        }
        // The right end is exclusive, so x equal to x2 draws nothing.
        g.fillRect(x, y, x2 - x, 1);
    }

    public static void fillTriangle(Graphics graphic, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // Three compare-swaps sort the vertices so that y1 <= y2 <= y3.
        if(y2 < y1)
        {
            int yTemp = y2;
            y2 = y1;
            y1 = yTemp;
            int xTemp = x2;
            x2 = x1;
            x1 = xTemp;
        }
        if(y3 < y2)
        {
            int yTemp = y3;
            y3 = y2;
            y2 = yTemp;
            int xTemp = x3;
            x3 = x2;
            x2 = xTemp;
        }
        if(y2 < y1)
        {
            int yTemp = y2;
            y2 = y1;
            y1 = yTemp;
            int xTemp = x2;
            x2 = x1;
            x1 = xTemp;
        }
        if(y3 < 0 || y1 > 182)
            return;
        int h1 = y2 - y1;
        int h2 = y3 - y1;
        int h3 = y3 - y2;
        int deltaX1 = 0;
        int deltaX2 = 0;
        int deltaX3 = 0;
        // Edge slopes are 8.8 fixed point: from (0,0) to (10,4) the slope is (10 << 8) / 4 = 640,
        // 2.5 pixels per row. Flat edges keep slope 0 and avoid division by zero.
        if(h1 != 0)
            deltaX1 = (x2 - x1 << 8) / h1;
        if(h2 != 0)
            deltaX2 = (x3 - x1 << 8) / h2;
        if(h3 != 0)
            deltaX3 = (x3 - x2 << 8) / h3;
        int x1d = 0;
        int x2d = 0;
        for(int y = y1; y < y2; y++)
        {
            drawHLine(graphic, x1 + (x1d >> 8), y, x1 + (x2d >> 8));
            x1d += deltaX1;
            x2d += deltaX2;
        }

        // x2d is not reset, so the long edge from vertex 1 to 3 continues across both halves.
        x1d = 0;
        for(int y = y2; y < y3; y++)
        {
            drawHLine(graphic, x2 + (x1d >> 8), y, x1 + (x2d >> 8));
            x1d += deltaX3;
            x2d += deltaX2;
        }

    }
    public static int elapsedMs2;
    public static int timeDiff;
    public static boolean showText;
    public static int lastMovementTime;
    public static boolean gamePaused;
    public static void resetTimer()
    {
		frameCount = 0;
		elapsedMs = 0;
		mapOffsetX = 0;
		mapOffsetY = 0;
		mapHeight = (int)System.currentTimeMillis();
		timeDiff = 0;
		elapsedMs2 = 0;
		currentTime = 0;
		gamePaused = false;

        for(int i = 0; i < 4; i++)
            dirtyRects[i] = 0;

        showText = true;
        lastMovementTime = 0;
    }

    // Smooths the frame time over the last four frames and toggles showText every 300 ms.
    private static final void updateFrameTimer()
    {
		frameCount++;
		mapOffsetX = currentTime;
		// Truncating milliseconds to int wraps, but differences stay correct while under about 24
		// days.
		elapsedMs = (int)System.currentTimeMillis() - mapHeight;
		int drift = elapsedMs - mapOffsetX;
		// A gap of more than one second between clock and smoothed time moves the base instead, so
		// currentTime does not jump.
		if(drift < -1000 || drift > 1000)
		{
			mapHeight += drift;
			elapsedMs = (int)System.currentTimeMillis() - mapHeight;
		}
		for(int i = 0; i < 3; i++)
			dirtyRects[i] = dirtyRects[i + 1];

		// dirtyRects is a four-entry history of elapsed times, newest last.
		dirtyRects[3] = elapsedMs;
		if(mapOffsetY < 4)
			mapOffsetY++;
		// With n samples kept (1 to 4) the average is the span from the oldest kept sample to now
		// divided by n; with steady 20 ms frames and four samples that is 60 / 4 = 15.
		frameTimeAvg = (elapsedMs - dirtyRects[4 - mapOffsetY]) / mapOffsetY;
		currentTime += frameTimeAvg;
		int elapsed = elapsedMs - currentTime;
		// Then closes a quarter of the remaining gap to real elapsed time, so currentTime follows
		// the clock without jumps.
		currentTime += elapsed >> 2;
		timeDiff = currentTime - mapOffsetX;
		// elapsedMs2 grows only while isOver is set and the game is not paused.
		if(isOver && !gamePaused)
			elapsedMs2 += timeDiff;
		// Toggles showText every 300 ms of smoothed time.
		if(currentTime - lastMovementTime > 300)
		{
			showText = !showText;
			lastMovementTime = currentTime;
		}
    }

    public static int[] ammoCounts;
    public static int bonusCount;
    public static int axCounter;

    /**
     * Inserts a score into table tabIdx and returns its row, or -1 when it does not place.
     * highScoreData holds five columns of ten: score, rank, percent, seconds since the epoch,
     * noteId; highScoreNames holds name, then text.
     */
    public static int addHighScore(int tabIdx, String name, int score, int percent, int noteId, String text) {
        if(selectedIndex != tabIdx || highScoreData == null)
            loadHighScores(tabIdx);
        int insertIdx = -1;
        int[] scoreStorage = highScoreData;
        String[] nameStorage = highScoreNames;
        int j = 0;
        while(j < 10) {
            // Equal scores do not displace an existing row, so a new tie goes below the older
            // entries.
            if(score <= scoreStorage[j]) {
                j++;
                continue;
            }
            if(noteId == 0) {
                // Moves rows j..8 down one in every column; row 9 drops out.
                for(int p = 8; p >= j; p--) {
                    for(int i = 0; i < 5; i++)
                        scoreStorage[p + 1 + 10 * i] = scoreStorage[p + 10 * i];

                    for(int i = 0; i < 2; i++)
                        nameStorage[p + 1 + 10 * i] = nameStorage[p + 10 * i];

                }

            } else {
                // A nonzero noteId may hold only one row; rows before j all score at least as high
                // as the new one.
                int oldIdx = -1;
                for(int i = 0; i < 10; i++)
                    if(scoreStorage[i + 40] == noteId)
                        oldIdx = i;

                if(oldIdx == -1) {
                    for(int p = 8; p >= j; p--) {
                        for(int i = 0; i < 5; i++)
                            scoreStorage[p + 1 + 10 * i] = scoreStorage[p + 10 * i];

                        for(int i = 0; i < 2; i++)
                            nameStorage[p + 1 + 10 * i] = nameStorage[p + 10 * i];

                    }
                } else {
                    // the same note already has a better entry
                    if(oldIdx < j)
                        break;
                    // Shifts only down to the old row, which is overwritten; when oldIdx equals j
                    // the row is replaced in place.
                    if(oldIdx > j) {
                        for(int p = oldIdx - 1; p >= j; p--) {
                            for(int i = 0; i < 5; i++)
                                scoreStorage[p + 1 + 10 * i] = scoreStorage[p + 10 * i];

                            for(int i = 0; i < 2; i++)
                                nameStorage[p + 1 + 10 * i] = nameStorage[p + 10 * i];

                        }

                    }
                }
            }
            // A null name becomes day/month/two-digit year, the year zero-padded below 10.
            if(name == null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                int year = cal.get(Calendar.YEAR) - 2000;
                name = new StringBuffer().append(cal.get(Calendar.DAY_OF_MONTH)).append('/').append(cal.get(Calendar.MONTH) + 1).append('/').append(year < 10 ? new StringBuffer("0").append(year).toString() : new StringBuffer().append(year).toString()).toString();
            }
            scoreStorage[j] = score;
            scoreStorage[j + 10] = j;
            scoreStorage[j + 20] = percent;
            scoreStorage[j + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreStorage[j + 40] = noteId;
            nameStorage[j] = name;
            nameStorage[j + 10] = text != null?text:"";
            insertIdx = j;
            break;
        }
        // Nothing is saved when the score did not place.
        if(insertIdx < 0) return -1;
        int previous = -1;
        // Ties share the rank of their first row: scores 500, 400, 400, 300 get ranks 1, 2, 2, 4.
        // This overwrites the rank written at insert.
        int rank = 1;
        for(int i = 0; i < 10; i++)
            if(scoreStorage[i] == previous) {
                scoreStorage[i + 10] = rank;
            } else {
                scoreStorage[i + 10] = i + 1;
                rank = i + 1;
                previous = scoreStorage[i];
            }

        saveHighScores();
        return insertIdx;
    }

    public static boolean loadHighScores(int tabIdx)
    {
        if(highScoreData == null)
        {
            highScoreData = new int[50];
            highScoreNames = new String[20];
        }
        selectedIndex = tabIdx;

        // Each table is stored under its own record key, "420" followed by the table number.
        byte data[] = loadRecord(new StringBuffer("420").append(selectedIndex).toString());
        if(data == null)
        {
            // A missing record is replaced by defaults, which are saved straight away.
            initDefaultScores(tabIdx);
            return false;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for(int i = 0; i < highScoreData.length; i++)
                highScoreData[i] = in.readInt();

            for(int i = 0; i < highScoreNames.length; i++)
                highScoreNames[i] = in.readUTF();

        }
        catch(Exception e) { }
        // If reading fails partway, later entries keep their earlier values and true is still
        // returned.
        return true;
    }

    public static boolean saveHighScores()
    {
        if(selectedIndex < 0)
            return false;
        java.io.ByteArrayOutputStream bytes;
        try
        {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < highScoreData.length; i++)
                out.writeInt(highScoreData[i]);

            for(int i = 0; i < highScoreNames.length; i++)
                out.writeUTF(highScoreNames[i]);

        }
        catch(Exception e)
        {
            return false;
        }
        return saveRecord(new StringBuffer("420").append(selectedIndex).toString(), bytes.toByteArray());
    }

    public static void resetAllTables()
    {
        // initDefaultScores changes selectedIndex, so it is restored after all five tables are
        // rewritten.
        int tmp = selectedIndex;
        for(int i = 0; i < 5; i++)
            initDefaultScores(i);

        selectedIndex = tmp;
    }

    public static void initDefaultScores(int tabIdx) {
        if(highScoreData == null) {
            highScoreData = new int[50];
            highScoreNames = new String[20];
        }
        selectedIndex = tabIdx;
        for(int i = 0; i < 10; i++) {
            highScoreData[i + 10] = i + 1;
            highScoreData[i] = scoreThreshold(tabIdx, i);
            highScoreData[i + 20] = scorePercent(tabIdx, i);
            highScoreNames[i] = getAuthorTag(tabIdx, i);
            highScoreData[i + 40] = 0;
            highScoreData[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            highScoreNames[i + 10] = "";
        }

        saveHighScores();
    }

    public static void clearScores() {
        highScoreData = null;
        highScoreNames = null;
    }
}
