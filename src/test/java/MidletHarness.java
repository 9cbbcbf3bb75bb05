import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the host does, headless with record stores in memory,
 * and drives its screens as a user would.
 */
public abstract class MidletHarness
{
    protected static MIDlet midlet;

    /** Starts the MIDlet and waits for the registration menu. */
    protected static void startMidlet()
    {
        freshStatics();
        // With the system class loader, the MIDlet runs on the classes this test loaded, so tests
        // can read its statics and fields directly.
        Headless.main(new String[] { "--usesystemclassloader", "AppMidlet" });
        awaitRegistrationMenu();
    }

    /** Starts the MIDlet with a JAD whose Emap-Server-Url points at serverUrl. */
    protected static void startMidlet(String serverUrl) throws IOException
    {
        freshStatics();
        File jad = File.createTempFile("emap", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // A minimal JAD that names the MIDlet class and carries the server URL property.
        out.write("MIDlet-1: Emap, /logo.png, AppMidlet\nEmap-Server-Url: " + serverUrl + "\n");
        out.close();
        Headless.main(new String[] { "--usesystemclassloader", "AppMidlet", "--propertiesjad", jad.getPath() });
        awaitRegistrationMenu();
    }

    /** A phone starts each run in a new VM: the statics that the MIDlet changes start afresh. */
    protected static void freshStatics()
    {
        // Every test shares one VM, so statics set by an earlier run would otherwise leak into the
        // next.
        Levels.language = 0;
        PlaceLayer.typeVisible = new boolean[PlaceLayer.typeCount];
    }

    /** Exits the MIDlet after each test, so that it saves nothing into the next test's record stores. */
    @After
    public void exitMidlet()
    {
        ((AppMidlet) midlet).exit();
    }

    /** Starts the MIDlet again in the same host, with the same record stores. */
    protected static void restartMidlet()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitRegistrationMenu();
    }

    private static void awaitRegistrationMenu()
    {
        // Refreshed on every start and restart, because current() looks up the display through
        // this instance.
        midlet = MIDletBridge.getCurrentMIDlet();
        waitUntil(new Check() { boolean ok() { return current() instanceof List
                && "Emap - Ban do dien tu".equals(current().getTitle()); } });
    }

    /** Continues the trial on the registration menu and waits for the map screen. */
    protected static GameScreen continueTrial()
    {
        select(0);
        return (GameScreen) awaitScreen(GameScreen.class);
    }

    /** Continues the trial and opens a map from Extras > Maps (0 tphcm.map, 1 hanoi.map). */
    protected static GameScreen openMap(int index)
    {
        return openMap(continueTrial(), index);
    }

    protected static GameScreen openMap(GameScreen screen, int index)
    {
        key(screen, -6);
        // Main menu item 4, then item 0 (Maps), then the map at that index.
        select(4);
        select(0);
        select(index);
        return awaitMap(screen);
    }

    protected static GameScreen awaitMap(final GameScreen screen)
    {
        // The map must be loaded with no reload pending and its screen shown; the pause then gives
        // the first frame time to draw.
        waitUntil(new Check() { boolean ok() { return !screen.needsReload && screen.map.mapLoaded && current() == screen; } });
        pause(200);
        return screen;
    }

    /** Touches the screen at a map point, then waits for the cursor to rest there. */
    protected static void touch(GameScreen screen, int mapX, int mapY)
    {
        // Converts map to screen coordinates, then subtracts the scroll to get view coordinates. A
        // point outside the view fails loudly rather than touching the wrong spot.
        int x = screen.map.toScreenX(mapX) - screen.map.scrollX;
        int y = screen.map.toScreenY(mapY) - screen.map.scrollY;
        if (x < 0 || y < 0 || x >= screen.map.viewWidth || y >= screen.map.viewHeight)
        {
            throw new AssertionError(mapX + "," + mapY + " is off the view");
        }
        // The pauses give the loop time to see the press and the release separately, and to move
        // the cursor.
        screen.pointerPressed(x, y);
        pause(100);
        screen.pointerReleased(x, y);
        pause(300);
    }

    /** The message shown at the top of the map screen. */
    protected static String message(GameScreen screen)
    {
        return (String) field(screen, "message");
    }

    protected static Object field(Object target, String name)
    {
        try
        {
            // Only the runtime class is searched, so an inherited field fails with a
            // RuntimeException.
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    protected static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Chooses an item of the current list, as the select key does. */
    protected static void select(int index)
    {
        List list = (List) current();
        // Selects the item and fires SELECT_COMMAND, as an implicit list does on the select key.
        list.setSelectedIndex(index, true);
        fire(list, List.SELECT_COMMAND);
    }

    /** Chooses the list item with that text. */
    protected static void select(String text)
    {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).equals(text))
            {
                select(i);
                return;
            }
        }
        throw new AssertionError("no item " + text + " on " + list.getTitle());
    }

    /** Invokes the command with that label on the current screen. */
    protected static void command(String label)
    {
        command(current(), label);
    }

    /** Invokes the command with that label on a screen. */
    protected static void command(Displayable d, String label)
    {
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++)
        {
            Object c = commands.elementAt(i);
            // The command vector holds either Commands or objects that wrap one behind getCommand.
            Command command = c instanceof Command ? (Command) c : (Command) call(c, "getCommand");
            if (command.getLabel().equals(label))
            {
                fire(d, command);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** The CommandListener of a screen. */
    protected static Object listener(Displayable d)
    {
        return call(d, "getCommandListener");
    }

    private static void fire(Displayable d, Command c)
    {
        ((CommandListener) listener(d)).commandAction(c, d);
        pause(100);
    }

    private static Object call(Object target, String name)
    {
        try
        {
            Class type = target.getClass();
            // Walks up the superclasses until the method is found. If none declares it, type
            // becomes null and the resulting NullPointerException is rethrown as a
            // RuntimeException.
            while (true)
            {
                try
                {
                    Method m = type.getDeclaredMethod(name);
                    m.setAccessible(true);
                    return m.invoke(target);
                }
                catch (NoSuchMethodException e)
                {
                    type = type.getSuperclass();
                }
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Waits for a screen of that type and returns it. */
    protected static Displayable awaitScreen(final Class type)
    {
        waitUntil(new Check() { boolean ok() { return type.isInstance(current()); } });
        return current();
    }

    /** The text of the alert on screen, after waiting for one. */
    protected static String alertText()
    {
        return ((Alert) awaitScreen(Alert.class)).getString();
    }

    /** Dismisses the alert on screen, as its Done command does. */
    protected static void dismiss()
    {
        fire(awaitScreen(Alert.class), Alert.DISMISS_COMMAND);
    }

    /** Presses and releases a key on the map screen, letting the loop see it. */
    protected static void key(GameScreen screen, int code)
    {
        screen.keyPressed(code);
        pause(150);
        screen.keyReleased(code);
        pause(150);
    }

    protected static void pause(int ms)
    {
        try
        {
            // An interrupt only ends the pause early.
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    protected abstract static class Check
    {
        abstract boolean ok();
    }

    protected static void waitUntil(Check check)
    {
        // 200 tries 50 ms apart, about 10 seconds plus the time the checks take.
        for (int i = 0; i < 200; i++)
        {
            try
            {
                if (check.ok())
                {
                    return;
                }
            }
            catch (RuntimeException e)
            {
            }
            pause(50);
        }
        throw new AssertionError("timed out on " + current());
    }
}
