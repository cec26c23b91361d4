/*
 * Shows a menu around a game: launching play, rating the game, telling a friend by SMS or email,
 * and following links to more games, all built from a fixed base address plus productId,
 * instanceId and a per-install kuid. A single instance, created by start, drives one screen at a
 * time through an integer state that commandAction reads to decide how each command is handled. A
 * small record in a named record store keeps the exit flag, kuid and sender email across runs; it
 * is read in the constructor and rewritten on shutdown and after an email. SMS sending runs on its
 * own thread and reports back through pendingMessage, which showScreen turns into an alert shown
 * before the next screen.
 */
package unnamed;

import com.pelnonor.puzzlescene.PuzzleScene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Acts as the command listener for every screen it shows, so all user input comes back to
 * commandAction, which branches on the current state.
 */
public final class MainMenu implements CommandListener {
    private static final String TITLE = "MobileRated.com";
    
    // The record store id used to save/load state
    private static final String RECORD_STORE_NAME = "MRRS3";
    
    /**
     * Every link, SMS text and email request starts with this prefix, followed by a path and
     * query.
     */
    private static final String BASE_URL = "http://www.mobilerated.com";
    
    // The OK command
    public static final Command OK_COMMAND
        = new Command("OK", Command.OK, 0);
    
    // The CANCEL command
    public static final Command CANCEL_COMMAND
        = new Command("Cancel", Command.CANCEL, 1);
        
    // Menu item strings
    private static final String RATE_GAME_ITEM
        = "Rate This Game [link]";
    private static final String SMS_ITEM
        = "Tell-A-Friend by SMS";
    private static final String EMAIL_ITEM
        = "Tell-A-Friend by Email";
    private static final String MORE_GAMES_ITEM
        = "More Games";
    private static final String OTHER_ITEM
        = "Other Cool Stuff [link]";
    private static final String CHECK_VERSION_ITEM
        = "Check For Lastest Version [link]";
    private static final String PLAY_ITEM
        = "Play Game";
    private static final String EXIT_ITEM
        = "Exit";
        
    // The different main menu variations.
    private static final String[] MAIN_MENU_ITEMS = {
        PLAY_ITEM,
        RATE_GAME_ITEM,
        SMS_ITEM,
        EMAIL_ITEM,
        MORE_GAMES_ITEM,
        OTHER_ITEM,
        CHECK_VERSION_ITEM,
        EXIT_ITEM
    };
    /**
     * Has no Play entry and lists Exit first; altMode picks this list, so a selected index must be
     * looked up in this array, not MAIN_MENU_ITEMS.
     */
    private static final String[] ALT_MENU_ITEMS = {
        EXIT_ITEM,
        RATE_GAME_ITEM,
        SMS_ITEM,
        EMAIL_ITEM,
        MORE_GAMES_ITEM,
        OTHER_ITEM,
        CHECK_VERSION_ITEM
    };

    // Games menu section
    
    // The email page path
    private static final String EMAIL_PAGE_PATH = "/wap/email.html";

    // Games menu item strings
    private static final String FEATURED_ITEM = "Featured Games [link]";
    private static final String NEW_ITEM = "New Games [link]";
    private static final String TOP_RATED_ITEM = "Top Rated Games [link]";
    private static final String POPULAR_ITEM = "Popular Games [link]";
    private static final String CATEGORIES_ITEM = "Categories/Features [link]";
    private static final String SEARCH_ITEM = "Search [link]";
    private static final String ONLINE_ITEM = "Online Games [link]";
    private static final String BACK_ITEM = "Back";
    
    /**
     * Entries 0 to 6 pair by index with GAMES_PATHS; Back, at index 7, has no path and is handled
     * before any path is looked up.
     */
    private static final String[] GAMES_MENU_ITEMS = {
        FEATURED_ITEM,
        NEW_ITEM,
        TOP_RATED_ITEM,
        POPULAR_ITEM,
        CATEGORIES_ITEM,
        SEARCH_ITEM,
        ONLINE_ITEM,
        BACK_ITEM
    };
    
    /**
     * Each path already has a '?' query, so commandAction can append further parameters with '&'.
     */
    private static final String[] GAMES_PATHS = {
        "/wapdir/Applications/Games/?sort=Featured",
        "/wapdir/Applications/Games/?sort=New",
        "/wapdir/Applications/Games/?sort=Rating",
        "/wapdir/Applications/Games/?sort=Popularity",
        "/wap/filters.html?ptype=Application&rcat=Games",
        "/wap/index.html?gnor=",
        "/wap/online.html?gnor="
    };
    
    /**
     * Holds one of the STATE_ constants below, set just before the matching screen is shown so
     * commandAction knows how to read the screen it is given.
     */
    private int state;
    private static final int STATE_START = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_MAIN_MENU = 2;
    private static final int STATE_SENDING_SMS = 3;
    private static final int STATE_PHONE_INPUT = 4;
    private static final int STATE_EMAIL_FORM = 5;
    private static final int STATE_GAMES_MENU = 6;
    
    private MIDlet midlet;
    /**
     * Stays -1 until a record is loaded or first added; saveState then uses it to overwrite that
     * same record.
     */
    private int recordId;

    /**
     * Made of the creation time in milliseconds, a dash and a random number, and appended to most
     * outgoing links.
     */
    private String kuid;
    private String senderEmail;
    /**
     * Filled from the first boolean of the saved record, which is the exiting flag that saveState
     * writes.
     */
    private boolean isNewUser;
    private boolean exiting;
    private SmsSender smsSender;
    /**
     * Text for a one-off alert; showScreen shows it before the next screen and then clears it.
     */
    private String pendingMessage;
    private Image alertImage;

    // The singleton instance
    private static MainMenu instance = null;
    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    private static final boolean ENABLED = true;
    
    /**
     * Both ids are inserted into the outgoing URLs and the SMS text.
     */
    public int productId = 1354;
    
    public int instanceId = 2869;

    private boolean altMode = false;

    /**
     * Only the first call, while instance is null, builds the menu, and it shows the menu and
     * returns true only when the loaded state does not mark a new user. Later calls, and a first
     * call for a new user, return false and show nothing.
     */
    public static boolean start(MIDlet midlet) {
        if (instance == null) {
            instance = new MainMenu(midlet);
            if (!(instance.isNewUser)) {
                instance.altMode = false;
                instance.showMainMenu();
                
                return true;
            }
        }
        
        return false;
    }
    
    public static boolean isDebugEnabled() {
        return DEBUG;
    }
    
    /**
     * Needs start to have run first, since it uses instance without a null check; with fromGame
     * false it shows the alternate menu and returns true, otherwise it returns false.
     */
    public static boolean restore(boolean fromGame) {
        if (!fromGame) {
            instance.altMode = true;
            instance.showMainMenu();
            
            return true;
        } else {
            if(!fromGame) {
                instance.shutdown();
            }
            
            return false;
        }
    }
    
    /**
     * Like restore(false): it also needs an existing instance, and it always shows the menu
     * without the Play entry.
     */
    public static boolean showAltMenu() {
        instance.altMode = true;
        instance.showMainMenu();
        
        return true;
    }
    
    public void onShow() {
    }
    
    public void setActive(boolean active) {
    }
    
    /**
     * Loads saved state and, for a new user, writes a record at once with exiting false. Errors
     * are only printed, so the object is always built, falling back to the defaults set here.
     */
    public MainMenu(MIDlet midlet) {
        state = STATE_START;
        recordId = -1;
        kuid = "";
        senderEmail = "";
        isNewUser = true;
        exiting = false;

        this.midlet = midlet;

        // Load or reset state
        try {
                this.loadState();
                
                // Saving here means the next run reads a first boolean of false, so start will
                // treat that run as a returning user.
                if (this.isNewUser) {
                    exiting = false;
                    this.saveState();
                }
            } catch (Exception e) {
        	e.printStackTrace();
            }        
    }
    
    /**
     * Builds a fresh List on each call from the array that altMode selects.
     */
    public final void showMainMenu() {
        state = STATE_MAIN_MENU;
        List mainMenu;
        
        if (altMode) {
            mainMenu = new List(TITLE, List.IMPLICIT, ALT_MENU_ITEMS, null);
        } else {
            mainMenu = new List(TITLE, List.IMPLICIT, MAIN_MENU_ITEMS, null);
        }
        
        showScreen(mainMenu);
    }
    
    /**
     * Sets exiting before saving, so the record ends with a true flag and the next run's loadState
     * sets isNewUser to true.
     */
    private final void shutdown() {
        exiting = true;
        
        try {
            this.saveState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Clearing the singleton lets a later start call build a new menu.
        instance = null;
    }
    
    /**
     * Record layout is one boolean (exiting) followed by two UTF strings (kuid, senderEmail);
     * loadState must read them in the same order. The store is created if absent and always closed
     * in finally, and errors while closing are ignored.
     */
    public final void saveState() throws Exception {
        ByteArrayOutputStream bo = null;
        DataOutputStream so = null;
        byte[] content = null;
        RecordStore store = null;
        
        try {
            bo = new ByteArrayOutputStream();
            so = new DataOutputStream(bo);
            
            // Serialize
            so.writeBoolean(this.exiting);
            so.writeUTF(this.kuid);
            so.writeUTF(this.senderEmail);
            
            // Extract
            content = bo.toByteArray();
            
            // Close
            bo.close();
            bo = null;
            so.close();
            so = null;
            
            // Save
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

            // The first save adds a record and keeps its id; every later save replaces that
            // record, so the store holds one record for this object.
            if (this.recordId == -1) {
                this.recordId = store.addRecord(content, 0, content.length);
            } else {
                store.setRecord(this.recordId, content, 0, content.length);
            }
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }
    
    /**
     * Reads the first record the enumeration returns. If the store exists but is empty, the fields
     * keep their constructor defaults and recordId stays -1.
     */
    public final void loadState() throws Exception {
        ByteArrayInputStream bi = null;
        DataInputStream si = null;
        RecordStore store = null;
        
        try {
            // Load
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
            if (recordEnum.numRecords() > 0) {
                this.recordId = recordEnum.nextRecordId();
                // Read order must match saveState: boolean, kuid, then sender email.
                bi = new ByteArrayInputStream(store.getRecord(this.recordId));
                si = new DataInputStream(bi);
                
                // Un-serialize
                this.isNewUser = si.readBoolean();
                this.kuid = si.readUTF();
                this.senderEmail = si.readUTF();
            }
            
            // Close
            if (bi != null) {
                bi.close();
            
                bi = null;
                si.close();
                si = null;
            }
        } catch (RecordStoreNotFoundException e) {
            // Runs only when the store does not exist yet. nextInt() % 9999 ranges from -9998 to
            // 9998, so with time 1000 and nextInt 12345 the kuid is "1000-2346", and with nextInt
            // -12345 it is "1000--2346". Saving at once creates the store with this kuid.
            this.kuid = new StringBuffer()
                    .append(System.currentTimeMillis())
                    .append("-")
                    .append(new Random().nextInt() % 9999)
                    .toString();
            this.saveState();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }
    
    /**
     * A single handler for all screens: it branches on state, then on the command. Any exception
     * thrown while handling a command leads to the error screen, whose OK then goes to
     * resumeGame(true).
     */
    public final void commandAction(Command command, Displayable screen) {
        try {
            if (this.state == STATE_START) {
                this.showMainMenu();
            } else if (this.state == STATE_ERROR) {
                this.resumeGame(true);
            } else if (this.state == STATE_MAIN_MENU) {
                if (command == List.SELECT_COMMAND) {
                    // Dispatch
                    String selectedItem;
                    if (altMode) {
                        selectedItem = ALT_MENU_ITEMS[((List) screen)
                            .getSelectedIndex()];
                    } else {
                        selectedItem = MAIN_MENU_ITEMS[((List) screen)
                            .getSelectedIndex()];
                    }
                    
                    // Comparing with == works because selectedItem is taken from the same arrays
                    // that hold these constant references.
                    if (selectedItem == SMS_ITEM) {
                        this.showPhoneInput();
                    } else if (selectedItem == EMAIL_ITEM) {
                        this.showEmailForm();
                    } else if (selectedItem == CHECK_VERSION_ITEM) {
                        // Link
                        if (this.midlet.platformRequest(new StringBuffer()
                                .append(BASE_URL)
                                .append("/wapdir/Application/")
                                .append(productId)
                                .append("/")
                                .append("?src=check_latest")
                                .append("&referrer_inst_id=")
                                .append(instanceId)
                                .append("&kuid=")
                                .append(kuid)
                                .toString()))
                        {
                            // By MIDP rules, a true result from platformRequest means the MIDlet
                            // must exit before the request is handled, so state is saved and the
                            // MIDlet destroys itself; on false the menu stays up.
                            this.shutdown();
                            this.midlet.notifyDestroyed();
                        }
                    } else if (selectedItem == MORE_GAMES_ITEM) {
                        // Set before showing the list so the next SELECT is read against
                        // GAMES_MENU_ITEMS.
                        this.state = STATE_GAMES_MENU;
                        this.showScreen(new List("MORE GAMES", List.IMPLICIT, GAMES_MENU_ITEMS, null));
                    } else if (selectedItem == RATE_GAME_ITEM) {
                        // Link
                        String url = new StringBuffer()
                                .append(BASE_URL)
                                .append("/wap/review_edit.html?product_id=")
                                .append(productId)
                                .append("&instance_id=")
                                .append(instanceId)
                                .toString();
                        
                        if (this.midlet.platformRequest(url)) {
                            this.shutdown();
                            this.midlet.notifyDestroyed();
                        }
                    } else if (selectedItem == OTHER_ITEM) {
                        // Link
                        String url = new StringBuffer()
                                .append(BASE_URL)
                                .append("/wap/other.html?referrer_inst_id=")
                                .append(instanceId)
                                .append("&kuid=")
                                .append(kuid)
                                .toString();
                        
                        if (this.midlet.platformRequest(url)) {
                            this.shutdown();
                            this.midlet.notifyDestroyed();
                        }
                    } else if (selectedItem == PLAY_ITEM) {
                        this.startGame();
                    } else if (selectedItem == EXIT_ITEM) {
                        this.shutdown();
                        this.midlet.notifyDestroyed();
                    }
                }
            } else if (this.state == STATE_GAMES_MENU) {
                if (command == List.SELECT_COMMAND) {
                    // Dispatch
                    String selectedItem = GAMES_MENU_ITEMS[((List) screen).getSelectedIndex()];
                    
                    if (selectedItem == BACK_ITEM) {
                        this.showMainMenu();
                    } else {
                        // For index 0 this gives BASE_URL +
                        // "/wapdir/Applications/Games/?sort=Featured&referrer_inst_id=2869&kuid="
                        // + kuid.
                        String url = new StringBuffer()
                                .append(BASE_URL)
                                .append(GAMES_PATHS[((List) screen).getSelectedIndex()])
                                .append("&referrer_inst_id=")
                                .append(instanceId)
                                .append("&kuid=")
                                .append(kuid)
                                .toString();

                        if (this.midlet.platformRequest(url)) {
                            this.shutdown();
                            this.midlet.notifyDestroyed();
                        }
                    }
                }
            } else if (this.state == STATE_PHONE_INPUT) {
                if (command == OK_COMMAND) {
                    // Prepare
                    String recipient = ((TextBox) screen).getString();
                    // Until sending ends, any command on the progress screen, including Cancel,
                    // falls into the STATE_SENDING_SMS branch.
                    this.state = STATE_SENDING_SMS;
                    final Form progress = new Form("PLEASE WAIT");
                    progress.append(new StringBuffer().append("Sending SMS to ")
                            .append(recipient)
                            .append("...")
                            .toString());
                    progress.addCommand(CANCEL_COMMAND);
                    // The send runs on a new thread so this handler returns at once and the
                    // progress screen stays responsive.
                    this.showScreen(progress);
                    
                    // Send
                    this.smsSender = new SmsSender(recipient);
                    (new Thread(this.smsSender)).start();
                } else {
                    this.showMainMenu();
                }
            } else if (this.state == STATE_EMAIL_FORM) {
                if (command == OK_COMMAND) {
                    Form form = (Form) screen;
                    // Relies on showEmailForm appending the To field first and the From field
                    // second.
                    TextField to = (TextField) form.get(0);
                    TextField from = (TextField) form.get(1);

                    // With an empty or blank To field nothing happens and the form stays on
                    // screen.
                    if (to.getString().trim().length() > 0) {
                        String url = new StringBuffer()
                                .append(BASE_URL)
                                .append(EMAIL_PAGE_PATH)
                                .append("?to=")
                                .append(to.getString().trim())
                                .toString();
                        
                        // Sender?
                        if (from.getString().trim().length() > 0) {
                            senderEmail = from.getString().trim();
                            url = new StringBuffer()
                                    .append(url)
                                    .append("&from=")
                                    .append(senderEmail)
                                    .toString();
                        }
                        
                        url = new StringBuffer()
                                .append(url)
                                .append("&referrer_inst_id=")
                                .append(this.instanceId)
                                .append("&kuid=")
                                .append(kuid)
                                .toString();
                        
                        // Same exit rule as the other links; the return skips the save and
                        // confirmation below, because shutdown has already saved.
                        if (this.midlet.platformRequest(url)) {
                            this.shutdown();
                            this.midlet.notifyDestroyed();
                            return;
                        }
                        
                        // Save state
                        this.saveState();

                        // Confirm
                        this.pendingMessage = "Sending email!";
                        // The email flow only hands a URL to the platform; the "Sending email!"
                        // alert appears over the menu shown here.
                        this.showMainMenu();
                    }
                } else {
                    this.showMainMenu();
                }
            } else if (this.state == STATE_SENDING_SMS) {
                // Clearing the flag stops the sender thread from replacing the screen when it
                // finishes; the send itself is not interrupted.
                this.smsSender.active = false;
                showMainMenu();
            } else {
                this.showMainMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error screen's OK, handled in the STATE_ERROR branch, calls resumeGame(true).
            this.showError(e);
        }
    }
    
    /**
     * The box takes up to 20 characters in phone-number mode; OK sends, and any other command
     * returns to the main menu.
     */
    private final void showPhoneInput() {
        this.state = STATE_PHONE_INPUT;
        TextBox phoneBox = new TextBox("PHONE #", "", 20, TextField.PHONENUMBER);
        phoneBox.addCommand(OK_COMMAND);
        phoneBox.addCommand(CANCEL_COMMAND);
        
        this.showScreen(phoneBox);
    }
    
    /**
     * The From field is prefilled with the last saved sender email, so it carries over between
     * runs once saved.
     */
    private final void showEmailForm() {
        this.state = STATE_EMAIL_FORM;
        Form emailForm = new Form("SEND EMAIL:");
        emailForm.append(new TextField("To", "", 50, TextField.EMAILADDR));
        emailForm.append(new TextField("From (optional)", senderEmail, 50, TextField.EMAILADDR));
        emailForm.addCommand(OK_COMMAND);
        emailForm.addCommand(CANCEL_COMMAND);
        
        this.showScreen(emailForm);
    }
    
    /**
     * Any command from this form, its only one being OK, goes to the STATE_ERROR branch.
     */
    private final void showError(Exception e) {
        this.state = STATE_ERROR;
        e.printStackTrace();
        Form errorForm = new Form("ERROR");
        errorForm.append("Sorry, an error has occurred. Please try again later.");
        errorForm.addCommand(OK_COMMAND);
        
        this.showScreen(errorForm);
    }
    
    /**
     * Registers this object as listener on every screen shown. When a message is pending, the
     * alert stays until dismissed (FOREVER) and the display then moves to the screen; the message
     * and image are cleared so each shows only once.
     */
    private final void showScreen(Displayable screen) {
        screen.setCommandListener(this);

        if (this.pendingMessage == null) {
            Display.getDisplay(midlet).setCurrent(screen);
        } else {
            Alert alert = new Alert(TITLE, this.pendingMessage, this.alertImage, null);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(alert, screen);
            this.pendingMessage = null;
            this.alertImage = null;
        }
    }

    /**
     * Requires the MIDlet to be a PuzzleScene; otherwise the cast throws a ClassCastException.
     */
    public final void startGame() {

        ((PuzzleScene) midlet).startApp();

    }

    /**
     * Passes fromError on to the PuzzleScene's destroyApp; commandAction calls it with true from
     * the error screen.
     */
    public final void resumeGame(boolean fromError){

        ((PuzzleScene) midlet).destroyApp(fromError);

    }

    /**
     * Sends one text message holding a link back to the product page, then reports the result
     * through pendingMessage and the main menu.
     */
    class SmsSender implements Runnable {
        public String phoneNumber;
        /**
         * Starts true; set false by the UI thread when the user leaves the progress screen, after
         * which results are not shown.
         */
        public boolean active;
        
        public SmsSender(String number) {
            this.active = true;
            this.phoneNumber = number;
        }
        
        public void run() {
            try {
                MessageConnection connection = (MessageConnection) Connector.open(
                        new StringBuffer()
                                .append("sms://+")
                                .append(this.phoneNumber.startsWith("+")
                                        ? this.phoneNumber.substring(1)
                                        : this.phoneNumber)
                                .toString());
                
                try {
                    TextMessage message = (TextMessage) connection.newMessage(
                            MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(new StringBuffer()
                            .append(BASE_URL)
                            .append("/wapdir/Application/")
                            .append(productId)
                            .append("/")
                            .append("?src=sms_friend&referrer_inst_id=")
                            .append(instanceId)
                            .append("&kuid=")
                            .append(kuid)
                            .toString());
                    connection.send(message);
                } finally {
                    connection.close();
                }
                
                // Only a send that was not cancelled shows the "SMS sent!" alert and replaces the
                // progress screen with the menu.
                if (this.active) {
                    MainMenu.this.pendingMessage = "SMS sent!";
                    MainMenu.this.showMainMenu();
                }
            } catch (Exception e) {
                // Failures when opening, building or sending, including a failed close, end here;
                // the alert text includes the exception message, which may be null.
                if (this.active) {
                    MainMenu.this.pendingMessage = new StringBuffer()
                            .append("SMS not sent.\nError: ")
                            .append(e.getMessage())
                            .toString();
                    MainMenu.this.showMainMenu();
                }
            }
        }
    }
}
