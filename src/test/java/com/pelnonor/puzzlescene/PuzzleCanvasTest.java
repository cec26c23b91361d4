/*
 * Tests the puzzle board by playing it through Phone: each test starts a new phone, picks a grid
 * on the main menu, then sends keys or commands and checks three things. These are the board's
 * private fields, read by reflection; the pixels its paint method draws into an offscreen image;
 * and the ints saved in the "savegame" record store. Helpers retry up to 40 times at 50 ms,
 * because the board moves and repaints on its own game-loop thread. Several tests overwrite fields
 * such as tiles, blankPos, timer, backGraphics and puzzlesSolved before a move, so they depend on
 * those names and types in PuzzleCanvas.
 */
package com.pelnonor.puzzlescene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class PuzzleCanvasTest {
    /**
     * Colors as 0xRRGGBB, matching screen() pixels once their alpha byte is masked off: BROWN
     * where the background shows, WHITE inside a picture tile, YELLOW once star turns numbers and
     * grid lines on, GREEN only in the win text.
     */
    private static final int BROWN = 0x804000;
    private static final int WHITE = 0xFFFFFF;
    private static final int YELLOW = 0xFFFF00;
    private static final int GREEN = 0x00FF00;

    private Phone phone;
    private PuzzleCanvas board;

    @Before
    public void startGame() throws Exception {
        phone = Phone.start();
    }

    /**
     * grid is the index in the menu's second ChoiceGroup, so 0, 1 and 2 give 3x3, 6x6 and 9x9. The
     * board is then taken whatever its title and kept for the other helpers.
     */
    private void play(int grid) throws Exception {
        Form menu = phone.screen(Form.class, "Main Menu");
        ((ChoiceGroup) menu.get(1)).setSelectedIndex(grid, true);
        phone.command("Ok");
        board = phone.screen(PuzzleCanvas.class, null);
    }

    private Field field(String name) throws Exception {
        Field field = PuzzleCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private int[] tiles() throws Exception {
        // A copy, so a test can edit its expected array without changing the board.
        return ((int[]) field("tiles").get(board)).clone();
    }

    /**
     * The blank holds the value tiles.length, for example 9 on a 3x3 board. If no cell holds it,
     * the index runs past the end and throws.
     */
    private static int blankOf(int[] tiles) {
        int blank = 0;
        while (tiles[blank] != tiles.length) {
            blank++;
        }
        return blank;
    }

    // Sliding keeps this even from the solved board: the inversions of the
    // tiles' order, and on an even grid the blank's rows above the bottom one
    private static boolean solvable(int[] tiles) {
        int size = (int) Math.sqrt(tiles.length);
        // Even grids start from the blank's rows above the bottom one: on 6x6, blank index 0 is
        // row 0 and gives 5, blank index 35 gives 0. Odd grids start at 0. The blank's value is
        // the largest, so skipping it as tiles[i] leaves it out of every pair. For example
        // {0,1,2,3,4,5,6,9,7} has 0 inversions, which is even, so it is solvable.
        int inversions = size % 2 == 0 ? size - 1 - blankOf(tiles) / size : 0;
        for (int i = 0; i < tiles.length; i++) {
            for (int j = i + 1; j < tiles.length; j++) {
                if (tiles[i] > tiles[j] && tiles[i] != tiles.length) {
                    inversions++;
                }
            }
        }
        return inversions % 2 == 0;
    }

    // Sets the board one slide from solved, the blank left of the last tile, and slides it
    private void slideTheLastTile() throws Exception {
        // blankPos must agree with where 9 sits. NUM6 moves the blank from 7 to 8, leaving 0 to 7
        // in order.
        field("tiles").set(board, new int[] {0, 1, 2, 3, 4, 5, 6, 9, 7});
        field("blankPos").setInt(board, 7);
        phone.key(Canvas.KEY_NUM6);
    }

    private DataInputStream saved() throws Exception {
        // The tests read this record as a run of ints, the first being the count of puzzles
        // solved.
        return new DataInputStream(new ByteArrayInputStream(phone.record("savegame")));
    }

    // Keeps the text that the board draws, and draws nothing
    private static class Text extends Graphics {
        final Vector<String> drawn = new Vector<String>();

        public void drawString(String text, int x, int y, int anchor) {
            drawn.addElement(text);
        }

        public void setColor(int red, int green, int blue) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }
    }

    // What the board shows, read after the next frame
    private int[] screen() throws Exception {
        // Lets a frame pass, then paints into a new image. Pixels come back row by row, so a
        // pixel's index is y * width + x.
        Thread.sleep(50);
        int width = board.getWidth();
        Image screen = Image.createImage(width, board.getHeight());
        board.paint(screen.getGraphics());
        int[] rgb = new int[width * board.getHeight()];
        screen.getRGB(rgb, 0, width, 0, 0, width, board.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    // The color at dx, dy inside the cell at index, once it is expected or after two seconds
    private int shown(int index, int dx, int dy, int expected) throws Exception {
        int gridSize = (int) Math.sqrt(tiles().length);
        // The 90-pixel board is centred and each cell is 90 / gridSize wide, 30 on 3x3. For
        // example, index 4 on 3x3 is column 1, row 1, so x = (width - 90) / 2 + 30 + dx.
        int x = (board.getWidth() - 90) / 2 + index % gridSize * (90 / gridSize) + dx;
        int y = (board.getHeight() - 90) / 2 + index / gridSize * (90 / gridSize) + dy;
        int color = -1;
        // If the expected color never appears, the last color read is returned so the assertion
        // can show it.
        for (int attempt = 0; attempt < 40 && color != expected; attempt++) {
            color = screen()[y * board.getWidth() + x];
        }
        return color;
    }

    // "You win!" is the one green on the board
    private boolean showsTheWin() throws Exception {
        // Returns at the first GREEN pixel, or false after 40 frames.
        for (int attempt = 0; attempt < 40; attempt++) {
            for (int color : screen()) {
                if (color == GREEN) {
                    return true;
                }
            }
        }
        return false;
    }

    // The threads running a board's game loop, once they are expected or after two seconds
    private static int gameLoops(int expected) throws Exception {
        // Starting at -1 makes the loop run at least once, even when 0 loops are expected.
        int loops = -1;
        for (int attempt = 0; attempt < 40 && loops != expected; attempt++) {
            Thread.sleep(50);
            loops = 0;
            // All threads in the JVM are scanned, so game loops left running by earlier tests are
            // counted as well.
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals(PuzzleCanvas.class.getName())
                            && frame.getMethodName().equals("run")) {
                        loops++;
                    }
                }
            }
        }
        return loops;
    }

    @Test
    public void okStartsAShuffledLevelOnTheChosenGrid() throws Exception {
        // Grids 0, 1 and 2 give sides 3, 6 and 9, that is 9, 36 and 81 cells.
        for (int grid = 0; grid < 3; grid++) {
            play(grid);
            int[] tiles = tiles();
            assertEquals((3 * grid + 3) * (3 * grid + 3), tiles.length);
            int[] sorted = tiles.clone();
            Arrays.sort(sorted);
            // The tiles are 0 to length-2 and the blank is length, so the value length-1 never
            // appears.
            for (int i = 0; i < tiles.length - 1; i++) {
                assertEquals(i, sorted[i]);
            }
            assertEquals(tiles.length, sorted[tiles.length - 1]);
            // The tiles show the picture, the blank the background
            int blank = blankOf(tiles);
            // The cell after the blank, wrapping to 0, always holds a tile.
            assertEquals(WHITE, shown((blank + 1) % tiles.length, 5, 5, WHITE));
            assertEquals(BROWN, shown(blank, 5, 5, BROWN));
            // Back returns to the main menu so that play can choose the next grid.
            phone.command("Back");
        }
    }

    @Test
    public void keysSlideATileIntoTheBlankButNotPastTheEdge() throws Exception {
        play(0);
        // Each pair is a key and how far it moves the blank's index. Three presses in a row on 3x3
        // always reach an edge at least once.
        int[][] keys = {{Canvas.KEY_NUM2, -3}, {Canvas.KEY_NUM8, 3},
                        {Canvas.KEY_NUM4, -1}, {Canvas.KEY_NUM6, 1}};
        for (int[] key : keys) {
            for (int press = 0; press < 3; press++) {
                int[] expected = tiles();
                int blank = blankOf(expected);
                int next = blank + key[1];
                // A sideways move must also stay in the same row: blank 5 with +1 gives 6, which
                // is in range but on the next row, so nothing moves.
                boolean inside = next >= 0 && next < 9 && (key[1] % 3 == 0 || next / 3 == blank / 3);
                if (inside) {
                    expected[blank] = expected[next];
                    expected[next] = 9;
                }
                phone.key(key[0]);
                assertArrayEquals(expected, tiles());
            }
        }
    }

    @Test
    public void starTogglesNumbersAndGridLinesAndPoundThePicture() throws Exception {
        play(0);
        int blank = blankOf(tiles());
        // At dx 0 in cell 1 lies the left edge where a grid line is drawn. Without lines it shows
        // the picture, or the background if the blank is there.
        int cell = blank == 1 ? BROWN : WHITE;
        assertEquals(cell, shown(1, 0, 20, cell));
        phone.key(Canvas.KEY_STAR);
        assertEquals(YELLOW, shown(1, 0, 20, YELLOW));
        phone.key(Canvas.KEY_STAR);
        assertEquals(cell, shown(1, 0, 20, cell));

        // The middle of the blank on 3x3 shows BROWN background until pound shows the picture
        // there.
        assertEquals(BROWN, shown(blank, 15, 15, BROWN));
        phone.key(Canvas.KEY_POUND);
        assertEquals(WHITE, shown(blank, 15, 15, WHITE));
        phone.key(Canvas.KEY_POUND);
        assertEquals(BROWN, shown(blank, 15, 15, BROWN));
    }

    @Test
    public void solvingCountsOnceKeepsTheBestTimeAndUnlocksAPicture() throws Exception {
        // Counts the loops that earlier tests left, so that only this phone's loops are checked.
        int earlierPhones = gameLoops(0);
        play(0);
        // Five rounds of Back and Ok must end with exactly one new game loop.
        for (int i = 0; i < 5; i++) {
            phone.command("Back");
            play(0);
        }
        assertEquals(earlierPhones + 1, gameLoops(earlierPhones + 1));
        slideTheLastTile();

        assertTrue(showsTheWin());
        assertEquals(1, board.getPuzzlesSolved());
        DataInputStream saved = saved();
        assertEquals(1, saved.readInt());
        assertArrayEquals(new int[] {0, 0}, new int[] {saved.readInt(), saved.readInt()});
        saved.readInt();
        assertArrayEquals(new int[] {1, 0, 0}, new int[] {saved.readInt(), saved.readInt(), saved.readInt()});

        // restart keeps the record stores, so the saved win must add the picture Alena to the main
        // menu.
        phone.restart();
        phone.screen(List.class, "MobileRated.com");
        phone.select("Play Game");
        ChoiceGroup pictures = (ChoiceGroup) phone.screen(Form.class, "Main Menu").get(0);
        assertEquals(2, pictures.size());
        assertEquals("Alena", pictures.getString(0));
    }

    @Test
    public void everyShuffleCanBeSlidBackInOrder() throws Exception {
        play(0);
        phone.command("Back");
        for (int grid = 1; grid <= 3; grid++) {
            for (int start = 0; start < 20; start++) {
                // startLevel is called directly, 20 times for each grid argument 1 to 3, and each
                // shuffle must pass the parity rule.
                board.startLevel("Danaya", grid);
                assertTrue(solvable(tiles()));
            }
        }
    }

    @Test
    public void aSlowWinShowsThePlayersTimeAndKeepsTheBest() throws Exception {
        play(0);
        field("bestMinutes").set(board, new int[] {1, 0, 0});
        field("bestHours").set(board, new int[] {0, 1, 1});
        Stopwatch timer = (Stopwatch) field("timer").get(board);
        // Moving the start back 125000 ms makes the clock read 2 minutes 5 seconds, and the
        // pattern allows up to 9 seconds of delay.
        timer.startTime -= 125000;
        Text text = new Text();
        field("backGraphics").set(board, text);
        slideTheLastTile();

        int win = -1;
        // Waits until "You win!" has been drawn and one more string follows it.
        for (int attempt = 0; attempt < 40 && (win < 0 || text.drawn.size() <= win + 1); attempt++) {
            Thread.sleep(50);
            win = text.drawn.indexOf("You win!");
        }
        assertTrue(text.drawn.elementAt(win + 1).matches("Your Time 0h2m[5-9]s"));
        assertEquals(2, timer.minutesPart());
        assertTrue(timer.secondsPart() >= 5 && timer.secondsPart() < 10);
        DataInputStream saved = saved();
        saved.readInt();
        assertArrayEquals(new int[] {0, 1, 0}, new int[] {saved.readInt(), saved.readInt(), saved.readInt()});
    }

    @Test
    public void solvingAfterThreePuzzlesStillSavesTheBestTimeAndOffersEveryPicture() throws Exception {
        play(0);
        // Starting from 3 solved, this win makes 4, which the next start must show as 4 pictures.
        field("puzzlesSolved").setInt(board, 3);
        slideTheLastTile();
        assertTrue(showsTheWin());
        DataInputStream saved = saved();
        assertEquals(4, saved.readInt());
        assertArrayEquals(new int[] {0, 0}, new int[] {saved.readInt(), saved.readInt()});

        phone.restart();
        phone.screen(List.class, "MobileRated.com");
        phone.select("Play Game");
        ChoiceGroup pictures = (ChoiceGroup) phone.screen(Form.class, "Main Menu").get(0);
        assertEquals(4, pictures.size());
        // Checks that a game still starts with every picture on offer.
        play(0);
    }

    @Test
    public void aboutAndBackReturnToTheMainMenuAndExitShowsTheMobileRatedMenu() throws Exception {
        phone.screen(Form.class, "Main Menu");
        phone.command("About");
        // Only the first line of the About text is checked.
        assertEquals("Programmed by:", phone.screen(Alert.class, "About").getString().split("\n")[0]);
        phone.command("Back");
        play(0);
        phone.command("Back");
        phone.screen(Form.class, "Main Menu");
        phone.command("Exit");
        // Exit leaves the game menu for the MobileRated.com list, whose first item is Exit.
        assertEquals("Exit", phone.screen(List.class, "MobileRated.com").getString(0));
    }
}
