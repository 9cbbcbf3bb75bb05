/*
 * Holds the road graph of a map as parallel segment arrays and uses it both to draw the roads in
 * view and to compute and describe a route. buildGrid sorts segments into square cells so that
 * drawView, through collectVisible, only tests segments near the view before drawing road casings,
 * the route, one-way arrows and street labels. setStart and setEnd snap the cursor to a segment
 * and, once both ends are set, start a thread whose run calls computeRoute, which builds adjacency
 * lists on first use, runs findRoute, trims the path ends and fills directions. segCount and
 * streetCount must be set before allocate, and the segment arrays filled before buildGrid and any
 * drawing.
 */
import javax.microedition.lcdui.Graphics;

//mot doi tuong dam nhan cong viec tim duong va ve duong tren ban do
public final class RouteFinder implements Runnable {
    /**
     * Target node of each directed edge; the edges leaving node n sit at indexes edgeStart[n] up
     * to edgeStart[n+1]-1, and both arrays are built on first use by buildAdjacency.
     */
    private short edgeTarget[]; //ma tran ke
    /**
     * Has nodeCount+1 entries so the last node also has an end bound.
     */
    private short edgeStart[]; //ma tran dang sach ke
    /**
     * Cost of each directed edge in the same order as edgeTarget; 32767 marks a blocked edge that
     * findRoute skips.
     */
    public short edgeCost[]; //chi phi tren moi canh
    /**
     * Per-segment cost filled by buildAdjacency; buildDirections sums it along the route and
     * divides by 60 for the minutes figure.
     */
    private short segCost[]; //chi phi tren moi doan, theo ma doan
    /**
     * Node ids at the two ends of each segment; the direction bits in segFlags are read relative
     * to this from/to order.
     */
    public short segFrom[], segTo[]; //mang nodeid ma line dau va cuoi di qua
    /**
     * Bits 0-1 are the road type, used as index into lineWidths and speeds; bits 2-3 are the
     * direction: 0 both ways, 1 from segFrom to segTo, 2 from segTo to segFrom.
     */
    public byte segFlags[]; //kieu cua mot doan, va hai bit tiep theo cho biet chieu cua duong
    /**
     * Holds, per segment, the visitEpoch of the last collectVisible pass that saw it, so a segment
     * listed in several cells is tested only once per pass.
     */
    private byte visitMark[]; //mang danh dau da duyet
    /**
     * Byte counter advanced on each collectVisible call so visitMark need not be cleared every
     * time.
     */
    private byte visitEpoch; //bien dieu khien danh dau truy cap
    public short segCount; //so doan duong
    /**
     * Segment ids grouped by grid cell; the cell at row r, column c lists the entries from
     * cellStart[r*cellCols+c] up to the next cellStart entry.
     */
    public short[] cellSegs; //mang cac doan nam o 1 prid
    /**
     * Has one more entry than there are cells, holding prefix sums so each cell's range ends where
     * the next one begins.
     */
    public short[] cellStart; //chi dia den mang segs tren. tren thuc te chi la mang 1 chieu
    /**
     * Cell edge length in map coordinates: node coordinates and toMapX results are divided by it.
     */
    private short cellSize = 256; //pixel
    /**
     * Grid size in cells, rounded up by buildGrid so partial cells at the right and bottom edges
     * count.
     */
    private int cellCols, cellRows;
    public String streetNames[];                //ten cac duong
    /**
     * Ascending index of each street's first segment, with a final entry one past the last;
     * segments of a street must be contiguous for streetOf and drawLabel.
     */
    public short streetSegStart[]; //mang chua doan dau cua tung duong
    public short streetCount; //so luong cac duong
    /**
     * Node ids of the found route listed from the end side back to the start side, followed by -1;
     * a route of just {-1} means a direct line between the two points.
     */
    public short route[];    //route la cac dinh, length = routeLength
    /**
     * Segment travelled on each leg: index routeLength is the start segment, 0 the end segment,
     * and the rest join route[i] and route[i-1].
     */
    public short routeSegs[]; //short[routeLength + 1]
    /**
     * Number of node ids in route before the -1; findRoute sets it to 0 before searching, so it
     * stays 0 when no path is found.
     */
    public int routeLength; //so dinh khac start node va end node
    public String directions;
    /**
     * Last snapped point on a segment and that segment's midpoint, all in map coordinates.
     */
    public short snapX, snapY, midX, midY;    //diem cham
    /**
     * Segment ids gathered by the latest collectVisible; only the first visibleCount entries are
     * valid.
     */
    private short visible[];
    private short visibleCount;
    /**
     * Drawn width per road type, set by updateLineWidths; 0 hides that type, and only types of
     * width 10 or more get street labels.
     */
    private int lineWidths[] = new int[4]; //do day cac duong
    /**
     * Snapped map coordinates of the start and end points and the segment each lies on; a segment
     * of -1 means unset.
     */
    public short startX, startY, startSeg;
    public short endX, endY, endSeg;
    /**
     * Indexed by road type; buildAdjacency divides by it, so faster types give cheaper edges.
     */
    private int speeds[] = {5, 15, 25, 30}; //van toc cua 4 loai dg
    private MapView map;
    /**
     * Segment picked by snapToSegment or findNearestSegment, or -1 when none.
     */
    public short selSeg; //segment duoc chon
    /**
     * Set by findRoute when a search begins and cleared when it reaches the end; clearing it from
     * elsewhere makes the search stop at its next step and return null.
     */
    public boolean searching;
    /**
     * Index of the frontier entry being expanded, exposed for progress display.
     */
    public int searchStep; //chi so duyet den, de hien thi
    /**
     * Distinct street ids to label in the current frame, gathered by drawView, at most 100.
     */
    private short labelNodes[] = new short[100];
    /**
     * Point buffer for one connected run of a street in drawLabel; labelIds keeps the node id of
     * each point to test whether the next segment continues the run.
     */
    private short labelX[] = new short[100];
    private short labelY[] = new short[100];
    private short labelIds[] = new short[100];

    public RouteFinder(MapView map) {
        this.map = map;
    }

    /**
     * Sizes the per-segment and per-street arrays from segCount and streetCount, so those counts
     * must be set first; any earlier contents are dropped.
     */
    public final void allocate() {
        segFrom = new short[segCount];
        segTo = new short[segCount];
        segFlags = new byte[segCount];
        visitMark = new byte[segCount];
        streetNames = new String[streetCount];
        streetSegStart = new short[streetCount + 1];
        visible = new short[segCount];
    }

    /**
     * Converts the screen rectangle to a clamped range of grid cells and collects, once each,
     * every segment listed there whose type has a nonzero width and whose screen bounding box
     * meets the rectangle.
     */
    private void collectVisible(int x, int y, int w, int h) { //lay visible lan 1
        int left = map.toMapX(x) / cellSize;
        if (left < 0) left = 0;
        if (left >= cellCols) left = cellCols - 1;
        int right = map.toMapX(x + w) / cellSize;
        if (right < 0) right = 0;
        if (right >= cellCols) right = cellCols - 1;
        int top = map.toMapY(y) / cellSize;
        if (top < 0) top = 0;
        if (top >= cellRows) top = cellRows - 1;
        int bottom = map.toMapY(y + h) / cellSize;
        if (bottom < 0) bottom = 0;
        if (bottom >= cellRows) bottom = cellRows - 1;
        visibleCount = 0;
        int i;
        // At 127 the epoch wraps to -127 and every mark is set to -128, a value no epoch takes, so
        // marks left from old passes cannot match the new epoch.
        if (visitEpoch == 127) {
            visitEpoch = -127;
            for (i = 0; i < segCount; i++) visitMark[i] = -128;
        } else visitEpoch++;
        // Any exception stops the scan and leaves visible holding the segments found so far.
        try {                    //quet theo y lon, x nho
            for (int y2 = top; y2 <= bottom; y2++)
                for (int x2 = left; x2 <= right; x2++) {
                    short minSeg = cellStart[y2 * cellCols + x2],                    //diem dau diem cuoi
                            maxSeg = cellStart[y2 * cellCols + x2 + 1];
                    for (i = minSeg; i < maxSeg; i++) {
                        if (visitMark[cellSegs[i]] != visitEpoch) {
                            visitMark[cellSegs[i]] = visitEpoch;
                            // Road types hidden at this zoom are skipped before the geometry test.
                            if (lineWidths[segFlags[cellSegs[i]] & 3] > 0 && segmentInBox(cellSegs[i], x, y, w, h))
                                visible[visibleCount++] = cellSegs[i];
                        }
                    }
                }
        } catch (Exception e) {
        }
    }

    /**
     * Tests only whether the segment's screen bounding box overlaps the rectangle, so a diagonal
     * segment whose box touches the view passes even if the line itself misses it.
     */
    private boolean segmentInBox(int seg, int x, int y, int w, int h) {
        int x1 = map.nodeScreenX(segFrom[seg]);
        int y1 = map.nodeScreenY(segFrom[seg]);
        int x2 = map.nodeScreenX(segTo[seg]);
        int y2 = map.nodeScreenY(segTo[seg]);
        if (Math.max(x1, x2) >= x && Math.max(y1, y2) >= y && Math.min(x1, x2) <= x + w && Math.min(y1, y2) <= y + h)
            return true;
        return false;
    }

    /**
     * Draws in layers: roads, then the route on top, then arrows for one-way segments, then street
     * names.
     */
    public final void drawView(int x, int y, int w, int h, int extra, Graphics g) {
        collectVisible(x, y, w, h);
        drawRoads(g);
        if (route != null) drawRoute(g);
        g.setColor(0xff0000);
        for (int i = 0; i < visibleCount; i++) {
            // Direction 1 points from segFrom to segTo; any other nonzero value points the other
            // way.
            int way = (segFlags[visible[i]] >> 2) & 3;
            if (way != 0) {
                short a, b;
                if (way == 1) {
                    a = segFrom[visible[i]];
                    b = segTo[visible[i]];
                } else {
                    a = segTo[visible[i]];
                    b = segFrom[visible[i]];
                }
                drawArrow(map.nodeScreenX(a), map.nodeScreenY(a), map.nodeScreenX(b), map.nodeScreenY(b), g);
            }
        }
        int labelCount = 0;
        //np: luong cac segment labels
        for (int i = 0; i < visibleCount; i++) {
            // Only segments drawn at width 10 or more contribute a street label.
            if (lineWidths[segFlags[visible[i]] & 3] < 10) continue;
            short j = streetOf(visible[i]);
            // insertSorted returns the new count; labelNodes holds 100 entries, so the loop stops
            // once that many are gathered.
            if (labelCount < 100) labelCount = Geometry.insertSorted(j, labelNodes, labelCount);
            else {
                System.out.println("out of array draw name");
                break;
            }
        }
        for (int i = 0; i < labelCount; i++) drawLabel(labelNodes[i], g);
    }

    /**
     * Walks the street's contiguous segments, chaining them into polylines while each segment
     * starts at the previous end point, and hands each run to TextRenderer.drawText.
     */
    private void drawLabel(int street, Graphics g) {
        int count = 0;
        String name = streetNames[street];
        short segStart = streetSegStart[street], segEnd = streetSegStart[street + 1];
        for (int k = segStart; k < segEnd; k++) {
            short a = segFrom[k], b = segTo[k];
            // A segment that does not start where the last one ended closes the current run and
            // begins a new one at its own from node.
            if (count == 0 || labelIds[count - 1] != a) { //dieu kien tot nhat phai nhan diem cua truoc lap cuoi de no la dau
                if (count != 0) TextRenderer.drawText(name, labelX, labelY, count, g);
                labelX[0] = (short) map.nodeScreenX(a);
                labelY[0] = (short) map.nodeScreenY(a);
                labelIds[0] = a;
                count = 1;
            }
            labelX[count] = (short) map.nodeScreenX(b);
            labelY[count] = (short) map.nodeScreenY(b);
            labelIds[count++] = b;
            // Stops at 100 points, the buffer size.
            if (count == labelX.length) break;
        }
        TextRenderer.drawText(name, labelX, labelY, count, g);
    }

    /**
     * Draws arrowheads every 32 pixels along the longer axis, each 12 pixels long toward (x2, y2),
     * the first 16 pixels from the start. For xt=100, yt=20: times=3 and yy=12*20/100=2, so arrows
     * start at x1+16, x1+48 and x1+80.
     */
    private static void drawArrow(int x1, int y1, int x2, int y2, Graphics g) {
        int xt = x2 - x1, yt = y2 - y1, size = 12, off = 32;    //xt la delta x, yt la delta y
        // Stepping along the longer axis keeps the divisor xt or yt nonzero and the arrow spacing
        // even.
        if (Math.abs(xt) > Math.abs(yt)) { //delta x lon hon delta y
            if (x2 < x1) {
                size = -12;
                off = -32;
            }
            int yy = size * yt / xt;
            int times = xt / off;
            int x = x1 + (off >> 1);
            int y = y1 + (off >> 1) * yt / xt;
            for (int k = 0; k < times; k++) {
                g.drawLine(x, y, x + size, y + yy);
                // The two side strokes, one pixel either side of the half point, thicken the tip
                // into a head.
                g.drawLine(x + (size >> 1), y + (yy >> 1) - 1, x + size, y + yy);
                g.drawLine(x + (size >> 1), y + (yy >> 1) + 1, x + size, y + yy);
                x += off;
                // y is recomputed from x1 each step rather than accumulated, so rounding does not
                // build up along the line.
                y = y1 + (x - x1) * yt / xt;
            }
        } else {
            if (yt == 0) return; //hai dau cung mot diem anh
            if (y2 < y1) {
                size = -12;
                off = -32;
            }
            int xx = size * xt / yt;
            int times = yt / off;
            int y = y1 + (off >> 1);
            int x = x1 + (off >> 1) * xt / yt;
            for (int k = 0; k < times; k++) {
                g.drawLine(x, y, x + xx, y + size);
                g.drawLine(x + (xx >> 1) + 1, y + (size >> 1), x + xx, y + size);
                g.drawLine(x + (xx >> 1) - 1, y + (size >> 1), x + xx, y + size);
                y += off;
                x = x1 + (y - y1) * xt / yt;
            }
        }
    }

    /**
     * Draws a double square around the snapped point.
     */
    public final void drawCursor(Graphics g) {
        int x = map.toScreenX(snapX), y = map.toScreenY(snapY);
        g.drawRect(x - 5, y - 5, 10, 10);
        g.drawRect(x - 4, y - 4, 8, 8);
    }

    /**
     * Draws every visible segment in gray at full width, then again in white two pixels narrower,
     * giving each road a gray edge; all gray strokes come first so white interiors cover the edges
     * where roads meet.
     */
    private void drawRoads(Graphics g) {
        g.setColor(0xafafaf);
        for (int i = 0; i < visibleCount; i++) {
            short seg = visible[i];
            int width = lineWidths[segFlags[seg] & 3];
            if (width > 0) {
                short a = segFrom[seg], b = segTo[seg];
                TextRenderer.drawThickLine(map.nodeScreenX(a), map.nodeScreenY(a), map.nodeScreenX(b),
                        map.nodeScreenY(b), width, g);
            }
        }
        g.setColor(0xffffff);
        for (int i = 0; i < visibleCount; i++) {
            short seg = visible[i];
            int width = lineWidths[segFlags[seg] & 3] - 2;
            if (width > 0) {
                short a = segFrom[seg], b = segTo[seg];
                TextRenderer.drawThickLine(map.nodeScreenX(a), map.nodeScreenY(a), map.nodeScreenX(b),
                        map.nodeScreenY(b), width, g);
            }
        }
    }

    /**
     * Draws the route end-first: end point to route[0], then consecutive nodes up to the -1
     * terminator, then the last node to the start point; with routeLength 0 it is one line from
     * start to end.
     */
    private void drawRoute(Graphics g) {
        if (route == null) return;
        g.setColor(0xcc00ff);
        int x1, y1, x2, y2, i;
        if (routeLength != 0) {
            TextRenderer.drawThickLine(map.nodeScreenX(route[0]), map.nodeScreenY(route[0]), map.toScreenX(endX), map.toScreenY(endY), 2, g);
            for (i = 1; i < routeLength && route[i] > -1; i++) {
                TextRenderer.drawThickLine(map.nodeScreenX(route[i]), map.nodeScreenY(route[i]), map.nodeScreenX(route[i - 1]), map.nodeScreenY(route[i - 1]), 2, g);
            }
            x1 = map.toScreenX(startX);
            y1 = map.toScreenY(startY);
            x2 = map.nodeScreenX(route[i - 1]);
            y2 = map.nodeScreenY(route[i - 1]);
        } else {
            x1 = map.toScreenX(startX);
            y1 = map.toScreenY(startY);
            x2 = map.toScreenX(endX);
            y2 = map.toScreenY(endY);
        }
        TextRenderer.drawThickLine(x1, y1, x2, y2, 2, g);
    }

    /**
     * Frame 0 of the place icon marks the start and frame 1 the end, drawn offset by (-3, -19)
     * from the point.
     */
    public final void drawStartMarker(Graphics g) {
        int x = map.toScreenX(startX), y = map.toScreenY(startY);
        map.placeLayer.placeIcon.drawFrame(0, x - 3, y - 19, 0, g);
    }

    public final void drawEndMarker(Graphics g) {
        int x = map.toScreenX(endX), y = map.toScreenY(endY);
        map.placeLayer.placeIcon.drawFrame(1, x - 3, y - 19, 0, g);
    }

    /**
     * Checks every segment, not only visible ones, against the cursor position in map coordinates
     * and keeps the one with the smallest value from Geometry.intersectSegment, recording the hit
     * point, the midpoint, selSeg and the street name shown on the canvas.
     */
    private void findNearestSegment() {
        int dist, best = Integer.MAX_VALUE;
        int x = map.toMapX(map.scrollX + map.canvas.cursor.x);
        int y = map.toMapY(map.scrollY + map.canvas.cursor.y);
        for (short i = 0; i < segCount; i++) {
            short a = segFrom[i], b = segTo[i];
            short x1 = map.nodeXs[a], y1 = map.nodeYs[a];
            short x2 = map.nodeXs[b], y2 = map.nodeYs[b];
            // Strict < keeps the first segment on ties.
            if ((dist = Geometry.intersectSegment(x1, y1, x2, y2, x, y)) < best) {
                best = dist;
                snapX = (short) Geometry.hitX;
                snapY = (short) Geometry.hitY;
                midX = (short) ((x1 + x2) / 2);
                midY = (short) ((y1 + y2) / 2);
                short id = streetOf(i);
                String name = streetNames[id];
                map.canvas.setMessage(name);
                selSeg = i;
            }
        }
    }

    /**
     * Uses the current selection, or the nearest segment when none is selected; once both start
     * and end segments are set, a new search thread starts.
     */
    public final void setStart() {
        if (selSeg == -1) findNearestSegment();
        if (selSeg != -1) {
            startSeg = selSeg;
            startX = snapX;
            startY = snapY;
            map.needsRedraw = true;
        }
        if (startSeg != -1 && endSeg != -1) startSearch();
    }

    /**
     * Same steps as setStart, applied to the end point.
     */
    public final void setEnd() {
        if (selSeg == -1) findNearestSegment();
        if (selSeg != -1) {
            endSeg = selSeg;
            endX = snapX;
            endY = snapY;
            map.needsRedraw = true;
        }
        if (startSeg != -1 && endSeg != -1) startSearch();
    }

    /**
     * Binary search over streetSegStart for the street holding segment id: an exact start match
     * returns that street, otherwise the last street starting below id. With starts {0, 4, 9, 12}
     * and id 6, c=1 gives a=2, c=2 gives b=2, and the result is 1.
     */
    public final short streetOf(short id) {
        int a = 0, b = streetCount, c;
        while (a <= b - 1) {
            c = (a + b - 1) / 2;
            if (streetSegStart[c] == id) return (short) c;
            else if (streetSegStart[c] < id) a = c + 1;
            else {
                b = c;
                continue;
            }
        }
        return (short) (b - 1);
    }

    /**
     * Linear scan for a segment joining the two nodes in either orientation; returns the first
     * match or -1.
     */
    private short findSegment(short a, short b) { //line qua node a khu node b
        for (short i = 0; i < segCount; i++) {
            if ((segFrom[i] == a && segTo[i] == b) || (segFrom[i] == b && segTo[i] == a)) return i;
        }
        return -1;
    }

    /**
     * Looks only at visible segments and takes the first whose intersectSegment value is within
     * the squared radius 160 >> zoomLevel (zoom 3 gives 20, so maxDist 400), not the closest; on
     * no match selSeg becomes -1.
     */
    public final boolean snapToSegment(int si, int sj) {
        int maxRadius = 160 >> map.zoomLevel;
        int maxDist = maxRadius * maxRadius;
        int dist;
        int x = map.toMapX(si);
        int y = map.toMapY(sj);
        for (int i = 0; i < visibleCount; i++) {
            short seg = visible[i];
            short a = segFrom[seg], b = segTo[seg];
            short x1 = map.nodeXs[a], y1 = map.nodeYs[a];
            short x2 = map.nodeXs[b], y2 = map.nodeYs[b];
            if ((dist = Geometry.intersectSegment(x1, y1, x2, y2, x, y)) <= maxDist) {
                snapX = (short) Geometry.hitX;
                snapY = (short) Geometry.hitY;
                midX = (short) ((x1 + x2) / 2);
                midY = (short) ((y1 + y2) / 2);
                short id = streetOf(seg);
                String name = streetNames[id];
                map.canvas.setMessage(name);
                selSeg = seg;
                return true;
            }
        }
        selSeg = -1;
        return false;
    }

    /**
     * Returns the first matching street, centering the map on the midpoint of that street's first
     * segment; returns -1 when none matches.
     */
    public final short findStreet(String name) {
        for (int i = 0; i < streetCount; i++) {
            if (streetNames[i] != name) continue;
            short a = segFrom[streetSegStart[i]], b = segTo[streetSegStart[i]];
            int x = (map.nodeXs[a] + map.nodeXs[b]) / 2, y = (map.nodeYs[a] + map.nodeYs[b]) / 2;
            map.centerOn(x, y);
            map.canvas.setMessage(name);
            return (short) i;
        }
        return -1;
    }

    /**
     * Sets the four type widths for zoom levels 1 to 6; other levels keep the previous widths. At
     * level 4 only type 3 reaches width 10 and gets labels.
     */
    public final void updateLineWidths() {
        switch (map.zoomLevel) {
            case 1:
                lineWidths[0] = 0;
                lineWidths[1] = 0;
                lineWidths[2] = 0;
                lineWidths[3] = 1;
                break;
            case 2:
                lineWidths[0] = 0;
                lineWidths[1] = 0;
                lineWidths[2] = 1;
                lineWidths[3] = 3;
                break;
            case 3:
                lineWidths[0] = 0;
                lineWidths[1] = 3;
                lineWidths[2] = 4;
                lineWidths[3] = 6;
                break;
            case 4:
                lineWidths[0] = 1;
                lineWidths[1] = 3;
                lineWidths[2] = 6;
                lineWidths[3] = 10;
                break;
            case 5:
                lineWidths[0] = 3;
                lineWidths[1] = 6;
                lineWidths[2] = 10;
                lineWidths[3] = 12;
                break;
            case 6:
                lineWidths[0] = 8;
                lineWidths[1] = 10;
                lineWidths[2] = 12;
                lineWidths[3] = 14;
                break;
        }
    }

    public final void run() {
        computeRoute();
    }

    /**
     * Each call starts a separate thread, and route, routeLength and directions are written on it
     * while drawing may read them.
     */
    private void startSearch() {
        Thread search = new Thread(this);
        search.start();
    }

    /**
     * Picks an entry node a on the start segment and an exit node b on the end segment from their
     * direction bits, searches between them, trims a node at either end when the path runs back
     * along the start or end segment, and builds directions.
     */
    private boolean computeRoute() {
        //tim route cho 4 truong hop dien hinh
        short a, b, _s = -1, _e = -1;
        route = null;
        short way1 = (short) ((segFlags[startSeg] >> 2) & 3), way2 = (short) ((segFlags[endSeg] >> 2) & 3); //way 1 tu diem dau, way 2 tu diem cuoi
        // On one segment a direct line is enough when it is two-way or its direction runs from
        // start to end; d1 and d2 are the start's and end's distances to segFrom. With way1 1 and
        // start nearer segFrom, d1 <= d2 and no search runs.
        if (startSeg == endSeg) {
            //tim khoang cach tu snap diem den diem dau
            //tu end diem den diem dau
            int d1 = Geometry.distance(startX, startY, map.nodeXs[segFrom[startSeg]], map.nodeYs[segFrom[startSeg]]);
            int d2 = Geometry.distance(endX, endY, map.nodeXs[segFrom[startSeg]], map.nodeYs[segFrom[startSeg]]);
            if (way1 == 0 || (way1 == 1 && d1 <= d2) || (way1 == 2 && d1 >= d2)) { //nguoc chieu voi no hoac di nguoc chieu
                route = new short[1];
                route[0] = -1;
                routeLength = 0;
                buildDirections();
                map.needsRedraw = true;
                return true;
            }
        }
        // On a two-way start segment the node with the smaller sum of distances to start and end
        // becomes a, and the other is kept in _s for trimming; a one-way start segment leaves only
        // the node its direction leads to.
        if (way1 == 0) {
            int d1 = Geometry.distance(startX, startY, map.nodeXs[segFrom[startSeg]], map.nodeYs[segFrom[startSeg]]) +
                    Geometry.distance(endX, endY, map.nodeXs[segFrom[startSeg]], map.nodeYs[segFrom[startSeg]]);//bu di
            int d2 = Geometry.distance(startX, startY, map.nodeXs[segTo[startSeg]], map.nodeYs[segTo[startSeg]]) +
                    Geometry.distance(endX, endY, map.nodeXs[segTo[startSeg]], map.nodeYs[segTo[startSeg]]);
            a = (d1 < d2) ? segFrom[startSeg] : segTo[startSeg]; //xac dinh di vao hay di ra
            _s = (d1 < d2) ? segTo[startSeg] : segFrom[startSeg]; //xac dinh khong di qua diem nay
        } else {
            a = (way1 == 1) ? segTo[startSeg] : segFrom[startSeg]; //xac dinh diem den
        }

        // Same choice for the end segment, except that a one-way segment is entered at the node
        // its direction leaves from.
        if (way2 == 0) { //tuong tu
            int d1 = Geometry.distance(startX, startY, map.nodeXs[segFrom[endSeg]], map.nodeYs[segFrom[endSeg]]) +
                    Geometry.distance(endX, endY, map.nodeXs[segFrom[endSeg]], map.nodeYs[segFrom[endSeg]]);
            int d2 = Geometry.distance(startX, startY, map.nodeXs[segTo[endSeg]], map.nodeYs[segTo[endSeg]]) +
                    Geometry.distance(endX, endY, map.nodeXs[segTo[endSeg]], map.nodeYs[segTo[endSeg]]);
            b = (d1 < d2) ? segFrom[endSeg] : segTo[endSeg];
            _e = (d1 < d2) ? segTo[endSeg] : segFrom[endSeg];
        } else {
            b = (way2 == 1) ? segFrom[endSeg] : segTo[endSeg];
        }
        System.out.println("bat dau search " + a + " " + b);
        route = findRoute(a, b);
        // route[routeLength-1] is a; if the next node is _s the path runs back along the start
        // segment, so a is dropped. route[0] is b; if route[1] is _e, b is dropped by shifting
        // left, which also moves the -1. A null route leaves routeLength 0, so it skips this.
        if (routeLength > 1) {
            if (route[routeLength - 2] == _s) { //tim va loai di qua no
                route[routeLength - 1] = -1;
                routeLength--;
            }
            if (route[1] == _e) { //di ra khoi no
                System.arraycopy(route, 1, route, 0, routeLength); //copy tu 1 de ra 0
                routeLength--;
            }
        }
        if (route != null) buildDirections();
        map.needsRedraw = true;
        map.canvas.toolbar.setExtraVisible(true);
        if (route == null) return false;
        return true;
    }

    /**
     * Direction of leg a: leg routeLength runs from the start point to the first route node, leg 0
     * from route[0] to the end point, and other legs from route[a] to route[a-1]; the route is
     * stored end-first, so lower indexes come later.
     */
    private int routeLegDirection(int a) {
        if (a == routeLength) //di thang tu diem canh duong den diem snap
            return Geometry.direction8(startX, startY, map.nodeXs[route[routeLength - 1]], map.nodeYs[route[routeLength - 1]]);
        else if (a == 0) //di tu node canh diem cuoi 1doan
            return Geometry.direction8(map.nodeXs[route[a]], map.nodeYs[route[a]], endX, endY);
        return Geometry.direction8(map.nodeXs[route[a]], map.nodeYs[route[a]], map.nodeXs[route[a - 1]], map.nodeYs[route[a - 1]]);
    }

    /**
     * Length of leg a, with the same leg numbering as routeLegDirection.
     */
    private int routeLegDistance(int a) {
        if (a == routeLength) {
            return Geometry.distance(startX, startY, map.nodeXs[route[routeLength - 1]], map.nodeYs[route[routeLength - 1]]);
        } else if (a == 0) {
            return Geometry.distance(endX, endY, map.nodeXs[route[a]], map.nodeYs[route[a]]);
        }
        return Geometry.distance(map.nodeXs[route[a]], map.nodeYs[route[a]], map.nodeXs[route[a - 1]], map.nodeYs[route[a - 1]]);
    }

    /**
     * Walks legs from the start (index routeLength) to the end (index 0), summing length per
     * street and emitting the street name and distance plus a turn word whenever the street
     * changes; a header with total kilometres and minutes is then put in front.
     */
    private void buildDirections() {
        short seg = 0, d1;
        int totalDist = 0, streetDist;
        routeSegs = new short[routeLength + 1];
        System.out.println("to here");
        for (int i = routeLength; i >= 0; i--) {
            routeSegs[i] = i == routeLength ? startSeg : i == 0 ? endSeg : findSegment(route[i], route[i - 1]);
        }
        System.out.println("to here");
        d1 = streetOf(routeSegs[routeLength]);
        directions = Levels.straight + " ";
        if (routeLength == 0) { //khong co diem canh duong o giua
            streetDist = Geometry.distance(startX, startY, endX, endY);
            // Distances print as streetDist*100/gridUnit with a 0 appended: gridUnit 1000 and
            // streetDist 2345 give 2340 m. This case returns without the total header.
            directions = directions + streetNames[d1] + " " + streetDist * 100 / map.gridUnit + "0 m";
            return;
        }
        streetDist = routeLegDistance(routeLength);
        for (int i = routeLength - 1; i >= 0; i--) {
            seg = streetOf(routeSegs[i]);
            if (seg != d1) { //seg la ma tren, d1 tu seg chuan bi di vao
                directions = directions + streetNames[d1] + " " + (streetDist * 100) / map.gridUnit + "0" +
                        " m, ";
                totalDist = totalDist + streetDist;
                streetDist = 0;
                // The difference between direction codes sets the turn; both signs appear because
                // it wraps, so -7 and 1 give the same right turn. A difference of 4 or -4 appends
                // no turn word.
                switch (routeLegDirection(i + 1) - routeLegDirection(i)) { //xac dinh huong re tu doi huong giua hai doan
                    case -6:
                    case -7:
                    case -5:
                    case 1:
                    case 2:
                    case 3:
                        directions = directions + Levels.turnRight + " ";
                        break;
                    case 7:
                    case 6:
                    case 5:
                    case -3:
                    case -2:
                    case -1:
                        directions = directions + Levels.turnLeft + " ";
                        break;
                    case 0:
                        directions = directions + Levels.straight + " ";
                        break;
                }
                d1 = seg;
            }
            streetDist = streetDist + routeLegDistance(i);
        }
        directions = directions + streetNames[d1] + " " + streetDist * 100 / map.gridUnit + "0" + " m";
        totalDist = totalDist + streetDist;
        int totalWeight = 0;
        // One segCost per leg, including start and end segments; with routeLength above 0
        // findRoute has run, so buildAdjacency has filled segCost.
        for (int i = 0; i <= routeLength; i++) {
            totalWeight += segCost[routeSegs[i]];
        }
        // Kilometres with one decimal: totalDist 2345 and gridUnit 1000 give 2 and 345*10/1000 =
        // 3, so 2.3 Km; the summed weight divided by 60 gives the minutes figure.
        directions = Levels.totalDistance + " " + totalDist / map.gridUnit + "." +
                totalDist % map.gridUnit * 10 / map.gridUnit + " Km" + " (" + totalWeight / 60 + "\'): " + "\n" + directions;
    }

    /**
     * Counting sort of segments into grid cells: a first pass counts each cell's segments into
     * cellStart[cell+1], prefix sums turn counts into start offsets, and a second pass writes the
     * ids, using temp as each cell's fill cursor.
     */
    public final void buildGrid() {
        cellCols = (map.mapWidth) / cellSize + ((map.mapWidth) % cellSize > 0 ? 1 : 0);//x
        cellRows = (map.mapHeight) / cellSize + ((map.mapHeight) % cellSize > 0 ? 1 : 0);//y

        int k = cellRows * cellCols;
        short temp[] = new short[k + 1];
        cellStart = new short[k + 1];
        for (int j = 0; j <= k; j++) {
            cellStart[j] = temp[j] = 0;
        }

        for (int i = 0; i < segCount; i++) {
            rasterizeSegment(i, cellStart, true);
        }

        // Afterwards cellStart[k] is the total number of cell entries, which sizes cellSegs.
        for (int j = 1; j <= k; j++) {
            cellStart[j] = (short) (cellStart[j - 1] + cellStart[j]);
        }
        cellSegs = new short[cellStart[k]];
        for (int i = 0; i < segCount; i++) {
            rasterizeSegment(i, temp, false);
        }
    }

    /**
     * Marks each cell the segment crosses, stepping cell by cell along the axis with more cells
     * and computing the other axis cell at each boundary. For (100,100) to (700,300): column 1
     * gives (100+156*-200/-600)/256 = 0, column 2 gives 237/256 = 0, and the end check adds row 1
     * at column 2.
     */
    private void rasterizeSegment(int index, short cellStart[], boolean flag) {
        short a = segFrom[index], b = segTo[index];
        short x1 = map.nodeXs[a], y1 = map.nodeYs[a];
        short x2 = map.nodeXs[b], y2 = map.nodeYs[b];
        int col, row, prev, w, h;
        short p, q;
        // Compares cell spans rather than coordinate spans to choose the stepping axis.
        if (Geometry.abs(x1 / cellSize - x2 / cellSize) >= Geometry.abs(y1 / cellSize - y2 / cellSize)) {
            if (x1 > x2) {
                p = x1;
                q = y1;
                x1 = x2;
                y1 = y2;
                x2 = p;
                y2 = q;
            }
            //x1<=x2
            w = x1 - x2;
            h = y1 - y2;
            col = x1 / cellSize;
            row = y1 / cellSize;
            prev = row;
            markCell(row, col, index, cellStart, flag);
            while (++col <= x2 / cellSize) {
                row = (y1 + (col * cellSize - x1) * h / w) / cellSize;
                markCell(row, col, index, cellStart, flag);
                // When the row changes at a boundary, the crossing point also touches the previous
                // column's cell in the new row.
                if (prev != row)
                    markCell(row, col - 1, index, cellStart, flag);
                prev = row;
                // The line may reach a new row only past the last boundary, so the end cell is
                // added explicitly.
                if (col == x2 / cellSize && row != y2 / cellSize)
                    markCell(y2 / cellSize, col, index, cellStart, flag);
            }
        } else {
            if (y1 > y2) {
                p = x1;
                q = y1;
                x1 = x2;
                y1 = y2;
                x2 = p;
                y2 = q;
            }
            w = x1 - x2;
            h = y1 - y2;
            col = x1 / cellSize;
            row = y1 / cellSize;
            prev = col;

            markCell(row, col, index, cellStart, flag);
            while (++row <= y2 / cellSize) {
                col = (x1 + (row * cellSize - y1) * w / h) / cellSize;
                markCell(row, col, index, cellStart, flag);
                if (prev != col)
                    markCell(row - 1, col, index, cellStart, flag);
                prev = col;
                if (row == y2 / cellSize && col != x2 / cellSize)
                    markCell(row, x2 / cellSize, index, cellStart, flag);
            }
        }
    }

    /**
     * Ignores cells outside the grid. In the counting pass the array is the field cellStart and
     * the count goes one slot ahead; in the fill pass it is the cursor array, and the id lands at
     * the cell's offset plus its cursor.
     */
    private void markCell(int row, int col, int index, short cellStart[], boolean flag) {
        int k = row * cellCols + col;
        if (row >= 0 && row < cellRows && col >= 0 && col < cellCols)
            if (flag) {
                cellStart[k + 1] = (short) (cellStart[k + 1] + 1);
            } else cellSegs[this.cellStart[k] + cellStart[k]++] = (short) index;
    }

    /**
     * Uniform-cost search: frontier holds expanded nodes at 0..i and waiting nodes beyond i in
     * ascending cost, with prev and cost parallel. A cheaper waiting neighbour is moved to its
     * sorted place, a new one inserted in order, expanded ones left alone. Returns null if the
     * queue empties or searching is cleared.
     */
    private short[] findRoute(short startNodeId, short endNodeId) {
        short prev[] = new short[map.nodeCount], frontier[] = new short[map.nodeCount], cost[] = new short[map.nodeCount];
        int npath, nstep = 1;
        if (edgeTarget == null || edgeCost == null) buildAdjacency(); //ma tran ke
        frontier[0] = startNodeId;
        routeLength = 0;
        searching = true; //flag bao cho giam sat
        short dept;
        for (int i = 0; i < nstep; i++) {
            searchStep = i;
            if (!searching) return null;
            int step;
            short cur = frontier[i];
            // Two scans down from i read the path back, one to count and one to fill, since each
            // predecessor was expanded at a lower index. A path start, n, end gives {end, n,
            // start, -1} and routeLength 3.
            if (cur == endNodeId) { //dieu kien thoat tot nhat
                dept = cur;
                step = 0;
                for (int j = i; j >= 0; j--)
                    if (frontier[j] == dept) {
                        step++;
                        dept = prev[j];
                    }
                short[] temp = new short[step + 1];
                dept = cur;
                step = 0;
                for (int j = i; j >= 0; j--)
                    if (frontier[j] == dept) {
                        temp[step++] = frontier[j];
                        dept = prev[j];
                    }
                temp[step] = -1;
                routeLength = step;
                npath = step; //hien thi so node
                System.out.println("npath=" + npath);
                searching = false;
                return temp;
            }
            for (int j = edgeStart[cur]; j < edgeStart[cur + 1]; j++) {
                // Blocked edges (cost 32767) are never followed.
                if (edgeCost[j] == 32767) continue;
                short next = edgeTarget[j];
                //khoan cach da di duoc den diem dang xet
                short newCost = (short) (cost[i] + edgeCost[j]);
                int tempstep = 0;
                while (tempstep < nstep) {
                    if (frontier[tempstep] == next) {
                        if (cost[tempstep] > newCost) {
                            // The shifting starts at the node's old slot, so its earlier entry is
                            // overwritten and each node appears once.
                            if (tempstep > i) { //neu nhu khoang cach den diem dang xet >
                                int move = tempstep - 1;
                                while (move > i && cost[move] > newCost) {//neu nhu khoang cach den move < khoang cach den di qua curnode cang xet khac khong
                                    prev[move + 1] = prev[move]; //dich vi tri move ve phia sau
                                    frontier[move + 1] = frontier[move];
                                    cost[move + 1] = cost[move];
                                    move--;
                                }
                                prev[move + 1] = cur;
                                frontier[move + 1] = next;
                                cost[move + 1] = newCost;
                            } else System.out.println("co van de can xem lai o day");
                        }
                        break;
                    }
                    tempstep++;
                }

                if (tempstep == nstep) { //chen node moi, giu thu tu cost tang dan
                    int move = nstep - 1;
                    while (move > i && cost[move] > newCost) { //vi tri de chen node moi tu vi tri cuoi cung ve vi tri i
                        prev[move + 1] = prev[move];
                        frontier[move + 1] = frontier[move];
                        cost[move + 1] = cost[move];
                        move--; //move toi vi tri bat dau
                    }
                    move = move + 1;
                    prev[move] = cur;
                    frontier[move] = next;
                    cost[move] = newCost;
                    nstep++;
                }

            }
        }
        return null;
    }

    /**
     * Builds compressed adjacency lists: counts outgoing edges per node into edgeStart[node+1]
     * from the direction bits, prefix sums them, then fills targets and costs, using temp as each
     * node's cursor.
     */
    private void buildAdjacency() { //tinh ma tran ke khi can tim kiem
        edgeStart = new short[map.nodeCount + 1];
        short temp[] = new short[map.nodeCount + 1];
        System.out.print("Tinh ma tra ke");

        for (int i = 0; i <= map.nodeCount; i++) {
            temp[i] = edgeStart[i] = 0;
        }

        for (int i = 0; i < segCount; i++) {
            int way;
            // Direction 0 adds an edge both ways, 1 only from segFrom, 2 only from segTo; 3 adds
            // none.
            if (((way = (segFlags[i] >> 2) & 3) == 0) || way == 1) { //xet ca 2 chieu
                edgeStart[segFrom[i] + 1]++; //vi tri dau o vi tri tiep
            }

            if (way == 0 || way == 2) {
                edgeStart[segTo[i] + 1]++; //tinh so canh moi nut
            }
        }

        for (int i = 1; i <= map.nodeCount; i++) //cong don de co vi tri bat dau cua moi nut
        {
            edgeStart[i] = (short) (edgeStart[i - 1] + edgeStart[i]);
        }

        edgeTarget = new short[edgeStart[map.nodeCount]];
        edgeCost = new short[edgeTarget.length]; //chi phi tren moi canh
        segCost = new short[segCount];
        for (int i = 0; i < segCount; i++) {
            short x1 = map.nodeXs[segFrom[i]], y1 = map.nodeYs[segFrom[i]];
            short x2 = map.nodeXs[segTo[i]], y2 = map.nodeYs[segTo[i]];
            int length = Geometry.distance(x1, y1, x2, y2);
            // Time cost length*3600/gridUnit/speed: a segment of length gridUnit on type 3 costs
            // 3600/30 = 120, which buildDirections shows as 2 after dividing by 60.
            int cost = length * 3600 / map.gridUnit / speeds[segFlags[i] & 3]; //toc do
            final int way = (segFlags[i] >> 2) & 3;
            // An event at either end node or exactly at the midpoint raises the cost: type 1 adds
            // 600, type 2 sets 32767 so findRoute skips the edge.
            for (int x = 0; x < map.placeLayer.eventCount; x++) {
                if ((x1 == map.placeLayer.eventX[x] && y1 == map.placeLayer.eventY[x]) || (
                        x2 == map.placeLayer.eventX[x] && y2 == map.placeLayer.eventY[x]) || (
                        (x1 + x2) / 2 == map.placeLayer.eventX[x] && (y1 + y2) / 2 == map.placeLayer.eventY[x])) {
                    if (map.placeLayer.eventTypes[x] == 1) cost = cost + 600;//ve lan hon
                    if (map.placeLayer.eventTypes[x] == 2) cost = 32767;
                }
            }
            segCost[i] = (short) cost;
            if (way == 0 || way == 1) {
                edgeCost[edgeStart[segFrom[i]] + temp[segFrom[i]]] = (short) cost;
                edgeTarget[edgeStart[segFrom[i]] + temp[segFrom[i]]++] = segTo[i];
            }
            if (way == 0 || way == 2) {
                edgeCost[edgeStart[segTo[i]] + temp[segTo[i]]] = (short) cost;
                edgeTarget[edgeStart[segTo[i]] + temp[segTo[i]]++] = segFrom[i];
            }
        }
    }

    /**
     * Drops the segment, street, adjacency and route data and sets the three selections to -1;
     * clearing edgeStart and edgeTarget makes the next search rebuild adjacency.
     */
    public final void reset() {
        segFrom = null;
        segTo = null;
        segFlags = null;
        edgeStart = null;
        edgeTarget = null;
        segCount = 0;
        streetNames = null;
        streetSegStart = null;
        streetCount = 0;
        route = null;
        directions = null;
        endSeg = -1;
        startSeg = -1;
        selSeg = -1;
    }
}
