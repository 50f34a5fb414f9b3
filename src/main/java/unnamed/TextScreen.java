/*
 * Shows a text page on a canvas: an optional image centred at the top, then text split at newline
 * characters into paragraphs, each wrapped into rows. setContent turns every paragraph into a
 * Vector through ContactsCanvas.resetTextVector. The first time paint meets a paragraph, it fills
 * in the wrap positions with a drawing pass through an empty clip. It then draws each row between
 * two stored positions.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextScreen extends Canvas {

    /**
     * When true each row is centred on the screen's middle, otherwise rows start 2 px from the
     * left; a change shows only on the next repaint, as nothing here calls repaint for it.
     */
    public boolean centered;
    /**
     * Y in pixels of the image's top, or of the first row when there is no image.
     */
    private int topMargin;
    private Image image;
    /**
     * One Vector per paragraph; paint reads element 0 as the paragraph's text and the Integers
     * from index 2 on as its row boundaries.
     */
    private Vector paragraphs;

    public TextScreen(String title, String text, Image image, Command[] commands) {
        setTitle(title);
        setContent(text, image);
        // A null array, or null entries in it, are skipped rather than added.
        for (int i = 0; commands != null && i < commands.length; i++) {
            if (commands[i] != null) {
                addCommand(commands[i]);
            }
        }
    }

    public TextScreen(int titleTextId, String text, Image image, Command[] commands) {
        this(ContactsCanvas.getText(titleTextId), text, image, commands);
    }

    public void setTopMargin(int px) {
        topMargin = px;
        repaint();
    }

    public void setContent(String text, Image image) {
        Vector ps = new Vector();
        if (text == null) {
            text = "";
        }
        // The test is start <= length so a trailing newline still yields an empty last paragraph:
        // "a\nb" gives "a" and "b", "a\n" gives "a" and "", and null or "" gives one empty
        // paragraph.
        for (int start = 0, end; start <= text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            Vector v = new Vector();
            ContactsCanvas.resetTextVector(text.substring(start, end), v);
            ps.addElement(v);
        }
        this.image = image;
        paragraphs = ps;
        repaint();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        // The clip is kept so it can be restored after the zero-size clip used to measure a
        // paragraph.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, getHeight());
        g.setColor(0x000000);
        Font f = ContactsCanvas.font != null ? ContactsCanvas.font : Font.getDefaultFont();
        g.setFont(f);
        int y = topMargin;
        Image image = this.image;
        // Fields are read once, so a setContent call during paint replaces the fields without
        // changing the Vector this loop walks.
        Vector paragraphs = this.paragraphs;
        if (image != null) {
            g.drawImage(image, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += image.getHeight();
        }
        for (int p = 0; p < paragraphs.size(); p++) {
            Vector v = (Vector) paragraphs.elementAt(p);
            String text = (String) v.elementAt(0);
            // Fewer than three elements means no break positions are stored yet, so they are
            // computed here once and kept in v.
            if (v.size() < 3) {
                // the first call only stores the break positions; nothing shows through the empty clip
                g.setClip(0, 0, 0, 0);
                ContactsCanvas.drawWrappedRows(v, g, w - 4, 2, 0, f.getHeight());
                g.setClip(cx, cy, cw, ch);
            }
            // Boundaries b0..bn give n rows: with 0, 5, 9 at indices 2 to 4 (size 5), rows are
            // [0,5) and [5,9).
            for (int i = 2; i < v.size() - 1; i++) {
                int start = ((Integer) v.elementAt(i)).intValue();
                int end = ((Integer) v.elementAt(i + 1)).intValue();
                // The x of 2 matches the 2 px side margins left by wrapping to w - 4.
                g.drawSubstring(text, start, end - start, centered ? w / 2 : 2, y + 1,
                        Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT));
                y += f.getHeight();
            }
        }
    }
}
