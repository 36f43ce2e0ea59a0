/*
 * Runs RecordTransaction in MicroEmulator's headless host and checks it through the same commands
 * a user would fire. start launches the MIDlet with an in-memory record store and waits for the
 * details form. save fills the three text fields and fires the save command. allTransactions
 * switches to the browse screen and waits for it, while press fires browse commands against that
 * screen. shown joins description and position so each check of the browse screen is a single
 * string comparison.
 */
package com.branerel.cashrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts RecordTransaction in MicroEmulator's headless host and drives it through its commands. */
public class RecordTransactionTest {
    /**
     * Set anew by start before every test, so tests never share a MIDlet instance.
     */
    private RecordTransaction midlet;

    @Before
    public void start() throws Exception {
        // "--rms memory" keeps records out of persistent storage, which is why the check below can
        // expect zero records at every start; "--appclassloader system" loads the MIDlet through
        // the test's own loader, so the cast on the next line matches.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", RecordTransaction.class.getName()});
        midlet = (RecordTransaction) MIDletBridge.getCurrentMIDlet();
        assertEquals(0, midlet.recordsAmount());
        waitFor(midlet.get_TransactionForm());
    }

    /**
     * Screen changes do not take effect at once, so this polls up to 100 times at 50 ms, about
     * five seconds, and then fails if the screen is still not current.
     */
    private void waitFor(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 100 && midlet.getDisplay().getCurrent() != screen; i++) {
            Thread.sleep(50);
        }
        assertSame(screen, midlet.getDisplay().getCurrent());
    }

    private void save(String cash, String necessity, String description) {
        midlet.get_transactionCashAmount().setString(cash);
        midlet.get_transactionNecessity().setString(necessity);
        midlet.get_transactionDescription().setString(description);
        // Fires save as if pressed on the details form, without waiting for any screen change.
        midlet.commandAction(midlet.get_saveTransactionCommand(), midlet.get_TransactionForm());
    }

    private void allTransactions() throws InterruptedException {
        midlet.commandAction(midlet.get_gotoAllTransactionsCommand(), midlet.get_TransactionForm());
        waitFor(midlet.get_AllTransactionsForm());
    }

    private void press(Command command) {
        midlet.commandAction(command, midlet.get_AllTransactionsForm());
    }

    /** What All Transactions shows: description and "n of m". */
    private String shown() {
        // For example, "tea 1 of 2" when tea is the first of two records.
        return midlet.get_allTransactionsDescription().getText() + " " + midlet.get_allTransactionsRecord().getText();
    }

    @Test
    public void startShowsTransactionDetails() {
        assertEquals("TRANSACTION DETAILS", ((Form) midlet.getDisplay().getCurrent()).getTitle());
    }

    @Test
    public void saveEmptiesTheFieldsAndNeedsACashAmount() throws Exception {
        save("250", "40", "tea");
        assertEquals("", midlet.get_transactionCashAmount().getString() + midlet.get_transactionNecessity().getString()
                + midlet.get_transactionDescription().getString());
        save("120", "80", "bread");
        assertEquals("", midlet.get_transactionDescription().getString());
        // With no cash amount nothing is stored and the fields keep their text, so the count stays
        // at the two earlier saves.
        save("", "50", "milk");
        assertEquals("milk", midlet.get_transactionDescription().getString());
        assertEquals(2, midlet.recordsAmount());
        // The form must still take keys after a save, and the host still change screens.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Canvas.KEY_NUM1);
        allTransactions();
    }

    @Test
    public void allTransactionsShowsTheNewestAsSaved() throws Exception {
        save("250", "40", "tea");
        // The bracketing times let the stored date be checked against a window, since its exact
        // value is not known.
        long before = System.currentTimeMillis();
        save("-250", "5", "refund");
        long after = System.currentTimeMillis();
        allTransactions();
        assertEquals("-250", midlet.get_allTransactionsCashAmount().getText());
        assertEquals("5", midlet.get_allTransactionsNecessity().getText());
        assertEquals("refund 2 of 2", shown());
        Date saved = midlet.get_allTransactionsDateField().getDate();
        assertTrue(saved.getTime() >= before && saved.getTime() <= after);
    }

    @Test
    public void previousAndNextStopAtTheEnds() throws Exception {
        save("250", "40", "tea");
        save("120", "80", "bread");
        allTransactions();
        // The screen opens on the newest record, so next at 2 of 2 stays there.
        press(midlet.get_nextCommand());
        assertEquals("bread 2 of 2", shown());
        press(midlet.get_previousCommand());
        assertEquals("tea 1 of 2", shown());
        press(midlet.get_previousCommand());
        assertEquals("tea 1 of 2", shown());
        press(midlet.get_nextCommand());
        assertEquals("bread 2 of 2", shown());
    }

    @Test
    public void deleteRecordKeepsTheOthersInReach() throws Exception {
        save("250", "40", "tea");
        save("120", "80", "bread");
        save("300", "90", "milk");
        allTransactions();
        // Three records open at "milk 3 of 3"; previous moves to bread, and deleting bread shows
        // the record before it, tea.
        press(midlet.get_previousCommand());
        press(midlet.get_deleteRecordCommand());
        assertEquals("tea 1 of 2", shown());
        press(midlet.get_backCommand1());
        allTransactions();
        // Reopening the screen jumps back to the newest record, whatever position was left before.
        assertEquals("milk 2 of 2", shown());
        press(midlet.get_previousCommand());
        assertEquals("tea 1 of 2", shown());
        press(midlet.get_backCommand1());
        save("75", "20", "eggs");
        allTransactions();
        assertEquals("eggs 3 of 3", shown());
        // Records are now tea, milk, eggs: previous reaches milk, deleting it shows tea, and next
        // lands on "eggs 2 of 2".
        press(midlet.get_previousCommand());
        press(midlet.get_deleteRecordCommand());
        press(midlet.get_nextCommand());
        assertEquals("eggs 2 of 2", shown());
        // Deleting the first record leaves the position before it; a delete there removes nothing.
        press(midlet.get_previousCommand());
        press(midlet.get_deleteRecordCommand());
        press(midlet.get_deleteRecordCommand());
        // Only tea was removed by the two deletes, so eggs is the sole record left.
        press(midlet.get_nextCommand());
        assertEquals("eggs 1 of 1", shown());
    }

    @Test
    public void deleteAllRecordsEmptiesTheStore() throws Exception {
        save("250", "40", "tea");
        save("120", "80", "bread");
        allTransactions();
        press(midlet.get_deleteAllRecordsCommand());
        // Deleting all records brings the count to zero, and the next save is numbered from 1
        // again.
        assertEquals(0, midlet.recordsAmount());
        press(midlet.get_backCommand1());
        save("75", "20", "eggs");
        allTransactions();
        assertEquals("eggs 1 of 1", shown());
    }

    @Test
    public void backReturnsToTransactionDetails() throws Exception {
        allTransactions();
        press(midlet.get_backCommand1());
        waitFor(midlet.get_TransactionForm());
    }

    @Test
    public void exitEndsTheMIDlet() {
        midlet.exitMIDlet();
        // Once exited, the bridge no longer reports this instance as the current MIDlet.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
