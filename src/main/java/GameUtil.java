/*
 * Static helpers for a MIDP game. They render text from a bitmap sheet or the system font, with
 * word wrap, justification and hyphenation. They also draw boxes, vector glyphs and sprite frames,
 * load images and the language resource from /dat, and keep saves, options, high scores and
 * mid-map progress in record stores. loadImage(0) must run before loadLanguage, which fills the
 * character table, separator and hyphen codes, punctuation table and string cache that every text
 * routine reads. Text travels as short[] arrays of indexes into that character table: encodeString
 * and formatString build them, countLines and drawWrappedText lay them out through findLineEnd,
 * findBreak and buildJustifiedLine, and drawCharsInRange paints them. Each save method writes its
 * bytes in exactly the order its load counterpart reads them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil implements LookupTables
{
	/**
	 * Pixel advance per character in bitmap mode; in wide mode loadLanguage replaces it with the
	 * default font's width of 'W' and copies it into sprite 43's frame width.
	 */
	public static byte charWidth = 7;

	/**
	 * Line height of one character; in wide mode it becomes the default font's height.
	 */
	public static byte charHeight = 9;

	/**
	 * Shared generator behind randomBetween.
	 */
	private final static Random random = new Random();

	/**
	 * Resource base names under /dat/, indexed the same as images; loadImage appends .png.
	 */
	private static String[] imageNames = { "abc", "pic1", "pic2", "pic3",
			"pic4", "pic5", "pic6" };

	/**
	 * Glyphs per row of the font sheet (images[0] width divided by charWidth), stored as sprite
	 * 43's frames-per-row so drawSprite can find a glyph's column and row.
	 */
	public static short cellWidth;

	/**
	 * Vector glyphs for drawGlyph: each row is a flat list of rectangles, four values apiece
	 * (left, top, right, bottom) on a 0–127 grid that drawGlyph scales to 24 pixels.
	 */
	private final static short[][] spriteData = {
			{ 64, 11, 116, 106, 54, 25, 64, 93, 46, 41, 54, 77 },
			{ 49, 0, 77, 15, 49, 112, 77, 127, 56, 15, 70, 112, 48, 26, 56, 42,
					70, 25, 78, 42 },
			{ 49, 0, 77, 15, 49, 112, 77, 127, 56, 15, 70, 112, 43, 15, 82,
					112, 37, 26, 43, 44, 82, 26, 92, 44 },
			{ 55, 8, 113, 118, 17, 38, 55, 78, 28, 38, 41, 78 },
			{ 34, 13, 49, 113, 31, 23, 34, 105 },
			{ 27, 0, 100, 127, 40, 0, 87, 127 },
			{ 4, 22, 30, 56, 20, 100, 30, 111, 13, 36, 30, 44, 20, 73, 30, 85,
					30, 0, 48, 127 },
			{ 27, 0, 100, 127, 40, 47, 88, 94, 65, 68, 79, 79, 50, 54, 71, 55,
					51, 70, 54, 77 },
			{ 43, 1, 111, 125, 1, 27, 43, 76, 13, 27, 25, 76, 83, 22, 94, 97,
					56, 93, 66, 102 },
			{ 12, 11, 113, 116, 35, 32, 91, 92, 12, 45, 35, 82, 45, 92, 85, 116,
					43, 11, 84, 32, 91, 44, 113, 83 },
			{ 42, 32, 81, 86, 34, 99, 89, 124, 57, 50, 64, 61, 51, 86, 73, 99 },
			{ 32, 10, 48, 118, 4, 47, 18, 81, 18, 16, 33, 110 },
			{ 11, 0, 48, 127, 24, 18, 48, 109 },
			{ 9, 1, 49, 126, 4, 22, 9, 37, 4, 91, 9, 104 },
			{ 11, 16, 29, 109, 11, 0, 48, 127 },
			{ 43, 6, 104, 120, 82, 6, 104, 120, 43, 105, 82, 120, 43, 6, 82, 22 },
			{ 29, 28, 99, 100, 29, 94, 35, 100, 29, 28, 35, 34, 93, 28, 99, 34,
					93, 94, 99, 100 },
			{ 40, 21, 90, 37, 90, 37, 106, 85, 40, 85, 90, 100, 26, 37, 40, 85 },
			{ 28, 34, 102, 82, 11, 73, 28, 82, 11, 34, 28, 43, 48, 34, 82, 82,
					102, 44, 118, 73 },
			{ 27, 0, 100, 127 },
			{ 0, 25, 37, 25, 52, 8, 118, 119, 118, 77, 126, 100, 62, 0, 105, 8,
					62, 119, 105, 127, 37, 25, 37, 102, 0, 8, 52, 8, 0, 102,
					37, 102, 0, 119, 52, 119, 118, 27, 126, 52 },
			{ 32, 32, 99, 87, 48, 50, 82, 60, 49, 73, 49, 87, 66, 73, 66, 87,
					81, 73, 81, 87 },
			{ 12, 11, 113, 116, 35, 32, 91, 92 }, { 24, 24, 101, 101 }, };

	/**
	 * Encoded strings from the language resource keyed by Short index; filled by loadLanguage and
	 * read by getTextData.
	 */
	private final static Hashtable textCache = new Hashtable();

	/**
	 * Sprite sheets indexed like imageNames; a slot stays null when loading fails, and drawSprite
	 * then draws nothing for it.
	 */
	public static Image[] images;

	/**
	 * Character-table index of '_'; this code forces a line break wherever it appears in encoded
	 * text.
	 */
	private static short separatorCode;

	/**
	 * Character-table index of '-', written after a word that findBreak splits.
	 */
	private static short hyphenCode;

	/**
	 * Codes from string 264 that isPunctuation tests against; loaded at the end of loadLanguage.
	 */
	private static short[] punctuation;

	/**
	 * Cells left free on the current line after a split word, or -1 for none. findBreak sets it,
	 * and drawWrappedText resets it before each line and reads it for padding and the hyphen.
	 */
	private static int breakOffset = -1;

	/**
	 * From string 267: when true, a gap found by findLineEnd's backward scan is not used and
	 * findBreak chooses the break instead; a separator still ends the line.
	 */
	private static boolean breakAtStart = true;

	/**
	 * True when the language resource's first byte is 1: codes are then two bytes each and are
	 * drawn with the system font instead of the bitmap sheet.
	 */
	public static boolean isWide;

	/**
	 * Every character the language can show; an encoded character is an index into this string.
	 */
	private static String charTable;
	
	/**
	 * Last template expanded by formatString, before its placeholders are substituted.
	 */
	public static String currentText = null;

	/**
	 * Returns a value in [min, max] inclusive, or min when the range is empty or inverted. It
	 * first discards three to seven extra draws, a count taken from the first draw modulo 5 plus
	 * 3. Example: min 2 and max 5 give range 4, so the result is abs(next) % 4 + 2, one of 2 to 5.
	 */
	public static int randomBetween(int min, int max)
	{
		if (min >= max)
		{
			return min;
		}
		int next = random.nextInt();
		int range = max - min + 1;
		int count = Math.abs(next) % 5 + 3;
		while (count > 0)
		{
			next = random.nextInt();
			count--;
		}
		return Math.abs(next) % range + min;
	}

	/**
	 * Draws totalLines wrapped lines of encoded text after skipping the first lineOffset lines.
	 * Skipped lines are still laid out so that pos reaches the right place, but nothing is drawn
	 * for them. width is in character cells and lineHeight in pixels. Each line goes through
	 * findLineEnd, is cut at its first separator, and is padded by buildJustifiedLine so its words
	 * fill the width.
	 */
	public static void drawWrappedText(Graphics graphics, short[] text,
			int lineOffset, int x, int y, int width, int totalLines,
			int lineHeight)
	{
		int pos = 0;
		int maxLine = totalLines + lineOffset;

		for (int line = 0; line < maxLine; line++)
		{
			// breakOffset only applies to the line whose break findBreak has just chosen.
			breakOffset = -1;
			// Last index that fits on this line: with width 10 and pos 20 this is 29.
			int maxEnd = pos + width - 1;
			int end = findLineEnd(text, pos, maxEnd, width);
			end = Math.min(text.length, end);

			if (pos <= end)
			{
				boolean hasSeparator = false;

				// Check for separator in range
				for (int i = pos; i < end; i++)
				{
					// A separator ends the line right after itself and cancels any pending split,
					// since the line no longer reaches the split point.
					if (text[i] == separatorCode)
					{
						end = i + 1;
						hasSeparator = true;
						breakOffset = -1;
						break;
					}
				}

				if (line >= lineOffset && line < maxLine)
				{
					// The separator is not drawn, so it is left out of the count.
					int charCount = end - pos - (hasSeparator ? 1 : 0);
					// Padding to spread: a split line keeps the cells findBreak left free, and a
					// plain line pads out to width plus one. If that padding would reach past the
					// end of the text, the final line stays unjustified. A line ended by a
					// separator gets no padding.
					int remainingSpace = 0;

					if (breakOffset != -1)
					{
						remainingSpace = breakOffset;
					}
					else if (!hasSeparator)
					{
						remainingSpace = width - charCount + 1;
						if (end + remainingSpace > text.length)
						{
							remainingSpace = 0;
						}
					}

					short[] lineText = buildJustifiedLine(pos, end,
							hasSeparator ? 1 : 0, text, charCount,
							remainingSpace);

					// After a split, the hyphen goes into the cell after the last non-gap code of
					// the padded line.
					if (breakOffset != -1 && lineText.length > 1)
					{
						for (int i = lineText.length - 1; i > 0; i--)
						{
							if (lineText[i] != 0)
							{
								lineText[i + 1] = hyphenCode;
								break;
							}
						}
					}

					// Rows are counted from the first visible line, so line lineOffset is drawn at
					// y.
					drawChars(graphics, lineText, x, y + (line - lineOffset)
							* lineHeight);
				}
			}

			// The next line starts where this one ended, so a gap or separator already taken into
			// this line is not drawn again.
			pos = end;
		}
	}

	/**
	 * Copies text[start, end - hasSeparator) into a new array of charCount + spaces + 1 cells,
	 * spreading the extra cells over the gaps between words; code 0 marks a gap, and skipped cells
	 * stay 0. Leading gaps are not counted, and a trailing gap is subtracted. Example: 5 spaces
	 * over two gaps give 2 per gap plus the remainder 1 to the first, so the gaps widen by 3 and
	 * 2. With no gap to widen, or with spaces 0 (then gapCount ends at -1), the line is copied
	 * unpadded.
	 */
	private static short[] buildJustifiedLine(int start, int end,
			int hasSeparator, short[] text, int charCount, int spaces)
	{
		int gapCount = 0;
		boolean inWord = false;

		if (spaces > 0)
		{
			for (int i = start; i < end - hasSeparator; i++)
			{
				if (inWord || text[i] != 0)
				{
					if (text[i] != 0)
					{
						inWord = true;
					}
					else
					{
						gapCount++;
						inWord = false;
					}
				}
			}
		}

		// A line ending in a gap would otherwise count that gap as one between words.
		if (!inWord)
		{
			gapCount--;
		}

		short[] result = new short[charCount + spaces + 1];

		if (gapCount > 0)
		{
			// Spread the extra spaces over the gaps between words
			int spacePerGap = spaces / gapCount;
			int firstGapSpaces = spacePerGap + spaces % gapCount;
			int gapIndex = 0;
			// The destination stops one cell short of the array's end, so the last cell is never
			// written here and stays free for the hyphen drawWrappedText may add.
			int end2 = start + result.length - 1;
			int srcIndex = start;
			inWord = false;

			// i indexes the destination (offset by start) and srcIndex the source; they drift
			// apart as each gap advances i by its extra cells.
			for (int i = start; i < end2; i++)
			{
				if (inWord || text[srcIndex] != 0)
				{
					result[i - start] = text[srcIndex];

					if (text[srcIndex] != 0)
					{
						inWord = true;
					}
					else
					{
						// The first gap takes the remainder on top of its share.
						if (gapIndex == 0)
						{
							i += firstGapSpaces;
						}
						else
						{
							i += spacePerGap;
						}
						gapIndex++;
						inWord = false;
					}
					srcIndex++;
				}
			}
		}
		else
		{
			System.arraycopy(text, start, result, 0, charCount);
		}

		return result;
	}

	/**
	 * Returns the exclusive end of the line that starts at lineStart and may use cells up to
	 * maxEnd. If the rest of the text fits, it is returned whole. If the code just past the last
	 * cell is a gap or separator, the line takes that code too (end + 2), so the next line does
	 * not start with it. Otherwise the method scans back for a gap or separator to break after, or
	 * lets findBreak pick a point. Example: maxEnd 9 with a gap at 10 returns 11.
	 */
	private static int findLineEnd(short[] text, int lineStart, int maxEnd,
			int maxChars)
	{
		int end = Math.min(text.length - 1, maxEnd);

		// end reaching the last index means everything that remains fits.
		if (end == text.length - 1)
		{
			return end + 1;
		}

		// Check if we can fit this line completely
		if (end + 2 < text.length
				&& (text[end + 1] == 0 || text[end + 1] == separatorCode))
		{
			return end + 2;
		}

		// Find break point
		short breakChar = -1;
		// The scan stops above lineStart, so a gap at lineStart itself never serves as a break.
		for (; lineStart < end; end--)
		{
			if (text[end] == 0 || text[end] == separatorCode)
			{
				breakChar = text[end];
				break;
			}
		}

		// breakAtStart rejects gaps but never separators.
		if (breakChar != -1
				&& (!breakAtStart || breakChar != 0))
		{
			end += 1;
		}
		else
		{
			// With no usable break behind, findBreak may split the next word or cut the line.
			end = findBreak(lineStart, end, maxChars, text);
		}

		return Math.min(text.length, end);
	}

	/**
	 * Chooses where to end a line when findLineEnd found no usable gap. lookAhead is the last cell
	 * that fits, and bestBreak is where findLineEnd's scan stopped. With more than two spare
	 * cells, it measures the word after bestBreak, counting only codes below the table index of
	 * '.'. A word longer than three is offered to findSplitIndex. Failing a split, it breaks after
	 * the last gap or '.' code at or before lookAhead, or else hard-cuts at lookAhead. With two
	 * spare cells or fewer, it breaks right after bestBreak.
	 */
	private static int findBreak(int lineStart, int bestBreak, int maxChars,
			short[] text)
	{
		int lookAhead = lineStart + maxChars - 1;
		int punctuationStart = charTable.indexOf('.');
		boolean isPunctuation = false;

		if (lookAhead - bestBreak > 2)
		{
			int wordStart = bestBreak + 1;
			int wordEnd = wordStart;

			while (wordEnd < text.length && text[wordEnd] != 0
					&& text[wordEnd] < punctuationStart)
			{
				wordEnd++;
			}

			int wordLength = wordEnd - wordStart;

			if (wordLength > 3)
			{
				int splitPoint = findSplitIndex(text, wordLength,
						lookAhead - bestBreak - 1, wordStart);
				if (splitPoint != -1)
				{
					// Example: lookAhead 29 and a split at 26 leave breakOffset 3, the padding
					// drawWrappedText passes to buildJustifiedLine.
					breakOffset = lookAhead - splitPoint;
					return splitPoint;
				}
				isPunctuation = true;
			}
			else
			{
				isPunctuation = true;
			}
		}

		if (isPunctuation)
		{
			int i;
			for (i = lookAhead; i > lineStart; i--)
			{
				// The break goes after the gap or '.' so that it stays on this line.
				if (text[i] == 0 || text[i] == punctuationStart)
				{
					i++;
					break;
				}
			}

			// Nothing found down to lineStart, so the word is cut at lookAhead without a hyphen.
			if (i <= lineStart)
			{
				return lookAhead;
			}
			return i;
		}
		return bestBreak + 1;
	}

	/**
	 * Returns an index inside the word at which to split it, or -1 for none. The word needs at
	 * least two codes from the punctuation table. Candidates run from wordStart + splitOffset down
	 * to just after wordStart, so the first one accepted leaves the longest part on the current
	 * line. A candidate needs table codes on both sides, neither side made only of table codes,
	 * and text[i] not listed in string 265. It must also match one pattern: a table code at i-1
	 * alone (none at i-2 or i), table codes at both i-1 and i, or at neither.
	 */
	private static int findSplitIndex(short[] text, int wordLength,
			int splitOffset, int wordStart)
	{

		int wordEnd = wordStart + wordLength;
		short[] validSplitPoints = getTextData((short) 265);

		if (countPunctuation(wordStart, wordEnd, text) <= 1)
		{
			return -1;
		}

		for (int i = wordStart + splitOffset; i > wordStart; i--)
		{
			int leftCount = countPunctuation(wordStart, i, text);
			if (leftCount != 0)
			{
				int rightCount = countPunctuation(i, wordEnd, text);
				if (rightCount != 0)
				{
					boolean isValidSplit = false;
					for (int j = 0; j < validSplitPoints.length; j++)
					{
						if (validSplitPoints[j] == text[i])
						{
							isValidSplit = true;
							break;
						}
					}

					if (!isValidSplit && leftCount != i - wordStart
							&& rightCount != wordEnd - i)
					{
						boolean punctuationCondition = !isPunctuation(text[i - 2])
								&& isPunctuation(text[i - 1])
								&& !isPunctuation(text[i]);

						if (punctuationCondition
								|| isPunctuation(text[i - 1])
								&& isPunctuation(text[i])
								|| !isPunctuation(text[i - 1])
								&& !isPunctuation(text[i]))
						{
							return i;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Linear search of the punctuation table loaded from string 264.
	 */
	private static boolean isPunctuation(short c)
	{
		for (int i = 0; i < punctuation.length; i++)
		{
			if (c == punctuation[i])
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts table codes in text[start, end).
	 */
	private static int countPunctuation(int start, int end, short[] text)
	{
		int count = 0;
		for (int i = start; i < end; i++)
		{
			if (isPunctuation(text[i]))
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns how many lines drawWrappedText would produce for the same text and width, using the
	 * same findLineEnd call and separator cut but without padding or drawing. Empty text gives 0.
	 */
	public static int countLines(short[] text, int maxWidth)
	{
		int lineCount = 0;
		int pos = 0;

		while (pos < text.length)
		{
			int maxEnd = pos + maxWidth - 1;
			int end = findLineEnd(text, pos, maxEnd, maxWidth);

			for (int i = pos; i < end; i++)
			{
				if (text[i] == separatorCode)
				{
					end = i + 1;
					break;
				}
			}

			pos = Math.min(text.length, end);
			lineCount++;
		}

		return lineCount;
	}

	/**
	 * Returns field number fieldIndex, counted from 1, of a string whose fields each end in ';'.
	 * Example: "ab;cd;e;" with index 2 returns "cd", and index 4 returns null because there is no
	 * fourth ';'. A field without its terminating ';' is never returned.
	 */
	public static String splitField(String data, byte fieldIndex)
	{
		int currentPos = 0;
		int nextPos = 0;
		byte remaining = fieldIndex;

		while (remaining > 0)
		{
			currentPos = nextPos;
			nextPos = data.indexOf(';', currentPos);
			if (nextPos == -1)
			{
				return null;
			}
			nextPos++;
			remaining--;
		}

		return data.substring(currentPos, nextPos - 1);
	}

	/**
	 * Calls drawBoxColors with two fixed edge colors; useDefaultColors is passed on as the
	 * reverseColors flag.
	 */
	public static void drawBox(Graphics graphics, int x, int y, int width,
			int height, boolean useDefaultColors, int backgroundColor)
	{
		final int LIGHT_GRAY = 12500156;
		final int DARK_HIGHLIGHT = 4342338;

		drawBoxColors(graphics, x, y, width, height, useDefaultColors,
				backgroundColor, LIGHT_GRAY, DARK_HIGHLIGHT);
	}

	/**
	 * Draws a bevelled rectangle inside (x, y, width, height): an optional fill, then the whole
	 * outline in one edge color, then the top and left edges redrawn in the other. reverseColors
	 * true puts the highlight on the top-left and the shadow on the bottom-right; false swaps
	 * them. The clip is left set to the box, so later drawing must set its own.
	 */
	public static void drawBoxColors(Graphics graphics, int x, int y,
			int width, int height, boolean reverseColors, int backgroundColor,
			int highlightColor, int shadowColor)
	{
		graphics.setStrokeStyle(Graphics.SOLID);
		graphics.setClip(x, y, width, height);

		// Determine colors based on reverseColors flag
		int topLeftColor;
		int bottomRightColor;

		if (reverseColors)
		{
			topLeftColor = highlightColor;
			bottomRightColor = shadowColor;
		}
		else
		{
			topLeftColor = shadowColor;
			bottomRightColor = highlightColor;
		}

		// Draw background if backgroundColor is valid (>= 0)
		if (backgroundColor >= 0)
		{
			graphics.setColor(backgroundColor);
			graphics.fillRect(x, y, width - 1, height - 1);
		}

		graphics.setColor(bottomRightColor);
		graphics.drawRect(x, y, width - 1, height - 1);

		graphics.setColor(topLeftColor);
		graphics.drawLine(x, y, x + width - 1, y);
		// The left edge stops at height - 2, so the bottom-left corner keeps the bottom-right
		// color.
		graphics.drawLine(x, y, x, y + height - 2);
	}

	/**
	 * Opens resource "m", a run of blocks each preceded by its byte length as a short. It returns
	 * the stream positioned at the start of block number map, counted from 1, with that block's
	 * length already consumed. Example: map 3 reads length 1, skips block 1, reads length 2, skips
	 * block 2, reads length 3 and returns. The caller must close the stream.
	 */
	public static DataInputStream openMapStream(byte map)
			throws Exception
	{
		DataInputStream stream = openDataStream("m");
		byte currentIndex = 0;

		short blockSize = stream.readShort();
		currentIndex++;

		while (currentIndex != map)
		{
			stream.skipBytes(blockSize);
			blockSize = stream.readShort();
			currentIndex++;
		}

		return stream;
	}

	/**
	 * Draws vector glyph spriteId as rectangle outlines in a 24-pixel square at (x, y), turned
	 * rotationCount quarter turns. Coordinates are scaled from the 0–127 grid by multiplying by 24
	 * and shifting right by 7, so 64 becomes 12 and 127 becomes 23. Each turn maps a point (px,
	 * py) to (23 - py, px), a quarter turn clockwise on screen, and keeps left below right and top
	 * below bottom. A negative id draws nothing, and the clip is left at the square.
	 */
	public static void drawGlyph(Graphics graphics, byte spriteId,
			byte rotationCount, int x, int y, int color)
	{
		if (spriteId < 0)
		{
			return;
		}

		final int SPRITE_SIZE = 24;
		graphics.setColor(color);
		graphics.setClip(x, y, SPRITE_SIZE, SPRITE_SIZE);

		int segmentCount = spriteData[spriteId].length;

		for (int i = 0; i < segmentCount; i += 4)
		{
			int left = spriteData[spriteId][i] * SPRITE_SIZE >> 7;
			int top = spriteData[spriteId][i + 1] * SPRITE_SIZE >> 7;
			int right = spriteData[spriteId][i + 2] * SPRITE_SIZE >> 7;
			int bottom = spriteData[spriteId][i + 3] * SPRITE_SIZE >> 7;

			for (int r = 0; r < rotationCount; r++)
			{
				int oldLeft = left;
				int oldRight = right;

				left = SPRITE_SIZE - 1 - bottom;
				right = SPRITE_SIZE - 1 - top;
				top = oldLeft;
				bottom = oldRight;
			}

			graphics.drawRect(x + left, y + top, right - left, bottom - top);
		}
	}

	/**
	 * Draws one frame of a sprite with no extra clip margins; bitmap text uses it with sprite 43.
	 */
	public static void drawGlyphAt(Graphics graphics, byte spriteId,
			int frameIndex, int x, int y)
	{
		drawSprite(graphics, spriteId, frameIndex, x, y, 0, 0, 0, 0);
	}

	/**
	 * Draws frame frameIndex of sprite spriteId from its sheet. The shortTable row gives the first
	 * frame's offset in the sheet ([0], [1]), frame width and height ([2], [3]), frames per row
	 * ([4]) and image index ([5]). The clip margins grow to cut off whatever lies off screen, the
	 * clip is set to what remains of the frame, and the whole sheet is drawn shifted so the chosen
	 * frame lands at (x, y). Example: 5 frames per row and frameIndex 7 give column 2, row 1.
	 */
	public static void drawSprite(Graphics graphics, int spriteId,
			int frameIndex, int x, int y, int clipLeft, int clipRight,
			int clipTop, int clipBottom)
	{
		short spriteWidth = shortTable[spriteId][2];
		short spriteHeight = shortTable[spriteId][3];

		// Check if sprite is visible
		if (x + spriteWidth <= 0 || x >= GameState.screenWidth
				|| y + spriteHeight <= 0 || y >= GameState.screenHeight)
		{
			return;
		}

		// Calculate clipping boundaries
		int rightOverflow = x + spriteWidth - GameState.screenWidth;
		int bottomOverflow = y + spriteHeight - GameState.screenHeight;

		clipLeft = Math.max(clipLeft, x < 0 ? -x : 0);
		clipRight = Math.max(clipRight, rightOverflow > 0 ? rightOverflow : 0);
		clipTop = Math.max(clipTop, y < 0 ? -y : 0);
		clipBottom = Math.max(clipBottom,
				bottomOverflow > 0 ? bottomOverflow : 0);

		// Calculate sprite frame position (row and column)
		int row = 0;
		int col = frameIndex;

		// Below frames-per-row, the index already is the column in row 0.
		if (frameIndex >= shortTable[spriteId][4])
		{
			col = frameIndex % shortTable[spriteId][4];
			row = frameIndex / shortTable[spriteId][4];
		}

		graphics.setClip(x + clipLeft, y + clipTop,
				shortTable[spriteId][2] - clipRight - clipLeft,
				shortTable[spriteId][3] - clipBottom - clipTop);

		// For an unloaded sheet nothing is drawn, but the clip has already been changed.
		Image spriteSheet = images[shortTable[spriteId][5]];
		if (spriteSheet == null)
		{
			return;
		}

		graphics.drawImage(spriteSheet, x - col * shortTable[spriteId][2]
				- shortTable[spriteId][0],
				y - shortTable[spriteId][1] - row * shortTable[spriteId][3],
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Loads /dat/<name>.png into images[imageIndex], creating the seven-slot array on first use.
	 * Any failure leaves the slot as it was. Garbage collection runs before and after to make room
	 * for the image.
	 */
	public static void loadImage(int imageIndex)
	{
		System.gc();
		try
		{
			if (images == null)
			{
				images = new Image[7];
			}
			images[imageIndex] = loadImageFile(imageNames[imageIndex]);
		}
		catch (Exception e)
		{
		}
		System.gc();
	}

	public static Image loadImageFile(String imageName) throws IOException
	{
		System.gc();
		return Image.createImage("/dat/" + imageName + ".png");
	}

	/**
	 * Reads resource "lng": a flag byte (1 means wide), the character table as a UTF string, then
	 * strings numbered from 1. Each string is a short length followed by that many one-byte codes,
	 * or two-byte codes when wide. images[0], the font sheet, must be loaded first. String 1 is
	 * skipped, strings below 267 are cached, and each string from 267 on holds a decimal setting
	 * that is applied to game flags. Reading continues until readShort fails at the end of the
	 * resource; the catch block ends the load there.
	 */
	public static void loadLanguage()
	{
		System.gc();
		// Sprite 43 draws bitmap characters, so its frames-per-row must equal the glyphs per row
		// of the font sheet.
		cellWidth = (byte) (images[0].getWidth() / charWidth);
		shortTable[43][4] = cellWidth;

		DataInputStream stream = null;
		try
		{
			stream = openDataStream("lng");

			isWide = stream.readByte() == 1;
			charTable = stream.readUTF();

			// Either index is -1 when the table lacks that character.
			separatorCode = (short) charTable.indexOf('_');
			hyphenCode = (short) charTable.indexOf('-');

			if (isWide)
			{
				// Wide text is drawn with the default font, so the character metrics and sprite
				// 43's cell size follow that font.
				Font defaultFont = Font.getDefaultFont();
				charWidth = (byte) defaultFont.charWidth('W');
				charHeight = (byte) defaultFont.getHeight();
				shortTable[43][2] = charWidth;
				shortTable[43][3] = charHeight;
			}

			short stringSize = stream.readShort();
			short stringIndex = 1;

			while (true)
			{
				if (stringIndex > 1)
				{
					short[] stringData = new short[stringSize];
					for (int i = 0; i < stringSize; i++)
					{
						if (isWide)
						{
							stringData[i] = stream.readShort();
						}
						else
						{
							stringData[i] = stream.readByte();
							// readByte is signed, so codes 128–255 arrive negative; masking
							// restores them, turning -1 into 255.
							if (stringData[i] < 0)
							{
								stringData[i] = (short) (0xff & (byte) stringData[i]);
							}
						}
					}

					// Strings below 267 are text; from 267 on, a string spells a number that
					// drives a setting.
					if (stringIndex < 267)
					{
						textCache.put(new Short(stringIndex), stringData);
					}
					else
					{
						try
						{
							int value = 0;
							// String 275 is not parsed: only whether it is non-empty matters, and
							// it is cached as text too.
							if (stringIndex != 275)
							{
								value = Integer
										.parseInt(decodeChars(stringData));
							}

							switch (stringIndex)
							{
								case 267:
									breakAtStart = value == 1;
									break;
								case 268:
									Game.hintsEnabled = value == 1;
									break;
								case 269:
									GameCanvas.softKeyLeft = value;
									break;
								case 270:
									GameCanvas.softKeyRight = value;
									break;
								case 271:
									GameCanvas.altSoftKeyLeft = value;
									break;
								case 272:
									GameCanvas.altSoftKeyRight = value;
									break;
								case 273:
									GameCanvas.lastKeyCode = value;
									break;
								case 274:
									GameCanvas.platformRequestEnabled = value == 2;
									break;
								case 275:
									Game.extraEnabled = stringSize > 0;
									textCache.put(new Short(stringIndex),
											stringData);
									break;
								default:
									textCache.put(new Short(stringIndex),
											stringData);
									break;
							}
						}
						catch (NumberFormatException e)
						{
						}
					}
				}
				else
				{
					// String 1 is not cached, and getTextData reads it on demand. Its length
					// counts characters, so it is doubled to bytes in wide mode.
					if (isWide)
					{
						stringSize = (short) (stringSize << 1);
					}
					stream.skipBytes(stringSize);
				}
				stringIndex++;
				// Reads the next length; at the end of the resource this throws and leaves the
				// loop.
				stringSize = stream.readShort();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (stream != null)
				{
					stream.close();
				}
			}
			catch (IOException e)
			{
			}
		}

		// Loaded after the stream is closed, from the cache just filled.
		punctuation = getTextData((short) 264);
		System.gc();
	}

	private static DataInputStream openDataStream(String name)
	{
		return new DataInputStream(MM.openResource("/dat/" + name));
	}

	/**
	 * Returns the cached codes for a string index. String 1 is not cached, so a miss reopens
	 * "lng", skips the flag byte and the UTF character table (its two-byte length, then that many
	 * bytes), and reads the first string. Any other uncached index returns null, as does a read
	 * failure.
	 */
	public static short[] getTextData(short stringIndex)
	{
		Short key = new Short(stringIndex);
		short[] cachedData = (short[]) textCache.get(key);
		if (cachedData != null)
		{
			return cachedData;
		}

		DataInputStream stream = null;
		try
		{
			stream = openDataStream("lng");
			short currentIndex = 1;
			stream.readByte();
			stream.skipBytes(stream.readShort());

			short stringSize = stream.readShort();
			while (currentIndex <= 1)
			{
				if (1 == stringIndex)
				{
					short[] stringData = new short[stringSize];
					for (int i = 0; i < stringSize; i++)
					{
						if (isWide)
						{
							stringData[i] = stream.readShort();
						}
						else
						{
							stringData[i] = stream.readByte();
							if (stringData[i] < 0)
							{
								stringData[i] = (short) (0xff & (byte) stringData[i]);
							}
						}
					}
					return stringData;
				}
				else
				{
					if (isWide)
					{
						stringSize = (short) (stringSize << 1);
					}
					stream.skipBytes(stringSize);
					currentIndex++;
					stringSize = stream.readShort();
				}
			}
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (stream != null)
				{
					stream.close();
				}
			}
			catch (Exception e2)
			{
			}
		}
	}

	/**
	 * Encodes a plain String with the character table and draws it.
	 */
	public static void drawString(Graphics graphics, String text, int x, int y)
	{
		short[] encodedText = encodeString(text);
		drawChars(graphics, encodedText, x, y);
	}

	/**
	 * No range is given, so each character is drawn wherever any part of it is on screen.
	 */
	public static void drawChars(Graphics graphics, short[] chars, int x, int y)
	{
		drawCharsInRange(graphics, chars, x, y, 0, 0);
	}

	/**
	 * Draws encoded characters left to right from (startX, startY). Bitmap mode puts character i
	 * at startX + i * charWidth. Wide mode advances by each character's measured width and draws a
	 * dark copy one pixel down-right beneath a light one. Codes of -1, from characters missing in
	 * the table, are skipped. When rangeStart equals rangeEnd, a character is drawn if any part is
	 * on screen; otherwise only characters lying wholly within [rangeStart, rangeEnd] horizontally
	 * are drawn.
	 */
	public static void drawCharsInRange(Graphics graphics, short[] chars,
			int startX, int startY, int rangeStart, int rangeEnd)
	{
		// The system-font path sets no clip of its own, so the clip is reset to the full screen
		// first.
		if (isWide && graphics != null)
		{
			graphics.setClip(0, 0, GameState.screenWidth,
					GameState.screenHeight);
		}

		int x = startX;
		for (int i = 0; i < chars.length; i++)
		{
			short charIndex = chars[i];
			if (charIndex == -1)
			{
				continue;
			}

			if (!isWide)
			{
				x = startX + i * charWidth;
			}

			boolean inRange = false;
			// inRange is assigned inside the test; it records whether a range was given and so
			// chooses which horizontal check applies.
			if (startY + charHeight > 0
					&& startY < GameState.screenHeight
					&& (!(inRange = rangeStart != rangeEnd) && x + charWidth > 0 && x < GameState.screenWidth || inRange
							&& x >= rangeStart && x + charWidth <= rangeEnd))
			{
				if (isWide)
				{
					try
					{
						graphics.setColor(5, 5, 5);
						graphics.drawSubstring(charTable, charIndex, 1, x + 1,
								startY + 1, Graphics.LEFT | Graphics.TOP);
						graphics.setColor(254, 250, 254);
						graphics.drawSubstring(charTable, charIndex, 1, x,
								startY, Graphics.LEFT | Graphics.TOP);
						x += Font.getDefaultFont().substringWidth(charTable,
								charIndex, 1);
					}
					catch (Exception e)
					{
						// If measuring or drawing fails, x falls back to the fixed-pitch position.
						x = startX + i * charWidth;
					}
				}
				else
				{
					drawGlyphAt(graphics, (byte) 43, charIndex, x, startY);
				}
			}
		}
	}

	/**
	 * Maps each char to its index in charTable; characters missing from the table become -1, which
	 * drawCharsInRange skips.
	 */
	public static short[] encodeString(String text)
	{
		int textLength = text.length();
		short[] encoded = new short[textLength];

		for (int i = 0; i < textLength; i++)
		{
			encoded[i] = (short) charTable.indexOf(text.charAt(i));
		}

		return encoded;
	}

	/**
	 * Expands the template for stringIndex and returns it encoded. Each {n} is replaced by
	 * inputs[n]: a Short names another string to insert, a short[] is decoded, and anything else
	 * is appended in its string form. An n past the end of inputs drops the placeholder. Example:
	 * the template "Gold {0}" with inputs {new Integer(50)} gives "Gold 50", while a non-numeric
	 * body such as {x} is kept as written. Index 144 uses a fixed template instead of a stored
	 * string.
	 */
	public static short[] formatString(short stringIndex, Object[] inputs)
	{
		if (stringIndex == 144)
		{
			currentText = "被盗60秒 _ 星河工作室_版  本: {0}_www.sample-studio.example_support@sample-studio.example_(C) 2011_";
		} else {
			currentText = getTextString(stringIndex);
		}
		System.out.println(currentText);
		boolean inBraces = false;
		StringBuffer result = new StringBuffer();
		int length = currentText.length();

		for (int i = 0; i < length; i++)
		{
			if (inBraces)
			{
				inBraces = false;

				// i is the first character after '{'; setting i to closeBrace lets the loop step
				// past the '}'.
				int closeBrace = currentText.indexOf('}', i);
				if (closeBrace > -1)
				{
					try
					{
						int inputIndex = Integer.parseInt(currentText
								.substring(i, closeBrace));
						if (inputIndex >= inputs.length)
						{
							i = closeBrace;
						}
						else if (inputs[inputIndex] instanceof Short)
						{
							short shortValue = ((Short) inputs[inputIndex])
									.shortValue();
							result.append(getTextString(shortValue));
							i = closeBrace;
						}
						else if (inputs[inputIndex] instanceof short[])
						{
							result.append(decodeChars((short[]) inputs[inputIndex]));
							i = closeBrace;
						}
						else
						{
							result.append(inputs[inputIndex]);
							i = closeBrace;
						}
					}
					catch (Exception e)
					{
						// Parse failed: '{' and the body's first character are copied here, and
						// the rest is copied as ordinary text on later iterations.
						result.append('{').append(currentText.charAt(i));
					}
				}
				else
				{
					result.append('{').append(currentText.charAt(i));
				}
			}
			else if (currentText.charAt(i) == '{')
			{
				// A '{' followed by another '{' before any '}' is copied as plain text; the later
				// '{' may still open a placeholder.
				int nextBrace = currentText.indexOf('{', i + 1);
				if (nextBrace <= -1
						|| nextBrace >= currentText.indexOf('}', i))
				{
					inBraces = true;
					continue;
				}
				result.append(currentText.charAt(i));
			}
			else
			{
				result.append(currentText.charAt(i));
			}
		}

		return encodeString(result.toString());
	}

	/**
	 * Decodes a stored string into characters, dropping codes outside the table. It throws when
	 * the index has no data, because getTextData then returns null.
	 */
	public static String getTextString(short stringIndex)
	{
		StringBuffer result = new StringBuffer();
		short[] chars = getTextData(stringIndex);

		for (int i = 0; i < chars.length; i++)
		{
			try
			{
				result.append(charTable.charAt(chars[i]));
			}
			catch (Exception e)
			{
			}
		}

		return result.toString();
	}

	/**
	 * Same decoding as getTextString for codes already in hand; codes outside the table are
	 * skipped.
	 */
	public static String decodeChars(short[] chars)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < chars.length; i++)
		{
			try
			{
				result.append(charTable.charAt(chars[i]));
			}
			catch (Exception e)
			{
			}
		}
		return result.toString();
	}

	/**
	 * Returns 1 when dividend % divisor is at least half of divisor, else 0, so adding it to the
	 * quotient rounds halves up. The threshold is divisor / 2 minus 1 for an even divisor and
	 * divisor / 2 for an odd one. Examples: 10 / 4 leaves 2, above 1, giving 1; 9 / 4 leaves 1,
	 * giving 0; 8 / 5 leaves 3, above 2, giving 1.
	 */
	public static byte roundHalf(int dividend, int divisor)
	{
		int remainder = dividend % divisor;
		if (remainder > (divisor >> 1) - (divisor + 1) % 2)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * True when bit bitIndex (0 is the lowest) of flags is set.
	 */
	public static boolean isBitSet(byte flags, byte bitIndex)
	{
		return (flags >> bitIndex & 1) == 1;
	}

	/**
	 * Returns flags with bit bitIndex set or cleared. Clearing masks with 0xff minus the bit, so
	 * clearing bit 2 of 0b0101 gives 0b0001.
	 */
	public static byte setBit(byte flags, byte bitIndex, boolean shouldSet)
	{
		if (shouldSet)
		{
			return (byte) (flags | 1 << bitIndex);
		}

		int mask = 0xff - (1 << bitIndex);
		return (byte) (flags & mask);
	}

	/**
	 * Restores slot 1. Record 1 holds a stage byte, a map byte, a gold int, a party size byte and
	 * one unit index byte per member; record 2 holds the selected unit byte. The layout must match
	 * saveGame.
	 */
	public static void loadGame()
	{
		String storeName = "save" + 1;
		RecordStore store = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;

		try
		{
			store = RecordStore.openRecordStore(storeName, false);
			byte[] data = store.getRecord(1);
			byteStream = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(byteStream);

			// The old map is kept so the map is re-entered only when the save is on a different
			// one; otherwise the current map is reset in place.
			byte currentMap = Game.currentMap;
			Game.stage = dataStream.readByte();
			Game.currentMap = dataStream.readByte();
			Game.gold = dataStream.readInt();

			if (Game.currentMap != currentMap)
			{
				GameState.enterMap(Game.currentMap);
			}
			else
			{
				GameState.placedObjects.clear();
				GameState.initMap(true);
			}

			Game.party.removeAllElements();
			byte playerCount = dataStream.readByte();
			for (int i = 0; i < playerCount; i++)
			{
				byte playerId = dataStream.readByte();
				// Party members are the shared Unit objects in Game.units, looked up by saved
				// index.
				Game.party.addElement(Game.units[playerId]);
			}

			byte[] optionData = store.getRecord(2);
			Game.selectedUnit = optionData[0];

		}
		catch (Exception e)
		{
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
					dataStream.close();
					byteStream.close();
				}
				catch (Exception e)
				{
				}
			}
			System.gc();
		}
	}

	/**
	 * Writes slot 1 in the layout loadGame reads. A new store first gets two zeroed records, so
	 * that record IDs 1 and 2, the first IDs a record store assigns, exist for setRecord.
	 */
	public static void saveGame()
	{
		String storeName = "save" + 1;
		RecordStore store = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = null;

		try
		{
			dataStream = new DataOutputStream(byteStream);
			store = RecordStore.openRecordStore(storeName, true);

			if (store.getNumRecords() == 0)
			{
				// This size only shapes the placeholder; setRecord then replaces record 1 with the
				// real bytes.
				int headerSize = 6 + Game.units.length * 2 + 4 + 5;
				store.addRecord(new byte[headerSize], 0, headerSize);
				store.addRecord(new byte[1], 0, 1);
			}

			dataStream.writeByte(Game.stage);
			dataStream.writeByte(Game.currentMap);
			dataStream.writeInt(Game.gold);
			int playerCount = Game.party.size();
			dataStream.writeByte(playerCount);

			for (int i = 0; i < playerCount; i++)
			{
				Unit unit = (Unit) Game.party.elementAt(i);
				dataStream.writeByte(unit.kind);
			}

			byte[] saveData = byteStream.toByteArray();
			store.setRecord(1, saveData, 0, saveData.length);
			store.setRecord(2, new byte[] { Game.selectedUnit }, 0, 1);
			// Set only after both records are written; any exception before this point skips it.
			Game.hasSaveFile = true;

		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				store.closeRecordStore();
				dataStream.close();
				byteStream.close();
			}
			catch (Exception e)
			{
			}
			System.gc();
		}
	}

	/**
	 * Rewrites only record 2, the selected unit. The store must already hold that record, as
	 * saveGame ensures; otherwise setRecord throws and the exception is swallowed.
	 */
	public static void saveCheckpoint()
	{
		String storeName = "save" + 1;
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			byte[] optionData = new byte[] { Game.selectedUnit };
			store.setRecord(2, optionData, 0, 1);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception e)
			{
			}
			System.gc();
		}
	}

	/**
	 * Removes the whole slot 1 store; hasSaveFile is cleared only when the delete succeeds.
	 */
	public static void deleteSave()
	{
		try
		{
			RecordStore.deleteRecordStore("save" + 1);
			Game.hasSaveFile = false;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * True when store "save" + slotIndex exists and holds a record. openRecordStore with false
	 * throws for a missing store, and that yields false.
	 */
	public static boolean hasSave(int slotIndex)
	{
		boolean exists = false;
		RecordStore store = null;

		try
		{
			String storeName = "save" + slotIndex;
			store = RecordStore.openRecordStore(storeName, false);
			if (store != null && store.getNumRecords() > 0)
			{
				exists = true;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception e2)
				{
				}
			}
		}

		return exists;
	}

	/**
	 * Writes one byte per option flag, 1 or 0, into record 1 of "option". The store is not created
	 * here, so record 1 must already exist.
	 */
	public static void saveOptions()
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore("option", false);
			byte[] optionData = new byte[Game.optionFlags.length];

			for (int i = 0; i < optionData.length; i++)
			{
				optionData[i] = (byte) (Game.optionFlags[i] ? 1 : 0);
			}

			store.setRecord(1, optionData, 0, optionData.length);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Stores a five-by-five short table, then five ints (70 bytes in all), in record 1 of
	 * "winner", creating the record on first save. Both arrays need at least five entries in each
	 * dimension, and the order matches loadWinners.
	 */
	public static void saveWinners(short[][] winnerData, int[] scoreData)
	{
		RecordStore store = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = null;

		try
		{
			store = RecordStore.openRecordStore("winner", true);
			dataStream = new DataOutputStream(byteStream);

			for (int i = 0; i < 5; i++)
			{
				for (int j = 0; j < 5; j++)
				{
					dataStream.writeShort(winnerData[i][j]);
				}
			}

			for (int i = 0; i < 5; i++)
			{
				dataStream.writeInt(scoreData[i]);
			}

			byte[] data = byteStream.toByteArray();
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
				if (dataStream != null)
				{
					dataStream.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns a Vector holding the short[5][5] table and then the int[5] scores, or an empty
	 * Vector when the store or record is missing.
	 */
	public static Vector loadWinners()
	{
		Vector result = new Vector(2);
		RecordStore store = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;

		try
		{
			store = RecordStore.openRecordStore("winner", false);
			byte[] data = store.getRecord(1);
			byteStream = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(byteStream);

			short[][] winnerData = new short[5][5];
			for (int i = 0; i < 5; i++)
			{
				for (int j = 0; j < 5; j++)
				{
					winnerData[i][j] = dataStream.readShort();
				}
			}

			int[] scoreData = new int[5];
			for (int i = 0; i < 5; i++)
			{
				scoreData[i] = dataStream.readInt();
			}

			result.addElement(winnerData);
			result.addElement(scoreData);
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
					dataStream.close();
					byteStream.close();
				}
				catch (Exception e)
				{
				}
			}
			System.gc();
		}

		return result;
	}

	/**
	 * Discards saved path state; a missing store is ignored.
	 */
	public static void deletePath()
	{
		try
		{
			RecordStore.deleteRecordStore("path");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Saves mid-map progress into a fresh "path" store. The order is: map byte, gold int, phase
	 * byte, each counter as an int, and the timer int. Then come the follower count and, per
	 * follower, its kind, item bytes and gain shorts; unit 0's items; party size and kinds; a
	 * run-length path for every unit after the first; the state of each cell object; and the
	 * placed objects. loadPath reads everything back in exactly this order.
	 */
	public static void savePath()
	{
		RecordStore store = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = null;

		try
		{
			dataStream = new DataOutputStream(byteStream);
			// The old store is removed first so the new data lands in record 1.
			deletePathStore();
			store = RecordStore.openRecordStore("path", true);

			// Clean existing records
			for (int i = 0; i < store.getNumRecords(); i++)
			{
				store.deleteRecord(i);
			}

			// Write game state
			dataStream.writeByte(Game.currentMap);
			dataStream.writeInt(Game.gold);
			dataStream.writeByte(GameState.phase);

			// Write counters
			for (int i = 0; i < GameState.counters.length; i++)
			{
				dataStream.writeInt(GameState.counters[i]);
			}
			dataStream.writeInt(GameState.timer);

			// Write followers
			int followerCount = GameState.followers.size();
			dataStream.writeByte(followerCount);
			for (int i = 0; i < followerCount; i++)
			{
				Unit follower = (Unit) GameState.followers.elementAt(i);
				dataStream.writeByte(follower.kind);
				dataStream.write(follower.items);
				for (int j = 0; j < follower.gains.length; j++)
				{
					dataStream.writeShort(follower.gains[j]);
				}
			}

			// Write items
			dataStream.write(Game.units[0].items);

			// Write party
			int partySize = Game.party.size();
			dataStream.writeByte(partySize);
			for (int i = 0; i < partySize; i++)
			{
				Unit unit = (Unit) Game.party.elementAt(i);
				dataStream.writeByte(unit.kind);
			}

			// Write unit paths
			for (int i = 1; i < Game.units.length; i++)
			{
				Unit unit = Game.units[i];
				int pathLength = unit.steps.size();

				// A path of 0 or 1 steps is stored as a run count of 0.
				if (pathLength > 1)
				{
					PackedState current = (PackedState) unit.steps
							.elementAt(0);
					// The first pass counts runs of equal packed bytes, so the count can be
					// written ahead of the pairs. A run closes when the byte changes or the run
					// reaches 126 steps, so each length fits a signed byte. Example: packed values
					// A, A, B, B, B give one closed run, (A, 2); the run still open at the end is
					// not counted.
					short diffCount = 0;
					byte sameCount = -1;

					for (int j = 0; j < pathLength; j++)
					{
						PackedState next = (PackedState) unit.steps.elementAt(j);
						sameCount++;

						if (current.packed != next.packed || sameCount > 125)
						{
							diffCount++;
							current = next;
							sameCount = 0;
						}
					}

					dataStream.writeShort(diffCount);

					// Write compressed path
					sameCount = -1;
					current = (PackedState) unit.steps.elementAt(0);
					int idx = 0;
					int written = 0;

					// The second pass repeats the same scan and writes (packed, length) pairs
					// until diffCount of them are out.
					while (written < diffCount)
					{
						sameCount++;
						PackedState next = (PackedState) unit.steps
								.elementAt(idx);

						if (current.packed != next.packed || sameCount > 125)
						{
							dataStream.writeByte(current.packed);
							dataStream.writeByte(sameCount);
							sameCount = 0;
							current = next;
							written++;
						}

						idx++;
					}
				}
				else
				{
					dataStream.writeShort(0);
				}
			}

			// Write tile states
			for (int i = 0; i < GameState.mapWidth; i++)
			{
				// Cells are visited column by column, and only cells holding an object write their
				// 5 bytes, so loadPath must find the same objects in mapObjects.
				for (int j = 0; j < GameState.mapHeight; j++)
				{
					MapObject obj = (MapObject) GameState.mapObjects
							.get(GameState.cellKey(i, j));
					if (obj != null)
					{
						dataStream.writeShort(obj.takenStep);
						dataStream.writeShort(obj.itemStep);
						dataStream.writeByte(obj.variant);
					}
				}
			}

			// Write objects
			dataStream.writeByte(GameState.placedObjects.size());
			// Each placed object takes 7 bytes after the count byte, and loadPath rebuilds it as a
			// new object.
			Enumeration objEnum = GameState.placedObjects.elements();
			while (objEnum.hasMoreElements())
			{
				MapObject obj = (MapObject) objEnum.nextElement();
				dataStream.writeByte(obj.column);
				dataStream.writeByte(obj.row);
				dataStream.writeShort(obj.takenStep);
				dataStream.writeShort(obj.itemStep);
				dataStream.writeByte(obj.content);
			}

			// Save to record store
			byte[] saveData = byteStream.toByteArray();
			if (store.getNumRecords() == 0)
			{
				store.addRecord(saveData, 0, saveData.length);
			}
			else
			{
				store.setRecord(1, saveData, 0, saveData.length);
			}

		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
				if (dataStream != null)
				{
					dataStream.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Restores the state savePath wrote, but only when its map matches Game.currentMap; otherwise
	 * it returns and changes nothing. Unit paths are rebuilt by replaying each (packed, count) run
	 * from the map's base position, so unit positions come from the path and are not stored. Any
	 * read failure falls back to loadGame with a forced map change and clears every unit's path,
	 * items and gains.
	 */
	public static void loadPath()
	{
		RecordStore store = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;

		try
		{
			store = RecordStore.openRecordStore("path", false);
			byte[] data = store.getRecord(1);
			byteStream = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(byteStream);

			byte savedMap = dataStream.readByte();
			if (Game.currentMap != savedMap)
			{
				if (store != null)
				{
					try
					{
						store.closeRecordStore();
						dataStream.close();
						byteStream.close();
					}
					catch (Exception e)
					{
					}
				}
				store = null;
				dataStream = null;
				byteStream = null;
				System.gc();
				return;
			}

			Game.gold = dataStream.readInt();
			GameState.phase = dataStream.readByte();

			// Read counters
			for (int i = 0; i < GameState.counters.length; i++)
			{
				GameState.counters[i] = dataStream.readInt();
			}
			GameState.timer = dataStream.readInt();

			// Read followers
			GameState.followers.removeAllElements();
			byte followerCount = dataStream.readByte();
			for (int i = 0; i < followerCount; i++)
			{
				byte followerId = dataStream.readByte();
				Unit follower = Game.units[followerId];
				GameState.followers.addElement(follower);
				dataStream.read(follower.items);
				for (int j = 0; j < follower.gains.length; j++)
				{
					follower.gains[j] = dataStream.readShort();
				}
				// Called after the follower's items are read, so it sees the restored items.
				follower.updateWeight();
			}

			// Read items
			dataStream.read(Game.units[0].items);
			Game.units[0].updateWeight();

			// Read party
			Game.party.removeAllElements();
			byte partySize = dataStream.readByte();
			for (int i = 0; i < partySize; i++)
			{
				byte unitId = dataStream.readByte();
				Unit unit = Game.units[unitId];
				Game.party.addElement(unit);
			}

			// Read unit paths
			for (int i = 1; i < Game.units.length; i++)
			{
				Unit unit = Game.units[i];
				// Every path replays from the map's base position.
				byte x = GameState.baseX;
				byte y = GameState.baseY;
				unit.reset();

				byte action = 0;
				byte direction = 0;
				short pathLength = dataStream.readShort();

				if (pathLength > 0)
				{
					for (int j = 0; j < pathLength; j++)
					{
						byte flags = dataStream.readByte();
						byte count = dataStream.readByte();
						// Each step reuses the last element of unit.steps. Element startIdx + k is
						// the one appended in the previous iteration, or the last existing step
						// when k is 0. It receives the current position and the packed byte, and a
						// placeholder is appended at the position reached for the next iteration
						// to fill.
						int startIdx = unit.steps.size() - 1;

						for (int k = 0; k < count; k++)
						{
							PackedState state = (PackedState) unit.steps
									.elementAt(startIdx + k);
							state.x = x;
							state.y = y;
							state.packed = flags;

							// Action and direction come from the first step of each run and hold
							// for the rest of it.
							if (k == 0)
							{
								action = state.getAction();
								direction = state.getDirection();
							}

							// Action 1 moves one cell per step, using row 0 of directionDeltas for
							// x and row 1 for y.
							if (action == 1)
							{
								x += GameState.directionDeltas[0][direction];
								y += GameState.directionDeltas[1][direction];
							}

							unit.steps.addElement(new PackedState(x, y, (byte) 0,
									direction, (byte) 0));
						}
					}

					unit.x = x;
					unit.y = y;
					unit.direction = direction;
					unit.action = action;
				}
			}

			// Read tile states
			for (int i = 0; i < GameState.mapWidth; i++)
			{
				for (int j = 0; j < GameState.mapHeight; j++)
				{
					MapObject obj = (MapObject) GameState.mapObjects
							.get(GameState.cellKey(i, j));
					if (obj != null)
					{
						obj.takenStep = dataStream.readShort();
						obj.itemStep = dataStream.readShort();
						obj.variant = dataStream.readByte();
					}
				}
			}

			// Read objects
			GameState.placedObjects.clear();
			byte objectCount = dataStream.readByte();
			for (int i = 0; i < objectCount; i++)
			{
				// Only the column, row, steps and content come from the save; the other
				// constructor values are fixed.
				MapObject obj = new MapObject((byte) 9,
						dataStream.readByte(),
						dataStream.readByte(),
						(byte) 3,
						(byte) 0,
						(byte) 0,
						(byte) 0
				);
				obj.takenStep = dataStream.readShort();
				obj.itemStep = dataStream.readShort();
				obj.content = dataStream.readByte();
				GameState.placedObjects.put(GameState.cellKey(obj.column, obj.row), obj);
			}

		}
		catch (Exception e)
		{
			// Setting -1 makes loadGame's map comparison differ, so the saved map is entered anew
			// before the units are cleared.
			Game.currentMap = -1;
			loadGame();

			for (int i = 0; i < Game.units.length; i++)
			{
				Unit unit = Game.units[i];
				unit.reset();
				unit.clearItems(false);
				unit.clearGains();
				unit.weight = 0;
			}
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
					dataStream.close();
					byteStream.close();
				}
				catch (Exception e)
				{
				}
			}
			System.gc();
		}
	}

	/**
	 * Deletes the "path" store and then pauses one second; when the delete throws, for example for
	 * a missing store, the pause is skipped.
	 */
	private static void deletePathStore()
	{
		try
		{
			RecordStore.deleteRecordStore("path");
			Thread.sleep(1000L);
		}
		catch (Exception e)
		{
		}
	}
}
