/*
 * Checks the MIDlet's online services end to end against an HTTP server that is started once for
 * the whole class on a free loopback port, so the places, events and feedback it stores accumulate
 * across tests. Each test starts a fresh MIDlet whose JAD points at that server and drives it
 * through its menus with the harness. It then checks what the screens show and, through ask, what
 * the server now holds. Data from another client is seeded with ask before the map opens, and the
 * server's log file records the raw request the MIDlet sent.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online services, against the stand-in Emap server (stubs/EmapServer.java) on loopback. */
public class OnlineTest extends MidletHarness
{
    private static Process server;

    private static String base;

    /** What the server printed: a line for each request. */
    private static File log;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Binding port 0 picks a free port, which is closed again so that the server process can
        // bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        log = File.createTempFile("emap", ".log");
        log.deleteOnExit();
        // This runs the server's single source file with the java launcher, with its output and
        // errors going to the log that feedbackSendsTextButNotAnEmptyOne reads.
        server = new ProcessBuilder("java", "stubs/EmapServer.java", Integer.toString(port)).redirectErrorStream(true)
                .redirectOutput(log).start();
        base = "http://127.0.0.1:" + port + "/emap/";
        // This polls until the server accepts a connection, for up to 101 tries 200 ms apart
        // (about 20 s), and then rethrows the last failure.
        for (int i = 0; ; i++)
        {
            try
            {
                new Socket("127.0.0.1", port).close();
                return;
            }
            catch (IOException e)
            {
                if (i == 100)
                {
                    throw e;
                }
                pause(200);
            }
        }
    }

    @AfterClass
    public static void stopServer()
    {
        server.destroy();
    }

    @Before
    public void start() throws IOException
    {
        // The MIDlet is new for each test, but the server and its data stay the same for the whole
        // class.
        startMidlet(base);
    }

    /** A request to the server as another client would send it. */
    private static String ask(String query) throws IOException
    {
        // The server's URLDecoder turns %7C back into the | that separates fields.
        InputStream in = new URL(base + query.replace("|", "%7C")).openStream();
        String answer = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return answer;
    }

    /**
     * Key -6 opens the main menu and item 3 a submenu. The tests use its entries 1 (upload place),
     * 2 (my places), 3 (send event), 4 (load events), 5 (search) and 6 (feedback).
     */
    private static void editMenu(GameScreen screen, int item)
    {
        key(screen, -6);
        select(3);
        select(item);
    }

    private static void uploadPlace(GameScreen screen, String name, String description)
    {
        editMenu(screen, 1);
        Form edit = (Form) awaitScreen(Form.class);
        ((TextField) edit.get(0)).setString(name);
        ((TextField) edit.get(1)).setString(description);
        command(Levels.confirmLabel);
        // The success alert stays up, so callers dismiss it themselves.
        assertEquals("Gui dia diem thanh cong", alertText());
    }

    @Test
    public void onlineMapsListDetailsAndDownload()
    {
        GameScreen screen = continueTrial();
        key(screen, -6);
        select(4);
        select(2);
        // The list appears only once the server has answered, so the test waits for its title
        // rather than for any List.
        waitUntil(new Check() { boolean ok() { return Levels.onlineMapsTitle.equals(current().getTitle()); } });
        List maps = (List) current();
        assertEquals(2, maps.size());
        assertEquals("tphcm.map", maps.getString(0));
        command(Levels.detailsLabel);
        // The server sends price 1500 and a size of (bytes + 1023) / 1024 KB. The alert shows 1500
        // / 100 = 15.0 and 1K, so tphcm.map is at most 1024 bytes.
        assertEquals("Ban do: tphcm.map\nGia: 15.0\nDung luong: 1K", alertText());
        maps.setSelectedIndex(1, true);
        // The details alert was never dismissed, so the command is fired on the list itself rather
        // than on the current screen.
        command(maps, Levels.downloadLabel);
        // The details alert is also an Alert, so the test waits for one whose text belongs to the
        // download.
        waitUntil(new Check() { boolean ok() { return current() instanceof javax.microedition.lcdui.Alert
                && ((javax.microedition.lcdui.Alert) current()).getString().startsWith("Tai ve"); } });
        assertEquals("Tai ve hanoi.map thanh cong", alertText());
        dismiss();
        command(Levels.backLabel);
        select(1);
        assertEquals("hanoi.map", ((List) awaitScreen(List.class)).getString(0));
        select(0);
        awaitMap(screen);
        // The first street name comes from the downloaded hanoi.map, which shows the file was read
        // after the download.
        assertEquals("Tr\u00e0ng Ti\u1ec1n", screen.map.routeLayer.streetNames[0]);
    }

    @Test
    public void uploadPlaceSendsTheCursorPosition() throws IOException
    {
        GameScreen screen = openMap(0);
        touch(screen, 640, 880);
        // The name mixes accents with #, + and %, which reach the server intact. The spaces reach
        // it as underscores, as the pattern below expects.
        uploadPlace(screen, "Nh\u00e0 t\u00f4i #5 +50%", "Gan cho");
        MapView map = screen.map;
        // The expected coordinates come from where the cursor came to rest, converted back to map
        // space, rather than from the touched 640,880.
        String x = "" + map.toMapX(map.scrollX + screen.cursor.x);
        String y = "" + map.toMapY(map.scrollY + screen.cursor.y);
        // The pattern follows the server's order: count, id, name, description, x, y, map and user
        // id.
        assertTrue(ask("?act=myplaces&value=tphcm.map|" + screen.controller.userId)
                .matches("1\\|\\d+\\|Nh\u00e0_t\u00f4i_#5_\\+50%\\|Gan_cho\\|" + x + "\\|" + y + "\\|tphcm.map\\|" + screen.controller.userId));
    }

    @Test
    public void myPlacesListFilterGoToAndDelete() throws IOException
    {
        // another client's places take the ids up to 127 and past it
        for (int i = 0; i < 127; i++)
        {
            ask("?act=addplace&value=Cho|Cho|0|0|hanoi.map|7");
        }
        GameScreen screen = openMap(0);
        touch(screen, 300, 800);
        uploadPlace(screen, "Ban cu", "Nha rieng");
        dismiss();
        touch(screen, 900, 800);
        uploadPlace(screen, "Cong ty", "Van phong");
        dismiss();
        // This is the '1' key, code 49. In OfflineTest the same key leaves zoomLevel at 2.
        key(screen, 49);
        editMenu(screen, 2);
        Form form = (Form) awaitScreen(Form.class);
        final ChoiceGroup choices = (ChoiceGroup) form.get(1);
        // The group fills when the server's list arrives. The 127 seeded places belong to user 7
        // on hanoi.map, so only this user's two places appear.
        waitUntil(new Check() { boolean ok() { return choices.size() == 2; } });
        ((TextField) form.get(0)).setString("cong");
        // Typing filters the list without case, leaving only Cong_ty.
        waitUntil(new Check() { boolean ok() { return choices.size() == 1; } });
        choices.setSelectedIndex(0, true);
        command(Levels.addLabel);
        assertEquals(Levels.notEditableMessage, alertText());
        dismiss();
        command(Levels.saveLabel);
        awaitScreen(GameScreen.class);
        // Save closes the form and shows the chosen place as "name - description".
        assertEquals("Cong_ty - Van_phong", message(screen));

        editMenu(screen, 2);
        awaitScreen(Form.class);
        // choices still refers to the group from the first opening, so this relies on the same
        // form being shown again with the filter cleared. Ban_cu is then first.
        choices.setSelectedIndex(0, true);
        assertEquals("Ban_cu", choices.getString(0));
        command(Levels.deleteLabel);
        waitUntil(new Check() { boolean ok() { return choices.size() == 1; } });
        // After the delete only Cong_ty is left on the server for this map and user.
        assertTrue(ask("?act=myplaces&value=tphcm.map|" + screen.controller.userId).matches("1\\|\\d+\\|Cong_ty\\|.*"));
    }

    @Test
    public void sendEventNeedsARoadAndSendsItsMiddle() throws IOException
    {
        GameScreen screen = openMap(1);
        editMenu(screen, 3);
        // With no road under the cursor, sending an event is refused before any request is made.
        assertEquals(Levels.noSegmentMessage, alertText());
        dismiss();
        command(Levels.backLabel);
        touch(screen, 850, 500);
        editMenu(screen, 3);
        awaitScreen(Form.class);
        command(Levels.acceptLabel);
        // No alert is awaited here, so the pause gives the request time to reach the server.
        pause(500);
        // Type 1, empty text, from and to minutes, then x 800 and y 500. The touch was at 850,500,
        // but the sent point is the road's middle.
        assertTrue(ask("?act=getevent&value=hanoi.map").matches("1\\|1\\|\\|\\d+\\|\\d+\\|800\\|500"));
    }

    @Test
    public void eventsShowTheirLabelsAndRoutesAvoidThem() throws IOException
    {
        // another client reports a blocked and a slow stretch of Nguyen Hue (row 2), between (300, 500) and (700, 500)
        ask("?act=addevent&value=2|Sua_duong|600|500|tphcm.map|7");
        ask("?act=addevent&value=1|Dong_xe|400|500|tphcm.map|7");
        GameScreen screen = openMap(0);
        editMenu(screen, 4);
        assertEquals("Su kien thanh cong", alertText());
        dismiss();
        // Both seeded events are still within their 60 minutes on the server, so both are loaded.
        assertEquals(2, screen.map.placeLayer.eventCount);

        RouteFinder finder = MapTest.route(screen, 200, 500, 1000, 500);
        // The route is walked in pairs from its end. Going forward from node 13 to 14 or from 14
        // to 15 would cross a reported stretch.
        for (int k = finder.routeLength - 1; k > 0; k--)
        {
            int from = finder.route[k];
            int to = finder.route[k - 1];
            assertFalse("through an event", (from == 13 || from == 14) && to == from + 1);
        }
        touch(screen, 600, 500);
        key(screen, 49);
        touch(screen, 600, 500);
        // The message shows the text of the type 2 event lying at 600,500.
        assertEquals("Cam duong: Sua_duong", message(screen));
    }

    @Test
    public void searchListsMatchesAndGoesToOne() throws IOException
    {
        // Search is filtered by map only, so a place from user 7 is found by this user.
        ask("?act=addplace&value=Pho_Ngon|Gan_cho_Ben_Thanh|520|680|tphcm.map|7");
        GameScreen screen = openMap(0);
        key(screen, 49);
        editMenu(screen, 5);
        Form form = (Form) awaitScreen(Form.class);
        ((TextField) form.get(0)).setString("ngon");
        final ChoiceGroup results = (ChoiceGroup) form.get(1);
        command(Levels.searchLabel);
        waitUntil(new Check() { boolean ok() { return results.size() == 1; } });
        results.setSelectedIndex(0, true);
        command(Levels.saveLabel);
        awaitScreen(GameScreen.class);
        assertEquals("Pho_Ngon - Gan_cho_Ben_Thanh", message(screen));
        // Choosing the result scrolls and moves the cursor so that its position in map-screen
        // space equals map x 520.
        assertEquals(screen.map.toScreenX(520), screen.map.scrollX + screen.cursor.x);
    }

    @Test
    public void feedbackSendsTextButNotAnEmptyOne() throws IOException
    {
        GameScreen screen = openMap(0);
        editMenu(screen, 6);
        TextBox box = (TextBox) awaitScreen(TextBox.class);
        command(Levels.acceptLabel);
        // With empty text nothing is sent and the box stays on screen.
        assertSame(box, current());
        box.setString("Ban do rat hay");
        command(Levels.acceptLabel);
        assertEquals(Levels.successText, alertText());
        // The log holds each raw request URI, which shows the spaces sent as underscores and the
        // separator as %7C.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("act=feedback&value=Ban_do_rat_hay%7C" + screen.controller.userId));
        dismiss();
        editMenu(screen, 6);
        command(Levels.okLabel);
        assertSame(screen, current());
    }
}
