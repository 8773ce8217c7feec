package edu.lorvero.sss.undo;

import javax.swing.undo.UndoableEdit;

/**
 * An undoable edit that can also carry out its change the first time.
 */
public interface PerformableEdit extends UndoableEdit {
    /** Applies the change without touching the undo state. */
    void performEdit();
}
