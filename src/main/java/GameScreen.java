/*
 * Runs the map screen as a full-screen canvas whose run loop, until running is cleared, reloads
 * the map when needsReload is set, then turns held keys into cursor moves and map pans and
 * repaints, sleeping 60 ms per pass. Key and pointer callbacks only record state (keyCode, held
 * flags, pointerDown and the press point), and updateInput and paint consume that state on the
 * loop thread. The constructor builds MapView, Toolbar, Cursor and MapController and then restores
 * the 64-byte config record, which saveConfig writes back in the same layout when stop is called.
 * While a pointer is held down, paint draws paintOverview at the press point instead of the full
 * map.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main canvas and loop: key/touch input, map drawing and config persistence.
 * Delegates rendering to MapView and screen flow to MapController.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
  /**
   * Drawn at the top-left corner on top of everything in paint; the key that normalizes to -8
   * clears it.
   */
  public static String overlayText;
  public MapView    map;
  public Cursor     cursor;
  public Toolbar    toolbar;
  /**
   * Banner text drawn by paint; setMessage sets it together with messageWidth, messageScrolls and
   * the starting position messageX.
   */
  private String    message;
  private boolean   messageScrolls;
  private int       messageX;
  private int       messageWidth;
  private Font      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public String     leftLabel;
  public String     rightLabel;
  public int        rightLabelWidth;
  public boolean    pointerDown;
  /**
   * Last press or drag point, passed to paintOverview while pointerDown is true.
   */
  private int       pressX, pressY;
  public boolean    showHints       = true;
  public String[]   helpTitles;
  public String[]   helpTexts;
  public int        helpCount;
  /**
   * Set by loadMap, and by loadConfig when a map name was saved; run clears it and then unloads
   * and reloads the map on the loop thread.
   */
  public boolean    needsReload;
  private boolean centerOnLoad;
  public Graphics   graphics;
  public Display    display;
  public MapController controller;
  public boolean    running         = true;
  public int        width, height;
  /**
   * True when the handset reports -20 for FIRE; key codes then pass through normalizeKey in both
   * keyPressed and keyReleased.
   */
  private boolean keysSwapped;

  /**
   * Held flags are set in keyPressed and cleared in keyReleased; updateInput applies them on every
   * loop pass, so a held key repeats its move at the loop rate.
   */
  private boolean leftHeld, rightHeld, upHeld, downHeld;
  private boolean strafeLeft, strafeRight, strafeUp, strafeDown;
  /**
   * One-shot key action that updateInput consumes and resets to 0.
   */
  public int keyCode = 0;

  public GameScreen(AppMidlet midlet) {
    super(false);
    display = midlet.display;
    // Must be set before any key event arrives, because both key callbacks read it.
    keysSwapped = getKeyCode(FIRE) == -20;
    setFullScreenMode(true);
    width  = getWidth();
    height = getHeight();
    // A reported height of exactly 182 becomes 204 and anything lower becomes 208; the map view
    // below then gets this height minus 22.
    if (height == 182) height = 204;
    if (height < 182) height = 208;
    System.out.println("h=" + height);
    System.out.println("test=1");
    graphics = getGraphics();
    map     = new MapView(this, height - 22);
    toolbar = new Toolbar(this);
    cursor  = new Cursor(this);
    controller = new MapController(midlet, this);
    // loadConfig writes into map, cursor and controller, so those objects must exist first; it
    // also sets Levels.language, so it has to run before loadLanguage and loadHelp.
    loadConfig();
    Levels.loadLanguage();
    PlaceLayer.loadTypeNames();
    controller.initComponents();
    loadHelp();
  }

  /**
   * Splits the help file for the current language on '_' and takes each entry's first line as its
   * title and the rest as its text. An entry with no newline leaves both slots null, and an
   * unreadable file leaves the earlier arrays and count unchanged.
   */
  public final void loadHelp() {
    String base = Levels.languageCodes[Levels.language];
    String raw = ResourceLoader.readText("/txt/" + base + "_help.txt");
    if (raw == null) return;
    String[] entries = ResourceLoader.split(raw, '_');
    helpCount = entries.length;
    helpTitles = new String[helpCount];
    helpTexts = new String[helpCount];
    for (int i = 0; i < helpCount; i++) {
      int nl = entries[i].indexOf('\n');
      if (nl > -1) {
        helpTitles[i] = entries[i].substring(0, nl);
        helpTexts[i] = entries[i].substring(nl + 1);
      }
    }
  }

  /**
   * The loop ends at its next check of running; the map is freed and the current view and settings
   * are persisted.
   */
  public final void stop() {
    running = false;
    map.unload();
    saveConfig();
  }

  public final void run() {
    System.gc();
    System.out.println("free:" + Runtime.getRuntime().freeMemory());
    while (running) {
      // Exceptions are caught per pass, so one failing pass does not end the loop.
      try {
        if (needsReload) {
          needsReload = false;
          // Unloading and collecting before loadMap frees the old map's memory before the new one
          // is read.
          map.unload();
          System.gc();
          map.loadMap(centerOnLoad, graphics);
        }
        // Input is polled and the canvas repainted only while it is the current displayable;
        // otherwise the loop just sleeps.
        if (display.getCurrent() == this) {
          updateInput();
          repaint();
          serviceRepaints();
        }
        Thread.sleep(60);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /** Maps the alternate key codes of some handsets onto the standard ones. */
  private static int normalizeKey(int k) {
    // Each code is remapped once and not chained: -20 becomes -5, while a raw -5 becomes -4.
    switch (k) {
      case -23: return -8;
      case -22: return -7;
      case -21: return -6;
      case -20: return -5;
      case -6:  return -2;
      case -5:  return -4;
      case -2:  return -3;
      default: return k;
    }
  }

  /**
   * Stores the normalized code for updateInput and sets the matching held flag: -1 to -4 move the
   * cursor, and number keys 2, 4, 6 and 8 pan the map.
   */
  public final void keyPressed(int rawKey) {
    int k = keysSwapped ? normalizeKey(rawKey) : rawKey;
    keyCode = k;
    switch (k) {
      case -1: upHeld    = true; break;
      case -2: downHeld  = true; break;
      case -4: rightHeld = true; break;
      case -3: leftHeld  = true; break;
      case KEY_NUM2: strafeUp    = true; break;
      case KEY_NUM4: strafeLeft  = true; break;
      case KEY_NUM6: strafeRight = true; break;
      case KEY_NUM8: strafeDown  = true; break;
      // Clears the overlay at once on the event thread rather than waiting for updateInput.
      case -8: overlayText = null; break;
      default: break;
    }
  }

  public final void keyReleased(int rawKey) {
    int c = keysSwapped ? normalizeKey(rawKey) : rawKey;
    switch (c) {
      case -1: upHeld = false;    break;
      case -2: downHeld = false;    break;
      case -4: rightHeld = false;    break;
      case -3: leftHeld = false;    break;
      case KEY_NUM2: strafeUp = false;    break;
      case KEY_NUM4: strafeLeft = false;    break;
      case KEY_NUM6: strafeRight = false;    break;
      case KEY_NUM8: strafeDown = false;    break;
      default: break;
    }
  }

  /**
   * A touch the toolbar handles goes no further; otherwise, with a map loaded, the cursor jumps to
   * the touch and the press is tracked.
   */
  public final void pointerPressed(int x, int y) {
    if (!toolbar.handleTouch(x, y) && map.mapLoaded) {
      cursor.setPosition(x, y);
      pointerDown = true;
      pressX = x;
      pressY = y;
    }
  }

  /**
   * Pans by the negated offset from the cursor to the release point, then moves the cursor there;
   * with the cursor at (100,100) and release at (130,90), the map pans by (-30,10).
   */
  public final void pointerReleased(int x, int y) {
    if (!map.mapLoaded) return;
    if (!pointerDown) {
      // A release with no tracked press, because the toolbar handled it or no map was loaded,
      // drops any pending key action.
      keyCode = 0;
    } else if (x != cursor.x || y != cursor.y) {
      map.pan(-(x - cursor.x), -(y - cursor.y));
      cursor.setPosition(x, y);
    }
    pointerDown = false;
  }

  /**
   * Dragging only updates the overview point; the pan itself happens on release.
   */
  public final void pointerDragged(int x, int y) {
    if (!map.mapLoaded) return;
    if (pointerDown) {
      pressX = x;
      pressY = y;
    }
  }

  private void updateInput() {
    // The -6 key opens the main menu even with no map loaded, because this check comes before the
    // early return.
    if (keyCode == -6) {
      display.setCurrent(controller.mainMenu);
      toolbar.dirty = true;
      keyCode = 0;
    }
    if (!map.mapLoaded) return;

    if (keyCode != 0) {
      map.handleKey(keyCode);
      keyCode = 0;
    }
    if (leftHeld)  cursor.move(-Fonts.gap, 0);
    if (rightHeld) cursor.move( Fonts.gap, 0);
    if (upHeld)    cursor.move(0, -Fonts.gap);
    if (downHeld)  cursor.move(0,  Fonts.gap);
    // Number-key panning applies only while cursor.enabled is true, and each held key pans by one
    // row height per pass.
    if (cursor.enabled) {
      if (strafeLeft)  map.pan(-Fonts.rowHeight, 0);
      if (strafeRight) map.pan( Fonts.rowHeight, 0);
      if (strafeUp)    map.pan(0, -Fonts.rowHeight);
      if (strafeDown)  map.pan(0,  Fonts.rowHeight);
    }
    // The buffer is refreshed only when no movement key is held and map.animIndex is -1 or below.
    if (!leftHeld && !rightHeld && !upHeld && !downHeld
        && !strafeLeft && !strafeRight && !strafeUp && !strafeDown
        && map.animIndex <= -1) {
      map.refreshBuffer();
    }
  }

  /**
   * While a pointer is down, only the overview and hint labels are drawn, clipped to the map view.
   * Otherwise the map, cursor, banner, search progress or hints, toolbar and overlay are drawn in
   * that order.
   */
  public final void paint(Graphics g) {
    if (pointerDown) {
      g.setClip(0, 0, map.viewWidth, map.viewHeight);
      map.paintOverview(pressX, pressY, g);
      if (map.mapLoaded && showHints) {
        if (leftLabel != null) {
          TextRenderer.drawOutlined(leftLabel, 4, height - 28, Graphics.BOTTOM | Graphics.LEFT, 12255232, 16777215, g);
        }
        if (rightLabel != null) {
          TextRenderer.drawOutlined(rightLabel, width - 4, height - 28, Graphics.BOTTOM | Graphics.RIGHT, 12255232, 16777215, g);
          // Underlines the right label with short vertical ticks at both ends, spanning
          // rightLabelWidth plus the margins.
          g.drawLine(width - rightLabelWidth - 6, height - 26, width - 6, height - 26);
          g.drawLine(width - rightLabelWidth - 6, height - 25, width - rightLabelWidth - 6, height - 27);
          g.drawLine(width - 6, height - 25, width - 6, height - 27);
        }
      }
      g.setClip(0, 0, width, height);
      return;
    }

    g.setClip(0, 0, map.viewWidth, map.viewHeight);
    map.paintMap(g);
    // Undoes any translation paintMap left on g, so the cursor, banner and labels draw in screen
    // coordinates.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    if (map.mapLoaded) {
      cursor.paint(g);
      g.setFont(font);
      if (message != null) {
        if (messageScrolls) {
          // Moves one pixel left per paint and wraps to the right edge after fully leaving the
          // screen; for width 176 and messageWidth 300, x runs from 5 down to -301 and then
          // restarts at 176.
          messageX--;
          if (messageX < -messageWidth) messageX = width;
        }
        g.setColor(16777130);
        g.fillRect(0, 0, width, font.getHeight() + 8);
        g.setColor(7171437);
        g.drawRect(0, 0, width - 1, font.getHeight() + 7);
        g.setColor(12255232);
        g.drawString(message, messageX, 4, 0);
      }
      if (map.routeLayer.searching) {
        // Integer percentage, so step 37 of 150 nodes shows 24%.
        TextRenderer.drawOutlined(Levels.searchingLabel + "..." + (map.routeLayer.searchStep * 100 / map.nodeCount) + "%",
            4, height - 22, Graphics.BOTTOM | Graphics.LEFT, 12255232, 16777215, g);
      } else if (map.mapLoaded && showHints) {
        if (leftLabel != null) {
          TextRenderer.drawOutlined(leftLabel, 4, height - 28, Graphics.BOTTOM | Graphics.LEFT, 12255232, 16777215, g);
        }
        if (rightLabel != null) {
          TextRenderer.drawOutlined(rightLabel, width - 4, height - 28, Graphics.BOTTOM | Graphics.RIGHT, 12255232, 16777215, g);
          g.drawLine(width - rightLabelWidth - 6, height - 26, width - 6, height - 26);
          g.drawLine(width - rightLabelWidth - 6, height - 25, width - rightLabelWidth - 6, height - 27);
          g.drawLine(width - 6, height - 25, width - 6, height - 27);
        }
      }
    }
    // Restores the full-screen clip before the toolbar and overlay are drawn.
    g.setClip(0, 0, width, height);
    toolbar.paint(g);
    if (overlayText != null) {
      g.setColor(12255232);
      g.drawString(overlayText, 0, 0, 0);
    }
  }

  public final void pointAt(int x, int y) {
    cursor.setPosition(x, y);
  }

  /**
   * Both null and an empty string clear the banner; other text is measured, scrolls only when
   * wider than the screen, and starts at x=5.
   */
  public final void setMessage(String text) {
    message = text;
    if (text != null) {
      if (text.length() == 0) {
        message = null;
      } else {
        messageWidth = font.stringWidth(text);
        messageScrolls = messageWidth > width;
        messageX = 5;
      }
    }
  }

  /**
   * Only resets the view and flags a reload; the loop thread loads the map on its next pass, using
   * center.
   */
  public final void loadMap(String name, boolean center) {
    map.mapFileName = name;
    map.scrollX = 0;
    map.scrollY = 0;
    map.zoomLevel = 1;
    pointAt(width / 2, height / 2);
    needsReload = true;
    centerOnLoad = center;
  }

  /** Reads the 64-byte config record; falls back to a fresh random uid when absent. */
  private void loadConfig() {
    byte[] data = ResourceLoader.loadRecord("emap.cfg");
    boolean restored = false;
    // Only a record of exactly 64 bytes is read. Bytes 0-15 hold the map name; 16-23 hold scrollX,
    // scrollY, cursor x and cursor y as shorts; 24 holds the zoom; 25 the refresh flag; 26 the
    // language; 28 night mode; 29 the center flag; 32 onward one visibility bit per place type;
    // and 48-63 the user id.
    if (data != null && data.length == 64) {
      map.mapFileName = ResourceLoader.readString(0, 16, data);
      map.scrollX = ResourceLoader.readShort(16, data);
      map.scrollY = ResourceLoader.readShort(16 + 2, data);
      cursor.x = ResourceLoader.readShort(16 + 4, data);
      cursor.y = ResourceLoader.readShort(16 + 6, data);
      map.zoomLevel = ResourceLoader.toUnsigned(data[16 + 8]);
      map.needsRefresh = data[16 + 9] != 0;
      // An index outside languageCodes leaves the current language unchanged.
      if (data[16 + 10] >= 0 && data[16 + 10] < Levels.languageCodes.length) {
        Levels.language = data[16 + 10];
      }
      map.nightMode = data[16 + 12] != 0;
      centerOnLoad = data[16 + 13] != 0;
      for (int i = 0; i < PlaceLayer.typeCount; i++) {
        // Reads the top bit and then shifts the byte left, so type 8k sits in bit 7 of byte 32+k;
        // type 9 is bit 6 of byte 33.
        PlaceLayer.typeVisible[i] = (data[32 + i / 8] & 0x80) == 0x80;
        data[32 + i / 8] <<= 1;
      }
      controller.userId = ResourceLoader.readString(48, 16, data);
      if (map.mapFileName.length() != 0) needsReload = true;
      System.out.println(map.mapFileName + " uid=" + controller.userId);
      restored = true;
    }
    if (!restored) {
      controller.userId = "" + ResourceLoader.randomInt(Integer.MAX_VALUE);
      System.out.println("uid=" + controller.userId);
    }
    // A cursor at (0,0) counts as unset and is moved to the screen centre.
    if (cursor.x == 0 && cursor.y == 0) {
      pointAt(width / 2, height / 2);
    }
    // A zoom outside 1..6 falls back to 1.
    if (map.zoomLevel < 1 || map.zoomLevel > 6) {
      map.zoomLevel = 1;
    }
  }

  public final void saveConfig() {
    byte[] data = new byte[64];
    // A missing name is stored as empty, which loadConfig treats as no map to reload.
    if (map.mapFileName == null) map.mapFileName = "";
    ResourceLoader.writeString(map.mapFileName, 16, 0, data);
    // Values are cast to short, so coordinates outside -32768..32767 wrap when saved.
    ResourceLoader.writeShort((short) map.scrollX, 16, data);
    ResourceLoader.writeShort((short) map.scrollY, 16 + 2, data);
    ResourceLoader.writeShort((short) cursor.x, 16 + 4, data);
    ResourceLoader.writeShort((short) cursor.y, 16 + 6, data);
    data[16 + 8] = (byte) map.zoomLevel;
    data[16 + 9] = (byte) (map.needsRefresh ? 1 : 0);
    data[16 + 10] = (byte) Levels.language;
    data[16 + 11] = (byte) (MapController.baseUrl != "http://game.example/emap/" ? 1 : 0);
    data[16 + 12] = (byte) (map.nightMode ? 1 : 0);
    data[16 + 13] = (byte) (centerOnLoad ? 1 : 0);
    for (int i = 0; i < PlaceLayer.typeCount; i++) {
      // Each byte is zeroed at its first type before bits are OR-ed in from bit 7 downward,
      // matching how loadConfig reads them.
      if ((i & 7) == 0) data[32 + i / 8] = 0;
      data[32 + i / 8] |= (PlaceLayer.typeVisible[i] ? 1 : 0) << (7 - (i & 7));
    }
    ResourceLoader.writeString(controller.userId, 16, 48, data);
    ResourceLoader.saveRecord(data, "emap.cfg");
    System.out.println("Save config " + map.scrollX + " " + map.scrollY);
  }
}
