package com.pelnonor.puzzlescene;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

import unnamed.MainMenu;

/**
 * Runs PuzzleScene in MicroEmulator's Headless mode and uses it as a player does:
 * screens, commands, list items and keys. It stands in for the device's browser
 * too, keeping each URL handed to it and answering false, as the emulator does.
 */
public final class Phone implements MicroEmulator {
    /**
     * Every URL the game hands to platformRequest, in the order given, so tests can read the links
     * back.
     */
    public final Vector<String> requests = new Vector<String>();
    private final Common device;

    private Phone(Common device) {
        this.device = device;
        // The game's calls to the emulator, platformRequest among them, reach this wrapper rather
        // than the Headless device.
        MIDletBridge.setMicroEmulator(this);
    }

    /** A phone with empty record stores, the game started on it. */
    public static Phone start() throws Exception {
        // A phone from an earlier test leaves MainMenu's static instance set, and this start would
        // then not look like a first one.
        if (MIDletBridge.getMicroEmulator() != null) {
            newVm();
        }
        // "--rms memory" keeps the record stores in memory, so each start begins with them empty.
        // The system class loader gives the game the test's classes, so the reflection here and in
        // the tests reaches the game's own statics.
        Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader",
                PuzzleScene.class.getName()});
        // The cast holds because Headless registers its Common device as the emulator; the
        // constructor then puts this wrapper in its place.
        return new Phone((Common) MIDletBridge.getMicroEmulator());
    }

    /** Starts the game again on this phone, its record stores kept. */
    public void restart() throws Exception {
        newVm();
        device.initMIDlet(true);
        // Set again after initMIDlet, so the restarted game's platformRequest calls still land in
        // requests.
        MIDletBridge.setMicroEmulator(this);
    }

    // A phone runs each start in a new VM; here the MIDlet's classes keep their statics.
    private static void newVm() throws Exception {
        Field instance = MainMenu.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the events sent so far are handled. */
    public void settle() throws InterruptedException {
        // callSerially runs after the events queued before it, so the count-down marks those as
        // handled. After five seconds the wait ends anyway, with no failure.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    /** Waits for a screen of that type and title, and gives it. */
    public <T extends Displayable> T screen(Class<T> type, String title) throws InterruptedException {
        Displayable current = null;
        // At most 100 polls 50 ms apart, about five seconds, then the test fails. A null title
        // matches any title.
        for (int i = 0; i < 100; i++) {
            current = display().getCurrent();
            if (type.isInstance(current) && (title == null || title.equals(current.getTitle()))) {
                return type.cast(current);
            }
            Thread.sleep(50);
        }
        fail("Showing " + (current == null ? null : current.getTitle()) + " instead of " + title);
        // fail throws, so this line is never reached.
        return null;
    }

    /** Waits for an alert, dismisses it, and gives its text. */
    public String alert() throws InterruptedException {
        String text = screen(Alert.class, null).getString();
        // The first command is the alert's dismiss.
        command(null);
        return text;
    }

    /** Chooses the command of that label on the screen showing; null takes the first. */
    public void command(String label) throws InterruptedException {
        // Lets the previous action's screen change land first, so the commands read are those of
        // the new screen.
        settle();
        Displayable current = display().getCurrent();
        Enumeration<?> commands = display().getCurrentUI().getCommandsUI().elements();
        while (commands.hasMoreElements()) {
            Command command = ((CommandUI) commands.nextElement()).getCommand();
            if (label == null || label.equals(command.getLabel())) {
                display().commandAction(command, current);
                return;
            }
        }
        fail("No command " + label + " on " + current.getTitle());
    }

    /** Selects the item of the list showing. */
    public void select(String item) throws InterruptedException {
        settle();
        List list = (List) display().getCurrent();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                // The item is selected before SELECT_COMMAND, so a listener reading the selection
                // sees it. Only the first item with exactly that text is chosen.
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("No item " + item + " on " + list.getTitle());
    }

    public void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        settle();
    }

    /** The first record of a record store the game saved. */
    public byte[] record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            // The store is opened with false, so this throws if the game never created it. With no
            // comparator, MIDP leaves the order open, so this suits stores that hold one record.
            return records.getRecord(records.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            records.closeRecordStore();
        }
    }

    public boolean platformRequest(String url) {
        requests.addElement(url);
        // False tells the game it need not exit for the request to go ahead, so it keeps running.
        return false;
    }

    public RecordStoreManager getRecordStoreManager() {
        return device.getRecordStoreManager();
    }

    public Launcher getLauncher() {
        return device.getLauncher();
    }

    public String getAppProperty(String key) {
        return device.getAppProperty(key);
    }

    public InputStream getResourceAsStream(String name) {
        return device.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
        device.notifyDestroyed(context);
    }

    public void destroyMIDletContext(MIDletContext context) {
        device.destroyMIDletContext(context);
    }

    public int checkPermission(String permission) {
        return device.checkPermission(permission);
    }
}
