/*
 * Acts as the MIDlet entry point. It reads application properties and stored settings into static
 * fields, drives login and logout through WvSessionManager, and routes every screen change.
 * Screens are first recorded with setScreen, nextScreen or alertScreen, and appear only when
 * finalScreen runs under _gui_monitor; a queued alert is shown above the recorded screen. Settings
 * live in the config array, and saveSettings writes config[i] to record i of the "constants"
 * store. Many session and chat callbacks only raise static flags such as
 * updateFriendsListAfterCommand, which noMoreCommands later uses to refresh the contact list, show
 * queued messages and play tones. Exiting runs on a separate thread through run().
 */
package ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.AlertSoundPlayer;
import unnamed.ProtocolClient;
import unnamed.ChatEventListener;
import unnamed.Room;
import unnamed.WvSessionManager;
import unnamed.ChatForm;
import unnamed.ChatMessage;
import unnamed.ChatListener;
import unnamed.IdleTimerThread;
import unnamed.ManagedThread;
import unnamed.ContactManager;
import unnamed.TextScreen;
import unnamed.Element;
import unnamed.Person;
import unnamed.HttpRequest;
import unnamed.FriendsScreen;
import unnamed.ContactsCanvas;
import unnamed.RosterScreen;
import unnamed.CirClient;
import unnamed.WrappedForm;

/**
 * Main class, implements the MIDlet API. Controls the flow and brings together the different components (different kinds
 * of display (LCDUI screens, canvas etc.), sound, vibrate controls, the connection, the data model etc.
 */
public class Main extends MIDlet implements Runnable, CommandListener, ChatListener, ChatEventListener, ItemStateListener, PlayerListener {

    /**
     * Set by loginScreenNamePwd to the stored user name; tryToCreateConnectionAndLogin compares
     * the newly typed name against it and clears the stored display name when they differ.
     */
    private static String lastUserName = null;
    public static boolean unableToGetContactSound = false;
    public static boolean unableToGetNewMsgSound = false;
    public static final String APP_PREFIX = "/web/app.dll";
    /**
     * Replaced by the MIDlet-Version property in updateClientVersion and written to
     * config[RECORD_ID_LAST_MIDLET_VERSION] on every exit.
     */
    public static String VERSION = "4.2.0.63";
    /**
     * Replaced by a non-empty MIDlet-Name property. It is also the title backScreen checks to
     * recognise the contacts screen, and the wait title used when resuming a stored session.
     */
    public static String CLIENT_NAME = "Messenger";
    /**
     * Each RECORD_ID_ value is both an index into config and the record id in the "constants"
     * store. config[0] is never written or read from storage, because the loops start at
     * RECORD_ID_USERNAME. RECORD_ID_ALERT_VOLUME (17) is the last index, matching the 18 entries
     * of config.
     */
    public static final int RECORD_ID_USERNAME = 1;
    public static final int RECORD_ID_PASSWORD = 2;
    public static final int RECORD_ID_IS_AUTO_LOGIN = 3;
    public static final int RECORD_ID_LAST_MIDLET_VERSION = 4;
    public static final int RECORD_ID_HOST = 5;
    public static final int RECORD_ID_IS_EXIT_WITHOUT_LOGOUT = 6;
    public static final int RECORD_ID_DISPLAY_NAME = 7;
    public static final int RECORD_ID_SAFETY_TIPS = 8;
    public static final int RECORD_ID_IS_SAVE_PWD = 9;
    public static final int RECORD_ID_LAST_SESSION_ID = 10;
    public static final int RECORD_ID_SYNCH_PERSISTENCY = 11;
    public static final int RECORD_ID_TCP_ADDRESS = 12;
    public static final int RECORD_ID_TCP_PORT = 13;
    public static final int RECORD_ID_VIEW_TYPE = 14;
    public static final int RECORD_ID_MSG_INDICATOR = 15;
    public static final int RECORD_ID_STATUS_INDICATOR = 16;
    public static final int RECORD_ID_ALERT_VOLUME = 17;
    /**
     * Set when SeamlessLogin is "1". tryToLogin then connects without showing a form, and a failed
     * login shows a Relogin/Exit alert instead of the credential form.
     */
    public static boolean IS_SEAMLESS_REGISTRATION = false;
    public static final String TEXT_SEPERATOR = "~";
    /**
     * Represents the missing command
     */
    public static final int NO_COMMAND = 0;
    /**
     * Command ids double as indexes into texts, through getCommand's getText(id), and into the
     * 90-slot commands cache. A new id must therefore be below 90, and its text entry should read
     * "label:type".
     */
    public static final int CMD_YES = 1;
    public static final int CMD_DONE = 2;
    public static final int CMD_SEND = 3;
    public static final int CMD_ADD = 4;
    public static final int CMD_WRITE = 5;
    public static final int CMD_BACK = 6;
    public static final int CMD_OK = 7;
    public static final int CMD_CANCEL = 8;
    public static final int CMD_EXIT = 9;
    public static final int CMD_LOGIN = 10;
    public static final int CMD_SELECT = 11;
    public static final int CMD_OPTIONS = 12;
    public static final int CMD_CLEAR = 13;
    public static final int CMD_SAVE = 15;
    public static final int CMD_CREATE = 16;
    public static final int CMD_MOVE = 17;
    public static final int CMD_SEARCH = 18;
    public static final int CMD_NEXT = 19;
    public static final int CMD_PREV = 20;
    public static final int CMD_PROFILE = 21;
    public static final int CMD_JOIN = 22;
    public static final int CMD_ACCEPT = 23;
    public static final int CMD_DENY = 24;
    public static final int CMD_ADD_USER = 25;
    public static final int CMD_BLOCK = 26;
    public static final int CMD_NEXT_PAGE = 27;
    public static final int CMD_PREV_PAGE = 28;
    public static final int CMD_RENAME_FRIEND = 29;
    public static final int CMD_REMOVE_FRIEND = 30;
    public static final int CMD_VIEW_DETAILS = 31;
    public static final int CMD_MOVE_TO_GROUP = 33;
    public static final int CMD_ROOM_MEMBERS = 35;
    public static final int CMD_INVITE_CONTACTS = 36;
    public static final int CMD_NO = 37;
    public static final int CMD_CONVERSATION_MEMBERS = 38;
    public static final int CMD_END_CONVERSATION = 39;
    public static final int CMD_NEW_CONTACT = 40;
    public static final int CMD_START_CONVERSATION = 43;
    public static final int CMD_SELECT_TEMPLATE = 42;
    public static final int CMD_MULTIMESSAGE = 44;
    public static final int CMD_IGNORELIST = 45;
    public static final int CMD_SETTINGS = 46;
    public static final int CMD_ABOUT = 47;
    public static final int CMD_REFRESH = 48;
    public static final int CMD_NEW_SEARCH = 49;
    public static final int CMD_SAFETY_TIPS = 50;
    public static final int CMD_START_IM = 51;
    public static final int CMD_OPEN_CONV = 52;
    public static final int CMD_HELP = 53;
    public static final int CMD_UNBLOCK = 54;
    public static final int CMD_BLOCK_AND_DELETE = 55;
    public static final int CMD_LOGOUT = 56;
    public static final int CMD_RENAME_GROUP = 57;
    public static final int CMD_REMOVE_GROUP = 58;
    public static final int CMD_NEW_GROUP = 59;
    public static final int CMD_END_CONV = 60;
    public static final int CMD_MARK = 61;
    public static final int CMD_CLEAR_SEARCH = 68;
    public static final int CMD_START_SEARCH = 69;
    public static final int CMD_UNMARK = 70;
    public static final int CMD_EDIT = 71;
    public static final int CMD_NEXT_SEARCH = 73;
    public static final int CMD_CONTACT_OPTIONS = 74;
    public static final int CMD_MY_STATUS = 75;
    public static final int CMD_RELOGIN = 76;
    public static final int CMD_VOLUME_CONTROL = 77;
    public static final int CMD_SELECT2 = 78;
    public static final int CMD_STOP = 86;
    public static final int CMD_BACK_2 = 87;
    public static final int CMD_START_CHAT = 79;
    public static final int CMD_MINIMIZE = 80;
    public static final int CMD_LEAVE_ROOM = 81;
    /**
     * Row indices into colors. loadTextResource fills rows 0 to 19 from resource ids 1050 to 1069,
     * so COLOR_0 matches id 1050 and COLOR_19 matches id 1069.
     */
    public static final int COLOR_0 = 0;
    public static final int COLOR_1 = 1;
    public static final int COLOR_2 = 2;
    public static final int COLOR_3 = 3;
    public static final int COLOR_4 = 4;
    public static final int COLOR_5 = 5;
    public static final int COLOR_6 = 6;
    public static final int COLOR_7 = 7;
    public static final int COLOR_8 = 8;
    public static final int COLOR_9 = 9;
    public static final int COLOR_10 = 10;
    public static final int COLOR_11 = 11;
    public static final int COLOR_12 = 12;
    public static final int COLOR_13 = 13;
    public static final int COLOR_14 = 14;
    public static final int COLOR_15 = 15;
    public static final int COLOR_16 = 16;
    public static final int COLOR_17 = 17;
    public static final int COLOR_18 = 18;
    public static final int COLOR_19 = 19;
    /**
     * These layout values can be overridden by resource ids 1100 to 1109 in loadTextResource. The
     * two background coordinates stay -1 until the resource or a setter provides them.
     */
    public static int backGroundImageX = -1;
    public static int backGroundImageY = -1;
    public static int nokiaTimeOut = -1;
    public static boolean ifTabFontBold = false;
    public static int topMarginFriendName = 0;
    /**
     * Resource id 1105 overrides the default of 100.
     */
    public static int globalMsgLength = 100;
    public static int sessionFocusPlace = 10;
    /**
     * Resource id 1107 set to 1 turns it on; gc() calls System.gc only while it is true.
     */
    public static boolean ifGcNeeded = false;
    public static int spaceBetweenFriendsNameAndHisIcon = 2;

    /**
     * One row of three colour components per colour. Each component is parsed from three decimal
     * digits of a resource value, and a row with no valid value keeps zeros.
     */
    public static int[][] colors = new int[23][3];
    /**
     * Indexed by text id; resource lines with ids below 1000 land here. getText turns a missing
     * entry into the id's decimal string instead of returning null.
     */
    public static String[] texts = new String[595];
    /**
     * Filled from resource ids 2000 to 4999, whose values have the form "key/value": the part
     * before the first slash becomes the key and the rest the value.
     */
    public static Hashtable emoticons = new Hashtable();
    /**
     * Receives every resource id not handled by another branch, keyed by the id's decimal string
     * without its first digit. For example, id 1403 is stored under "403". The table is passed to
     * each new WvSessionManager.
     */
    public static Hashtable errors = new Hashtable();
    /**
     * Caches downloaded alert-tone bytes under the property name that supplied their URL, so
     * playAlert downloads each tone only once.
     */
    public static Hashtable alerts = new Hashtable();
    public static final int OPERATION_GET_PROFILE = 0;

    /**
     * Stores the async operation in progress.
     */
    public static int asyncOperation = 0;
    /**
     * Set from the ShowDomain property: "1" gives true, and any other present value gives false.
     */
    public static boolean showDomainOnAdd = true;
    /**
     * Set by startApp when SMS push is enabled and PushRegistry reports a connection with pending
     * input. It is cleared again when the next incoming message raises an alert.
     */
    public static boolean wakedUpBySMS = false;
    /**
     * The most recent chat message that raised an alert in msgsListChanged.
     */
    public static ChatMessage lastMsg = null;
    /**
     * True only until the first startApp(boolean). That first call waits for the APN alert when it
     * is enabled and runs readAppProperties once.
     */
    public static boolean firstStart = true;
    /**
     * Lock shared by setScreen, finalScreen and noMoreCommands, so display switches and the
     * post-command pass never interleave. noMoreCommands also waits on it for up to 300 ms.
     */
    public static Object _gui_monitor = new Object();
    /**
     * Set by the APN alert's listener while it holds the lock on main; startApp() polls it before
     * continuing.
     */
    public boolean userAcceptedAPNMessage = false;
    private static boolean appInitialized = false;
    /**
     * playAlert enqueues tones here by property name and volume level.
     */
    public static AlertSoundPlayer mediaPlayer = new AlertSoundPlayer();
    /**
     * Once any tone cannot be loaded, this stays true and playAlert returns at once for both
     * message and contact tones.
     */
    public static boolean unableToGetSound = false;
    /**
     * Lazy cache filled by getCommand. isCommand compares by identity, so a command only matches
     * when it came from getCommand with the same id.
     */
    public static final Command[] commands = new Command[90];
    /**
     * The single instance, assigned in the constructor. Static helpers reach instance members such
     * as getMidletProperty through it.
     */
    public static Main main;
    /**
     * Default values by record id, with index 0 as a placeholder that is never stored.
     * resetConfiguration repeats the same literal. For example, the alert volume at index 17
     * defaults to "0", which playAlert maps to level 100.
     */
    public static String[] config = {"X", "", "", "N", "", "imps.messenger.example", "N", "", "F", "N", "", "Y", "", "", "1",
            "1", "0", "0"};
    public static int lastSelected = 0;
    public static byte[] msgAlertData = null;
    public static byte[] contactAlertData = null;
    /**
     * Contact model for the current user. createConnectionAndLogin creates one, and loginDone
     * replaces it with the loaded or freshly built model.
     */
    public static ContactManager dm;

    /**
     * Runs at the start of every startApp(boolean), so a restart after exit or relogin does not
     * carry over the last message, SMS wake state or async operation.
     */
    private void resetStartupState() {
        lastMsg = null;
        wakedUpBySMS = false;
        showDomainOnAdd = true;
        asyncOperation = 0;
    }

    /**
     * Runs only on the first start. It returns false only when the text resource cannot be found
     * locally or downloaded; in that case it first shows the repository alert with its exit flag
     * set, so dismissing it destroys the MIDlet.
     */
    private boolean readAppProperties() {
        try {
            ContactsCanvas.registerLogoImages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // An exception thrown while loading the resource is swallowed here, so startup
            // continues with whatever texts were read.
            if (!main.loadTextResource("/img/r")) {
                showApnAlert("RepositoryAlertMessage", true);
                return false;
            }
        } catch (Exception e) {
        }
        // The property name is used exactly as written. Any value other than "0" turns years on in
        // dates; an absent property keeps the current setting.
        String enableLongDate = getMidletProperty("EenableLongDate");
        if (enableLongDate != null) {
            WvSessionManager.useYearInDate = !enableLongDate.equals("0");
        }
        String useragent = getMidletProperty("UserAgent");
        if (useragent != null && useragent.length() > 0) {
            WvSessionManager.userAgent = useragent;
        }
        String contentlang = getMidletProperty("ContentLanguage");
        if (contentlang != null && contentlang.length() > 0) {
            WvSessionManager.language = contentlang;
        }
        // The constructor applies the Host property before it reads the stored settings, so a
        // stored host overwrites it there. Reapplying it here makes the property win from the
        // first start on.
        String propHost = getMidletProperty("Host");
        if (propHost != null) {
            config[RECORD_ID_HOST] = propHost;
        }
        System.out.println("Host:" + propHost);
        return true;
    }

    /**
     * Never returns null. With no entry the id itself is returned as text; for example, a missing
     * id 82 yields "82".
     */
    public static String getText(int text_id) {
        String txt = texts == null ? null : texts[text_id];
        if (txt == null) {
            txt = Integer.toString(text_id);
        }
        return txt;
    }

    public String getTextString(int text_id) {
        return getText(text_id);
    }

    public static String getImageFolder() {
        String imageFolder = main.getMidletProperty("Images");
        if (imageFolder == null || imageFolder.length() == 0) {
            imageFolder = "/web/j2me/";
        }
        if (imageFolder.indexOf("http") == -1) {
            imageFolder = "http://" + config[RECORD_ID_HOST] + imageFolder;
        }
        return imageFolder;
    }

    /**
     * Retrieves the command specified by the provided id
     * @param id the command id
     * @return the command specified by the provided id
     */
    public static Command getCommand(int id) {
        // Builds the command only once per id. Later calls return the same object, which isCommand
        // relies on.
        if (commands[id] == null) {
            // NO_COMMAND has no text entry, so it gets a one-space label and type 1.
            String cmdText = id == NO_COMMAND ? " :1" : getText(id);
            int type = Command.SCREEN;
            if (id == CMD_SELECT2) {
                cmdText = getText(CMD_SELECT);
            }
            try {
                // The text has the form "label:type". For example, "Back:2" gives label "Back" and
                // type 2, which is Command.BACK. When there is no colon, or the type is not a
                // number, the parse fails and the whole text stays as the label with type SCREEN.
                int pos = cmdText.indexOf(":");
                type = Integer.parseInt(cmdText.substring(pos + 1));
                cmdText = cmdText.substring(0, pos);
            } catch (Exception e) {
                type = Command.SCREEN;
            }
            // CMD_SELECT2 reuses CMD_SELECT's label but is forced to EXIT type, so it is a
            // separate Command object that can sit in a different softkey slot.
            if (id == CMD_SELECT2) {
                type = Command.EXIT;
            }
            try {
                // BACK commands get priority 1 and all others 0. If the Command constructor
                // rejects the parsed type, a SCREEN command with the same label is built instead.
                commands[id] = new Command(cmdText, type, type == Command.BACK ? 1 : 0);
            } catch (Exception e) {
                commands[id] = new Command(cmdText, Command.SCREEN, 0);
            }
        }
        return commands[id];
    }

    /**
     * Checks if the specified command is equal to the one corresponding to provided id
     * @param cmd the tested command
     * @param id the compared command id
     * @return true if the provided command match the one specified by the id
     */
    public static boolean isCommand(Command cmd, int id) {
        // A null cache slot never matches a non-null command. The commands passed in must
        // therefore come from getCommand, not be created separately.
        return cmd == commands[id];
    }

    /**
     * Resets the configuration to its defaults, keeping the host, and deletes the stored constants.
     */
    public static void resetConfiguration() {
        // The host is kept across the reset so the client can still reach the same server. The
        // defaults are saved first and then the whole "constants" store is deleted, so the next
        // constructor takes the no-store path and treats the application as not installed.
        String cachedHost = config[RECORD_ID_HOST];
        config = new String[]{"X", "", "", "N", "", "imps.messenger.example", "N", "", "F", "N", "", "Y", "", "", "1", "1", "0", "0"};
        config[RECORD_ID_HOST] = cachedHost;
        saveSettings();
        System.out.println("deleting constants");
        try {
            RecordStore.deleteRecordStore("constants");
        } catch (Exception e) {
        }
    }

    /**
     * Queues an alert to be displayed by the next finalScreen() call, above the current screen.
     * @param alert the alert screen to display to the user
     */
    public static void alertScreen(Alert alert) {
        // Clearing isWait lets a later pleaseWait show the wait form again. The alert itself
        // appears only when finalScreen runs, above whatever currentDisplayable is then.
        isWait = false;
        pendingAlert = alert;
    }

    /**
     * Add a screen to be displayed to the user. The screen is added to the last position in the screen stack and the displayed.
     * User interaction event will be routed to this screen until diverted to another screen or removed from the screen stack.
     * @param screen the screen to be added and displayed.
     */
    public static void nextScreen(Displayable screen) {
        // backIndex counts the screens on the stack. The screen goes into slot backIndex, the
        // count then grows by one, and the screen is only recorded, not shown, until finalScreen.
        screenStack[backIndex++] = screen;
        isWait = false;
        setScreen(screen);
    }

    /**
     * Removes the last screen from the screen stack and displays the screen which is now last in the stack.
     */
    public static void backScreen() {
        // The count never drops below 1, so popping the last remaining screen redisplays
        // screenStack[0].
        backIndex--;
        if (backIndex < 1) {
            backIndex = 1;
        }
        for (int i = 0; i < 10; ++i) {
        }
        isWait = false;
        setScreen(screenStack[backIndex - 1]);
        // Clears the slot that was just popped so it no longer holds the screen.
        screenStack[backIndex] = null;
        // Returning to a screen titled CLIENT_NAME, meaning the contacts screen, makes sure the
        // list exists and refreshes it when visible.
        if (screenStack[backIndex - 1] instanceof Screen && ((Screen) screenStack[backIndex - 1]).getTitle().equals(CLIENT_NAME)) {
            getFriendsList();
            ContactsCanvas.refreshOnVisible(false);
        }
    }

    /**
     * Asks the platform to open the URL and then ends the MIDlet whether or not the request
     * succeeded.
     */
    public void activateBrowser(String href) {
        try {
            platformRequest(href);
        } catch (ConnectionNotFoundException ex) {
            System.err.println("Unable to start browser with url " + href);
        }
        exiting = true;
        notifyDestroyed();

    }

    /**
     * Causes the application to return to main screen
     */
    public static void homeScreen() {
        // While a chat form is current and system messages are queued, the stack is left alone so
        // the chat stays. Otherwise the stack is cleared and the contacts screen becomes its only
        // entry. The session is paused in both cases, and the caller must still call finalScreen.
        if (!(getCurrentScreen() instanceof ChatForm) || pendingMessages.size() == 0) {
            backIndex = 0;
            nextScreen(getFriendsList());
        }
        isWait = false;
        if (getConnection() != null) {
            getConnection().pauseSession();
        }
    }

    /**
     * Display a wait message, shows it immediately and allows some work to be performed on the background
     * while displayed.
     * @param title the title to display
     */
    public static void pleaseWait(String title) {
        // Reentry guard: while a wait form is up, later calls change nothing, not even the title.
        if (isWait) {
            return;
        }

        isWait = true;
        waitForm.setTitle(title);
        waitForm.removeCommand(getCommand(CMD_BACK_2));
        waitForm.removeCommand(getCommand(CMD_CANCEL));
        // Text 82 marks a login wait. It sets isWaitLogin and offers CMD_BACK_2, which
        // commandAction turns into cancelling the login. Every other wait offers CMD_CANCEL.
        if (title.equals(getText(82))) {
            isWaitLogin = true;
            waitForm.addCommand(getCommand(CMD_BACK_2));
            waitForm.setContent(getText(85), ContactsCanvas.getCachedImage("logo"));
        } else {
            waitForm.setContent(getText(159), ContactsCanvas.getCachedImage("logo"));
            waitForm.addCommand(getCommand(CMD_CANCEL));
        }
        // Unlike most screen changes, the wait form is shown immediately. The contacts screen's
        // run method is then started on a new thread to do work in the background.
        setScreen(waitForm);
        finalScreen();
        new Thread(getFriendsList()).start();
    }

    /**
     * Records the given screen as the one to be displayed. setScreen() does not cause the screen to be displayed immediately.
     * Use finalScreen() afterwards to cause the screen to be updated.
     * @param s the screen to be displayed
     */
    public static void setScreen(Displayable s) {
        // Alerts must go through alertScreen, which shows them above currentDisplayable; passing
        // one here throws.
        synchronized (_gui_monitor) {
            if (s instanceof Alert) {
                throw new RuntimeException("Alert in setScreen");
            } else {
                currentDisplayable = s;
            }
        }
    }

    /**
     * Causes the screen passed the last setScreen() operation to be displayed immediately. That is, the UI is updated.
     * A pending alert is shown first, above that screen.
     */
    public static void finalScreen() {
        synchronized (_gui_monitor) {
            // memCheck only updates its alert text after ready2, and it is skipped entirely until
            // the contact list has arrived.
            if (ready) {
                memCheck(null);
            }
            Display disp = Display.getDisplay(main);
            // Both flags are captured before the 100 ms pause, so the decision is based on the
            // state at entry.
            boolean needSet = disp.getCurrent() != currentDisplayable;
            boolean pending = pendingAlert != null;
            ManagedThread.sleep(100);
            if (pending) {
                // The pending alert is shown with currentDisplayable as the screen to return to,
                // and is then cleared so it is shown only once.
                disp.setCurrent(pendingAlert, currentDisplayable);
                pendingAlert = null;
            } else if (needSet) {
                try {
                    // A wrapped form with a remembered item is shown, then that item is focused.
                    if (currentDisplayable instanceof WrappedForm) {
                        Item currentItem = ((WrappedForm) currentDisplayable).getItem();

                        if (currentItem != null) {
                            try {
                                disp.setCurrent(currentDisplayable);
                                disp.setCurrentItem(currentItem);
                            } catch (Exception e) {
                            }
                        } else {
                            disp.setCurrent(currentDisplayable);
                        }
                    } else if (currentDisplayable instanceof Canvas) {
                        // With the property SetTitleWithForm set to 1, a canvas is shown via an
                        // empty Form carrying its title. After 100 ms a helper thread switches to
                        // getDisplayedScreen(), which by then may be a newer screen.
                        int withForm = 0;

                        try {
                            withForm = Integer.parseInt(main.getAppProperty("SetTitleWithForm"));
                        } catch (Throwable t) {
                        }
                        if (withForm == 1) {
                            Form f = new Form(currentDisplayable.getTitle());
                            Display.getDisplay(main).setCurrent(f);
                            new Thread() {

                                public void run() {
                                    try {
                                        sleep(100);
                                    } catch (Throwable t) {
                                    }
                                    Display.getDisplay(main).setCurrent(getDisplayedScreen());
                                }
                            }.start();
                        } else {
                            disp.setCurrent(currentDisplayable);
                        }
                    } else {
                        disp.setCurrent(currentDisplayable);
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Retrieves the last screen that was set by setScreen(), even if finalScreen() was not yet called. Useful
     * when wanting to display an alert, for example which should take place immediately after the current screen.
     * The currentDisplayable field updated by setScreen() and read by finalScreen().
     * @return the screen which will be set as the current screen but is not necessarily displayed.
     */
    public static Displayable getCurrentScreen() {
        return currentDisplayable;
    }

    /**
     * Returns the static WvSessionManager instance; it is null before a connection is created and
     * after logout or relogin.
     */
    public static WvSessionManager getConnection() {
        return WvSessionManager.currentInstance;
    }
    /**
     * Holds at most 50 screens; backIndex is the number in use, and slot backIndex - 1 is the top.
     */
    private static Displayable screenStack[] = new Displayable[50];
    public static int backIndex = 1;
    private static Displayable currentDisplayable;
    private static Alert pendingAlert;
    /**
     * ready is set by friendListDone. ready2 follows it on the next noMoreCommands pass and gates
     * msgsListChanged and memCheck. isWait is true while the wait form shown by pleaseWait has not
     * been replaced through nextScreen, backScreen, homeScreen or alertScreen.
     */
    public static boolean ready, ready2, isWait; // ready = friendsList received
    /**
     * True while a login wait is in progress; noMoreCommands clears it after showing a queued
     * message or going home.
     */
    public static boolean isWaitLogin = false;
    /**
     * False when the constructor finds no "constants" store, meaning the first run or a run after
     * resetConfiguration.
     */
    public static boolean isInstalled = true;
    public static TextScreen waitForm;
    public static Form changeAlias = null;
    /**
     * System messages queued by handleSysMsg. noMoreCommands shows one per pass, and homeScreen
     * will not leave a chat form while any remain.
     */
    public static Vector pendingMessages = new Vector();
    /**
     * Entity passed to refreshAndUpdate on the next noMoreCommands pass, and cleared after that
     * pass uses it.
     */
    public static Element pendingEntity = null; // entity refreshed in the contacts list once the pending commands are done
    private static String userName;
    /**
     * The WrappedForm built by loginScreenNamePwd. Its items are the logo, the message, the user
     * field, an optional domain, the password field and the two check groups.
     */
    private static Form loginForm;
    /**
     * Consulted by getMidletProperty only when the application descriptor has no value for the
     * name.
     */
    public Hashtable propertyOverrides = new Hashtable();
    private boolean autoLoginReset = true;
    /**
     * Reused by later login screens. Only item 0 survives between uses; every other item is
     * deleted and appended again.
     */
    public static Form cachedLoginForm = null;
    /**
     * Set as soon as exit starts, so repeated exit calls return early. createConnectionAndLogin
     * clears it for a new session.
     */
    public boolean exiting = false;
    /**
     * Set after a successful login. While it is set, the item listener and loginDone leave the
     * auto-login choice unchanged.
     */
    public static boolean loginDoneFlag = false;
    public static Alert memAlert = null; // to check memory

    private final byte[] readBuffer = new byte[500];

    public List resultList = null;
    public int resultIndex = 0;
    public Vector results = new Vector();

    /**
     * Reads descriptor properties into static settings of this and other classes; each number that
     * fails to parse leaves the previous value. Any Throwable in that block stops the rest of the
     * property reading silently. The constructor then loads the stored settings.
     */
    public Main() {
        try {
            ManagedThread.shuttingDown = false;
            main = this;
            ready = false;
            ready2 = false;
            isWait = false;
            backIndex = 0;
            String propHost = getMidletProperty("Host");
            if (propHost != null) {
                config[RECORD_ID_HOST] = propHost;
            }
            String clName = getMidletProperty("MIDlet-Name");
            if (clName != null && clName.length() > 0) {
                CLIENT_NAME = clName;
            }
            // Creates the wait form that every later pleaseWait reuses. It is shown immediately
            // only when InitMessage is defined.
            waitForm = new TextScreen(CLIENT_NAME, "", ContactsCanvas.getCachedImage("logo"), null);
            waitForm.centered = true;
            int topMargin = 20;
            try {
                String wtm = getAppProperty("SpacerHeight");
                if (wtm != null) {
                    topMargin = Integer.parseInt(wtm);
                }
            } catch (Exception wtmx) {
            }
            waitForm.setTopMargin(topMargin);
            String initMessage = getAppProperty("InitMessage");
            waitForm.setContent(initMessage != null ? initMessage : "", ContactsCanvas.getCachedImage("logo"));
            waitForm.setCommandListener(main);
            if (getAppProperty("InitMessage") != null) {
                Display.getDisplay(this).setCurrent(waitForm);
            }
            // Shows the APN alert now; startApp() later blocks until the user accepts it.
            if (isApnAlertEnabled()) {
                showApnAlert("ApnAlertMessage", false);
            }
            String exType = getMidletProperty("CheckContentType");
            WvSessionManager.useMimeTypeHints = exType != null && exType.equals("1");
            String seamlessLogin = getMidletProperty("SeamlessLogin");
            IS_SEAMLESS_REGISTRATION = seamlessLogin != null && seamlessLogin.equals("1");
            updateClientVersion();

            String searchLimit = getMidletProperty("SearchLimit");
            try {
                WvSessionManager.setSearchLimit(Integer.parseInt(searchLimit));
            } catch (Exception e) {
            }
            String smsPort = getMidletProperty("SMCIRPort");
            try {
                unnamed.CirClient.setSmsPort(Integer.parseInt(smsPort));
            } catch (Exception e) {
            }
            String pushListener = getMidletProperty("RegisterConnection");
            if (pushListener != null && pushListener.equals("1")) {
                unnamed.CirClient.registerPush = true;
            }
            String maxFriends = getMidletProperty("MaxFriendsNumber");
            if (maxFriends != null) {
                try {
                    ContactManager.maxFriends = Integer.parseInt(maxFriends);
                } catch (Exception e) {
                }
            }

            // Any SaveMessages value other than "0" marks ContactManager as not initialized.
            if (main.getMidletProperty("SaveMessages") != null && !main.getMidletProperty("SaveMessages").equals("0")) {
                ContactManager.initialized = false;
            }

            String maxRecentChats = getMidletProperty("MaxConversations");
            if (maxRecentChats != null) {
                try {
                    ContactManager.maxRecentChats = Integer.parseInt(maxRecentChats);
                } catch (Exception e) {
                }
            }
            String nbChars = getMidletProperty("MaxDisplayNameLength");
            if (nbChars != null) {
                try {
                    ContactManager.maxDisplayNameLength = Integer.parseInt(nbChars);
                } catch (Exception e) {
                }
            }
            String displayDomain = getMidletProperty("ShowDomain");
            if (displayDomain != null) {
                showDomainOnAdd = displayDomain.equals("1");
            }
            String uka = getMidletProperty("UseKeepAlive");
            if (uka != null && uka.equals("0")) {
                unnamed.CirClient.adjustTimeout = false;
            }
            String defaultContentType = getMidletProperty("DefaultContentType");
            if (defaultContentType != null && defaultContentType.length() > 0) {
                WvSessionManager.contentTypeOverride = defaultContentType;
            }
            String parserSize = getMidletProperty("ParserSizeInKB");
            try {
                if (parserSize != null) {
                    unnamed.ProtocolClient.parserSizeInKb = Integer.parseInt(parserSize);
                }
            } catch (Exception e) {
            }
            String backgroundEnabled = getMidletProperty("BackgroundEnabled");
            isBackgroundModeEnabled = backgroundEnabled != null && backgroundEnabled.equals("1");
            String multi = main.getMidletProperty("Multitask");
            isMultiTaskingEnabled = multi != null && multi.equals("1");

            String pers = getMidletProperty("PersistencyEnabled");
            ContactManager.persistencyEnabled = pers != null && pers.equals("1");
            String tcpEnabled = getMidletProperty("TCPCIREnabled");
            unnamed.CirClient.tcpEnabled = tcpEnabled != null && tcpEnabled.equals("1");
            String smsEnabled = getMidletProperty("SMSCIREnabled");
            unnamed.CirClient.smsEnabled = smsEnabled != null && smsEnabled.equals("1");

            String httpEnabled = getMidletProperty("HTTPCIREnabled");
            // enabled unless explicitly set to 0
            unnamed.CirClient.cirPollingEnabled = !(httpEnabled != null && httpEnabled.equals("0"));

            String cirTimeOut = getMidletProperty("TCPCIRReconnectRate");
            try {
                unnamed.CirClient.reconnectDelay = Integer.parseInt(cirTimeOut);
            } catch (Exception e) {
            }
            String cirReconnectCount = getMidletProperty("TCPCIRReconnectCount");
            try {
                unnamed.CirClient.reconnectAttempts = Integer.parseInt(cirReconnectCount);
            } catch (Exception e) {
            }
            String pingRate = getMidletProperty("TCPPingRate");
            try {
                unnamed.CirClient.pingInterval = Integer.parseInt(pingRate);
            } catch (Exception e) {
            }
            RosterScreen.reset();
            // Passes five optional header values from the descriptor to HttpRequest; absent
            // properties pass null.
            unnamed.HttpRequest.setGlobalHeaders(getMidletProperty("X-H3G-CC"), getMidletProperty("X-H3G-MSISDN"), getMidletProperty("X-H3G-ORG-ID"), getMidletProperty("X-H3G-PARTY-ID"), getMidletProperty("X-User-Agent"));
        } catch (Throwable ex) {
        }

        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("constants", false);
            int i;
            // Reads records 1 to min(17, record count) into config, decoding each one with
            // ProtocolClient.decode and trimming it. A record with no data reads as null and keeps
            // the default. For example, a store with 10 records fills config[1] to config[10] and
            // leaves the rest at their defaults.
            for (i = RECORD_ID_USERNAME; i < config.length && i <= rms.getNumRecords(); i++) {
                byte[] dat = rms.getRecord(i);
                config[i] = dat != null ? ProtocolClient.decode(dat).trim() : config[i];
            }

            // Records beyond the config array are read and discarded.
            if (i <= rms.getNumRecords()) {
                while (i <= rms.getNumRecords()) {
                    rms.getRecord(i);
                    i++;
                }
            }

            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (Exception e) {
            }
        } catch (RecordStoreNotFoundException rnf) {
            // No store means a first run or a reset: a ViewType of "1" sets the stored view type
            // to "0", and auto-login and exit-without-logout are forced off.
            String viewType = getMidletProperty("ViewType");
            if (viewType != null && viewType.equals("1")) {
                config[RECORD_ID_VIEW_TYPE] = "0";
            }
            isInstalled = false;
            config[RECORD_ID_IS_AUTO_LOGIN] = "N";
            config[RECORD_ID_IS_EXIT_WITHOUT_LOGOUT] = "N";
        } catch (Exception ex) {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (Exception e) {
            }
            // On any other read failure, the trimmed ViewType property, when present, replaces the
            // stored view type.
            if (getMidletProperty("ViewType") != null) {
                config[RECORD_ID_VIEW_TYPE] = getMidletProperty("ViewType").trim();
            }
        }
    }

    /**
     * Fills ten template slots from the "templates" store in record order; with fewer than ten
     * records the remaining slots stay null. A missing store, or any other exception, replaces all
     * ten with texts 270 to 279.
     */
    public static void loadTemplates() {
        ContactsCanvas.templates = new String[10];
        RecordStore rms;
        try {
            rms = RecordStore.openRecordStore("templates", false);
            ByteArrayInputStream bais;
            DataInputStream dis;
            int n = 0, l;
            l = rms.getNumRecords();
            for (int i = 1; i <= l; i++) {
                bais = new ByteArrayInputStream(rms.getRecord(i));
                dis = new DataInputStream(bais);
                ContactsCanvas.templates[n++] = dis.readUTF();
            }
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            for (int i = 0; i < ContactsCanvas.templates.length; i++) {
                ContactsCanvas.templates[i] = ContactsCanvas.getText(270 + i);
            }
        }
    }

    /**
     * Writes template i as a UTF string to record i + 1. Existing records are overwritten and
     * missing ones appended, and every error is swallowed.
     */
    public static void storeTemplates() {
        RecordStore rms;
        try {
            rms = RecordStore.openRecordStore("templates", true);
            ByteArrayOutputStream baos;
            DataOutputStream dos;
            int n = 1;
            for (int i = 0; i < ContactsCanvas.templates.length; i++) {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeUTF(ContactsCanvas.templates[i]);
                byte[] buf = baos.toByteArray();
                if (n <= rms.getNumRecords()) {
                    rms.setRecord(n, buf, 0, buf.length);
                } else {
                    rms.addRecord(buf, 0, buf.length);
                }
                n++;
            }
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the MIDlet execution flow, waiting first for the APN alert to be accepted when it is enabled.
     */
    public void startApp() {
        if(firstStart && isApnAlertEnabled()) {
            // Polls in 200 ms steps on main's monitor. showApnAlert's listener sets
            // userAcceptedAPNMessage and calls notifyAll under the same lock.
            synchronized(main) {
                while(!main.userAcceptedAPNMessage) {
                    try {
                        main.wait(200);
                    } catch(InterruptedException ex) {
                    }
                }
            }
        }
        startApp(true);
    }

    /**
     * multiTasking is false when called from a relogin or a restart after exit, which prevents
     * those restarts from being treated as SMS wake-ups.
     */
    public void startApp(boolean multiTasking) {
        resetStartupState();
        if (firstStart) {
            firstStart = false;
            if(!readAppProperties()) {
                return;
            }
        }
        try {
            wakedUpBySMS = false;
            if (unnamed.CirClient.smsEnabled && multiTasking && PushRegistry.listConnections(true).length > 0) {
                wakedUpBySMS = true;
            }
            inShowTOC = false;
            ManagedThread.shuttingDown = false;
            ContactsCanvas.needsRefresh = false;
            ContactsCanvas.needsRepaint = false;

            // pauseApp sets inactive. A resume after a pause reconnects the existing session
            // instead of starting a new login.
            if (!WvSessionManager.inactive) {

                // The contacts screen is initialized on its own thread so the login flow below is
                // not delayed.
                new Thread(new Runnable() {

                    public void run() {
                        getFriendsList().initScreen();
                    }
                }).start();

                // An existing connection, or an exit in progress, shows the login form with text
                // 470 instead of attempting an automatic login.
                if ((getConnection() != null) || (main.exiting)) {
                    loginScreen(ContactsCanvas.getText(470));
                } else {
                    System.out.println("config[IS_AUTO_LOGIN_RECORD_ID]=" + config[RECORD_ID_IS_AUTO_LOGIN]);

                    // Woken by an incoming SMS: show the prompt with texts 569 and 570 and
                    // OK/Cancel. If the stored message indicator is 1, also vibrate for 1500 ms at
                    // volume "3" or otherwise play the message tone.
                    if (wakedUpBySMS) {
                        getFriendsList();
                        ContactsCanvas.showCommandsScreen(569, ContactsCanvas.getText(570), null, new Command[]{getCommand(CMD_OK), getCommand(CMD_CANCEL)});
                        finalScreen();
                        if (Integer.parseInt(config[RECORD_ID_MSG_INDICATOR]) == 1) {
                            if (config[RECORD_ID_ALERT_VOLUME].equals("3")) {
                                Display.getDisplay(this).vibrate(1500);
                            } else {
                                playAlert("AlertToneMsg");
                            }
                        }
                    } else {
                        tryToLogin();
                    }
                }
                WvSessionManager.inactive = false;
            } else {
                WvSessionManager.inactive = false;
                // Resume path: reconnect, put focus back in the chat input when the chat form is
                // showing, and go to the contacts screen once the list is ready.
                WvSessionManager.currentInstance.reconnect();
                try {
                    if (ChatForm.instance != null && ChatForm.instance.isShown()) {
                        Display.getDisplay(this).setCurrentItem(ChatForm.inputField);
                    }
                } catch (Exception e) {
                }
                if (ready) {
                    homeScreen();
                    finalScreen();
                }
            }
        } catch (Exception e) {
        }
        ManagedThread.shuttingDown = false;
    }

    public void tryToLogin() {
        // Tries in this order: resume the stored session id; otherwise log in fresh when
        // auto-login, seamless registration or exit-without-logout is set; otherwise show the
        // login form.
        if (config[RECORD_ID_LAST_SESSION_ID].length() > 0) {
            createConnectionAndLogin(config[RECORD_ID_LAST_SESSION_ID], true);
        } else if ((config[RECORD_ID_IS_AUTO_LOGIN].equals("Y")) || (IS_SEAMLESS_REGISTRATION) || (config[RECORD_ID_IS_EXIT_WITHOUT_LOGOUT].equals("Y"))) {
            createConnectionAndLogin(null, true);
        } else {
            loginScreen(ContactsCanvas.getText(470));
        }
    }
    /**
     * Items of the login form, read by the login and back handlers. pass is dropped after a
     * successful login.
     */
    public static TextField user, pass, otherDomain;
    /**
     * When domainCheck is null, getDefaultDomain returns an empty string and no domain is appended
     * to user names.
     */
    public static ChoiceGroup saveCheck, autoCheck, domainCheck = null;

    /**
     * Computes the default domain to be used in account entry, from the selected domain or, when the last
     * choice is selected, from the domain typed by the user.
     * @return the default domain to append to the account id
     */
    public static String getDefaultDomain() {
        if(domainCheck == null) {
            return "";
        }
        String ret = domainCheck.getString(domainCheck.getSelectedIndex());
        // The last choice means the domain is typed in otherDomain, and an '@' is added when
        // missing; for example, "abc" becomes "@abc".
        if (domainCheck.isSelected(domainCheck.size() - 1)) {
            ret = otherDomain.getString();
            if (ret.length() > 0 && ret.charAt(0) != '@') {
                ret = "@" + ret;
            }
        }
        if (ret.length() == 0) {
        }
        return ret;
    }
    /**
     * The domain computed when the login form was last built.
     */
    public static String lastDefaultDomain = "";

    /**
     * Displays the login screen with an alert message with the reason of failure (password incorrect, connection failure etc.)
     */
    public static void loginScreenNamePwd(String message) {
        lastUserName = config[RECORD_ID_USERNAME];
        inTOC = false;

        // With seamless registration and a real failure (any message other than text 470), there
        // are no credentials to enter. An alert with Relogin and Exit is shown in place of the
        // form.
        if (!message.equals(ContactsCanvas.getText(470)) && IS_SEAMLESS_REGISTRATION) {
            Displayable alert = ContactsCanvas.showAlertScreen(411, message);
            alert.removeCommand(getCommand(CMD_OK));
            alert.addCommand(getCommand(CMD_RELOGIN));
            alert.addCommand(getCommand(CMD_EXIT));
            alert.setCommandListener(Main.main);
            finalScreen();
            return;
        }

        // The first call builds the form and caches it. Later calls reuse it, and only item 0 is
        // kept.
        if (cachedLoginForm == null) {
            loginForm = new WrappedForm(getText(82));
        } else {
            loginForm = cachedLoginForm;
        }
        Image im = ContactsCanvas.getCachedImage("app_logo");
        if (im != null) {
            ImageItem ii = new ImageItem(null, im, ImageItem.LAYOUT_DEFAULT, null, Item.PLAIN);
            ii.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            // The logo is appended only on the first build, so it stays as item 0 and survives the
            // cleanup below.
            if (cachedLoginForm == null) {
                loginForm.append(ii);
            }
        }
        userName = config[RECORD_ID_USERNAME];
        String passwordValue = "";
        // The stored password is prefilled only when saving the password is enabled.
        if (config[RECORD_ID_IS_SAVE_PWD].equals("Y")) {
            passwordValue = config[RECORD_ID_PASSWORD];
        }
        user = new TextField(getText(78), userName, ContactManager.maxUserIdLength, TextField.NON_PREDICTIVE);
        user.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        pass = new TextField(getText(170), passwordValue, ContactManager.maxPasswordLength, TextField.PASSWORD | TextField.SENSITIVE);
        pass.setInitialInputMode("MIDP_LOWERCASE_LATIN");

        if (config[RECORD_ID_IS_AUTO_LOGIN].equals("N")) {
        }

        if (cachedLoginForm == null) {
            // The two check groups are created once together with the cached form. Their ticks are
            // reloaded from config on every call.
            saveCheck = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{getText(185)}, new Image[]{null});
            autoCheck = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{getText(568)}, new Image[]{null});
        }
        loginDoneFlag = false;
        saveCheck.setSelectedFlags(new boolean[]{config[RECORD_ID_IS_SAVE_PWD].equals("Y")});
        autoCheck.setSelectedFlags(new boolean[]{config[RECORD_ID_IS_AUTO_LOGIN].equals("Y")});
        if (cachedLoginForm == null) {
            loginForm.setItemStateListener(Main.main);
        }
        if (cachedLoginForm != null) {
            // Deletes index 1 size - 1 times, leaving only item 0. For example, a 7-item form
            // loses 6 items.
            int sz = cachedLoginForm.size();
            for (int i = 0; i < sz - 1; i++) {
                cachedLoginForm.delete(1);
            }
        }
        ((WrappedForm)loginForm).appendWrapped(null, message);
        loginForm.append(user);
        String domain = getDefaultDomain();
        lastDefaultDomain = domain;
        // With a default domain, the user field is removed and appended again with label 566,
        // followed by the domain as a plain string.
        if (domain.length() > 0) {
            loginForm.delete(loginForm.size() - 1);
            user.setLabel(ContactsCanvas.getText(566));
            loginForm.append(user);
            loginForm.append(domain);
        }
        loginForm.append(pass);
        loginForm.append(saveCheck);
        loginForm.append(autoCheck);
        loginForm.addCommand(getCommand(CMD_EXIT));
        loginForm.addCommand(getCommand(CMD_LOGIN));
        loginForm.setCommandListener(Main.main);
        // Puts focus on the password when a user name is already filled in, otherwise on the user
        // field; finalScreen applies this through setCurrentItem.
        if (user.getString().length() > 0) {
            ((WrappedForm) loginForm).setItem(pass);
        } else {
            ((WrappedForm) loginForm).setItem(user);
        }

        if (cachedLoginForm == null) {
            cachedLoginForm = loginForm;
        }
        nextScreen(loginForm);
        finalScreen();
    }

    /**
     * With the property RefreshChoiceOnStateChange set to 1, user edits are always handled, and
     * changed check groups are removed and appended again to force a redraw.
     */
    public void itemStateChanged(Item item) {
        int refreshChoice = 0;

        try {
            refreshChoice = Integer.parseInt(main.getAppProperty("RefreshChoiceOnStateChange"));
        } catch (Throwable t) {
        }
        if (config[RECORD_ID_USERNAME] != null && item.equals(user)) {

            // The typed name plus the default domain is compared with the stored name. For
            // example, stored "u1@x" and typed "u1" with domain "@y" differ, so the password is
            // cleared and both boxes are unticked.
            String other = ((TextField) item).getString() + getDefaultDomain();
            if ((refreshChoice == 1) || (config[RECORD_ID_USERNAME] != null && !config[RECORD_ID_USERNAME].equals("") && !other.equals(config[RECORD_ID_USERNAME]))) {
                config[RECORD_ID_USERNAME] = other;
                if (pass.getString().length() > 0) {
                    pass.setString("");
                }
                if (saveCheck != null) {
                    if (saveCheck.isSelected(0)) {
                        saveCheck.setSelectedFlags(new boolean[]{false});
                        config[RECORD_ID_IS_SAVE_PWD] = "N";
                        config[RECORD_ID_PASSWORD] = "";
                        if (refreshChoice == 1) {
                            // Removes the last two items, saveCheck and autoCheck, and appends
                            // them again in the same order.
                            loginForm.delete(loginForm.size() - 1);
                            loginForm.delete(loginForm.size() - 1);
                            loginForm.append(saveCheck);
                            loginForm.append(autoCheck);
                        }
                    }
                }

                if (autoCheck != null && !loginDoneFlag) {
                    if (autoCheck.isSelected(0)) {
                        autoCheck.setSelectedFlags(new boolean[]{false});
                        config[RECORD_ID_IS_AUTO_LOGIN] = "N";
                        if (refreshChoice == 1) {
                            loginForm.delete(loginForm.size() - 1);
                            loginForm.append(autoCheck);
                        }
                    }
                }
            }
        }


        // Unticking save-password also unticks auto-login, and ticking auto-login below also ticks
        // save-password. Auto-login is therefore only stored together with a saved password.
        if (item.equals(saveCheck)) {
            if (saveCheck.isSelected(0)) {
                config[RECORD_ID_IS_SAVE_PWD] = "Y";
            } else {
                autoLoginReset = true;
                config[RECORD_ID_IS_SAVE_PWD] = "N";
                if (autoCheck != null && !loginDoneFlag) {
                    if (autoCheck.isSelected(0)) {
                        config[RECORD_ID_IS_AUTO_LOGIN] = "N";
                        autoCheck.setSelectedFlags(new boolean[]{false});
                        if (refreshChoice == 1) {
                            loginForm.delete(loginForm.size() - 1);
                            loginForm.append(autoCheck);
                        }
                    }
                }
            }
        }

        if (item.equals(autoCheck)) {
            if (autoCheck.isSelected(0)) {
                config[RECORD_ID_IS_AUTO_LOGIN] = "Y";
                if (saveCheck != null) {
                    if (!saveCheck.isSelected(0)) {
                        config[RECORD_ID_IS_SAVE_PWD] = "Y";
                        saveCheck.setSelectedFlags(new boolean[]{true});
                    }
                }
            } else {
                config[RECORD_ID_IS_AUTO_LOGIN] = "N";
                autoLoginReset = true;
            }
        }

        // Any domain change wipes the stored credentials and auto-login and saves at once.
        if (item.equals(domainCheck)) {
            config[RECORD_ID_IS_SAVE_PWD] = "N";
            config[RECORD_ID_PASSWORD] = "";
            config[RECORD_ID_USERNAME] = "";
            config[RECORD_ID_IS_AUTO_LOGIN] = "N";
            saveSettings();
        }
    }

    /**
     * Keeps stack slot 0, so the login form, when built, becomes the second entry.
     */
    public static void loginScreen(String message) {
        backIndex = 1;
        loginScreenNamePwd(message);
    }
    public static boolean inTOC;

    public void commandAction(Command c, Displayable s) {
        // Any command counts as user activity for the idle timer.
        IdleTimerThread.resetIdleTimer();
        // List selection events are ignored here.
        if (c == List.SELECT_COMMAND) {
            return;
        }
        try {
            if (isCommand(c, CMD_EXIT) || isCommand(c, CMD_STOP)) {
                // The decision depends on the current screen's title and on the wait form's title,
                // even when the wait form is not showing.
                String waitTitle = waitForm.getTitle();
                Displayable disp = Main.getCurrentScreen();
                // Exiting from the session-closed form (text 411) logs out. Exiting from the login
                // form (text 82) ends the MIDlet at once without the logout sequence.
                if ((disp instanceof Screen && ((Screen) disp).getTitle().equals(Main.getText(411)))) {
                    main.exit(true);
                } else if ((disp instanceof Screen && ((Screen) disp).getTitle().equals(Main.getText(82)))) {
                    exiting = true;
                    notifyDestroyed();
                } else if (!waitTitle.equals(getText(82)) && waitTitle.indexOf(getText(9)) == -1) {
                    homeScreen();
                } else {
                    main.exit(true);
                }
            } else if (!isCommand(c, CMD_BACK_2) && (isCommand(c, CMD_CANCEL) || isCommand(c, CMD_BACK) || c.getCommandType() == Command.BACK)) {
                if (s instanceof Form && ((Form) s).getTitle().equals(getText(82))) {
                    userName = user != null ? user.getString() : "";
                    String domain = Main.getDefaultDomain();
                    if (userName.indexOf(getText(285)) < 0 && domain.length() > 0) {
                        userName = userName + domain;
                    }
                    userName = user != null ? userName : "";
                    config[RECORD_ID_USERNAME] = userName;
                    config[RECORD_ID_PASSWORD] = pass != null ? pass.getString() : "";
                    loginScreen(ContactsCanvas.getText(470));

                } else {
                    homeScreen();
                }

            } else if (isCommand(c, CMD_LOGIN)) {
                tryToCreateConnectionAndLogin();
            } else if (isCommand(c, CMD_RELOGIN)) {
                // Relogin drops the connection and restarts on a new thread, with multiTasking
                // false so the restart is not treated as an SMS wake-up.
                WvSessionManager.currentInstance = null;
                new Thread() {
                    public void run() {
                        main.startApp(false);
                    }
                }.start();
            } else if (isCommand(c, CMD_BACK_2) && Display.getDisplay(this).getCurrent() == waitForm && waitForm.getTitle().equals(getText(82))) {
                if((IS_SEAMLESS_REGISTRATION) || config[RECORD_ID_IS_AUTO_LOGIN].equals("Y")) {
                    startAppAfterExit = false;
                } else {
                    startAppAfterExit = true;
                }
                exit(true);
            }

        } catch (Throwable ex) {
            System.out.println("s=" + s);
            homeScreen();
            return;
        } finally {
            finalScreen();
        }
    }

    /**
     * Saves the exit mode and the current session address. Logging out clears the address, so the
     * next start cannot resume the session. A wait form is then shown, and the rest of the exit
     * runs in run() on a new thread; repeated calls return early.
     */
    public static void exit(boolean logOut) {
        if (main.exiting) {
            return;
        }
        main.exiting = true;
        backIndex = 0;

        String saveCachedPass = "N";
        config[RECORD_ID_IS_EXIT_WITHOUT_LOGOUT] = logOut ? "N" : "Y";
        config[RECORD_ID_LAST_SESSION_ID] = WvSessionManager.currentInstance != null ? WvSessionManager.currentInstance.getAddress() : "";
        // An address that is null, or reads "null", is stored as an empty string.
        if (config[RECORD_ID_LAST_SESSION_ID] == null || config[RECORD_ID_LAST_SESSION_ID].equals("null")) {
            config[RECORD_ID_LAST_SESSION_ID] = "";
        }
        if (logOut) {
            config[RECORD_ID_LAST_SESSION_ID] = "";
        }
        config[RECORD_ID_LAST_MIDLET_VERSION] = VERSION;
        config[RECORD_ID_SYNCH_PERSISTENCY] = "Y";

        // pleaseWait may return early when a wait is already up, but the content and commands
        // below still update the wait form.
        pleaseWait(logOut ? getText(428) : CLIENT_NAME);
        waitForm.setContent(getText(logOut ? 567 : 159), ContactsCanvas.getCachedImage("logo"));
        System.out.println("Label updated");
        waitForm.removeCommand(getCommand(CMD_EXIT));
        waitForm.removeCommand(getCommand(CMD_CANCEL));
        waitForm.removeCommand(getCommand(CMD_BACK));

        try {
            new Thread(main).start();
        } catch (Exception e) {
        }
    }

    public void run() {
        // Stops the managed threads before anything is stored or disconnected.
        ManagedThread.shutdownAll(true);
        boolean error = false;
        // The contact model is stored only when persistency is enabled and the user exits without
        // logging out. A successful store sets the sync flag to "N"; a failure sets it to "Y" and
        // leads to the error alert below.
        if (ContactManager.persistencyEnabled && config[RECORD_ID_IS_EXIT_WITHOUT_LOGOUT].equals("Y")) {
            if (storeDataModel()) {
                config[RECORD_ID_SYNCH_PERSISTENCY] = "N";
            } else {
                config[RECORD_ID_SYNCH_PERSISTENCY] = "Y";
                error = true;
            }
        } else {
            config[RECORD_ID_SYNCH_PERSISTENCY] = "Y";
        }
        saveSettings();

        WvSessionManager cc = getConnection();
        // cc is the current session; disconnect is asked to log out unless the exit keeps the
        // session.
        if (cc != null) {
            // logs out unless exiting without logout
            cc.disconnect(config[RECORD_ID_IS_EXIT_WITHOUT_LOGOUT].equals("N"), true);
        }
        main.exiting = true;
        ready = false;
        WvSessionManager.currentInstance = null;
        int count = 0;
        // Sleeps 700 ms at a time until ManagedThread.joinDelay reads 2000, at most five times
        // (about 3.5 s), and then sets it back to 1000.
        while (ManagedThread.joinDelay != 2000 && count++ < 5) {
            ManagedThread.sleep(700);
        }

        ManagedThread.joinDelay = 1000;
        // A failed store shows alert 562 and leaves the MIDlet running; a restart request runs
        // startApp again; otherwise the MIDlet ends.
        if (error) {
            ContactsCanvas.showAlertScreen(562, getText(563));
            finalScreen();
        } else if (startAppAfterExit) {
            startAppAfterExit = false;
            startApp(false);
        } else {
            main.notifyDestroyed();
        }
    }

    /**
     * Returns the default when the property is missing or not a number; for example, a missing
     * FastPollRate gives 7000.
     */
    private final long getLongProperty(String name, long defaultValue) {
        try {
            return Long.parseLong(getMidletProperty(name));
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * A non-empty cid resumes a stored session, with CLIENT_NAME as the wait title; otherwise a
     * fresh login uses title 82, which adds the cancel-login command. Failures save the settings
     * and show the login error.
     */
    public void createConnectionAndLogin(String cid, boolean showMessage) {
        exiting = false;
        ManagedThread.shuttingDown = false;
        ManagedThread.resetTimings();
        try {
            if (showMessage) {
                String text = cid != null && cid.length() > 0 ? CLIENT_NAME : getText(82);
                isWaitLogin = true;
                pleaseWait(text);
            }
            // Texts 300 to 302 are passed as the three CIR type labels.
            String[] cirTypes = new String[]{getText(300), getText(301), getText(302)};
            WvSessionManager.servletPath = getMidletProperty("WVExtension");
            // Defaults when the properties are missing: servlet path "/web/wv.dll", port "30000",
            // relay port "3716" and an empty relay number.
            if (WvSessionManager.servletPath == null || WvSessionManager.servletPath.length() == 0) {
                WvSessionManager.servletPath = "/web/wv.dll";
            }
            unnamed.CirClient.relayNumber = getMidletProperty("HeloMSISDN");
            if (unnamed.CirClient.relayNumber == null) {
                unnamed.CirClient.relayNumber = "";
            }
            String port = getMidletProperty("Port");
            if (port == null) {
                port = "30000";
            }
            unnamed.CirClient.relayPort = getMidletProperty("HeloPort");
            if (unnamed.CirClient.relayPort == null) {
                unnamed.CirClient.relayPort = "3716";
            }
            // The six timing values are passed in this fixed order, each falling back to the
            // default shown when its property is missing or not a number.
            WvSessionManager cc = new WvSessionManager(config[RECORD_ID_HOST], port, cirTypes, getMidletProperty("DefaultDomain"), new long[]{getLongProperty("NoPollStateEnabled", 1), getLongProperty("FastPollRate", 7000), getLongProperty("NormalPollRate", 7000), getLongProperty("FastNormalTransition", 60000), getLongProperty("NormalNoPollTransition", 1800000), getLongProperty("KeepAlive", 180000)}, errors);
            System.out.println("Connection created for " + config[RECORD_ID_HOST]);
            // This object is the session's listener; results such as loginDone come back through
            // it.
            cc.setListener(this);

            // A temporary model is built so it exists while the login runs; loginDone replaces it.
            dm = new ContactManager(WvSessionManager.loginUserId, WvSessionManager.ownDisplayName);
            initDataModelIndices(dm);
            initDataModelGroups(dm);
            cc.connect(config[RECORD_ID_USERNAME], config[RECORD_ID_PASSWORD], cid, getMidletProperty("LoginURL"), getMidletProperty("BillingURL"));
        } catch (Exception ex) {
            saveSettings();
            ex.printStackTrace();

            getFriendsList().showLoginError();
            finalScreen();

        }
    }

    /**
     * Keeps the TCP CIR address and port in config, unsaved until the next saveSettings. loginDone
     * copies them into CirClient when it resumes a session.
     */
    public void updateTCPCIR(String ip, String port) {
        config[RECORD_ID_TCP_ADDRESS] = ip;
        config[RECORD_ID_TCP_PORT] = port;
    }

    /**
     * On success, the check boxes are copied into config, the display name is settled, and a new
     * model is built or loaded. Capabilities are then negotiated, and the stored model is deleted
     * after use. On failure, automatic resume is disabled and the login error is shown.
     */
    public void loginDone(boolean ok, String cid) {
        try {

            if (ok) {

                if (autoCheck != null && !loginDoneFlag) {
                    // getSelectedFlags returns the number of ticked entries, so a result above 0
                    // means the single box is ticked.
                    if (autoCheck.getSelectedFlags(new boolean[1]) > 0) {
                        config[RECORD_ID_IS_AUTO_LOGIN] = "Y";
                    }
                }
                if (saveCheck != null) {
                    if (saveCheck.getSelectedFlags(new boolean[1]) > 0) {
                        config[RECORD_ID_IS_SAVE_PWD] = "Y";
                        if (pass != null) {
                            config[RECORD_ID_PASSWORD] = pass.getString();
                        }
                    } else {
                        config[RECORD_ID_PASSWORD] = "";
                    }
                }

                // The password field is dropped once its value has been copied.
                pass = null;

                loginDoneFlag = true;

                // The server's display name wins. Without one the stored name is used, and without
                // either the login id is used.
                if (WvSessionManager.ownDisplayName != null) {
                    config[RECORD_ID_DISPLAY_NAME] = WvSessionManager.ownDisplayName;
                } else {
                    WvSessionManager.ownDisplayName = config[RECORD_ID_DISPLAY_NAME];
                }
                if ((WvSessionManager.ownDisplayName == null) || (WvSessionManager.ownDisplayName.length() == 0)) {
                    WvSessionManager.ownDisplayName = WvSessionManager.loginUserId;
                }

                boolean presenceLoadNeeded = true;

                // checking for stored persistency data
                dm = new ContactManager(WvSessionManager.loginUserId, WvSessionManager.ownDisplayName);
                // The contacts screen title shows the settled display name.
                getFriendsList().setTitle(WvSessionManager.ownDisplayName);
                initDataModelIndices(dm);
                initDataModelGroups(dm);
                ContactManager newDm = new ContactManager(WvSessionManager.loginUserId, WvSessionManager.ownDisplayName);
                // The listener is attached before loading so the loaded model reports to this
                // object.
                newDm.setListener(this);
                initDataModelIndices(newDm);
                initDataModelGroups(newDm);
                boolean notifyListDone = false;
                boolean error = false;
                if (ContactManager.persistencyEnabled) {
                    error = !loadDataModel(newDm);
                    if (!error) {
                        // A stored model belonging to another user, compared case-insensitively,
                        // is discarded. A model without a self entry is accepted.
                        if (newDm.getSelf() != null && !(newDm.getSelf().getTypeName().toLowerCase().equals(
                                WvSessionManager.loginUserId.toLowerCase()))) {
                            presenceLoadNeeded = true;
                            error = true;
                        } else {
                            // Presence is reloaded unless a matching stored model was loaded and a
                            // stored session is being resumed.
                            presenceLoadNeeded = cid == null || cid.length() == 0;
                        }
                    }
                    if (error) {
                        // loading failed: start from an empty data model
                        newDm = new ContactManager(WvSessionManager.loginUserId, WvSessionManager.ownDisplayName);
                        initDataModelIndices(newDm);
                        initDataModelGroups(newDm);
                    }
                } else {
                    presenceLoadNeeded = true;
                }

                dm = newDm;

                if (config[RECORD_ID_IS_AUTO_LOGIN].equals("Y")) {
                }
                // The session id is cleared in memory; the next exit writes the current one again.
                config[RECORD_ID_LAST_SESSION_ID] = "";
                dm.setListener(this);

                getConnection().setViewHandler(dm);
                // The property IdleMode set to 1 starts the idle timer thread for this session.
                if (main.getMidletProperty("IdleMode") != null && main.getMidletProperty("IdleMode").equals("1")) {
                    new IdleTimerThread(this).start();
                }
                // Resuming a session restores the stored TCP CIR address and port; a port that is
                // not a number leaves CirClient.port unchanged.
                if (cid != null && cid.length() > 0) {
                    unnamed.CirClient.host = config[RECORD_ID_TCP_ADDRESS];
                    try {
                        unnamed.CirClient.port = Integer.parseInt(config[RECORD_ID_TCP_PORT]);
                    } catch (Exception e) {
                    }
                }
                getConnection().negotiateCapabilities(config[RECORD_ID_DISPLAY_NAME], getMidletProperty("MultiTrans"), getMidletProperty("DefaultLanguage"), presenceLoadNeeded);
                // The stored model is deleted right after use, so it is read at most once; only a
                // later exit without logout writes a new one.
                clearDataModelStore();

                if (notifyListDone) {
                    friendListDone(false);
                    noMoreCommands();
                }
            } else {
                // A failed login clears exit-without-logout and the stored session id, so the next
                // start does not try automatic login again.
                config[RECORD_ID_IS_EXIT_WITHOUT_LOGOUT] = "N";
                config[RECORD_ID_LAST_SESSION_ID] = "";
                saveSettings();

                getFriendsList().showLoginError();
                finalScreen();
            }
        } catch (Throwable e) {
        }

    }

    /**
     * created true: with auto-login or seamless registration, log in again without a wait message.
     * Otherwise, unless exiting, show the login form with text 282 and tear down the connection.
     * created false: treat it as a close by the server with an empty reason.
     */
    public void sessionInvalidated(boolean created) {
        if (created) {
            if(config[RECORD_ID_IS_AUTO_LOGIN].equals("Y") || IS_SEAMLESS_REGISTRATION) {
                createConnectionAndLogin(null, false);
            } else {
                if (!exiting) {
                    loginScreen(ContactsCanvas.getText(282));
                    // Threads are stopped after the login form is recorded; shuttingDown is then
                    // cleared so a new login can start threads again.
                    ManagedThread.shutdownAll(true);
                    ready = false;
                    if (WvSessionManager.currentInstance != null) {
                        WvSessionManager.currentInstance.shutdown();
                    }
                    WvSessionManager.currentInstance = null;
                    ManagedThread.shuttingDown = false;
                }
            }
        } else {
            closeByServer("");
        }
    }

    /**
     * Registers five tertiary entries with keys "1", "4", "6", "5" and "2", each labelled with
     * text 250 plus the key. For example, key "4" uses text 254, capacity 128 and type 2.
     */
    private void initDataModelGroups(ContactManager dm) {
        addDataModelEntry(dm, "1", 64, 1);
        addDataModelEntry(dm, "4", 128, 2);
        addDataModelEntry(dm, "6", 128, 4);
        addDataModelEntry(dm, "5", 256, 7);
        addDataModelEntry(dm, "2", 512, 8);
    }

    private void addDataModelEntry(ContactManager dm, String key, int nChats, int type) {
        dm.setTertiary(key, getText(250 + Integer.parseInt(key)), nChats, type);
    }

    /**
     * Registers secondary entries "0" to "18", labelled with texts 260 to 278.
     */
    private void initDataModelIndices(ContactManager dm) {
        for (int i = 0; i < 19; i++) {
            addDataModelItem(dm, i);
        }
    }

    private void addDataModelItem(ContactManager dm, int id) {
        dm.setSecondary(id + "", getText(260 + id), 0, 1);
    }

    /**
     * Marks the session inactive so the next startApp reconnects instead of starting a new login.
     */
    public void pauseApp() {
        WvSessionManager.inactive = true;
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {

        // The current screen takes the client name as its title.
        Display.getDisplay(main).getCurrent().setTitle(CLIENT_NAME);

        // When shutdown is already in progress, only the connection reference is dropped.
        if (ManagedThread.shuttingDown) {
            WvSessionManager.currentInstance = null;
            return;
        }
        // Otherwise the contacts screen is retitled with text 567 and given a single Back command.
        // The session then disconnects with logout and every managed thread stops.
        backIndex = 0;
        if (getFriendsList() != null) {
            getFriendsList().setTitle(Main.getText(567));
            getFriendsList().removeAllTabCommands(true);
            getFriendsList().addCommandSafe(true, Main.getCommand(CMD_BACK));
        }

        ManagedThread.shuttingDown = true;
        if (WvSessionManager.currentInstance != null) {
            try {
                WvSessionManager.currentInstance.disconnect(true, false);
            } catch (Exception e) {
            }
        }
        ManagedThread.shutdownAll(true);
    }

    /**
     * Writes config[1] to config[17] into records 1 to 17: existing records are overwritten and
     * missing ones appended in index order. Null values become zero-length records, which the
     * constructor reads back as null and then keeps the default. Errors are swallowed, and the
     * store is closed in finally.
     */
    public static void saveSettings() {
        RecordStore rms = null;


        try {
            rms = RecordStore.openRecordStore("constants", true);
            for (int i = RECORD_ID_USERNAME; i < config.length; i++) {
                if (i <= rms.getNumRecords()) {
                    if (config[i] != null) {
                        byte[] buf = unnamed.ProtocolClient.encode(config[i]);
                        rms.setRecord(i, buf, 0, buf.length);
                    } else {
                        rms.setRecord(i, new byte[0], 0, 0);
                    }
                } else {
                    if (config[i] != null) {
                        byte[] buf = unnamed.ProtocolClient.encode(config[i]);
                        rms.addRecord(buf, 0, buf.length);
                    } else {
                        rms.addRecord(new byte[0], 0, 0);
                    }
                }
            }
            rms.closeRecordStore();
        } catch (Exception ex) {
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (Exception ex1) {
            }
        }
    }
    /**
     * Set by cancelling a login wait without auto-login; run() then restarts the app instead of
     * ending it.
     */
    public static boolean startAppAfterExit = false;

    /*
     * Message from server closing the session
     */
    public void closeByServer(String reason) {
        if (reason == null) {
            reason = "";
        }
        // Nothing is shown while shutting down, or when the session has no user address.
        if (!ManagedThread.shuttingDown && getConnection().hasUserAddress()) {
            Form f = new Form(getText(411));
            f.addCommand(getCommand(CMD_RELOGIN));
            f.addCommand(getCommand(CMD_EXIT));
            f.setCommandListener(this);
            // The reason is formatted into text 412 under title 411, with Relogin and Exit
            // offered.
            f.append(new StringItem(null, ContactsCanvas.getFormattedText(412, reason)));
            nextScreen(f);
            finalScreen();
            ready = false;
            // After 100 ms, a separate thread stops all managed threads, clears the stored session
            // id and saves, so the next start does not try to resume.
            new Thread() {

                public void run() {
                    try {
                        sleep(100);
                    } catch (Throwable t) {
                    }
                    ManagedThread.shuttingDown = true;
                    ManagedThread.shutdownAll(true);
                    config[RECORD_ID_LAST_SESSION_ID] = "";
                    config[RECORD_ID_SYNCH_PERSISTENCY] = "Y";
                    saveSettings();
                }
            }.start();

        }
    }

    /**
     * With an empty message, response 4 uses text 406 formatted with the client name, header 308
     * and Exit plus Login. Any other response uses text 403, header 100 and Exit.
     */
    public void loginDenied(int response, String message) {
        if (message == null || message.length() == 0) {
            switch (response) {
                case 4:
                    message = ContactsCanvas.getFormattedText(406, CLIENT_NAME);
                    break;
                default:
                    message = getText(403);
                    break;
            }
        }
        ContactsCanvas.showCommandsScreen(response == 4 ? 308 : 100, message, null, new Command[]{getCommand(CMD_EXIT), response == 4 ? getCommand(CMD_LOGIN) : null});

        finalScreen();
    }

    /**
     * Only prepares memAlert and does not show it. After ready2, its text becomes used/total
     * bytes; for example, total 2000000 and free 500000 give "1500000/2000000".
     */
    public static void memCheck(String origin) {
        if (memAlert == null) {
            memAlert = new Alert("Alert", "", null, AlertType.ALARM);
        }
        long freeMem = Runtime.getRuntime().freeMemory();
        long totalMem = Runtime.getRuntime().totalMemory();

        if (ready2 && (!(getCurrentScreen() instanceof Alert))) {
            memAlert.setString((totalMem - freeMem) + "/" + totalMem);
            memAlert.setTimeout(2000);
        }
    }

    /**
     * Tries the bundled resource first, then downloads the image folder path plus "r", where an
     * empty RepositoryContentType means none. It returns false only when neither source gives
     * data. A parse error shows an alert and still returns true.
     */
    public boolean loadTextResource(String resPath) {
        try {
            InputStream is = null;
            try {
                is = getClass().getResourceAsStream(resPath);
            } catch (Exception e) {
            } finally {
                if (is == null) {
                    // fall back to downloading the resource
                    String contentType = getMidletProperty("RepositoryContentType");
                    if (contentType != null && contentType.length() == 0) {
                        contentType = null;
                    }
                    byte[] buffer = WvSessionManager.loadCachedBytes(getImageFolder() + "r", contentType);
                    if (buffer != null && buffer.length > 0) {
                        is = new ByteArrayInputStream(buffer);
                    }
                }
            }
            if (is == null) {
                return false;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int c = -1;
            while ((c = is.read()) != -1) {
                baos.write(c);
            }
            String value = "";
            String str = "";
            char newLine = 10;

            try {
                // UTF-8 is tried first, with the platform default encoding as a fallback.
                str = new String(baos.toByteArray(), "UTF-8");
            } catch (Exception e) {
                str = new String(baos.toByteArray());
            }
            // each line is "id:value"; the character before each line feed is dropped
            int nlpos;
            // Walks the text one line at a time. Lines without a ':' before their line feed are
            // skipped, and text after the final line feed is ignored.
            for (int st = 0; (nlpos = str.indexOf(newLine, st)) != -1; st = nlpos + 1) {
                int cpos = str.indexOf(":", st);
                if (cpos == -1 || cpos > nlpos) {
                    continue;
                }

                // An id that is not a number throws and ends parsing; the catch below then shows
                // the alert.
                int id = Integer.parseInt(str.substring(st, cpos));

                if (id < 1000) { // text
                    // For example, "82:Login" followed by a carriage return and a line feed stores
                    // "Login" under id 82.
                    texts[id] = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                } else if (id >= 1050 && id < 1070) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    try {
                        // The value holds nine digits, three per component; for example,
                        // "255128000" gives 255, 128 and 0. A shorter value throws and keeps the
                        // earlier components.
                        colors[id - 1050][0] = Integer.parseInt(value.substring(0, 3));
                        colors[id - 1050][1] = Integer.parseInt(value.substring(3, 6));
                        colors[id - 1050][2] = Integer.parseInt(value.substring(6, 9));
                    } catch (Exception e) {
                    }
                } else if (id >= 2000 && id < 5000) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    int slashPos = 0;
                    // Values without a slash are ignored.
                    if ((slashPos = value.indexOf('/')) != -1 && value.length() > 0) {
                        emoticons.put(value.substring(0, slashPos), value.substring(slashPos + 1));
                    }
                } else if (id == 1100) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    try {
                        backGroundImageX = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                } else if (id == 1101) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    try {
                        backGroundImageY = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                } else if (id == 1102) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    try {
                        nokiaTimeOut = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                } else if (id == 1103) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    try {
                        ifTabFontBold = (Integer.parseInt(value) == 1) ? true : false;
                    } catch (Exception e) {
                    }
                } else if (id == 1104) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    try {
                        topMarginFriendName = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                } else if (id == 1105) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    try {
                        globalMsgLength = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                } else if (id == 1106) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    try {
                        sessionFocusPlace = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                } else if (id == 1107) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    try {
                        ifGcNeeded = (Integer.parseInt(value) == 1) ? true : false;
                    } catch (Exception e) {
                    }
                } else if (id == 1108) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    try {
                        Element.maxQueueBytes = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                } else if (id == 1109) {
                    value = cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "";
                    try {
                        spaceBetweenFriendsNameAndHisIcon = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                } else {
                    // For example, id 1403 is stored under "403" and id 6012 under "012".
                    errors.put((id + "").substring(1), cpos < nlpos ? str.substring(cpos + 1, nlpos - 1) : "");
                }
            }
            is.close();
        } catch (Exception e) {
            Alert a = new Alert("Alert", "Cannot load properties:" + e, null, AlertType.ALARM);
            a.setTimeout(10000);
            alertScreen(a);
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The application descriptor wins; propertyOverrides is used only when it has no value.
     */
    public String getMidletProperty(String name) {
        String ret = getAppProperty(name);
        if (ret == null) {
            ret = (String) propertyOverrides.get(name);
        }
        return ret;
    }

    /**
     * Runs after a batch of session work and acts on the flags the callbacks raised. The order is:
     * refresh the list, show one queued message, go home after a login wait, reset the flags,
     * maybe prompt for a display name, set ready2, then play tones or vibrate.
     */
    public void noMoreCommands() {
        synchronized (_gui_monitor) {
            try {
                // Waiting releases the lock for up to 300 ms, letting other work finish before the
                // flags are read.
                _gui_monitor.wait(300);
            } catch (Exception e) {
            }
            final boolean inChatForm = getCurrentScreen() instanceof ChatForm;
            boolean isAddContact = getCurrentScreen() == getFriendsList().addContactForm;
            // Nothing is done while exiting or shutting down, or before the session has a user
            // address.
            if (exiting || WvSessionManager.shuttingDown) {
                return;
            }
            if (!WvSessionManager.currentInstance.hasUserAddress()) {
                return;
            }
            // A pending entity is refreshed once and then forgotten; a title-only change just
            // updates the count in the title.
            if (updateFriendsListAfterCommand || updateFriendsListAfterCHangeStatus) {
                getFriendsList().refreshAndUpdate(pendingEntity);
                pendingEntity = null;
                updateFriendsListAfterCHangeStatus = false;
            } else if (updateTitleAfterCommand) {
                getFriendsList().updateTitleWithCount();
            }
            selectedEntity = null;
            boolean shouldShowFriendsList = false;
            // The contacts screen, the wait form, the chat form, or a list titled with the own
            // display name count as places where a queued message may replace the screen.
            if (pendingMessages.size() > 0) {
                Displayable currentScreen = Main.getCurrentScreen();
                if (currentScreen instanceof List) {
                    List current = ((List) currentScreen);
                    try {
                        shouldShowFriendsList = current.getTitle().startsWith(Main.dm.getSelf().getDisplayName());
                    } catch (Exception exx) {
                        shouldShowFriendsList = false;
                    }
                } else if (currentScreen instanceof ContactsCanvas) {
                    shouldShowFriendsList = true;
                } else if (currentScreen == waitForm || currentScreen instanceof ChatForm) {
                    shouldShowFriendsList = true;
                }
            }

            if (showFriendsListAfterCommand) {
            }
            // A queued message waits while a tone request is pending. The requests are cleared
            // further down in this same pass, so the message appears on the next pass.
            if (pendingMessages.size() != 0 && !doAlertMsg && !doAlertContact) {
                ChatMessage msg = (ChatMessage) pendingMessages.firstElement();
                pendingMessages.removeElement(msg);
                // Outside a chat, the current screen is popped before the message is handled.
                if (!inChatForm) {
                    backScreen();
                }
                getFriendsList().handleSysMessage(msg);
                finalScreen();
                isWaitLogin = false;

            }
            // After a login wait, the contacts screen is shown once the list is ready, unless the
            // main menu is due instead.
            if (isWaitLogin && !inShowTOC && !inFirstLogin && ready && !exiting && (showFriendsListAfterCommand || isWait || shouldShowFriendsList)) {
                if (!showMainMenuAfterCommand) {
                    isWaitLogin = false;
                    homeScreen();
                    finalScreen();
                }
            }
            if (showMainMenuAfterCommand && !inFirstLogin && !inShowTOC) {
                getFriendsList();
                ContactsCanvas.refreshOnVisible(false);

                showMainMenuAfterCommand = false;
            }

            if (showFriendsListAfterCommand) {

                if (ContactManager.pendingNames.length() > 0) {
                    ContactManager.pendingNames.setLength(0);
                }
                showFriendsListAfterCommand = false;
            }
            updateTitleAfterCommand = false;
            updateFriendsListAfterCommand = false;

            // Prompts once for a display name (text 174) when the stored one is empty;
            // inFirstLogin keeps it from repeating, and showFirstLoginMsg suppresses it for one
            // pass.
            if (!inFirstLogin && !showFirstLoginMsg && config[RECORD_ID_DISPLAY_NAME] != null && config[RECORD_ID_DISPLAY_NAME].length() == 0) {
                inFirstLogin = true;
                ContactsCanvas.buildTextForm(getText(174), getText(174), "", getFriendsList(), getCommand(CMD_OK)).addCommand(getCommand(CMD_SELECT));
                finalScreen();
            }

            showFirstLoginMsg = false;

            if (!ready2 && ready) {
                ready2 = true;

            }
            // With multitasking, a message that arrives while the app's screen is not shown raises
            // prompt 569/570.
            if (doAlertMsg && !currentDisplayable.isShown() && isMultiTaskingEnabled) {
                getFriendsList();
                ContactsCanvas.showCommandsScreen(569, ContactsCanvas.getText(570), null, new Command[]{getCommand(CMD_OK), getCommand(CMD_CANCEL)});
                finalScreen();
            }
            if (doAlertMsg || doAlertContact) {
                System.out.println("doAlertMsg=" + doAlertMsg + "; doAlertContact=" + doAlertContact);
                // Volume "3" turns any pending tone into a single 1300 ms vibration; otherwise the
                // message tone and then the contact tone are played.
                if (config[RECORD_ID_ALERT_VOLUME].equals("3")) {
                    doVibrate = true;
                    if (doAlertMsg) {
                        doAlertMsg = false;
                    }
                    if (doAlertContact) {
                        doAlertContact = false;
                    }
                } else {
                    if (doAlertMsg) {
                        doAlertMsg = false;
                        playAlert("AlertToneMsg");
                    }
                    if (doAlertContact) {
                        doAlertContact = false;
                        playAlert("AlertToneContact");
                    }
                }
            }
            if (doVibrate) {
                doVibrate = false;
                Display.getDisplay(this).vibrate(1300);
            }
            if (doBlink) {
                doBlink = false;
            }
        }
    }
    /**
     * Flags raised by the callbacks below and consumed, then reset, by noMoreCommands.
     */
    public static boolean updateFriendsListAfterCHangeStatus = false;
    public static boolean showFriendsListAfterCommand;
    public static boolean inShowTOC;
    public static boolean updateFriendsListAfterCommand;
    public static boolean updateTitleAfterCommand;
    public static boolean showFirstLoginMsg;
    public static boolean showMainMenuAfterCommand;
    public static boolean inFirstLogin;
    public static boolean afterFirstLogin;
    public static boolean showSessionAfterCommand;
    public static boolean doVibrate;
    public static boolean doBlink;
    public static boolean doAlertMsg;
    public static boolean doAlertContact;
    /**
     * Entity the last callback concerned; noMoreCommands clears it.
     */
    public static Element selectedEntity = null;
    /**
     * Set from BackgroundEnabled and Multitask, each on only for "1".
     */
    public static boolean isBackgroundModeEnabled;
    public static boolean isMultiTaskingEnabled;

    /**
     * Returns false when the tone was queued and true when no sound is available; one failure
     * disables all later tones. A URL without "http" is placed on the server host. A URL
     * containing "mid" is played as MIDI, anything else as MPEG.
     */
    public final boolean playAlert(String settingName) {
        if (unableToGetSound) {
            return true;
        }
        String url = getMidletProperty(settingName);
        if (url != null && url.indexOf("http") == -1) {
            url = "http://" + WvSessionManager.serverHost() + url;
        }
        AlertSoundPlayer.mediaType = url != null && url.indexOf("mid") != -1 ? "audio/midi" : "audio/mpeg";
        byte[] buf = (byte[]) alerts.get(settingName);
        if (buf == null) {
            if (url != null && url.length() > 0) {
                buf = WvSessionManager.loadCachedBytes(url, null);
            }
        }
        if (buf != null) {
            alerts.put(settingName, buf);
            int volumeLevel = 0;
            // Volume "0" plays at 100. Volume "1" plays at 30, or at the LowVolumeLevel property
            // when set. Any other setting gives 0.
            if (config[RECORD_ID_ALERT_VOLUME].equals("0")) {
                volumeLevel = 100;
            }
            if (config[RECORD_ID_ALERT_VOLUME].equals("1")) {
                volumeLevel = 30;
                try {
                    volumeLevel = Integer.parseInt(main.getAppProperty("LowVolumeLevel"));
                } catch (Throwable t) {
                }
            }
            mediaPlayer.enqueue(settingName, volumeLevel);
            return false;
        }
        unableToGetSound = true;
        return true;
    }
    public static boolean needAuth;

    /**
     * Returns the contacts screen, creating it and the chat form on first use.
     */
    public static ContactsCanvas getFriendsList() {
        // The chat form is created at the same time, so callers can use ChatForm.instance after
        // this.
        if (ContactsCanvas.instance == null) {
            ContactsCanvas.instance = new ContactsCanvas();
        }
        if (ChatForm.instance == null) {
            new ChatForm();
        }
        return ContactsCanvas.instance;
    }

    /**
     * Marks the list as ready and asks the next noMoreCommands pass to refresh and show it.
     * isMSISDN true suppresses the display-name prompt on that pass.
     */
    public void friendListDone(boolean isMSISDN) {
        ready = true;
        updateFriendsListAfterCommand = true;
        showFriendsListAfterCommand = true;
        showFirstLoginMsg = isMSISDN;
        selectedEntity = null;
    }

    public void searchDone(String msg, Vector list, String text) {
        getFriendsList().showTargetList(msg, list, text);
    }

    public void showPresence(String uid, Hashtable pres) {
        // Presence is shown only for known friends, with entry "132" set from the friend's
        // describer "3".
        Person info = dm.getFriend(uid);
        if (info != null) {
            pres.put("132", info.getDescriber("3").getDisplayName());
            getFriendsList().showBuddyInfo(uid, pres);

        }
    }

    public void showHelp(int idHeader, String msg) {
        // The help form gets OK as its only command.
        Command back = getCommand(CMD_OK);
        ContactsCanvas.buildForm(idHeader, msg, null, back == null ? null : new Command[]{back});
        finalScreen();
    }

    public void friendInfo(String uid, Hashtable info) {
    }

    public void userProfile(Hashtable profile) {
        // For the user's own profile, matched by self name or qualified login address, entry "12"
        // is set to the own display name before the update.
        String uid = (String) profile.get("11");
        if (uid.equals(dm.getSelf().getLowerName())
                || uid.equals(getConnection().qualifyAddress(WvSessionManager.loginAddress))) {
            profile.put("12", dm.getSelf().getDisplayName());
        }
        getFriendsList().handleProfileUpdate(profile);
    }

    public void setScheme(Hashtable schemeRules) {
        // When anyOneCanMsg is present, only anyoneCanMsg is set and the other rules are ignored.
        String val = (String) schemeRules.get("anyOneCanMsg");
        if (val != null) {
            ContactManager.anyoneCanMsg = val.equals("1") ? 1 : 0;
            return;
        }
        // Bit value 1 comes from rule "20" and 2 from rule "19"; for example, both set to "1" give
        // 3.
        int settings = 0;
        String allowMultiSession = (String) schemeRules.get("20");
        settings += allowMultiSession != null && allowMultiSession.equals("1") ? 1 : 0;
        String cidLogin = (String) schemeRules.get("19");
        settings += cidLogin != null && cidLogin.equals("1") ? 2 : 0;
        getFriendsList();
        ContactsCanvas.schemeSettings = settings;
    }

    /**
     * Removes Add User from a chat already open with the new friend. With showSessionAfterCommand
     * set and the chat not current, it blocks in 1 s steps while a screen titled with text 503 is
     * current.
     */
    public void friendAdded(Person friend) {
        Main.selectedEntity = friend;
        updateFriendsListAfterCommand = true;
        if (ChatForm.instance != null && (ChatForm.instance.target instanceof Person) && ((Person) ChatForm.instance.target).getLowerName().equals(friend.getLowerName())) {
            try {
                ChatForm.instance.removeCommand(getCommand(CMD_ADD_USER));
            } catch (Exception ee) {
            }
        }
        Displayable disp = getCurrentScreen();
        if (showSessionAfterCommand && disp != ChatForm.instance && WvSessionManager.currentInstance.loggedIn && !friend.getBaseDescriber().getLowerName().equals("2")) {
            while (disp instanceof Screen && ((Screen) disp).getTitle().equals(getText(503))) {
                ManagedThread.sleep(1000);
                disp = getCurrentScreen();
            }
            ManagedThread.sleep(100);

        }


    }

    public void friendRemoved(String id) {
        updateFriendsListAfterCommand = true;
    }

    public void describerAdded(Room room) {
        // Only a room named "0" is selected and refreshed.
        if (room.getName().equals("0")) {
            Main.selectedEntity = room;
            updateFriendsListAfterCommand = true;
        }
    }

    public void describerRemoved(String type, String name) {
        if (type.equals("0")) {
            updateFriendsListAfterCommand = true;
        }
    }

    /**
     * A new system message requests the message tone when the message indicator is above 0;
     * vibration is decided later by the volume setting in noMoreCommands.
     */
    public void sysMsgListChanged(boolean added) {
        if (added) {
            doVibrate = ContactsCanvas.msgIndicator > 0;
            doBlink = doVibrate;
            if (doVibrate) {
                doAlertMsg = true;
                doVibrate = false;
                doBlink = false;
            }
        }
        updateFriendsListAfterCommand = true;
    }

    /**
     * The message is queued for noMoreCommands, which shows one per pass.
     */
    public void handleSysMsg(ChatMessage msg, boolean isRead) {
        updateFriendsListAfterCommand = true;
        pendingMessages.addElement(msg);
    }

    public void msgMarked() {
        updateFriendsListAfterCommand = true;
    }

    public void userStatusTextChanged() {
        updateFriendsListAfterCommand = true;
    }

    /**
     * Makes the next noMoreCommands pass skip the display-name prompt; that pass then resets
     * showFirstLoginMsg.
     */
    public void noDisplayName() {
        afterFirstLogin = false;
        inFirstLogin = false;
        showFirstLoginMsg = true;
    }

    public void nameChanged(Element friend, String name) {
        // A new own name is saved, stored as alias "12" and shown in the title; it also ends
        // first-login mode once afterFirstLogin is set. Another contact's entry is removed and
        // refreshed after the list is ready.
        if (friend == dm.getSelf()) {
            config[RECORD_ID_DISPLAY_NAME] = name;
            dm.getAliases().put("12", name);
            WvSessionManager.ownDisplayName = name;
            saveSettings();
            getFriendsList().updateTitleWithCount();
            if (inFirstLogin && afterFirstLogin) {
                inFirstLogin = false;
            }
        } else {
            selectedEntity = friend;
            getFriendsList().removeEntry(selectedEntity);
            if (ready) {
                updateFriendsListAfterCommand = true;
            }
        }
    }

    public void personDescriberChanged(Person friend, String descID, String descVal, String attrValue) {
        // Describers "3" and "2" concern other contacts' status; describer "0" only selects and
        // refreshes the contact.
        if (descID.equals("3") || descID.equals("2")) {
            if (friend != dm.getSelf()) { // alert new presence for other contacts
                selectedEntity = friend;
                if (descID.equals("3")) {
                    // A presence alert fires only when descVal is "2", the attribute is "1", "6"
                    // or "4", and statusIndicator is above 0. Volume "3" vibrates, "0" or "1" sets a
                    // tone, and other volumes stay silent.
                    if (descVal.equals("2") && (attrValue.equals("1") || attrValue.equals("6") || attrValue.equals("4")) && ContactsCanvas.statusIndicator > 0) {
                        if (config[RECORD_ID_ALERT_VOLUME].equals("3")) {
                            doVibrate = true;
                        } else if (config[RECORD_ID_ALERT_VOLUME].equals("0") || config[RECORD_ID_ALERT_VOLUME].equals("1")) {
                            doAlertContact = true;
                        }
                    }
                    doBlink = doVibrate;
                    pendingEntity = friend;
                    getFriendsList().refreshAndUpdate(null);
                }
                // A presence change of the open chat's contact calls restoreTitle on the chat form.
                if (descID.equals("3") && getCurrentScreen() instanceof ChatForm) {
                    if (friend == ChatForm.instance.target) {
                        ChatForm.instance.restoreTitle();
                    }
                }
            }
            // Changes to describer "3" go through friendAttributesChanged; other changes request a
            // plain list refresh.
            if (descID.equals("3") && friend instanceof Person) {
                friendAttributesChanged(friend);
            } else {
                updateFriendsListAfterCommand = true;
            }
        } else if (descID.equals("0")) {
            selectedEntity = friend;
            updateFriendsListAfterCommand = true;
        }
    }

    public void watchersListDone() {
        getFriendsList().showWatchersList();
    }

    public void blockListDone() {
        FriendsScreen.refreshMenu(ContactsCanvas.getText(477));
        updateFriendsListAfterCommand = true;
    }

    /**
     * Besides the refresh, the session is paused.
     */
    public void messageStateChanged(Person friend) {
        updateFriendsListAfterCommand = true;
        getConnection().pauseSession();
    }

    /**
     * Only raises the status-change flag, which makes noMoreCommands refresh the pending entity.
     */
    public void friendAttributesChanged(Person friend) {
        updateFriendsListAfterCHangeStatus = true;
        Displayable disp = getCurrentScreen();
        String str = (disp instanceof Screen) ? ((Screen) disp).getTitle() : "";
    }

    public void statusTextChanged(Person friend) {
        updateFriendsListAfterCommand = true;
    }

    public void domainStateChanged(Room room, int state) {
    }

    /**
     * Ignored until ready2, so messages loaded during login do not raise alerts.
     */
    public void msgsListChanged(Person friend, ChatMessage msg) {
        if (!ready2) {
            return;
        }

        if (msg != null) {

            if (ChatForm.instance != null) {
                // The chat form takes the message only while it is active, and addMessage reports
                // whether it did.
                boolean val = ChatForm.isActive;
                if (val) {
                    val = ChatForm.instance.addMessage(msg);
                }


                // An alert is raised only when the message was not taken by the visible chat form
                // and needsAlert is set. needsAlert is cleared below, so each message alerts at most
                // once.
                if (!val || getCurrentScreen() != ChatForm.instance) {
                    if (msg.needsAlert) {
                        if (ContactsCanvas.msgIndicator > 0) {
                            if (config[RECORD_ID_ALERT_VOLUME].equals("3")) {
                                doVibrate = true;
                            } else if (config[RECORD_ID_ALERT_VOLUME].equals("0") || config[RECORD_ID_ALERT_VOLUME].equals("1")) {
                                doAlertMsg = true;
                            }
                        }
                        doBlink = doVibrate;
                        lastMsg = msg;
                        if (wakedUpBySMS) {
                            wakedUpBySMS = false;
                        }
                    }
                }
            }
            msg.needsAlert = false;
        }
        selectedEntity = friend;
        updateFriendsListAfterCommand = true;
    }

    //------------------ persistency -----------------------
    public boolean loadDataModel(ContactManager dm) {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("data_model", true);
        } catch (Exception ex) {
            return false;
        }

        try {
            byte[] buf = null;
            if (rms.getNumRecords() > 0) {
                buf = rms.getRecord(1);
            }
            // The store is closed before parsing so a parse error cannot leave it open.
            try {
                rms.closeRecordStore();
                rms = null;
            } catch (Exception ex1) {
            }
            if (buf == null) {
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bais);
            dm.load(dis);
            return true;
        } catch (Exception ex) {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (Exception ex1) {
            }
            return false;
        }
    }

    /**
     * Sets the sync flag, saves the settings and deletes the stored model; errors are ignored.
     */
    private void clearDataModelStore() {
        try {
            config[RECORD_ID_SYNCH_PERSISTENCY] = "Y";
            saveSettings();
            RecordStore.deleteRecordStore("data_model");
        } catch (Exception ex) {
        }
    }

    /**
     * Serializes the static dm, not a parameter, into record 1. Any failure deletes the stored
     * model and returns false, which run() turns into the error alert.
     */
    public boolean storeDataModel() {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("data_model", true);
        } catch (Exception ex) {
            clearDataModelStore();
            return false;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dm.save(dos);
            byte[] buf = baos.toByteArray();
            if (rms.getNumRecords() > 0) {
                rms.setRecord(1, buf, 0, buf.length);
            } else {
                rms.addRecord(buf, 0, buf.length);
            }
            rms.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (Exception ex1) {
            }
            clearDataModelStore();
            return false;
        }
    }

    public void addChatItemStart() {
        try {
            // Resets the result cursor and list before a new batch of chat items.
            resultIndex = 0;
            results.removeAllElements();
        } catch (Exception e) {
        }
    }

    public void addChatItem(Hashtable hash) {
    }

    public void addChatItemDone(String type) {
    }

    public void chatError(int type, int errorCode, Hashtable hash) {
    }

    public void invitationDenied(String chatterId, String reason) {
        // Uses the contact's display name when known and non-empty, otherwise Person.getPrefix of
        // the id, inside text 337.
        String name = Person.getPrefix(chatterId);
        Person friend = dm.getFriend(chatterId);
        if (friend != null) {
            String str = friend.getDisplayName();
            if (str != null
                    && str.length() > 0) {
                name = str;
            }
        }
        ChatForm.instance.addSystemMessage(ContactsCanvas.getFormattedText2(337, name, reason));
    }

    /**
     * Pushes the chat form, opens the current chat and announces the contacts waiting to be
     * invited once, then clears that list.
     */
    public void onRoomOpened() {
        updateFriendsListAfterCommand = true;
        nextScreen(ChatForm.instance);
        ChatForm.instance.open(dm.getCurrentChat());
        if (friendsToInvite != null) {
            ChatForm.instance.announceMembers(friendsToInvite);
            friendsToInvite = null;
        }
        finalScreen();
        ManagedThread.sleep(100);
    }
    /**
     * Contacts to announce when the next room opens; onRoomOpened consumes and clears it.
     */
    public static Vector friendsToInvite = null;

    public void chatterAdded(String name) {
        if (ChatForm.instance != null) {
            ChatForm.instance.showNotice(name);
        }
        updateFriendsListAfterCommand = true;
    }

    public void chatterRemoved(String name) {
        if (ChatForm.instance != null) {
            ChatForm.instance.showWarning(name);
        }
        updateFriendsListAfterCommand = true;
    }

    public boolean onChatMsg(ChatMessage message) {
        // With no active chat form, the list is refreshed and false tells the caller the message
        // was not shown.
        if (!ChatForm.isActive) {
            getFriendsList().refreshAndUpdate(null);
            return false;
        }
        return ChatForm.instance.addMessage(message);
    }

    public void setRoomName(String roomId, String new_name) {
        // Only acts on a list titled with text 320. The room id minus its first four characters is
        // compared with each entry, and every match is renamed; for example, id "xxxx12" matches
        // entry "12".
        if (getCurrentScreen().getTitle().equals(getText(320))) {
            List currentList = ((List) getCurrentScreen());
            int l = currentList.size();
            String str = roomId.substring(4);
            for (int i = 0; i < l; i++) {
                if (currentList.getString(i).equals(str)) {
                    currentList.set(i, new_name, null);
                }
            }
        }
    }

    public void onRoomClosedByServer(String key) {
        updateFriendsListAfterCommand = true;
        // Names the closed chat by its display name when it is still known, otherwise by its key.
        ContactsCanvas.showAlertScreen(119, ContactsCanvas.getFormattedText(356, dm.findChat(key) != null ? dm.findChat(key).getDisplayName() : key));
        finalScreen();
    }

    public void onRoomClosed() {
        updateFriendsListAfterCommand = true;
        // Shows a wait form, then returns to the contacts screen.
        pleaseWait("");

        finalScreen();
        homeScreen();

        finalScreen();
    }

    public void setLoginStage(int stage) {
        // stage is a text id shown on the wait form during login.
        waitForm.setContent(getText(stage), ContactsCanvas.getCachedImage("logo"));
    }

    /**
     * Shows idle alert 586/587 and suspends the session; stopIdleMode pops that screen and
     * resumes, both passing the same tcpcirStopped flag.
     */
    public void setIdleMode() {
        getFriendsList();
        ContactsCanvas.showAlertScreen(586, getText(587));

        finalScreen();
        getConnection().suspendSession(IdleTimerThread.tcpcirStopped);
    }

    public void playerUpdate(Player player, String cmd, Object obj) {
        // Players are closed when their media ends.
        if (player != null && cmd != null && cmd.equals(PlayerListener.END_OF_MEDIA)) {
            player.close();
        }
    }

    public void stopIdleMode() {
        backScreen();
        finalScreen();
        getConnection().resumeSession(IdleTimerThread.tcpcirStopped);
    }

    public void onSystemMessage(ChatMessage msg) {
        getFriendsList().showPendingMessage(msg);
    }

    public void onResponseToSystemMessageUser(boolean ok) {
        // Accepting tries the login again; declining returns to the previous screen.
        if (ok) {
            tryToLogin();
        } else {
            backScreen();
            finalScreen();
        }
    }

    /**
     * Reads the static coordinate through main; it returns -1 before the instance exists.
     */
    public static int getBackGroundImageX() {
        if (main != null) {
            return main.backGroundImageX;
        }
        return -1;
    }

    public static void setBackGroundImageX(int imageX) {
        main.backGroundImageX = imageX;
    }

    public static int getBackGroundImageY() {
        if (main != null) {
            return main.backGroundImageY;
        }
        return -1;
    }

    public static void setBackGroundImageY(int imageY) {
        main.backGroundImageY = imageY;
    }

    public static void gc() {
        // Runs garbage collection only when resource id 1107 set ifGcNeeded.
        if(ifGcNeeded) {System.gc();}
    }

    /**
     * Enabled only when the property parses to 1; missing or non-numeric values mean disabled.
     */
    private boolean isApnAlertEnabled() {
        int enable = 0;
        try {
            enable = Integer.parseInt(getAppProperty("EnableApnAlertMessage"));
        } catch(Exception ex) {
            // not defined
        }

        return enable == 1;
    }

    /**
     * A known contact whose primary value is not "2" shows alert 140 with its name and returns
     * false; unknown contacts return true.
     */
    public boolean tryToAddFriend(String contact) {
        Person person = dm.getFriend(contact);
        if(person != null && !person.isPrimaryValue("2")) {
            ContactsCanvas.showAlertScreen(119, ContactsCanvas.getFormattedText(140, person.getTypeName()));
            finalScreen();
            return false;
        }

        return true;
    }

    public void updateClientVersion() {
        VERSION = getMidletProperty("MIDlet-Version");
        String repositoryVersion = getMidletProperty("RepositoryVersion");
        if(repositoryVersion != null && repositoryVersion.length() > 0) {
            int lastDot = VERSION.lastIndexOf('.');
            WvSessionManager.clientVersion = VERSION.substring(0, lastDot) + '.' + repositoryVersion + '.' + VERSION.substring(lastDot + 1);
        }
    }

    /**
     * Read by the APN alert's listener: true ends the MIDlet, false accepts and wakes startApp().
     */
    public static boolean exitAfterAlert = false;

    /**
     * Shows a modal alert with no timeout; its listener detaches itself on the first command so
     * later commands do nothing.
     */
    private void showApnAlert(String msgName, boolean exit) {
        exitAfterAlert = exit;
        Alert alert = new Alert(CLIENT_NAME, getMidletProperty(msgName), null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                synchronized(main) {
                    displayable.setCommandListener(null);
                    if(exitAfterAlert) {
                        main.notifyDestroyed();
                    } else {
                        main.userAcceptedAPNMessage = true;
                        main.notifyAll();
                    }
                }
            }
        });

        Display.getDisplay(main).setCurrent(alert);
    }

    /**
     * Does nothing without a user field. An empty name records alert 106 and stops, and
     * commandAction's finalScreen shows it. Otherwise the domain is appended, the name trimmed,
     * and credentials stored before logging in.
     */
    public void tryToCreateConnectionAndLogin() {
        if (user != null) {
            userName = user.getString();
            if (userName.length() == 0) {
                ContactsCanvas.showAlertScreen(119, ContactsCanvas.getText(106));
                return;
            }
            String domain = getDefaultDomain();
            if (userName.indexOf(getText(285)) < 0 && domain.length() > 0) {
                userName = userName + domain;
            }
            userName = userName.trim();
            if(user != null && !config[RECORD_ID_USERNAME].equals(user.getString())) {
            }
            // Switching to another account clears the stored display name, so the previous
            // account's name is not reused.
            if(userName != null && !userName.equals(lastUserName)) {
                config[RECORD_ID_DISPLAY_NAME] = "";
            }
            config[RECORD_ID_USERNAME] = userName;
            config[RECORD_ID_PASSWORD] = pass.getString();
            createConnectionAndLogin(null, true);
        }
    }

    /**
     * Returns the same screen as getCurrentScreen; the delayed thread in finalScreen uses it to
     * show the latest recorded screen.
     */
    public static Displayable getDisplayedScreen() {
        return currentDisplayable;
    }
}
