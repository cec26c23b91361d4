/*
 * Builds the application's menu screens and hands play to PuzzleCanvas. The constructor loads the
 * saved records first, because the number of solved puzzles decides how many pictures the menu
 * offers, then builds the menu form and the about alert. commandAction moves between the menu, the
 * alert and the canvas, and starts a level from the two menu selections. startApp, pauseApp and
 * exitGame check MainMenu's return values before falling back to showTitle, onPaused and
 * notifyDestroyed.
 */
package com.pelnonor.puzzlescene;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainMenu;

public class PuzzleScene extends MIDlet implements CommandListener {
    // Default information

    private static final String aboutText
            = "Programmed by:\nAlex Example\n"
            + "Special Thanks to:\nMr. Sam Sample\n"
            + "Copyright 2001-2006";
    private Alert aboutAlert = new Alert("About");
    private Form mainMenu = new Form("Main Menu");
    private ChoiceGroup pictureChoice = new ChoiceGroup("Picture",
            Choice.EXCLUSIVE);
    private ChoiceGroup gridChoice = new ChoiceGroup("Grid/Skill Level",
            Choice.EXCLUSIVE);

    private PuzzleCanvas puzzleCanvas = new PuzzleCanvas();
    private Display display = Display.getDisplay(this);
    
    private static final Command okCommand = new Command("Ok", Command.OK, 0);
    private static final Command aboutCommand = new Command("About", Command.SCREEN, 1);
    private static final Command backCommand = new Command("Back", Command.BACK, 2);
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 3);

    public PuzzleScene() {

        puzzleCanvas.loadRecords();

        // More pictures become available as more puzzles are solved
        switch (Math.min(puzzleCanvas.getPuzzlesSolved(), 3)) {
            // Cases fall through: with 2 solved puzzles the switch enters at case 2 and appends
            // three pictures. Math.min caps the count at 3, and a negative count reaches default
            // and appends nothing.
            case 3:
                pictureChoice.append("Amihan", null);
            case 2:
                pictureChoice.append("Pirena", null);
            case 1:
                pictureChoice.append("Alena", null);
            case 0:
                pictureChoice.append("Danaya", null);
                break;
            default:
                break;
        }

        // The selected index + 1 becomes level 1..3 in commandAction, which startLevel turns into
        // a grid of 3, 6 or 9.
        gridChoice.append("3x3 Normal", null);
        gridChoice.append("6x6 Hard", null);
        gridChoice.append("9x9 Very Hard", null);

        // Adds the items and commands
        mainMenu.append(pictureChoice);
        mainMenu.append(gridChoice);
        mainMenu.addCommand(okCommand);
        mainMenu.addCommand(aboutCommand);
        mainMenu.addCommand(exitCommand);
        mainMenu.setCommandListener(this);

        // Sets some default values
        aboutAlert.setTimeout(Alert.FOREVER);
        aboutAlert.setString(aboutText);
        // Back on the alert reaches this class once commandAction sets the alert's listener before
        // showing it.
        aboutAlert.addCommand(backCommand);

        // The canvas gets its listener in commandAction when Ok starts a level, so its Back then
        // returns to the menu.
        puzzleCanvas.addCommand(backCommand);

        display.setCurrent(mainMenu);
    }

    public void showTitle() {
        display.setCurrent(mainMenu);
    }

    public void onPaused() {
    }

    public void onDestroy(boolean unconditional)
            throws MIDletStateChangeException {
    }

    public void commandAction(Command com, Displayable dis) {
        if (com == okCommand) {
            // startLevel runs before the canvas is shown, so tiles exist by the time showNotify
            // starts the render thread; the picture's name becomes its image path.
            puzzleCanvas.startLevel(pictureChoice.getString(
                    pictureChoice.getSelectedIndex()),
                    gridChoice.getSelectedIndex() + 1);
            puzzleCanvas.setCommandListener(this);
            display.setCurrent(puzzleCanvas);
        }

        if (com == aboutCommand) {
            aboutAlert.setCommandListener(this);
            display.setCurrent(aboutAlert);
        }

        // The alert and the canvas share this command.
        if (com == backCommand) {
            mainMenu.setCommandListener(this);
            display.setCurrent(mainMenu);
        }

        if (com == exitCommand) {
            exitGame();
        }
    }

    public final void startApp() {
        // The title menu is shown only when MainMenu.start returns false.
        if (!MainMenu.start(this)) {
            this.showTitle();
        }
    }

    public final void pauseApp() {
        // onPaused is skipped while MainMenu.isDebugEnabled returns true.
        if (!MainMenu.isDebugEnabled()) {
            this.onPaused();
        }
    }

    public final void destroyApp(boolean unconditional) {
        // Any MIDletStateChangeException from onDestroy is swallowed, so destroyApp never throws
        // it.
        try {
            this.onDestroy(unconditional);
        } catch (MIDletStateChangeException e) {
        }
    }

    public final void exitGame() {
        // notifyDestroyed is called only when MainMenu.showAltMenu returns false.
        if (!MainMenu.showAltMenu()) {
            this.notifyDestroyed();
        }
    }
}
