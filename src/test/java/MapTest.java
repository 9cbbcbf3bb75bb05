/*
 * Drives the map screen end to end through MidletHarness and checks the results. Each test opens a
 * bundled map, or one saved as a record store, then works the GameScreen with key codes, pointer
 * events and menu selections. It asserts on fields of MapView, RouteFinder and PlaceLayer, on the
 * messages and alerts shown, and on pixels of the drawn buffer. Key codes 49 to 57 are the
 * character codes of the digits '1' to '9', while -6 and -7 open the two soft-key actions. The
 * route helper serves the routing tests, and withAreas rewrites the bytes of hanoi.map for the
 * test with many areas.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The bundled maps and the map screen. */
public class MapTest extends MidletHarness
{
    /**
     * Runs before every test, so each test begins with a newly started MIDlet.
     */
    @Before
    public void start()
    {
        startMidlet();
    }

    @Test
    public void bundledMapsOpenAndRefuseDeleteAndDetails()
    {
        GameScreen screen = openMap(0);
        // The first street of map 0 has a name and its last street has the empty string, not null,
        // as its name.
        assertEquals("L\u00ea L\u1ee3i", screen.map.routeLayer.streetNames[0]);
        assertEquals("", screen.map.routeLayer.streetNames[screen.map.routeLayer.streetCount - 1]);
        key(screen, -6);
        // This menu path opens the list of maps; both entries are bundled maps.
        select(4);
        select(0);
        List maps = (List) awaitScreen(List.class);
        assertEquals(2, maps.size());
        command(Levels.deleteLabel);
        // Bundled maps refuse both delete and details with the same alert.
        assertEquals("Not allowed", alertText());
        maps.setSelectedIndex(1, true);
        command(maps, Levels.detailsLabel);
        assertEquals("Not allowed", alertText());
        command(maps, Levels.openLabel);
        // The map opens asynchronously, so the test polls until the first street name of the
        // second map appears.
        waitUntil(new Check() { boolean ok() { return "Tr\u00e0ng Ti\u1ec1n".equals(screen.map.routeLayer.streetNames[0]); } });
        awaitMap(screen);
        assertEquals("hanoi.map", screen.map.mapFileName);
    }

    @Test
    public void cursorKeysPanZoomDragAndToolbar()
    {
        final GameScreen screen = openMap(0);
        MapView map = screen.map;
        int x = screen.cursor.x;
        // Holding -4 for 300 ms moves the cursor right. The left label then shows the cursor's map
        // coordinates, converted from scroll plus cursor offset.
        screen.keyPressed(-4);
        pause(300);
        screen.keyReleased(-4);
        pause(100);
        assertTrue(screen.cursor.x > x);
        assertEquals(map.toMapX(map.scrollX + screen.cursor.x) + "," + map.toMapY(map.scrollY + screen.cursor.y), screen.leftLabel);

        // Key '1' zooms in. The marker frame leaves -1 when the zoom starts and returns to -1
        // after MarkerLayer has painted its five frames, 0 to 4.
        screen.keyPressed(49);
        waitUntil(new Check() { boolean ok() { return (Integer) field(field(screen.map, "markerLayer"), "frame") >= 0; } });
        waitUntil(new Check() { boolean ok() { return (Integer) field(field(screen.map, "markerLayer"), "frame") == -1; } });
        screen.keyReleased(49);
        assertEquals(2, map.zoomLevel);
        // Zoom level 2 shows 1 km at 0.5X; level 1, below, shows 2 km at 0.25X, so each step
        // halves the distance and doubles the factor.
        assertEquals("1km - 0.5X", screen.rightLabel);

        int scrollX = map.scrollX;
        // Key '6' scrolls the view right.
        key(screen, 54);
        assertTrue(map.scrollX > scrollX);
        scrollX = map.scrollX;
        // A drag of 30 pixels to the right lowers scrollX by 30, so the map follows the pointer.
        screen.pointerPressed(70, 100);
        screen.pointerDragged(100, 100);
        screen.pointerReleased(100, 100);
        assertEquals(scrollX - 30, map.scrollX);

        // Presses the toolbar at x = 22 * 3 + 5 = 71, ten pixels above the bottom, and holds it
        // for 200 ms, which zooms back out to level 1.
        screen.pointerPressed(22 * 3 + 5, screen.height - 10);
        pause(200);
        screen.pointerReleased(22 * 3 + 5, screen.height - 10);
        assertEquals(1, map.zoomLevel);
        assertEquals("2km - 0.25X", screen.rightLabel);
    }

    @Test
    public void pointingNamesStreetsAndPlacesInTheLanguagesOrder()
    {
        GameScreen screen = openMap(0);
        // Touching a map point shows the name of the street under it.
        touch(screen, 800, 500);
        assertEquals("Nguy\u1ec5n Hu\u1ec7", message(screen));
        touch(screen, 400, 260);
        // The place at (400, 260) is only named after zooming in with key '1'.
        key(screen, 49);
        touch(screen, 400, 260);
        assertEquals("Benh vien Ch\u1ee3 R\u1eaby", message(screen));
        key(screen, -6);
        select(4);
        select(4);
        select(2);
        select(2);
        // The options path chosen here switches to English, index 2 of languageCodes.
        command(Levels.confirmLabel);
        awaitMap(screen);
        touch(screen, 400, 262);
        // The same place now reads in English, so place names follow Levels.language.
        assertEquals("Ch\u1ee3 R\u1eaby Hospital", message(screen));
    }

    /** Sets the start with 7 and the end with 9 at two map points, then waits for the route. */
    static RouteFinder route(GameScreen screen, int x1, int y1, int x2, int y2)
    {
        // Key '7' after the first touch sets the start and key '9' after the second sets the end;
        // the search runs off the test thread, so the helper polls until a route exists and
        // searching has stopped.
        final RouteFinder finder = screen.map.routeLayer;
        touch(screen, x1, y1);
        key(screen, 55);
        touch(screen, x2, y2);
        key(screen, 57);
        waitUntil(new Check() { boolean ok() { return finder.route != null && !finder.searching; } });
        return finder;
    }

    @Test
    public void routeKeepsOneWayRulesAndShowsDirections()
    {
        GameScreen screen = openMap(0);
        // row 1 (y 300, nodes 6 to 11) is one-way from west to east
        RouteFinder finder = route(screen, 1000, 300, 200, 300);
        assertTrue(finder.routeLength > 2);
        // The route is read from its last index down to 0, so each pair (route[k], route[k-1]) is
        // one step; on row 1, node n - 1 lies west of node n.
        for (int k = finder.routeLength - 1; k > 0; k--)
        {
            short from = finder.route[k];
            short to = finder.route[k - 1];
            assertFalse("westward on a one-way street", from >= 6 && from <= 11 && to == from - 1);
        }
        // The right soft key shows the directions; the route has to turn off row 1 to go west, so
        // a left or right turn must appear.
        key(screen, -7);
        Form info = (Form) awaitScreen(Form.class);
        String directions = ((StringItem) info.get(0)).getText();
        assertTrue(directions, directions.startsWith("Tong cong ") && directions.indexOf(" Km (") > 0);
        assertTrue(directions, directions.indexOf("re phai vao") > 0 || directions.indexOf("re trai vao") > 0);
        command(Levels.closeLabel);
        awaitScreen(GameScreen.class);

        // With a route, the first press of '7' moves the cursor to the route's start and the
        // second press runs the route animation, whose index ends within 1 of routeLength.
        key(screen, 55);
        assertEquals(screen.map.toScreenX(finder.startX), screen.map.scrollX + screen.cursor.x);
        key(screen, 55);
        assertEquals(finder.routeLength, screen.map.animIndex, 1);
        assertEquals("\u0110\u1ed3ng Kh\u1edfi", message(screen));
        int step = screen.map.animIndex;
        // Key '3' steps the animation back and key '9' stops it, setting animIndex to -1.
        key(screen, 51);
        assertTrue(screen.map.animIndex < step);
        key(screen, 57);
        assertEquals(-1, screen.map.animIndex);

        // Menu item 2 clears the selection, dropping the route and both segment ends.
        key(screen, -6);
        select(2);
        assertNull(finder.route);
        assertEquals(-1, finder.startSeg);
        assertEquals(-1, finder.endSeg);
    }

    @Test
    public void withTheOneWayRouteGoesStraightEast()
    {
        GameScreen screen = openMap(0);
        RouteFinder finder = route(screen, 200, 300, 1000, 300);
        for (int k = 0; k < finder.routeLength; k++)
        {
            // Going east keeps every route node on row 1, nodes 6 to 11.
            assertTrue(finder.route[k] >= 6 && finder.route[k] <= 11);
        }
        // five segments of 200 at 25 km/h, 112 s each
        assertEquals(Levels.totalDistance + " 3.1 Km (9'): \n" + Levels.straight + " \u0110\u1ed3ng Kh\u1edfi 3120 m", finder.directions);
    }

    @Test
    public void directionsMeasureDiagonalStretchesAndOneSegment()
    {
        GameScreen screen = openMap(0);
        // Three zooms at (500, 700) bring the close-set touch points of the diagonal street into
        // reach.
        touch(screen, 500, 700);
        key(screen, 49);
        key(screen, 49);
        key(screen, 49);
        // 15.56 + 55.15 units along the diagonal street, about either side of (500, 700)
        RouteFinder finder = route(screen, 489, 711, 539, 661);
        // Start and end on one street give a single straight instruction.
        assertEquals(Levels.totalDistance + " 0.2 Km (5'): \n" + Levels.straight + " \u0110i\u1ec7n Bi\u00ean Ph\u1ee7 270 m", finder.directions);

        // start and end on one segment: the right soft key shows the walk between them
        key(screen, -6);
        select(2);
        finder = route(screen, 520, 680, 580, 620);
        key(screen, -7);
        Form info = (Form) awaitScreen(Form.class);
        // With both ends on one segment, the form holds only the walk, with no total line.
        assertEquals(Levels.straight + " \u0110i\u1ec7n Bi\u00ean Ph\u1ee7 320 m", ((StringItem) info.get(0)).getText());
    }

    @Test
    public void findStreetFiltersWithoutAccentsAndCentresOnTheChoice()
    {
        GameScreen screen = openMap(0);
        key(screen, -6);
        select(0);
        Form form = (Form) awaitScreen(Form.class);
        final ChoiceGroup choices = (ChoiceGroup) form.get(1);
        // Before any filter text is entered, all 10 streets are listed.
        assertEquals(10, choices.size());
        ((TextField) form.get(0)).setString("\u0110\u1ed3ng kh");
        // The filter matches regardless of case: a lower-case 'kh' finds the street written with a
        // capital, and NGUYEN below finds the accented Nguyễn.
        waitUntil(new Check() { boolean ok() { return choices.size() == 1 && "\u0110\u1ed3ng Kh\u1edfi".equals(choices.getString(0)); } });
        ((TextField) form.get(0)).setString("NGUYEN");
        waitUntil(new Check() { boolean ok() { return choices.size() == 1 && "Nguy\u1ec5n Hu\u1ec7".equals(choices.getString(0)); } });
        // The save command moves the map to the chosen street and names it.
        choices.setSelectedIndex(0, true);
        command(Levels.saveLabel);
        awaitScreen(GameScreen.class);
        assertEquals("Nguy\u1ec5n Hu\u1ec7", message(screen));
        // the middle of its first segment, (200, 500)
        assertEquals(screen.map.toScreenX(200), screen.map.scrollX + screen.cursor.x);
        assertEquals(screen.map.toScreenY(500), screen.map.scrollY + screen.cursor.y);
    }

    @Test
    public void findPlaceGoesToTheNearestInstanceAndHighlightsIt()
    {
        GameScreen screen = openMap(0);
        // The map is zoomed in at (900, 200) first, which sets the point that nearness is judged
        // from.
        touch(screen, 900, 200);
        key(screen, 49);
        key(screen, -6);
        select(1);
        List categories = (List) awaitScreen(List.class);
        assertEquals(Levels.categoriesTitle, categories.getTitle());
        select("Nha hang");
        Form form = (Form) awaitScreen(Form.class);
        ChoiceGroup choices = (ChoiceGroup) form.get(1);
        // Two restaurants are listed; the second is chosen.
        assertEquals(2, choices.size());
        choices.setSelectedIndex(1, true);
        assertEquals("Ngon", choices.getString(1));
        command(Levels.saveLabel);
        awaitScreen(GameScreen.class);
        assertEquals("Nha hang Ngon", message(screen));
        // The cursor lands on the chosen instance at x = 940, and PlaceLayer remembers its type
        // and name for highlighting.
        assertEquals(screen.map.toScreenX(940), screen.map.scrollX + screen.cursor.x);
        assertEquals(14, screen.map.placeLayer.selectedType);
        assertEquals("Ngon", screen.map.placeLayer.selectedName);

        key(screen, -6);
        select(1);
        awaitScreen(List.class);
        // This category goes straight back to the map without a choice form and centres on the
        // place at y = 260.
        select("Benh vien");
        awaitScreen(GameScreen.class);
        assertEquals("Benh vien Ch\u1ee3 R\u1eaby", message(screen));
        assertEquals(screen.map.toScreenY(260), screen.map.scrollY + screen.cursor.y);
        // Clearing the selection also drops the place highlight.
        key(screen, -6);
        select(2);
        assertNull(screen.map.placeLayer.selectedName);
    }

    /**
     * Opens the saved-place form through the category list, where saved places appear as one more
     * category.
     */
    private static void openSavedPlaces(GameScreen screen)
    {
        key(screen, -6);
        select(1);
        awaitScreen(List.class);
        select("Dia diem cua toi");
        awaitScreen(Form.class);
    }

    @Test
    public void savedPlacesAreAddedEditedKeptPerMapAndDeleted()
    {
        GameScreen screen = openMap(0);
        // Menu path 3 then 0 adds a place at the cursor, and its stored x is the cursor's map x.
        touch(screen, 700, 700);
        key(screen, -6);
        select(3);
        select(0);
        Form edit = (Form) awaitScreen(Form.class);
        ((TextField) edit.get(0)).setString("Home");
        ((TextField) edit.get(1)).setString("My house");
        command(Levels.confirmLabel);
        PlaceLayer places = screen.map.placeLayer;
        assertEquals(1, places.savedCount);
        assertEquals(screen.map.toMapX(screen.map.scrollX + screen.cursor.x), places.savedX[0]);

        openSavedPlaces(screen);
        ChoiceGroup choices = (ChoiceGroup) ((Form) current()).get(1);
        choices.setSelectedIndex(0, true);
        // The add command on a selected place reopens the same edit form filled with its fields.
        command(Levels.addLabel);
        assertEquals("My house", ((TextField) edit.get(1)).getString());
        ((TextField) edit.get(0)).setString("Office");
        ((TextField) edit.get(1)).setString("Work");
        command(Levels.confirmLabel);

        // Saved places belong to one map: the other map shows none, and after returning the edited
        // entry has replaced the old one, so the count stays 1.
        openMap(screen, 1);
        assertEquals(0, places.savedCount);
        openMap(screen, 0);
        assertEquals(1, places.savedCount);
        assertEquals("Office", places.savedNames[0]);
        assertEquals("Work", places.savedDescs[0]);

        openSavedPlaces(screen);
        choices = (ChoiceGroup) ((Form) current()).get(1);
        choices.setSelectedIndex(0, true);
        command(Levels.deleteLabel);
        assertEquals(0, choices.size());
        assertEquals(0, places.savedCount);
        // Deleting the last place removes the map's record store, here tphcm.map.dat.
        assertNull(ResourceLoader.loadRecord("tphcm.map.dat"));
    }

    @Test
    public void moreThanTenSavedPlacesAreKept()
    {
        GameScreen screen = openMap(0);
        // Adds eleven places at the same cursor point, each one named with its loop index.
        for (int i = 0; i < 11; i++)
        {
            key(screen, -6);
            select(3);
            select(0);
            ((TextField) ((Form) awaitScreen(Form.class)).get(0)).setString("Place " + i);
            command(Levels.confirmLabel);
        }
        // Reopening the map reloads the places; all 11 come back, with the eleventh found at index
        // 2.
        openMap(screen, 1);
        openMap(screen, 0);
        assertEquals(11, screen.map.placeLayer.savedCount);
        assertEquals("Place 10", screen.map.placeLayer.savedNames[2]);
    }

    @Test
    public void visibleTypesShowAndHidePlaces()
    {
        GameScreen screen = openMap(0);
        // At this zoom the ATM at (560, 160) is hidden because its type, 9, is off by default.
        touch(screen, 560, 160);
        key(screen, 49);
        touch(screen, 560, 160);
        assertNull(message(screen));
        key(screen, -6);
        select(4);
        select(3);
        List types = (List) awaitScreen(List.class);
        // The type list starts with type 1 on and type 9 off; confirming with 9 checked sets
        // PlaceLayer.typeVisible[9].
        assertTrue(types.isSelected(1));
        assertFalse(types.isSelected(9));
        types.setSelectedIndex(9, true);
        command(Levels.confirmLabel);
        assertTrue(PlaceLayer.typeVisible[9]);
        touch(screen, 560, 162);
        assertEquals("ATM Vietcombank", message(screen));
    }

    @Test
    public void nightModeDrawsTheAreas()
    {
        GameScreen screen = openMap(0);
        // The same area pixel has one colour by day and another after night mode is turned on
        // through the options.
        assertEquals(0xffeecc, pixel(screen, 400, 400));
        key(screen, -6);
        select(4);
        select(4);
        select(1);
        command(Levels.confirmLabel);
        pause(300);
        assertEquals(0x78c878, pixel(screen, 400, 400));
    }

    private static int pixel(GameScreen screen, int mapX, int mapY)
    {
        int[] rgb = new int[1];
        MapView map = screen.map;
        // Screen coordinates minus the buffer origin give the pixel's place in the off-screen
        // buffer; the mask drops the alpha byte.
        map.buffer.getRGB(rgb, 0, 1, map.toScreenX(mapX) - map.bufferOriginX, map.toScreenY(mapY) - map.bufferOriginY, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void exitAndStartAgainRestoreTheSavedState()
    {
        // Map 1 is changed in zoom, scroll, night mode, language and place types, then menu item 6
        // exits so that the state is saved.
        GameScreen screen = openMap(1);
        touch(screen, 700, 700);
        key(screen, 49);
        key(screen, 56);
        key(screen, -6);
        select(4);
        select(4);
        select(1);
        select(2);
        command(Levels.confirmLabel);
        awaitMap(screen);
        key(screen, -6);
        select(4);
        select(3);
        ((List) awaitScreen(List.class)).setSelectedIndex(9, true);
        command(Levels.confirmLabel);
        MapView map = screen.map;
        int scrollX = map.scrollX;
        int scrollY = map.scrollY;
        int x = screen.cursor.x;
        int y = screen.cursor.y;
        key(screen, -6);
        select(6);

        // Statics are reset before the restart, so every value checked afterwards must come from
        // the saved state.
        freshStatics();
        restartMidlet();
        screen = awaitMap(continueTrial());
        map = screen.map;
        assertEquals("hanoi.map", map.mapFileName);
        assertEquals(2, map.zoomLevel);
        assertEquals(scrollX, map.scrollX);
        assertEquals(scrollY, map.scrollY);
        assertEquals(x, screen.cursor.x);
        assertEquals(y, screen.cursor.y);
        assertEquals(1, Levels.language);
        assertEquals("Menu ch\u00ednh", screen.controller.mainMenu.getTitle());
        assertTrue(map.nightMode);
        // The restored map needs no refresh right after starting.
        assertFalse(map.needsRefresh);
        assertTrue(PlaceLayer.typeVisible[9]);
        assertTrue(PlaceLayer.typeVisible[1]);
        assertFalse(PlaceLayer.typeVisible[3]);
    }

    @Test
    public void localMapsOpenShowDetailsAndDelete() throws Exception
    {
        GameScreen screen = continueTrial();
        // Storing the bundled file as a record store makes it a local map, the only entry in the
        // local list.
        ResourceLoader.saveMap(ResourceLoader.openResource("/hanoi.map"), "hanoi.map");
        key(screen, -6);
        select(4);
        select(1);
        List maps = (List) awaitScreen(List.class);
        assertEquals(1, maps.size());
        assertEquals("hanoi.map", maps.getString(0));
        command(Levels.detailsLabel);
        // Details give the map's size in K and the free storage in K.
        assertTrue(alertText().matches("Dung luong: 1K\nBo nho trong: \\d+K"));
        command(maps, Levels.openLabel);
        awaitMap(screen);
        assertEquals("Tr\u00e0ng Ti\u1ec1n", screen.map.routeLayer.streetNames[0]);

        key(screen, -6);
        select(4);
        select(1);
        maps = (List) awaitScreen(List.class);
        command(Levels.deleteLabel);
        // Deleting confirms by name, empties the list and removes the record store.
        assertEquals("Da xoa hanoi.map", alertText());
        assertEquals(0, maps.size());
        assertNull(ResourceLoader.loadRecord("hanoi.map"));
    }

    @Test
    public void aMapWithABrokenCheckMarkIsRefused() throws Exception
    {
        GameScreen screen = continueTrial();
        byte[] data = ResourceLoader.openResource("/hanoi.map");
        // the first 0x04D2 mark follows the magic, the title (18 chars) and eight shorts
        data[2 + 1 + 2 * 18 + 16] = 0;
        // The first byte of the check mark sits at offset 2 + 1 + 36 + 16 = 55; with it zeroed,
        // opening fails with an alert and no map is loaded.
        ResourceLoader.saveMap(data, "broken.map");
        key(screen, -6);
        select(4);
        select(1);
        select(0);
        assertEquals("Loi file du lieu", alertText());
        assertFalse(screen.map.mapLoaded);
    }

    @Test
    public void aMapWithManyAreasAndAOneWayStretchOfOneUnitOpensAndDraws() throws Exception
    {
        GameScreen screen = continueTrial();
        // Node records start at offset 57 and take 4 bytes each, so offset 57 + 8 * 4 = 89 is node
        // 8's x.
        byte[] data = withAreas(56);
        // node 8 moves to (301, 300), one unit from node 7 on the one-way row 1
        ResourceLoader.writeShort(301, 57 + 8 * 4, data);
        ResourceLoader.saveMap(data, "areas.map");
        key(screen, -6);
        select(4);
        select(1);
        select(0);
        final MapView map = awaitMap(screen).map;
        // Zooming to level 2 and waiting until needsRedraw clears shows that the map draws to the
        // end.
        key(screen, 49);
        assertEquals(2, map.zoomLevel);
        waitUntil(new Check() { boolean ok() { return !map.needsRedraw; } });
    }

    /** hanoi.map with its areas replaced by count copies of the 20-node outline of its street grid. */
    private static byte[] withAreas(int count) throws IOException
    {
        // 57 header bytes precede the nodes; the shorts at offsets 45, 47, 49 and 51 hold the
        // counts of nodes, segments, streets and areas.
        byte[] map = ResourceLoader.openResource("/hanoi.map");
        // after the magic, the title (18 chars), eight shorts and a check mark come the nodes, the segments and the streets
        int start = 57 + 4 * ResourceLoader.readShort(45, map) + 2 + 5 * ResourceLoader.readShort(47, map) + 2;
        for (int i = ResourceLoader.readShort(49, map); i > 0; i--)
        {
            // A street takes a count byte, twice that many bytes, and two more.
            start += 1 + 2 * map[start] + 2;
        }
        // Skips the 2-byte mark that ends the streets, so start is the first area.
        start += 2;
        int end = start;
        for (int i = ResourceLoader.readShort(51, map); i > 0; i--)
        {
            // An area takes 4 bytes and 2 more for each node, with the node count in its fourth
            // byte.
            end += 4 + 2 * map[end + 3];
        }
        short[] outline = { 0, 1, 2, 3, 4, 5, 11, 17, 23, 29, 35, 34, 33, 32, 31, 30, 24, 18, 12, 6 };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(map, 0, start);
        for (int i = 0; i < count; i++)
        {
            // Writes each new area's four header bytes, the last being the outline's node count,
            // 20, and then its node indexes as shorts.
            out.write(new byte[] { 120, (byte) 200, 120, (byte) outline.length });
            for (short node : outline)
            {
                out.writeShort(node);
            }
        }
        out.write(map, end, map.length - end);
        byte[] result = bytes.toByteArray();
        // The area count at offset 51 is rewritten to match the new areas.
        ResourceLoader.writeShort(count, 51, result);
        return result;
    }
}
