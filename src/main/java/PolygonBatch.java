/*
 * Collects filled polygons, given as index lists into the projector's nodeXs and nodeYs, and
 * stores them as triangles in flat arrays. addPolygon records each polygon's bounding box, color
 * and start offset, then triangulate splits it by ear clipping into index triples in
 * triangleIndices. draw projects each box through the projector and skips boxes outside the clip.
 * For the rest it fills the polygon's triangles at the projector's screen positions for those
 * nodes. reset empties the batch between fills.
 */
import javax.microedition.lcdui.Graphics;

public final class PolygonBatch {

    private MapView projector;

    /**
     * Vertex indices, three per triangle, with room for 1000 triangles across all polygons.
     */
    public short[] triangleIndices = new short[3000];
    /**
     * Offset of each polygon's first index; entry i+1 ends polygon i, hence one slot more than the
     * 100 polygons that colors allows.
     */
    public short[] triangleStarts = new short[101];
    /**
     * Four shorts per polygon: minX, minY, maxX, maxY in node coordinates.
     */
    public short[] boundingBoxes = new short[400];
    public int[] colors = new int[100];
    public short indexCount = 0;
    public short polygonCount = 0;

    public PolygonBatch(MapView projector) {
        this.projector = projector;
    }

    public final void draw(Graphics graphics) {
        for (int i = 0; i < polygonCount; i++) {
            // The projected min and max corners are tested against the clip, so a polygon whose
            // box lies off-screen issues no triangle calls.
            if (isInClip(projector.toScreenX(boundingBoxes[i * 4]), projector.toScreenY(boundingBoxes[i * 4 + 1]), projector.toScreenX(boundingBoxes[i * 4 + 2]), projector.toScreenY(boundingBoxes[i * 4 + 3]), graphics)) {
                graphics.setColor(colors[i]);

                short start = triangleStarts[i];
                short end = triangleStarts[i + 1];
                // Steps from start to end by three, one triangle per step.
                for (int t = start; t < end; t += 3) {
                    graphics.fillTriangle(projector.nodeScreenX(triangleIndices[t]), projector.nodeScreenY(triangleIndices[t]), projector.nodeScreenX(triangleIndices[t + 1]), projector.nodeScreenY(triangleIndices[t + 1]), projector.nodeScreenX(triangleIndices[t + 2]), projector.nodeScreenY(triangleIndices[t + 2]));
                }
            }
        }
    }

    private static boolean isInClip(int x1, int y1, int x2, int y2, Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The rectangles overlap when neither lies wholly past the other; touching edges count as
        // overlap.
        if (x2 >= clipX && y2 >= clipY && x1 <= clipX + clipWidth && y1 <= clipY + clipHeight) {
            return true;
        }
        return false;
    }

    public final void addPolygon(short[] indices, int color) {
        //! ensure batch is not full
        if (polygonCount >= colors.length || indexCount + 3 * (indices.length - 2) > triangleIndices.length) {
            return;
        }
        // An n-vertex polygon yields n-2 triangles, so the check above reserves 3*(n-2) indices up
        // front. indices needs at least one entry for the box, and with fewer than three vertices
        // no triangles are stored.
        short minX, maxX, minY, maxY;
        minX = maxX = projector.nodeXs[indices[0]];
        minY = maxY = projector.nodeYs[indices[0]];
        for (int i = 1; i < indices.length; i++) {
            if (minX > projector.nodeXs[indices[i]]) {
                minX = projector.nodeXs[indices[i]];
            }
            if (maxX < projector.nodeXs[indices[i]]) {
                maxX = projector.nodeXs[indices[i]];
            }
            if (minY > projector.nodeYs[indices[i]]) {
                minY = projector.nodeYs[indices[i]];
            }
            if (maxY < projector.nodeYs[indices[i]]) {
                maxY = projector.nodeYs[indices[i]];
            }
        }
        boundingBoxes[polygonCount * 4] = minX;
        boundingBoxes[polygonCount * 4 + 1] = minY;
        boundingBoxes[polygonCount * 4 + 2] = maxX;
        boundingBoxes[polygonCount * 4 + 3] = maxY;

        colors[polygonCount] = color;
        // The start offset is written before triangulating and the end offset after; the end
        // offset also serves as the next polygon's start.
        triangleStarts[polygonCount++] = indexCount;
        triangulate(indices);
        triangleStarts[polygonCount] = indexCount;
    }

    private void triangulate(short[] indices) {
        if (indices.length > 2) {
            // Takes the leftmost vertex p and its neighbours n and pr; e.g. with 5 vertices and p
            // = 0, n = 1 and pr = 4.
            int p = findMinVertexIndex(indices);
            int n = (p + 1) % indices.length;
            int pr = ((p > 0) ? p : indices.length) - 1;
            int p2 = -1;
            boolean intersecting = false;

            // A bare triangle needs no check; otherwise any other vertex inside triangle p, n, pr
            // blocks clipping p.
            if (indices.length > 3) {
                for (int i = 0; i < indices.length; i++) {
                    if (i != p && i != n && i != pr && containsPoint(projector.nodeXs[indices[i]], projector.nodeYs[indices[i]], projector.nodeXs[indices[p]], projector.nodeYs[indices[p]], projector.nodeXs[indices[n]], projector.nodeYs[indices[n]], projector.nodeXs[indices[pr]], projector.nodeYs[indices[pr]])) {
                        // Among blocking vertices the leftmost becomes p2, and the first one found
                        // wins on ties.
                        if (!intersecting || projector.nodeXs[indices[i]] < projector.nodeXs[indices[p2]]) {
                            p2 = i;
                            intersecting = true;
                        }
                    }
                }
            }
            if (intersecting) {
                // Cutting along the diagonal p–p2 gives two smaller polygons that share both
                // endpoints.
                short[][] split = splitPolygon(indices, p, p2);
                triangulate(split[0]);
                triangulate(split[1]);
            } else {
                // With no vertex inside, the ear p, n, pr is emitted and work continues on the
                // polygon without p; recursion ends below three vertices.
                triangleIndices[indexCount++] = indices[p];
                triangleIndices[indexCount++] = indices[n];
                triangleIndices[indexCount++] = indices[pr];
                triangulate(removeVertex(indices, p));
            }
        }
    }

    private boolean containsPoint(int x, int y, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Bounding-box rejection comes first; then the point must lie on the same side of each
        // edge as the opposite vertex. Zero cross products pass, so a point on an edge counts as
        // inside.
        if ((x < min3(x1, x2, x3) || x > max3(x1, x2, x3)) || (y < min3(y1, y2, y3) || y > max3(y1, y2, y3))) {
            return false;
        } else {
            boolean side_abp = sameSide(x, y, x1, y1, x2, y2, x3, y3);
            boolean side_bcp = sameSide(x, y, x2, y2, x1, y1, x3, y3);
            boolean side_cap = sameSide(x, y, x3, y3, x1, y1, x2, y2);
            if (side_abp && side_bcp && side_cap) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static short[][] splitPolygon(short[] indices, int p, int p2) {
        int l1, l2, i;
        // l1 counts p through p2 going forward and l2 counts p2 back round to p. Both include the
        // shared ends, so l1 + l2 = n + 2. E.g. n = 6, p = 4, p2 = 1: l1 = 4 (4,5,0,1) and l2 = 4
        // (1,2,3,4).
        l1 = ((p2 < p) ? (indices.length - p + p2) : (p2 - p)) + 1;
        l2 = indices.length - l1 + 2;
        short[] out1 = new short[l1];
        short[] out2 = new short[l2];
        for (i = 0; i < l1; i++) {
            out1[i] = indices[(p + i) % indices.length];
        }
        for (i = 0; i < l2; i++) {
            out2[i] = indices[(p2 + i) % indices.length];
        }
        short[][] out12 = new short[2][];
        out12[0] = out1;
        out12[1] = out2;
        return out12;
    }

    private static short[] removeVertex(short[] indices, int pr) {
        // Copies every position except pr, keeping order.
        short[] result = new short[indices.length - 1];
        int j = 0;
        for (int i = 0; i < indices.length; i++) {
            if (i != pr) {
                result[j++] = indices[i];
            }
        }
        return result;
    }

    private int findMinVertexIndex(short[] indices) {
        int index = 0;
        short x = projector.nodeXs[indices[0]];
        for (int i = 1; i < indices.length; i++) {
            // Strict less-than keeps the first of several equally leftmost vertices.
            if (projector.nodeXs[indices[i]] < x) {
                index = i;
                x = projector.nodeXs[indices[i]];
            }
        }
        return index;
    }

    private static boolean sameSide(int p1X, int p1Y, int p2X, int p2Y, int lp1X, int lp1Y, int lp2X, int lp2Y) {
        // Cross product of the first point against the line through lp1 and lp2. The second
        // point's product must share its sign, or one of them must be zero.
        long crossP1 = (p1X - lp1X) * (lp2Y - lp1Y) - (lp2X - lp1X) * (p1Y - lp1Y);
        return (crossP1 * ((p2X - lp1X) * (lp2Y - lp1Y) - (lp2X - lp1X) * (p2Y - lp1Y)) >= 0);
    }

    private static int min3(int a, int b, int c) {
        return Math.min(Math.min(a, b), c);
    }

    private static int max3(int a, int b, int c) {
        return Math.max(Math.max(a, b), c);
    }

    public final void reset() {
        // Only the counters are cleared; later addPolygon calls overwrite the old array contents,
        // and nothing past the counts is read.
        indexCount = 0;
        polygonCount = 0;
    }
}
