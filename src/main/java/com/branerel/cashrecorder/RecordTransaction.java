/*
 * Runs a MIDP phone app that records cash transactions in a record store named CashRecord and
 * pages through them. The entry form's Save command parses the typed fields into a shared
 * CashTransactionRecord and stamps it with the current time. saveRecord then packs it into one
 * byte record appended to the store. The list form tracks the shown record by counter, a 1-based
 * position. displayRecord, loadRecord and deleteRecord turn that position into a record ID through
 * recordId, because deleted IDs leave gaps. Each method that opens the store creates it if absent
 * and closes it in a finally block, so no store handle stays open between commands.
 */
package com.branerel.cashrecorder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordTransaction extends MIDlet implements CommandListener {
    private Form TransactionForm;
    private Form AllTransactionsForm;

    private TextField transactionCashAmount;
    private TextField transactionDescription;
    private TextField transactionNecessity;
    private StringItem allTransactionsCashAmount;
    private StringItem allTransactionsDescription;
    private StringItem allTransactionsNecessity;
    private Command saveTransactionCommand;
    private Command gotoAllTransactionsCommand;
    private Command nextCommand;
    private Command previousCommand;
    private Command gotoTransactionCommand;
    private Command screenCommand1;
    private Command screenCommand2;
    private Command itemCommand1;
    private StringItem allTransactionsRecord;
    private StringItem debugScreen1;
    private Image image1;
    private Image image2;
    private Command okCommand1;
    private Command deleteRecord;
    private Command deleteAllRecordsCommand;
    private Command deleteRecordCommand;
    private DateField allTransactionsDateField;
    private Command backCommand1;

    /**
     * 1-based position of the record on the list form; 0 when the store is empty or was just wiped
     * by deleteAllRecords.
     */
    int counter;

    public RecordTransaction() {
        initialize();
    }


    /**
     * Reused for every save: all four fields are overwritten before saveRecord, so nothing from an
     * earlier transaction carries over.
     */
    CashTransactionRecord cashTRec = new CashTransactionRecord();



    /**
     * Dispatches first on which form raised the command, then on the command itself; both forms
     * register this object as their listener.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == TransactionForm) {
            if (command == saveTransactionCommand) {
                // Both numeric fields must be non-empty. parseInt throws NumberFormatException on
                // "" or on a value above 2147483647; nothing is then saved and the fields keep what
                // was typed. NUMERIC input also allows a leading minus sign.
                try {
                    cashTRec.cashAmount = Integer.parseInt(get_transactionCashAmount().getString());
                    cashTRec.necessity = Integer.parseInt(get_transactionNecessity().getString());
                } catch (NumberFormatException ex) {
                    return;
                }
                cashTRec.description = get_transactionDescription().getString();
                // The timestamp is taken at save time; the entry form has no date input.
                cashTRec.dateTime = new Date(System.currentTimeMillis());

                if (!saveRecord(cashTRec)) { //*** WRITE DATA TO DISK ***//
                    return;
                }

                // Reached only after a successful save, so a failed parse or store write keeps the
                // typed input for another try.
                get_transactionDescription().setString("");
                get_transactionNecessity().setString("");
                get_transactionCashAmount().setString("");
                // The form stays current. Setting it again leaves MicroEmulator's form with no
                // focused field, and its next key press stops the host's event thread.
            } else if (command == gotoAllTransactionsCommand) {


                // The counter is a position, 1 to the number of records; starting from the count
                // shows the newest record.
                counter = recordsAmount();
                // With an empty store counter is 0 and displayRecord does nothing, so the list
                // form keeps whatever it showed before, "0/0" on first use.
                displayRecord(counter);

                getDisplay().setCurrent(get_AllTransactionsForm());
            }

        } else if (displayable == AllTransactionsForm) {
            if (command == previousCommand) {

                // Keeps the counter at 1 or above, so previous never asks for position 0.
                if (counter > 1) {
                    counter--;
                }
                displayRecord(counter);

            } else if (command == nextCommand) {

                // The count is read from the store on each press, so Next stops at the newest
                // record even after deletions.
                if (counter < recordsAmount()) {
                    counter++;
                }
                displayRecord(counter);

            } else if (command == deleteAllRecordsCommand) {

                // The list form is not refreshed here; its items keep the last shown values until
                // another record is displayed.
                deleteAllRecords();
            } else if (command == deleteRecordCommand) {

                // The counter is the position of the record on screen; deleteRecord finds its ID.
                deleteRecord(counter);
                // deleteRecord has already decremented counter on success. Deleting the last of
                // three records moves counter from 3 to 2, and the form then shows "2 of 2".
                displayRecord(counter);
            } else if (command == backCommand1) {

                getDisplay().setCurrent(get_TransactionForm());
            }

        }
    }

    /**
     * Called from the constructor, so the entry form is current before startApp runs.
     */
    private void initialize() {
        getDisplay().setCurrent(get_TransactionForm());
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public void exitMIDlet() {
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Each get_ method builds its object on first call and returns the same one afterwards, so the
     * command comparisons in commandAction match by identity.
     */
    public Form get_TransactionForm() {
        if (TransactionForm == null) {

            // Items appear top to bottom in array order.
            TransactionForm = new Form("TRANSACTION DETAILS", new Item[]{get_transactionCashAmount(), get_transactionNecessity(), get_transactionDescription(), get_debugScreen1()});
            TransactionForm.addCommand(get_saveTransactionCommand());
            TransactionForm.addCommand(get_gotoAllTransactionsCommand());
            TransactionForm.setCommandListener(this);
        }
        return TransactionForm;
    }

    public Form get_AllTransactionsForm() {
        if (AllTransactionsForm == null) {

            AllTransactionsForm = new Form("ALL TRANSACTION DETAILS", new Item[]{get_allTransactionsCashAmount(), get_allTransactionsNecessity(), get_allTransactionsDescription(), get_allTransactionsDateField(), get_allTransactionsRecord()});
            AllTransactionsForm.addCommand(get_nextCommand());
            AllTransactionsForm.addCommand(get_previousCommand());
            AllTransactionsForm.addCommand(get_deleteAllRecordsCommand());
            AllTransactionsForm.addCommand(get_deleteRecordCommand());
            AllTransactionsForm.addCommand(get_backCommand1());
            AllTransactionsForm.setCommandListener(this);
        }
        return AllTransactionsForm;
    }

    public TextField get_transactionCashAmount() {
        if (transactionCashAmount == null) {
            transactionCashAmount = new TextField("Cash Amount (cents)", null, 10, TextField.NUMERIC);
        }
        return transactionCashAmount;
    }

    public TextField get_transactionDescription() {
        if (transactionDescription == null) {
            transactionDescription = new TextField("Transaction Description", null, 50, TextField.ANY);
        }
        return transactionDescription;
    }

    public TextField get_transactionNecessity() {
        if (transactionNecessity == null) {
            // Two characters allow 0 to 99, or -9 to -1 when one character is the minus sign.
            transactionNecessity = new TextField("Transaction Necessity (%)", null, 2, TextField.NUMERIC);
        }
        return transactionNecessity;
    }

    public StringItem get_allTransactionsCashAmount() {
        if (allTransactionsCashAmount == null) {
            // The trailing newline in the label puts the value on the line below; " " is the text
            // until displayRecord fills it.
            allTransactionsCashAmount = new StringItem("Cash Amount (R)\n", " ");
        }
        return allTransactionsCashAmount;
    }

    public StringItem get_allTransactionsDescription() {
        if (allTransactionsDescription == null) {
            allTransactionsDescription = new StringItem("Transaction Description\n", " ");
            // Forces a line break after the description so the date field starts on its own row.
            allTransactionsDescription.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        }
        return allTransactionsDescription;
    }

    public StringItem get_allTransactionsNecessity() {
        if (allTransactionsNecessity == null) {
            allTransactionsNecessity = new StringItem("Transaction Necessity (%)\n", " ");
        }
        return allTransactionsNecessity;
    }

    public Command get_saveTransactionCommand() {
        if (saveTransactionCommand == null) {
            saveTransactionCommand = new Command("Save", Command.OK, 1);
        }
        return saveTransactionCommand;
    }

    public Command get_gotoAllTransactionsCommand() {
        if (gotoAllTransactionsCommand == null) {
            gotoAllTransactionsCommand = new Command("All Transactions", Command.CANCEL, 1);
        }
        return gotoAllTransactionsCommand;
    }

    public Command get_nextCommand() {
        if (nextCommand == null) {
            nextCommand = new Command("Next", Command.OK, 1);
        }
        return nextCommand;
    }

    public Command get_previousCommand() {
        if (previousCommand == null) {
            previousCommand = new Command("Previous", Command.CANCEL, 2);
        }
        return previousCommand;
    }

    public Command get_gotoTransactionCommand() {
        if (gotoTransactionCommand == null) {
            gotoTransactionCommand = new Command("Back", Command.BACK, 3);
        }
        return gotoTransactionCommand;
    }

    public Command get_screenCommand1() {
        if (screenCommand1 == null) {
            screenCommand1 = new Command("Screen", Command.SCREEN, 1);
        }
        return screenCommand1;
    }

    public Command get_screenCommand2() {
        if (screenCommand2 == null) {
            screenCommand2 = new Command("Screen", Command.SCREEN, 1);
        }
        return screenCommand2;
    }

    public Command get_itemCommand1() {
        if (itemCommand1 == null) {
            itemCommand1 = new Command("Item", Command.ITEM, 1);
        }
        return itemCommand1;
    }

    public StringItem get_allTransactionsRecord() {
        if (allTransactionsRecord == null) {
            // displayRecord replaces this with "N of M", N being counter and M the store's current
            // record count.
            allTransactionsRecord = new StringItem("Record", "0/0");
        }
        return allTransactionsRecord;
    }

    public StringItem get_debugScreen1() {
        if (debugScreen1 == null) {
            debugScreen1 = new StringItem("Debug Screen", "");
        }
        return debugScreen1;
    }

    public Image get_image1() {
        if (image1 == null) {
            try {
                image1 = Image.createImage("<No Image>");
            } catch (java.io.IOException e) {
            }
        }
        return image1;
    }

    public Image get_image2() {
        if (image2 == null) {
            try {
                image2 = Image.createImage("<No Image>");
            } catch (java.io.IOException e) {
            }
        }
        return image2;
    }

    public Command get_okCommand1() {
        if (okCommand1 == null) {
            okCommand1 = new Command("Ok", Command.OK, 1);
        }
        return okCommand1;
    }

    public Command get_deleteRecord() {
        if (deleteRecord == null) {
            deleteRecord = new Command("Ok", Command.OK, 1);
        }
        return deleteRecord;
    }

    public Command get_deleteAllRecordsCommand() {
        if (deleteAllRecordsCommand == null) {
            deleteAllRecordsCommand = new Command("Delete All Records", Command.OK, 3);
        }
        return deleteAllRecordsCommand;
    }

    public Command get_deleteRecordCommand() {
        if (deleteRecordCommand == null) {
            deleteRecordCommand = new Command("Delete Record", Command.OK, 1);
        }
        return deleteRecordCommand;
    }

    public DateField get_allTransactionsDateField() {
        if (allTransactionsDateField == null) {
            // DATE_TIME shows both the date and the time of the stored timestamp.
            allTransactionsDateField = new DateField("Transaction Date & Time", DateField.DATE_TIME);
        }
        return allTransactionsDateField;
    }

    public Command get_backCommand1() {
        if (backCommand1 == null) {
            backCommand1 = new Command("Back", Command.BACK, 1);
        }
        return backCommand1;
    }

    /**
     * Appends one record laid out as amount, necessity, timestamp, then description bytes with no
     * length prefix; loadRecord reads the fields back in that order. dateTime and description must
     * be non-null, since the conversions run outside any try. Returns false only when opening the
     * store or adding the record fails.
     */
    public boolean saveRecord(CashTransactionRecord cashTRecord)
    {
        byte[] cashBytes = ConvertTypes.intToBytes(cashTRecord.cashAmount);
        byte[] necessityBytes = ConvertTypes.intToBytes(cashTRecord.necessity);
        byte[] dateTimeBytes = ConvertTypes.longToBytes(cashTRecord.dateTime.getTime());
        // getBytes and loadRecord's new String both use the platform default encoding, so they
        // agree on one device.
        byte[] descriptionBytes = cashTRecord.description.getBytes();

//APPEND BYTE ARRAYS BEGIN *************************************************************************************
        ByteArrayOutputStream byteOutput = null;
        try {
            byteOutput = new ByteArrayOutputStream();

            byteOutput.write(cashBytes);
            byteOutput.write(necessityBytes);
            byteOutput.write(dateTimeBytes);
            byteOutput.write(descriptionBytes);
        } catch (Exception ex) {
        } finally {
            if (byteOutput != null) {
                try {
                    byteOutput.close();
                } catch (Exception ex) {
                }
            }
        }
        // ByteArrayOutputStream.close does not discard its buffer, so the bytes are still
        // available here.
        byte[] allBytes = byteOutput.toByteArray();
//APPEND BYTE ARRAYS END  *************************************************************************************

        RecordStore myStore = null;

        try {
            // openRecordStore with true creates the store on first save.
            myStore = RecordStore.openRecordStore("CashRecord", true);

            // The new record gets the store's next record ID, so IDs rise in save order and
            // recordId's ascending scan keeps positions in save order.
            myStore.addRecord(allBytes, 0, allBytes.length);

        } catch (Exception ex) {
            return false;
        } finally {
            if (myStore != null) {
                try {
                    myStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }


    /**
     * Returns a record with the defaults 0, 0, "EMPTY" and a null date when the store cannot be
     * opened or no record exists at that position.
     */
    private CashTransactionRecord loadRecord(int index)
    {
        byte[] cashBytes = new byte[4];
        byte[] necessityBytes = new byte[4];
        byte[] dateTimeBytes = new byte[8];
        byte[] descriptionBytes = null;
        byte[] allBytes = null;

        CashTransactionRecord outRec = new CashTransactionRecord();
        RecordStore myStore = null;

        //READ FROM DISK
        try {
            myStore = RecordStore.openRecordStore("CashRecord", true);

            // The index is a position, not a record ID; recordId finds the ID for getRecord.
            allBytes = myStore.getRecord(recordId(myStore, index));

        } catch (Exception ex) {
            return outRec;
        } finally {
            if (myStore != null) {
                try {
                    myStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
//EXTRACT BYTES FROM BYTE ARRAY BEGIN  *************************************************************************************
        ByteArrayInputStream byteInput = null;
        try {
            byteInput = new ByteArrayInputStream(allBytes);

            byteInput.read(cashBytes);
            byteInput.read(necessityBytes);
            byteInput.read(dateTimeBytes);

            // After the 16 fixed bytes, available is what remains; a 19-byte record leaves 3 bytes
            // for the description.
            descriptionBytes = new byte[byteInput.available()];
            byteInput.read(descriptionBytes);
        } catch (Exception ex) {
        } finally {
            if (byteInput != null) {
                try {
                    byteInput.close();
                } catch (Exception ex) {
                }
            }
        }
//EXTRACT BYTES FROM BYTE ARRAY END   *************************************************************************************

        outRec.cashAmount = ConvertTypes.bytesToInt(cashBytes);
        outRec.necessity = ConvertTypes.bytesToInt(necessityBytes);
        outRec.dateTime = new Date(ConvertTypes.bytesToLong(dateTimeBytes));
        outRec.description = new String(descriptionBytes);


        return outRec;
    }

    /**
     * Does nothing for positions outside 1 to the record count, so the form keeps its previous
     * contents.
     */
    public void displayRecord(int index)
    {
        if ((index > 0) && (index <= recordsAmount())) {

            // This local shadows the field holding the entry form's data, so loading for display
            // never overwrites a pending entry.
            CashTransactionRecord cashTRec = loadRecord(index);


            get_allTransactionsCashAmount().setText(Integer.toString(cashTRec.cashAmount));
            get_allTransactionsNecessity().setText(Integer.toString(cashTRec.necessity));
            get_allTransactionsDescription().setText(cashTRec.description);
            get_allTransactionsDateField().setDate(cashTRec.dateTime);


            // Labels with counter rather than index; the two match because every caller passes
            // counter.
            get_allTransactionsRecord().setText(String.valueOf(counter) + " of " + String.valueOf(recordsAmount()));
        }
    }

    /**
     * Returns 0 if the store cannot be opened; opening with true also creates an empty store when
     * none exists.
     */
    public int recordsAmount()
    {
        int numRecords = 0;
        RecordStore myStore = null;

        //READ FROM DISK
        try {
            myStore = RecordStore.openRecordStore("CashRecord", true);
            numRecords = myStore.getNumRecords();

        } catch (Exception ex) {
        } finally {
            if (myStore != null) {
                try {
                    myStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        return numRecords;
    }

    public void deleteAllRecords() {
        //DELETE FROM DISK
        try {
            // Removes the whole store; the next method that opens it recreates it empty. A missing
            // store throws, and that is ignored.
            RecordStore.deleteRecordStore("CashRecord");

        } catch (Exception ex) {
        }
        counter = 0;

    }

    /**
     * index is a position as counter holds it. counter is decremented only when the deletion
     * succeeds, so the list then points at the record before the deleted one.
     */
    public void deleteRecord(int index) {
        RecordStore myStore = null;
        //DELETE FROM DISK
        try {
            myStore = RecordStore.openRecordStore("CashRecord", true);
            myStore.deleteRecord(recordId(myStore, index));
            counter--;
        } catch (Exception ex) {
        } finally {
            if (myStore != null) {
                try {
                    myStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns the ID of the index-th record still in the store, counting in record-ID order. MIDP
     * never reuses or renumbers IDs, so after a deletion positions and IDs differ.
     */
    private int recordId(RecordStore myStore, int index) throws RecordStoreException {
        int id = 0;
        // Walks IDs upward from 1 and counts only those that still exist. Example: IDs 1 and 3
        // exist, 2 was deleted, next ID is 4; for index 2, ID 1 counts (index 1), ID 2 throws and
        // is skipped, ID 3 counts (index 0), and the loop ends returning 3.
        while (index > 0 && ++id < myStore.getNextRecordID()) {
            try {
                myStore.getRecordSize(id);
                index--;
            } catch (InvalidRecordIDException ex) {
            }
        }
        // An index of 0 returns 0. An index past the last record returns the next unused ID, which
        // getRecord and deleteRecord reject.
        return id;
    }

    /**
     * Empty because the constructor already made the entry form current.
     */
    public void startApp() {
    }

    public void pauseApp() {
    }

    /**
     * No store handles are held between calls, so there is nothing to release here.
     */
    public void destroyApp(boolean unconditional) {
    }

}
