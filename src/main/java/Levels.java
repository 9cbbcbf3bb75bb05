/**
 * Interface texts and the language they are shown in.
 * The texts of each language are read from /txt/<code>_text.txt, one a line,
 * in the order of the fields below.
 */
public final class Levels
{
    /** Index into languageCodes; saved with the config. */
    public static int language;

    /**
     * Indexed by language; each code names the text resource that loadLanguage reads, so language
     * 2 reads /txt/en_text.txt. Codes and names share their indexes, so the two arrays must grow
     * together.
     */
    public static String[] languageCodes = { "vn", "vi", "en" };

    /**
     * Display names of the languages, in the same order as languageCodes.
     */
    public static String[] languageNames = { "Tieng Viet", "Ti\u1ebfng Vi\u1ec7t", "English" };

    /** Non-zero when map strings are stored encoded. */
    public static int encrypted;

    /**
     * Each field takes one line of the text file, assigned by loadLanguage in this declaration
     * order; all stay null until a file has been read.
     */
    public static String okLabel, backLabel, acceptLabel, closeLabel, selectLabel, confirmLabel,
        openLabel, deleteLabel, addLabel, saveLabel, detailsLabel, downloadLabel, sendPlaceLabel,
        searchLabel, cancelLabel, mainMenuTitle, findStreetTitle, findPlaceTitle, clearSelectionItem,
        editMenuTitle, extrasMenuTitle, helpTitle, exitItem, addPlaceTitle, uploadPlaceTitle,
        myPlacesTitle, sendEventItem, eventsItem, searchTitle, feedbackTitle, nameLabel,
        resultsLabel, valueLabel, categoriesTitle, visibleTypesTitle, mapsTitle, localMapsItem,
        onlineMapsTitle, optionsTitle, hintsOption, nightModeOption, languageOption,
        freeMemoryLabel, infoTitle, messageTitle, noDataMessage, busyMessage, noSegmentMessage,
        sendEventPrompt, notEditableMessage, onText, offText, mapNameLabel, priceLabel, sizeLabel,
        deletedLabel, successText, failedText, networkError, searchingLabel, straight, turnLeft,
        turnRight, totalDistance;

    /** Reads the texts of the current language. */
    public static void loadLanguage()
    {
        // A language index outside languageCodes throws ArrayIndexOutOfBoundsException here,
        // before any text is read.
        String text = ResourceLoader.readText("/txt/" + languageCodes[language] + "_text.txt");
        // A missing resource keeps the texts of the last language read, or leaves them null when
        // none has been read.
        if (text == null)
        {
            return;
        }
        // Empty lines stay as fields, so a blank line still takes a slot; trim drops spaces and
        // the carriage return of CRLF files.
        String[] l = ResourceLoader.split(text, '\n');
        // i is the index of the next line to read. The 64 assignments run in declaration order, so
        // a new field needs its line at the same place in every language file.
        int i = 0;
        // A file with fewer than 64 lines throws ArrayIndexOutOfBoundsException partway, leaving
        // the earlier fields in the new language and the rest in the old one.
        okLabel = l[i++].trim();
        backLabel = l[i++].trim();
        acceptLabel = l[i++].trim();
        closeLabel = l[i++].trim();
        selectLabel = l[i++].trim();
        confirmLabel = l[i++].trim();
        openLabel = l[i++].trim();
        deleteLabel = l[i++].trim();
        addLabel = l[i++].trim();
        saveLabel = l[i++].trim();
        detailsLabel = l[i++].trim();
        downloadLabel = l[i++].trim();
        sendPlaceLabel = l[i++].trim();
        searchLabel = l[i++].trim();
        cancelLabel = l[i++].trim();
        mainMenuTitle = l[i++].trim();
        findStreetTitle = l[i++].trim();
        findPlaceTitle = l[i++].trim();
        clearSelectionItem = l[i++].trim();
        editMenuTitle = l[i++].trim();
        extrasMenuTitle = l[i++].trim();
        helpTitle = l[i++].trim();
        exitItem = l[i++].trim();
        addPlaceTitle = l[i++].trim();
        uploadPlaceTitle = l[i++].trim();
        myPlacesTitle = l[i++].trim();
        sendEventItem = l[i++].trim();
        eventsItem = l[i++].trim();
        searchTitle = l[i++].trim();
        feedbackTitle = l[i++].trim();
        nameLabel = l[i++].trim();
        resultsLabel = l[i++].trim();
        valueLabel = l[i++].trim();
        categoriesTitle = l[i++].trim();
        visibleTypesTitle = l[i++].trim();
        mapsTitle = l[i++].trim();
        localMapsItem = l[i++].trim();
        onlineMapsTitle = l[i++].trim();
        optionsTitle = l[i++].trim();
        hintsOption = l[i++].trim();
        nightModeOption = l[i++].trim();
        languageOption = l[i++].trim();
        freeMemoryLabel = l[i++].trim();
        infoTitle = l[i++].trim();
        messageTitle = l[i++].trim();
        noDataMessage = l[i++].trim();
        busyMessage = l[i++].trim();
        noSegmentMessage = l[i++].trim();
        sendEventPrompt = l[i++].trim();
        notEditableMessage = l[i++].trim();
        onText = l[i++].trim();
        offText = l[i++].trim();
        mapNameLabel = l[i++].trim();
        priceLabel = l[i++].trim();
        sizeLabel = l[i++].trim();
        deletedLabel = l[i++].trim();
        successText = l[i++].trim();
        failedText = l[i++].trim();
        networkError = l[i++].trim();
        searchingLabel = l[i++].trim();
        straight = l[i++].trim();
        turnLeft = l[i++].trim();
        turnRight = l[i++].trim();
        // The 64th text is the last one read; any further lines in the file are ignored.
        totalDistance = l[i++].trim();
    }
}
