import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** With the server out of reach, each online service shows the network error alert. */
public class OfflineTest extends MidletHarness
{
    /**
     * A host whose server is gone: it takes each connection and drops it without an answer.
     * (The drop comes after a moment: MicroEmulator shows an alert at once but queues the
     * busy form before it, so an instant refusal could hide the alert behind the busy form.)
     */
    private static int unreachableServer() throws IOException
    {
        // Port 0 picks any free port. The socket is never closed, so the port stays taken for the
        // whole run.
        final ServerSocket socket = new ServerSocket(0);
        Thread thread = new Thread() {
            public void run()
            {
                try
                {
                    while (true)
                    {
                        Socket client = socket.accept();
                        pause(300);
                        client.close();
                    }
                }
                catch (IOException e)
                {
                }
            }
        };
        // A daemon thread, so the blocked accept loop does not keep the VM alive.
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    private static void expectNetworkError()
    {
        assertEquals(Levels.networkError, alertText());
        dismiss();
    }

    private static void editMenu(GameScreen screen, int item)
    {
        // Dismissing an alert returns to the map asynchronously, so wait for the map before
        // pressing the key.
        awaitScreen(GameScreen.class);
        key(screen, -6);
        select(3);
        select(item);
    }

    /** Opens an Edit menu item, types text into its first field and sends it with the command. */
    private static void send(GameScreen screen, int item, String text, String label)
    {
        editMenu(screen, item);
        Screen form = (Screen) awaitScreen(Screen.class);
        if (form instanceof TextBox)
        {
            ((TextBox) form).setString(text);
        }
        else
        {
            ((TextField) ((Form) form).get(0)).setString(text);
        }
        command(label);
        expectNetworkError();
    }

    @Test
    public void everyOnlineJobShowsTheNetworkError() throws Exception
    {
        startMidlet("http://127.0.0.1:" + unreachableServer() + "/emap/");
        GameScreen screen = openMap(0);

        key(screen, -6);
        // Extras, item 2: the online maps list fails to load; Back leaves the error screen.
        select(4);
        select(2);
        expectNetworkError();
        command(Levels.backLabel);

        send(screen, 1, "Nha", Levels.confirmLabel);
        send(screen, 5, "pho", Levels.searchLabel);
        send(screen, 6, "Hay", Levels.acceptLabel);
        editMenu(screen, 2);
        expectNetworkError();
        editMenu(screen, 4);
        expectNetworkError();
        // Item 3 needs the cursor on a road before it opens its form; without one it shows a
        // different alert.
        touch(screen, 800, 500);
        editMenu(screen, 3);
        awaitScreen(Form.class);
        command(Levels.acceptLabel);
        expectNetworkError();

        // After all the failures, the map still answers keys.
        awaitScreen(GameScreen.class);
        key(screen, 49);
        assertEquals(2, screen.map.zoomLevel);
    }
}
