/*
 * Wraps a message into rows of limited pixel width and paints them. A message is a bold caption
 * (text), an optional icon and a sequence of entries (lines), and each entry is drawn as a cached
 * emoticon image when one exists or as plain text otherwise. layout walks the caption and then the
 * entries, using layoutSegment and findBreakIndex to choose break points. It records where each
 * row starts as a segment index and a character offset, first in pendingRows and then in rowSpans.
 * drawRows paints a range of rows, reading rowSpans once it is built or pendingRows while layout
 * is still adding rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Main;

/**
 * layout uses its own gap argument for the space after the caption, while both drawRow methods use
 * this field there and use their gap argument only after the icon.
 */
public class MessageTextLayout { public int gap = 3;
public int verticalTuning = 0;
public Font plainFont = ContactsCanvas.font;
public Font boldFont = Font.getFont(ContactsCanvas.font.getFace(), Font.STYLE_BOLD, ContactsCanvas.font.getSize());
/**
 * Each entry is looked up in the emoticon cache; layout and the drawRow methods place entries back
 * to back with no added spacing.
 */
public String[] lines = null;
private String text = null;
public Image icon = null;
public int textLength = 0;
public String label = "";
/**
 * Text color on highlighted rows; drawRows fills their background with highlightColor and uses
 * plainColor for text on rows that are not highlighted.
 */
public int textColor = 0xFF0000;
public int highlightColor = 0xFFFF;
public int plainColor = 0xFF;

/**
 * Stays -1 until layout runs; layout counts rows as they are added, then sets it to the final
 * table size.
 */
public int rowCount = -1;
/**
 * [i][0] is -2 for the icon row, -1 for a row starting in the caption, or an index into lines;
 * [i][1] is the character offset where the row starts in that segment. Null until layout
 * completes.
 */
private int[][] rowSpans = null;
/**
 * Holds the same row starts as Points (column is the segment index, row is the offset) while
 * layout runs, and is set to null once they are copied into rowSpans.
 */
private Vector pendingRows = null;

/**
 * Requires lines to be non-null and non-empty.
 */
public boolean firstLineStartsWith(String startsWith) {
	return lines[0].startsWith(startsWith);
}

/**
 * Reads pendingRows while layout is in progress and rowSpans afterwards; index must be below
 * getRowCount().
 */
public int getRowStart(int index) {
	return (pendingRows == null) ? rowSpans[index][0] : ((Point)pendingRows.elementAt(index)).column;
}

public int getRowOffset(int index) {
	return (pendingRows == null) ? rowSpans[index][1] : ((Point)pendingRows.elementAt(index)).row;
}

/**
 * The array is kept, not copied, so replacing newlines below also changes the caller's array. A
 * missing or unparsable MsgListTextInRowVerticalTuner property leaves verticalTuning at 0.
 */
public MessageTextLayout(String[] splitText, String text, Image icon, int textColor, int highlightColor, int plainColor) {
	this.textColor = textColor;
	this.highlightColor = highlightColor;
	this.plainColor = plainColor;
	this.lines = splitText;
	this.text = ((text == null) ? "" : text);
	this.icon = icon;
	try {
		verticalTuning = Integer.parseInt(Main.main.getAppProperty("MsgListTextInRowVerticalTuner"));
	} catch (Exception e) {}
	// strip multiple lines
	if (lines != null) for (int line = 0; line < lines.length; line++) lines[line] = lines[line].replace('\n', ' ');
}

// called by layout(..), splits line in rows
private Point layoutSegment(Font font, Point caret, int maxw, int indent, int lineNumber, Object target) {
	// Emits rows for one segment (the caption when lineNumber is -1) starting at caret, which
	// holds a pixel column and a row count, and returns caret moved past the segment's last
	// fragment.
	int start = 0;
	int end = 0;
	int startRow = caret.row;
	int pendingCount = pendingRows.size();
	String line = (lineNumber == -1) ? this.text : this.lines[lineNumber]; 
	while (true){
		start = end;
		// start new row.
		if (caret.row > startRow) caret.column = indent;
		// add cached spans
		if (caret.column == indent){
			// A row is recorded only when the caret sits at the indent; otherwise the segment
			// continues the row of whatever came before it and adds no entry.
			pendingCount++;
			pendingRows.addElement(new Point(lineNumber, start));
			rowCount++;
			onInsertion(target);
		}
		// calculate insertion index
		end = findBreakIndex(font, line, start, maxw - caret.column + indent);
		// Width left on a row is maxw - column + indent: with maxw 170, indent 4 and the caret at
		// 23 after an icon, 151 pixels remain on the first row, then 170 on later rows. The loop
		// ends once end reaches the segment length, and the increment from that last pass is
		// undone afterwards.
		caret.row++;
		if (!(end < line.length())) break;
	}
	// The last fragment stays open on its row, so the column ends at the width of the text from
	// start to the end.
	caret.row--;
	caret.column += font.stringWidth(line.substring(start));
	
	Main.gc();
	return caret;
}

private int measureFrom(Font font, String s, int charStart){
	return measureSubstring(font, s, charStart, s.length());
}

private int measureSubstring(Font font, String s, int charStart, int charEnd){
	// fixed measuring mode; the other branches are alternative ways to measure
	switch (0x30) {
	case 0x30:
		return font.substringWidth(s, charStart, charEnd - charStart);
	case 0x31:
		return font.stringWidth(s.substring(charStart, charEnd)); 
	default:
		return font.substringWidth(s, charStart, charEnd - charStart);
	}
}

// returns the index where the row breaks
private int findBreakIndex(Font font, String line, int charNumber, int maxw) {
	int charStart = charNumber;
	// Sleeps one millisecond per call, letting other threads run during long layouts.
	try {Thread.currentThread().sleep(1);} catch (Exception e) {}
	
	int max = line.length();
	
	// current size
	int size = maxw;
	// font render width of letter i
	int charWidth = 0;
	
	// Example with 6-pixel characters and maxw 40: in "hello world", 'w' at index 6 brings size to
	// -2. The backward scan finds the space at 5 and returns 6, so the row ends after the space.
	// In "abcdefgh" there is no space, so it returns 6 and 'g' starts the next row.
	for (int i = charNumber; i < max; i++){
		// get width of letter
		charWidth = measureSubstring(font, line, i, i + 1);
		// new size
		size -= charWidth;
		if (size < 0){
			// look backwards for last word
			for (int s = i; s > charNumber; s--){
				// The scan stops before charNumber, so a space at the row's first position is
				// never used as a break.
				if (line.charAt(s)== ' ') {
					return s + 1;
				}
			}
			// no space found: break inside the word
			return i;
		} 
	}

	// The whole remainder fits, which tells layoutSegment that this is the segment's last row.
	return line.length();
}

// drawRows(..) technology
private void drawRowFromArray(Graphics g, int yCoord, int rowNumber, int caretX, int gap, int rowHeight, int indentX){
	// draws one row from the finished row table
	int row = yCoord;
	// The icon case has no break and falls into the caption case, which falls into the entry loop,
	// so one row can show the icon, the caption and entries.
	int column = caretX;
		// start column offset
		switch (rowSpans[rowNumber][0]){
		
		//	icon for this message:
		case -2:
			if (icon != null){
				// draw icon
				g.drawImage(icon, column, row + rowHeight / 2 - icon.getHeight() / 2, Graphics.LEFT|Graphics.TOP);
				column += icon.getWidth() + gap;
			}

		//	caption:
		case -1:
			g.setFont(boldFont);
			// next row contains intro string as well!
			if (rowNumber < rowCount - 1 && rowSpans[rowNumber + 1][0] == -1){
				// When the next row also starts inside the caption, this row ends inside it: draw
				// from this row's offset (0 for an icon row) up to the next row's offset and stop.
				g.drawSubstring(
						text,
						(rowSpans[rowNumber][0] == -1)? rowSpans[rowNumber][1] : 0,											// offset
						rowSpans[rowNumber + 1][1] - (rowSpans[rowNumber][0] == -1 ? rowSpans[rowNumber][1] : 0),			// lenght
						column,
						row + rowHeight/2 - boldFont.getHeight()/2 + verticalTuning,
						Graphics.LEFT|Graphics.TOP);
				return;
			} else {
				// The caption ends on this row; draw its remainder and move the column past it
				// plus the gap field.
				g.drawSubstring(
						this.text,
						(rowSpans[rowNumber][0] == -1)? rowSpans[rowNumber][1] : 0,											// offset
						this.text.length() - (rowSpans[rowNumber][0] == -1 ? rowSpans[rowNumber][1] : 0),			// lenght
						column,
						row + rowHeight/2 - boldFont.getHeight()/2 + verticalTuning,
						Graphics.LEFT|Graphics.TOP);
				// calc offset
				column = column + measureFrom(boldFont, this.text, (rowSpans[rowNumber][0] == -1)? rowSpans[rowNumber][1] : 0) + this.gap;
			}
		default:
			
		}

		g.setFont(plainFont);
		// Rows that start in an entry begin at indentX; icon or caption rows keep the column
		// reached after them.
		if (rowSpans[rowNumber][0] >= 0) column = indentX;
		// The loop stops before the next row's first entry, or includes it when that row starts
		// partway through it (offset above 0), so the first part is drawn here; the last row runs
		// to the end of lines.
		for (int word = (rowSpans[rowNumber][0] > -1)? rowSpans[rowNumber][0] : 0; word < ((rowNumber < rowCount - 1)? rowSpans[rowNumber + 1][0] + ((rowSpans[rowNumber + 1][1] > 0)? 1 : 0) : lines.length); word ++){

			// try image
			Image emoticon = ContactsCanvas.getCachedImage(lines[word]);
			if (emoticon != null){
				// Images and text are centered vertically: with rowHeight 20 and a 14-pixel font,
				// text sits 3 pixels below the row top, plus verticalTuning.
				g.drawImage(emoticon, column, row + rowHeight / 2 - emoticon.getHeight() / 2, Graphics.LEFT|Graphics.TOP);
				column += emoticon.getWidth();
			}else {
				// we crossed "rowSpans[rowNumber + 1][0]" - we've got a last row
				if (rowNumber < rowCount - 1 && rowSpans[rowNumber + 1][0] == word){
					// An entry split across rows is drawn only up to the next row's offset, and
					// that ends the row.
					g.drawSubstring(
							lines[word],
							(word == rowSpans[rowNumber][0])? rowSpans[rowNumber][1] : 0,											// offset
							rowSpans[rowNumber + 1][1] - (word == rowSpans [rowNumber][0] ? rowSpans[rowNumber][1] : 0),			// lenght
							column,
							row + rowHeight/2 - plainFont.getHeight()/2 + verticalTuning,
							Graphics.LEFT|Graphics.TOP);
					return;
				} else {
					g.drawSubstring(
							lines[word], 
							(word == rowSpans [rowNumber][0])? rowSpans [rowNumber][1] : 0, 
							lines[word].length() - (word == rowSpans [rowNumber][0] ? rowSpans [rowNumber][1] : 0), 
							column, 
							row + rowHeight / 2 - plainFont.getHeight() / 2 + verticalTuning,
							Graphics.TOP | Graphics.LEFT);
					column += measureFrom(plainFont, lines[word], (word == rowSpans [rowNumber][0])? rowSpans [rowNumber][1] : 0);
				}
			}
		}
}

private void drawRowFromList(Graphics g, int yCoord, int rowNumber, int caretX, int gap, int rowHeight, int indentX){
	// draws one row from the rows still being laid out
	int row = yCoord;
	int column = caretX;
	// Mirrors drawRowFromArray, reading pendingRows instead; holding the Vector's lock blocks
	// addElement, which locks the same object, until the row is drawn.
	synchronized (pendingRows) {
		
		// start column offset
		switch ((pendingRows == null) ? rowSpans[rowNumber][0] : ((Point)pendingRows.elementAt(rowNumber)).column){
		
		//	icon for this message:
		case -2:
			if (icon != null){
				// draw icon
				g.drawImage(icon, column, row + rowHeight / 2 - icon.getHeight() / 2, Graphics.LEFT|Graphics.TOP);
				column += icon.getWidth() + gap;
			}

		//	caption:
		case -1:
			g.setFont(boldFont);
			// next row contains intro string as well!
			if ((rowNumber < rowCount - 1) && (((Point)pendingRows.elementAt(rowNumber + 1)).column == -1)){
				g.drawSubstring(
						text,
						(((Point)pendingRows.elementAt(rowNumber)).column == -1)? ((Point)pendingRows.elementAt(rowNumber)).row : 0,											// offset
						((Point)pendingRows.elementAt(rowNumber + 1)).row - (((Point)pendingRows.elementAt(rowNumber)).column == -1 ? ((Point)pendingRows.elementAt(rowNumber)).row : 0),			// lenght
						column,
						row + rowHeight/2 - boldFont.getHeight()/2 + verticalTuning,
						Graphics.LEFT|Graphics.TOP);
				return;
			} else {
				g.drawSubstring(
						this.text,
						(((Point)pendingRows.elementAt(rowNumber)).column == -1)? ((Point)pendingRows.elementAt(rowNumber)).row : 0,											// offset
						this.text.length() - (((Point)pendingRows.elementAt(rowNumber)).column == -1 ? ((Point)pendingRows.elementAt(rowNumber)).row : 0),			// lenght
						column,
						row + rowHeight/2 - boldFont.getHeight()/2 + verticalTuning,
						Graphics.LEFT|Graphics.TOP);
				// calc offset
				column = column + measureFrom(boldFont, this.text, (((Point)pendingRows.elementAt(rowNumber)).column == -1)? ((Point)pendingRows.elementAt(rowNumber)).row : 0) + this.gap;
			}
		default:
			
		}

		g.setFont(plainFont);
		if (((Point)pendingRows.elementAt(rowNumber)).column >= 0) column = indentX;
		for (int word = (((Point)pendingRows.elementAt(rowNumber)).column > -1)? ((Point)pendingRows.elementAt(rowNumber)).column : 0; word < ((rowNumber < rowCount - 1)? ((Point)pendingRows.elementAt(rowNumber + 1)).column + ((((Point)pendingRows.elementAt(rowNumber+1)).row > 0)? 1 : 0) : lines.length); word ++){
			// try image
			Image emoticon = ContactsCanvas.getCachedImage(lines[word]);
			if (emoticon != null){
				g.drawImage(emoticon, column, row + rowHeight / 2 - emoticon.getHeight() / 2, Graphics.LEFT|Graphics.TOP);
				column += emoticon.getWidth();
			}else {
				// we crossed "rowSpans[rowNumber + 1][0]" - we've got a last row
				if ((rowNumber < rowCount - 1) && (((Point)pendingRows.elementAt(rowNumber + 1)).column == word)){
					g.drawSubstring(
							lines[word],
							(word == ((Point)pendingRows.elementAt(rowNumber)).column)? ((Point)pendingRows.elementAt(rowNumber)).row : 0,											// offset
							((Point)pendingRows.elementAt(rowNumber + 1)).row - (word == ((Point)pendingRows.elementAt(rowNumber)).column ? ((Point)pendingRows.elementAt(rowNumber)).row : 0),			// lenght
							column,
							row + rowHeight/2 - plainFont.getHeight()/2 + verticalTuning,
							Graphics.LEFT|Graphics.TOP);
					return;
				} else {
					g.drawSubstring(
							lines[word], 
							(word == ((Point)pendingRows.elementAt(rowNumber)).column)? ((Point)pendingRows.elementAt(rowNumber)).row : 0, 
							lines[word].length() - (word == ((Point)pendingRows.elementAt(rowNumber)).column ? ((Point)pendingRows.elementAt(rowNumber)).row : 0), 
							column, 
							row + rowHeight / 2 - plainFont.getHeight() / 2 + verticalTuning,
							Graphics.TOP | Graphics.LEFT);
					column += measureFrom(plainFont, lines[word], (word == ((Point)pendingRows.elementAt(rowNumber)).column)? ((Point)pendingRows.elementAt(rowNumber)).row : 0);
				}
			}
		}
	

	}
	
}

public int getRowCount() {
	return rowCount;
}

// splits the caption and the lines into rows
public void layout(int captionIndent, int gap, int textWidth, int leftMargin, int indentX, Object target) {
	
	// Every stored start index is -2 or greater, so once rowSpans exists this returns at once.
	if (rowSpans != null && rowSpans[0][0] > -3) return;
	rowCount = 0;
	pendingRows = new Vector();
	Point p = new Point();
	// captionIndent is both the caption's start column and its wrap indent.
	p.column = captionIndent;
	// Failures are swallowed; rowSpans then stays null and pendingRows keeps the rows added so
	// far, which drawRows keeps reading.
	try {
		// for icons
		if (icon != null){
			p.column += icon.getWidth();
			p.column += gap;
			// append to pending rows
			pendingRows.addElement(new Point(-2, 0));
			rowCount ++;
			onInsertion(target);
		}
		
		int startRow = p.row;
		// The caption wraps within textWidth - captionIndent - leftMargin pixels, back to
		// captionIndent.
		p = layoutSegment(boldFont, p, (textWidth - captionIndent - leftMargin), captionIndent, -1, target);
		p.column += gap;
	
		for (int i = 0; i < lines.length; i++){
			// image:
			Image emoticon = ContactsCanvas.getCachedImage(lines[i]);
			if (emoticon != null){
				// An emoticon that would pass textWidth - leftMargin starts a new row at indentX,
				// recorded as entry i at offset 0; otherwise it stays on the current row.
				if (p.column + emoticon.getWidth() > textWidth - leftMargin){
					p.column = indentX;
					p.row ++;
	
					// append to pending rows
					pendingRows.addElement(new Point(i, 0));
					rowCount ++;
					onInsertion(target);
				}
				p.column += emoticon.getWidth();
			} else { // text
				int rowBeforeLayout = p.row;
				p = layoutSegment(plainFont, p, (textWidth - indentX - leftMargin), indentX, i, target);
			}
		}
		// From here on, drawing reads the fixed table instead of the list.
		rowCount = pendingRows.size();
		rowSpans = new int[rowCount][2];
		for (int i = 0; i < rowCount; i++){
			rowSpans[i][0] = ((Point)pendingRows.elementAt(i)).column;
			rowSpans[i][1] = ((Point)pendingRows.elementAt(i)).row;
		}
		pendingRows.removeAllElements();
		pendingRows = null;

		Main.gc();			
	} catch (Throwable t) {
	}
}

public void drawRows(Point caret, Graphics g, int startRow, int lastRow, boolean hightlight, int clipY, int rowHeight, int clipHeight, int messageLeft, int caretX, int clipX, int clipWidth, int gap) {
	
	// caret.row is a pixel y here. Example: 5 rows, caret.row 40, clipY 0, clipHeight 100 and
	// rowHeight 20 give 140 > 100, so printRows becomes (100 - 40 + 0) / 20 = 3, which sets the
	// highlight height.
	int printRows = getRowCount() - startRow; // total rows to paint
	if ((caret.row - clipY + printRows*rowHeight) > clipHeight){ // rows out of visible screen
		printRows = (clipHeight - caret.row + clipY)/rowHeight;
	}

	if (hightlight){
		g.setColor(highlightColor);
		// The highlight starts at the smaller of messageLeft and caretX and ends at clipWidth -
		// clipX.
		g.fillRect(
				(messageLeft > caretX) ? caretX : messageLeft,
				caret.row,
				clipWidth - clipX - ((messageLeft > caretX) ? caretX : messageLeft),
				rowHeight * (printRows));
		g.setColor(textColor);
	} else {
		g.setColor(plainColor);
	}

	// skipping rows before clip
	for (int i = startRow; i < ((rowCount < lastRow + 1)? rowCount : lastRow + 1); i++) {
		// Rows run from startRow through lastRow, capped at rowCount; printRows limits only the
		// highlight. messageLeft is passed as each row's starting x and caretX as its indent.
		if (pendingRows == null) {
			drawRowFromArray(g, caret.row, i, messageLeft, gap, rowHeight, caretX);
		} else {
			drawRowFromList(g, caret.row, i, messageLeft, gap, rowHeight, caretX);
		}
		
		// caret is advanced in place, leaving it below the last painted row for the caller.
		caret.row += rowHeight;
	}
}


public void onInsertion(Object target) {
	int delay = 0;
	 try {
		 // Read again for each new row; only the value 1 with a MessageListItem target refreshes
		 // it, and a missing or unparsable value leaves delay at 0.
		 delay = Integer.parseInt(Main.main.getAppProperty("MessageInsertionDelay"));
	} catch (Throwable e) {}
	 if ((delay == 1) &&
			 target instanceof MessageListItem)
		 ((MessageListItem)target).refresh();
}
}
