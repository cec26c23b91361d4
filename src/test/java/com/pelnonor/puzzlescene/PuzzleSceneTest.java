/*
 * Checks two starts on the same record stores. A first start opens the game's Main Menu with one
 * picture, Danaya, and three grid sizes. A restart shows the MobileRated.com list first, and its
 * Play Game item leads back to the Main Menu.
 */
package com.pelnonor.puzzlescene;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class PuzzleSceneTest {

    @Test
    public void firstStartShowsTheGameMenuAndLaterStartsTheMobileRatedMenu() throws Exception {
        Phone phone = Phone.start();
        Form menu = phone.screen(Form.class, "Main Menu");
        ChoiceGroup pictures = (ChoiceGroup) menu.get(0);
        ChoiceGroup grids = (ChoiceGroup) menu.get(1);
        assertEquals(1, pictures.size());
        assertEquals("Danaya", pictures.getString(0));
        assertEquals(3, grids.size());
        assertEquals("3x3 Normal", grids.getString(0));
        assertEquals("6x6 Hard", grids.getString(1));
        assertEquals("9x9 Very Hard", grids.getString(2));

        // restart keeps the record stores from the first start.
        phone.restart();
        List mobileRated = phone.screen(List.class, "MobileRated.com");
        assertEquals("Play Game", mobileRated.getString(0));
        phone.select("Play Game");
        phone.screen(Form.class, "Main Menu");
    }
}
