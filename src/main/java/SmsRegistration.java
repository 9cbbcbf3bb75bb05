/*
 * Gates the application behind a trial count and an unlock code, kept as one ten-byte record in a
 * record store. The constructor loads or creates the record, then calls updateLaunchCount. A
 * matching stored code shows nextScreen at once and starts onActivated on a new thread. Otherwise
 * the menu, info form and input box are built, and commandAction drives them. Continuing spends
 * one trial, the info form sends a registration SMS through run on a background thread, and
 * entering a matching code saves it so later launches pass straight through.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

public final class SmsRegistration implements Runnable, CommandListener {

    /**
     * Random code in 1000..9999 kept in the record; updateLaunchCount derives the expected unlock
     * code from it.
     */
    private int regCode;
    /**
     * Code last typed by the user, saved so the constructor's check passes on later launches.
     */
    private int enteredCode;
    /**
     * Remaining trial launches, held in four bits of the record, so at most 15.
     */
    private int trialsLeft;
    private Command exitCommand;
    private Command backCommand;
    private Command okCommand;
    private TextBox inputBox;
    private List menuList;
    private Form infoForm;
    private Alert alert;
    private MIDlet midlet;
    private Display display;
    private Displayable nextScreen;
    private Runnable onActivated;
    public String address;
    public String message;
    private static Random random = new Random();
    /**
     * Set only after a send succeeds; it makes the register entry show a waiting alert instead of
     * the info form.
     */
    private boolean smsSent = false;
    /**
     * Grows by 2 on each updateLaunchCount call with a matching code and by 1 otherwise.
     */
    public static int launchCount;
    public static int trialsTotal;
    public static int savedTrials;
    public static boolean registered;
    public static boolean launchValid;

    public SmsRegistration(MIDlet midlet, Displayable nextScreen, Runnable onActivated) {
        this.midlet = midlet;
        this.nextScreen = nextScreen;
        display = Display.getDisplay(midlet);
        // The record must be loaded first, because updateLaunchCount compares the stored
        // enteredCode against regCode.
        loadRegistration();

        if (updateLaunchCount()) {
            System.out.print(new StringBuffer().append(launchCount).append(" ").append(registered).append(" ").append(launchValid).append(" ").toString());
            display.setCurrent(nextScreen);
            if (onActivated != null) {
                new Thread(onActivated).start();
            }
        } else {
            // Kept only on this path; menu actions start it once access is granted.
            this.onActivated = onActivated;
            buildScreens();
        }
    }

    private void buildScreens() {
        alert = new Alert(null, null, null, AlertType.ALARM);
        // -2 is Alert.FOREVER, so each alert stays until dismissed and then returns to the screen
        // passed with it.
        alert.setTimeout(-2);
        backCommand = new Command("Tro ve", Command.BACK, 1);
        okCommand = new Command("Dong y", Command.OK, 1);
        exitCommand = new Command("Thoat", Command.EXIT, 1);
        menuList = new List("Emap - Ban do dien tu", Choice.IMPLICIT,
                new String[]{
                    "Tiep tuc", "Dang Ky", "Nhap ma DK"
                },
                null);
        menuList.addCommand(exitCommand);
        menuList.addCommand(okCommand);
        menuList.setCommandListener(this);

        // Numeric entry of at most five characters, parsed into enteredCode on OK.
        inputBox = new TextBox("Dang ky", null, 5, TextField.NUMERIC);
        inputBox.addCommand(backCommand);
        inputBox.addCommand(okCommand);
        inputBox.setCommandListener(this);

        infoForm = new Form(null, new Item[]{
            new StringItem(null, "Chuong trinh se tu dong nhan tin dang ky den tong dai 8600 (10.000d). Khi tin nhan gui thanh cong ban se nhan duoc tin nhan tra loi voi so dang ky")
        });
        infoForm.addCommand(okCommand);
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);
        display.setCurrent(menuList);
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == infoForm) {
            if (c == backCommand) {
                display.setCurrent(menuList);
            } else if (c == okCommand) {
                // Sends text ending in regCode to the fixed short number. The send runs on another
                // thread, so the menu is shown before the result alert.
                sendSms(new StringBuffer().append("FMA REG 007 004 ").append(regCode).toString(), "8600");
                display.setCurrent(menuList);
            }
        } else if (d == menuList) {
            if (c == exitCommand) {
                display.setCurrent(null);
                midlet.notifyDestroyed();
            } else if (c == List.SELECT_COMMAND || c == okCommand) {
                Display targetDisplay;
                Displayable target;
                switch (menuList.getSelectedIndex()) {
                    case 0:
                        // updateLaunchCount is called again first and adds to launchCount. Only
                        // when it still reports no valid code is trialsLeft decreased and saved
                        // before moving on. With zero trials left, an alert is shown over the
                        // menu.
                        if (trialsLeft > 0) {
                            if (!updateLaunchCount()) {
                                trialsLeft--;
                                saveRegistration();
                                display.setCurrent(nextScreen);
                                if (onActivated != null) {
                                    new Thread(onActivated).start();
                                }
                                System.out.print(new StringBuffer().append(launchCount).append(" ").append(trialsTotal).append(" ").append(savedTrials).append(" ").append(registered).append(" ").append(launchValid).append(" ").toString());
                                clearScreens();
                            }
                        } else {
                            alert.setString("Ban da het han dung thu. Moi ban dang ky.");
                            display.setCurrent(alert, menuList);
                        }
                        break;
                    case 1:
                        if (smsSent) {
                            alert.setString("Tin nhan da duoc gui den tong dai. Xin cho it phut de nhan duoc tin nhan tra loi voi so dang ky.");
                            display.setCurrent(alert, menuList);
                        } else {
                            targetDisplay = display;
                            target = infoForm;
                            targetDisplay.setCurrent(target);
                        }
                        break;
                    case 2:
                        targetDisplay = display;
                        target = inputBox;
                        targetDisplay.setCurrent(target);
                        break;
                    default:
                        break;
                }
            }
        } else if (d == inputBox) {
            if (c == backCommand) {
                display.setCurrent(menuList);
            } else if (c == okCommand && inputBox.getString().length() > 0) {
                enteredCode = Integer.parseInt(inputBox.getString());
                // launchCount restarts at zero, so after a matching code it reads 2.
                launchCount = 0;
                if (updateLaunchCount()) {
                    // Saving stores the accepted enteredCode, so the constructor's check passes on
                    // the next launch.
                    saveRegistration();
                    display.setCurrent(nextScreen);
                    if (onActivated != null) {
                        new Thread(onActivated).start();
                    }
                    clearScreens();
                } else if (inputBox.getString().compareTo("24550") == 0) {
                    sendSms(new StringBuffer().append("FMA REG 007 004 ").append(regCode).toString(), "84900000001");
                    display.setCurrent(menuList);
                } else {
                    alert.setString("Ma dang ky khong hop le");
                    display.setCurrent(alert, inputBox);
                }
            }
        }
    }

    private void clearScreens() {
        // Runs once access is granted. Dropping these references lets the screens be collected,
        // and later commandAction calls match no screen.
        exitCommand = null;
        inputBox = null;
        backCommand = null;
        okCommand = null;
        menuList = null;
        infoForm = null;
        onActivated = null;
    }

    private boolean updateLaunchCount() {
        //! Tinh launch count
        int lastLaunchCount = launchCount;
        // The expected code is (regCode * 1234) % 10000; e.g. regCode 1000 gives 1234000 % 10000 =
        // 4000.
        launchCount += (enteredCode == (regCode * 1234) % 10000) ? 2 : 1;
        // True only when this call added 2, i.e. the stored code matched.
        launchValid = (launchCount - lastLaunchCount) == 2;
        return launchValid;
    }

    private void loadRegistration() {
        byte[] record;
        // Only a record of exactly 10 bytes is unpacked. Bytes 0–3 hold regCode and 4–7
        // enteredCode. Byte 8 holds trialsLeft in the low nibble and trialsTotal in the high one,
        // and byte 9 holds the registered flag.
        if (recordStoreExists("REGEmap") && (record = readRecord("REGEmap")).length == 10) {
            regCode = readInt(0, record);
            enteredCode = readInt(4, record);
            trialsLeft = record[8] & 0xf;
            trialsTotal = (record[8] >> 4) & 0xf;
            registered = record[9] == 1;
        }
        // A missing or unusable record leaves regCode at 0, which fails this range test. A fresh
        // code in 1000..9999 and 15 trials are then generated and saved.
        if (regCode < 1000 || regCode >= 10000 || trialsLeft > 15) {
            regCode = randomBelow(9000) + 1000;
            enteredCode = 0;
            trialsLeft = 15;
            trialsTotal = 15;
            registered = false;
            saveRegistration();
        }
    }

    private void saveRegistration() {
        byte[] record = new byte[10];
        writeInt(regCode, 0, record);
        writeInt(enteredCode, 4, record);
        // trialsLeft goes into both nibbles, so a later load reads trialsTotal equal to the
        // trialsLeft saved here; e.g. 14 is stored as 0xEE.
        record[8] = (byte) ((trialsLeft << 4) | trialsLeft);
        record[9] = (byte) (registered ? 1 : 0);
        savedTrials = trialsLeft;
        writeRecord(record, "REGEmap");
    }

    /**
     * Runs on the sending thread. registered only records that the message went out; access still
     * depends on the code check.
     */
    private void onSmsSent() {
        smsSent = true;
        registered = true;
        saveRegistration();
        alert.setString("Tin nhan da duoc gui den tong dai. Xin cho it phut de nhan duoc tin nhan tra loi voi so dang ky.");
        display.setCurrent(alert, menuList);
    }

    private void onSmsFailed() {
        alert.setString("Khong gui duoc tin nhan! Hay kiem tra lai tai khoan dien thoai va cho phep chuong trinh duoc gui tin nhan.");
        display.setCurrent(alert, menuList);
    }

    private void sendSms(String message, String address) {
        // The fields carry the arguments to run, so they are set before the thread starts.
        this.address = address;
        this.message = message;
        new Thread(this).start();
    }

    public final void run() {
        String url = new StringBuffer("sms://").append(address).toString();
        MessageConnection messageConnection = null;
        try {
            messageConnection = (MessageConnection) Connector.open(url);
            final BinaryMessage newMessage = (BinaryMessage) messageConnection.newMessage("binary");
            newMessage.setAddress(url);
            newMessage.setPayloadData(message.getBytes());
            messageConnection.send(newMessage);
            onSmsSent();
        } catch (Throwable t) {
            onSmsFailed();
            System.out.println("Send caught: ");
            t.printStackTrace();
        }
        // The connection is closed after either outcome; a close error is only printed.
        if (messageConnection != null) {
            try {
                messageConnection.close();
            } catch (IOException ex) {
                System.out.println("Closing connection caught: ");
                ex.printStackTrace();
            }
        }
    }

    private static boolean recordStoreExists(String recordStoreName) {
        try {
            RecordStore recordStore;
            (recordStore = RecordStore.openRecordStore(recordStoreName, false)).closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static byte[] readRecord(String recordStoreName) {
        try {
            RecordStore openRecordStore;
            // The single record lives at ID 1; any exception yields null.
            byte[] record = (openRecordStore = RecordStore.openRecordStore(recordStoreName, false)).getRecord(1);
            openRecordStore.closeRecordStore();
            return record;
        } catch (Exception ex) {
            return null;
        }
    }

    private static void writeRecord(byte[] record, String recordStore) {
        try {
            RecordStore openRecordStore;
            // An empty store gets its first record through addRecord, which receives ID 1;
            // otherwise record 1 is overwritten. Errors are printed and the write is lost.
            if ((openRecordStore = RecordStore.openRecordStore(recordStore, true)).getNumRecords() == 0) {
                openRecordStore.addRecord(record, 0, record.length);
            } else {
                openRecordStore.setRecord(1, record, 0, record.length);
            }
            openRecordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static int toUnsigned(byte b) {
        return (b >= 0) ? b : (b + 256);
    }

    private static int readInt(int start, byte[] data) {
        // Big-endian; e.g. bytes 0x00, 0x00, 0x04, 0xD2 give 1234.
        return (toUnsigned(data[start]) << 24) | (toUnsigned(data[start + 1]) << 16) | (toUnsigned(data[start + 2]) << 8) | toUnsigned(data[start + 3]);
    }

    private static void writeInt(int value, int start, byte[] data) {
        // Inverse of readInt: the high byte goes first, so 1234 is written as 0x00, 0x00, 0x04,
        // 0xD2.
        data[start] = (byte) ((value >> 24) & 0xff);
        data[start + 1] = (byte) ((value >> 16) & 0xff);
        data[start + 2] = (byte) ((value >> 8) & 0xff);
        data[start + 3] = (byte) (value & 0xff);
    }

    private static int randomBelow(int x) {
        // nextInt() % x lies in -(x-1)..x-1, and negating a negative remainder gives 0..x-1. With
        // x = 9000 plus 1000, regCode lands in 1000..9999.
        int r = random.nextInt() % x;
        return (r < 0) ? -r : r;
    }
}
