/*
 * Checks InputPanel's handling of typed input by setting its private text fields through
 * reflection and firing their action listeners. MessageListener callbacks are collected into a
 * list, and the last message is compared with the expected text. Each test enters a frequency and
 * bandwidth first where needed, so the bad value is the only invalid input. The calculator field
 * and the private unit choosers show the panel's state after input.
 */
package edu.lorvero.sss.tools.expoJnlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Test;

public class InputPanelTest {

    /** A non-numeric antenna count leaves the calculator as it was and tells the user so. */
    @Test
    public void nonNumericAntennaCountIsRejectedWithAMessage() throws Exception {
        // A fresh panel per test, so former values are the panel's starting ones, e.g. 25
        // antennas.
        InputPanel panel = new InputPanel();
        final List<String> messages = new ArrayList<String>();
        panel.addListener(new MessageListener() {
            public void receiveMessage(String msg) {
                messages.add(msg);
            }
        });
        enter(panel, "frequencyValueInput", "10");
        enter(panel, "bandwidthValueInput", "100");
        // "abc" fails as a number, so the antenna count must stay at its former value of 25.
        enter(panel, "antennaInput", "abc");

        assertEquals(25, panel.calculator.getNumberOfAntennas());
        // The last message is checked, as entering frequency and bandwidth may send messages of
        // their own.
        assertEquals("\"abc\" is not a valid number of antennas.  Reverting to former value of 25.",
                messages.get(messages.size() - 1));
    }

    /** A bad total time is reported as total time, with the former total. */
    @Test
    public void badTotalTimeIsReportedAsTotalTime() throws Exception {
        InputPanel panel = new InputPanel();
        final List<String> messages = new ArrayList<String>();
        panel.addListener(new MessageListener() {
            public void receiveMessage(String msg) {
                messages.add(msg);
            }
        });
        enter(panel, "frequencyValueInput", "10");
        enter(panel, "bandwidthValueInput", "100");
        enter(panel, "timeGrossInput", "abc");

        // After rejection the calculator still holds the former total, so its current value is
        // what the message must quote.
        assertEquals("\"abc\" is not a valid format for total time.  Reverting to former value of "
                + panel.calculator.getTimeTotal() + ".", messages.get(messages.size() - 1));
    }

    /** With only a frequency bandwidth entered, the empty velocity field's units stay locked. */
    @Test
    public void onlyTheEnteredBandwidthsUnitsUnlockBeforeAFrequency() throws Exception {
        InputPanel panel = new InputPanel();
        // Only bandwidth is entered; frequency and velocity stay empty.
        enter(panel, "bandwidthValueInput", "100");

        assertTrue(chooser(panel, "bandwidthUnitsChooser").isEnabled());
        assertFalse(chooser(panel, "velocityBwUnitsChooser").isEnabled());
    }

    private static JComboBox<?> chooser(InputPanel panel, String fieldName) throws Exception {
        // getDeclaredField finds only fields declared by InputPanel itself; setAccessible lets the
        // test read the private field.
        Field field = InputPanel.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        return (JComboBox<?>) field.get(panel);
    }

    /** Types the text into the named field and presses Enter. */
    private static void enter(InputPanel panel, String fieldName, String text) throws Exception {
        Field field = InputPanel.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        JTextField textField = (JTextField) field.get(panel);
        textField.setText(text);
        // Fires the field's action listeners, as pressing Enter would.
        textField.postActionEvent();
    }
}
