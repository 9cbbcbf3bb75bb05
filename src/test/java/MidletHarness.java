import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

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
        Headless.main(new String[] { "--usesystemclassloader", "AppMidlet" });
        awaitRegistrationMenu();
    }

    /** Starts the MIDlet again in the same host, with the same record stores. */
    protected static void restartMidlet()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitRegistrationMenu();
    }

    private static void awaitRegistrationMenu()
    {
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

    protected static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Chooses an item of the current list, as the select key does. */
    protected static void select(int index)
    {
        List list = (List) current();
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
        Displayable d = current();
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++)
        {
            Object c = commands.elementAt(i);
            Command command = c instanceof Command ? (Command) c : (Command) call(c, "getCommand");
            if (command.getLabel().equals(label))
            {
                fire(d, command);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    private static void fire(Displayable d, Command c)
    {
        ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
        pause(100);
    }

    private static Object call(Object target, String name)
    {
        try
        {
            Class type = target.getClass();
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
