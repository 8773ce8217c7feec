package edu.lorvero.sss.tools.expoJnlp;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

public class InputPanelTest {

    /** A non-numeric antenna count leaves the calculator as it was and tells the user so. */
    @Test
    public void nonNumericAntennaCountIsRejectedWithAMessage() throws Exception {
        InputPanel panel = new InputPanel();
        final List<String> messages = new ArrayList<String>();
        panel.addListener(new MessageListener() {
            public void receiveMessage(String msg) {
                messages.add(msg);
            }
        });
        enter(panel, "frequencyValueInput", "10");
        enter(panel, "bandwidthValueInput", "100");
        enter(panel, "antennaInput", "abc");

        assertEquals(25, panel.calculator.getNumberOfAntennas());
        assertEquals("\"abc\" is not a valid number of antennas.  Reverting to former value of 25.",
                messages.get(messages.size() - 1));
    }

    /** Types the text into the named field and presses Enter. */
    private static void enter(InputPanel panel, String fieldName, String text) throws Exception {
        Field field = InputPanel.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        JTextField textField = (JTextField) field.get(panel);
        textField.setText(text);
        textField.postActionEvent();
    }
}
