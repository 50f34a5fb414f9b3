/*
 * Shows a tabbed list screen on a Canvas: a tab bar across the top, a title band with the tab name
 * and a position counter, and under it each tab's rows with a hint text above and below.
 * loadTabItems rebuilds the shared sections array (top hint, items, bottom hint) and sets
 * listMode, selectedItem and checkedItems. paintContent, pointerReleased and keyPressed all read
 * that array and move focusedIndex and scrollOffset. open must run first, because it creates the
 * single instance and sets selectedTab before loadTab fills sections. Choices are written back
 * through the CMD_SAVE branch of commandAction, and text edits go through a TextBox that blocks
 * key input until its command is handled.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ui.Main;

/**
 * Canvas-based contacts/lists screen.
 *
 * A tab bar at the top switches between the profile, status and settings lists.
 */
public class FriendsScreen extends Canvas implements CommandListener {

    /** Base font for normal text. */
    public static Font baseFont = null;
    /** Plain font the title font is derived from. */
    public static Font plainFont = null;
    /** Title font for labels. */
    public static Font titleFont = null;

    /** Singleton instance for event callbacks. */
    public static FriendsScreen instance = null;

    /** Tab names. */
    public static String[] tabs;

    /** Tab icon IDs corresponding to tabs. */
    public static String[] tabIds;

    /** Height of a single contact row (set from the status icon). */
    private static int itemHeight = -1;

    /**
     * Index into tabs of the tab on screen; open sets it to 0, or to the matching tab, before the
     * first loadTab, so tabKey never sees -1 from that path.
     */
    private int selectedTab = -1;
    /** Currently focused item index (for item list selection). */
    private int focusedIndex = -1;
    /** Selected item for actions. -1 = none. */
    private int selectedItem = 0;
    /** Checked items for multi-select screens. */
    private boolean[] checkedItems = null;

    /** Type of list: Choice.EXCLUSIVE=radio, Choice.MULTIPLE=checkbox. */
    private int listMode = Choice.EXCLUSIVE;
    private boolean painting = false;

    // Sections: [0]=topHint, [1]=items, [2]=bottomHint
    public Vector[] sections = new Vector[3];

    /** Scroll offset (in rows). */
    public int scrollOffset = 0;
    /** Number of visible rows. */
    public int visibleRows = 0;
    /** Baseline offset for text within a row. */
    public int centerOffset = 0;
    /**
     * Only ever set to true, in open; updateCommands reads it to decide whether CMD_PROFILE is
     * offered on tabs 449 and 477.
     */
    private static boolean fromFriends = false;
    /** Lock for editing. */
    private boolean[] inputLock = new boolean[1];
    /** Timestamp of last pointer event. */
    public long clickTime = 0;
    /** Last tapped index (for double-tap). */
    public long clickIndex = -1;
    /** Prevent concurrent key repeats. */
    public boolean keyRepeatLock = false;

    /**
     * Reload the named tab if it is currently shown.
     */
    public static void refreshMenu(String menuName) {
        // Before the first open there is no screen to reload, so the call is dropped.
        if (instance != null) {
            instance.reloadIfTab(menuName);
        }
    }

    /**
     * Open the screen on the named tab.
     */
    public static void open(String menu) {
        if (instance == null) {
            // The single instance is built once with seven tab titles and seven icon keys at
            // matching positions; the titles double as the keys that tabKey returns and every tab
            // check compares against.
            instance = new FriendsScreen(new String[]{ContactsCanvas.getText(424), ContactsCanvas.getText(129), ContactsCanvas.getText(439), ContactsCanvas.getText(437), ContactsCanvas.getText(449), ContactsCanvas.getText(477), ContactsCanvas.getText(448)},
                    new String[]{"na", ContactsCanvas.getText(426), "contacts", "online", ContactsCanvas.getText(459), "blocked_friend", ContactsCanvas.getText(425)});
        }
        // The watcher list is requested again on every open, even when the instance already
        // exists.
        Main.getConnection().requestWatcherList(true);

        fromFriends = true;

        // Tab 0 is the fallback when no title equals menu; if several titles matched, the last one
        // would win because the loop does not stop.
        instance.selectedTab = 0;

        for (int i = 0; i < tabs.length; i++) {
            if (menu.equals(tabs[i])) {
                instance.selectedTab = i;
            }
        }

        // curRefresh false makes loadTab reset focus and scroll, so each open starts at the top of
        // the tab.
        instance.loadTab(instance.selectedTab, false);
        instance.shown = true;

        // The screen is handed to Main.nextScreen and then Main.finalScreen, the same pair used
        // after each screen change in this class.
        Main.nextScreen(instance);
        Main.finalScreen();
    }

    public boolean shown = false;

    public FriendsScreen(String[] tabNames, String[] tabIcons) {
        super();
        // The font is read once here, so a later change to ContactsCanvas.font does not reach this
        // screen.
        baseFont = ContactsCanvas.font;
        this.addCommand(Main.getCommand(Main.CMD_BACK));
        // tabs and tabIds are static, so building another FriendsScreen replaces the names and
        // icons that every instance reads.
        tabs = tabNames;
        tabIds = tabIcons;
        // Key input starts unlocked; only promptEdit sets the flag, and the TextBox branch of
        // commandAction clears it.
        inputLock[0] = false;
        this.setCommandListener(this);

        // Compute row height from the status icon
        Image icon = ContactsCanvas.getCachedImage("online");
        // Row height comes from the online status icon and the base font, and centerOffset is the
        // text baseline inside such a row.
        itemHeight = Icons.rowHeight(icon, baseFont);
        centerOffset = Icons.centerInRow(itemHeight, baseFont);
        // Integer division drops a partial row; for example a height of 320 with a 30 px tab bar,
        // a 20 px title and 20 px rows gives 270 / 20 = 13 rows.
        visibleRows = (getHeight() - ContactsCanvas.tabBarHeight - ContactsCanvas.titleHeight) / itemHeight;

        this.setTitle(ContactsCanvas.getText(426));
    }

    /**
     * Canvas paint override - delegates to paintContent.
     */
    public void paint(Graphics g) {
        // All drawing goes through paintContent so each paint redraws the whole canvas.
        paintContent(g);
    }

    /**
     * Draw contact item list starting at the given y.
     */
    public int drawItems(Graphics g, int scrollY, int w) {
        // Draws every item row, including those scrolled off screen, at itemHeight spacing from
        // scrollY and returns the y just below the last row; the caller has already translated g
        // for scrolling.
        for (int i = 0; i < sections[1].size(); i++) {
            Object item = sections[1].elementAt(i);
            Image icon = statusIcon(item, i);

            // Each row starts 2 px from the left edge, where the radio or checkbox marker is
            // drawn.
            int leftPos = 2;

            g.setColor(145, 145, 145);

            // The marker is half a row high but at least 10 px: a 16 px row gives 8, which is
            // raised to 10, and a 30 px row gives 15.
            int sz = itemHeight / 2;
            if (sz < 10) {
                sz = 10;
            }

            // In checkbox mode a square is drawn, except for row 2 of tab 448, which has no box;
            // the pointer handler does not take taps on that row and UP/DOWN jump over it.
            if (listMode == Choice.MULTIPLE) {
                if (!tabKey(selectedTab).equals(ContactsCanvas.getText(448)) || i != 2) {
                    g.drawRect(leftPos, scrollY + (itemHeight - sz) / 2, sz, sz);
                }
            } else {
                // In radio mode the grey circle gets a lighter inner arc, starting at 100 degrees
                // and spanning 170, as shading.
                g.drawArc(leftPos, scrollY + (itemHeight - sz + 1) / 2, sz - 1, sz - 1, 0, 360);
                g.setColor(192, 192, 192);
                g.drawArc(leftPos + 1, scrollY + (itemHeight - sz + 1) / 2 + 1, sz - 2, sz - 2, 100, 170);
            }

            // The selected radio row gets a filled dot half the marker size; with sz 10 the dot is
            // 5 px wide and starts at x 5.
            if (i == selectedItem && listMode != Choice.MULTIPLE) {
                g.setColor(0, 0, 0);
                g.fillArc(leftPos + sz / 2 - 2, scrollY + (itemHeight - sz + 1) / 2 + 2, sz / 2, sz / 2, 0, 360);
            }

            // checkedItems is only set, together with listMode MULTIPLE, when the tab named by text 448
            // is loaded.
            if (listMode == Choice.MULTIPLE && checkedItems[i]) {
                // The tick is two black strokes, from the box's upper left down to its bottom
                // middle and then up to its right side at half height.
                g.setColor(0, 0, 0);
                g.drawLine(leftPos, scrollY + (itemHeight - sz) / 2 + 1, leftPos + sz / 2, scrollY + (itemHeight - sz) / 2 + sz);
                g.drawLine(leftPos + sz / 2, scrollY + (itemHeight - sz) / 2 + sz, leftPos + sz, scrollY + (itemHeight - sz) / 2 + sz / 2 - 1);

                // A grey stroke one pixel above the second black stroke makes that part of the
                // tick thicker.
                g.setColor(145, 145, 145);
                g.drawLine(leftPos + sz / 2, scrollY + (itemHeight - sz) / 2 + sz - 1, leftPos + sz, scrollY + (itemHeight - sz) / 2 + sz / 2 - 2);
            }

            // Text moves past the marker plus a 5 px gap, so with sz 10 it starts at x 17; the
            // boxless row 2 of tab 448 keeps its text at x 2.
            if (!tabKey(selectedTab).equals(ContactsCanvas.getText(448)) || i != 2) {
                leftPos += sz + 5;
            }
            // The focus highlight starts at the text column and stops 4 px short of the right
            // edge; its colour comes from Main.colors[4], which replaces the grey set just before
            // it.
            if (i == this.focusedIndex) {
                g.setColor(192, 192, 192);
                g.setColor(Main.colors[4][0], Main.colors[4][1], Main.colors[4][2]);
                g.fillRect(leftPos, scrollY, w - leftPos - 4, itemHeight);
            }

            // Text is black on normal rows and white on the highlighted focused row.
            g.setColor(0, 0, 0);
            if (i == this.focusedIndex) {
                g.setColor(255, 255, 255);
            }

            // statusIcon only returns an image for Room entries; other rows draw no icon and lose
            // no width.
            if (icon != null) {
                g.drawImage(icon, leftPos, scrollY + itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            }

            // With an icon the text shifts by its width plus a 2 px gap, for example 14 px for a
            // 12 px icon.
            int iconW = icon == null ? 0 : icon.getWidth() + 2;

            String itemName = "";
            // Strings are shown as they are, Elements by display name, and anything else through
            // toString.
            if (item instanceof String) {
                itemName = new String((String) item);
            } else if (item instanceof Element) {
                itemName = new String(((Element) item).getDisplayName());
                // On tab 449 the entry is cast to Person and the display name of its describer "3"
                // is added in parentheses, so every row on that tab must be a Person.
                if (tabKey(selectedTab).equals(ContactsCanvas.getText(449))) {
                    itemName = itemName + " (" + ((Person) item).getDescriber("3").getDisplayName() + ")";
                }
                itemName = new String(itemName);
            } else {
                itemName = new String(item.toString());
            }

            // The name is cut to the width left after the marker and icon, and drawn on the
            // baseline centerOffset below the row top.
            g.drawString(ContactsCanvas.truncateText(g.getFont(), itemName, w - leftPos - iconW), leftPos + iconW, scrollY + centerOffset, Graphics.BASELINE | Graphics.LEFT);

            // Each row advances exactly one itemHeight; pointerReleased uses the same step to
            // hit-test rows.
            scrollY += itemHeight;
        }

        return scrollY;
    }

    /**
     * Full content paint - draws the entire friends screen.
     */
    public void paintContent(Graphics g) {
        painting = true;
        int h = this.getHeight();
        int w = this.getWidth();
        try {
            g.setFont(baseFont);
            // Both fonts are made once and kept, so a later change to ContactsCanvas.fontSizeSetting does not
            // reach them.
            if (plainFont == null) {
                plainFont = Font.getFont(baseFont.getFace(), Font.STYLE_PLAIN, ContactsCanvas.fontSizeSetting);
            }
            // The whole canvas is cleared to white because each paint redraws everything.
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, w, h);

            // -- Scrolling/content area --
            g.setColor(0, 0, 0);

            // Draw contact items with scroll offset
            int curY = 0;
            // Content begins below the tab bar, the title band and the margin under it.
            int scrollY = ContactsCanvas.tabBarHeight + ContactsCanvas.titleHeight + ContactsCanvas.tabTitleMargin;
            int offset;
            // On tab 129 each item takes three rows: a label line, then a bordered edit box one
            // row plus 3 px further down, with the scroll from computeScrollOffset.
            if (tabKey(selectedTab).equals(ContactsCanvas.getText(129))) {
                int pad = itemHeight;
                int fullHeight = pad * 3;
                offset = computeScrollOffset(scrollY);
                // The offset is zero or negative, so content moves up; the translation is undone
                // further down before the header is drawn.
                g.translate(0, offset);
                g.setFont(baseFont);
                for (int i = 0; i < sections[1].size(); ++i) {
                    // Items on this tab are String arrays of label, value and an edit marker; a
                    // non-null third element makes the row editable.
                    String[] val = (String[]) sections[1].elementAt(i);
                    g.setColor(0, 0, 0);
                    g.drawString(val[0], 2, scrollY + 1, Graphics.TOP | Graphics.LEFT);
                    // The edit box top sits one row plus 3 px below the label; pointerReleased
                    // uses the same 3 px to place its tap band.
                    int hY = scrollY + pad + 3;

                    // Draw the edit field border for editable rows
                    if (val[2] != null) {
                        if (i == this.focusedIndex) {
                            g.setColor(0, 0, 0);
                        } else {
                            g.setColor(192, 192, 192);
                        }
                        g.drawRect(2, hY, w - 4, pad + 2);

                        g.setColor(0, 0, 0);
                        g.setColor(192, 192, 192);
                        g.drawRect(2, hY, w - 4, pad + 2);
                        // The focused editable row gets a second rectangle one pixel larger on
                        // each side, in Main.colors[2], over the grey box.
                        if (i == this.focusedIndex) {
                            g.setColor(Main.colors[2][0], Main.colors[2][1], Main.colors[2][2]);
                            g.drawRect(1, hY - 1, w - 3, pad + 3);
                        }

                        g.setColor(0, 0, 0);

                    }

                    // A null value is replaced with an empty string in the stored array itself, so
                    // a later save sends "" for that field.
                    if (val[1] == null) {
                        val[1] = "";
                    }
                    // The value is cut to the box's inner width, 14 px less than the canvas, and
                    // drawn from x 7 inside the box that starts at x 2.
                    String str = ContactsCanvas.truncateText(g.getFont(), val[1], w - 8 - 6);
                    int tw = w;

                    if (i == this.focusedIndex && val[2] != null) {
                        g.setColor(192, 192, 192);
                    }

                    if (i == this.focusedIndex && val[2] != null) {
                        g.setColor(120, 120, 120);
                    }
                    g.setColor(0, 0, 0);
                    if (i == this.focusedIndex && val[2] != null) {
                    }

                    g.drawString(str, 7, hY + 2, Graphics.TOP | Graphics.LEFT);

                    g.setColor(0, 0, 0);
                    // Each item advances three rows, matching the listY step in pointerReleased.
                    scrollY += fullHeight;
                }
                // The bottom hint starts half a block back plus one row from the end; with 20 px
                // rows and four items it begins 230 px below the first item instead of 240.
                curY = scrollY - fullHeight / 2 + pad;
                curY = ContactsCanvas.drawWrappedRows(sections[2], g, w, 2, curY, itemHeight);
                curY += pad;
            } else {
                // Other tabs scroll by whole rows: scrollOffset 2 with 20 px rows moves the
                // content up 40 px.
                offset = -scrollOffset * itemHeight;
                g.translate(0, offset);
                g.setFont(baseFont);
                int lineH = baseFont.getHeight();
                // Rows begin 2 px below the content top; pointerReleased adds the same 2 px.
                curY = scrollY + 2;
                // On tab 437, when RECORD_ID_IS_SAVE_PWD is "N", the top hint and the items are
                // hidden and only the bottom hint is drawn, which fillHints sets to text 591 in
                // that case.
                if (!tabKey(selectedTab).equals(ContactsCanvas.getText(437)) || !Main.config[Main.RECORD_ID_IS_SAVE_PWD].equals("N")) {
                    curY = ContactsCanvas.drawWrappedRows(sections[0], g, w, 2, curY, itemHeight);
                }
                // A non-empty top hint is followed by a 4 px gap, which pointerReleased also adds
                // when it works out row positions.
                if (sections[0].size() > 0 && (!tabKey(selectedTab).equals(ContactsCanvas.getText(437)) || !Main.config[Main.RECORD_ID_IS_SAVE_PWD].equals("N"))) {
                    curY += 4;
                }
                int sepY = (itemHeight / 2) * 2 / 3;
                if (!tabKey(selectedTab).equals(ContactsCanvas.getText(437)) || !Main.config[Main.RECORD_ID_IS_SAVE_PWD].equals("N")) {
                    curY = drawItems(g, curY, w);
                }
                g.setColor(0, 0, 0);
                if (!tabKey(selectedTab).equals(ContactsCanvas.getText(437)) || !Main.config[Main.RECORD_ID_IS_SAVE_PWD].equals("N")) {
                    // One empty row separates the items from the bottom hint.
                    curY += itemHeight;
                }
                curY = ContactsCanvas.drawWrappedRows(sections[2], g, w, 2, curY, itemHeight);
                curY += itemHeight;
            }

            int tabsY = 0;
            // The scroll translation is undone so the header and tab bar are drawn at fixed screen
            // positions over any content scrolled beneath them.
            g.translate(0, -offset);
            g.setColor(255, 255, 255);
            // This white fill covers the content that scrolled up under the tab bar and title.
            g.fillRect(0, 0, w, ContactsCanvas.tabBarHeight + 1 + ContactsCanvas.titleHeight);

            g.setColor(250, 0, 0);
            // titleFont is made from plainFont, which is set earlier in this same call, so it is
            // never built from a null font.
            if (titleFont == null) {
                titleFont = Font.getFont(plainFont.getFace(), plainFont.getStyle(), ContactsCanvas.fontSizeSetting);
            }
            g.setFont(titleFont);
            g.fillRect(0, tabsY + ContactsCanvas.tabBarHeight + 1, w, ContactsCanvas.titleHeight);
            g.setColor(Main.colors[1][0], Main.colors[1][1], Main.colors[1][2]);
            // The title band in Main.colors[1] covers the title height plus the margin, directly
            // under the tab bar.
            g.fillRect(0, tabsY + ContactsCanvas.tabBarHeight + 1, w, ContactsCanvas.titleHeight + ContactsCanvas.tabTitleMargin);
            g.setColor(Main.colors[2][0], Main.colors[2][1], Main.colors[2][2]);
            g.setFont(titleFont);

            // The tab's name is drawn at the lower left of the title band, in Main.colors[2].
            g.drawString(tabKey(selectedTab), 2, tabsY + ContactsCanvas.tabBarHeight + ContactsCanvas.titleHeight, Graphics.BOTTOM | Graphics.LEFT);
            // Tab 448 counts only its three checkbox rows: focus 0 shows "1/3", and focus 3 shows
            // "3/3" because row 2 is left out; focus -1 shows 0.
            if (tabKey(selectedTab).equals(ContactsCanvas.getText(448))) {
                if (this.focusedIndex == 3) {
                    g.drawString(
                            "" + (this.focusedIndex == -1 ? 0 : this.focusedIndex) + "/" + (sections[1].size() - 1), w - 5, tabsY + ContactsCanvas.tabBarHeight + ContactsCanvas.titleHeight, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    g.drawString(
                            "" + (this.focusedIndex == -1 ? 0 : this.focusedIndex + 1) + "/" + (sections[1].size() - 1), w - 5, tabsY + ContactsCanvas.tabBarHeight + ContactsCanvas.titleHeight, Graphics.BOTTOM | Graphics.RIGHT);
                }
            } else {
                // Other tabs show focus plus one over the row count, for example "2/4" with row 1
                // focused among four rows.
                g.drawString(
                        "" + (this.focusedIndex == -1 ? 0 : this.focusedIndex + 1) + "/" + (sections[1].size()), w - 5, tabsY + ContactsCanvas.tabBarHeight + ContactsCanvas.titleHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // A line in Main.colors[2] closes off the header at the bottom of the margin.
            g.drawLine(0, tabsY + ContactsCanvas.tabBarHeight + ContactsCanvas.titleHeight + ContactsCanvas.tabTitleMargin, w, tabsY + ContactsCanvas.tabBarHeight + ContactsCanvas.titleHeight + ContactsCanvas.tabTitleMargin);

            // Tab bar
            int tabWidth = (w - 2) / tabs.length;
            for (int i = 0; i < tabs.length; i++) {
                // The selected tab is filled in the title band colour, with larger rounded
                // corners, and its lower rectangle reaches row tabBarHeight, so it joins the band
                // that starts one pixel lower.
                if (i == selectedTab) {
                    g.setColor(Main.colors[1][0], Main.colors[1][1], Main.colors[1][2]);
                    g.fillRoundRect(2 + tabWidth * i, tabsY + 1, tabWidth, ContactsCanvas.tabBarHeight - 1, 20, 20);
                    g.setColor(Main.colors[1][0], Main.colors[1][1], Main.colors[1][2]);
                    g.fillRect(2 + tabWidth * i, tabsY + 7, tabWidth, ContactsCanvas.tabBarHeight - 6);
                    g.setColor(255, 255, 255);
                    g.drawLine(2 + tabWidth * i, tabsY + 6, 2 + tabWidth * i, ContactsCanvas.tabBarHeight);
                    g.drawLine(2 + tabWidth * (1 + i), tabsY + 6, 2 + tabWidth * (1 + i), ContactsCanvas.tabBarHeight);
                } else {
                    g.setColor(Main.colors[0][0], Main.colors[0][1], Main.colors[0][2]);
                    g.fillRoundRect(2 + tabWidth * i, tabsY + 1, tabWidth, ContactsCanvas.tabBarHeight - 1, 10, 10);
                    g.fillRect(2 + tabWidth * i, tabsY + 7, tabWidth, ContactsCanvas.tabBarHeight - 7);
                    g.setColor(Main.colors[2][0], Main.colors[2][1], Main.colors[2][2]);
                    g.setColor(255, 255, 255);
                    g.drawLine(2 + tabWidth * i, tabsY + 6, 2 + tabWidth * i, ContactsCanvas.tabBarHeight);
                    g.drawLine(2 + tabWidth * (1 + i), tabsY + 6, 2 + tabWidth * (1 + i), ContactsCanvas.tabBarHeight);

                }
                g.setColor(Main.colors[2][0], Main.colors[2][1], Main.colors[2][2]);
                // The icon is centred in its tab; a tab whose image is not in the cache shows no
                // icon.
                Image tabImg = ContactsCanvas.getCachedImage(tabIds[i]);
                if (tabImg != null) {
                    g.drawImage(tabImg, i * tabWidth + tabWidth / 2 + 2, tabsY + ContactsCanvas.tabBarHeight - ContactsCanvas.tabBarHeight / 2 + 1, Graphics.VCENTER | Graphics.HCENTER);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Compute scroll offset for content starting at the given y.
     */
    private int computeScrollOffset(int y) {
        // Used only for tab 129: it returns a pixel offset of zero or less, and as a side effect
        // sets visibleRows from the space below y.
        int pad = itemHeight;
        int fullHeight = pad * 3;
        visibleRows = (this.getHeight() - y) / itemHeight;
        // The row offset is scrollOffset minus the visible rows, floored at 0, so small scroll
        // values do not move the content.
        int offset = scrollOffset - visibleRows;
        if (offset < 0) {
            offset = 0;
        }
        // One more item block (3 rows) is scrolled when the focused index reaches the number of
        // whole blocks that fit; for example 120 px free with 20 px rows fits 2 blocks, so focus 2
        // with scrollOffset 6 gives 3 rows, -60 px.
        if ((this.getHeight() - y) / fullHeight <= this.focusedIndex && scrollOffset < sections[1].size() * 3) {
            offset += 3;
        }
        return -(offset * itemHeight);
    }

    // -- Pointer handling --

    /**
     * Handle pointer (touch) release - selects tab and item.
     */
    public void pointerReleased(int x, int y) {

        // The timestamp is taken here and clickTime is stored only at the end, so the 300 ms
        // double-tap window runs from one release to the next.
        long clickTimestamp = System.currentTimeMillis();

        int tabsY = 0;
        // Tab width uses the same formula as paintContent so the tap zones line up with the drawn
        // tabs.
        int tabWidth = (this.getWidth() - 2) / tabs.length;

        visibleRows = (this.getHeight() - ContactsCanvas.tabBarHeight - ContactsCanvas.titleHeight) / itemHeight;
        // The earlier focus decides whether a single tap scrolls down or up.
        int oldIndex = this.focusedIndex;

        // Taps from y 1 down to the bottom of the tab bar are taken as tab selection.
        if (y >= 0 + 1 && y <= tabsY + ContactsCanvas.tabBarHeight) {
            // Tab clicked
            for (int i = 0; i < tabs.length; i++) {
                // The bounds are strict, so a tap exactly on a tab border hits no tab: with 34 px
                // tabs, tab 1 takes x from 37 to 69.
                if (x > 2 + tabWidth * i && x < 2 + tabWidth * i + tabWidth) {
                    selectedTab = i;
                    // loadTab resets focus and scroll for the new tab.
                    loadTab(selectedTab, false);
                }
            }
        } else {
            if (tabKey(selectedTab).equals(ContactsCanvas.getText(129))) {
                // Hit testing on tab 129 follows the painted three-row blocks, starting from the
                // same scroll offset that computeScrollOffset gives.
                int listY = ContactsCanvas.tabBarHeight + ContactsCanvas.titleHeight + computeScrollOffset(ContactsCanvas.tabBarHeight + ContactsCanvas.titleHeight);
                int rowH = itemHeight;
                for (int i = 0; i < sections[1].size(); ++i) {
                    int top = listY + rowH + 3;

                    // Only the edit box band counts as a hit, not the label line; with listY 50
                    // and 20 px rows, y from 72 to 95 hits.
                    if (y >= top - 1 && y < top + rowH + 3) {
                        this.focusedIndex = i;
                        // A second tap on the same row within 300 ms opens the editor for an
                        // editable row; clickIndex is cleared so the next tap starts a new pair.
                        if (clickTimestamp - clickTime <= 300 && this.focusedIndex == clickIndex) {
                            clickIndex = -1;
                            String[] str = (String[]) sections[1].elementAt(this.focusedIndex);
                            if (str[2] != null) {
                                promptEdit(str[0], str[1]);
                            }
                        } else {
                            clickIndex = this.focusedIndex;
                            // Tapping below the old focus scrolls one three-row block and moves
                            // focus one row past the tapped row while that row is not the last;
                            // near the end only scrollOffset grows, first by a block and then by
                            // single rows into the bottom hint.
                            if (oldIndex < this.focusedIndex) {
                                if (scrollOffset < (sections[1].size() - 1) * 3) {
                                    scrollOffset += 3;
                                    if (this.focusedIndex < (sections[1].size() - 1)) {
                                        this.focusedIndex++;
                                    }
                                } else if (scrollOffset < sections[1].size() * 3) {
                                    scrollOffset += 3;
                                } else if (scrollOffset < (sections[1].size() - 1) * 3 + sections[2].size() + 1) {
                                    ++scrollOffset;
                                }
                            } else if (oldIndex > this.focusedIndex) {
                                // Tapping above the old focus scrolls back the same way, a block
                                // at a time and then single rows, never below 0.
                                if (scrollOffset <= (sections[1].size() - 1) * 3 && scrollOffset > 0) {
                                    scrollOffset -= 3;
                                    if (this.focusedIndex > 0) {
                                        this.focusedIndex--;
                                    }
                                } else if (scrollOffset <= sections[1].size() * 3 && scrollOffset > 0) {
                                    scrollOffset -= 3;
                                } else if (scrollOffset > 0) {
                                    --scrollOffset;
                                }
                            }

                            updateCommands(selectedTab);

                            // Only the area under the tab bar is repainted.
                            this.repaintRegion(0, ContactsCanvas.tabBarHeight, this.getWidth(), this.getHeight() - ContactsCanvas.tabBarHeight);
                        }
                    }
                    // Blocks are three rows apart, as in paintContent.
                    listY += rowH * 3;
                }
            } else {
                // Other tabs place rows from the row scroll offset plus the 2 px top gap, the same
                // as paintContent's curY.
                int listY = ContactsCanvas.tabBarHeight + ContactsCanvas.titleHeight + -scrollOffset * itemHeight;
                listY += 2;
                int rowH = itemHeight;
                // Element 1 of the hint vector is read as an Integer and multiplied by the row
                // height, so it serves as the hint's row count; the cast needs that element to be
                // an Integer.
                listY += ((Integer) sections[0].elementAt(1)).intValue() * rowH;
                if (((Integer) sections[0].elementAt(1)).intValue() > 0) {
                    listY += 4;
                }
                for (int i = 0; i < sections[1].size(); i++) {
                    // Row 2 of tab 448 takes no taps, but its height still moves listY on to the
                    // next row.
                    if (!tabKey(selectedTab).equals(ContactsCanvas.getText(448)) || i != 2) {
                        if (y >= listY && y < listY + itemHeight) {
                            this.focusedIndex = i;
                            // A double tap within 300 ms, or a tap in the marker column from x 2
                            // to 12, acts on the row at once instead of only focusing it.
                            if ((clickTimestamp - clickTime <= 300 && this.focusedIndex == clickIndex) || (x >= 2 && x <= 12)) {
                                clickIndex = -1;
                                // Double-click or checkbox click
                                if (this.focusedIndex >= 0 && this.focusedIndex < sections[1].size()) {
                                    String menuId = tabKey(selectedTab);
                                    // The tapped row becomes the selection, and in checkbox mode
                                    // its checked state flips.
                                    selectedItem = this.focusedIndex;
                                    if (listMode == Choice.MULTIPLE) {
                                        checkedItems[selectedItem] = !checkedItems[selectedItem];
                                    }
                                    try {
                                        updateCommands(selectedTab);
                                    } catch (Exception e) { }
                                    this.repaintIfShown();
                                    // On tabs 437, 424, 439 and 448 the change is saved at once
                                    // through CMD_SAVE; on tabs 449 and 477 the tap only selects,
                                    // and actions come from the commands.
                                    if (menuId.equals(ContactsCanvas.getText(437)) || menuId.equals(ContactsCanvas.getText(424)) || menuId.equals(ContactsCanvas.getText(439)) || menuId.equals(ContactsCanvas.getText(448))) {
                                        commandAction(Main.getCommand(Main.CMD_SAVE), this);
                                    }
                                }
                            } else {
                                clickIndex = this.focusedIndex;
                                if (oldIndex < this.focusedIndex) {
                                    // Tapping lower scrolls by one row once the focused row plus
                                    // the hint row counts reaches past the visible window.
                                    if (this.focusedIndex + ((Integer) sections[0].elementAt(1)).intValue() + ((Integer) sections[2].elementAt(1)).intValue() - 1 >= (scrollOffset + visibleRows) && this.focusedIndex < sections[1].size()) {
                                        scrollOffset++;
                                    }
                                } else if (oldIndex > this.focusedIndex) {
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                    }
                                    // Tapping the first row always scrolls back to the top, so the
                                    // top hint shows again.
                                    if (this.focusedIndex == 0) {
                                        scrollOffset = 0;
                                    }
                                }

                                updateCommands(selectedTab);

                                this.repaintRegion(0, ContactsCanvas.tabBarHeight, this.getWidth(), this.getHeight() - ContactsCanvas.tabBarHeight);
                            }
                        }
                    }
                    listY += rowH;
                }
            }
        }
        clickTime = System.currentTimeMillis();
    }

    public void repaintIfShown() {
        // Repaints are skipped while another screen is displayed.
        if (this.isShown()) {
            this.repaint();
        }
    }

    public void repaintRegion(int x, int y, int w, int h) {
        if (this.isShown()) {
            super.repaint(x, y, w, h);
        }
    }

    /**
     * Handle key press events (up/down for scroll, left/right for tabs, fire for action).
     */
    public void keyPressed(int keyCode) {
        // While a TextBox edit is open, all key presses are ignored.
        synchronized (inputLock) {
            if (inputLock[0]) {
                return;
            }
        }

        // The idle timer is reset before the repeat check, so key events dropped by keyRepeatLock
        // still count as activity.
        IdleTimerThread.resetIdleTimer();

        if (keyRepeatLock) {
            return;
        } // prevent multiple key repeats coming in

        // This flag drops key events that arrive while one is still being handled, including those
        // from keyRepeated; since any Exception is caught below, the flag is cleared at the end.
        keyRepeatLock = true;

        // visibleRows is recomputed here because computeScrollOffset may have changed it for tab
        // 129.
        visibleRows = (this.getHeight() - ContactsCanvas.tabBarHeight - ContactsCanvas.titleHeight) / itemHeight;

        try {
            int action = this.getGameAction(keyCode);
            // Hint line counts plus one spacer row when non-empty. totalRows is the total number of
            // rows on the tab.
            int topRows = ((Integer) sections[0].elementAt(1)).intValue();
            topRows = topRows > 0 ? topRows + 1 : topRows;
            int bottomRows = ((Integer) sections[2].elementAt(1)).intValue();
            bottomRows = bottomRows > 0 ? bottomRows + 1 : bottomRows;
            // For example a 2-line top hint (3 rows), four items and no bottom hint give 7 rows.
            int totalRows = topRows + sections[1].size() + bottomRows;

            switch (action) {
                case Canvas.LEFT:
                    {
                        // LEFT wraps from the first tab to the last.
                        selectedTab--;
                        if (selectedTab < 0) {
                            selectedTab = tabs.length - 1;
                        }
                        loadTab(selectedTab, false);
                        break;
                    }
                case Canvas.UP:
                    {
                        // UP on tab 129 mirrors an upward tap: whole blocks with one row of focus
                        // each, then single rows.
                        if (tabKey(selectedTab).equals(ContactsCanvas.getText(129))) {
                            if (scrollOffset <= (sections[1].size() - 1) * 3 && scrollOffset > 0) {
                                scrollOffset -= 3;
                                if (focusedIndex > 0) {
                                    focusedIndex--;
                                }
                            } else if (scrollOffset <= (sections[1].size()) * 3 && scrollOffset > 0) {
                                scrollOffset -= 3;
                            } else if (scrollOffset > 0) {
                                --scrollOffset;
                            }
                        } else if (tabKey(selectedTab).equals(ContactsCanvas.getText(437)) && Main.config[Main.RECORD_ID_IS_SAVE_PWD].equals("N")) {
                            if (scrollOffset > 0) {
                                --scrollOffset;
                            }
                        } else {
                            if (sections[1].size() > 0) {
                                if (this.focusedIndex > 0) {
                                    this.focusedIndex--;
                                }
                                // On tab 448 focus skips row 2 and lands on row 1, with one extra
                                // row of scroll.
                                if (tabKey(selectedTab).equals(ContactsCanvas.getText(448))) {
                                    if (this.focusedIndex == 2) {
                                        this.focusedIndex = 1;
                                        if (scrollOffset > 0) {
                                            scrollOffset--;
                                        }
                                    }
                                }
                            }
                            // Each UP press also scrolls one row while the window is not already
                            // at the top.
                            if (scrollOffset > 0) {
                                --scrollOffset;
                            }

                            updateCommands(selectedTab);
                        }

                        this.repaintRegion(0, ContactsCanvas.tabBarHeight, this.getWidth(), this.getHeight() - ContactsCanvas.tabBarHeight);
                        break;
                    }
                case Canvas.DOWN:
                    {
                        // DOWN on tab 129 steps one block and one focused item at a time up to the
                        // last item, then single rows into the bottom hint; four items and
                        // bottomRows 3 give scrollOffset 0, 3, 6, 9, 10, 11, 12.
                        if (tabKey(selectedTab).equals(ContactsCanvas.getText(129))) {
                            if (scrollOffset < (sections[1].size() - 1) * 3) {
                                scrollOffset += 3;
                                if (this.focusedIndex < (sections[1].size() - 1)) {
                                    this.focusedIndex++;
                                }
                            } else if (scrollOffset < (sections[1].size() - 1) * 3 + bottomRows) {
                                ++scrollOffset;
                            }

                        } else if (tabKey(selectedTab).equals(ContactsCanvas.getText(437)) && Main.config[Main.RECORD_ID_IS_SAVE_PWD].equals("N")) {
                            // Stops once the last rows are reachable. Example: 2 items, no top
                            // hint, 3 bottom lines (bottomRows 4) gives a limit of 4.
                            if (scrollOffset < sections[1].size() + topRows + bottomRows - 2) {
                                ++scrollOffset;
                            }
                        } else {
                            if (sections[1].size() > 0) {
                                // Focus only moves once the window reaches past the top hint rows;
                                // before that, DOWN only scrolls the hint out of view.
                                if (scrollOffset + visibleRows > topRows && this.focusedIndex < sections[1].size() - 1) {
                                    this.focusedIndex++;
                                }

                                // On tab 448 landing on row 2 moves on to row 3 and scrolls one
                                // extra row while the window has not reached totalRows - 1.
                                if (tabKey(selectedTab).equals(ContactsCanvas.getText(448))) {
                                    if (this.focusedIndex == 2) {
                                        if (scrollOffset + visibleRows > topRows && this.focusedIndex < sections[1].size() - 1) {
                                            this.focusedIndex++;
                                        }
                                        if (scrollOffset + visibleRows < totalRows - 1) {
                                            scrollOffset++;
                                        }
                                    }

                                }
                            }
                            // The window follows the focus: with focus 2, topRows 3, no bottom
                            // hint, 4 visible rows and scrollOffset 0, 5 >= 4 so it scrolls to 1.
                            if (this.focusedIndex + topRows + bottomRows >= (scrollOffset + visibleRows) && this.focusedIndex < sections[1].size()) {
                                scrollOffset++;
                            }

                            updateCommands(selectedTab);
                        }

                        this.repaintRegion(0, ContactsCanvas.tabBarHeight, this.getWidth(), this.getHeight() - ContactsCanvas.tabBarHeight);
                        break;
                    }
                case Canvas.RIGHT:
                    {
                        // RIGHT wraps through the modulo: with 7 tabs, tab 6 goes to tab 0.
                        selectedTab = (selectedTab + 1) % tabs.length;
                        loadTab(selectedTab, false);
                        break;
                    }
                case Canvas.FIRE:
                    {
                        // With no focus (-1 for an empty list or the hidden list of tab 437) FIRE
                        // does nothing.
                        if (this.focusedIndex >= 0 && this.focusedIndex < sections[1].size()) {
                            if (tabKey(selectedTab).equals(ContactsCanvas.getText(129))) {
                                String[] str = (String[]) sections[1].elementAt(this.focusedIndex);
                                if (str[2] != null) {
                                    promptEdit(str[0], str[1]);
                                }
                            } else {
                                // FIRE selects the focused row and, in checkbox mode, flips it;
                                // the CMD_SAVE branch has no case for tabs 449 and 477, so there
                                // it only moves the selection.
                                selectedItem = this.focusedIndex;
                                if (listMode == Choice.MULTIPLE) {
                                    checkedItems[selectedItem] = !checkedItems[selectedItem];
                                }
                                try {
                                    updateCommands(selectedTab);
                                } catch (Exception e) { }
                                this.repaintIfShown();

                                commandAction(Main.getCommand(Main.CMD_SAVE), this);
                            }
                        }
                        break;
                    }
            }
        } catch (Exception e) {
        }
        keyRepeatLock = false;
    }

    /**
     * Update commands based on selected tab and item.
     */
    public void updateCommands(int tab) {
        boolean showThumb = true;
        try {
            // Each command this method can add is removed first, so a tab's commands never stay on
            // after switching; BACK, added in the constructor, stays.
            removeCommand(Main.getCommand(Main.CMD_MARK));
            removeCommand(Main.getCommand(Main.CMD_UNMARK));

            removeCommand(Main.getCommand(Main.CMD_SAVE));
            removeCommand(Main.getCommand(Main.CMD_HELP));
            removeCommand(Main.getCommand(Main.CMD_PROFILE));
            removeCommand(Main.getCommand(Main.CMD_ADD_USER));
            removeCommand(Main.getCommand(Main.CMD_BLOCK));
            removeCommand(Main.getCommand(Main.CMD_BLOCK_AND_DELETE));
            removeCommand(Main.getCommand(Main.CMD_UNBLOCK));
            removeCommand(Main.getCommand(Main.CMD_OK));
            removeCommand(Main.getCommand(Main.CMD_EDIT));
            removeCommand(Main.getCommand(Main.CMD_VOLUME_CONTROL));
        } catch (Exception e) { }

        // Nothing to operate on
        if (sections[1].size() == 0) {
            return;
        }

        // The entry used for the commands is the selected row, not the focused one.
        Object obj = sections[1].elementAt(selectedItem);
        String menuId = tabKey(tab);
        if (menuId.equals(ContactsCanvas.getText(424))) {
            // MARK is offered only when focus is on a row other than the current selection.
            if (selectedItem != this.focusedIndex) {
                addCommand(Main.getCommand(Main.CMD_MARK));
            }
        } else if (menuId.equals(ContactsCanvas.getText(129))) {
            addCommand(Main.getCommand(Main.CMD_EDIT));
        } else if (menuId.equals(ContactsCanvas.getText(439)) || menuId.equals(ContactsCanvas.getText(437))) {
            if (selectedItem != this.focusedIndex) {
                // On tab 437 MARK also needs RECORD_ID_IS_SAVE_PWD to be "Y"; HELP is offered on
                // both tabs whatever the focus.
                if (tabKey(tab).equals(ContactsCanvas.getText(437)) && Main.config[Main.RECORD_ID_IS_SAVE_PWD].equals("Y")) {
                    addCommand(Main.getCommand(Main.CMD_MARK));
                }
                if (tabKey(tab).equals(ContactsCanvas.getText(439))) {
                    addCommand(Main.getCommand(Main.CMD_MARK));
                }
            }
            addCommand(Main.getCommand(Main.CMD_HELP));
        } else if (menuId.equals(ContactsCanvas.getText(449))) {
            // On the watcher tab MARK needs at least two entries.
            if (sections[1].size() > 1 && selectedItem != this.focusedIndex) {
                addCommand(Main.getCommand(Main.CMD_MARK));
            }

            if (fromFriends) {
                addCommand(Main.getCommand(Main.CMD_PROFILE));
            }

            // The entry is cast to Person, so tab 449 must hold only Person objects.
            if (((Person) obj).hasDescriberTwo()) {

                addCommand(Main.getCommand(Main.CMD_ADD_USER));
            }

            // Block commands are offered only for entries not yet in the blocked list; entries
            // with hasDescriberTwo get BLOCK, the rest BLOCK_AND_DELETE.
            if (Main.dm.getBlockedSorted().indexOf(obj) == -1) {
                if (((Person) obj).hasDescriberTwo()) {
                    addCommand(Main.getCommand(Main.CMD_BLOCK));
                } else {
                    addCommand(Main.getCommand(Main.CMD_BLOCK_AND_DELETE));
                }
            }
        } else if (menuId.equals(ContactsCanvas.getText(477))) {
            if (sections[1].size() > 1 && selectedItem != this.focusedIndex) {
                addCommand(Main.getCommand(Main.CMD_MARK));
            }

            if (fromFriends) {
                addCommand(Main.getCommand(Main.CMD_PROFILE));
            }

            addCommand(Main.getCommand(Main.CMD_UNBLOCK));

            // ADD_USER is offered when the blocked name matches no friend, or the friend found has
            // hasDescriberTwo.
            Person u = Main.dm.getFriend(((Element) obj).getLowerName());
            if (u == null || u.hasDescriberTwo()) {
                addCommand(Main.getCommand(Main.CMD_ADD_USER));
            }
        } else if (menuId.equals(ContactsCanvas.getText(448))) {
            // The command shows MARK or UNMARK to match the focused row's checked state.
            addCommand(Main.getCommand(checkedItems[this.focusedIndex] ? Main.CMD_UNMARK : Main.CMD_MARK));
            if (showThumb) {
                addCommand(Main.getCommand(Main.CMD_VOLUME_CONTROL));
            }
        }
    }

    /**
     * Reload menu if the given menu matches the current tab.
     */
    public void reloadIfTab(String menuName) {
        // A reload happens only when the named tab is the one shown, and passes curRefresh true so
        // focus can stay.
        for (int i = 0; i < tabs.length; i++) {
            if (menuName.equals(tabs[i])) {
                if (selectedTab == i) {
                    loadTab(i, true);
                }
            }
        }
    }

    /**
     * Load the given tab's data.
     */
    private void loadTab(int tab, boolean curRefresh) {
        // loadTabItems also rebuilds both hint sections and resets listMode, so they always match
        // the new items.
        sections[1] = loadTabItems(tabKey(tab));

        // On a refresh the focus stays unless the list got shorter than it; for example focus 4
        // after a reload to three items is reset to 0 and the scroll to the top.
        if (!curRefresh || this.focusedIndex >= sections[1].size()) {
            this.focusedIndex = sections[1].size() == 0 ? -1 : 0;
            // Tab 437 with RECORD_ID_IS_SAVE_PWD "N" shows no items, so it starts with no focus.
            if (tabKey(tab).equals(ContactsCanvas.getText(437)) && Main.config[Main.RECORD_ID_IS_SAVE_PWD].equals("N")) {
                this.focusedIndex = -1;
            }
            if (sections[1].size() == 0) {
                selectedItem = -1;
            }
            scrollOffset = 0;
        }

        try {
            // Any Throwable from building commands is ignored so the repaint below still happens.
            updateCommands(tab);
        } catch (Throwable e) { }
        repaintIfShown();
    }

    /**
     * Map tab index to its name.
     */
    public String tabKey(int tab) {
        return tabs[tab];
    }

    /**
     * Fill top or bottom hint section for a menu.
     */
    public void fillHints(String menu, Vector section, boolean isTop, int itemCount) {
        // The item count matters only for the top hint: an empty list gets its own hint on tabs
        // 449 and 477, and an empty hint on every other tab.
        String hint = "";
        if (isTop) {
            if (itemCount == 0) {
                if (menu.equals(ContactsCanvas.getText(449))) {
                    hint = ContactsCanvas.getText(483);
                } else if (menu.equals(ContactsCanvas.getText(477))) {
                    hint = ContactsCanvas.getText(482);
                }
            } else if (menu.equals(ContactsCanvas.getText(424))) {
                hint = ContactsCanvas.getText(447);
            } else if (menu.equals(ContactsCanvas.getText(129))) {
                hint = "";
            } else if (menu.equals(ContactsCanvas.getText(439))) {
                hint = ContactsCanvas.getText(143);
            } else if (menu.equals(ContactsCanvas.getText(437))) {
                hint = ContactsCanvas.getText(141);
            } else if (menu.equals(ContactsCanvas.getText(449))) {
                hint = ContactsCanvas.getText(450);
            } else if (menu.equals(ContactsCanvas.getText(477))) {
                hint = ContactsCanvas.getText(446);
            } else if (menu.equals(ContactsCanvas.getText(448))) {
                hint = ContactsCanvas.getText(288);
            }
        } else if (menu.equals(ContactsCanvas.getText(129))) {
            hint = ContactsCanvas.getText(502);
        } else if (menu.equals(ContactsCanvas.getText(448))) {
            hint = ContactsCanvas.getText(508);
        } else if (menu.equals(ContactsCanvas.getText(437)) && Main.config[Main.RECORD_ID_IS_SAVE_PWD].equals("N")) {
            hint = ContactsCanvas.getText(591);
        }

        int x = this.getWidth() - 3;

        // The vector passed in is the one stored in sections, so whatever resetTextVector puts in
        // it is what paint and the hit tests read.
        ContactsCanvas.resetTextVector(hint, section);
    }

    /**
     * Build the item list for the given tab and its hint sections.
     *
     * @param menu menu identifier
     */
    public Vector loadTabItems(String menu) {
        // All three sections are cleared and listMode goes back to radio, so only the settings tab
        // ends up in checkbox mode.
        Vector contacts = new Vector();
        listMode = Choice.EXCLUSIVE;
        for (int i = 0; i < sections.length; i++) {
            sections[i] = null;
        }

        // The current selection comes from the describer "3" of the self entry; later matches
        // override earlier ones, and no match leaves row 0.
        if (menu.equals(ContactsCanvas.getText(424))) {
            Room group = Main.dm.getSelf().getDescriber("3");
            selectedItem = 0;
            if (group.matchesName("4")) {
                selectedItem = 1;
            }
            if (group.matchesName("6")) {
                selectedItem = 2;
            }
            if (group.matchesName("5")) {
                selectedItem = 3;
            }
            // The four rows are added in a fixed order that statusIcon relies on, since it picks
            // its image by row index.
            contacts.addElement(Main.dm.getServerDescriber("1"));
            contacts.addElement(Main.dm.getServerDescriber("4"));
            contacts.addElement(Main.dm.getServerDescriber("6"));
            contacts.addElement(Main.dm.getServerDescriber("5"));
        } else if (menu.equals(ContactsCanvas.getText(129))) {
            Hashtable aliases = Main.dm.getAliases();
            // The kind of the self entry is stored under this key before the rows read their
            // values.
            aliases.put("/*TAG:PROFILE_KEY_STATUS_TEXT:REPLACE*/", Main.dm.getSelf().getKind());

            // Each profile row is label, value and "", and the non-null "" marks the row as
            // editable.
            contacts.addElement(new String[]{ContactsCanvas.getText(174), (String) aliases.get("12"), ""});
            contacts.addElement(new String[]{ContactsCanvas.getText(175), (String) aliases.get("1"), ""});
            contacts.addElement(new String[]{ContactsCanvas.getText(176), (String) aliases.get("2"), ""});
            contacts.addElement(new String[]{ContactsCanvas.getText(84), (String) aliases.get("/*TAG:PROFILE_KEY_STATUS_TEXT:REPLACE*/"), ""});
            selectedItem = 0;
        } else if (menu.equals(ContactsCanvas.getText(439))) {
            contacts.addElement(ContactsCanvas.getText(303));
            contacts.addElement(ContactsCanvas.getText(304));
            // anyoneCanMsg 1 selects row 0. Command 15 maps back the other way (row 0 gives anyoneCanMsg
            // 1).
            selectedItem = ContactManager.anyoneCanMsg == 1 ? 0 : 1;
        } else if (menu.equals(ContactsCanvas.getText(437))) {
            // Row 0 is selected when RECORD_ID_IS_AUTO_LOGIN is "Y", and the save maps it back the
            // same way.
            contacts.addElement(ContactsCanvas.getText(500));
            contacts.addElement(ContactsCanvas.getText(501));
            selectedItem = Main.config[Main.RECORD_ID_IS_AUTO_LOGIN].equals("Y") ? 0 : 1;
        } else if (menu.equals(ContactsCanvas.getText(449))) {
            // Watchers are copied element by element into a new Vector, so sections[1] is not the
            // list object it came from.
            Vector list = Main.dm.getWatchers();

            for (int i = 0; i < list.size(); i++) {
                contacts.addElement(list.elementAt(i));
            }
            selectedItem = list.size() == 0 ? -1 : 0;
        } else if (menu.equals(ContactsCanvas.getText(477))) {
            // Blocked entries are copied the same way; the block commands still check membership
            // against getBlockedSorted.
            Vector list = Main.dm.getBlockedSorted();

            for (int i = 0; i < list.size(); i++) {
                contacts.addElement(list.elementAt(i));
            }
            selectedItem = list.size() == 0 ? -1 : 0;
        } else if (menu.equals(ContactsCanvas.getText(448))) {

            // Four checkbox rows; row 2 starts unchecked, has no config entry, and is left out
            // when CMD_SAVE writes the others back.
            contacts.addElement(ContactsCanvas.getText(289));
            contacts.addElement(ContactsCanvas.getText(290));
            contacts.addElement(ContactsCanvas.getText(287));
            contacts.addElement(ContactsCanvas.getText(291));

            selectedItem = 0;
            listMode = Choice.MULTIPLE;
            checkedItems = new boolean[]{Main.config[Main.RECORD_ID_MSG_INDICATOR].equals("1"),
                Main.config[Main.RECORD_ID_STATUS_INDICATOR].equals("1"),
                false, Main.config[Main.RECORD_ID_VIEW_TYPE].equals("1")};
        }

        // Hints are built after the items because the top hint depends on the item count.
        sections[0] = new Vector();
        // The item count is passed, so an empty list gets the empty-list hint on
        // tabs 449 and 477.
        fillHints(menu, sections[0], true, contacts.size());
        sections[1] = contacts;
        sections[2] = new Vector();
        fillHints(menu, sections[2], false, contacts.size());
        // The returned Vector is the same object as sections[1], which loadTab stores again.
        return contacts;
    }

    /**
     * Fetch the status image to display.
     */
    private Image statusIcon(Object entry, int index) {
        // Room entries get one of four images by row index, so this holds only for rows 0 to 3;
        // other entries draw no icon.
        if (entry instanceof Room) {
            return new Image[]{ContactsCanvas.getCachedImage("online"), ContactsCanvas.getCachedImage("busy"), ContactsCanvas.getCachedImage("na"), ContactsCanvas.getCachedImage("offline")}[index];
        } else {
            return null;
        }
    }

    /**
     * Prompt for text editing via TextBox.
     */
    public void promptEdit(String label, String curValue) {
        // Keys are locked before the TextBox is shown; the TextBox branch of commandAction unlocks
        // them after any command.
        synchronized (inputLock) {
            inputLock[0] = true;
        }
        // Every editable field shares the same length limit and accepts any text.
        TextBox box = new TextBox(label, curValue, ContactManager.maxDisplayNameLength, TextField.ANY);
        box.addCommand(Main.getCommand(Main.CMD_OK));
        box.addCommand(Main.getCommand(Main.CMD_CANCEL));
        box.setCommandListener(this);
        Main.nextScreen(box);
        Main.finalScreen();
    }

    /**
     * Handle commands from the canvas or TextBox.
     */
    public void commandAction(Command c, Displayable dsp) {
        // The tab is read first because several branches call commandAction again with CMD_SAVE.
        String menuId = tabKey(selectedTab);
        // Commands from this canvas go to the first branch, and commands from the edit TextBox go
        // to the second.
        if (dsp == instance) {
            // OK and BACK both leave this screen the same way.
            if (c == Main.getCommand(Main.CMD_OK)) {
                Main.backScreen();
                Main.finalScreen();
                instance.shown = false;
            } else if (c == Main.getCommand(Main.CMD_BACK)) {
                Main.backScreen();
                Main.finalScreen();
                instance.shown = false;
            } else if (c == Main.getCommand(Main.CMD_MARK) || c == Main.getCommand(Main.CMD_UNMARK)) {
                // Toggle checked state for checkbox lists
                selectedItem = this.focusedIndex;
                if (listMode == Choice.MULTIPLE) {
                    checkedItems[this.focusedIndex] = !checkedItems[this.focusedIndex];
                }

                try {
                    updateCommands(selectedTab);
                } catch (Exception e) { }
                this.repaintIfShown();
                if (!menuId.equals(ContactsCanvas.getText(129))) {
                    commandAction(Main.getCommand(Main.CMD_SAVE), dsp);
                }
            } else if (c == Main.getCommand(Main.CMD_EDIT)) {
                if (this.focusedIndex >= 0 && this.focusedIndex < sections[1].size()) {
                    String[] str = (String[]) sections[1].elementAt(this.focusedIndex);
                    if (str[2] != null) {
                        promptEdit(str[0], str[1]);
                    }
                }
            } else if (c == Main.getCommand(Main.CMD_VOLUME_CONTROL)) {
                // The choice list opens with the stored alert volume index selected.
                int selectedIndex = Integer.parseInt(Main.config[Main.RECORD_ID_ALERT_VOLUME]);
                Displayable choice = ContactsCanvas.showChoiceScreen(77, "", new String[]{ContactsCanvas.getText(532), ContactsCanvas.getText(533), ContactsCanvas.getText(534), ContactsCanvas.getText(535)}, selectedIndex);
                choice.removeCommand(Main.getCommand(Main.CMD_DONE));

                Main.finalScreen();
            } else if (c == Main.getCommand(Main.CMD_SAVE)) {
                // The new status is sent together with the current kind, and only then set on the
                // self entry locally.
                if (menuId.equals(ContactsCanvas.getText(424))) {
                    Element newPresence = (Element) sections[1].elementAt(selectedItem);
                    String kind = Main.dm.getSelf().getKind();
                    Main.getConnection().setStatus(newPresence.getLowerName(), kind);

                    Main.dm.getSelf().setPresence(newPresence.getLowerName());
                } else if (menuId.equals(ContactsCanvas.getText(448))) {
                    // Settings rows 0, 1 and 3 go to both the config strings and the static
                    // indicator values; row 2 is not stored.
                    Main.config[Main.RECORD_ID_MSG_INDICATOR] = checkedItems[0] ? "1" : "0";
                    ContactsCanvas.msgIndicator = checkedItems[0] ? 1 : 0;
                    Main.config[Main.RECORD_ID_STATUS_INDICATOR] = checkedItems[1] ? "1" : "0";
                    ContactsCanvas.statusIndicator = checkedItems[1] ? 1 : 0;
                    Main.config[Main.RECORD_ID_VIEW_TYPE] = checkedItems[3] ? "1" : "0";
                    System.out.println("In settings: curStatusChangeIndicatorIndex" + ContactsCanvas.statusIndicator);

                    // The config is written on a background thread so the command handler returns
                    // at once.
                    saveSettingsAsync();

                    // The friends list refreshes its entries so the new display settings show
                    // there.
                    Main.getFriendsList().refreshEntries();

                } else if (menuId.equals(ContactsCanvas.getText(129))) {
                    // The aliases are copied into a new table, the four edited values override
                    // their keys, and the whole table is sent.
                    Hashtable aliases = new Hashtable();
                    Enumeration keys = Main.dm.getAliases().keys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        aliases.put(key, Main.dm.getAliases().get(key));
                    }

                    // Row i of the profile list is saved under profileKeys[i], so this key order must
                    // match the order the four rows are added in loadTabItems.
                    String[] profileKeys = new String[]{"12", "1", "2", "/*TAG:PROFILE_KEY_STATUS_TEXT:REPLACE*/"};
                    for (int i = 0; i < profileKeys.length; i++) {
                        aliases.put(profileKeys[i], ((String[]) sections[1].elementAt(i))[1]);
                    }
                    Main.getConnection().saveProfile(aliases);
                } else if (menuId.equals(ContactsCanvas.getText(439))) {
                    // Row 0 turns anyoneCanMsg on (1) and sends option "1"; any other row sends "0".
                    ContactManager.anyoneCanMsg = selectedItem == 0 ? 1 : 0;
                    Main.getConnection().refreshLists("0", ContactManager.anyoneCanMsg == 1 ? "1" : "0");
                } else if (menuId.equals(ContactsCanvas.getText(437))) {
                    // Row 0 turns auto-login on ("Y") and row 1 turns it off ("N").
                    Main.config[Main.RECORD_ID_IS_AUTO_LOGIN] = (selectedItem == 0) ? "Y" : "N";
                    saveSettingsAsync();
                }
            } else if (c == Main.getCommand(Main.CMD_PROFILE)) {
                // The profile is requested by the selected entry's lower-case name.
                Object entry = sections[1].elementAt(selectedItem);
                String who = ((Element) entry).getLowerName();
                Main.getConnection().requestProfile(who);
            } else if (c == Main.getCommand(Main.CMD_ADD_USER)) {
                Object entry = sections[1].elementAt(selectedItem);
                String name = ((Element) entry).getDisplayName();

                // The selected entry's display name is handed to the friends list to add as a
                // contact.
                Main.getFriendsList().submitContact(name, "", true, "", true);
                instance.shown = false;
            } else if (c == Main.getCommand(Main.CMD_BLOCK)) {
                Object entry = sections[1].elementAt(selectedItem);
                String who = ((Element) entry).getLowerName();
                Person friend = Main.dm.getFriend(who);
                // Group is null when the entry is not a current friend (in no list, "2").
                String group = friend == null || friend.hasDescriberTwo() ? null : friend.getBaseDescriber().getLowerName();
                // After the block request the screen goes back and is marked as not shown.
                Main.getConnection().blockContact(who, group, true);
                Main.backScreen();
                Main.finalScreen();
                instance.shown = false;
            } else if (c == Main.getCommand(Main.CMD_BLOCK_AND_DELETE)) {
                Object entry = sections[1].elementAt(selectedItem);
                String who = ((Element) entry).getLowerName();
                Person friend = Main.dm.getFriend(who);
                // A watcher that is no longer in the friends list is blocked through its own entry.
                if (friend == null) {
                    friend = (Person) entry;
                }
                String name = friend.getDisplayName();

                // The target is stored on the friends list before the confirmation form is shown.
                Main.getFriendsList().pendingTarget = friend;

                Main.getFriendsList();
                // The name fills both slots of text 294.
                ContactsCanvas.showInfoForm(ContactsCanvas.getText(293), ContactsCanvas.getFormattedText2(294, name, name));

                Main.finalScreen();
                instance.shown = false;
            } else if (c == Main.getCommand(Main.CMD_UNBLOCK)) {
                Object entry = sections[1].elementAt(selectedItem);
                String who = ((Element) entry).getLowerName();
                // Unblocking also leaves the screen right away.
                Main.getConnection().unblockContact(who);
                Main.backScreen();
                Main.finalScreen();
                instance.shown = false;
            } else if (c == Main.getCommand(Main.CMD_HELP)) {
                if (menuId.equals(ContactsCanvas.getText(439))) {
                    // A wait screen is shown, then the help text is requested with the tab id and
                    // a path such as the image folder plus "439.txt".
                    Main.pleaseWait(ContactsCanvas.getText(481));
                    Main.getConnection().sendCommand(439, Main.getImageFolder() + 439 + ".txt");
                } else if (menuId.equals(ContactsCanvas.getText(437))) {
                    Main.pleaseWait(ContactsCanvas.getText(481));
                    Main.getConnection().sendCommand(437, Main.getImageFolder() + 437 + ".txt");
                }
            }
        } else if (dsp instanceof TextBox) {
            // OK writes the new text into the focused row's array in place and saves the whole
            // profile; passing instance sends the save through the canvas branch.
            if (c.getCommandType() == Command.OK || c == Main.getCommand(Main.CMD_OK)) {
                String[] str = (String[]) sections[1].elementAt(this.focusedIndex);
                str[1] = ((TextBox) dsp).getString();
                commandAction(Main.getCommand(Main.CMD_SAVE), instance);
            }
            // Every TextBox command, cancel included, returns to the previous screen.
            Main.backScreen();
            Main.finalScreen();

            // Refresh UI after returning
            final FriendsScreen self = this;
            // The repaint is queued with callSerially so it runs after the screen switch.
            Display.getDisplay(Main.main).callSerially(new Runnable() {
                public void run() {
                    self.repaintIfShown();
                }
            });

            synchronized (inputLock) {
                // Keys unlock only here, so pressing any command on the TextBox ends the lock.
                inputLock[0] = false;
            }
        }
    }

    /**
     * Save settings on a background thread (avoids blocking UI thread).
     */
    public static final synchronized void saveSettingsAsync() {
        // Each call starts a new thread; the method lock covers only starting it, not the save
        // itself.
        new Thread(new Runnable() {
            public void run() {
                Main.saveSettings();
            }
        }).start();
    }

    /**
     * Key repeat handler.
     */
    public void keyRepeated(int keyCode) {
        int action = this.getGameAction(keyCode);
        // Only UP and DOWN repeat while held; LEFT, RIGHT and FIRE act once per press.
        if (action == Canvas.UP || action == Canvas.DOWN) {
            this.keyPressed(keyCode);
        }
    }
}
