/*
 * Builds the LCDUI menus, lists and forms of a map MIDlet, sends every command to a handler for
 * the screen it came from, and runs network requests and list filtering on background threads. A
 * handler sets taskType and then calls startWorker. The new thread's run reads taskType and picks
 * a task: 4 to 12 are network tasks, and any other value runs the filter loop until filtering is
 * cleared. Handlers and workers share fields: the filter arrays choiceNames and choiceKeys,
 * pendingMap, and prices and sizesKb. initComponents must run before any screen is shown, and it
 * runs again after a language change to rebuild every screen with new labels.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class MapController implements CommandListener, Runnable {

    /**
     * Prefix of every server request, since each task fetches baseUrl plus its query or map name.
     * It is static, so the constructor's override from the app property applies to all instances.
     */
    public static String          baseUrl = "http://server.example/maps/";
    /**
     * Names listed by the first extras item. Opening one calls loadMap with false, because
     * showingLocalMaps is false for that list.
     */
    public static final String[] mapFiles = {"tphcm.map","hanoi.map"};
    /**
     * Sent as the last '|' field of the event, place, feedback and my-places queries, and passed
     * to deletePlace.
     */
    public String userId = "test";

    /**
     * Parallel to mapList entries and filled by fetchMapList. The value is shown as price/100 and
     * price%100, so 1250 displays as 12.50.
     */
    private int[] prices;
    /**
     * Parallel to mapList entries and filled by fetchMapList; shown in the details alert with a K
     * suffix.
     */
    private int[] sizesKb;
    /**
     * Also decides whether open loads from RMS, and whether delete and details are allowed on
     * downloadList.
     */
    private boolean showingLocalMaps; // true when list is showing local RMS maps
    //*/ interface objects

    //-- forms & lists
    private Form            selectForm;
    private Form            detailForm;
    public Form            infoForm;

    private Form            resultForm;
    private Form            messageForm;
    private Form            editForm;
    private Form            searchForm;
    private ChoiceGroup     itemChoice;
    private ChoiceGroup     resultChoice;
    
    public List             mainMenu;
    private List            mapChoices;
    private List            flagList;
    private List            mapList;
    private List            extrasMenu;
    private List            downloadList;
    private List            editMenu;
    private List            optionsMenu;
    private TextBox feedbackBox;
    //-- text input fields
    private TextField       filterField;
    private TextField       nameField;
    private TextField       valueField;
    private TextField       searchField;
    //-- text output fields
    private StringItem      mapNameItem;
    public StringItem      infoItem;
    private StringItem      resultItem;
    private StringItem      messageItem;

    //-- modal dialogs
    private Alert               alert;



    //-- commands
    private Command okCommand;
    private Command backCommand;
    private Command acceptCommand;
    private Command selectCommand;
    private Command openCommand;
    private Command deleteCommand;
    private Command detailsCommand;
    private Command downloadCommand;
    private Command closeCommand;
    private Command addCommand;
    private Command saveCommand;
    private Command confirmCommand;
    private Command searchCommand;
    private Command cancelCommand;

    /**
     * Values 1, 2 and 3 record which flow mapChoices or selectForm is serving, and handleMapChoice
     * reads 2 and 3. Values 4 to 12 choose the task run executes. Every other value, 1 to 3
     * included, makes run enter the filter loop.
     */
    public byte               taskType;

    private AppMidlet         midlet;
    private Display           display;
    private GameScreen      canvas;

    //*/ maintenance variables

    private String    lastFilter;
    /**
     * Display names of the entries selectForm can show, with empty names dropped. Index i matches
     * choiceKeys[i].
     */
    private String[]  choiceNames;
    /**
     * Accent-folded, lower-cased copy of choiceNames, used for case-insensitive substring
     * matching.
     */
    private String[]  choiceKeys;
    /**
     * A null value makes confirm in editForm add a new place; otherwise confirm renames the place
     * with this name.
     */
    private String    editingName;
    
    /**
     * Holds only the last thread started. Each startWorker replaces it, and earlier threads keep
     * running until their task or loop ends.
     */
    private Thread    worker;
    /**
     * Keeps run's default loop polling. Back, save and add in handleNameList clear it, and the
     * thread then ends within about 500 ms.
     */
    public boolean    filtering;
    /**
     * Set when the language entry is cycled. Confirm then reloads texts and rebuilds all screens.
     */
    private boolean   langChanged;
    /**
     * Set by the hints and night-mode toggles. Along with langChanged, it decides whether confirm
     * saves the config.
     */
    private boolean   optionsChanged;

    /**
     * Map name the download worker reads. It is set before startWorker, because the worker starts
     * later on its own thread.
     */
    private String    pendingMap;

    /**
     * Only stores references and reads the server URL property. No screen exists until
     * initComponents is called.
     */
    public MapController(AppMidlet midlet, GameScreen canvas) {

        this.midlet = midlet;
        if (midlet.getAppProperty("Emap-Server-Url") != null)
            baseUrl = midlet.getAppProperty("Emap-Server-Url");
        this.display = midlet.display;
        this.canvas = canvas;
    }

    /**
     * Creates new Command, List, Form and item objects with the current Levels texts, replacing
     * any built earlier. After a language change handleOptionsMenu calls it again, so every screen
     * shows the new labels. Handlers compare commands and displayables by reference against these
     * fields, so both must come from the same run.
     */
    public final void initComponents() {

        //-- commands
        okCommand      = new Command(Levels.okLabel,     Command.CANCEL, 1);
        backCommand    = new Command(Levels.backLabel,   Command.BACK,   1);
        acceptCommand  = new Command(Levels.acceptLabel,   Command.OK,     1);
        closeCommand   = new Command(Levels.closeLabel,    Command.OK,     1);
        selectCommand  = new Command(Levels.selectLabel, Command.OK,     1);
        confirmCommand = new Command(Levels.confirmLabel,  Command.OK,     1);
        openCommand    = new Command(Levels.openLabel,      Command.SCREEN, 1);
        deleteCommand  = new Command(Levels.deleteLabel,    Command.SCREEN, 1);
        addCommand     = new Command(Levels.addLabel,       Command.SCREEN, 1);
        saveCommand    = new Command(Levels.saveLabel,      Command.SCREEN, 1);
        detailsCommand = new Command(Levels.detailsLabel,   Command.SCREEN, 1);
        downloadCommand= new Command(Levels.downloadLabel,     Command.SCREEN, 1);
        searchCommand  = new Command(Levels.searchLabel,    Command.SCREEN, 1);
        cancelCommand  = new Command(Levels.cancelLabel,   Command.SCREEN, 1);
        //-- lists
        mainMenu = new List(Levels.mainMenuTitle, Choice.IMPLICIT,new String[]{ Levels.findStreetTitle, Levels.findPlaceTitle, Levels.clearSelectionItem, Levels.editMenuTitle+"...",Levels.extrasMenuTitle+"...", Levels.helpTitle+"...", Levels.exitItem }, null);
        mainMenu.addCommand(backCommand);
        mainMenu.addCommand(selectCommand);
        mainMenu.setCommandListener(this);

        // The order of these entries matches cases 0 to 6 in handleEditMenu.
        editMenu = new List(Levels.editMenuTitle, Choice.IMPLICIT,
                new String[]{ Levels.addPlaceTitle, Levels.uploadPlaceTitle, Levels.myPlacesTitle, Levels.sendEventItem, Levels.eventsItem, Levels.searchTitle, Levels.feedbackTitle }, null);
        editMenu.addCommand(backCommand);
        editMenu.addCommand(selectCommand);
        editMenu.setCommandListener(this);

        //-- name selector
        searchField = new TextField(Levels.nameLabel, null, 120, TextField.ANY);
        resultChoice = new ChoiceGroup(  Levels.resultsLabel, ChoiceGroup.EXCLUSIVE);
        filterField = new TextField(Levels.nameLabel, null, 120, TextField.ANY);
        nameField = new TextField(Levels.nameLabel, null, 120, TextField.ANY);
        valueField = new TextField(Levels.valueLabel, null, 120, TextField.ANY);
        itemChoice = new ChoiceGroup(  Levels.resultsLabel, ChoiceGroup.EXCLUSIVE);
        mapNameItem = new StringItem("", "");
        infoItem = new StringItem("", "");
        resultItem = new StringItem("", "");
        messageItem = new StringItem("", "");

        // messageItem is also the text that showInfo fills and messageForm displays.
        ResourceLoader.statusItem = messageItem;

        //-- modal dialogs
        alert  = new Alert(null, null, null, AlertType.INFO);
        // With FOREVER the alert stays until the user dismisses it, then shows the screen passed
        // to setCurrent.
        alert.setTimeout(Alert.FOREVER);
        
        //-- name selector
        editForm     = new Form(Levels.addPlaceTitle, new Item[]{nameField, valueField});
        editForm.addCommand(confirmCommand);
        editForm.addCommand(backCommand);
        editForm.setCommandListener(this);
        // Shared by street search, place search and my places. The title set by the caller tells
        // handleNameList which action save, delete and add perform.
        selectForm = new Form(Levels.findStreetTitle, new Item[]{filterField, itemChoice});
        selectForm.addCommand(backCommand);
        selectForm.addCommand(saveCommand);
        selectForm.setCommandListener(this);

        //-- other simple forms
        mapChoices   = new List(Levels.categoriesTitle, Choice.IMPLICIT);
        mapChoices.addCommand(acceptCommand);
        mapChoices.addCommand(backCommand);
        mapChoices.setCommandListener(this);
        // MULTIPLE list whose selection flags mirror PlaceLayer.typeVisible. It is loaded when
        // opened and written back on confirm.
        flagList     = new List(Levels.visibleTypesTitle, Choice.MULTIPLE, 
                                PlaceLayer.typeNames,null );
        flagList.addCommand(confirmCommand);
        flagList.setCommandListener(this);
        // The order of these entries matches cases 0 to 4 in handleExtrasMenu.
        extrasMenu = new List(Levels.extrasMenuTitle, Choice.IMPLICIT,
                new String[]{ Levels.mapsTitle, Levels.localMapsItem, Levels.onlineMapsTitle, Levels.visibleTypesTitle, Levels.optionsTitle+"..." }, null);
        extrasMenu.addCommand(selectCommand);
        extrasMenu.addCommand(backCommand);
        extrasMenu.setCommandListener(this);

        // The entries are replaced with "label: value" text each time the menu opens. It has only
        // a confirm command, so confirm is the only way out.
        optionsMenu = new List(Levels.optionsTitle, Choice.IMPLICIT, new String[]{ Levels.hintsOption, Levels.nightModeOption, Levels.languageOption, Levels.freeMemoryLabel }, null);
        optionsMenu.addCommand(confirmCommand);
        optionsMenu.setCommandListener(this);

        // Filled either with mapFiles or with local RMS store names, and showingLocalMaps records
        // which.
        downloadList  = new List(Levels.mapsTitle, Choice.IMPLICIT,  new String[0], new Image[0] );
        downloadList.addCommand(openCommand);
        downloadList.addCommand(deleteCommand);
        downloadList.addCommand(detailsCommand);
        downloadList.addCommand(backCommand);
        downloadList.setCommandListener(this);
        // Starts empty. fetchMapList fills it from the server's map list.
        mapList  = new List(Levels.onlineMapsTitle, Choice.IMPLICIT, new String[0], new Image[0] );
        mapList.addCommand(downloadCommand);
        mapList.addCommand(detailsCommand);
        mapList.addCommand(backCommand);
        mapList.setCommandListener(this);

        // Shows one help text. The title and body are set from canvas help arrays in
        // handleMapChoice.
        detailForm  = new Form(null, new Item[] {mapNameItem} );
        detailForm.addCommand(backCommand);
        detailForm.addCommand(closeCommand);
        detailForm.setCommandListener(this);

        infoForm    = new Form(Levels.infoTitle, new Item[] {infoItem} );
        infoForm.addCommand(closeCommand);
        infoForm.setCommandListener(this);

        // Confirmation screen for sending an event. Accept starts task 6; both commands return to
        // the map.
        resultForm    = new Form(null, new Item[] {resultItem} );
        resultForm.addCommand(acceptCommand);
        resultForm.addCommand(okCommand);
        resultForm.setCommandListener(this);

        // Has no commands, so it stays until a worker shows an alert or another screen.
        messageForm    = new Form(Levels.messageTitle, new Item[] {messageItem} );

        // Search results go into resultChoice. Save jumps to the chosen result.
        searchForm     = new Form(Levels.searchTitle, new Item[]{searchField, resultChoice});
        searchForm.addCommand(backCommand);
        searchForm.addCommand(searchCommand);
        searchForm.addCommand(cancelCommand);
        searchForm.addCommand(saveCommand);
        searchForm.setCommandListener(this);
        
        // Holds up to 500 characters. sendFeedback reads it on the worker thread after accept.
        feedbackBox = new TextBox(Levels.feedbackTitle, null, 500, TextField.ANY);
        feedbackBox.addCommand(okCommand);
        feedbackBox.addCommand(acceptCommand);
        feedbackBox.setCommandListener(this);
    }

    //*/ maintenance methods

    private void setChoices(String[] names, int count) {

        // Clamps count so the loops below never read past the array.
        if (count > names.length)
            count = names.length;

        // The first pass counts non-empty names so both arrays can be sized exactly.
        int total = count;
        for (int i = 0; i < count; i++)
            if (names[i].length() == 0)
                total--;

        choiceNames = new String[total];
        choiceKeys = new String[total];
        itemChoice.deleteAll();
        int j = 0;
        for (int i = 0; i < count; i++)
            if (names[i].length() > 0) {
                choiceNames[j] = names[i];
                choiceKeys[j] = ResourceLoader.foldAccents(names[i]).toLowerCase();
                // The list shows only the first 10 entries; filterChoices later searches all of
                // them.
                if (itemChoice.size() < 10)
                    itemChoice.append(choiceNames[j], null);
                j++;
            }
    }

    /**
     * Runs on the worker every 500 ms. It redoes the list only when the filter text has changed
     * since the last pass, which keeps the screen from being rebuilt on every poll.
     */
    private void filterChoices() {

        String pattern  = filterField.getString();
        String lowerPat;

        // On the very first pass there is nothing to compare with, so the current text is recorded
        // and nothing is filtered. That leaves setChoices' initial list in place.
        if (lastFilter == null)
            lastFilter = pattern;
        if (pattern.compareTo(lastFilter) == 0)
            return;
        lastFilter = pattern;
        
        // Folds accents and case the same way setChoices built choiceKeys, so "le" matches a key
        // built from "Lê Lợi".
        lowerPat = ResourceLoader.foldAccents(pattern).toLowerCase();
        itemChoice.deleteAll();
System.out.println("tracking");
        for (int i = 0; i < choiceKeys.length; i++) {
            if (choiceKeys[i].indexOf(lowerPat) != -1) {
                itemChoice.append(choiceNames[i], null);
                // Stops at 10 matches, the same cap setChoices uses.
                if (itemChoice.size() >= 10)
                    break;
            }
        }
    }

    //*/ support methods

    //-- task dispatcher
    public final void run() {

        switch (taskType) {

            default:
                // filtering must be true before the thread reaches this point, or the loop exits
                // at once. Callers set it just before startWorker.
                while (filtering) {
                    filterChoices();
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                }
                // a later task may have set taskType meanwhile
                return;

            case 4:
                downloadMap();
                break;
            case 5:
                fetchMapList();
                break;

            case 6:
                sendEvent();
                break;
            case 7:
                fetchEvent();
                break;
            case 8:
                sendPlace();
                break;
            case 9:
                fetchMyPlaces();
                break;
            case 10:
                searchPlaces();
                break;
            case 11:
                sendFeedback();
                break;
            case 12:
                deleteServerPlace();
                break;
        }
        // Only numbered tasks reach here. The filter loop returns above without touching taskType.
        taskType = 0;
    }
    
    //-- report function
    public final void showAlert(String msg) {

        alert.setString(msg);
        display.setCurrent(alert, display.getCurrent() );
    }

    /**
     * Used when the screen after the alert must be fixed, for example mapList after a download.
     */
    public final void showAlert(String msg, Displayable next) {

        alert.setString(msg);
        display.setCurrent(alert, next);
    }

    /**
     * messageForm has no commands. The busy text stays until the running task shows an alert or
     * another screen.
     */
    private void showInfo(String info) {

        messageItem.setText(info);
        display.setCurrent( messageForm );

    }

    //*/ menu handlers

    private void handleMainMenu(Command cmd) {

        if (cmd == backCommand) {
            display.setCurrent(canvas);
        }
        else if (cmd == selectCommand || cmd == List.SELECT_COMMAND) {

            switch (mainMenu.getSelectedIndex()) {

                case 0:

                    // The street, place, clear and edit entries need a loaded map. Without one
                    // they show an alert and return to the map.
                    if ( !canvas.map.mapLoaded )
                        showAlert(Levels.noDataMessage, canvas);
                    else {
                        // Passes streetCount-1 as the count, which setChoices clamps to the array
                        // length. Add and delete are removed because they apply only to place
                        // lists. Removing a command the form does not hold has no effect.
                        taskType = 1;
                        setChoices(canvas.map.routeLayer.streetNames, canvas.map.routeLayer.streetCount-1 );
                        selectForm.setTitle(Levels.findStreetTitle);
                        selectForm.removeCommand(addCommand);
                        selectForm.removeCommand(deleteCommand);
                        filterField.setString("");
                        display.setCurrent(selectForm);
                        filtering = true;
                        startWorker();
                    }
                    break;

                case 1:

                    if ( !canvas.map.mapLoaded )
                        showAlert(Levels.noDataMessage, canvas);
                    else {
                        // Lists only categories that have at least one place. handleMapChoice maps
                        // the chosen text back to a type index.
                        taskType = 2;
                        mapChoices.deleteAll();
                        for (int i = 0; i < PlaceLayer.typeCount; i++) {
                            if (canvas.map.placeLayer.countByType((byte) i) > 0)
                                mapChoices.append(PlaceLayer.typeNames[i], null);
                        }
                        mapChoices.setTitle(Levels.categoriesTitle);
                        display.setCurrent(mapChoices);
                    }
                    break;


                case 2:

                    if ( !canvas.map.mapLoaded )
                        showAlert(Levels.noDataMessage, canvas);
                    else {
                        canvas.map.clearSelection();
                        display.setCurrent(canvas);
                    }
                    break;

                case 3:

                    if ( !canvas.map.mapLoaded )
                        showAlert(Levels.noDataMessage, canvas);
                    else
                        display.setCurrent(editMenu);
                    break;

                case 4:

                    display.setCurrent(extrasMenu);
                    break;

                case 5:
                    // Reuses mapChoices for help topics. taskType 3 tells handleMapChoice to open
                    // detailForm.
                    taskType = 3;
                    mapChoices.deleteAll();
                    for (int i = 0; i < canvas.helpCount; i++) {
                        mapChoices.append(canvas.helpTitles[i], null);
                    }
                    mapChoices.setTitle(Levels.helpTitle);
                    display.setCurrent(mapChoices);
                    break;

                case 6:

                    // Clears the screen before the MIDlet exits.
                    display.setCurrent(null);
                    midlet.exit();
                    break;
            }
        }
    }

    private void handleEditMenu(Command cmd) {

        if (cmd == backCommand)
            display.setCurrent(canvas);
        else if (cmd == selectCommand || cmd == List.SELECT_COMMAND) {

            switch (editMenu.getSelectedIndex()) {

                // Clearing editingName makes confirm add a place instead of renaming the one last
                // edited.
                case 0:
                    editForm.setTitle( Levels.addPlaceTitle);
                    nameField.setString("");
                    valueField.setString("");
                    // a new place, not an edit of the last one
                    editingName = null;
                    display.setCurrent(editForm);
                    break;
                case 1:
                    // editingName is left as it is, because the upload path in handleEditForm
                    // returns before reading it.
                    editForm.setTitle( Levels.uploadPlaceTitle);
                    nameField.setString("");
                    valueField.setString("");
                    display.setCurrent(editForm);
                    break;

                case 2:
                    selectForm.setTitle(Levels.myPlacesTitle );
                    selectForm.addCommand(addCommand);
                    selectForm.addCommand(deleteCommand);
                    filterField.setString("");
                    // An uploadCount of -1 means the list was never fetched. Task 9 fetches it and
                    // then opens selectForm itself; otherwise the cached names are shown at once.
                    if (canvas.map.placeLayer.uploadCount == -1) {
                        taskType = 9;
                        showInfo(Levels.busyMessage);
                        startWorker();
                    }
                    else {
                        setChoices(canvas.map.placeLayer.uploadNames,
                                canvas.map.placeLayer.uploadCount);
                        display.setCurrent(selectForm);
                        filtering = true;
                        startWorker();
                    }
                    break;

                case 3:

                    // A selSeg of -1 means no route segment is selected. Otherwise the place layer
                    // is hit-tested at the segment midpoint, which sendEvent also sends, and the
                    // user is asked to confirm.
                    if ( canvas.map.routeLayer.selSeg == -1) {
                        showAlert( Levels.noSegmentMessage );
                    }
                    else {
                        canvas.map.placeLayer.hitTest(canvas.map.routeLayer.midX, canvas.map.routeLayer.midY);

                        resultItem.setText(Levels.sendEventPrompt);
                        display.setCurrent(resultForm);
                    }
                    break;

                case 4:
                    // Task 7 downloads events for the current map and reports the result with an
                    // alert.
                    taskType = 7;
                    showInfo(Levels.busyMessage);
                    startWorker();
                    break;

                case 5:
                    display.setCurrent(searchForm);
                    break;
                case 6:
                    display.setCurrent(feedbackBox);
                    break;
            }
        }
    }

    /**
     * Only accept with non-empty text starts the task. Empty text is ignored and the box stays
     * open.
     */
    private void handleFeedbackBox(Command cmd) {
        if (cmd == okCommand )
            display.setCurrent(canvas);
        else if (cmd == acceptCommand){
            String fb = feedbackBox.getString().trim();
            if (fb.length() > 0) {
                taskType = 11;
                showInfo(Levels.busyMessage);
                startWorker();
            }
        }
    }
    /**
     * Search starts task 10 and keeps searchForm open, so results appear in resultChoice when the
     * worker fills it.
     */
    private void handleSearchForm(Command cmd) {
        if (cmd == backCommand) {
            display.setCurrent(canvas);
            return;
        } else
        if (cmd == searchCommand) {
            String sp = searchField.getString().trim();
            // A blank query starts no request.
            if (sp.length() > 0) {
                taskType = 10;
                startWorker();
            }
            return;
        }
        // Cancel does nothing and the form stays open.
        if (cmd == cancelCommand) {
            return;
        }
        if (cmd == saveCommand) {
            // Nothing happens without a selected result; otherwise the map moves to the chosen
            // search result.
            int index = resultChoice.getSelectedIndex();
            if (index <= -1)
                return;
            String placeSearch = resultChoice.getString(index);
            canvas.map.placeLayer.gotoSearch(placeSearch);
            display.setCurrent(canvas);
            return;
        }
        
    }

    /**
     * Titles are compared by reference with the Levels strings that callers passed to setTitle. A
     * title set from any other string matches none of the branches.
     */
    private void handleNameList(Command cmd) {

        if (cmd == backCommand) {
            // Clearing filtering ends the worker's filter loop.
            filtering = false;
            display.setCurrent(canvas);
        }
        else if (cmd == saveCommand) {
            int index;
            if ((index = itemChoice.getSelectedIndex()) >= 0) {
                if ( selectForm.getTitle() == Levels.findStreetTitle )
                    canvas.map.routeLayer.findStreet( itemChoice.getString(index) );
                else
                    if ( selectForm.getTitle() == Levels.findPlaceTitle)
                        canvas.map.placeLayer.gotoPlace( itemChoice.getString(index) );
                    else
                        if ( selectForm.getTitle() == Levels.myPlacesTitle)
                            canvas.map.placeLayer.gotoUpload( itemChoice.getString(index) );

                // The filter loop stops only when a name was selected; with no selection the form
                // stays open and keeps filtering.
                filtering = false;
                display.setCurrent(canvas);
            }
        }
        else if (cmd == deleteCommand) {
            int index;
            if ((index = itemChoice.getSelectedIndex()) >= 0) {
                // In place lists, delete removes the place locally and from the list at once. In
                // my places it starts task 12, which reads the selection on the worker thread.
                if ( selectForm.getTitle() == Levels.findPlaceTitle) {
                    canvas.map.placeLayer.removePlace( itemChoice.getString(index) );
                    itemChoice.delete(index);
                }
                else
                    if ( selectForm.getTitle() == Levels.myPlacesTitle) {
                        taskType = 12;
                        startWorker();
                    }
            }
        }
        else if (cmd == addCommand) {
            int index;
            if ((index = itemChoice.getSelectedIndex()) >= 0) {
                if ( selectForm.getTitle() == Levels.findPlaceTitle) {
                    // Setting editingName makes confirm in editForm rename this place instead of
                    // adding a new one.
                    editingName = itemChoice.getString(index);
                    nameField.setString(editingName);
                    valueField.setString( canvas.map.placeLayer.getDescription(editingName) );
                    filtering = false;
                    display.setCurrent(editForm);
                }
                else if ( selectForm.getTitle() == Levels.myPlacesTitle)
                    showAlert(Levels.notEditableMessage);
            }
        }
    }

    /**
     * Confirm with an empty name field does nothing.
     */
    private void handleEditForm(Command cmd) {

        if (cmd == backCommand)
            display.setCurrent(canvas);
        else if (cmd == confirmCommand) {
            if (nameField.size() <= 0)
                return;
            String name = nameField.getString().trim();
            String desc = valueField.getString().trim();
            // An upload sends the field contents to the server through task 8. Those fields are
            // read again on the worker, so the trimmed locals here are not used for it.
            if(editForm.getTitle() == Levels.uploadPlaceTitle) {
                showInfo(Levels.busyMessage);
                taskType = 8;
                startWorker();
                return;
            }
            if (editingName == null)
                canvas.map.placeLayer.addPlace(name, desc);
            else
                canvas.map.placeLayer.renamePlace(editingName, name, desc);

            display.setCurrent(canvas);
        }
    }

    /**
     * For extras entries 0 and 1, showingLocalMaps is set to match the content of downloadList,
     * and handleDownloadList relies on it.
     */
    private void handleExtrasMenu(Command cmd) {
        if (cmd == backCommand)
            display.setCurrent(canvas);
        else if (cmd == List.SELECT_COMMAND || cmd == selectCommand) {
            switch ( extrasMenu.getSelectedIndex() ) {
                case 0:
                {
                    downloadList.deleteAll();
                    for (int i = 0; i < mapFiles.length; i++)
                        downloadList.append(mapFiles[i], null);
                    display.setCurrent(downloadList);
                    showingLocalMaps = false;
                    break;
                }
                case 1:
                {
                    // List local map records (*.map) in RMS
                    downloadList.deleteAll();
                    // Only stores whose names end in ".map" are listed, so other stores of the
                    // MIDlet are hidden.
                    String[] records = RecordStore.listRecordStores();
                    if (records != null) {
                        for (int i = 0; i < records.length; i++) {
                            if (records[i].endsWith(".map"))
                                downloadList.append(records[i], null);
                        }
                    }
                    showingLocalMaps = true;
                    display.setCurrent(downloadList);
                    break;
                }
                case 2:
                    // Task 5 fetches the online map list and shows mapList on success.
                    taskType = 5;
                    showInfo(Levels.busyMessage);
                    startWorker();
                    break;
                case 3:
                    // Loads the current visibility flags into the list before showing it.
                    flagList.setSelectedFlags(PlaceLayer.typeVisible);
                    display.setCurrent(flagList);
                    break;

                case 4:

                    optionsMenu.set(0, Levels.hintsOption+": " + (canvas.showHints ? Levels.onText : Levels.offText), null );
                    optionsMenu.set(1, Levels.nightModeOption+": " + (canvas.map.nightMode ? Levels.onText : Levels.offText), null );
                    optionsMenu.set(2, Levels.languageOption+": " + Levels.languageNames[Levels.language], null);
                    // Collects garbage first so the free-memory figure below is closer to what is
                    // really available. For example, 524288 bytes free shows as 512K.
                    System.gc();
                    optionsMenu.set(3, Levels.freeMemoryLabel+": " + (Runtime.getRuntime().freeMemory() / 1024) + "K", null);
                    display.setCurrent(optionsMenu);
                    break;
            }
        }
    }

    /**
     * Toggles apply to the canvas immediately. Confirm only persists them, and after a language
     * change it reloads texts and rebuilds every screen.
     */
    private void handleOptionsMenu(Command cmd) {

        if (cmd == confirmCommand) {

            // initComponents replaces all screens and commands, so it must run before anything
            // else is shown. Help texts are reloaded and the canvas is flagged to reload.
            if (langChanged) {
                Levels.loadLanguage();
                PlaceLayer.loadTypeNames();

                initComponents();
                canvas.loadHelp();
                canvas.needsReload = true;
            }
            display.setCurrent(canvas);
            // The config is saved only when something changed, and both flags are cleared so the
            // next confirm does not save again.
            if (langChanged || optionsChanged) {
                optionsChanged = false;
                langChanged = false;
                canvas.saveConfig();
                canvas.map.needsRedraw = true;
            }
        }
        else
            if (cmd == List.SELECT_COMMAND) {
                switch (optionsMenu.getSelectedIndex()) {
                    case 0:
                        canvas.showHints = !canvas.showHints;
                        optionsMenu.set(0, Levels.hintsOption+": " + (canvas.showHints ? Levels.onText : Levels.offText), null);
                        optionsChanged = true;
                        break;

                    case 1:
                        canvas.map.nightMode = !canvas.map.nightMode;
                        optionsMenu.set(1, Levels.nightModeOption+": " + (canvas.map.nightMode ? Levels.onText : Levels.offText), null);
                        optionsChanged = true;
                        break;

                    case 2:
                        // Cycles through the languages. With two codes, 1 becomes 2 and wraps to
                        // 0.
                        Levels.language++;
                        if (Levels.language == Levels.languageCodes.length)
                            Levels.language = 0;
                        optionsMenu.set(2, Levels.languageOption+": " + Levels.languageNames[Levels.language], null);
                        langChanged = true;
                        break;
                }

            }
    }

    /**
     * taskType tells apart the two flows that share mapChoices: place categories (2) and help
     * topics (3).
     */
    private void handleMapChoice(Command cmd) {

        if (cmd == backCommand)
            display.setCurrent(canvas);
        else if (cmd == acceptCommand || cmd == List.SELECT_COMMAND) {
            if (taskType == 2) {
                byte type = -1;
                // Finds the type index by matching the shown name against PlaceLayer.typeNames. If
                // nothing matches, type stays -1 and the handler returns.
                String typeName = mapChoices.getString( mapChoices.getSelectedIndex() );
                for (int i = 0; i < PlaceLayer.typeCount; i++)
                    if (PlaceLayer.typeNames[i].equals(typeName))
                        type = (byte)i;

                if (type == -1)
                    return;
                String[] found = canvas.map.placeLayer.getNamesByType(type);

                if (found == null) {
                    showAlert(Levels.noDataMessage);
                }
                else {
                    // Type 0 always opens the list with add and delete. Other types open a list
                    // without them when there are several places, and jump straight to the place
                    // when there is only one.
                    if (type == 0) {
                        setChoices(found, found.length);
                        selectForm.setTitle(Levels.findPlaceTitle);
                        selectForm.addCommand(addCommand);
                        selectForm.addCommand(deleteCommand);
                        filterField.setString("");
                        display.setCurrent(selectForm);
                        filtering = true;
                        startWorker();
                    }
                    else
                    {
                        if (found.length > 1) {
                            setChoices(found, found.length);
                            selectForm.setTitle(Levels.findPlaceTitle);
                            selectForm.removeCommand(addCommand);
                            selectForm.removeCommand(deleteCommand);
                            filterField.setString("");
                            display.setCurrent(selectForm);
                            filtering = true;
                            startWorker();
                        } else {
                            display.setCurrent(canvas);
                            canvas.map.placeLayer.gotoPlace( found[0] );
                            System.out.println("truc tiep: "+ found[0]);
                        }
                            
                    }
                }
            }
            else // help topics
                if( taskType == 3 ) {
                    // The list was built in helpTitles order, so the selected index picks the
                    // matching title and text.
                    mapNameItem.setText( canvas.helpTexts[mapChoices.getSelectedIndex()] );
                    detailForm.setTitle( canvas.helpTitles[mapChoices.getSelectedIndex()] );
                    display.setCurrent(detailForm);
                }
        }
    }

    // Handle action on the available map list (download/back/details)
    private void handleMapList(Command cmd) {
        // Every command except back needs a selected entry.
        int selectedIndex = mapList.getSelectedIndex();
        if (selectedIndex < 0 && cmd != backCommand) return;
        
        if (cmd == backCommand) {
            display.setCurrent(extrasMenu);
        } else if (cmd == downloadCommand) {
            showInfo(Levels.busyMessage);
            // pendingMap is set before startWorker because downloadMap reads it on the new thread.
            taskType = 4; // download task
            pendingMap = mapList.getString(selectedIndex);
            startWorker();
        } else if (cmd == detailsCommand) {
            // The price is shown in whole units and hundredths: 1250 displays as 12.50.
            showAlert(
                    Levels.mapNameLabel + ": " + mapList.getString(selectedIndex) + "\n"
                  + Levels.priceLabel + ": " + (prices[selectedIndex] / 100) + "." + (prices[selectedIndex] % 100) + "\n"
                  + Levels.sizeLabel + ": " + sizesKb[selectedIndex] + "K");
        }
    }

    // Handle action on the downloaded/local map list (open/delete/details/back)
    private void handleDownloadList(Command cmd) {
        if (cmd == backCommand) {
            display.setCurrent(canvas);
            return;
        }
        // The map screen is shown first, so the load runs over the map and not over the list.
        if (cmd == openCommand || cmd == List.SELECT_COMMAND) {
            // Open selected map
            display.setCurrent(canvas);
            if (downloadList.getSelectedIndex() == -1) return;
            String selName = downloadList.getString(downloadList.getSelectedIndex());
            // Compares by reference with the loaded file name, so only the same String object
            // counts as already loaded.
            if (selName == canvas.map.mapFileName) return; // Already loaded
            // Local entries load with true, and bundled mapFiles entries with false, the value
            // showingLocalMaps holds in that branch.
            if (showingLocalMaps) {
                // Load from local RMS record (*.map)
                canvas.loadMap(selName, true);
            } else {
                if (selName != canvas.map.mapFileName)
                {
                    canvas.loadMap(selName, showingLocalMaps);
                    return;
                }
            }
            return;
        }
        // Only local RMS maps can be deleted. The record and its list entry are both removed.
        if (cmd == deleteCommand) {
            if (downloadList.getSelectedIndex() == -1) return;
            if (showingLocalMaps) {
                String selected = downloadList.getString(downloadList.getSelectedIndex());
                // Delete local map record from RMS
                ResourceLoader.deleteRecord(selected);
                downloadList.delete(downloadList.getSelectedIndex());

                showAlert(Levels.deletedLabel + " " + selected);
            } else {
                showAlert("Not allowed");
            }
            return;
        }
        if (cmd == detailsCommand) {
            if (downloadList.getSelectedIndex() == -1) return;
            if (showingLocalMaps) {
                // Show size of local map + free RAM
                String selected = downloadList.getString(downloadList.getSelectedIndex());
                // The record size in bytes is shown in whole kilobytes: 2560 shows as 2K.
                int size = ResourceLoader.recordSize(selected);
                showAlert(Levels.sizeLabel + ": " + (size / 1024) + "K\n"
                        + Levels.freeMemoryLabel + ": " + (Runtime.getRuntime().freeMemory() / 1024) + "K");
            } else {
                showAlert("Not allowed");
            }
        }
    }

    /**
     * Accept starts task 6 to send the event. Either command returns to the map.
     */
    private void handleResultForm(Command cmd) {

        if (cmd == acceptCommand) {
            taskType = 6;
            startWorker();
        }
        display.setCurrent(canvas);
    }

    /**
     * Back returns to the help topic list, and close returns to the map.
     */
    private void handleDetailForm(Command cmd) {
        if (cmd == backCommand)
            display.setCurrent(mapChoices);
        else
            if ( cmd == closeCommand)
                display.setCurrent(canvas);
    }


    //-- menu dispatcher
    public final void commandAction(Command cmd, Displayable disp) {

        if ( disp == mainMenu ) {
            handleMainMenu(cmd);
        }
        else if ( disp == editMenu )
            handleEditMenu(cmd);
        else if ( disp == selectForm )
            handleNameList(cmd);
        else if ( disp == searchForm )
            handleSearchForm(cmd);
        else if ( disp == editForm )
            handleEditForm(cmd);
        else if ( disp == extrasMenu )
            handleExtrasMenu(cmd);
        else if ( disp == optionsMenu )
            handleOptionsMenu(cmd);
        else if ( disp == mapChoices )
            handleMapChoice(cmd);
        else if ( disp == mapList )
            handleMapList(cmd);
        else if ( disp == downloadList )
            handleDownloadList(cmd);
        else if ( disp == detailForm )
            handleDetailForm(cmd);
        else if ( disp == infoForm ) {
            if ( cmd == closeCommand)
                display.setCurrent(canvas);
        }
        else if ( disp == resultForm )
            handleResultForm(cmd);
        else if( disp == flagList ) {
            if (cmd == confirmCommand) {
                // Writes the chosen flags into PlaceLayer.typeVisible and asks the map to redraw
                // with the new visibility.
                flagList.getSelectedFlags( PlaceLayer.typeVisible );
                canvas.map.needsRedraw = true;
                display.setCurrent(canvas);
            }
        }
        else if (disp == feedbackBox) {
            handleFeedbackBox(cmd);
        }
    }

    //*/ task handler support

    //-- thread handling

    private void startWorker() {
        worker = new Thread( this );
        worker.start();
    }

    //-- task handlers

    // Called by download worker when task type == 4
    private void downloadMap() {
        String mapName = pendingMap;
        String url = baseUrl + mapName;
        System.out.println(baseUrl + mapName);
        try
        {
            byte[] mapData = ResourceLoader.fetch(url);
            ResourceLoader.saveMap(mapData, mapName);
            System.out.println("download successfull!!!");
            showAlert(Levels.downloadLabel + " " + mapName + " " + Levels.successText, mapList);
        }
        catch (Exception e) {
            System.out.println(e.toString());
            showAlert(Levels.downloadLabel + " " + mapName + " " + Levels.failedText, mapList);
        }
    }

    // Fetch the map list
    private void fetchMapList() {
        String query = "default.asp?act=maplist";
        try
        {
            String data = new String(ResourceLoader.fetch(baseUrl + query));
            String[] lines = ResourceLoader.split(data, '|');
            // Both arrays are sized to the number of entries, so each list index matches its price
            // and size.
            prices = new int[lines.length];
            sizesKb = new int[lines.length];

            mapList.deleteAll();
            for (int i = 0; i < lines.length; i++) {
                System.out.println(i+""+lines[i]);
                String[] parts = ResourceLoader.split(lines[i], ' ');
                mapList.append(parts[0], null); // Name
                prices[i] = Integer.parseInt(parts[1]); // Price
                sizesKb[i] = Integer.parseInt(parts[2]); // Size
                System.out.println(parts[2]);
            }
            display.setCurrent(mapList);
        }
        catch (Exception e) {
            System.out.println(e.toString());
            showAlert(Levels.networkError, extrasMenu);
        }
    }

    /**
     * Sends '|'-separated fields: 1, an empty field, the selected segment's midpoint, the map file
     * name and userId. Only a failure shows an alert.
     */
    private void sendEvent() {
        String value = "1||"+ canvas.map.routeLayer.midX +"|"+ canvas.map.routeLayer.midY +"|"+ canvas.map.mapFileName +
                                    "|"+ userId;
        String query = "?act=addevent&value="+value;
        System.out.println(query);
        try
        {
            ResourceLoader.fetch(baseUrl + query);
        }
        catch (Exception e) {
            System.out.println(e.toString());
            showAlert(Levels.networkError);
        }
    }
    private void sendPlace() {
        // Converts the cursor position, shifted by the scroll offset, into map coordinates.
        int x = canvas.map.toMapX( canvas.map.scrollX + canvas.cursor.x );
        int y = canvas.map.toMapY( canvas.map.scrollY + canvas.cursor.y );
        String value = escapeField(nameField.getString().trim()) +"|"+ escapeField(valueField.getString().trim()) + "|"
                +x +"|"+ y +"|"+ canvas.map.mapFileName +"|"+ userId;
        String query = "?act=addplace&value="+value;
        System.out.println(query);
        try
        {
            ResourceLoader.fetch(baseUrl + query);
            showAlert(Levels.sendPlaceLabel + " " + Levels.successText, canvas);
        }
        catch (Exception e) {
            System.out.println(e.toString());
            showAlert(Levels.networkError, canvas);
        }
    }

    /**
     * Turns spaces, '&' and '|' into '_' so a value cannot split the query or the '|' fields, then
     * encodes it with VALUE_CHARS. For example "A & B" becomes "A___B" before encoding. An
     * IOException is rethrown as RuntimeException, which the callers' catch blocks report as a
     * network error.
     */
    private static String escapeField(String s) {
        try {
            return ResourceLoader.encode(s.replace(' ', '_').replace('&', '_').replace('|', '_'), ResourceLoader.VALUE_CHARS);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
    /**
     * Sends the escaped text and userId, then returns to the map with a success or error alert.
     */
    private void sendFeedback() {
        String value = escapeField(feedbackBox.getString().trim())+"|"+userId;
        String query = "?act=feedback&value="+value;
        System.out.println(query);
        try
        {
            ResourceLoader.fetch(baseUrl + query);
            showAlert(Levels.successText, canvas);
        }
        catch (Exception e) {
            System.out.println(e.toString());
            showAlert(Levels.networkError, canvas);
        }
    }

    /**
     * Sends the escaped query and the map file name. parseSearchPlaces fills searchNames and
     * searchCount, and resultChoice is rebuilt from them while searchForm stays open.
     */
    private void searchPlaces() {
        String query = escapeField(searchField.getString().trim());
        String value = "?act=search&value="+ query + "|" + canvas.map.mapFileName;
        try
        {
            String data = new String(ResourceLoader.fetch(baseUrl + value));
            canvas.map.placeLayer.parseSearchPlaces(data);
            resultChoice.deleteAll();
            for (int i = 0; i < canvas.map.placeLayer.searchCount; i++)
                resultChoice.append(canvas.map.placeLayer.searchNames[i], null);
        }
        catch (Exception e) {
            System.out.println(e.toString());
            showAlert(Levels.networkError, canvas);
        }
    }

    /**
     * Downloads events for the loaded map and hands the response to parseEvents.
     */
    private void fetchEvent() {
        String query = "?act=getevent&value="+ canvas.map.mapFileName;
        System.out.println(query);
        try
        {
            String data = new String(ResourceLoader.fetch(baseUrl +query));
            canvas.map.placeLayer.parseEvents( data );
            showAlert(Levels.eventsItem +" "+ Levels.successText, canvas);
        }
        catch (Exception e) {
            System.out.println(e.toString());
            showAlert(Levels.networkError, canvas);
        }
    }

    /**
     * Runs after handleEditMenu has already set selectForm's title and commands. If any places
     * come back, it opens the list and starts a new filter worker; otherwise it reports that there
     * is no data.
     */
    private void fetchMyPlaces() {
        
        String query = "?act=myplaces&value="+ canvas.map.mapFileName+"|"+userId;
        System.out.println(query);
        try
        {
            String data = new String(ResourceLoader.fetch(baseUrl +query));
            canvas.map.placeLayer.parseUploadPlaces( data );

            if(canvas.map.placeLayer.uploadCount > 0) {
                setChoices(canvas.map.placeLayer.uploadNames, canvas.map.placeLayer.uploadCount);
                display.setCurrent(selectForm);
                filtering = true;
                // the next worker runs the filter loop, not this task again
                taskType = 0;
                startWorker();
            }
            else
            {
                showAlert(Levels.noDataMessage, canvas);
            }
        }
        catch (Exception e) {
            System.out.println(e.toString());
            showAlert(Levels.networkError, canvas);
        }

    }

    /**
     * Reads the selection on the worker thread. The entry is removed from the list only when
     * deletePlace reports success.
     */
    private void deleteServerPlace() {
        int index = itemChoice.getSelectedIndex();
        String name = itemChoice.getString(index);

        if ( canvas.map.placeLayer.deletePlace(name, userId, baseUrl) )
            itemChoice.delete(index);
        else
            showAlert(Levels.networkError);
    }
}
