/*
 * Loads a binary map file into node coordinate arrays and the road, place and area layers, then
 * renders it by drawing into an off-screen Image and blitting that Image at the current scroll
 * offset. loadMap must run first, because drawing, zooming and animation all read the node arrays
 * and layer tables it fills and the sizes it computes. Map units become screen pixels by shifting
 * with zoomLevel, so every scroll, buffer-origin and cursor value lives in pixel space at the
 * current zoom. Key, pointer and pan input change scrollX/scrollY, the zoom level or the route
 * endpoints and set needsRedraw. refreshBuffer rebuilds the Image only when the scroll position
 * has moved away from the buffer origin or a redraw was requested. A route can also be animated
 * leg by leg, moving the view two pixels per paint along each segment.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    
    
    // global map header
    public short mapWidth, mapHeight; // map max x,y
    public int mapPixelWidth,mapPixelHeight;
    public short nodeCount; // number of nodes
    /**
     * Indexed by node number; segment endpoints, route entries, place nodes and centerOnNode all
     * refer to nodes by their index into these arrays.
     */
    public short nodeXs[], nodeYs[]; // coordinates of nodes
    public RouteFinder routeLayer;
    public PlaceLayer placeLayer;
    private PolygonBatch areaLayer;
    
    
    // map view
    public int scrollX; // position of the visible area
    public int scrollY;
    public int viewWidth;
    public int viewHeight;
    public int zoomLevel; // map zoom level
    /**
     * In the same zoomed pixel space as scrollX/scrollY; refreshBuffer keeps it equal to the
     * scroll position minus bufferPadding after each rebuild.
     */
    public int bufferOriginX; // position of the buffered map image
    public int bufferOriginY;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Compared with zoomLevel in stepAnimation so that a zoom change during an animation forces
     * the buffer to be rebuilt.
     */
    private int bufferZoom; // zoom level of the buffered map image
    public Image buffer; // buffered map image 
    /**
     * With zero padding the buffer is exactly the view size, so any scroll movement makes
     * refreshBuffer redraw.
     */
    private int bufferPadding=0;
    public GameScreen canvas; // owner canvas
    public boolean mapLoaded=false;
    /**
     * Spacing in screen pixels of the background grid drawn by drawGrid; it does not change with
     * zoom.
     */
    public int tileSize=64;
    public int gridUnit;
    public String mapFileName;
    public boolean needsRefresh;
    private int progressX; // progress bar coordinates
    private int progressY;
    private MarkerLayer markerLayer;
    /**
     * Index into routeLayer.route of the leg being animated, counting down; -1 means no animation,
     * and paintMap sets it to -1 whenever no route exists.
     */
    public int animIndex;
    /**
     * Screen-pixel endpoints and current position of the animated leg; they are computed at the
     * zoom in effect when the leg starts.
     */
    private int animStartX, animStartY;
    private int animEndX, animEndY;
    private int animPosX, animPosY;
    public boolean needsRedraw; 
    public boolean nightMode;    
    // initialization
    public MapView(GameScreen canvas,int height) {
	this.nightMode=false;
        this.viewWidth=canvas.width;
        this.viewHeight=height;
        routeLayer = new RouteFinder(this);
	placeLayer = new PlaceLayer(this);  
        areaLayer=new PolygonBatch(this);
        this.canvas=canvas;
        // The buffer is sized once from the view size; later zooming and scrolling reuse the same
        // Image.
        bufferWidth=this.viewWidth+2*bufferPadding;
        bufferHeight=this.viewHeight+2*bufferPadding; 
        buffer = Image.createImage(bufferWidth,bufferHeight);
	markerLayer=new MarkerLayer(this.viewWidth,this.viewHeight);
    }
    /**
     * Shows a splash screen with a progress bar, then reads the whole file in a fixed order: magic
     * value, header, node coordinates, segments, streets, polygons and places, with each section
     * after the header ending in a marker check. If a check fails, the method releases the reader
     * and returns early, leaving mapLoaded as it was. A null or empty mapFileName returns before
     * anything is drawn.
     */
    public final void loadMap(boolean externalFile,Graphics g) {
        String type="";
        ByteReader dis =null;
        if(this.mapFileName==null)return;
        if(this.mapFileName.compareTo("")==0)return;
        Image logo = ResourceLoader.loadImage("/logo.png");
        int logoWidth=logo.getWidth();
        int logoHeight=logo.getHeight();
        g.setClip(0,0,canvas.width,canvas.height);
        g.setColor(11119017);
        g.fillRect(0,0,viewWidth,viewHeight);
        g.drawImage(logo, (viewWidth-logoWidth)/2, (viewHeight-logoHeight)/2,0);
        // Centers the 64-pixel-wide bar; for a 240-pixel view it starts at x = 88, just below the
        // logo.
        progressX=(viewWidth-64)/2;
        progressY=(viewHeight-logoHeight)/2+logoHeight+4;
        canvas.toolbar.dirty=true;
        canvas.toolbar.paint(g);
        canvas.flushGraphics();
        
        System.out.println("Loading file "+this.mapFileName + " " + externalFile);
        try
        {
            // The file is tried as compressed data first; if decompressing or opening throws, the
            // catch block reopens it and reads the bytes unchanged.
            if(!externalFile) dis=new ByteReader(MapDecompressor.decompress(ResourceLoader.openResource("/"+this.mapFileName)));
            else dis=new ByteReader(MapDecompressor.decompress(ResourceLoader.openFile(this.mapFileName)));
            System.gc();
        }catch(Exception e){
            try
            {
                if(externalFile)dis = new ByteReader(ResourceLoader.openFile(this.mapFileName));
                else dis = new ByteReader(ResourceLoader.openResource("/"+this.mapFileName));
            }
            catch(Exception e2)
            {
                // If both attempts fail, dis stays null and the check after the try returns before
                // any parsing.
                canvas.controller.showAlert(e.toString(),canvas);
                e2.printStackTrace();
                this.mapLoaded=false;
            }
        }
        System.gc();
        if(dis==null) return;
        try {
           
            // A wrong leading magic value means this is not a map file, so nothing is read and no
            // alert is shown.
            if (dis.readShort() != 0x20D5) {dis.release();return;}
            // read header
            String headerTitle=dis.readString();

            //draw tiltle
            g.setColor(16777215);
            g.setFont(Fonts.boldSmallFont);
            g.drawString(headerTitle,viewWidth/2, (viewHeight-logoHeight)/2+logoHeight+15,Graphics.HCENTER|Graphics.TOP);

            // The header gives the counts for every section that follows, so the arrays can be
            // sized before any section is read.
            mapWidth = dis.readShort();
            mapHeight = dis.readShort();
            gridUnit=dis.readShort();
            nodeCount = dis.readShort(); 
            this.routeLayer.segCount = dis.readShort(); 
            this.routeLayer.streetCount = dis.readShort();             
            short numPolygons = dis.readShort();
	    this.placeLayer.count = dis.readShort();
            System.out.println("Header: "+headerTitle+" np:"+nodeCount+" nl:"+this.routeLayer.segCount+" nw:"+this.routeLayer.streetCount+" nply:"+numPolygons+ " npl:"+this.placeLayer.count);             
            
            // read global data
            nodeXs = new short[nodeCount];
            nodeYs = new short[nodeCount];
            // routeLayer.allocate sizes its arrays from the segCount and streetCount just read, so
            // it must run after those two assignments.
            this.routeLayer.allocate();
	    this.placeLayer.names=new String[placeLayer.count];
	    this.placeLayer.types=new byte[placeLayer.count];
	    this.placeLayer.nodes=new short[placeLayer.count];
            
            // check data integrity
            if (dis.readShort() != 0x04D2) {
                dis.release();            
                System.out.println("test1...error");
                canvas.controller.showAlert("Loi file du lieu");
                return;
            }
            
            drawProgress(0,g);
            for(int i=0;i<nodeCount;i++) {
                nodeXs[i] = dis.readShort();
                nodeYs[i]=dis.readShort();
            }
            // check data integrity
            if (dis.readShort() != 0x04D2) {
                dis.release();              
                System.out.println("test2...error");
                canvas.controller.showAlert("Loi file du lieu");
                return;
            }
            drawProgress(20,g);
            for (int i = 0; i < routeLayer.segCount; i++) {
                routeLayer.segFrom[i] = dis.readShort();
                routeLayer.segTo[i] = dis.readShort();
                routeLayer.segFlags[i] = dis.readByte();
            }
            
            // check data integrity
            if (dis.readShort() != 0x04D2) {
                dis.release();              
                System.out.println("test3...error");
                canvas.controller.showAlert("Loi file du lieu");
                return;
            }
            drawProgress(40,g);
            int i = 0;
            // Each street stores the index of its first segment; a street runs up to the next
            // street's start.
            while (i < routeLayer.streetCount) {
                routeLayer.streetNames[i] = dis.readString();  
                routeLayer.streetSegStart[i] = dis.readShort();
                i++;                
            }
            // Writes a sentinel at index streetCount equal to segCount, so the last street's
            // segment range is closed; streetSegStart must therefore hold streetCount + 1 entries.
            routeLayer.streetSegStart[i] = routeLayer.segCount;
            if (i > 0) {
                routeLayer.streetNames[i - 1] = "";
            }
            // check data integrity
            if (dis.readShort() != 0x04D2) {
                dis.release();              
                System.out.println("test4...error");
                canvas.controller.showAlert("Loi file du lieu");
                return;
            }
            drawProgress(60,g);
            areaLayer.polygonCount=0;
            for (i = 0; i < numPolygons; i++) {
                // Each polygon record is three unsigned color bytes, an unsigned point count of at
                // most 255, then that many shorts of coordinate data.
                int r = ResourceLoader.toUnsigned(dis.readByte());
                int g1 = ResourceLoader.toUnsigned(dis.readByte());
                int b = ResourceLoader.toUnsigned(dis.readByte());
                int numPoints=ResourceLoader.toUnsigned(dis.readByte());   
                short poly[]=new short[numPoints];
                dis.readShorts(poly);
                // Packs the bytes as 0xRRGGBB; for example r=1, g=2, b=3 gives 0x010203.
                areaLayer.addPolygon(poly, (r<<16) | (g1<<8) | b);
            }
            // check data integrity
            if (dis.readShort() != 0x04D2) {
                dis.release();              
                System.out.println("test5...error");
                canvas.controller.showAlert("Loi file du lieu");
                return;
            }
            drawProgress(70,g); 
            for (i = 0; i < this.placeLayer.count; i++){                              
                String placeName=dis.readString();
                // When consecutive places have the same name, the later entries reuse the String
                // already stored instead of keeping their own copy.
                if(placeName.compareTo(type)!=0){
                    this.placeLayer.names[i] = placeName;
                    type=placeName;
                }else{
                    this.placeLayer.names[i]=type;
                }
                // Types are stored one above the byte read from the file, so a stored byte of 0
                // becomes type 1.
                this.placeLayer.types[i] = (byte) (dis.readByte() + 1);
                this.placeLayer.nodes[i] = dis.readShort();                
            }            
            this.placeLayer.loadPlaces(this.mapFileName);
            // check data integrity
            if (dis.readShort() != 0x04D2) {
                dis.release();              
                System.out.println("test6...error");
                canvas.controller.showAlert("Loi file du lieu");
                return;
            }
            drawProgress(80,g); 
            dis.release();
            System.gc();
            // The node arrays and segments must be complete before the grid is built, which is why
            // this runs after the reader is released.
            routeLayer.buildGrid();
            drawProgress(100,g); 
            // A zero scroll position is taken as meaning no earlier view, and the map center is
            // used; any other scroll position is kept.
            if (scrollX == 0 && scrollY == 0) {centerOn(mapWidth / 2, mapHeight / 2);}
            canvas.setMessage(null);
            mapLoaded=true;
            routeLayer.updateLineWidths();            
            // mapPixelWidth/Height must be current before clampScroll, which compares the view
            // against them.
            updateMapSize();
            updateScaleLabel();
            // Shows the map coordinates under the cursor in the left label, converting from screen
            // position through the current scroll and zoom.
            int x=toMapX(scrollX + canvas.cursor.x);
            int y=toMapY(scrollY + canvas.cursor.y);
            canvas.leftLabel=x+","+y;                    
            clampScroll(0);
        } catch (Exception e) {
            canvas.controller.showAlert(e.toString(),canvas);
            e.printStackTrace();mapLoaded=false;
        }
        // Also reached after an exception, so the reader is released on that path too.
        if(dis!=null) dis.release();
        this.needsRedraw = true;
        this.canvas.toolbar.dirty=true;
        System.out.println("free:"+Runtime.getRuntime().freeMemory());
    }

    
    /**
     * Clears the view and draws the grid; if no map is loaded it stops there. Otherwise it
     * advances any running animation, then draws the buffer and overlays translated by the scroll.
     * Overlays drawn here sit on top of the buffer and are redrawn on every paint.
     */
    public final void paintMap(Graphics graphics) {
    	
	  graphics.setColor(15658734);
          graphics.fillRect(0, 0,viewWidth, viewHeight);
          this.drawGrid(graphics);
          
	  if (!this.mapLoaded) return;
          if(animIndex>-1){
              if(routeLayer.route==null){animIndex=-1;}
              else{
                  moveAnimation();
                  // The view follows the animation by centering the current animated point on
                  // screen and moving the cursor to the view center.
                  scrollX = animPosX-viewWidth/2; scrollY = animPosY-viewHeight/2; routeLayer.selSeg = -1;
                  canvas.pointAt(viewWidth/2, viewHeight/2);         
                  clampScroll(0);
                  // The buffer is rebuilt only when the cursor's pixel position has left the
                  // buffered rectangle.
                  if(Geometry.containsPoint(canvas.cursor.x+scrollX,canvas.cursor.y+scrollY, bufferOriginX,bufferOriginY, bufferWidth, bufferHeight)==false) refreshBuffer();
              }
          }

          // After this translate, everything below draws in zoomed map-pixel coordinates, the same
          // space as bufferOriginX/Y.
          graphics.translate(-this.scrollX,-this.scrollY);
          graphics.drawImage(this.buffer,this.bufferOriginX,this.bufferOriginY, 0);
          graphics.setColor(16711680);
          if(this.routeLayer.selSeg>-1) this.routeLayer.drawCursor(graphics);
          if(this.placeLayer.selected>-1) this.placeLayer.paintSelection(graphics);    
	  this.markerLayer.paint(scrollX,scrollY,graphics);
    }
    
    // draw overview map
    public final void paintOverview(int posX,int posY,Graphics gc) {
	// Places the buffer so that the map pixel under the cursor appears at (posX, posY), then
	// corrects each axis like clampScroll does: it centers the map when it is smaller than the
	// view, and otherwise allows at most a 10-pixel margin on either edge.
	int opx = (posX-(canvas.cursor.x))-(this.scrollX-this.bufferOriginX);
	int opy = (posY-(canvas.cursor.y))-(this.scrollY-this.bufferOriginY);
	if (mapPixelWidth < viewWidth) {opx = this.bufferOriginX+((viewWidth-toScreenX(mapWidth))>>1);}
	else if (opx-this.bufferOriginX > 10) {opx = this.bufferOriginX+10;}
	else if (opx-this.bufferOriginX+mapPixelWidth < viewWidth-10) {opx = this.bufferOriginX-mapPixelWidth+viewWidth-10;}
	if (mapPixelHeight < viewHeight) {opy = this.bufferOriginY+((viewHeight-toScreenY(mapHeight))>>1);}
	else if (opy-this.bufferOriginY > 10) {opy = this.bufferOriginY+10;}
	else if (opy-this.bufferOriginY+mapPixelHeight < viewHeight-10) {opy = this.bufferOriginY-mapPixelHeight+viewHeight-10;}
	gc.setColor(15658734);
        gc.fillRect(0, 0,viewWidth, viewHeight);        
	gc.drawImage(buffer,opx,opy, 0);	
    }        
    
    
    /**
     * Rebuilds the buffer only if its origin no longer matches the scroll position minus padding,
     * or if needsRedraw is set; otherwise the existing Image is reused and this call does nothing.
     */
    public final void refreshBuffer() {
        if(this.bufferOriginX != this.scrollX-this.bufferPadding ||
           this.bufferOriginY != this.scrollY-this.bufferPadding ||
           this.needsRedraw) {
	    long startTime=System.currentTimeMillis();
            Graphics graphics = this.buffer.getGraphics();
            int nextX=this.scrollX-this.bufferPadding;
            int nextY=this.scrollY-this.bufferPadding;
            // Subtracting the current translation makes the net translation exactly -nextX/-nextY,
            // whatever value it had before, so map-pixel coordinates land in the buffer.
            graphics.translate(-nextX-graphics.getTranslateX(),-nextY-graphics.getTranslateY());
            graphics.setClip(nextX,nextY, this.bufferWidth, this.bufferHeight);
	    graphics.setColor(15658734);
	    graphics.fillRect(nextX,nextY, this.bufferWidth, this.bufferHeight);
         
            // setClip replaces the earlier clip, so the second fill covers only the part of the
            // buffer inside the map's pixel extent; outside it, the first fill shows.
            graphics.setClip(0,0,this.toScreenX(this.mapWidth),this.toScreenY(this.mapHeight));
            graphics.setColor(nightMode?6797532:16772812);
            graphics.fillRect(nextX,nextY, this.bufferWidth, this.bufferHeight);            
            // Area polygons are drawn only in night mode.
            if(nightMode)this.areaLayer.draw(graphics);
            
            this.routeLayer.drawView(nextX,nextY, this.bufferWidth, this.bufferHeight, this.zoomLevel, graphics);
            this.placeLayer.paint(graphics);              
            if(this.routeLayer.startSeg!=-1) this.routeLayer.drawStartMarker(graphics);
            if(this.routeLayer.endSeg!=-1) this.routeLayer.drawEndMarker(graphics);	    
            // Recording the new origin and zoom is what lets the next call skip the redraw when
            // nothing has moved.
            this.bufferOriginX = nextX;
            this.bufferOriginY = nextY;
            this.bufferZoom = zoomLevel;            
    	    this.needsRedraw = false;
        }
    }     
    
    /**
     * Draws lines every tileSize pixels, starting at map pixel 0 and stopping at the view edge.
     * For example, with tileSize 64 and scrollX 100, the vertical lines fall at screen x = -100,
     * -36, 28, 92 and so on.
     */
    private void drawGrid(Graphics g){
         g.setColor(14540253);
         for(int x=0;;x++){
                int xx=x*this.tileSize-scrollX;
                if(xx<viewWidth)g.drawLine(xx, 0, xx,viewHeight);
                else break;
         }
         for(int x=0;;x++){
                int yy=x*this.tileSize-this.scrollY;
                if(yy<viewHeight)g.drawLine(0, yy, viewWidth,yy);
                else break;
         }
    } 
    
    // coordinate transformation functions
    public final int toScreenX(int mapX) {return mapX << this.zoomLevel >> 4;}
    public final int toScreenY(int mapY) {return mapY << this.zoomLevel >> 4;}
    public final int nodeScreenX(int nodeIndex) {return this.nodeXs[nodeIndex] << this.zoomLevel >> 4;}
    public final int nodeScreenY(int nodeIndex) {return this.nodeYs[nodeIndex] << this.zoomLevel >> 4;}
    /**
     * Inverse of toScreenX; 400<<4>>6 returns to 100, but low bits are dropped when zooming down,
     * so a round trip can lose precision.
     */
    public final int toMapX(int screenX) {return screenX << 4 >> this.zoomLevel;}
    public final int toMapY(int screenY) {return screenY << 4 >> this.zoomLevel;}
    private void updateMapSize() {mapPixelWidth=this.toScreenX(mapWidth);this.mapPixelHeight=this.toScreenY(mapHeight);}    
    
    // zoom control functions
    private boolean zoomIn(int screenX,int screenY) {
        if (zoomLevel >= 6) {return false;}
        int worldX = toMapX(scrollX + screenX);
        int worldY = toMapY(scrollY + screenY);
        zoomLevel++;
	System.out.println("zoom="+zoomLevel);
        int newScrollX = toScreenX(worldX);
	int newScrollY = toScreenY(worldY);
	// Shifts the buffer origin by the same amount that scrollX changes, 150 in the example, so the
	// old buffer stays on screen in place until needsRedraw triggers the rebuild.
	this.bufferOriginX = this.bufferOriginX - (scrollX - newScrollX + screenX);
	this.bufferOriginY = this.bufferOriginY - (scrollY - newScrollY + screenY);
        scrollX = newScrollX - screenX;
        scrollY = newScrollY - screenY;
	this.routeLayer.updateLineWidths();
	updateScaleLabel();
	updateMapSize();
	clampScroll(0);
        this.routeLayer.selSeg = -1;
	this.placeLayer.selected = -1;
	this.needsRedraw = true;
	return true;
    }
    
    /**
     * Mirror of zoomIn with a lower limit of zoom 1: the point under (screenX, screenY) stays
     * fixed and the buffer origin moves with the scroll.
     */
    private boolean zoomOut(int screenX,int screenY) {
        if (zoomLevel <= 1) {return false;}
        int worldX = toMapX(this.scrollX + screenX);
        int worldY = toMapY(scrollY + screenY);
        zoomLevel--;        
        System.out.println("zoom="+zoomLevel);
        int newScrollX = this.toScreenX(worldX);
        int newScrollY = this.toScreenY(worldY);
	this.bufferOriginX = this.bufferOriginX-(scrollX-newScrollX+screenX);
	this.bufferOriginY = bufferOriginY-(scrollY-newScrollY+screenY);
        scrollX = newScrollX-screenX;
        scrollY = newScrollY-screenY;
        this.routeLayer.updateLineWidths();
	updateScaleLabel();
	updateMapSize();
	clampScroll(0);
        this.routeLayer.selSeg = -1;
	this.placeLayer.selected = -1;
	this.needsRedraw = true;
	return true;
    }
    
    /**
     * Sets the scale-bar width in pixels from gridUnit at the current zoom, along with the
     * matching label text; zoom levels outside 1 to 6 leave both unchanged.
     */
    private void updateScaleLabel() {
    	switch (zoomLevel) {
            case 1 : this.canvas.rightLabelWidth = this.toScreenX(2*gridUnit);canvas.rightLabel="2km - 0.25X"; break;
	    case 2 : this.canvas.rightLabelWidth = this.toScreenX(gridUnit);canvas.rightLabel="1km - 0.5X";break;
	    case 3 : this.canvas.rightLabelWidth = this.toScreenX(gridUnit/2);canvas.rightLabel="500m - 1X";break;
	    case 4 : this.canvas.rightLabelWidth = this.toScreenX(gridUnit/4);canvas.rightLabel="250m - 2X";break;
	    case 5 : this.canvas.rightLabelWidth = this.toScreenX(gridUnit/10);canvas.rightLabel="100m - 4X";break;
	    case 6 : this.canvas.rightLabelWidth = this.toScreenX(gridUnit/20);canvas.rightLabel="50m - 8X";break;
        }
    }
    
   
    /**
     * Takes map-pixel coordinates, meaning screen position plus scroll. It clears both selections
     * first, so a tap that hits nothing leaves nothing selected.
     */
    private void onTap(int screenX, int screenY) {
        canvas.setMessage(null);
        this.routeLayer.selSeg = -1;
	this.placeLayer.selected = -1;

        // a place hit takes precedence over snapping to a road segment
        boolean tappedOnNode = false;
        // Places are not hit-tested at the lowest zoom, so there a tap always snaps to a road
        // segment.
        if (zoomLevel > 1) tappedOnNode = this.placeLayer.hitTest(screenX, screenY);
        if (tappedOnNode == false) this.routeLayer.snapToSegment(screenX, screenY);
    }
    
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM5 :
                break;
            // Acts in stages: sets the start if none exists, advances the animation if one is
            // running, starts the animation when the cursor is exactly on the start point, and
            // otherwise centers the view on the start.
            case Canvas.KEY_NUM7 :
                if (this.routeLayer.startSeg== -1) {this.routeLayer.setStart();return;}
                if(this.animIndex>-1) {stepAnimation();return;}
                if(this.scrollX+canvas.cursor.x==toScreenX(this.routeLayer.startX)&& this.scrollY+canvas.cursor.y==toScreenY(this.routeLayer.startY))
                {
                    startAnimation();

                }else
                {
                    centerOn(this.routeLayer.startX, this.routeLayer.startY);
                }
                break;
            case Canvas.KEY_NUM9 :
        	// Sets the end if none exists, cancels a running animation, and otherwise centers the
        	// view on the end point.
        	if (this.routeLayer.endSeg== -1) {this.routeLayer.setEnd();return;}
                if(this.animIndex>-1) {this.animIndex=-1;return;}
                centerOn(this.routeLayer.endX, this.routeLayer.endY);
                break;
            case Canvas.KEY_NUM1 :
                // The marker layer is told about the zoom only if the zoom actually changed, that
                // is, when the limit was not yet reached.
                if(zoomIn(this.canvas.cursor.x,this.canvas.cursor.y)){
                    this.markerLayer.zoomedIn(this.canvas.cursor.x,this.canvas.cursor.y);
                }
                // Animation coordinates are screen pixels from the old zoom, so the current leg is
                // ended and the next one is recomputed at the new zoom.
                if(this.animIndex>-1){stepAnimation();}
                break;
            case Canvas.KEY_NUM3 :
                if(zoomOut(this.canvas.cursor.x,this.canvas.cursor.y)){
                    this.markerLayer.zoomedOut(this.canvas.cursor.x,this.canvas.cursor.y);
                }  
                if(this.animIndex>-1){stepAnimation();}
                break;
            case -6 :



                break;
            case -7 :
                if(this.routeLayer.route!=null){
                    // Shows the route directions text in a separate form, but only when a route
                    // has been computed.
                    canvas.controller.infoItem.setText(this.routeLayer.directions);
                    canvas.display.setCurrent(canvas.controller.infoForm);
                    this.canvas.toolbar.dirty=true;
                }

                break;
        }        
    }
    
    /**
     * Clears route endpoints, the route, its directions and the place filter; the buffer is marked
     * for rebuild so the markers disappear.
     */
    public final void clearSelection() {
        this.routeLayer.startSeg=-1;
        this.routeLayer.endSeg=-1;
        this.routeLayer.route=null;
	this.routeLayer.directions=null;
        this.placeLayer.selectedType=-1;
        this.placeLayer.selectedName=null;
        canvas.toolbar.setExtraVisible(false);
	this.needsRedraw=true;
    }
    
    public final void onPointerAt(int screenX,int screenY) {        
        this.onTap(this.scrollX+screenX,this.scrollY+screenY);

    }
    
    /**
     * Moves the view by a pixel delta. It passes 1 to clampScroll so the cursor keeps its screen
     * position even if the scroll is clamped.
     */
    public final void pan(int x, int y) {
        scrollX += x;
        scrollY += y;
        this.clampScroll(1);
        
        int mapX=toMapX(this.scrollX+this.canvas.cursor.x);
        int mapY=toMapY(this.scrollY+this.canvas.cursor.y);
        canvas.leftLabel=mapX+","+mapY;
        this.routeLayer.selSeg = -1;
        this.placeLayer.selected = -1;
        canvas.setMessage(null);
    }   
    
    private void drawProgress(int percent,Graphics g){
        g.setColor(16777215);
        g.drawRect(this.progressX,this.progressY,67,7);
        // Fill width is a share of 64 pixels; for example, 40 percent gives 64*40/100 = 25 pixels
        // inside the 67-pixel outline.
        g.fillRect(this.progressX+2,this.progressY+2,64*percent/100, 4);
        this.canvas.flushGraphics();
    }
    
    /**
     * Scrolls so the given map point sits at the view center and moves the cursor there; clamping
     * may then shift the view, and the cursor shifts with it.
     */
    public final void centerOn(int mapX, int mapY) {
        int screenX=toScreenX(mapX);
        int screenY=toScreenY(mapY);
        scrollX = screenX-viewWidth/2;
        scrollY = screenY-viewHeight/2;
        routeLayer.selSeg = -1;
        canvas.pointAt(viewWidth/2, viewHeight/2);         
        clampScroll(0);
    }
    
    /**
     * If the map is smaller than the view on an axis, the map is centered on that axis. Otherwise
     * the scroll may pass each edge by at most 10 pixels. For example, a 240-pixel view over a
     * 200-pixel map gives scrollX = -20.
     */
    private void clampScroll(int keepPointer) {
        int adjustedX = 0; int adjustedY = 0;
        // clamp the x scroll position
        if(viewWidth > mapPixelWidth){adjustedX = -scrollX-((viewWidth-toScreenX(mapWidth))>>1);            
        } else if (scrollX < -10) {adjustedX = -scrollX-10;
        } else if (scrollX+viewWidth > mapPixelWidth+10) {adjustedX = -(scrollX+viewWidth-mapPixelWidth)+10;}     
        
        // clamp the y scroll position
        if(viewHeight>mapPixelHeight){
            adjustedY=-scrollY-((viewHeight-toScreenY(mapHeight))>>1);
        }else if(scrollY < -10) {
            adjustedY = -scrollY-10;
        } else if (scrollY+viewHeight > mapPixelHeight+10) {adjustedY = -(scrollY+viewHeight-mapPixelHeight)+10;}      
        scrollX += adjustedX;
        scrollY += adjustedY;
        // With keepPointer 0 the cursor moves opposite to the correction, so it stays over the
        // same map point.
        if(keepPointer==0)canvas.cursor.scroll(-adjustedX,-adjustedY);
    }
    
    public final void centerOnNode(int nodeIndex) {
        centerOn(this.nodeXs[nodeIndex],this.nodeYs[nodeIndex]);        
    }
    
    /**
     * Begins at the last route entry and heads toward route[routeLength-1], or straight toward the
     * end point when the route has no nodes. It also shows the street name of the current segment.
     */
    private void startAnimation(){
        System.out.println("animation path");
        if(this.routeLayer.route!=null){
            this.animIndex=this.routeLayer.routeLength;
            this.animStartX=this.toScreenX(this.routeLayer.startX);animPosX=this.animStartX;
            this.animStartY=this.toScreenY(this.routeLayer.startY);animPosY=this.animStartY;
            if(this.animIndex==0){
                this.animEndX=this.toScreenX(this.routeLayer.endX);
                this.animEndY=this.toScreenY(this.routeLayer.endY);
            }else{
                this.animEndX=this.nodeScreenX(this.routeLayer.route[this.animIndex-1]);      
                this.animEndY=this.nodeScreenY(this.routeLayer.route[this.animIndex-1]); 
            }
            short streetIndex = this.routeLayer.streetOf(this.routeLayer.routeSegs[this.animIndex]);
            canvas.setMessage(this.routeLayer.streetNames[streetIndex]);           
        }
    }
    
    /**
     * Moves to the next leg: the new start is route[animIndex] and the new target is the next
     * entry, or the end point on the final leg. When animIndex reaches -1 the animation ends.
     */
    private void stepAnimation(){     
        this.animIndex--;
        System.out.println("animation path"+": "+this.animIndex);   
        if(this.zoomLevel != this.bufferZoom) { refreshBuffer();}
        if(this.animIndex==-1) return;
        short streetIndex = this.routeLayer.streetOf(this.routeLayer.routeSegs[this.animIndex]);
        canvas.setMessage(this.routeLayer.streetNames[streetIndex]); 
        animPosX=this.animStartX=this.nodeScreenX(this.routeLayer.route[this.animIndex]);
        animPosY=this.animStartY=this.nodeScreenY(this.routeLayer.route[this.animIndex]);
        if(this.animIndex>0){
           this.animEndX=this.nodeScreenX(this.routeLayer.route[this.animIndex-1]);      
           this.animEndY=this.nodeScreenY(this.routeLayer.route[this.animIndex-1]); 
        }else{
           this.animEndX=this.toScreenX(this.routeLayer.endX);
           this.animEndY=this.toScreenY(this.routeLayer.endY);
        }
    }
    
    /**
     * Steps 2 pixels along the axis with the larger span and interpolates the other axis. For
     * example, from (0,0) to (10,4) the first step reaches (2,0). The leg ends once the end is
     * reached or passed, and a zero-length leg is skipped immediately.
     */
    private void moveAnimation(){
        if(this.animIndex>=0){
            int w=this.animEndX-this.animStartX;
            int h=this.animEndY-this.animStartY;
            if(w==0&&h==0) {stepAnimation();return;}
            else if(Math.abs(w)>Math.abs(h)){
                if(this.animEndX>this.animStartX){
                    this.animPosX+=2;
                    this.animPosY=this.animStartY+(this.animPosX-this.animStartX)*h/w;
                    if(this.animPosX<this.animEndX){return;}
                }else{
                    this.animPosX-=2;
                    this.animPosY=this.animStartY+(this.animPosX-this.animStartX)*h/w;
                    if(this.animPosX>this.animEndX){return;}                    
                }
            }else{
                if(this.animEndY>this.animStartY){
                    this.animPosY+=2;
                    this.animPosX=this.animStartX+(this.animPosY-this.animStartY)*w/h;
                    if(this.animPosY<this.animEndY){return;}
                }else{
                    this.animPosY-=2;
                    this.animPosX=this.animStartX+(this.animPosY-this.animStartY)*w/h;
                    if(this.animPosY>this.animEndY){return;}                    
                }
            }
            stepAnimation();
        }
    }        
    
    /**
     * Drops the node arrays and resets every layer so their memory can be reclaimed; loadMap must
     * run again before the map can be drawn.
     */
    public final void unload(){
        this.nodeXs=null;
        this.nodeYs=null;
        this.routeLayer.reset();
        this.placeLayer.reset();
        this.areaLayer.reset();
        this.mapLoaded=false;
        System.gc();
    }
}
