/*
 * Holds the map's place markers in parallel arrays and draws, hit-tests, lists and navigates to
 * them through MapView. Map places are tied to node indices and projected with
 * map.nodeScreenX/nodeScreenY. Saved, upload, search and event markers carry their own map
 * coordinates and are projected with toScreenX/toScreenY. Saved places persist to a record file,
 * and the other three sets are rebuilt from '|'-separated server replies. The static typeVisible
 * and typeNames tables are shared by every instance. getNamesByType sets selectedType and
 * gotoPlace sets selectedName, and paint highlights places matching both, so loadPlaces must run
 * before any saved-place mutation because it allocates those arrays and sets the file name.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Place layer - renders place names, saved places, search results,
 * upload-server places and event overlays on the map.
 *
 * <p>Place data is stored in parallel arrays indexed together. Each place has
 * a name, type, and node index into the map's node coordinate arrays. Icons
 * are rendered from a sprite sheet; types without an icon are drawn as text
 * labels, depending on the zoom level.
 */
public final class PlaceLayer
{
    /**
     * Supplies the projection helpers, the scroll offset and view size used for clipping, the zoom
     * level, the canvas for messages and cursor, and the redraw flag.
     */
    private MapView map;

    /**
     * names, types and nodes are parallel: index i describes one map place, and only the first
     * count entries are valid; reset nulls all three.
     */
    public String[] names;
    public byte[] types;
    public short[] nodes;
    public int count;
    /**
     * Set by loadPlaces to the map file name plus ".dat"; savePlaces writes the whole saved list
     * back under this name.
     */
    private String fileName;

    /**
     * Must match the 39 entries of iconIndex; loadTypeNames expects exactly typeCount + 3 lines.
     */
    public static int typeCount = 39;

    /**
     * Both tables are static, so every PlaceLayer instance shares them, and changing visibility
     * affects painting and hit-testing everywhere.
     */
    public static String[] typeNames = new String[typeCount];
    public static boolean[] typeVisible = new boolean[typeCount];

    /** -1 = no icon for this type. */
    public byte[] iconIndex;
    {
        // Maps a place type to a frame of placeIcon; a -1 entry means the type is drawn as a text
        // label in paint and is skipped by hitTest.
        this.iconIndex = new byte[] {
            21, 3, 4, 4, 5, 8, 8, 8, 7, 7,
            7, 7, 20, 20, 20, 20, 13, 12, 20, 14,
            15, 16, 9, 10, 11, 11, 11, 6, 6, 6,
            -1, 20, 17, 17, 18, 18, 19, -1, -1
        };
    }

    /**
     * Indexed by an event's type; filled from the three lines that follow the type names in the
     * language's place file.
     */
    public static String[] eventLabels = new String[3];

    // ---- Saved (persistent user) places ---------------------------------
    public String[] savedNames;
    /**
     * The saved arrays usually have spare slots beyond savedCount; only the first savedCount
     * entries are valid, and they are kept sorted by addPlace.
     */
    public String[] savedDescs;
    /**
     * Map coordinates, not screen coordinates: addPlace converts the cursor position with
     * toMapX/toMapY before storing.
     */
    public short[] savedX;
    public short[] savedY;
    public int savedCount;

    // ---- Upload-server place cache ---------------------------------------
    public String[] uploadNames;
    /**
     * Rebuilt by parseUploadPlaces with exactly the parsed capacity, and shrunk in place by
     * deletePlace.
     */
    public String[] uploadDescs;
    public int[] uploadIds;
    public short[] uploadX;
    public short[] uploadY;
    public int uploadCount;

    // ---- Search-result places --------------------------------------------
    public String[] searchNames;
    public String[] searchDescs;
    public short[] searchX;
    public short[] searchY;
    /**
     * Filled from the fifth and sixth fields of each search record in parseSearchPlaces.
     */
    public short[] searchExtraX;
    public short[] searchExtraY;
    public int searchCount;

    // ---- Dynamic event overlays ------------------------------------------
    public String[] eventTexts;
    /**
     * Capacity is 10 from the constructor, or the parsed count plus 10 after parseEvents; addEvent
     * refuses new events once eventCount reaches it.
     */
    public short[] eventX;
    public short[] eventY;
    public byte[] eventTypes;
    /**
     * eventFrom and eventTo take the third and fourth fields of each event record.
     */
    public int[] eventFrom;
    public int[] eventTo;
    public int eventCount;

    /**
     * Index into names/types/nodes of the map place last hit by hitTest, or -1 after a miss or a
     * hit on any other marker set; paintSelection indexes with it directly, so it must be a valid
     * index when that method is called.
     */
    public short selected;
    /**
     * -1 means nothing is selected; getNamesByType stores the listed type here, and paint
     * highlights only when the value is above 0, so type 0 (saved places) never triggers the
     * highlight loop.
     */
    public byte selectedType = -1;
    /**
     * Compared with == against names, so it matches only the very String instances stored in the
     * names array.
     */
    public String selectedName = null;

    public SpriteSheet placeIcon;
    public SpriteSheet eventIcon;

    // -------------------------------------------------------------------------

    public PlaceLayer(MapView mapView)
    {
        this.map       = mapView;
        // The two sheets are built from the resource images with the sizes passed here; placeIcon
        // frames come from iconIndex or fixed frames, and eventIcon frames from each event's type.
        this.placeIcon = new SpriteSheet(
            ResourceLoader.loadImage("/placeicon.png"), 16, 20);
        this.eventIcon = new SpriteSheet(
            ResourceLoader.loadImage("/eventicon.png"), 16, 16);

        // typeVisible is static, so each construction switches these five types back on without
        // touching the others.
        typeVisible[0]  = true;
        typeVisible[1]  = true;
        typeVisible[2]  = true;
        typeVisible[37] = true;
        typeVisible[38] = true;

        // savedCount starts at 0, but the saved arrays stay null until loadPlaces allocates them.
        this.count = 0;
        this.savedCount = 0;

        // The initial event capacity is 10, all arrays sized from eventTexts so they stay the same
        // length.
        this.eventTexts = new String[10];
        this.eventX     = new short[this.eventTexts.length];
        this.eventY     = new short[this.eventTexts.length];
        this.eventTypes = new byte[this.eventTexts.length];
        this.eventFrom  = new int[this.eventTexts.length];
        this.eventTo    = new int[this.eventTexts.length];
        this.eventCount = 0;
    }

    /** Load place type names and event labels from a resource text file. */
    public static void loadTypeNames()
    {
        // The file is chosen by the current language code, e.g. a code "xx" reads
        // "/txt/xx_place.txt".
        String text = ResourceLoader.readText(
            "/txt/" + Levels.languageCodes[Levels.language] + "_place.txt");
        if (text != null)
        {
            String[] lines = ResourceLoader.split(text, '\n');
            // Only a file with exactly typeCount + 3 lines (42 for 39 types) is used; any other
            // count leaves the previous names and labels in place, which are null before the first
            // successful load.
            if (lines.length == typeCount + 3)
            {
                int pos;
                for (pos = 0; pos < typeCount; ++pos)
                {
                    typeNames[pos] = lines[pos].trim();
                }
                for (int t = 0; t < 3; ++t)
                {
                    eventLabels[t] = lines[pos + t].trim();
                }
            }
        }
    }

    // ---- Rendering -------------------------------------------------------

    /**
     * Render place icons and labels on the map.
     * Draws type-filtered places with zoom-dependent labels, then overlays
     * saved markers (type 0), the event layer, search and upload markers
     * and the highlight of the selected place name.
     * @param g the graphics context
     */
    public final void paint(Graphics g)
    {
        for (int i = 0; i < this.count; ++i)
        {
            int screenX = this.map.nodeScreenX(this.nodes[i]);
            int screenY = this.map.nodeScreenY(this.nodes[i]);
            // A map place is skipped when its type is hidden or its point falls outside the
            // half-open view rectangle from scroll to scroll plus view size on either axis.
            if (!typeVisible[this.types[i]]
                || screenX < this.map.scrollX
                || screenX >= this.map.scrollX + this.map.viewWidth
                || screenY < this.map.scrollY
                || screenY >= this.map.scrollY + this.map.viewHeight)
            {
                continue;
            }
            String text;
            int anchor;
            int color;
            switch (this.types[i])
            {
                // Type 38 is labelled at every zoom level in the bold medium font.
                case 38:
                    g.setFont(Fonts.boldMediumFont);
                    text = this.names[i];
                    anchor = Graphics.BASELINE | Graphics.HCENTER;
                    color = 5460968;
                    break;

                // Type 37 is labelled only when zoomLevel is above 3, and is skipped otherwise.
                case 37:
                    if (this.map.zoomLevel > 3)
                    {
                        g.setFont(Fonts.plainMediumFont);
                        text = this.names[i];
                        anchor = Graphics.BASELINE | Graphics.HCENTER;
                        color = 5592405;
                    }
                    else
                    {
                        continue;
                    }
                    break;

                default:
                    // Every other type needs zoomLevel of at least 2; it is then drawn as an icon
                    // if iconIndex has a frame, or else as a text label.
                    if (this.map.zoomLevel < 2)
                    {
                        continue;
                    }
                    if (this.iconIndex[this.types[i]] >= 0)
                    {
                        // Every placeIcon marker in this class uses the same offset of -3, -19
                        // from its point, so icons line up across all marker sets.
                        this.placeIcon.drawFrame(this.iconIndex[this.types[i]],
                            screenX - 3, screenY - 19, 0, g);
                        continue;
                    }
                    // With languages 0 and 1 the type name comes before the place name and g keeps
                    // whatever font it already has; other languages put the type name after and
                    // set the plain medium font.
                    if (Levels.language < 2)
                    {
                        text = typeNames[this.types[i]] + " " + this.names[i];
                    }
                    else
                    {
                        g.setFont(Fonts.plainMediumFont);
                        text = this.names[i] + " " + typeNames[this.types[i]];
                    }
                    anchor = Graphics.BASELINE | Graphics.HCENTER;
                    color = 5592405;
                    break;
            }
            TextRenderer.drawOutlined(text, screenX, screenY, anchor, color,
                16777215, g);
        }
        // Saved places
        if (typeVisible[0])
        {
            // Saved markers share type 0's visibility flag and frame, and are drawn without the
            // view-rectangle check used for map places.
            for (int i = 0; i < this.savedCount; ++i)
            {
                int screenX = this.map.toScreenX(this.savedX[i]);
                int screenY = this.map.toScreenY(this.savedY[i]);
                this.placeIcon.drawFrame(this.iconIndex[0],
                    screenX - 3, screenY - 19, 0, g);
            }
        }
        // The draw order decides stacking: events sit above saved places, and search and upload
        // markers are drawn over events.
        this.paintEvents(g);

        for (int i = 0; i < this.searchCount; ++i)
        {
            // Search results and upload places both use frame 22, so they look identical on the
            // map.
            this.placeIcon.drawFrame(22,
                this.map.toScreenX(this.searchX[i]) - 3,
                this.map.toScreenY(this.searchY[i]) - 19, 0, g);
        }

        for (int i = 0; i < this.uploadCount; ++i)
        {
            this.placeIcon.drawFrame(22,
                this.map.toScreenX(this.uploadX[i]) - 3,
                this.map.toScreenY(this.uploadY[i]) - 19, 0, g);
        }

        // Redraws every map place whose type equals selectedType and whose name is the same String
        // instance as selectedName with frame 2, ignoring visibility and zoom.
        if (this.selectedType > 0)
        {
            for (int i = 0; i < this.count; ++i)
            {
                if (this.types[i] == this.selectedType
                    && this.names[i] == this.selectedName)
                {
                    int screenX = this.map.nodeScreenX(this.nodes[i]);
                    int screenY = this.map.nodeScreenY(this.nodes[i]);
                    this.placeIcon.drawFrame(2, screenX - 3,
                        screenY - 19, 0, g);
                }
            }
        }
    }

    /** Draw the selection highlight ring around the currently selected place. */
    public final void paintSelection(Graphics g)
    {
        // Draws two nested squares, 10 and 8 pixels wide, centred on the selected node, then that
        // type's icon at the usual offset.
        int screenX = this.map.nodeScreenX(this.nodes[this.selected]);
        int screenY = this.map.nodeScreenY(this.nodes[this.selected]);
        g.drawRect(screenX - 5, screenY - 5, 10, 10);
        g.drawRect(screenX - 4, screenY - 4, 8, 8);
        this.placeIcon.drawFrame(this.iconIndex[this.types[this.selected]],
            screenX - 3, screenY - 19, 0, g);
    }

    private void paintEvents(Graphics g)
    {
        for (int i = 0; i < this.eventCount; ++i)
        {
            this.eventIcon.drawFrame(this.eventTypes[i],
                this.map.toScreenX(this.eventX[i]) - 8,
                this.map.toScreenY(this.eventY[i]) - 8, 0, g);
        }
    }

    // ---- Hit testing -----------------------------------------------------

    /**
     * Tap hit-testing against all place categories.
     * Checks layers in priority order: events, search, upload, saved, normal.
     * Shows a message popup when a place is hit.
     * @return true if a place was tapped, false otherwise
     */
    public final boolean hitTest(int x, int y)
    {
        // Every marker set uses the same tolerance of 7 pixels on each axis, a 15×15 square: a tap
        // at (100,100) hits a marker at (107,93) but misses one at (108,100).
        int screenX;
        int screenY;

        // event
        for (int i = 0; i < this.eventCount; ++i)
        {
            screenX = this.map.toScreenX(this.eventX[i]);
            screenY = this.map.toScreenY(this.eventY[i]);
            // An event hit only shows the message and returns, leaving selected unchanged.
            if (Math.abs(x - screenX) <= 7 && Math.abs(y - screenY) <= 7)
            {
                // The message is the event type's label, followed by the event text when one is
                // present.
                this.map.canvas.setMessage(this.eventTexts[i] != null
                    ? eventLabels[this.eventTypes[i]] + " " + this.eventTexts[i]
                    : eventLabels[this.eventTypes[i]]);
                return true;
            }
        }

        // search place
        for (int i = 0; i < this.searchCount; ++i)
        {
            screenX = this.map.toScreenX(this.searchX[i]);
            screenY = this.map.toScreenY(this.searchY[i]);
            if (Math.abs(x - screenX) <= 7 && Math.abs(y - screenY) <= 7)
            {
                this.map.canvas.setMessage(
                    this.searchNames[i] + " - " + this.searchDescs[i]);
                // Hits on search, upload or saved markers clear selected, because those markers
                // have no index in the map place arrays.
                this.selected = -1;
                return true;
            }
        }

        // upload place
        for (int i = 0; i < this.uploadCount; ++i)
        {
            screenX = this.map.toScreenX(this.uploadX[i]);
            screenY = this.map.toScreenY(this.uploadY[i]);
            if (Math.abs(x - screenX) <= 7 && Math.abs(y - screenY) <= 7)
            {
                this.map.canvas.setMessage(
                    this.uploadNames[i] + " - " + this.uploadDescs[i]);
                this.selected = -1;
                return true;
            }
        }

        // saved place
        for (int i = 0; i < this.savedCount; ++i)
        {
            screenX = this.map.toScreenX(this.savedX[i]);
            screenY = this.map.toScreenY(this.savedY[i]);
            if (Math.abs(x - screenX) <= 7 && Math.abs(y - screenY) <= 7)
            {
                this.map.canvas.setMessage(
                    this.savedNames[i] + " - " + this.savedDescs[i]);
                this.selected = -1;
                return true;
            }
        }

        // normal place
        for (int i = 0; i < this.count; ++i)
        {
            // A map place is tappable when its type is visible or is the type currently listed,
            // and only if that type has an icon, so text-only places can never be hit.
            if ((typeVisible[this.types[i]]
                    || this.types[i] == this.selectedType)
                && this.iconIndex[this.types[i]] != -1)
            {
                screenX = this.map.nodeScreenX(this.nodes[i]);
                screenY = this.map.nodeScreenY(this.nodes[i]);
                if (Math.abs(x - screenX) <= 7 && Math.abs(y - screenY) <= 7)
                {
                    this.map.canvas.setMessage(Levels.language < 2
                        ? typeNames[this.types[i]] + " " + this.names[i]
                        : this.names[i] + " " + typeNames[this.types[i]]);
                    this.selected = (short) i;
                    return true;
                }
            }
        }
        // A tap that hits no marker also clears the selection.
        this.selected = -1;
        return false;
    }

    // ---- Place-type query ------------------------------------------------

    /**
     * Count unique place names for a given type.
     * @return number of distinct names for that type
     */
    public final int countByType(byte type)
    {
        // Type 0 stands for saved places, so their count is returned instead of scanning map
        // places.
        if (type == 0)
        {
            return this.savedCount;
        }
        int count = 0;
        String lastName = null;
        // Counts a name only when it differs by reference from the previous name of the same type;
        // entries of other types in between do not break a run. With types [5,7,5] and names
        // [X,Y,X], type 5 counts 1, while names A,A,B,A of one type count 3.
        for (int i = 0; i < this.count; ++i)
        {
            if (this.types[i] == type && this.names[i] != lastName)
            {
                ++count;
                lastName = this.names[i];
            }
        }
        return count;
    }

    /**
     * Get the list of unique place names for a given type.
     * Sets selectedType for rendering highlights.
     * @return array of distinct place names, or null if none
     */
    public final String[] getNamesByType(byte type)
    {
        // selectedType is set before any early return, so even an empty result changes what paint
        // highlights.
        this.selectedType = type;
        if (type == 0)
        {
            if (this.savedCount == 0)
            {
                return null;
            }
            String[] result = new String[this.savedCount];
            // Returns a copy of the saved names in their stored, sorted order.
            System.arraycopy(this.savedNames, 0, result, 0, this.savedCount);
            return result;
        }

        // Makes two passes with the same distinct rule as countByType: the first sizes the result
        // and the second fills it.
        String lastName = null;
        int count = 0;
        for (int i = 0; i < this.count; ++i)
        {
            if (this.types[i] == type && this.names[i] != lastName)
            {
                ++count;
                lastName = this.names[i];
            }
        }
        if (count == 0)
        {
            return null;
        }

        String[] result = new String[count];
        count = 0;
        lastName = null;
        for (int i = 0; i < this.count; ++i)
        {
            if (this.types[i] == type && this.names[i] != lastName)
            {
                result[count++] = this.names[i];
                lastName = this.names[i];
            }
        }
        System.out.println("Find place: " + type + " " + count);
        return result;
    }

    // ---- Navigation helpers ----------------------------------------------

    /**
     * Navigate to a place by name. Finds the closest instance of that name
     * to the current view position and jumps to it.
     */
    public final void gotoPlace(String name)
    {
        int closest = Integer.MAX_VALUE;
        int bestIndex = -1;
        this.selectedName = name;
        // The reference point is the cursor's position, converted to map coordinates so it can be
        // compared with node coordinates.
        int mapX = this.map.toMapX(
            this.map.scrollX + this.map.canvas.cursor.x);
        int mapY = this.map.toMapY(
            this.map.scrollY + this.map.canvas.cursor.y);
        System.out.println("goto place " + name);

        // For type 0 the first saved place whose name is the same String instance is centred and
        // the method returns; if none matches, the search falls through to map places of type 0.
        if (this.selectedType == 0)
        {
            for (int i = 0; i < this.savedCount; ++i)
            {
                if (name == this.savedNames[i])
                {
                    this.map.centerOn(this.savedX[i], this.savedY[i]);
                    this.map.canvas.setMessage(name);
                    return;
                }
            }
        }

        for (int i = 0; i < this.count; ++i)
        {
            if (this.types[i] == this.selectedType
                && this.names[i] == this.selectedName)
            {
                // Keeps the match with the smallest value from Geometry.squaredDistance; ties keep
                // the earlier index because the test is strict.
                int dist = Geometry.squaredDistance(mapX, mapY,
                    this.map.nodeXs[this.nodes[i]],
                    this.map.nodeYs[this.nodes[i]]);
                if (dist < closest)
                {
                    System.out.println("dd=" + dist);
                    closest = dist;
                    bestIndex = i;
                }
            }
        }

        // If nothing matched, the view stays put and only selectedName has changed.
        if (bestIndex != -1)
        {
            this.map.centerOnNode(this.nodes[bestIndex]);
            this.map.canvas.setMessage(
                typeNames[this.types[bestIndex]] + " " + name);
        }
    }

    /**
     * Navigate to a search result by name.
     */
    public final void gotoSearch(String name)
    {
        for (int i = 0; i < this.searchCount; ++i)
        {
            // Matches by reference, so name must come from searchNames itself, such as an entry of
            // a list built from that array; the first match wins.
            if (this.searchNames[i] == name)
            {
                this.map.centerOn(this.searchX[i], this.searchY[i]);
                this.map.canvas.setMessage(
                    this.searchNames[i] + " " + this.searchDescs[i]);
                return;
            }
        }
    }

    /**
     * Navigate to an uploaded place by name.
     */
    public final void gotoUpload(String name)
    {
        for (int i = 0; i < this.uploadCount; ++i)
        {
            if (this.uploadNames[i] == name)
            {
                this.map.centerOn(this.uploadX[i], this.uploadY[i]);
                this.map.canvas.setMessage(
                    this.uploadNames[i] + " " + this.uploadDescs[i]);
                return;
            }
        }
    }

    /**
     * Delete an upload place from the server.
     * Returns true on successful deletion.
     */
    public final boolean deletePlace(String name, String password,
                                     String serverUrl)
    {
        for (int i = 0; i < this.uploadCount; ++i)
        {
            if (this.uploadNames[i] == name)
            {
                // The query is appended directly to serverUrl, with the place id and password
                // joined by '|' in a single value parameter.
                String cmd = "?act=delplace&value=" + this.uploadIds[i]
                    + "|" + password;
                try
                {
                    ResourceLoader.fetch(serverUrl + cmd);
                    // Local removal happens only after fetch returns without an IOException;
                    // removeAt receives the count before the decrement.
                    Geometry.removeAt(this.uploadNames, i, this.uploadCount);
                    Geometry.removeAt(this.uploadDescs, i, this.uploadCount);
                    Geometry.removeAt(this.uploadX, i, this.uploadCount);
                    Geometry.removeAt(this.uploadY, i, this.uploadCount);
                    Geometry.removeAt(this.uploadIds, i, this.uploadCount);
                    this.uploadCount--;
                    return true;
                }
                catch (IOException e)
                {
                    // On a network failure the upload arrays and count are left unchanged.
                    return false;
                }
            }
        }
        return false;
    }

    // ---- Saved-place mutations -------------------------------------------

    /**
     * Save the current view position as a named place.
     * Inserts in sorted order and persists the saved places.
     */
    public final void addPlace(String name, String description)
    {
        // The cursor is taken in content coordinates (scroll plus cursor) and converted to map
        // coordinates when stored.
        int screenX = this.map.scrollX + this.map.canvas.cursor.x;
        int screenY = this.map.scrollY + this.map.canvas.cursor.y;
        int i;
        // When full, each array is replaced by a copy with 10 more slots.
        if (this.savedCount == this.savedNames.length)
        {
            this.savedNames = (String[]) this.grow(this.savedNames, new String[this.savedCount + 10]);
            this.savedDescs = (String[]) this.grow(this.savedDescs, new String[this.savedCount + 10]);
            this.savedX = (short[]) this.grow(this.savedX, new short[this.savedCount + 10]);
            this.savedY = (short[]) this.grow(this.savedY, new short[this.savedCount + 10]);
        }
        // Insertion into sorted order: the loop stops at the first stored name that sorts after
        // the new one and shifts the tail right by one. With [Ann, Carl], adding Bob stops at i =
        // 1, moves Carl to slot 2 and writes Bob at 1. If no name sorts after it, i ends at
        // savedCount and the place is appended.
        for (i = 0; i < this.savedCount; ++i)
        {
            if (Geometry.compareIgnoreAccents(name, this.savedNames[i]) < 0)
            {
                System.arraycopy(this.savedNames, i,
                    this.savedNames, i + 1, this.savedCount - i);
                System.arraycopy(this.savedDescs, i,
                    this.savedDescs, i + 1, this.savedCount - i);
                System.arraycopy(this.savedX, i,
                    this.savedX, i + 1, this.savedCount - i);
                System.arraycopy(this.savedY, i,
                    this.savedY, i + 1, this.savedCount - i);
                break;
            }
        }
        this.savedNames[i] = name;
        this.savedDescs[i] = description;
        // The map coordinate is narrowed to short, as the record format stores 2 bytes per axis.
        this.savedX[i] = (short) this.map.toMapX(screenX);
        this.savedY[i] = (short) this.map.toMapY(screenY);
        ++this.savedCount;
        // Every change rewrites the whole saved list to the record.
        this.savePlaces();
        this.map.needsRedraw = true;
    }

    /** Copies the saved places into a larger array. */
    private Object grow(Object from, Object to)
    {
        // Copies only the first savedCount entries, so to must be at least that long.
        System.arraycopy(from, 0, to, 0, this.savedCount);
        return to;
    }

    /**
     * Get the description for a saved place by name.
     * @return the description, or null if not found
     */
    public final String getDescription(String name)
    {
        for (int i = 0; i < this.savedCount; ++i)
        {
            // Lookup is by reference, and the first match wins.
            if (this.savedNames[i] == name)
            {
                return this.savedDescs[i];
            }
        }
        return null;
    }

    /**
     * Remove a saved place by name and persist changes.
     */
    public final void removePlace(String name)
    {
        int i;
        for (i = 0; i < this.savedCount; ++i)
        {
            if (this.savedNames[i] == name)
            {
                break;
            }
        }
        // A name that is not found changes nothing and saves nothing.
        if (i < this.savedCount)
        {
            // Shifts the tail left by one; the old last slot beyond the new count keeps its
            // reference.
            System.arraycopy(this.savedNames, i + 1,
                this.savedNames, i, this.savedCount - i - 1);
            System.arraycopy(this.savedDescs, i + 1,
                this.savedDescs, i, this.savedCount - i - 1);
            System.arraycopy(this.savedX, i + 1,
                this.savedX, i, this.savedCount - i - 1);
            System.arraycopy(this.savedY, i + 1,
                this.savedY, i, this.savedCount - i - 1);
            --this.savedCount;
            this.savePlaces();
            this.map.needsRedraw = true;
        }
    }

    /**
     * Rename/update a saved place by name and persist changes.
     */
    public final void renamePlace(String oldName, String newName,
                                  String description)
    {
        for (int i = 0; i < this.savedCount; ++i)
        {
            // Renaming keeps the entry at its position without re-sorting, and does not request a
            // redraw.
            if (this.savedNames[i] == oldName)
            {
                this.savedNames[i] = newName;
                this.savedDescs[i] = description;
                this.savePlaces();
                return;
            }
        }
    }

    /**
     * Load all saved places from the given data file.
     */
    public final void loadPlaces(String mapFileName)
    {
        this.fileName = mapFileName + ".dat";
        byte[] data = ResourceLoader.loadRecord(this.fileName);
        // Makes two passes over the record: the first only counts entries to size the arrays, the
        // second parses them. Each entry is a 2-byte x, a 2-byte y, a 1-byte name length and the
        // name, then a 1-byte description length and the description; name "Home" with an empty
        // description takes 4+1+4+1 = 10 bytes.
        this.savedCount = 0;

        if (data != null)
        {
            int pos = 0;
            while (pos < data.length)
            {
                pos += 4; // skip coordinates
                int nameLen = ResourceLoader.toUnsigned(data[pos++]);
                pos += nameLen;
                int descLen = ResourceLoader.toUnsigned(data[pos++]);
                pos += descLen;
                ++this.savedCount;
            }
        }

        // Ten spare slots let addPlace insert without growing at once; a missing record still
        // allocates arrays of 10.
        this.savedNames = new String[this.savedCount + 10];
        this.savedDescs = new String[this.savedCount + 10];
        this.savedX = new short[this.savedCount + 10];
        this.savedY = new short[this.savedCount + 10];

        // data is non-null here, since savedCount can only be above 0 when a record was read.
        if (this.savedCount > 0)
        {
            int pos = 0;
            int i = 0;
            while (pos < data.length)
            {
                this.savedX[i] = ResourceLoader.readShort(pos, data);
                pos += 2;
                this.savedY[i] = ResourceLoader.readShort(pos, data);
                pos += 2;

                int nameLen = ResourceLoader.toUnsigned(data[pos++]);
                this.savedNames[i] = ResourceLoader.readString(pos, nameLen, data);
                pos += nameLen;

                int descLen = ResourceLoader.toUnsigned(data[pos++]);
                this.savedDescs[i] = ResourceLoader.readString(pos, descLen, data);
                pos += descLen;

                ++i;
            }
        }
    }

    /** Persist all saved places to the data file. */
    private void savePlaces()
    {
        int totalLen = 0;
        for (int i = 0; i < this.savedCount; ++i)
        {
            // Null name or description fields become empty strings so their lengths can be
            // written.
            if (this.savedNames[i] == null) this.savedNames[i] = "";
            if (this.savedDescs[i] == null) this.savedDescs[i] = "";
            // Each entry takes 6 fixed bytes (two coordinates and two length bytes) plus the name
            // and description lengths.
            totalLen += 6 + this.savedNames[i].length() + this.savedDescs[i].length();
        }

        byte[] data = new byte[totalLen];
        int pos = 0;
        for (int i = 0; i < this.savedCount; ++i)
        {
            ResourceLoader.writeShort(this.savedX[i], pos, data);
            pos += 2;
            ResourceLoader.writeShort(this.savedY[i], pos, data);
            pos += 2;

            int nameLen = this.savedNames[i].length();
            // The length is stored in one byte and loadPlaces reads it back unsigned, giving a
            // range of 0 to 255.
            data[pos++] = (byte) nameLen;
            ResourceLoader.writeString(this.savedNames[i], nameLen, pos, data);
            pos += nameLen;

            int descLen = this.savedDescs[i].length();
            data[pos++] = (byte) descLen;
            ResourceLoader.writeString(this.savedDescs[i], descLen, pos, data);
            pos += descLen;
        }
        ResourceLoader.saveRecord(data, this.fileName);
    }

    // ---- Server-data parsers ---------------------------------------------

    /** Parse event data from server response. */
    public final void parseEvents(String data)
    {
        System.out.println("set place " + data);
        // The reply is a count followed by groups of six fields: type|text|from|to|x|y. The count
        // is clamped to the number of complete groups: "2|1|Jam|0|10|100|200" splits into 7 parts,
        // so available is 1 and maxCount becomes 1. A malformed number throws
        // NumberFormatException out of the method.
        String[] parts = ResourceLoader.split(data, '|');
        if (parts != null && parts.length > 0)
        {
            int maxCount = Integer.parseInt(parts[0]);
            int available = (parts.length - 1) / 6;
            if (maxCount < 0 || maxCount > available)
            {
                maxCount = available;
            }
            // Existing events are discarded; 10 extra slots are left so addEvent can append after
            // a reload.
            this.eventTexts = new String[maxCount + 10];
            this.eventX     = new short[this.eventTexts.length];
            this.eventY     = new short[this.eventTexts.length];
            this.eventTypes = new byte[this.eventTexts.length];
            this.eventFrom  = new int[this.eventTexts.length];
            this.eventTo    = new int[this.eventTexts.length];
            int n = 0;
            for (int i = 1; i < parts.length && n < maxCount; i += 6)
            {
                if (i + 5 < parts.length)
                {
                    this.eventTypes[n] = Byte.parseByte(parts[i]);
                    this.eventTexts[n] = parts[i + 1];
                    this.eventFrom[n]  = Integer.parseInt(parts[i + 2]);
                    this.eventTo[n]    = Integer.parseInt(parts[i + 3]);
                    this.eventX[n]     = Short.parseShort(parts[i + 4]);
                    this.eventY[n]     = Short.parseShort(parts[i + 5]);
                    ++n;
                }
            }
            this.eventCount = n;
            System.out.println("n event " + n);
            // The event set changes here and in addEvent, and both clear map.routeLayer.edgeCost
            // and request a redraw.
            this.map.routeLayer.edgeCost = null;
            this.map.needsRedraw = true;
        }
    }

    /** Parse upload-server place list from server response. */
    public final void parseUploadPlaces(String data)
    {
        System.out.println("server place " + data);
        String[] parts = ResourceLoader.split(data, '|');
        if (parts != null && parts.length > 0)
        {
            int maxCount = Integer.parseInt(parts[0]);
            // Upload records are seven fields wide, and the count is clamped exactly as in
            // parseEvents.
            int available = (parts.length - 1) / 7;
            if (maxCount < 0 || maxCount > available)
            {
                maxCount = available;
            }
            // Sized to exactly maxCount with no spare slots, replacing any previous upload list.
            this.uploadIds   = new int[maxCount];
            this.uploadNames = new String[maxCount];
            this.uploadDescs = new String[maxCount];
            this.uploadX     = new short[maxCount];
            this.uploadY     = new short[maxCount];
            int n = 0;
            for (int i = 1; i < parts.length && n < maxCount; i += 7)
            {
                if (i + 6 < parts.length)
                {
                    // format: id|name|desc|x|y, the last two fields are skipped
                    this.uploadIds[n]   = Integer.parseInt(parts[i]);
                    this.uploadNames[n] = parts[i + 1];
                    this.uploadDescs[n] = parts[i + 2];
                    this.uploadX[n]     = Short.parseShort(parts[i + 3]);
                    this.uploadY[n]     = Short.parseShort(parts[i + 4]);
                    ++n;
                }
            }
            this.uploadCount = n;
            System.out.println("n upload place " + n);
            this.map.needsRedraw = true;
        }
    }

    /** Parse search-result place markers from server response. */
    public final void parseSearchPlaces(String data)
    {
        System.out.println("search place " + data);
        // Search records are six fields wide: name|desc|x|y followed by the two extra coordinates.
        String[] parts = ResourceLoader.split(data, '|');
        if (parts != null && parts.length > 0)
        {
            int maxCount = Integer.parseInt(parts[0]);
            int available = (parts.length - 1) / 6;
            if (maxCount < 0 || maxCount > available)
            {
                maxCount = available;
            }
            this.searchNames = new String[maxCount];
            this.searchDescs = new String[maxCount];
            this.searchX     = new short[maxCount];
            this.searchY     = new short[maxCount];
            this.searchExtraX = new short[maxCount];
            this.searchExtraY = new short[maxCount];
            int n = 0;
            for (int i = 1; i < parts.length && n < maxCount; i += 6)
            {
                if (i + 5 < parts.length)
                {
                    this.searchNames[n]  = parts[i];
                    this.searchDescs[n]  = parts[i + 1];
                    this.searchX[n]      = Short.parseShort(parts[i + 2]);
                    this.searchY[n]      = Short.parseShort(parts[i + 3]);
                    this.searchExtraX[n] = Short.parseShort(parts[i + 4]);
                    this.searchExtraY[n] = Short.parseShort(parts[i + 5]);
                    ++n;
                }
            }
            this.searchCount = n;
            System.out.println("n search place " + n);
            this.map.needsRedraw = true;
        }
    }

    // ---- Event creation --------------------------------------------------

    /**
     * Create a dynamic event overlay at the given map coordinates.
     */
    public final boolean addEvent(short mapX, short mapY)
    {
        // A full event array is reported by returning false, and nothing changes.
        if (this.eventCount == this.eventTexts.length)
        {
            return false;
        }
        // A new event gets type 1 and the given coordinates; its text, from and to slots are not
        // written here.
        this.eventTypes[this.eventCount] = 1;
        this.eventX[this.eventCount] = mapX;
        this.eventY[this.eventCount] = mapY;
        ++this.eventCount;
        this.map.routeLayer.edgeCost = null;
        this.map.needsRedraw = true;
        return true;
    }

    // ---- Reset ------------------------------------------------------------

    /** Reset the place layer to empty state. */
    public final void reset()
    {
        // Clears the map places, counts and selection but keeps the saved, upload, search and
        // event arrays; uploadCount is set to -1, so every loop testing i < uploadCount runs zero
        // times.
        this.names  = null;
        this.types  = null;
        this.nodes = null;
        this.count  = 0;
        this.savedCount   = 0;
        this.uploadCount  = -1;
        this.eventCount   = 0;
        this.searchCount  = 0;
        this.selected     = -1;
    }
}
