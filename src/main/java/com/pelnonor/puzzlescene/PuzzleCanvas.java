/*
 * Runs a sliding-tile picture puzzle on a canvas and keeps a best time for each level in a record
 * store. startLevel loads the picture, builds a shuffled tile array that can be solved, and
 * restarts the timer. keyPressed then slides tiles into the blank, while a thread started by
 * showNotify calls render about every 60 ms. render redraws the back buffer, checks for a win and,
 * on a win, updates the best times and calls saveRecords. loadRecords fills the solved counter and
 * best-time arrays from the store, or writes defaults on first use, and paint only copies the back
 * buffer to the screen.
 */
package com.pelnonor.puzzlescene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PuzzleCanvas extends Canvas implements Runnable {
    private static final int CHAR_WIDTH = 5;

    /**
     * Side of the square board in pixels; each cell is BOARD_PIXELS / gridSize, so 30, 15 or 10
     * pixels for grids of 3, 6 and 9, and the board is centred by offsetting it (width -
     * BOARD_PIXELS) / 2.
     */
    private static final int BOARD_PIXELS = 90;
    private static final int TILE_AREA = 90;

    /**
     * Sized to the canvas when the object is built; every frame is drawn here first and then
     * copied by paint.
     */
    private Image backBuffer = Image.createImage(
            this.getWidth(), this.getHeight());
    private Graphics backGraphics = backBuffer.getGraphics();
    private Thread gameThread;
    private Random random = new Random();
    private Image fontImage;
    private Image pictureImage;
    /**
     * Index in tiles of the blank cell; every slide in keyPressed moves it together with the
     * blankValue entry.
     */
    private int blankPos;
    private int gridSize;
    private int tileCount;
    /**
     * Set to tileCount, which is larger than every real tile value 0..tileCount-2, so the blank
     * counts as the highest value in the parity count.
     */
    private int blankValue;
    private int puzzlesSolved;
    /**
     * level - 1, so 0..2, indexing the three-slot best-time arrays.
     */
    private int levelIndex;
    private int[] bestHours = new int[3];
    private int[] bestMinutes = new int[3];
    private int[] bestSeconds = new int[3];
    private int hours, minutes, seconds;
    /**
     * Row-major board: tiles[i] is the value in cell i, and value v belongs in cell v and shows
     * the picture piece at column v % gridSize, row v / gridSize. It is null until startLevel
     * runs.
     */
    private int[] tiles;
    private boolean showNumbers;
    private boolean showPicture;
    /**
     * Once true, render shows only the full picture and the time frozen at the win.
     */
    private boolean solved;

    private Stopwatch timer = new Stopwatch();

    public PuzzleCanvas() {
        try {
            // If the font cannot be loaded the exception is ignored and fontImage stays null.
            fontImage = Image.createImage("/font5.png");
        } catch (IOException e) {
        }
    }

    public void showNotify() {
        // Starts a thread only when none is running, so repeated showNotify calls do not start a
        // second render loop.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void hideNotify() {
        if (gameThread != null) {
            // Clearing the field makes the loop test in run fail, so the thread ends after its
            // current frame; a later showNotify starts a fresh one.
            gameThread = null;
        }
    }

    public void paint(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void run() {
        // Loops only while this thread is still the current gameThread, so a cleared or replaced
        // thread exits on its own.
        while (Thread.currentThread() == gameThread) {
            render();

            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Keys 2, 4, 6 and 8 move the blank up, left, right and down by swapping it with that
     * neighbour, which slides the neighbouring tile into the hole; each case first checks that the
     * neighbour exists.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: {
                if ((blankPos - gridSize)>=0) {
                    tiles[blankPos] = tiles[blankPos - gridSize];
                    tiles[blankPos - gridSize] = blankValue;

                    blankPos -= gridSize;
                }
            }
            break;

            case KEY_NUM4: {
                // The % gridSize test stops wrapping: in a 3x3 grid a blank at 3 starts row 1, so
                // 3 % 3 = 0 and the key does nothing instead of swapping with cell 2 at the end of
                // row 0.
                if ((blankPos - 1)>=0 && (blankPos % gridSize) > 0) {
                    tiles[blankPos] = tiles[blankPos - 1];
                    tiles[blankPos - 1] = blankValue;

                    blankPos--;
                }
            }
            break;

            case KEY_NUM6: {
                // A blank at 2 ends row 0 of a 3x3 grid, since 2 % 3 = 2 = gridSize - 1, so the
                // key is ignored rather than swapping with cell 3.
                if ((blankPos + 1) <= (tileCount-1) 
                    && (blankPos % gridSize) < gridSize - 1) {
                    tiles[blankPos] = tiles[blankPos + 1];
                    tiles[blankPos + 1] = blankValue;

                    blankPos++;
                }
            }
            break;

            case KEY_NUM8: {
                if ((blankPos + gridSize) <= (tileCount-1)) {
                    tiles[blankPos] = tiles[blankPos + gridSize];
                    tiles[blankPos + gridSize] = blankValue;

                    blankPos += gridSize;
                }
            }
            break;

            case KEY_STAR: {
                // The same flag also turns the grid lines on in render.
                showNumbers = !showNumbers;
            }
            break;

            case KEY_POUND: {
                showPicture = !showPicture;
            }
            break;
        }
    }

    /**
     * Returns a value in 0..N-1: the remainder of nextInt takes the sign of the dividend, so
     * negative draws are retried. N must be positive, because N of 0 throws ArithmeticException.
     */
    public int randomInt(int N) {
        int rand = (random.nextInt() % N);
        while (rand < 0) {
            rand = (random.nextInt() % N);
        }

        return rand;
    }

    /**
     * Level 1, 2 or 3 gives a grid of 3, 6 or 9 and a levelIndex of 0, 1 or 2; the picture path is
     * "/" + picture + ".jpg", and pictureImage keeps its old value on IOException.
     */
    public void startLevel(String picture, int level) {
        try {
            pictureImage = Image.createImage(
                    "/" + picture
                    + ".jpg");
        } catch (IOException ioe) {
        }
        // Must be set before any render, since render reads the best-time arrays at this index.
        levelIndex = level - 1;
        this.gridSize = 3 * level;
        this.tileCount = gridSize * gridSize;
        blankValue = tileCount;
        tiles = new int[tileCount];

        // Initializes all tiles
        for (int i = 0; i < tileCount; i++) {
            tiles[i] = blankValue;
        }

        // Shuffles the tile values
        for (int i = 0; i < tileCount - 1; i++) {
            int value;
            do {
                // Each value 0..tileCount-2 goes into a random cell that still holds blankValue,
                // retrying occupied cells; the one cell never picked keeps blankValue.
                value = randomInt(tileCount);
            } while (tiles[value] != blankValue);
            tiles[value] = i;
        }

        // Locates the blank position
        for (int i = 0; i < tileCount; i++) {
            // Exactly one cell still holds blankValue after the shuffle.
            if (tiles[i] == blankValue) {
                blankPos = i;
            }
        }

        // Swaps two tiles when the shuffle can't be slid back in order:
        // each slide changes both the order's parity and the blank's distance
        int parity = (tileCount - 1 - blankPos) % gridSize
                + (tileCount - 1 - blankPos) / gridSize;
        // parity starts as the blank's column plus row distance from the bottom-right cell, for
        // example 4 % 3 + 4 / 3 = 2 for a blank at cell 4 of a 3x3 grid; this loop adds one for
        // each pair i < j whose values are out of order, with the blank counted as the largest
        // value.
        for (int i = 0; i < tileCount; i++) {
            for (int j = i + 1; j < tileCount; j++) {
                if (tiles[i] > tiles[j]) {
                    parity++;
                }
            }
        }
        // An odd total cannot be solved. Swapping two neighbouring cells that both hold tiles
        // changes the pair count by exactly one and makes it even. first picks cells 2 and 3 when
        // the blank is in cell 0 or 1, and cells 0 and 1 otherwise, so the blank is never moved.
        if (parity % 2 != 0) {
            int first = (blankPos < 2) ? 2 : 0;
            int value = tiles[first];
            tiles[first] = tiles[first + 1];
            tiles[first + 1] = value;
        }

        // Each level starts with both overlays off and the timer at zero.
        showNumbers = false;
        showPicture = false;
        solved = false;
        timer.restart();
    }

    /**
     * Draws one frame into the back buffer. While unsolved it draws the board, the texts and the
     * overlays, then tests for a win; once solved it draws the full picture and the time frozen at
     * the win.
     */
    public void render() {
        backGraphics.setColor(128, 64, 0);
        backGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());

        if (!solved) {
            // Splits the elapsed time; for example 3725000 ms is 3725 s, giving 3725 / 3600 = 1 h,
            // 3725 / 60 % 60 = 2 m and 3725 % 60 = 5 s.
            hours = (int) timer.elapsedMillis() / 1000 / 60 / 60;
            minutes = (int) timer.elapsedMillis() / 1000 / 60 % 60;
            seconds = (int) timer.elapsedMillis() / 1000 % 60;

            // Draws the board and numbers
            for (int i = 0; i < tileCount; i++) {
                // Cell i is drawn at screen column i % gridSize, row i / gridSize, showing the
                // picture piece for tiles[i]; in a 3x3 grid with tiles[0] = 4, the top-left cell
                // shows the source square at (30, 30). The blank's value tileCount maps to source
                // row gridSize, so its source y is BOARD_PIXELS.
                drawTileImage(backGraphics,
                        (i % gridSize) * (BOARD_PIXELS / gridSize)
                        + (this.getWidth() - BOARD_PIXELS) / 2,
                        (i / gridSize) * (BOARD_PIXELS / gridSize)
                        + (this.getHeight() - BOARD_PIXELS) / 2,
                        (tiles[i] % gridSize)
                        * (BOARD_PIXELS / gridSize),
                        (tiles[i] / gridSize)
                        * (BOARD_PIXELS / gridSize),
                        BOARD_PIXELS / gridSize, BOARD_PIXELS / gridSize);

                if (showNumbers) {
                    backGraphics.drawString(" " + tiles[i],
                            (i % gridSize) * (BOARD_PIXELS / gridSize)
                            + (this.getWidth() - BOARD_PIXELS) / 2,
                            (i / gridSize) * (BOARD_PIXELS / gridSize)
                            + (this.getHeight() - BOARD_PIXELS) / 2,
                            Graphics.TOP | Graphics.LEFT);
                }


            }

            // Draws grid lines
            backGraphics.setColor(255, 255, 0);
            if (showNumbers) {
                //Vertical Lines
                for (int i = 0; i < gridSize; i++) {
                    // One line at the left edge of each column, for i = 0..gridSize-1, spanning
                    // the board's full height; the horizontal loop below does the same for the top
                    // edge of each row.
                    backGraphics.drawLine(i * (BOARD_PIXELS / gridSize) 
                            + (this.getWidth() - BOARD_PIXELS) / 2,
                            (this.getHeight() - BOARD_PIXELS) / 2,
                            i * (BOARD_PIXELS / gridSize) 
                            + (this.getWidth() - BOARD_PIXELS) / 2,
                            BOARD_PIXELS + (this.getHeight() - BOARD_PIXELS) / 2);
                }

                //Horizontal Lines
                for (int i = 0; i < gridSize; i++) {
                    backGraphics.drawLine((this.getWidth() - BOARD_PIXELS) / 2,
                            i * (BOARD_PIXELS / gridSize) 
                            + (this.getHeight() - BOARD_PIXELS) / 2,
                            BOARD_PIXELS + (this.getWidth() - BOARD_PIXELS) / 2,
                            i * (BOARD_PIXELS / gridSize) 
                            + (this.getHeight() - BOARD_PIXELS) / 2);
                }
            }

            // Shows the stored best time for the current level next to the running time below it.
            backGraphics.drawString("Best Time "
                    + bestHours[levelIndex] + "h"
                    + bestMinutes[levelIndex] + "m"
                    + bestSeconds[levelIndex] + "s",
                    0, 0, Graphics.TOP | Graphics.LEFT);

            backGraphics.drawString("Your Time "
                    + hours + "h"
                    + minutes + "m"
                    + seconds + "s",
                    0, 12, Graphics.TOP | Graphics.LEFT);

            backGraphics.drawString("Level " + levelIndex,
                    getWidth(), 0, Graphics.TOP | Graphics.RIGHT);

            // Draws grid ratio and picture number
            backGraphics.drawString("* Grid", 0, getHeight() - (CHAR_WIDTH + 7),
                    Graphics.TOP | Graphics.LEFT);

            // Both bottom labels sit at height - 12, so CHAR_WIDTH + 7 pixels above the bottom
            // edge.
            backGraphics.drawString("Pattern #", getWidth(),
                    getHeight() - (CHAR_WIDTH + 7),
                    Graphics.TOP | Graphics.RIGHT);

            // Draws the whole picture over the board
            if (showPicture) {
                // Drawn at the board's origin after the tiles, so it covers them while the overlay
                // is on.
                backGraphics.drawImage(pictureImage,
                        (this.getWidth() - BOARD_PIXELS) / 2,
                        (this.getHeight() - BOARD_PIXELS) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }

            // Calculates win state
            solved = true;
            // Only the first tileCount - 1 cells are checked: when each holds its own index, the
            // blank must be in the last cell.
            for (int i = 0; i < tileCount - 1; i++) {
                if (tiles[i] != i) {
                    solved = false;
                }
            }

            // This branch runs in only one frame per win, because solved now sends later frames to
            // the else branch, so puzzlesSolved and the save happen once per win until startLevel
            // resets solved.
            if (solved) {
                puzzlesSolved++;

                // Hours, then minutes, then seconds are compared, so a time replaces the best only
                // when it is smaller in that order. After one test replaces the best, the later
                // tests see equal values and do nothing; for example, against the default 1h0m0s,
                // a 0h3m10s win passes the first test only.
                if (hours
                        < bestHours[levelIndex]) {
                    System.out.println("You beat the top "
                            + "Hour in this level!");
                    bestHours[levelIndex] = hours;
                    bestMinutes[levelIndex] = minutes;
                    bestSeconds[levelIndex] = seconds;
                }

                if (hours
                        == bestHours[levelIndex]
                        && minutes
                        < bestMinutes[levelIndex]) {
                    System.out.println("You beat the top "
                            + "Minutes in this level!");
                    bestHours[levelIndex] = hours;
                    bestMinutes[levelIndex] = minutes;
                    bestSeconds[levelIndex] = seconds;
                }

                if (hours
                        == bestHours[levelIndex]
                        && minutes
                        == bestMinutes[levelIndex]
                        && seconds
                        < bestSeconds[levelIndex]) {
                    System.out.println("You beat the top "
                            + "Seconds in this level!");
                    bestHours[levelIndex] = hours;
                    bestMinutes[levelIndex] = minutes;
                    bestSeconds[levelIndex] = seconds;
                }


                this.saveRecords();
            }
        } else {
            // Solved frames show the whole picture in place of the board.
            backGraphics.drawImage(pictureImage,
                    (this.getWidth() - BOARD_PIXELS) / 2,
                    (this.getHeight() - BOARD_PIXELS) / 2,
                    Graphics.TOP | Graphics.LEFT);



            backGraphics.setColor(0, 255, 0);
            backGraphics.drawString("You win!",
                    getWidth() / 2,
                    getHeight() / 2,
                    Graphics.HCENTER | Graphics.TOP);


            // hours, minutes and seconds are no longer recomputed after the win, so this shows the
            // winning time.
            backGraphics.drawString("Your Time "
                    + hours + "h"
                    + minutes + "m"
                    + seconds + "s",
                    this.getWidth() / 2,
                    0,
                    Graphics.HCENTER | Graphics.TOP);
        }

        // Schedules paint, which copies the finished buffer to the screen.
        repaint();
    }

    public int getPuzzlesSolved() {
        return puzzlesSolved;
    }

    /**
     * Copies a w by h piece of pictureImage whose top-left corner is (x, y) to screen point (sx,
     * sy). The clip limits drawing to the destination, and drawing the whole picture at (sx - x,
     * sy - y) lines the wanted piece up with it; the clip is then reset to the full canvas for
     * later drawing.
     */
    public void drawTileImage(Graphics g, int sx, int sy, int x, int y, int w, int h) {
        g.setClip(sx, sy, w, h);
        g.drawImage(pictureImage, sx - x, sy - y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Reads fontImage as a strip of CHAR_WIDTH-square glyphs starting at character code 32; for
     * 'A' (65) the strip shifts left by (65 - 32) * 5 = 165 pixels, so that glyph falls inside the
     * clip.
     */
    public void drawGlyph(Graphics g, char character, int x, int y) {
        g.setClip(x, y, CHAR_WIDTH, CHAR_WIDTH);
        g.drawImage(fontImage, x - (character - 32) * CHAR_WIDTH, y,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws characters left to right, CHAR_WIDTH apart, with no wrapping.
     */
    public void drawText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            drawGlyph(g, text.charAt(i), x + i * CHAR_WIDTH, y);
        }
    }

    /**
     * Nearest-neighbour scaling to a width of 38 with the height taken from the aspect ratio; for
     * example a 90x60 source gives 38 * 60 / 90 = 25 rows.
     */
    private Image scaleImage(Image source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        int width = 38, height = -1;

        // Keeps the aspect ratio when no target height is given
        if (height == -1) {
            height = (width * sourceHeight / sourceWidth);
        }

        Image scaled = Image.createImage(width, height);
        Graphics g = scaled.getGraphics();
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                g.setClip(i, j, 1, 1);
                // Each destination pixel is clipped to 1x1, and the source is offset so that
                // source pixel (i * sourceWidth / width, j * sourceHeight / height) lands on it;
                // for i = 10 and a width of 90, 900 / 38 = 23, so the source is drawn at 10 - 23 =
                // -13.
                g.drawImage(source, i - (i * sourceWidth / width),
                        j - (j * sourceHeight / height),
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // Returns an immutable copy of the mutable drawing surface.
        return Image.createImage(scaled);
    }

    /**
     * Uses one record in the store "savegame", creating the store if needed. The layout is
     * puzzlesSolved, then hours, minutes and seconds for each of the 3 levels: 13 ints, or 52
     * bytes. On an empty store it writes defaults of 0 solved and 1h0m0s per level, so any win
     * under an hour sets a new best; IOException and RecordStoreException are caught here.
     */
    public void loadRecords() {
        System.out.println("Loading game...");

        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        DataOutputStream outputstream = new DataOutputStream(bytestream);


        try {
            RecordStore recordStore = RecordStore.openRecordStore(
                    "savegame", true);

            try {
                if (recordStore.getNumRecords() == 0) {
                    // Writes the number of puzzles solved so far
                    puzzlesSolved = 0;
                    outputstream.writeInt(puzzlesSolved);

                    // Writes the top scores
                    for (int index = 0; index < 3; index++) {
                        bestHours[index] = 1;
                        bestMinutes[index] = 0;
                        bestSeconds[index] = 0;
                        outputstream.writeInt(bestHours[index]);
                        outputstream.writeInt(bestMinutes[index]);
                        outputstream.writeInt(bestSeconds[index]);
                    }

                    // DataOutputStream writes go straight to the byte stream, so the array taken
                    // before close already holds all 52 bytes.
                    byte[] record = bytestream.toByteArray();

                    outputstream.close();
                    // The first record added to a new store gets id 1, the id that the read branch
                    // and saveRecords use.
                    recordStore.addRecord(record, 0, record.length);
                } else {
                    // Reads the saved record into a byte array
                    // and wraps it in an input stream

                    byte[] record = recordStore.getRecord(1);

                    // Reads the ints in the same order they were written.
                    DataInputStream inputstream = new DataInputStream(
                            new ByteArrayInputStream(record));

                    // Reads the number of puzzles solved so far
                    puzzlesSolved = inputstream.readInt();

                    // Reads the top scores
                    for (int index = 0; index < 3; index++) {
                        bestHours[index] = inputstream.readInt();
                        bestMinutes[index] = inputstream.readInt();
                        bestSeconds[index] = inputstream.readInt();
                    }

                    inputstream.close();
                }
            } catch (IOException e) {
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Writes the counter and best times in the layout loadRecords reads. On an empty store it
     * resets puzzlesSolved and the best arrays to their defaults and adds them as the first
     * record, replacing the values in memory; otherwise it writes the current values.
     */
    public void saveRecords() {
        System.out.println("Saving game...");

        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        DataOutputStream outputstream = new DataOutputStream(bytestream);

    try {
            RecordStore recordStore = RecordStore.openRecordStore(
                    "savegame", true);

        try {
                if (recordStore.getNumRecords() == 0) {
                    // Writes the number of puzzles solved so far
                    puzzlesSolved = 0;
                    outputstream.writeInt(puzzlesSolved);

                    // Writes the top scores
                    for (int index = 0; index < 3; index++) {
                        bestHours[index] = 1;
                        bestMinutes[index] = 0;
                        bestSeconds[index] = 0;
                        outputstream.writeInt(bestHours[index]);
                        outputstream.writeInt(bestMinutes[index]);
                        outputstream.writeInt(bestSeconds[index]);
                    }

                    byte[] record = bytestream.toByteArray();

                    outputstream.close();
                    recordStore.addRecord(record, 0, record.length);
                } else {
                    // Writes the number of puzzles solved so far
                outputstream.writeInt(puzzlesSolved);

                    for (int index = 0; index < 3; index++) {
                        // Writes the top scores
                        outputstream.writeInt(bestHours[index]);
                        outputstream.writeInt(bestMinutes[index]);
                        outputstream.writeInt(bestSeconds[index]);
                    }

                    byte[] record = bytestream.toByteArray();

                    outputstream.close();
                    // Replaces all of record 1 with the new 52 bytes.
                    recordStore.setRecord(
                            1, record, 0, record.length);
            }
        } catch (IOException e) {
        }
            // Also reached after an IOException, since the inner try catches it.
            recordStore.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    }
}
