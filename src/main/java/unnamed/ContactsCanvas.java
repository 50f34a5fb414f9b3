package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ui.Main;

public class ContactsCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener, ItemStateListener {

    private boolean initialized = false;
    private Object lock = new Object();
    public boolean addEnabled = true;
    private static String titleSuffix = ")";
    public static String IMAGE_TAG = "<IMAGE>";
    public static Font font = null;
    public static Font boldFont = null;
    public static Font smallFont = null;
    public static Vector lastTabCommands = null;
    public static boolean needsRefresh = true;
    public static boolean autoSelectOnline = true;
    public static boolean customContactMenu = false;
    public static String[] emoticonCodes = new String[]{":)", ":-)", ":(", ":-(", ":<", ":-<", ";)", ";-)", ":p", ":-p", ":d", ":-d", ":>", ":->", ":o", ":-o", ":P", ":-P", ":D", ":-D", ":O", ":-O"};
    public static String defaultText = "";
    public static Hashtable emoticonMap = new Hashtable();
    public MessageTextLayout[] mtl = new MessageTextLayout[3];
    public int[] tabScrollOffset = new int[mtl.length];
    public int[] tabCursorPos = new int[mtl.length];
    public static String titleSpacer = "";
    public static String[] templates = null;
    public static int templateIndex = 0;
    public static int msgIndicator;
    public static int statusIndicator;
    public static boolean rosterMode = false;
    public static boolean typeSearchActive = false;
    public static String typedPrefix = "";
    public static int schemeSettings = 0;
    public String[] rawCodes = new String[]{"1", "2", "12"};
    public static final String[] answers = new String[3];
    private static String searchMode = "0";
    private static Vector searchResults;
    private static boolean reservedFlag = false;
    public static boolean userInfoAnswered = true;
    public static Hashtable imageCache = new Hashtable();
    public static boolean showHeader = false;
    public static TextField textField = null;
    public static TextField nameField = null;
    public static TextField domainField = null;
    public static String defaultDomain = "";
    public static ChoiceGroup groupChoice = null;
    public static Vector selectableContacts = new Vector();
    public static int rowHeight = 16;
    public static int tabBarHeight = 16;
    public static int titleHeight = 16;
    public static String[] tabs = null;
    public static String[] realTabNames = null;
    private static int conversationsTabIndex = 0;
    public static boolean commandBusy = false;
    private int currentTab = 0,
            selectedIndex = -1,
            topIndex = 0;
    private boolean painted = false;
    private Vector list = new Vector();
    public Object pendingTarget;
    private Element selectedEntity = null;
    private ChatMessage pendingMessage;
    private int pendingIndex = -1;
    private static String countLabel;
    private String title = "";
    private Vector messageRecipients = new Vector();
    public String targetName = "";
    public String targetAlias = "";
    public int inviteMode = 0;
    public static int fontSizeSetting = 1;
    public static int tabTitleMargin = 0;
    public long time = 0;
    public int lastKey = 0;
    public Form addContactForm;
    public static boolean collecting;
    public static boolean needsRepaint;
    public static boolean fixMsgLayout = false;
    public static Form cachedConfirmForm = null;
    public static Form cachedChoiceForm = null;
    public static Form cachedEditForm = null;
    public boolean extraSpaceInStringItem = false;
    public String lastError = "";

    public static ContactsCanvas instance = null;
    public long lastReleaseTime = 0;
    public long lastTappedIndex = -1;

    public static String[] splitEmoticons(String in) {
        if (in.length() < 3) {
            isEmoticonAt(in, 0, in.length());
            return new String[]{in};
        }
        int i = 0, curStart = 0;
        Vector v = new Vector();
        while (i < in.length()) {
            if ((i + 2 <= in.length()) && (emoticonMap.get(in.substring(i, i + 2)) != null)
                    && isEmoticonAt(in, i, i + 2)) {
                if (curStart < i) {
                    v.addElement(in.substring(curStart, i));
                }
                v.addElement(in.substring(i, i + 2));
                i += 2;
                curStart = i;
                continue;
            }
            if ((i + 3 <= in.length()) && (emoticonMap.get(in.substring(i, i + 3)) != null)
                    && isEmoticonAt(in, i, i + 3)) {
                if (curStart < i) {
                    v.addElement(in.substring(curStart, i));
                }
                v.addElement(in.substring(i, i + 3));
                i += 3;
                curStart = i;
                continue;
            }
            i++;
        }
        if (curStart < in.length()) {
            v.addElement(in.substring(curStart, i));
        }
        String[] res = new String[v.size()];
        for (int x = 0; x < res.length; ++x) {
            res[x] = (String) v.elementAt(x);
        }
        return res;
    }

    public static boolean isEmoticonAt(String in, int start, int end) {
        String emoticon = in.substring(start, end);
        emoticon = (String) emoticonMap.get(emoticon);
        if (emoticon != null) {
            Image sourceImage = getCachedImage(emoticon);
            if (sourceImage == null) {
                sourceImage = loadImageByName(emoticon);
                if (sourceImage == null) {
                    return false;
                }
                cacheImage(emoticon, sourceImage);
            }
            if (sourceImage != null) {
                cacheImage(emoticon, sourceImage);
            }
            return true;
        } else {
            return false;
        }
    }

    public static String getText(int i) {
        return Main.getText(i);
    }

    public static String getFormattedText(int i, String s) {
        String txt = getText(i);
        int pos = txt.indexOf('%');
        if (pos == -1) {
            return txt;
        }
        return txt.substring(0, pos) + s + txt.substring(pos + 1);
    }

    public static String getFormattedText2(int i, String s1, String s2) {
        String txt = getText(i);
        int pos = txt.indexOf('%');
        if (pos != -1) {
            txt = txt.substring(0, pos) + s1 + txt.substring(pos + 1);
        }
        pos = txt.indexOf('%', pos + s1.length());
        if (pos != -1) {
            txt = txt.substring(0, pos) + s2 + txt.substring(pos + 1);
        }
        return txt;
    }

    public static void registerLogoImages() {
        cacheImage("logo", loadImageByName("logo"));
        cacheImage("app_logo", loadImageByName("app_logo"));
    }

    public void initScreen() {
        synchronized (lock) {
            currentTab = 0;
            list.removeAllElements();
            ContactsCanvas.lastTabCommands = null;

            if (initialized) {
                return;
            }

            try {
                ContactsCanvas.tabTitleMargin = Integer.parseInt(Main.main.getAppProperty("marginForTabTitle"));
            } catch (Throwable t) {
            }
            getWidth();
            getHeight();

            if (Main.wakedUpBySMS) {
                currentTab = 1;
            }

            cacheImage("background", loadImageByName("background"));

            if (ContactsCanvas.tabs == null) {
                boolean showGroupsTab = false;
                boolean showOnlineTab = false;
                ContactsCanvas.tabs = showGroupsTab ? new String[]{getText(245), getText(246), getText(244), getText(248)}
                : new String[]{getText(245), getText(246), getText(244)};
                ContactsCanvas.conversationsTabIndex = 2;
                ContactsCanvas.realTabNames = showGroupsTab ? new String[]{"online", "contacts", "conversations", "groups"}
                : new String[]{"online", "contacts", "conversations"};
                if (!showOnlineTab) {
                    ContactsCanvas.tabs = new String[]{getText(246), getText(244)};
                    ContactsCanvas.conversationsTabIndex = 1;
                    ContactsCanvas.realTabNames = new String[]{"contacts", "non_conversations"};
                }
            }
            if (Main.main.getMidletProperty("CustomContactMenu") != null) {
                customContactMenu = (!Main.main.getMidletProperty("CustomContactMenu").trim().equals("0"));
            }
            String midletProperty4FontSize = Main.main.getMidletProperty("FontSize");
            ContactsCanvas.fontSizeSetting = 1;
            try {
                ContactsCanvas.fontSizeSetting = Integer.parseInt(midletProperty4FontSize);
            } catch (Exception e) {
            }
            switch (ContactsCanvas.fontSizeSetting) {
                case 0:
                    ContactsCanvas.fontSizeSetting = 8;
                    break;
                case 2:
                    ContactsCanvas.fontSizeSetting = 16;
                    break;
                default:
                    ContactsCanvas.fontSizeSetting = 0;
                    break;
            }
            ContactsCanvas.font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, ContactsCanvas.fontSizeSetting);
            ContactsCanvas.titleHeight = ContactsCanvas.font == null ? 18 : ContactsCanvas.font.getHeight() + 3;
            ContactsCanvas.rowHeight = ContactsCanvas.titleHeight;

            ContactsCanvas.msgIndicator = Integer.parseInt(Main.config[15]);
            ContactsCanvas.statusIndicator = Integer.parseInt(Main.config[16]);
            try {
                Image t2 = loadImageByName("na");
                if (t2 != null) {
                    cacheImage(getText(250 + Integer.parseInt("6")), t2);
                    cacheImage("na", t2);
                    if (rowHeight < t2.getHeight()) {
                        rowHeight = t2.getHeight() + 2;
                    }
                }
                t2 = loadImageByName("busy");
                if (t2 != null) {
                    cacheImage(getText(250 + Integer.parseInt("4")), t2);
                    cacheImage("busy", t2);
                    if (rowHeight < t2.getHeight()) {
                        rowHeight = t2.getHeight() + 2;
                    }
                }
                t2 = loadImageByName("offline");
                if (t2 != null) {
                    cacheImage(getText(250 + Integer.parseInt("5")), t2);
                    cacheImage("offline", t2);
                    if (rowHeight < t2.getHeight()) {
                        rowHeight = t2.getHeight() + 2;
                    }
                }
                t2 = loadImageByName("online");
                if (t2 != null) {
                    cacheImage("online", t2);
                    cacheImage(getText(457), t2);
                    cacheImage(getText(250 + Integer.parseInt("1")), t2);
                    if (rowHeight < t2.getHeight()) {
                        rowHeight = t2.getHeight() + 2;
                    }
                }
                rowHeight = Icons.rowHeight(getCachedImage("online"), ContactsCanvas.font);

                cacheImage("msn", loadImageByName("msn"));
                cacheImage("blocked_friend", loadImageByName("blocked_friend"));
                cacheImage("envelope", loadImageByName("envelope"));
                cacheImage("envelope_offline", loadImageByName("envelope_offline"));
                Image t = loadImageByName("groups");
                if (t != null) {
                    cacheImage("GROUP_IMAGE", t);
                    cacheImage("groups", t);
                }
                t = loadImageByName("conversations");
                if (t != null) {
                    cacheImage(getText(456), t);
                    cacheImage("conversations", t);
                    cacheImage(getText(348), t);
                    cacheImage(getText(385), t);
                }
                cacheImage("non_conversations", loadImageByName("non_conversations"));
                cacheImage(getText(460), loadImageByName("start_im"));
                t = loadImageByName("contacts");
                if (t != null) {
                    cacheImage("contacts", t);
                    cacheImage(getText(458), t);
                }
                cacheImage(getText(445), loadImageByName("help"));
                cacheImage(getText(459), loadImageByName("new_contact"));
                cacheImage(getText(425), loadImageByName("read_system_message"));
                Enumeration keys = Main.emoticons.keys();
                Vector codes = new Vector();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String emos = (String) Main.emoticons.get(key);
                    int pos;
                    // each emoticon entry holds several codes separated by '/'
                    while (emos.length() > 0) {
                        pos = emos.indexOf('/');
                        if (pos == -1) {
                            pos = emos.length();
                        }
                        String s = emos.substring(0, pos);
                        codes.addElement(s);
                        ContactsCanvas.emoticonMap.put(s, key);
                        if (pos < emos.length() - 1) {
                            emos = emos.substring(pos + 1);
                        } else {
                            emos = "";
                        }
                    }

                }
                ContactsCanvas.emoticonCodes = new String[codes.size()];

                for (int i = 0; i < codes.size(); ++i) {
                    ContactsCanvas.emoticonCodes[i] = (String) codes.elementAt(i);
                }
                cacheImage("send_message", loadImageByName("send_message"));
                cacheImage(getText(426), loadImageByName("settings"));
                cacheImage(getText(310), loadImageByName("search"));
                cacheImage(getText(421), loadImageByName("add_by_name"));
                cacheImage(getText(524), loadImageByName("add_by_number"));
                cacheImage("pc_msg", loadImageByName("pc_msg"));
                cacheImage("pc_enter", loadImageByName("pc_enter"));
                tabBarHeight = 16;
                int imgHeight = 0;
                for (int i = 0; i < realTabNames.length; ++i) {
                    imgHeight = Math.max(imgHeight, getCachedImage(realTabNames[i]).getHeight());
                }
                ContactsCanvas.tabBarHeight = imgHeight + 2;
            } catch (Exception e) {
                e.printStackTrace();
            }
            instance.setCommandListener(this);
            ContactsCanvas.defaultDomain = Main.main.getMidletProperty("DomainOnAddContact");
            initialized = true;
        }
    }

    public static Image loadImageByName(String name) {
        try {
            name = name.toLowerCase();
            for (int i = 0; i < name.length(); ++i) {
                if (!Character.isLowerCase(name.charAt(i)) && !Character.isDigit(name.charAt(i))) {
                    name = name.replace(name.charAt(i), '_');
                }
            }
            Image newImage = Image.createImage("/img/" + name + ".png");
            if (newImage == null) {
                newImage = WvSessionManager.loadImage(Main.getImageFolder() + name + ".png");
            }
            return newImage;
        } catch (Exception e) {
            Image newImage = null;
            try {
                newImage = WvSessionManager.loadImage(Main.getImageFolder() + name + ".png");
            } catch (Exception t) {
                e.printStackTrace();
            }
            return newImage;
        }
    }

    public static void cacheImage(Object name, Object image) {
        if (image != null) {
            imageCache.put(name, image);
        }
    }

    public static Image getCachedImage(Object name) {
        Image image = (Image) imageCache.get(name);
        if (image == null) {
            String repl = (String) emoticonMap.get(name);
            if (repl != null) {
                image = (Image) imageCache.get(repl);
            }
        }
        return image;
    }

    public static String truncateText(Font f, String str, int width) {
        int trunc = str.length();
        while (width < f.substringWidth(str, 0, trunc)) {
            trunc--;
        }
        if (trunc < str.length()) {
            str = str.substring(0, trunc - 3) + "...";
        }
        return str;
    }

    public void paintScreen(Graphics g) {
        int height = getHeight();
        int width = getWidth();
        try {
            Font smallFont = font;
            Font tabFont = Font.getFont(font.getFace(), Main.ifTabFontBold ? Font.STYLE_BOLD : font.getStyle(), font.getSize());
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, width, height);
            Image img = getCachedImage("background");
            if (img != null) {
                if (Main.backGroundImageX != -1 && Main.backGroundImageY != -1) {
                    g.drawImage(img, Main.backGroundImageX, Main.backGroundImageY, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(img, width / 2, (height + tabBarHeight + titleHeight + 1) / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            int y = 0;
            Main.main.getAppProperty("MicroEdition-Profile");
            if (ContactsCanvas.showHeader) {
                img = getCachedImage("App");
                g.setColor(Main.colors[0][0], Main.colors[0][1], Main.colors[0][2]);
                g.fillRect(0, 0, width, rowHeight);

                if (img != null) {
                    g.drawImage(img, 3, y + rowHeight, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0, 0, 0);
                g.drawString(truncateText(g.getFont(), title, width), 18, y + 1, Graphics.TOP | Graphics.LEFT);
                y = y + rowHeight;

            }
            final int tabsOffset = y;

            // title bar with the current tab name and position
            g.setColor(Main.colors[1][0], Main.colors[1][1], Main.colors[1][2]);
            g.fillRect(0, tabsOffset + tabBarHeight + 1, width, titleHeight + tabTitleMargin);
            g.setColor(Main.colors[2][0], Main.colors[2][1], Main.colors[2][2]);
            g.setFont(Font.getFont(smallFont.getFace(), Font.STYLE_PLAIN, fontSizeSetting));
            g.setFont(tabFont);
            g.drawString(getTabName(currentTab), 2, tabsOffset + tabBarHeight + titleHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
            g.setFont(smallFont);
            String s1 = "" + (selectedIndex == -1 ? 0 : selectedIndex + 1) + "/" + list.size();
            g.drawString(s1, width - 5, tabsOffset + tabBarHeight + titleHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawLine(0, tabsOffset + tabBarHeight + titleHeight - 1 + tabTitleMargin, width, tabsOffset + tabBarHeight + titleHeight - 1 + tabTitleMargin);
            // draw border around titlebar
            g.setColor(255, 255, 255);
            g.drawLine(0, tabsOffset + tabBarHeight + titleHeight + tabTitleMargin, width, tabsOffset + tabBarHeight + titleHeight + tabTitleMargin);
            g.setFont(smallFont);
            int k = 2;
            int tabWidth = (width - k) / tabs.length;
            // draw tab bar
            ContactsCanvas.realTabNames[ContactsCanvas.conversationsTabIndex] = Main.dm.sysMsgCount() <= 0
                    && Main.dm.getTotalCount() <= 0 ? "non_conversations" : "conversations";
            for (int i = 0; i < tabs.length; i++) {
                if (i == currentTab) {
                    g.setColor(Main.colors[3][0], Main.colors[3][1], Main.colors[3][2]);
                    // draw shadow by drawing a darker, shifted rect
                    g.fillRoundRect(k + tabWidth * i + 2, tabsOffset + 1, tabWidth
                            - 2,
                            (tabBarHeight - 1), 10, 10);
                    g.setColor(Main.colors[1][0], Main.colors[1][1], Main.colors[1][2]);
                    g.fillRoundRect(k + tabWidth * i, tabsOffset + 1, tabWidth - 2,
                            (tabBarHeight - 1), 10, 10);
                    g.fillRect(k + tabWidth * i, tabsOffset + 7, tabWidth - 2,
                            (tabBarHeight - 6));
                } else {
                    g.setColor(Main.colors[5][0], Main.colors[5][1], Main.colors[5][2]);
                    // draw shadow by drawing a darker, shifted rect
                    g.fillRoundRect(k + tabWidth * i + 2, tabsOffset + 1, tabWidth
                            - 2,
                            (tabBarHeight - 1), 10, 10);
                    g.setColor(Main.colors[0][0], Main.colors[0][1], Main.colors[0][2]);
                    g.fillRoundRect(k + tabWidth * i, tabsOffset + 1, tabWidth - 2,
                            (tabBarHeight - 1), 10, 10);
                    g.fillRect(k + tabWidth * i, tabsOffset + 7, tabWidth - 2,
                            tabBarHeight - 7);
                }
                g.setColor(Main.colors[2][0], Main.colors[2][1], Main.colors[2][2]);
                img = getCachedImage(realTabNames[i]);

                if (img != null) {
                    g.drawImage(img, i * tabWidth + tabWidth / 2 + 2, tabsOffset + tabBarHeight - tabBarHeight
                            / 2
                            + 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // empty tab: draw a help message instead of the list
            if (list.size() == 0) {
                g.setColor(255, 255, 255);
                String tabName = getTabName(currentTab);
                String tabMsg = "";
                if (Main.getConnection() != null && !Main.getConnection().isLoggedIn()) {
                    tabMsg = getText(tabName.equals(getText(244)) ? 159 : 565);
                } else if (tabName.equals(getText(245))
                        || tabName.equals(getText(246))) {
                    if (WvSessionManager.currentInstance != null && !WvSessionManager.currentInstance.isFriendListReady()) {
                        tabMsg = getText(565);
                    } else if (Main.config[14].equals("0")) {
                        tabMsg = getFormattedText2(564, getText(103), getText(40));
                    } else if (tabName.equals(getText(245))) {
                        tabMsg = getFormattedText2(564, getText(103), getText(40));
                    } else {
                        tabMsg = getFormattedText2(526, getText(103), getText(40));
                    }
                } else if (tabName.equals(getText(244))) {
                    getFormattedText(529, getText(43));
                    getFormattedText2(529, getText(103), getText(43));
                    tabMsg = getFormattedText2(529, getText(103), getText(43));
                }

                if (mtl[currentTab] == null || !mtl[currentTab].firstLineStartsWith(tabMsg)) {
                    mtl[currentTab] = null;
                    mtl[currentTab] = new MessageTextLayout(new String[]{tabMsg}, "", null, 0, 0xffffff, 0);
                    mtl[currentTab].plainFont = font;
                    mtl[currentTab].boldFont = font;
                    mtl[currentTab].layout(3, 3, width, 3, 3, this);
                    tabScrollOffset[currentTab] = 0;

                    tabCursorPos[currentTab] = (height - (tabBarHeight + titleHeight))
                            / rowHeight > mtl[currentTab].getRowCount() ? mtl[currentTab].getRowCount() - 1 : (height - (tabBarHeight + titleHeight))
                    / rowHeight - 1;
                }
                mtl[currentTab].drawRows(new Point(3, tabBarHeight + titleHeight + 1 + tabTitleMargin), g,
                        tabScrollOffset[currentTab], tabCursorPos[currentTab],
                        false,
                        tabBarHeight + titleHeight + 1 + tabTitleMargin, rowHeight, height
                        - (tabBarHeight + titleHeight), 3, 3, 3, width, 3);

                return;
            }
            int start = topIndex;
            int top = tabsOffset + (tabBarHeight + titleHeight + 1 + tabTitleMargin);
            g.setFont(font);

            int c_h = 16, c_w = 16;
            if (getCachedImage("online") != null) {
                c_h = getCachedImage("online").getHeight();
                c_w = getCachedImage("online").getWidth();
            }
            int col = 1;
            int bubbleMargin = 7;
            try {
                bubbleMargin = Integer.parseInt(Main.main.getAppProperty("bubleMargin"));
            } catch (Throwable t) {
            }
            int x = col + c_w;
            if (getCachedImage("bubble") != null) {
                x += bubbleMargin;
            }
            x += Main.spaceBetweenFriendsNameAndHisIcon;

            int textOffset = Icons.centerInRow(rowHeight, g.getFont());
            int iconOffset = Icons.centerOffset(rowHeight, c_h);

            for (int i = 0; i < ((height - (tabBarHeight + titleHeight)) / rowHeight)
                    && i < list.size(); i++) {
                Image icon = getEntryIcon((Element) list.elementAt(start));
                String displayName = getEntryLabel((Element) list.elementAt(start));

                if (start == selectedIndex) {
                    g.setColor(Main.colors[4][0], Main.colors[4][1], Main.colors[4][2]);
                    g.fillRect(0, top + i * rowHeight + Main.topMarginFriendName, width, rowHeight);
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(0, 0, 0);
                }

                if (icon != null) {
                    g.drawImage(icon, 1, top + i * rowHeight + iconOffset, Graphics.BOTTOM | Graphics.LEFT);
                }

                Image bubble = getBubbleImage((Element) list.elementAt(start));
                if (bubble != null) {
                    g.drawImage(bubble, x - Main.spaceBetweenFriendsNameAndHisIcon,
                            top + i * rowHeight + iconOffset - c_h / 2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
                }

                icon = getBlockedImage((Element) list.elementAt(start));
                if (icon != null) {
                    g.drawImage(icon, 1, top + i * rowHeight + iconOffset, Graphics.BOTTOM | Graphics.LEFT);
                }

                g.drawString(truncateText(g.getFont(), displayName, width), x,
                        top + i * rowHeight + textOffset + Main.topMarginFriendName, Graphics.BASELINE | Graphics.LEFT);
                String address = ((Element) list.elementAt(start)).getLowerName();
                if (address.indexOf("@hotmail") != -1 || address.indexOf("@msn") != -1) {
                    Image any = getCachedImage("msn");
                    if (any != null) {
                        g.drawImage(any, width - 20, top + i * rowHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                ++start;
                if (start == list.size()) {
                    start = 0;
                }
            }
        } catch (Exception e) {
            g.setColor(255, 255, 255);
            g.fillRect(0, (tabBarHeight + titleHeight),
                    width, height);
            g.setColor(255, 255, 255);
            g.fillRect(0, (tabBarHeight + titleHeight),
                    width, height);
            painted = true;
            return;
        }
        painted = true;
    }

    public void paint(Graphics g) {
        paintScreen(g);
    }

    public void repaintRegion(int x, int y, int w, int h) {
        if (isShown()) {
            repaint(x, y, w, h);
        }
    }

    public void requestRepaintIfShown() {
        if (isShown()) {
            repaint();
        }
    }

    public String getTabName(int index) {
        return tabs[index];
    }

    public void keyPressed(int keyCode) {
        IdleTimerThread.resetIdleTimer();
        int action = getGameAction(keyCode);
        int oldIndex = selectedIndex;
        int navigation = action != FIRE && action != UP && action != DOWN
                && action != LEFT && action != RIGHT ? 0 : 1;
        if (navigation != 0 && keyCode > 20) {
            navigation = 0;
            action = -1;
        }

        String tabName = getTabName(currentTab);
        if (!tabName.equals(getText(246)) && !tabName.equals(getText(245)) || list.size() <= 0 || navigation != 0) {
            needsRefresh = true;
            switch (action) {
                case UP: {
                    autoSelectOnline = false;
                    int rowCount = (getHeight() - (tabBarHeight + titleHeight))
                            / rowHeight;
                    if (list.size() == 0) {
                        if (tabScrollOffset[currentTab] == 0) {
                            return;
                        }
                        tabScrollOffset[currentTab]--;
                        tabCursorPos[currentTab] = tabScrollOffset[currentTab]
                                + rowCount - 1;
                    } else {
                        if (topIndex == selectedIndex && list.size() > rowCount) {
                            topIndex--;
                            if (topIndex < 0) {
                                topIndex = list.size() - rowCount;
                            }
                        }
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = list.size() - 1;
                        }
                    }
                    repaintRegion(0, tabBarHeight, getWidth(), getHeight()
                            - (tabBarHeight));
                    break;
                }
                case LEFT:
                    typeSearchActive = false;
                    typedPrefix = "";
                    currentTab--;
                    if (currentTab < 0) {
                        currentTab = tabs.length - 1;
                    }
                    if (getTabName(currentTab).equals(getText(247))) {
                        Main.getConnection().requestWatcherList(true);
                    }
                    reloadTab(currentTab);
                    refreshEntries();
                    requestRepaintIfShown();
                    needsRefresh = true;
                    break;
                case RIGHT:
                    typeSearchActive = false;
                    typedPrefix = "";
                    currentTab = (currentTab + 1) % tabs.length;
                    if (getTabName(currentTab).equals(getText(247))) {
                        Main.getConnection().requestWatcherList(true);
                    }
                    reloadTab(currentTab);
                    serviceRepaints();
                    requestRepaintIfShown();
                    needsRefresh = true;
                    break;
                case DOWN: {
                    autoSelectOnline = false;
                    int rowCount = (getHeight() - (tabBarHeight + titleHeight))
                            / rowHeight;

                    if (list.size() == 0) {
                        if (tabCursorPos[currentTab] + 2 > mtl[currentTab].getRowCount()) {
                            return;
                        }
                        tabScrollOffset[currentTab]++;
                        tabCursorPos[currentTab] = tabScrollOffset[currentTab]
                                + rowCount - 1;
                    } else {
                        if (topIndex + rowCount == selectedIndex + 1 || (topIndex > selectedIndex && topIndex + rowCount -
                                list.size() == selectedIndex + 1)) {
                            topIndex++;
                            if (topIndex == list.size()) {
                                topIndex = 0;
                            }
                        }
                        selectedIndex++;
                        if (selectedIndex == list.size()) {
                            selectedIndex = 0;
                            topIndex = 0;
                        }
                    }
                    repaintRegion(0, tabBarHeight, getWidth(), getHeight()
                            - (tabBarHeight));
                    break;
                }
                case FIRE:
                    if (selectedIndex >= 0 && selectedIndex < list.size()) {
                        openEntry((Element) list.elementAt(selectedIndex));
                    }
                    return;
                default:
                    break;
            }
            try {
                if (selectedIndex != oldIndex && selectedIndex > -1) {
                    onEntryFocused((Element) list.elementAt(selectedIndex));
                }
            } catch (Throwable t) {
            }
            return;
        }

        // multi-tap search by the start of the contact name
        typeSearchActive = true;
        long currentTime = System.currentTimeMillis();
        char lastCh = typedPrefix.length() > 0 ? typedPrefix.charAt(typedPrefix.length() - 1) : '\0';
        final int[] LOWER = new int[]{4487, 97, 100, 103, 106, 109, 112, 116, 119, 160};
        final int[] UPPER = new int[]{4487, 99, 102, 105, 108, 111, 115, 118, 122, 160};
        int[] DIGIT = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48};
        for (int i = 0; i < LOWER.length; ++i) {
            if (DIGIT[i] == keyCode) {
                if ((currentTime - time < 3000) && (lastKey == keyCode)) {
                    if (typedPrefix.length() > 0) {
                        typedPrefix = typedPrefix.substring(0, typedPrefix.length() - 1);
                    }
                    int j;
                    for (j = 0; j < LOWER.length; ++j) {
                        if (lastCh == DIGIT[i]) {
                            typedPrefix += (char) LOWER[i];
                            break;
                        }
                        if (lastCh == UPPER[i]) {
                            typedPrefix += (char) DIGIT[i];
                            break;
                        }
                    }
                    if (j == LOWER.length) {
                        typedPrefix += (char) (lastCh + 1);
                    }
                    continue;
                }
                typedPrefix += (char) LOWER[i];
            }
        }
        time = currentTime;
        lastKey = keyCode;
        int index = list.size() - 1;
        boolean matching = false;
        for (int i = 0; i < list.size(); ++i) {
            String name = ((Element) list.elementAt(i)).getDisplayName();
            String prefix = typedPrefix;
            int prefixLen = name.length() < prefix.length() ? name.length()
                    : prefix.length();
            if (prefixLen < 1) {
                break;
            }
            String normalizedPrefix = prefix.substring(0, prefixLen);
            if (name.substring(0, prefixLen).toLowerCase().compareTo(normalizedPrefix) >= 0) {
                matching = true;
                index = i;
                break;
            }
        }
        if (index < list.size() && matching) {
            selectedIndex = index;
            topIndex = index;
            requestRepaintIfShown();
        }
        refreshTabCommands(currentTab);
    }

    private void reloadTab(int index) {
        selectedIndex = -1;
        Vector vector = buildEntriesForTab(index);
        selectedIndex = vector.size() == 0 ? -1 : 0;
        topIndex = 0;
        list = vector;
        try {
            refreshTabCommands(index);
        } catch (Throwable t) {
        }
    }

    public void showPendingMessage(ChatMessage message) {
        String[] choices = message.getTargetNames();
        Displayable list;
        if (choices != null && choices.length > 0) {
            list = showChoiceScreen(584, message.body, message.getTargetNames(), 0);
        } else {
            list = showAlertScreen(584, message.body);
        }
        list.removeCommand(Main.getCommand(2));
        list.removeCommand(Main.getCommand(6));
        list.addCommand(Main.getCommand(7));
        if (!message.isPrivate) {
            list.addCommand(Main.getCommand(8));
        }
        pendingMessage = message;
        Main.finalScreen();
    }

    public synchronized void refreshTabCommands(int index) {
        needsRefresh = true;
        Vector oldList = lastTabCommands;
        if (ContactsCanvas.lastTabCommands != null) {
            ContactsCanvas.lastTabCommands = null;
        }
        ContactsCanvas.lastTabCommands = new Vector();
        // first pass only collects the commands, they are applied only if they changed
        updateTabCommands(index, false);
        boolean modified = false;
        if (!(oldList != null && oldList.size() == ContactsCanvas.lastTabCommands.size())) {
            modified = true;
        } else {
            for (int i = 0; i < oldList.size(); ++i) {
                if (!oldList.elementAt(i).equals(ContactsCanvas.lastTabCommands.elementAt(i))) {
                    modified = true;
                    break;
                }
            }
        }
        if (modified) {
            updateTabCommands(index, true);
        }
    }

    public synchronized void updateTabCommands(int index, boolean include) {
        removeAllTabCommands(include);
        String tab = getTabName(index);
        if (tab.equals(getText(244))) {
            addCommandSafe(include, Main.getCommand(80));
            if (selectedIndex > -1) {
                addCommandSafe(include, Main.getCommand(52));
            }
            addCommandSafe(include, Main.getCommand(43));
            if (!customContactMenu) {
                addCommandSafe(include, Main.getCommand(75));
            }
            addCommandSafe(include, Main.getCommand(79));
            if (list != null && customContactMenu) {
                addCommandSafe(include, Main.getCommand(44));
            }
            addCommandSafe(include, Main.getCommand(46));
            addCommandSafe(include, Main.getCommand(40));
            addCommandSafe(include, Main.getCommand(53));
            addCommandSafe(include, Main.getCommand(47));
            addCommandSafe(include, Main.getCommand(56));
        } else if (!tab.equals(getText(245))
                && !tab.equals(getText(246))) {
            if (tab.equals(getText(248))) {
                addCommandSafe(include, Main.getCommand(80));
                if (selectedIndex > -1) {
                    addCommandSafe(include, Main.getCommand(43));
                }
                if (selectedIndex > -1) {
                    if (((Room) list.elementAt(selectedIndex)).isModerator()) {
                        addCommandSafe(include, Main.getCommand(57));
                    }
                    if (((Room) list.elementAt(selectedIndex)).isOpen()) {
                        addCommandSafe(include, Main.getCommand(58));
                    }
                }
                addCommandSafe(include, Main.getCommand(59));
                addCommandSafe(include, Main.getCommand(75));
                addCommandSafe(include, Main.getCommand(46));
                addCommandSafe(include, Main.getCommand(40));
                addCommandSafe(include, Main.getCommand(47));
                addCommandSafe(include, Main.getCommand(56));
            } else if (tab.equals(getText(247))) {
                addCommandSafe(include, Main.getCommand(6));
                addCommandSafe(include, Main.getCommand(11));
                addCommandSafe(include, Main.getCommand(40));
                addCommandSafe(include, Main.getCommand(53));
                addCommandSafe(include, Main.getCommand(47));
                addCommandSafe(include, Main.getCommand(56));
            }
        } else {
            if (typeSearchActive) {
                if (typedPrefix.length() > 0) {
                    removeCommandSafe(include, Main.getCommand(80));
                    addCommandSafe(include, Main.getCommand(68));
                } else {
                    addCommandSafe(include, Main.getCommand(80));
                    removeCommandSafe(include, Main.getCommand(68));
                }
            } else {
                addCommandSafe(include, Main.getCommand(80));
            }
            Person entity = null;
            if (list.size() > 0 && selectedIndex > -1) {
                entity = (Person) list.elementAt(selectedIndex);
                addCommandSafe(include, Main.getCommand(51));
            }
            addCommandSafe(include, Main.getCommand(75));
            if (entity != null) {
                if (entity.isVisible()) {
                    addCommandSafe(include, Main.getCommand(21));
                }
                addCommandSafe(include, Main.getCommand(31));
            }
            if (list != null && list.size() > 0 && !customContactMenu) {
                addCommandSafe(include, Main.getCommand(44));
            }
            addCommandSafe(include, Main.getCommand(79));
            addCommandSafe(include, Main.getCommand(46));
            addCommandSafe(include, Main.getCommand(40));
            if (entity != null) {
                addCommandSafe(include, Main.getCommand(74));
            }
            if (!customContactMenu) {
                addCommandSafe(include, Main.getCommand(53));
            }
            if (!customContactMenu) {
                addCommandSafe(include, Main.getCommand(47));
            }
            addCommandSafe(include, Main.getCommand(56));
        }
    }

    public void addCommandSafe(boolean add, Command t) {
        for (int i = 0; i < 3; ++i) {
            try {
                if (add) {
                    addCommand(t);
                } else {
                    lastTabCommands.addElement(t);
                }
                break;
            } catch (Exception e) {
            }
        }
    }

    public void removeAllTabCommands(boolean remove) {
        removeCommandSafe(remove, Main.getCommand(11));
        removeCommandSafe(remove, Main.getCommand(74));
        removeCommandSafe(remove, Main.getCommand(75));
        removeCommandSafe(remove, Main.getCommand(52));
        removeCommandSafe(remove, Main.getCommand(21));
        removeCommandSafe(remove, Main.getCommand(51));
        removeCommandSafe(remove, Main.getCommand(43));
        removeCommandSafe(remove, Main.getCommand(79));
        removeCommandSafe(remove, Main.getCommand(44));
        removeCommandSafe(remove, Main.getCommand(46));
        removeCommandSafe(remove, Main.getCommand(53));
        removeCommandSafe(remove, Main.getCommand(47));
        removeCommandSafe(remove, Main.getCommand(21));
        removeCommandSafe(remove, Main.getCommand(40));
        removeCommandSafe(remove, Main.getCommand(18));
        removeCommandSafe(remove, Main.getCommand(68));
        removeCommandSafe(remove, Main.getCommand(55));
        removeCommandSafe(remove, Main.getCommand(17));
        removeCommandSafe(remove, Main.getCommand(30));
        removeCommandSafe(remove, Main.getCommand(56));
        removeCommandSafe(remove, Main.getCommand(29));
        removeCommandSafe(remove, Main.getCommand(57));
        removeCommandSafe(remove, Main.getCommand(58));
        removeCommandSafe(remove, Main.getCommand(59));
        removeCommandSafe(remove, Main.getCommand(33));
        removeCommandSafe(remove, Main.getCommand(31));
        removeCommandSafe(remove, Main.getCommand(56));
    }

    private void removeCommandSafe(boolean remove, Command command) {
        for (int i = 0; i < 3; ++i) {
            try {
                if (remove) {
                    removeCommand(command);
                }
                break;
            } catch (Exception e) {
            }
        }
    }

    public void refreshEntries() {

        Element sentry = selectedIndex > -1 && list.size() > 0 && selectedIndex < list.size() ? ((Element) list
                .elementAt(selectedIndex))
                : null;
        Vector vc = buildEntriesForTab(currentTab);
        if (list.size() == 0 && vc.size() > 0 || list.size() > 0 && vc
                .size() == 0) {
            needsRefresh = true;
        }
        int index = vc.indexOf(sentry);
        if (index != -1) {
            // keep the selected entry at the same row on screen
            int currentOffset = this.selectedIndex - this.topIndex;
            if (currentOffset < 0) {
                currentOffset = list.size() - this.topIndex + this.selectedIndex;
            }
            int rowCount2 = (getHeight() - (tabBarHeight + titleHeight))
                    / rowHeight;
            int a2 = list.size() > rowCount2 ? index - currentOffset : 0;
            if (a2 < 0) {
                a2 = vc.size() - currentOffset + index;
            }
            this.topIndex = a2 >= 0 && a2 < vc.size()
                    ? a2 : 0;
            selectedIndex = index;
        } else {
            topIndex = 0;
            selectedIndex = vc.size() > 0 ? 0 : -1;
        }

        list = vc;
        if ((indexOfTab(245) == currentTab || indexOfTab(246) == currentTab) && autoSelectOnline) {
            for (int i1 = 0; i1 < list.size(); ++i1) {
                if (!((Person) list.elementAt(i1)).getField("3").equals("2")) {
                    selectedIndex = i1;
                    topIndex = i1;
                    break;
                }
            }
        }
        refreshTabCommands(currentTab);
        requestRepaintIfShown();
    }

    public void openEntry(Element e) {
        commandAction(List.SELECT_COMMAND, instance);
    }

    public void onEntryFocused(Element e) {
        if (needsRefresh) {
            refreshTabCommands(currentTab);
        }
    }

    public Vector buildEntriesForTab(int index) {

        String tab = getTabName(index);
        if (tab.equals(getText(244))) {
            Vector lst = Main.dm.getSortedContacts();
            boolean statusFlag = Main.dm.sysMsgCount() > 0;
            if (Main.dm.statusInfo == null) {
                Main.dm.statusInfo = new Room(getText(425), getFormattedText(425, "" + Main.dm.sysMsgCount()));
            }
            if (statusFlag) {
                lst.insertElementAt(Main.dm.statusInfo, 0);
            }
            return lst;
        }
        if (tab.equals(getText(245))) {
            return identity(ContactManager.sortVector(Main.dm.filterByFlag(getAllContacts(), false)));
        }
        if (tab.equals(getText(246))) {
            Vector lst = getAllContacts();
            Vector result = ContactManager.sortVector(Main.dm.filterByFlag(lst, false));
            if (Main.config[14].equals("1")) {
                Main.dm.addAllUnique(result, ContactManager.sortVector(Main.dm.filterByFlag(lst, true)));
            }
            return identity(result);
        }
        if (tab.equals(getText(248))) {
            return ContactManager.sortVector(getContactsExceptSelf());
        }
        if (tab.equals(getText(247))) {
            Vector groups = new Vector();
            groups.addElement(new Room(getText(424), getText(424)));
            groups.addElement(new Room(getText(129), getText(129)));
            groups.addElement(new Room(getText(439), getText(439)));
            groups.addElement(new Room(getText(449), getText(449)));
            groups.addElement(new Room(getText(477), getText(477)));
            groups.addElement(new Room(getText(448), getText(448)));
            return groups;
        }
        return new Vector();
    }

    public Element getEntryAt(int index) {
        if (list != null && index >= 0 && index < list.size()) {
            return (Element) list.elementAt(index);
        }
        return null;
    }

    public Element getCurrentEntity() {
        return selectedEntity = getEntryAt(selectedIndex);
    }

    private final static Vector identity(Vector v) {
        return v;
    }

    private void selectEntity(Element e) {
        if (selectedEntity != null && selectedEntity != e) {
            return;
        }
        int index = list.indexOf(e);
        if (index < 0 || index >= list.size()) {
            index = list.indexOf(selectedEntity);
        }
        if (index >= 0 && index < list.size()) {
            selectedIndex = index;
            requestRepaintIfShown();
        }
    }

    public Image getBubbleImage(Element c) {
        if (c instanceof Person) {
            Person person = (Person) c;
            if (person.getChildCount() > 0) {
                return getCachedImage("bubble");
            } else if (person.getMessageCount() > 0) {
                return getCachedImage("non_bubble");
            }
            return null;
        }
        return null;
    }

    public Image getBlockedImage(Element c) {
        return c instanceof Person && !((Person) c).isNotBlocked() ? getCachedImage("blocked")
                : null;
    }

    public Image getEntryIcon(Element c) {
        if (c instanceof Person) {
            Person contact = (Person) c;
            if (contact.getChildCount() > 0) {
                return getCachedImage(contact.getDescriber("3").getLowerName().equals("2") ? "envelope_offline" : "envelope");
            }
            if (!contact.isNotBlocked()) {
                return getCachedImage("blocked_friend");
            }
            String imageSuffix = "";
            String status = contact.hasValue("3", "6") ? "na" : (contact.hasValue("3", "4")
                    ? "busy"
                    : (contact.hasValue("3", "1")
                    ? "online"
                    : "offline"));
            Image im = getCachedImage(status + imageSuffix);
            if (im == null) {
                im = getCachedImage("na" + imageSuffix);
            }
            return im;
        }
        if (c == Main.dm.statusInfo) {
            return getCachedImage(getText(425));
        }
        if (c instanceof Room) {
            return ((Room) c).getName() == null ? getCachedImage(getText(426)) : getCachedImage("GROUP_IMAGE");
        }
        if (c instanceof ChatRoom) {
            return ((ChatRoom) c).getChildCount() > 0 ? getCachedImage(getText(348)) : getCachedImage("non_conversations");
        }
        return null;
    }

    public String getTitle() {
        return super.getTitle();
    }

    public void showCurrent() {
        Display.getDisplay(Main.main).setCurrent(this);
    }

    public void setTitle(String title) {
        this.title = title;
        try {
            super.setTitle(title);
            int t_title = 0;
            try {
                t_title = Integer.parseInt(Main.main.getAppProperty("SetTitleWithForm"));
            } catch (Throwable t) {
            }
            if (t_title == 1 && !title.equals(getTitle())) {
                // show a form with the title briefly, then come back to this canvas
                Form tmp = new Form(title);
                Display.getDisplay(Main.main).setCurrent(tmp);
                new Thread() {
                    public void run() {
                        try {
                            sleep(1L);
                        } catch (Throwable t) {
                        }
                        showCurrent();
                    }
                }.start();
            }
        } catch (Throwable t) {
        }
    }

    public void updateTitleWithCount() {
        Person self = Main.dm.getSelf();
        Room status = self.getDescriber("3");
        String title = self.getDisplayName();
        if (title.equals("null")) {
            title = Person.getPrefix(self.getLowerName());
        }
        title = title + " (" + status.getDisplayName();
        String kind = self.getKind();
        if (kind != null && kind.length() > 0) {
            title += "," + kind;
        }
        int t_title = 0;
        try {
            t_title = Integer.parseInt(Main.main.getAppProperty("AddSpaceInUpdateTitle"));
        } catch (Throwable t) {
        }
        if (t_title == 1) {
            titleSpacer = titleSpacer.length() > 0 ? "" : " ";
        }
        instance.setTitle(title + titleSuffix + titleSpacer);
    }

    public String getEntryLabel(Element e) {
        String entityLabel = e.getDisplayName();
        if (e == Main.dm.statusInfo) {
            return " " + getFormattedText(425, "" + Main.dm.sysMsgCount());
        }
        if (e instanceof Room) {
            Room room = (Room) e;
            if (room.getName() != null) {
                Vector members = room.findMembers(getAllContacts());
                if (members.size() > 0) {
                    Vector online = Main.dm.filterByFlag(members, false);
                    if (room.getName().equals("3")) {
                        entityLabel += "(" + members.size() + ")";
                    } else {
                        entityLabel += "(" + online.size() + "/" + members.size()
                                + ")";
                    }
                }
            }
        } else if (e instanceof Person) {
            Person person = (Person) e;
            if (getTabName(currentTab).equals(getText(244))) {
                if (person.getChildren().size() > 0) {
                    entityLabel += " " + getText(480);
                } else if (person.getPrimaryDescriber().getLowerName().equals("98")) {
                    entityLabel += " (" + person.getTypeName() + ")";
                }
            } else {
                String kind = person.getKind();
                if (!Main.dm.isBlocked(person.getLowerName()) && person.getDescriber("3").hasFlag(512) && kind != null && kind.length() > 0) {
                    entityLabel += " (" + kind + ")";
                }
            }
        } else if (e instanceof ChatRoom) {
            Vector members = ((ChatRoom) e).getMembers();
            if (((ChatRoom) e).getSelf() != null && ((ChatRoom) e).isPrivate()) {

                members.addElement(((ChatRoom) e).getSelf());

                Vector sorted = ContactManager.sortVector(members);
                if (sorted.size() > 0) {
                    StringBuffer buf = new StringBuffer();
                    for (int d = 0; d < sorted.size(); d++) {
                        buf.append(((Element) sorted.elementAt(d)).getDisplayName() + ",");
                    }
                    entityLabel = buf.toString().substring(0, buf.length() - 1);
                } else {
                    entityLabel = e.getDisplayName();
                }
            } else {
                entityLabel = e.getDisplayName();
            }
        }
        return entityLabel;
    }

    public void removeEntry(Element entity) {
        if (list == null) {
            return;
        }
        if (ChatForm.instance.target == entity) {
            ChatForm.instance.restoreTitle();
        }
        selectEntity(entity);
    }

    public Vector getContactsExceptSelf() {
        Vector a = Main.dm.getDescribers();
        a.removeElement(Main.dm.getOwnDescriber("2"));
        return a;
    }

    public static final Vector getAllContacts() {
        return Main.dm.filterContacts(Main.dm.getFriends(), "0", "2", false);
    }

    public synchronized void refreshAndUpdate(Element e) {
        if (Main.getConnection().isLoggedIn() && Main.ready) {
            try {
                updateTitleWithCount();
                commandBusy = true;
                refreshEntries();
                commandBusy = false;
            } catch (Throwable t) {
                commandBusy = false;
                t.printStackTrace();
            }
            return;
        }
    }

    public static void refreshOnVisible(boolean force) {
        if (Main.inFirstLogin && !force) {
            return;
        }
        if (ContactsCanvas.rosterMode) {
            if (RosterScreen.clientList != null) {
                try {
                    int count = Main.dm.filterByFlag(getAllContacts(), false).size();
                    RosterScreen.clientList.set(1,
                            getFormattedText(457, "" + count),
                            getCachedImage(getText(457)));
                    count = Main.dm.getSortedContacts().size() + Main.dm.sysMsgCount();
                    RosterScreen.clientList.set(0,
                            getFormattedText(456, "" + count),
                            getCachedImage(getText(456)));
                } catch (Throwable t) {
                }
                Main.nextScreen(RosterScreen.clientList);
                Main.finalScreen();
                return;
            }
            RosterScreen.startScreen(Main.CLIENT_NAME);
            int onlineCount = Main.dm.getSortedContacts().size() + Main.dm.sysMsgCount();
            countLabel = "" + onlineCount + "/";
            RosterScreen.addItemWithKey(456, "" + onlineCount);
            int onlineContacts = Main.dm.filterByFlag(getAllContacts(), false).size();
            countLabel += "" + onlineContacts + "/";
            RosterScreen.addItemWithKey(457, "" + onlineContacts);
            int all = getAllContacts().size();
            countLabel += "" + all;
            RosterScreen.addItemWithKey(458, "" + all);
            RosterScreen.addItem(459);
            RosterScreen.addItem(460);
            RosterScreen.addItem(426);
            RosterScreen.addItem(445);
            RosterScreen.endItems();
        } else if (Main.getConnection() != null && Main.getConnection().isLoggedIn()) {
            Main.homeScreen();
        } else {
            Main.loginScreen(getText(470));
        }
    }

    public static List buildSelectList(int msg, String[] comps,
            Command cmd, boolean[] check) {
        return buildList(getText(msg), comps, List.MULTIPLE, cmd, check, null);
    }

    public static List buildList(String title, String[] comps, int type,
            Command cmd, Object check, Image otherIcon) {
        if (comps.length <= 0) {
            return null;
        }
        Image[] icons = new Image[comps.length];
        int noIconCt = 0;
        for (int i = 0; i < comps.length; ++i) {
            Image img = null;
            if (type == List.IMPLICIT) {
                img = getCachedImage(comps[i]);
                if (img == null) {
                    img = otherIcon;
                    if (img == null) {
                        ++noIconCt;
                        img = (Image) imageCache.get("none");
                    }
                }
            }
            icons[i] = img;
        }
        if (noIconCt == comps.length) {
            for (int i = 0; i < icons.length; ++i) {
                icons[i] = null;
            }
        }
        List lst = new List(title, type, comps, icons);
        if (cmd != null) {
            lst.addCommand(cmd);
        }
        switch (type) {
            case List.EXCLUSIVE:
                if (cmd == null) {
                    lst.addCommand(Main.getCommand(2));
                }
                lst.addCommand(Main.getCommand(6));
                break;
            case List.MULTIPLE:
                if (cmd == null) {
                    lst.addCommand(Main.getCommand(2));
                }
                lst.addCommand(Main.getCommand(6));
                break;
            case List.IMPLICIT:
                if (Main.ready) {
                    lst.addCommand(Main.getCommand(6));
                }
                break;
            default:
                break;
        }
        lst.setCommandListener(Main.getFriendsList());

        switch (type) {
            case List.EXCLUSIVE:
            case List.IMPLICIT: {
                int selectedIndex = ((Integer) check).intValue();
                if (selectedIndex < 0 || selectedIndex >= comps.length) {
                    selectedIndex = 0;
                }
                lst.setSelectedIndex(selectedIndex, true);
                break;
            }
            case List.MULTIPLE:
                if (check != null) {
                    for (int i = 0; i < ((boolean[]) check).length; ++i) {
                    }
                    lst.setSelectedFlags((boolean[]) check);
                }
                break;
            default:
                break;
        }
        Main.nextScreen(lst);
        return lst;
    }

    public static Displayable showChoiceScreen(int msg, String target,
            String[] ch, int chosen) {
        return showChoiceScreen(msg, target, ch, chosen, List.EXCLUSIVE,
                null);
    }

    public static Displayable showChoiceScreen(int msg, String target,
            String[] ch, int chosen, int mode, Image[] str) {
        return buildChoiceForm(getText(msg), target, ch, chosen, mode, str);
    }

    public static void showInfoForm(String title, String msg) {
        Form f = new Form(title);
        f.addCommand(Main.getCommand(37));
        f.addCommand(Main.getCommand(1));
        f.setCommandListener(Main.getFriendsList());
        StringItem si = new StringItem(null, msg);
        si.setFont(font);
        f.append(si);
        f.setItemStateListener(Main.getFriendsList());
        Main.nextScreen(f);
    }

    public static Form buildTextForm(String screen, String label,
            String text, CommandListener listener, Command cmd) {
        WrappedForm form = new WrappedForm(screen);
        int constraints = 0;
        if (screen.equals(getText(99))) {
            constraints = TextField.PHONENUMBER;
        }
        textField = new TextField(label != null && label.length() > 0 ? label : "",
                text, 100, constraints);

        form.append(textField);
        form.setItem(textField);

        form.addCommand(Main.getCommand(8));
        form.addCommand(cmd);
        form.setCommandListener(listener);
        form.setItemStateListener(Main.getFriendsList());
        Main.nextScreen(form);
        return form;

    }

    public static Displayable showAlertScreen(int screen, String target) {
        return showImageForm(screen, target, null,
                Main.getCommand(7));
    }

    public static Displayable showImageForm(int screen, String target,
            Image img, Command cmd) {
        return buildForm(screen, target, img,
                cmd == null ? null
                : new Command[]{cmd});
    }

    public static Displayable showCommandsScreen(int screen, String target,
            Image img, Command[] str) {
        Displayable form = new TextScreen(screen, target, img, str);
        form.setCommandListener(Main.getFriendsList());
        Main.nextScreen(form);
        return form;
    }

    public static Form buildForm(int screen, String target, Image img,
            Command[] str) {
        Form form = new Form(getText(screen));
        if (img != null) {
            int a = target.indexOf(IMAGE_TAG);
            if (a > 0) {
                form.append(target.substring(0, a));
            }
            form.append(new ImageItem(null, img, 16899, null, 0));
            if (a != -1) {
                target = target.substring(a + IMAGE_TAG.length());
            }
        }
        appendTextWithImages(form, target);
        if (str != null) {
            for (int s = 0; s < str.length; ++s) {
                if (str[s] != null) {
                    form.addCommand(str[s]);
                }
            }
        }
        form.setCommandListener(Main.getFriendsList());
        form.setItemStateListener(Main.getFriendsList());
        Main.nextScreen(form);
        return form;
    }

    /*
     * Splits the text on '#' markers: "#name#" becomes an image item, "#$name#"
     * an image item on a new line, the rest becomes string items.
     */
    private final static void appendTextWithImages(Form form, String target) {
        String c;
        Vector vc = new Vector();

        int cind, cind2;
        cind2 = 0;
        while ((cind = target.indexOf("#", cind2)) != -1) {
            if (cind2 < cind) {
                vc.addElement(target.substring(cind2, cind));
            }
            cind2 = cind;
            if ((cind = target.indexOf("#", cind2 + 1)) != -1) {
                vc.addElement(target.substring(cind2, cind));
                cind2 = cind + 1;
            } else {
                vc.addElement("#");
                cind2++;
            }
            if (cind2 >= target.length()) {
                break;
            }
        }
        if (cind2 < target.length()) {
            vc.addElement(target.substring(cind2));
        }

        if (Main.main.getMidletProperty("FixMsgLayout") != null) {
            fixMsgLayout = !Main.main.getMidletProperty("FixMsgLayout").trim().equals("0");
        }
        for (int v = 0; v < vc.size(); ++v) {
            c = (String) vc.elementAt(v);
            if (c.startsWith("#")) {
                if (c.startsWith("#$")) {
                    form.append(new ImageItem(null,
                            getCachedImage(c.substring(2)), 257,
                            null));
                } else {
                    form.append(new ImageItem(null, getCachedImage(c
                            .substring(1)), 1, null));
                }
            } else {
                if (!fixMsgLayout) {
                    form.append(new StringItem(null, ""));
                }
                if (!c.endsWith(" ")) {
                    c += "  ";
                }
                form.append(new StringItem(null, c));
            }
        }
    }

    public static Form buildChoiceForm(String screen, String target,
            String[] ch, int selected, int mode, Image[] img) {

        if (screen.equals(getText(77))
                && cachedConfirmForm != null) {
            ((ChoiceGroup) cachedConfirmForm.get(0))
                    .setSelectedIndex(selected >= 0 ? selected : 0,
                            true);
            Main.nextScreen(cachedConfirmForm);
            return cachedConfirmForm;
        }
        if (screen.equals(getText(42))
                && cachedChoiceForm != null) {
            ChoiceGroup group = (ChoiceGroup) cachedChoiceForm.get(0);
            for (int a = 0; a < ch.length; ++a) {
                try {
                    group.set(a, ch[a], null);
                } catch (Exception e) {
                }
            }
            ((ChoiceGroup) cachedChoiceForm.get(0)).setSelectedIndex(selected >= 0 ? selected : 0, true);
            Main.nextScreen(cachedChoiceForm);
            return cachedChoiceForm;
        }
        if (screen.equals(getText(110))
                && cachedEditForm != null) {
            ((StringItem) cachedEditForm.get(0)).setText(target);
            ((ChoiceGroup) cachedEditForm.get(1)).setSelectedIndex(selected >= 0 ? selected : 0, true);
            Main.nextScreen(cachedEditForm);
            return cachedEditForm;
        }
        Form form = new Form(screen);
        form.addCommand(Main.getCommand(2));
        form.addCommand(Main.getCommand(6));
        form.setCommandListener(Main.getFriendsList());
        if (target == null) {
            target = "";
        }
        if (!target.equals("")) {
            form.append(target);
        }
        ChoiceGroup list = new ChoiceGroup(null, mode);
        Image any = null;
        for (int i = 0; i < ch.length; ++i) {
            list.append(ch[i], img == null ? any : img[i]);
        }
        list.setSelectedIndex(selected >= 0 ? selected : 0, true);
        form.append(list);
        form.setItemStateListener(Main.getFriendsList());
        if (screen.equals(getText(77))) {
            cachedConfirmForm = form;
        }
        if (screen.equals(getText(42))) {
            cachedChoiceForm = form;
        }
        if (screen.equals(getText(110))) {
            cachedEditForm = form;
        }
        Main.nextScreen(form);
        return form;
    }

    public int getSelectedIndex(Displayable d) {
        Form f = (Form) d;
        for (int i = 0; i < f.size(); ++i) {
            Item itm = f.get(i);
            if (itm instanceof ChoiceGroup) {
                return ((ChoiceGroup) itm).getSelectedIndex();
            }
        }
        return -1;
    }

    public Vector getContactsMaybeSorted(boolean filter) {
        Vector v = getAllContacts();
        return filter ? ContactManager.sortVector(v) : v;
    }

    public Vector getSelectedContacts(List c) {
        Vector selectedVector = new Vector();
        boolean[] selected = new boolean[c.size()];
        c.getSelectedFlags(selected);
        for (int d = 0; d < selected.length; ++d) {
            if (selected[d]) {
                selectedVector.addElement(selectableContacts.elementAt(d));
            }
        }
        return selectedVector;
    }

    private int indexOfTab(int tabText) {
        String realName = getText(tabText);
        for (int a = 0; a < tabs.length; ++a) {
            if (tabs[a].equals(realName)) {
                return a;
            }
        }
        return 0;
    }

    public void showLoginError() {
        String s = WvSessionManager.loginError;
        if (s != null && s.length() > 0) {
            if (s.equals("403")) {
                s = getText(305);
            }
        } else {
            s = getText(91);
        }
        Main.loginScreen(s);
    }

    public void setFriendsToInvite(Vector v) {
        Main.friendsToInvite = v;
        if (getAllContacts().size() == 0) {
            showAlertScreen(119, getFormattedText(343, getText(25)));
            return;
        }
        this.inviteMode = 1;
        Main.pleaseWait(getText(43));
        Main.getConnection().createRoom(Main.dm.getSelf().getDisplayName());
    }

    public void commandAction(Command c, Item s) {
        IdleTimerThread.resetIdleTimer();
        commandAction(c, Main.getCurrentScreen());
    }

    public void showRenameForm(Person entity) {
        if (Main.main.getMidletProperty("extraSpaceInStringItem") != null) {
            extraSpaceInStringItem = !Main.main.getMidletProperty("extraSpaceInStringItem").trim().equals("0");
        }

        Form f = buildTextForm(getText(29),
                getText(150),
                entity.getDisplayName(), this,
                Main.getCommand(15));
        String altID = null;
        boolean showID = Main.main.getMidletProperty("ShowUserID") != null
                && Main.main.getMidletProperty("ShowUserID").equals("1");

        if (showID) {
            StringItem si = new StringItem(getText(altID != null ? 525 : 465) + (extraSpaceInStringItem ? " " : ""),
                    altID != null ? altID : entity.getTypeName());
            si.setLayout(16640);
            f.append(si);
        }
    }

    public void showAddContactForm() {
        addContactForm = buildTextForm(getText(105),
                getText(465),
                "", this,
                Main.getCommand(4));
        addContactForm.insert(0, new StringItem(null, getText(462) + '\n'));
        StringItem t = new StringItem(null, getText(285));
        if (Main.showDomainOnAdd) {
            addContactForm.append(t);
        }
        domainField = new TextField(null, ContactsCanvas.defaultDomain, 150, 0);
        if (Main.showDomainOnAdd) {
            addContactForm.append(domainField);
        }
        ContactsCanvas.nameField = new TextField(getText(150), "", 100, 0);
        addContactForm.append(nameField);
        addContactForm.append("\n" + getText(464));
        domainField.setMaxSize(ContactManager.statusMaxLength);
        textField.setMaxSize(ContactManager.maxUserIdLength);
    }

    private void showExitScreen() {
        Runnable exitThread = new Runnable() {
            public void run() {
                ManagedThread.sleep(200L);
                Display.getDisplay(Main.main).setCurrent(null);
            }
        };
        new Thread(exitThread).start();
    }

    public void commandAction(Command c, Displayable s) {
        if (!commandBusy && !Main.isCommand(c, 0) || Main.isCommand(c, 9)) {
            commandBusy = true;
            try {
                String screen = ((s instanceof Screen) ? (((Screen) s).getTitle()) : "");

                if (s instanceof TextScreen) {
                    screen = s.getTitle();
                }
                if (!screen.equals(Main.getText(586))) {
                    IdleTimerThread.resetIdleTimer();
                }
                if (screen.length() == 0) {
                    screen = title;
                }
                if (screen.equals(getText(100))) {
                    commandBusy = false;
                    Main.loginScreen(getText(470));
                    return;
                }
                if (Main.isCommand(c, 68)) {
                    if (typedPrefix.length() > 0) {
                        typedPrefix = typedPrefix.substring(0, typedPrefix.length() - 1);
                    }
                    if (typedPrefix.length() == 0) {
                        refreshTabCommands(currentTab);
                    }
                    requestRepaintIfShown();
                    commandBusy = false;
                    return;
                }
                if (Main.isCommand(c, 50)) {
                    showSafetyTips(false);
                    Main.finalScreen();
                    commandBusy = false;
                    return;
                }
                if ((c.getCommandType() == Command.BACK || Main.isCommand(c, 80) || Main.isCommand(c, 8))
                        && !Main.isCommand(c, 24) && !screen.startsWith(getText(42)) && !screen.startsWith(getText(77))) {
                    if (!screen.equals(getText(293)) && !screen.equals(getText(292)) && !screen.equals(getText(112))) {
                        if (screen.equals(getText(550)) && c.getCommandType() == Command.BACK) {
                            Main.backScreen();
                            return;
                        }
                        if (screen.equals(getText(569))) {
                            if (Main.wakedUpBySMS) {
                                Main.main.notifyDestroyed();
                                commandBusy = false;
                                return;
                            }
                            Main.backScreen();
                            Main.finalScreen();
                            showExitScreen();
                            commandBusy = false;
                            return;
                        }
                        if (typeSearchActive) {
                            typeSearchActive = false;
                            typedPrefix = "";
                            requestRepaintIfShown();
                            commandBusy = false;
                            return;
                        }
                        if (screen.startsWith(Main.CLIENT_NAME) || s instanceof ContactsCanvas) {
                            if (Main.isBackgroundModeEnabled || Main.isMultiTaskingEnabled) {
                                showInfoForm(getText(560), getText(561));
                                commandBusy = false;
                                return;
                            }
                            exitApp();
                        }
                        if (screen.endsWith(getText(174))) {
                            System.out.println("firstLogin2");
                            Main.afterFirstLogin = true;
                            if (Main.config[7] != null && Main.config[7].length() != 0) {
                                Main.inFirstLogin = true;
                                Main.homeScreen();
                                return;
                            }
                            Main.finalScreen();
                            Main.getConnection().updateProfile(WvSessionManager.loginUserId, null);
                            Main.homeScreen();
                            return;
                        }
                        if (screen.endsWith(getText(522))) {
                            Main.backScreen();
                            return;
                        }
                        if (s instanceof ContactsCanvas) {
                            if (ContactsCanvas.rosterMode) {
                                refreshOnVisible(false);
                                return;
                            }
                            if (Main.isBackgroundModeEnabled) {
                                showInfoForm(getText(560), getText(561));
                                commandBusy = false;
                                return;
                            }
                            if (Main.isMultiTaskingEnabled) {
                                showExitScreen();
                                commandBusy = false;
                                return;
                            }
                            exitApp();
                            return;
                        }
                        Main.homeScreen();
                        return;
                    }
                    Main.backScreen();
                    return;
                }
                if (screen.equals(getText(77))) {
                    int index = getSelectedIndex(s);
                    Main.config[17] = "" + index;
                    FriendsScreen.saveSettingsAsync();
                    Main.backScreen();
                    return;
                }
                if (screen.equals(getText(42))) {
                    if (Main.isCommand(c, 6)) {
                        Main.backScreen();
                        return;
                    }
                    templateIndex = getSelectedIndex(s);
                    String template = templates[templateIndex];
                    if (template.equals(getText(279))) {
                        template = "";
                    }
                    if (Main.isCommand(c, 71)) {
                        buildTextForm(getText(550), getText(551), template, this, Main.getCommand(7));
                        return;
                    }
                    ChatForm.instance.appendToInput(template);
                    ChatForm.inputChanged = true;
                    Main.backScreen();
                    return;
                }
                if (Main.isCommand(c, 40)) {
                    getCurrentEntity();
                    RosterScreen.startScreen(getText(225));
                    RosterScreen.addItem(524);
                    RosterScreen.addItem(421);
                    RosterScreen.addItem(310);
                    RosterScreen.addItem(445);
                    RosterScreen.endItems();
                    return;
                }
                if (Main.isCommand(c, 79)) {
                    if (Main.dm.getInvitations().size() > 0) {
                        RosterScreen.startScreen(getText(79));
                        RosterScreen.addItem(313);
                        RosterScreen.addItem(314);
                        RosterScreen.endItems();
                        return;
                    }
                    showRoomSearchForm();
                    return;
                }
                if (Main.isCommand(c, 44)) {
                    if (Main.main.getMidletProperty("AllowMultipleMessageToOfflineContacts") != null
                            && Main.main.getMidletProperty("AllowMultipleMessageToOfflineContacts").equals("1")) {
                        selectableContacts = getContactsMaybeSorted(true);
                    } else {
                        selectableContacts = identity(ContactManager.sortVector(Main.dm.filterByFlag(getAllContacts(), false)));
                    }
                    if (selectableContacts.size() > 0) {
                        buildSelectList(120, Main.dm.getDisplayNames(selectableContacts), Main.getCommand(5), null);
                        return;
                    }
                    Main.homeScreen();
                    return;
                }
                if (Main.isCommand(c, 46)) {
                    FriendsScreen.open(getText(448));
                    return;
                }
                if (Main.isCommand(c, 75)) {
                    FriendsScreen.open(getText(424));
                    return;
                }
                if (Main.isCommand(c, 47)) {
                    Image img = getCachedImage("logo");
                    String abname = Main.main.getMidletProperty("AboutNaming");
                    String abmsg;
                    if (abname != null && abname.length() != 0) {
                        abmsg = getFormattedText2(531, Main.CLIENT_NAME + " ", Main.VERSION + " (" + abname + ").") + " Copyright 2003-2006 Examplesoft Inc.";
                    } else {
                        abmsg = getFormattedText2(531, Main.CLIENT_NAME + " ", Main.VERSION) + " Copyright 2003-2006 Examplesoft.";
                    }
                    showImageForm(427, " " + abmsg, img, Main.getCommand(7));
                    return;
                }
                if (Main.isCommand(c, 48)) {
                    Main.getConnection().requestPresence(Main.dm.getNames(Main.dm.getDescribers()));
                    commandBusy = false;
                    return;
                }
                if (Main.isCommand(c, 9) || Main.isCommand(c, 56)) {
                    exitApp();
                    return;
                }
                if (c != List.SELECT_COMMAND && !Main.isCommand(c, 12) && !Main.isCommand(c, 11)
                        && !Main.isCommand(c, 78) && !Main.isCommand(c, 7) && !Main.isCommand(c, 2)
                        && !Main.isCommand(c, 3) && !Main.isCommand(c, 1) && !Main.isCommand(c, 4)
                        && !Main.isCommand(c, 16) && !Main.isCommand(c, 52) && !Main.isCommand(c, 51)
                        && !Main.isCommand(c, 43) && !Main.isCommand(c, 55) && !Main.isCommand(c, 26)
                        && !Main.isCommand(c, 17) && !Main.isCommand(c, 53) && !Main.isCommand(c, 30)
                        && !Main.isCommand(c, 29) && !Main.isCommand(c, 33) && !Main.isCommand(c, 74)
                        && !Main.isCommand(c, 19) && !Main.isCommand(c, 20) && !Main.isCommand(c, 18)
                        && !Main.isCommand(c, 25) && !Main.isCommand(c, 21) && !Main.isCommand(c, 69)
                        && !Main.isCommand(c, 49) && !Main.isCommand(c, 73) && !Main.isCommand(c, 57)
                        && !Main.isCommand(c, 58) && !Main.isCommand(c, 59) && !Main.isCommand(c, 23)
                        && !Main.isCommand(c, 24) && !Main.isCommand(c, 71) && !Main.isCommand(c, 22)
                        && !Main.isCommand(c, 36) && !Main.isCommand(c, 31) && !Main.isCommand(c, 17)
                        && !Main.isCommand(c, 5) && !Main.isCommand(c, 15)) {
                    if (Main.isCommand(c, 10)) {
                        if (screen.equals(getText(114))) {
                            Main.loginScreen(getText(91));
                            return;
                        }
                        Main.ready = false;
                        WvSessionManager.currentInstance = null;
                        ManagedThread.shuttingDown = false;
                        Main.main.startApp(false);
                        return;
                    }
                    if (Main.isCommand(c, 87)) {
                        Main.backScreen();
                        return;
                    }
                    Main.homeScreen();
                    return;
                }
                String num = "";
                String selectedItem = "";
                if (getCurrentEntity() != null) {
                    num = getCurrentEntity().getLowerName();
                    selectedItem = getCurrentEntity().getDisplayName();
                }
                if (s instanceof ContactsCanvas) {
                    Element entity = getCurrentEntity();
                    if (getTabName(currentTab).equals(getText(247))) {
                        String name = entity.getDisplayName();
                        if (name.equals(getText(439))) {
                            FriendsScreen.open(getText(439));
                            return;
                        }
                        if (name.equals(getText(437))) {
                            FriendsScreen.open(getText(437));
                            return;
                        }
                        if (name.equals(getText(129))) {
                            FriendsScreen.open(getText(129));
                            return;
                        }
                        if (name.equals(getText(424))) {
                            FriendsScreen.open(getText(424));
                            return;
                        }
                        if (name.equals(getText(448))) {
                            FriendsScreen.open(getText(448));
                            return;
                        }
                        if (name.equals(getText(477))) {
                            FriendsScreen.open(getText(477));
                            return;
                        }
                        if (name.equals(getText(449))) {
                            FriendsScreen.open(getText(449));
                        }
                        return;
                    }
                    if (Main.isCommand(c, 18)) {
                        showSearchForm();
                        return;
                    }
                    if (Main.isCommand(c, 53)) {
                        Main.pleaseWait(getText(481));
                        Main.getConnection().sendCommand(53, Main.getImageFolder() + (51 + currentTab) + ".txt");
                        return;
                    }
                    if (entity instanceof Person) {
                        Person person = (Person) entity;
                        if (Main.isCommand(c, 43)) {
                            Vector invited = null;
                            if (!getTabName(currentTab).equals(getText(244))) {
                                invited = new Vector();
                                invited.addElement(person);
                            }
                            setFriendsToInvite(invited);
                            return;
                        }
                        if (c != List.SELECT_COMMAND && !Main.isCommand(c, 52)
                                && !Main.isCommand(c, 51)) {
                            if (Main.isCommand(c, 21)) {
                                Main.pleaseWait(getText(522));
                                Main.getConnection().requestProfile(entity.getLowerName());
                                return;
                            }
                            if (Main.isCommand(c, 26)) {
                                pendingTarget = person;
                                showInfoForm(getText(292), getFormattedText2(335, person.getDisplayName(), person.getDisplayName()));
                                return;
                            }
                            if (Main.isCommand(c, 55)) {
                                pendingTarget = person;
                                showInfoForm(getText(293), getFormattedText2(294, person.getDisplayName(), person.getDisplayName()));
                                return;
                            }
                            if (Main.isCommand(c, 17)) {
                                Main.isWaitLogin = true;
                                Main.pleaseWait(getText(17));
                                Main.getConnection().unblockContact(person.getLowerName());
                                return;
                            }
                            if (Main.isCommand(c, 30)) {
                                pendingTarget = person;
                                selectedEntity = person;
                                showInfoForm(getText(112), getFormattedText(132, person.getDisplayName()));
                                return;
                            }
                            if (Main.isCommand(c, 29)) {
                                showRenameForm(person);
                                return;
                            }
                            if (Main.isCommand(c, 33)) {
                                showMoveToGroupList(getText(33), person.getLowerName());
                                return;
                            }
                            if (Main.isCommand(c, 74)) {
                                pendingTarget = person;
                                RosterScreen.startScreen(getText(74));
                                RosterScreen.addItem(29);
                                RosterScreen.addItem(person.isNotBlocked() ? 55 : 17);
                                RosterScreen.addItem(30);
                                RosterScreen.endItems();
                                return;
                            }
                            if (Main.isCommand(c, 31)) {
                                userInfoAnswered = false;
                                Main.pleaseWait(getText(218));
                                Main.getConnection().requestUserInfo(person.getLowerName());
                            }
                            return;
                        }
                        if (!Main.dm.getSortedContacts().contains(person)) {
                            if (ContactManager.maxRecentChats <= Main.dm.getSortedContacts().size()) {
                                showAlertScreen(119, getText(549));
                                return;
                            }
                        }
                        if (person.isNotBlocked()) {
                            ChatForm.instance.open(person);
                            Main.nextScreen(ChatForm.instance);
                            removeEntry(person);
                            return;
                        }
                        if (!person.isNotBlocked()) {
                            showAlertScreen(119, getFormattedText(479, person.getDisplayName()));
                        }
                        return;
                    }
                    if (entity instanceof ChatRoom) {
                        if (getTabName(currentTab).equals(getText(244)) && Main.isCommand(c, 43)) {
                            setFriendsToInvite(null);
                            return;
                        }
                        if (((ChatRoom) entity).isPrivate()) {
                            Main.dm.switchChat(((ChatRoom) entity).getId());
                            return;
                        }
                        targetName = ((ChatRoom) entity).getId();
                        if (Main.dm.findChat(targetName) == null) {
                            buildTextForm(getText(321),
                                    getText(322),
                                    Main.dm.getSelf().getStatusText(),
                                    this, Main.getCommand(22));
                            return;
                        }
                        Main.dm.switchChat(((ChatRoom) entity).getId());
                        return;
                    }
                    if (entity == Main.dm.statusInfo) {
                        if (Main.dm.sysMsgCount() > 0) {
                            ChatMessage message = Main.dm.popSysMessage();
                            Main.main.handleSysMsg(message, false);
                        }
                        Main.homeScreen();
                        return;
                    }
                    if (entity instanceof Room) {
                        if (((Room) entity).getName().equals("0")) {
                            Room folder = (Room) entity;
                            if (c != List.SELECT_COMMAND && !Main.isCommand(c, 43)) {
                                if (Main.isCommand(c, 59)) {
                                    buildTextForm(getText(59), getText(151), "", this, Main.getCommand(16));
                                    return;
                                }
                                if (Main.isCommand(c, 57)) {
                                    if (folder != null && folder.isModerator()) {
                                        buildTextForm(getText(435), getText(151), selectedItem, this, Main.getCommand(2));
                                    }
                                    return;
                                }
                                if (Main.isCommand(c, 58)) {
                                    if (folder.getMembers().size() > 0) {
                                        showAlertScreen(119, getFormattedText(295, folder.getDisplayName()));
                                        return;
                                    }
                                    showInfoForm(getText(112), getFormattedText(133, folder.getDisplayName()));
                                }
                                return;
                            }
                            selectableContacts = getContactsMaybeSorted(true);
                            Vector children = folder.getMembers();
                            boolean[] selected = new boolean[selectableContacts.size()];
                            String[] labels = Main.dm.getDisplayNames(selectableContacts);
                            for (int d = 0; d < selectableContacts.size(); ++d) {
                                selected[d] = children.indexOf(selectableContacts.elementAt(d)) != -1;
                                labels[d] += " (" + ((Person) selectableContacts.elementAt(d)).getDescriber("3").getDisplayName() + ")";
                            }
                            buildSelectList(120, labels, Main.getCommand(5), selected);
                        }
                        return;
                    }
                    if (Main.isCommand(c, 43)) {
                        setFriendsToInvite(null);
                    }
                    return;
                }
                if (s instanceof List) {
                    List list = (List) s;
                    int index = list.getSelectedIndex();
                    String item = null;
                    if (index > -1) {
                        item = list.getString(index);
                    }
                    if (screen.startsWith(getText(120))) {
                        if (Main.isCommand(c, 5)) {
                            Vector filtered = getSelectedContacts(list);
                            messageRecipients = new Vector();
                            if (filtered.size() > 0) {
                                buildTextForm(getText(588), getText(419),
                                        "", this, Main.getCommand(7));
                                messageRecipients = filtered;
                                return;
                            }
                            showAlertScreen(119, getText(134));
                        }
                        return;
                    }
                    if (screen.equals(getText(314))) {
                        targetName = ((String[]) ((Vector) pendingTarget)
                                .elementAt(index))[0];
                        Main.backScreen();
                        Main.backScreen();
                        buildTextForm(getText(321), getText(322),
                                Main.dm.getSelf().getStatusText(),
                                this, Main.getCommand(22));
                        Main.finalScreen();
                        return;
                    }
                    if (screen.length() > 6 && (screen.substring(0, 6).equals(getText(327).substring(0, 6))
                            || screen.substring(0, 6).equals(getText(397).substring(0, 6)))) {
                        if (ChatForm.conversationPicker) {
                            Element e = (Element) selectableContacts.elementAt(index);
                            ChatForm.instance.open(e);
                            return;
                        }
                        Main.backScreen();
                        Main.finalScreen();
                        return;
                    }
                    if (screen.equals(getText(328))) {
                        if (Main.isCommand(c, 36) && addEnabled) {
                            Vector contacts = getSelectedContacts(list);
                            if (contacts.size() > 0) {
                                addEnabled = false;
                                String chatName = Main.dm.getCurrentChat().getId();
                                StringBuffer users = new StringBuffer();
                                StringBuffer offlineUsers = new StringBuffer();
                                for (int d = 0; d < contacts.size(); ++d) {
                                    Person person = (Person) contacts.elementAt(d);
                                    users.append(person.getDisplayName() + ',');
                                    if (person.getDescriber("3").getLowerName().equals("2")) {
                                        offlineUsers.append(person.getDisplayName() + ',');
                                    }
                                    Main.getConnection().createGroupInvite(chatName,
                                            person.getTypeName(), "");
                                }
                                ChatMessage message = new ChatMessage();
                                message.sender = "-100";
                                message.jid = " " + WvSessionManager.nameSeparator
                                        + chatName;
                                message.kind = 1;
                                message.body = getFormattedText(466,
                                        users.toString().substring(0, users.length() - 1))
                                        + (offlineUsers.length() > 0 ? getFormattedText(467, offlineUsers
                                        .toString().substring(0, offlineUsers.length() - 1)) : "");
                                message.needsAlert = true;
                                message.timeText = WvSessionManager.currentTimeText();
                                message.timestamp = System.currentTimeMillis();
                                Main.backScreen();
                                Main.finalScreen();
                                ManagedThread.sleep(500L);
                                ChatForm.instance.addMessage(message);
                                return;
                            }
                            showAlertScreen(119, getText(344));
                        }
                        return;
                    }
                    if (screen.equals(getText(114))) {
                        return;
                    }
                    if (screen.startsWith(Main.CLIENT_NAME)) {
                        String shortText = item.substring(0, 4);
                        if (getText(456).startsWith(shortText)) {
                            Main.homeScreen();
                            currentTab = indexOfTab(244);
                            refreshEntries();
                            return;
                        }
                        if (getText(457).startsWith(shortText)) {
                            currentTab = indexOfTab(245);
                            Main.homeScreen();
                            refreshEntries();
                            return;
                        }
                        if (getText(458).startsWith(shortText)) {
                            Main.homeScreen();
                            currentTab = indexOfTab(246);
                            refreshEntries();
                            return;
                        }
                        if (getText(459).startsWith(shortText)) {
                            RosterScreen.startScreen(getText(225));
                            RosterScreen.addItem(524);
                            RosterScreen.addItem(421);
                            RosterScreen.addItem(310);
                            RosterScreen.addItem(445);
                            RosterScreen.endItems();
                            return;
                        }
                        if (item.equals(getText(460))) {
                            setFriendsToInvite(null);
                            return;
                        }
                        if (item.startsWith(getText(310))) {
                            showSearchForm();
                            return;
                        }
                        if (item.startsWith(getText(426))) {
                            FriendsScreen.open(getText(424));
                            return;
                        }
                        if (item.startsWith(getText(445))) {
                            RosterScreen.startScreen(getText(481));
                            for (int a = 0; a < 4; ++a) {
                                RosterScreen.addItem(240 + a);
                            }
                            RosterScreen.endItems();
                        }
                        return;
                    }
                    if (screen.equals(getText(74))) {
                        Person target = (Person) pendingTarget;
                        if (item.equals(getText(29))) {
                            showRenameForm(target);
                            return;
                        }
                        if (item.equals(getText(30))) {
                            showInfoForm(getText(112), getFormattedText(132, target.getDisplayName()));
                            return;
                        }
                        if (item.equals(getText(55))) {
                            showInfoForm(getText(293), getFormattedText2(294, target.getDisplayName(), target.getDisplayName()));
                            return;
                        }
                        if (item.equals(getText(26))) {
                            showInfoForm(getText(292), getFormattedText2(335, target.getDisplayName(), target.getDisplayName()));
                            return;
                        }
                        if (item.equals(getText(17))) {
                            Main.isWaitLogin = true;
                            Main.pleaseWait(getText(17));
                            Main.getConnection().unblockContact(target.getLowerName());
                        }
                        return;
                    }
                    if (screen.equals(getText(481))) {
                        int smi = 240;
                        int code = 240;
                        for (int a = 0; a < 4; ++a) {
                            if (item.equals(getText(240 + a))) {
                                smi = 240 + a;
                                code = 240 + a;
                                break;
                            }
                        }
                        Main.pleaseWait(getText(481));
                        Main.getConnection().sendCommand(code, Main.getImageFolder() + smi + ".txt");
                        return;
                    }
                    if (screen.equals(getText(79))) {
                        if (item.equals(getText(313))) {
                            showRoomSearchForm();
                            return;
                        }
                        if (item.equals(getText(314))) {
                            Vector invitations = Main.dm.getInvitations();
                            String[] s0 = new String[invitations.size()];
                            Vector buds = new Vector();
                            for (int i = 0; i < s0.length; ++i) {
                                s0[i] = ((String[]) invitations.elementAt(i))[1];
                                buds.addElement(invitations.elementAt(i));
                            }
                            buildList(getText(314), s0, List.EXCLUSIVE, Main.getCommand(22), new Integer(-1), null);
                            pendingTarget = buds;
                            Main.finalScreen();
                        }
                        return;
                    }
                    if (!screen.equals(getText(225)) && !screen.equals(getText(104))) {
                        if (screen.startsWith(getText(312))) {
                            if (Main.isCommand(c, 49)) {
                                Main.backScreen();
                                showSearchForm();
                                return;
                            }
                            if (Main.isCommand(c, 73)) {
                                Main.backScreen();
                                Main.pleaseWait(getText(311));
                                Main.getConnection().resumeSearch();
                                return;
                            }
                            if (Main.isCommand(c, 25)) {
                                String id = ((String[]) searchResults.elementAt(list.getSelectedIndex()))[0];
                                Main.showSessionAfterCommand = true;
                                submitContact(id, "", true, "");
                                return;
                            }
                            if (Main.isCommand(c, 21)) {
                                Main.pleaseWait(getText(522));
                                String id = ((String[]) searchResults.elementAt(list.getSelectedIndex()))[0];
                                Main.getConnection().requestProfile(id);
                            }
                            return;
                        }
                        if (screen.startsWith(getText(320))) {
                            if (Main.isCommand(c, 49)) {
                                Main.backScreen();
                                showRoomSearchForm();
                                return;
                            }
                            if (Main.isCommand(c, 73)) {
                                Main.backScreen();
                                Main.pleaseWait(getText(313));
                                Main.getConnection().resumeSearch();
                                return;
                            }
                            if (Main.isCommand(c, 22)) {
                                Main.homeScreen();
                                targetName = ((String[]) searchResults.elementAt(list.getSelectedIndex()))[0];
                                buildTextForm(getText(321), getText(322),
                                        Main.dm.getSelf().getStatusText(),
                                        this, Main.getCommand(22));
                                Main.finalScreen();
                            }
                            return;
                        }
                        if (screen.startsWith(getText(33))) {
                            Person person = null;
                            if (getCurrentEntity() instanceof Person) {
                                person = (Person) getCurrentEntity();
                            } else {
                                showAlertScreen(119, "selected Entity in SCR_MOVE_TO_GROUP:" + getCurrentEntity());
                            }
                            Room group = (Room) Main.dm.findItem(Main.dm.getDescribers(), item);
                            if (person != null && person.getBaseDescriber() != group) {
                                Main.pleaseWait(screen);
                                if (screen.startsWith(getText(33))) {
                                    Main.showSessionAfterCommand = false;
                                    Main.getConnection().moveContact(person.getLowerName(), person.getDisplayName(),
                                            person.getBaseDescriber().getLowerName(), group.getLowerName(), group.getDisplayName());
                                }
                                return;
                            }
                            Main.homeScreen();
                            return;
                        }
                        if (screen.startsWith(getFormattedText(219, ""))) {
                            commandBusy = false;
                            return;
                        }
                        Main.homeScreen();
                        return;
                    }
                    if (item.equals(getText(439))) {
                        FriendsScreen.open(getText(439));
                        return;
                    }
                    if (item.equals(getText(437))) {
                        FriendsScreen.open(getText(437));
                        return;
                    }
                    if (item.equals(getText(129))) {
                        FriendsScreen.open(getText(129));
                        return;
                    }
                    if (item.equals(getText(424))) {
                        FriendsScreen.open(getText(424));
                        return;
                    }
                    if (item.equals(getText(448))) {
                        FriendsScreen.open(getText(448));
                        return;
                    }
                    if (item.equals(getText(418))) {
                        FriendsScreen.open(getText(418));
                        return;
                    }
                    if (item.equals(getText(477))) {
                        FriendsScreen.open(getText(477));
                        return;
                    }
                    if (item.equals(getText(421))) {
                        showAddContactForm();
                        return;
                    }
                    if (item.equals(getText(524))) {
                        Form form = buildTextForm(getText(99), getText(525), "", this, Main.getCommand(4));
                        form.insert(0, new StringItem(null, getText(463)));
                        nameField = new TextField(getText(150), "", 100, 0);
                        form.append(nameField);
                        return;
                    }
                    if (item.equals(getText(310))) {
                        showSearchForm();
                        return;
                    }
                    if (item.equals(getText(449))) {
                        Main.pleaseWait(getText(449));
                        Main.getConnection().requestWatcherList(true);
                        return;
                    }
                    if (screen.equals(getText(225)) && item.equals(getText(445))) {
                        int smi = 225;
                        int code = 445;
                        Main.pleaseWait(getText(481));
                        Main.getConnection().sendCommand(code, Main.getImageFolder() + smi + ".txt");
                        return;
                    }
                    if (item.equals(getText(427))) {
                        Image img = getCachedImage("logo");
                        showImageForm(427, Main.CLIENT_NAME + "\nVersion " + Main.VERSION + "\n<IMAGE>", img, Main.getCommand(7));
                        return;
                    }
                    showAlertScreen(119, "Command not found in screen (" + screen + "):" + item);
                    return;
                }
                if (screen.equals(getText(584))) {
                    if (WvSessionManager.currentInstance.watcherListPending) {
                        return;
                    }
                    if (Main.isCommand(c, 7)) {
                        if (pendingMessage.getTargetNames().length > 0) {
                            pendingIndex = getSelectedIndex(s);
                        }
                        if (pendingMessage.statusText != null && pendingMessage.statusText.length() > 0) {
                            if (pendingMessage.statusText.startsWith("http")) {
                                Main.main.activateBrowser(pendingMessage.statusText);
                            } else {
                                showAlertScreen(585, pendingMessage.statusText).addCommand(Main.getCommand(8));
                                Main.finalScreen();
                            }
                        } else {
                            Hashtable params = new Hashtable();
                            Vector values = new Vector();
                            values.addElement(pendingMessage.sender);
                            values.addElement(pendingMessage.getTargetNames().length > 0 ? pendingMessage.getSourceNames()[pendingIndex] : "");
                            values.addElement("1234");
                            params.put(pendingMessage.sender, values);
                            long timeout = 30000L;
                            try {
                                timeout = Long.parseLong(Main.main.getMidletProperty("UserMessageTimeOut"));
                            } catch (NumberFormatException e) {
                            }
                            Main.getConnection().sendUserMessage(pendingMessage.sender, params, timeout);
                            Main.pleaseWait(getText(159));
                        }
                    } else {
                        Main.loginScreen(Main.getText(470));
                    }
                    commandBusy = false;
                    return;
                }
                if (screen.equals(getText(585))) {
                    if (Main.isCommand(c, 7)) {
                        Hashtable params = new Hashtable();
                        Vector values = new Vector();
                        values.addElement(pendingMessage.sender);
                        if (pendingMessage.getTargetNames().length > 0) {
                            values.addElement(pendingMessage.getSourceNames()[pendingIndex]);
                        } else {
                            values.addElement("");
                        }
                        values.addElement("1234");
                        params.put(pendingMessage.sender, values);
                        long timeout = 30000L;
                        try {
                            timeout = Long.parseLong(Main.main.getMidletProperty("UserMessageTimeOut"));
                        } catch (NumberFormatException e) {
                        }
                        Main.getConnection().sendUserMessage(pendingMessage.sender, params, timeout);
                        Main.pleaseWait(getText(159));
                    }
                    if (Main.isCommand(c, 8)) {
                        Main.backScreen();
                    }
                    return;
                }
                if (screen.equals(getText(588))) {
                    String text = textField.getString();
                    if (text != null && text.length() != 0) {
                        String[] ids = new String[messageRecipients.size()];
                        for (int i = 0; i < messageRecipients.size(); ++i) {
                            ids[i] = ((Person) messageRecipients.elementAt(i)).getLowerName();
                        }
                        Main.getConnection().sendMessage(ids, text);
                        Main.backScreen();
                        Main.backScreen();
                        return;
                    }
                    return;
                }
                if (screen.equals(getText(509))) {
                    String text = textField.getString();
                    Main.getConnection().answerInvite(targetName, targetAlias, text);
                    Main.updateFriendsListAfterCommand = true;
                    Main.backScreen();
                    Main.backScreen();
                    return;
                }
                if (screen.length() > 6 && (screen.substring(0, 6).equals(getText(327).substring(0, 6))
                        || screen.substring(0, 6).equals(getText(397).substring(0, 6)))) {
                    Main.backScreen();
                    if (ChatForm.conversationPicker) {
                        int index = getSelectedIndex(s);
                        Element e = (Element) selectableContacts.elementAt(index);
                        ChatForm.instance.open(e);
                        Main.finalScreen();
                        commandBusy = false;
                        return;
                    }
                    Main.finalScreen();
                    return;
                }
                if (screen.equals(getText(325))
                        || screen.equals(getText(394))) {
                    if (Main.isCommand(c, 23)) {
                        Main.backScreen();
                        if (screen.equals(getText(325))) {
                            buildTextForm(getText(321),
                                    getText(322),
                                    Main.dm.getSelf().getStatusText(),
                                    this, Main.getCommand(22));
                            Main.finalScreen();
                            return;
                        }
                        Main.pleaseWait(getText(159));
                        Main.waitForm.removeCommand(Main.getCommand(8));
                        Main.dm.findChat(targetName);
                        if (Main.dm.findChat(targetName) == null) {
                            Main.getConnection().joinRoom(targetName, targetName,
                                    Main.dm.getSelf().getDisplayName());
                            return;
                        }
                        Main.dm.switchChat(targetName);
                        return;
                    }
                    if (Main.isCommand(c, 24)) {
                        buildTextForm(getText(509), getText(510), "", this, Main.getCommand(7));
                        return;
                    }
                    if (Main.isCommand(c, 6)) {
                        Main.backScreen();
                    }
                    return;
                }
                if (screen.equals(getText(321))) {
                    String text = textField.getString();
                    if (isNonEmpty(text)) {
                        Main.dm.getSelf().setStatusText(text);
                        Main.backScreen();
                        Main.pleaseWait("");
                        Main.waitForm.removeCommand(Main.getCommand(8));
                        Main.dm.findChat(targetName);
                        if (Main.dm.findChat(targetName) == null) {
                            Main.getConnection().joinRoom(targetName, "", text);
                            return;
                        }
                        Main.dm.switchChat(targetName);
                    }
                    return;
                }
                if (screen.equals(getText(311))) {
                    Form form = (Form) s;
                    boolean filled = false;
                    for (int i = 0; i < form.size() - 1; ++i) {
                        String text = ((TextField) form.get(i + 1)).getString();
                        if (text.length() > 0) {
                            filled = true;
                            answers[i] = text;
                        } else {
                            answers[i] = null;
                        }
                    }
                    if (!filled) {
                        showAlertScreen(119, getText(409));
                        return;
                    }
                    Main.pleaseWait(screen);
                    Main.getConnection().searchUsers("1", searchMode, rawCodes, answers);
                    return;
                }
                if (screen.equals(getText(313))) {
                    Form form = (Form) s;
                    boolean filled = false;
                    for (int i = 0; i < form.size() - 1; ++i) {
                        String text = ((TextField) form.get(i + 1)).getString();
                        if (text.length() > 0) {
                            filled = true;
                            answers[i] = text;
                        } else {
                            answers[i] = null;
                        }
                    }
                    if (!filled) {
                        showAlertScreen(119, getText(409));
                        return;
                    }
                    Main.pleaseWait(screen);
                    Main.getConnection().searchGroups(answers);
                    return;
                }
                if (screen.equals(getText(503))) {
                    Main.config[8] = ((ChoiceGroup) ((Form) s).get(1)).isSelected(0) ? "F" : "T";
                    Main.saveSettings();
                    Main.backScreen();
                    String currentTitle = Main.getCurrentScreen().getTitle();
                    if (!getText(421).equals(currentTitle) && !getText(524).equals(currentTitle)) {
                        return;
                    }
                    Main.homeScreen();
                    return;
                }
                if (screen.equals(getText(105)) || screen.equals(getText(99))) {
                    String text = textField.getString();
                    if (Main.showDomainOnAdd && screen.equals(getText(105))) {
                        defaultDomain = domainField.getString();
                        if (defaultDomain.length() == 0) {
                            defaultDomain = Main.getConnection().userDomain;
                        }
                        if (screen.equals(getText(105)) && defaultDomain.length() > 0) {
                            text = text + "@" + defaultDomain;
                        }
                    }
                    submitContact(text, screen, screen.equals(getText(105)), nameField.getString());
                    return;
                }
                if (screen.equals(getText(119))) {
                    Main.backScreen();
                    return;
                }
                if (screen.startsWith(getText(110))) {
                    if (pendingMessage != null) {
                        pendingMessage.markSent();
                    }
                    switch (getSelectedIndex(s)) {
                        case 0:
                            Main.homeScreen();
                            submitContact(((Element) pendingTarget).getDisplayName(), screen, true, "", true);
                            return;
                        case 1:
                            Main.getConnection().unsubscribeContact(((Element) pendingTarget).getLowerName(),
                                    ((Element) pendingTarget).getDisplayName(), "");
                            Main.homeScreen();
                            return;
                        default:
                            return;
                    }
                }
                if (screen.equals(getText(560))) {
                    if (Main.isMultiTaskingEnabled) {
                        Main.homeScreen();
                        Main.finalScreen();
                        showExitScreen();
                        commandBusy = false;
                        return;
                    }
                    Main.exit(false);
                    commandBusy = false;
                    return;
                }
                if (screen.equals(getText(569))) {
                    if (Main.wakedUpBySMS) {
                        if (Main.config[10].length() > 0) {
                            Main.main.createConnectionAndLogin(Main.config[10], true);
                            if (Main.ready) {
                                WvSessionManager.currentInstance.completeSession();
                            }
                        } else if (!Main.config[3].equals("Y") && !Main.IS_SEAMLESS_REGISTRATION
                                && !Main.config[6].equals("Y")) {
                            Main.loginScreen(getText(470));
                        } else {
                            Main.main.createConnectionAndLogin(null, true);
                        }
                        commandBusy = false;
                        Main.wakedUpBySMS = false;
                        return;
                    }
                    if (Main.lastMsg != null) {
                        Main.homeScreen();
                        currentTab = indexOfTab(244);
                        refreshEntries();
                        commandBusy = false;
                        Main.lastMsg = null;
                        return;
                    }
                    return;
                }
                if (screen.equals(getText(562))) {
                    commandBusy = false;
                    Main.main.notifyDestroyed();
                    return;
                }
                if (screen.equals(getText(552))) {
                    Main.exit(true);
                    commandBusy = false;
                    return;
                }
                if (screen.equals(getText(293)) || screen.equals(getText(292))) {
                    Person target = (Person) pendingTarget;
                    if (target != null) {
                        target.clearMessages();
                        Main.updateFriendsListAfterCommand = true;
                        if (screen.equals(getText(293)) && target.isSelectable()) {
                            Main.getConnection().blockContact(target.getLowerName(), target.getBaseDescriber().getLowerName(), true);
                            Main.backScreen();
                            Main.isWaitLogin = true;
                            Main.pleaseWait(getText(55));
                            return;
                        }
                        if (screen.equals(getText(292))) {
                            Main.getConnection().blockContact(target.getLowerName(), target.getBaseDescriber().getLowerName(), false);
                            Main.backScreen();
                            Main.isWaitLogin = true;
                            Main.pleaseWait(getText(26));
                        }
                    }
                    return;
                }
                if (screen.equals(getText(112))) {
                    Element entity = getCurrentEntity();
                    if (entity instanceof Person) {
                        Main.backScreen();
                        Person person = (Person) entity;
                        if (person != null && person.isSelectable()) {
                            Main.isWaitLogin = true;
                            Main.pleaseWait(getText(431));
                            if (person.isPrimaryValue("2")) {
                                Main.getConnection().unsubscribeContact(entity.getLowerName(), null, null);
                                return;
                            }
                            Vector groups = Main.dm.getDescribersFor(person.getLowerName());
                            for (int i = 0; i < groups.size(); ++i) {
                                Main.getConnection().removeFromList(((Room) groups.elementAt(i)).getLowerName(), entity.getLowerName());
                            }
                        }
                        return;
                    }
                    if (entity instanceof Room) {
                        Room group = (Room) entity;
                        if (group != null && group.isOpen()) {
                            Main.isWaitLogin = true;
                            Main.pleaseWait(getText(434));
                            Main.getConnection().deleteGroup(entity.getLowerName());
                        }
                    }
                    return;
                }
                if (screen.equals(getText(550))) {
                    templates[templateIndex] = textField.getString();
                    Main.storeTemplates();
                    Main.backScreen();
                    Main.backScreen();
                    showChoiceScreen(42, "", templates, templateIndex).addCommand(Main.getCommand(71));
                    return;
                }
                if (screen.equals(getText(586))) {
                    IdleTimerThread.exitIdleMode();
                    return;
                }
                if (screen.equals(getText(29))) {
                    String text = textField.getString();
                    if (Main.isCommand(c, 4)) {
                        submitContact(domainField.getString(), screen, domainField.getLabel().equals(getText(465)), text);
                        return;
                    }
                    Person person = (Person) getCurrentEntity();
                    Main.backScreen();
                    if (person.getDisplayName().equals(text)) {
                        commandBusy = false;
                        return;
                    }
                    if (text.length() == 0) {
                        showAlertScreen(119, getText(592));
                        Main.finalScreen();
                        return;
                    }
                    Main.getConnection().addToList(person.getBaseDescriber().getLowerName(), person.getLowerName(), text);
                    Main.backScreen();
                    return;
                }
                if (screen.equals(getText(59)) || screen.equals(getText(435))) {
                    String text = textField.getString();
                    if (selectedItem.equals(text)) {
                        Main.homeScreen();
                        commandBusy = false;
                        return;
                    }
                    // group names: not empty, not taken, no leading digit, only letters, digits, '-' and '_'
                    boolean invalid = text.length() == 0 || Main.dm.findItem(Main.dm.getDescribers(), text) != null
                            || Character.isDigit(text.charAt(0));
                    for (int l = 0; l < text.length(); ++l) {
                        char ch = text.charAt(l);
                        invalid = invalid
                                || !(Character.isDigit(ch)
                                || (Character.toLowerCase(ch) != Character.toUpperCase(ch))
                                || ch == '-' || ch == '_');
                    }
                    if (invalid) {
                        showAlertScreen(119, getText(136));
                        return;
                    }
                    if (screen.equals(getText(59))) {
                        Main.getConnection().createGroup(text);
                        Main.homeScreen();
                        return;
                    }
                    Main.getConnection().setDisplayName(num, text);
                    Main.backScreen();
                    return;
                }
                if (!screen.endsWith(getText(174))) {
                    Main.backScreen();
                    return;
                }
                System.out.println("firstLogin1");
                if (!Main.isCommand(c, 11)) {
                    Main.afterFirstLogin = true;
                    System.out.println("FirstLogin continue");
                    if (textField.getString().length() == 0) {
                        Main.config[7] = WvSessionManager.loginUserId;
                        Main.saveSettings();
                        if (Main.inFirstLogin) {
                            Main.inFirstLogin = false;
                        }
                        textField.setString(WvSessionManager.loginUserId);
                    }
                    System.out.println("Display name saved to " + Main.config[7]);
                    Main.homeScreen();
                    Main.finalScreen();
                    Main.getConnection().updateProfile(textField.getString(), null);
                    return;
                }
                Main.pleaseWait(getText(481));
                Main.getConnection().sendCommand(240, Main.getImageFolder() + 240 + ".txt");
                commandBusy = false;
            } catch (Throwable e) {
                e.printStackTrace();
                Main.homeScreen();
                lastError = "" + e;
                return;
            } finally {
                if (lastError.length() > 0) {
                    lastError = "";
                }
                Main.finalScreen();
                commandBusy = false;
            }
            return;
        }
    }

    public boolean showSafetyTips(boolean flag) {
        if (flag && !"F".equals(Main.config[8])) {
            return false;
        }
        Form form = new Form(getText(503));
        form.append(new StringItem(null, getText(504)));
        ChoiceGroup tips = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{getText(505)}, null);
        tips.setSelectedIndex(0, "F".equals(Main.config[8]));
        form.append(tips);
        form.addCommand(Main.getCommand(7));
        form.setCommandListener(this);
        Main.nextScreen(form);
        Main.finalScreen();
        return true;
    }

    public void submitContact(String contact, String title, boolean flag,
            String nick) {
        submitContact(contact, title, flag, nick, false);
    }

    public void submitContact(String field, String title, boolean flag,
            String nickname, boolean group) {

        if (!Main.dm.canAddFriend()) {
            showAlertScreen(119,
                    getFormattedText(298, "" + ContactManager.maxFriends));
            Main.finalScreen();
            return;
        }
        if (field.length() == 0) {
            showAlertScreen(119, getText(flag ? 138 : 405));
            Main.finalScreen();
            return;
        }
        boolean tipsShown = showSafetyTips(true);
        String suffix = field.indexOf("@") != -1 ? "9000" : "1";
        String address;
        if (field.indexOf(WvSessionManager.nameSeparator) != -1) {
            address = field;
        } else {
            address = field + WvSessionManager.nameSeparator
                    + (flag ? suffix : "98");
        }

        Person contact = Main.dm.getFriend(address);
        if (contact != null && !contact.isPrimaryValue("2")) {
            int i1 = field.indexOf(WvSessionManager.nameSeparator);
            if (i1 != -1) {
                field = field.substring(0, i1);
            }
            showAlertScreen(119, getFormattedText(140, field));
            Main.finalScreen();
            return;
        }
        if (!tipsShown) {
            Main.isWaitLogin = true;
            Main.pleaseWait(title);
        }
        if (group) {
            Main.getConnection().subscribeContact(field, nickname, Main.dm.getDefaultList(), true);
        } else {
            Main.getConnection().addFriend(address, nickname, Main.dm.getDefaultList());
        }
        Main.showSessionAfterCommand = true;
        Main.getConnection().requestWatcherList(true);

    }

    public void showMoveToGroupList(String cmd, String entry) {

        Vector children = Main.dm.filterDescribers(0, 4104);
        Person person = Main.dm.getFriend(entry);
        if (person != null) {
            Room describer = person.getBaseDescriber();
            if (describer != null) {
                children.removeElement(describer);
            }
        }
        if (children.size() > 0) {
            String[] entries = Main.dm.getDisplayNames(ContactManager.sortVector(children));
            Image groups = getCachedImage("contacts");
            buildList(cmd, entries, List.IMPLICIT,
                    Main.getCommand(7), new Integer(-1), groups);
        }
    }

    public void showBuddyInfo(String entityName, Hashtable ht) {
        if (userInfoAnswered) {
            return;
        }
        userInfoAnswered = true;
        boolean showAlternateId = Main.main.getMidletProperty("ShowUserID") != null
                && Main.main.getMidletProperty("ShowUserID").equals("1");

        String[] keys = showAlternateId
                ? (new String[]{"144", "146", "132", "103", "127"})
                : (new String[]{"144", "132", "103", "127"});
        int[] intKeys_1 = showAlternateId
                ? (new int[]{221, 227, 220, 222, 224})
                : (new int[]{221, 220, 222, 224});
        Person buddy = Main.dm.getFriend(entityName);
        buddy.toIndex("3");
        ht.put("132", buddy.getDescriber("3").getDisplayName());
        String nickname = (String) ht.get("144");
        if (nickname == null) {
            nickname = Person.getPrefix(entityName);
            ht.put("144", nickname);
        }
        Form form = new Form(getFormattedText(219, buddy.getDisplayName()));
        try {
            String data = (String) ht.get("145");
            if (data != null && data.length() > 0) {
                int imageDataStart = data.indexOf("<DirectContent>");
                if (imageDataStart != -1) {
                    data = data.substring(imageDataStart
                            + ("<DirectContent>").length(), data
                            .indexOf("</DirectContent>"));
                }
                Image image = new ImageDecoder(data).decode();

                if (image != null) {
                    form.append(new ImageItem(null, image, 16899,
                            nickname));
                }
            }
        } catch (Throwable t) {
        }

        try {
            for (int j = 0; j < keys.length; ++j) {
                String value = (String) ht.get(keys[j]);
                if (keys[j].equals("146")) {
                    value = Person.getPrefix(entityName);
                }
                if (value != null
                        && !(keys[j].equals("127") && value.length()
                        == 0)) {
                    String label = getText(intKeys_1[j]) + ": ";
                    StringItem si = new StringItem(label, value);
                    si.setLayout(16896);
                    form.append(si);
                }
            }
            form.setCommandListener(this);
            form.addCommand(Main.getCommand(87));
            Main.nextScreen(form);
            Main.finalScreen();
        } catch (Exception ex) {
        }
    }

    public void exitApp() {
        Main.exit(true);
        commandBusy = false;
    }

    public static void selectNeighbor(Element current,
            boolean downDirection) {
        try {
            int idx = -1;
            Vector v = Main.dm.getSortedContacts();
            for (int d = 0; d < v.size(); ++d) {
                if (v.elementAt(d) == current) {
                    idx = d;
                    break;
                }
            }
            if (idx > -1) {
                if (downDirection) {
                    idx = (idx + 1) % v.size();
                } else {
                    idx = idx - 1;
                    if (idx < 0) {
                        idx = v.size() - 1;
                    }
                }
            } else if (v.size() > 0) {
                idx = 0;
            } else {
                return;
            }
            Element nb = (Element) v.elementAt(idx);
            if (nb instanceof Person) {
                ChatForm.instance.open(nb);
                Main.getFriendsList().removeEntry(nb);
                return;
            }
            if (nb instanceof ChatRoom) {
                Main.dm.switchChat(((ChatRoom) nb).getId());
            }
        } catch (Throwable t) {
        }
    }

    public void handleProfileUpdate(Hashtable pw) {
        String[] labels = new String[]{getText(174), getText(175), getText(176)};
        String[] keys2 = new String[]{"12", "1", "2"};

        String tempAddress = (String) pw.get("11");
        String selfAddress = Main.dm.getSelf().getLowerName();

        boolean isOther
                = tempAddress != null && selfAddress != null && !tempAddress.equals(selfAddress)
                && !tempAddress.equals(Main.getConnection().qualifyAddress(WvSessionManager.loginAddress));
        if (isOther) {
            System.out.println("Creating form");
            Form form = new Form(getText(522));
            form.addCommand(Main.getCommand(87));
            form.setCommandListener(this);
            for (int i = 0; i < keys2.length; ++i) {
                String value = (String) pw.get(keys2[i]);
                if (keys2[i].equals("11") && value != null && value.length() > 0) {
                    value = value.substring(0, value.indexOf(WvSessionManager.nameSeparator));
                }
                if (value == null) {
                    value = "";
                }
                String label = labels[i] + ": ";
                StringItem si = new StringItem(label, value);
                si.setLayout(16896);
                form.append(si);
            }
            Main.nextScreen(form);
            Main.finalScreen();
        } else {
            Main.dm.setAliases(pw);
            FriendsScreen.refreshMenu(getText(129));
        }
    }

    public void showInviteContactsList() {

        Vector vc = Main.dm.filterContacts(getAllContacts(), "1", "1", true);
        selectableContacts = ContactManager.sortVector(vc);
        if (selectableContacts.size() > 0) {
            String[] groups = Main.dm.getDisplayNames(selectableContacts);
            for (int r = 0; r < groups.length; ++r) {
                String label = ((Person) selectableContacts.elementAt(r)).getDescriber("3").getDisplayName();
                groups[r] += label == null ? "" : " (" + label + ")";
            }
            addEnabled = true;
            buildSelectList(328, groups, Main.getCommand(36), null);
            Main.finalScreen();
        } else {
            showAlertScreen(119, getFormattedText(343, getText(25)));
            Main.backScreen();
        }
    }

    private boolean isNonEmpty(String text) {
        if (text.length() == 0) {
            showAlertScreen(119,
                    getText(342));
            return false;
        }
        return true;
    }

    public void showWatchersList() {
        FriendsScreen.refreshMenu(getText(449));
    }

    public void showSearchForm() {
        showFieldsForm(311, 521, new int[]{175, 176, 174});
    }

    public void showRoomSearchForm() {
        showFieldsForm(313, 319, new int[]{317, 318});
    }

    public void showFieldsForm(int screen, int title, int[] labels) {
        searchMode = "0";
        Form form = new Form(getText(screen));
        form.append(getText(title));
        for (int a = 0; a < labels.length; ++a) {
            form.append(new TextField(getText(labels[a]), "", 100, 0));
        }
        if (labels != null && labels.length > 0) {
            Display.getDisplay(Main.main).setCurrentItem(form.get(1));
        }
        form.addCommand(Main.getCommand(69));
        form.addCommand(Main.getCommand(8));
        form.setCommandListener(this);
        Main.nextScreen(form);
    }

    public void showTargetList(String resultType, Vector results,
            String matchType) {
        searchMode = matchType;

        searchResults = results;
        if (results.size() == 0) {
            showAlertScreen(119, getText(410));
        } else {
            String[] strs = new String[results.size()];

            for (int i = 0; i < results.size(); ++i) {
                String[] item = (String[]) results.elementAt(i);
                if (item[1] != null) {
                    strs[i] = item[1];
                } else if (!resultType.equals("-1")) {
                    strs[i] = Person.getPrefix(item[0]);
                } else if (resultType.equals("-1")) {
                    strs[i] = item[0].substring(4);
                }

                if (strs[i].length() == 0 && !resultType.equals("-1")) {
                    strs[i] = Person.getPrefix(item[0]);
                }
            }
            List list = buildList(
                    getText(resultType.equals("-1") ? 320 : 312), strs,
                    List.EXCLUSIVE,
                    Main.getCommand(6),
                    new Integer(-1),
                    null);
            if (matchType.equals("01")) {
                list.addCommand(Main.getCommand(73));
            }
            if (!resultType.equals("-1")) {
                list.addCommand(Main.getCommand(21));
            }
            if (!resultType.equals("-1")) {
                list.addCommand(Main.getCommand(25));
            }
            if (resultType.equals("-1")) {
                list.addCommand(Main.getCommand(22));
            }
            list.addCommand(Main.getCommand(49));
        }

        Main.finalScreen();
    }

    public void handleSysMessage(ChatMessage msg) {
        if (msg == null) {
            showAlertScreen(119, "System message not found");
            return;
        }

        switch (msg.kind) {
            case 5: {
                pendingTarget = Main.dm.getOrCreateFriend(msg.jid);
                Displayable view = showChoiceScreen(110,
                        getFormattedText2(149, WvSessionManager.currentTimeText(), Person.getPrefix(msg.jid)),
                        new String[]{getText(452), getText(454)}, 0);
                pendingMessage = msg;
                Main.finalScreen();
                Display.getDisplay(Main.main).setCurrentItem(((Form) view).get(1));
                return;
            }
            case 17: {
                String separator = "\u0004";
                String[] parts = ChatMessage.splitFirst(msg.body, separator);
                targetName = (String) msg.payload;
                String body = parts[1];
                boolean opening = ChatMessage.splitFirst(parts[0], separator)[1].equals("1");
                String stringVal = msg.nickname;
                targetAlias = msg.nickname;
                String cd_2 = msg.nickname;
                Person ent = Main.dm.getFriend(msg.jid);
                if (ent != null) {
                    if (ent.getLowerName().indexOf(WvSessionManager.nameSeparator) != -1) {
                        targetAlias = ent.getLowerName().substring(0, ent.getLowerName().indexOf(WvSessionManager.nameSeparator));
                    } else {
                        targetAlias = ent.getLowerName();
                    }
                    cd_2 = ent.getDisplayName();
                }
                buildForm(opening ? 325 : 394,
                        getFormattedText2(opening ? 339 : 393, getFormattedText(372, opening ? stringVal : cd_2), body),
                        null, new Command[]{
                            Main.getCommand(23),
                            Main.getCommand(24),
                            Main.getCommand(6)});
                Main.finalScreen();
                break;
            }
            case 1000:
                if (msg.body == null || msg.body.length() == 0) {
                    msg.body = (String) Main.errors.get(msg.sender);
                    System.out.println("Error messages table=" + Main.errors);
                    if (msg.body == null || msg.body.length() == 0) {
                        msg.body = "Error " + msg.sender;
                    }
                }
                if (Display.getDisplay(Main.main).getCurrent() == ChatForm.instance) {
                    msg.jid = "\u0002";
                    msg.timeText = "";
                    msg.timestamp = System.currentTimeMillis();
                    ChatForm.instance.addMessage(msg);
                    break;
                }
                showAlertScreen(115, msg.body);
                Main.finalScreen();
                break;
            default:
                Main.homeScreen();
                break;
        }
        msg.markSent();
    }

    public void run() {
    }

    public void itemStateChanged(Item i) {
        IdleTimerThread.resetIdleTimer();
    }

    public void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP || action == DOWN) {
            keyPressed(keyCode);
        }
    }

    /*
     * Returns the index where the row starting at 'from' has to be broken.
     */
    private static int findBreakIndex(Font font, String text, int from, int width) {

        int x = from;
        while (x < text.length()) {
            width -= font.substringWidth(text, x, 1);

            if (--width < 0) {
                for (int i = x; i > from; --i) {
                    if (text.charAt(i) == ' ') {
                        return i + 1;
                    }
                }
                return x; // word too long, just break whenever we get to the edge
            }

            ++x;
        }

        return text.length();
    }

    public static int drawWrappedRows(Vector v, Graphics g, int width,
            int x, int y, int rowHeight) {
        String text = (String) v.elementAt(0);
        int start, i = start = 0;
        int st_index = 0;
        // first call computes and stores the break positions, later calls reuse them
        if (v.size() < 3) {
            v.addElement(new Integer(start));
            do {
                i = findBreakIndex(g.getFont(), text, start, width);
                g.drawSubstring(text, start, i - start, x, y + 1, Graphics.TOP | Graphics.LEFT);
                y += rowHeight;
                start = i;
                v.addElement(new Integer(start));
                ++st_index;
            } while (start != text.length());

            v.setElementAt(new Integer(st_index), 1);
        } else {
            for (st_index = 2; st_index < v.size() - 1; ++st_index) {
                start = ((Integer) v.elementAt(st_index)).intValue();
                i = ((Integer) v.elementAt((st_index + 1))).intValue();
                g.drawSubstring(text, start, i - start, x, y + 1, Graphics.TOP | Graphics.LEFT);
                y += rowHeight;
            }
        }

        return y;
    }

    public static void resetTextVector(String msg, Vector v) {
        v.removeAllElements();
        msg = msg.trim();
        v.addElement(msg);
        v.addElement(new Integer(0));
    }

    public void pointerReleased(int x, int y) {
        long now = System.currentTimeMillis();

        int width = getWidth();
        int height = getHeight();
        int tabY = 0;

        if (ContactsCanvas.showHeader) {
            tabY += rowHeight;
        }

        int tabSidePos = 2;
        int tabWidth = (width - tabSidePos) / tabs.length;
        if (y >= tabY + 1 && y <= tabY + tabBarHeight) {
            for (int i = 0; i < tabs.length; ++i) {
                if (x >= tabSidePos + tabWidth * i && x <= tabSidePos + tabWidth * i + tabWidth - 1) {
                    typeSearchActive = false;
                    typedPrefix = "";
                    currentTab = i;
                    if (getTabName(currentTab).equals(getText(247))) {
                        Main.getConnection().requestWatcherList(true);
                    }
                    reloadTab(currentTab);
                    serviceRepaints();
                    requestRepaintIfShown();
                    needsRefresh = true;
                }
            }
        } else if (list.size() > 0) {
            int top = tabY + (tabBarHeight + titleHeight + 1);
            for (int i = 0; i < ((height - (tabBarHeight + titleHeight)) / rowHeight) && i < list.size(); i++) {
                if (!((y >= (top + i * rowHeight + 3)) && (y <= (top + i * rowHeight + 3 + (rowHeight) - 1)))) {
                    continue;
                }

                autoSelectOnline = false;
                selectedIndex = topIndex + i;
                if (selectedIndex >= list.size()) {
                    selectedIndex -= list.size();
                }
                // a second tap on the same row within 300 ms opens the entry
                if (now - lastReleaseTime <= 300 && selectedIndex == lastTappedIndex) {
                    lastTappedIndex = -1;
                    if (list.size() > 0 && selectedIndex > -1 && selectedIndex < list.size()) {
                        openEntry((Element) list.elementAt(selectedIndex));
                    }
                    break;
                }
                lastTappedIndex = selectedIndex;
                repaintRegion(0, tabBarHeight, getWidth(), getHeight() - (tabBarHeight));
                needsRefresh = true;
                if (list.size() > 0 && selectedIndex > -1 && selectedIndex < list.size()) {
                    onEntryFocused((Element) list.elementAt(selectedIndex));
                }
                break;
            }
        }
        lastReleaseTime = System.currentTimeMillis();
    }
}
