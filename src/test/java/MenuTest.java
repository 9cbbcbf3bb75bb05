/*
 * Tests the Options and Help entries reached from the main menu. Before each test a new MIDlet
 * continues the trial to the map screen, and key code -6 opens the main menu as a List. The
 * options tests enter item 4 of that menu and then item 4 of the list it leads to, where the hint
 * toggle, the language step and the free-memory line sit. The language test checks that each step
 * renames the main menu, the static place type names and the help titles together.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/** Options and help, from the main menu. */
public class MenuTest extends MidletHarness
{
    private GameScreen screen;

    @Before
    public void start()
    {
        startMidlet();
        screen = continueTrial();
        key(screen, -6);
        awaitScreen(List.class);
    }

    private List openOptions()
    {
        select(4);
        // The second select acts on whatever list is current, so this pause lets the submenu
        // replace the main menu before it is chosen.
        pause(100);
        select(4);
        return (List) awaitScreen(List.class);
    }

    @Test
    public void optionsToggleHintsAndShowFreeMemory()
    {
        List options = openOptions();
        assertTrue(options.getString(0).endsWith(Levels.onText));
        // Item 3 shows free memory as a number of kilobytes after a colon, such as "Bo nho: 512K".
        assertTrue(options.getString(3).matches(".*: \\d+K"));
        select(0);
        assertTrue(options.getString(0).endsWith(Levels.offText));
        command(Levels.confirmLabel);
        assertFalse(screen.showHints);
        assertSame(screen, current());
    }

    private void stepLanguage()
    {
        openOptions();
        select(2);
        command(Levels.confirmLabel);
        // This reopens the main menu, so the next openOptions again starts from a List.
        key(screen, -6);
    }

    @Test
    public void languageStepsThroughThreeLanguages()
    {
        // Three steps walk through three languages and return to the unaccented one, language 0,
        // which freshStatics sets at start.
        stepLanguage();
        assertEquals("Menu ch\u00ednh", screen.controller.mainMenu.getTitle());
        assertEquals("B\u1ec7nh vi\u1ec7n", PlaceLayer.typeNames[1]);
        assertEquals("Ph\u00edm", screen.helpTitles[0]);
        stepLanguage();
        assertEquals("Main menu", screen.controller.mainMenu.getTitle());
        assertEquals("Hospital", PlaceLayer.typeNames[1]);
        assertEquals("Keys", screen.helpTitles[0]);
        stepLanguage();
        assertEquals("Menu chinh", screen.controller.mainMenu.getTitle());
    }

    @Test
    public void helpShowsTopicsThenText()
    {
        select(5);
        List topics = (List) awaitScreen(List.class);
        assertEquals(Levels.helpTitle, topics.getTitle());
        assertEquals(4, topics.size());
        select(1);
        Form text = (Form) awaitScreen(Form.class);
        assertEquals("Tim duong", text.getTitle());
        assertTrue(((StringItem) text.get(0)).getText().startsWith("7 chon diem dau"));
    }
}
