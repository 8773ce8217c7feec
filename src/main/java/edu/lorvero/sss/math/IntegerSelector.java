/*
 * Text field that turns comma-separated integers and inclusive dash ranges, such as "1-3, 7", into
 * a sorted set of distinct integers. The text is parsed once on construction, then again whenever
 * the user presses Enter or the field loses focus, through the inner Validator. An entry where
 * every token parses restores the normal selection colours and notifies registered change
 * listeners. Any bad token instead highlights the whole text in red on yellow and asks for focus
 * back. Callers only ever get copies of the set, never the live one.
 */
package edu.lorvero.sss.math;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IntegerSelector extends JTextField {
    
    private static final long serialVersionUID = -1;
    
    /**
     * Parsed values, replaced on every parse, including one that reports errors, so it may hold
     * only the tokens that did parse.
     */
    private SortedSet<Integer> integers = new TreeSet<Integer>();
    private Color normalHighlight;
    private Color normalForeground;
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public IntegerSelector(){
        this(null);
    }
    
    public IntegerSelector(String integerText) {
        // Captured before any error colouring so that a later valid entry can put them back.
        normalHighlight = getSelectionColor();
        normalForeground = getSelectedTextColor();
        Validator v = new Validator();
        addActionListener(v);
        addFocusListener(v);
        setText(integerText);
        parseIntegers(integerText);
    }

    public SortedSet<Integer> getIntegers() {
        return new TreeSet<Integer>(integers);
    }
    
    public List<Integer> getIntegerList() {
        return new ArrayList<Integer>(integers); 
    }
    
    /**
     * Lists each value separately, so the text "1-3" comes back as "1,2,3".
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        int size = integers.size();
        int i = 0;
        for (Integer integer : integers) {
            b.append(integer);
            if (++i < size)
                b.append(",");
        }
        return b.toString();
    }
    
    /**
     * Clears and refills integers, returning false if any token failed, while still keeping the
     * good ones. For "2-4, x, 4" the set becomes {2,3,4} and the result is false. A range whose
     * first bound is larger, like "5-3", adds nothing but still counts as valid.
     */
    private boolean parseIntegers(String text) {
        boolean perfect = true;
        integers.clear();
        String[] tokens = text == null || text.trim().length() == 0 ? new String[0] : text.split("\\s*,\\s*");
        for (String token : tokens) {
            if (token.contains("-")) {
                String ids[] = token.trim().split("\\s*-\\s*");
                try {
                    int first = Integer.parseInt(ids[0]);
                    int last  = Integer.parseInt(ids[1]);
                    for (int i = first; i <= last; i++)
                        integers.add(i);
                } catch (Exception ex) {
                    perfect = false;
                }
            } else {
                try {
                    integers.add(Integer.parseInt(token.trim()));
                } catch (Exception ex){ perfect = false; }
            }
        }
        return perfect;
    }
    
    class Validator implements ActionListener, FocusListener {

        public void actionPerformed(ActionEvent e) {
            validate(e.getActionCommand());
        }
        
        public void focusGained(FocusEvent e) {
            selectAll();
        }

        public void focusLost(FocusEvent e) {
            select(0,0);
            validate(getText());
        }

        private void validate(String newText) {
            if (parseIntegers(newText)) {
                setSelectedTextColor(normalForeground);
                setSelectionColor(normalHighlight);
                ChangeEvent e = new ChangeEvent(IntegerSelector.this);
                for (ChangeListener cl : listeners)
                    cl.stateChanged(e);
            } else {
                setSelectedTextColor(Color.red);
                setSelectionColor(Color.yellow);
                selectAll();
                requestFocusInWindow();
            }
        }
        
    }
    
    public void addChangeListener(ChangeListener listener) {
        listeners .add(listener);
    }

}
