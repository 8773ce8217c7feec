/*
 * Base for edits that wrap another UndoableEdit and forward each UndoableEdit call to it
 * unchanged, so a subclass overrides only the calls it changes. performEdit is forwarded only when
 * the wrapped edit is also a PerformableEdit; otherwise it throws UnsupportedOperationException.
 */
package edu.lorvero.sss.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;

public abstract class UndoDecorator implements UndoableEdit, PerformableEdit {

	private static final Logger log = Logger.getLogger(UndoDecorator.class);

    protected final UndoableEdit wrapped;

    public UndoDecorator(UndoableEdit wrapped) {
        this.wrapped = wrapped;
    }

    public void performEdit() {
        if (wrapped instanceof PerformableEdit) {
            ((PerformableEdit) wrapped).performEdit();
        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

	public void die() {
		this.wrapped.die();
	}

	public void undo() throws CannotUndoException {
		this.wrapped.undo();
	}

	public void redo() throws CannotRedoException {
		this.wrapped.redo();
	}

	public boolean canUndo() {
		return wrapped.canUndo();
	}

	public boolean canRedo() {
		return wrapped.canRedo();
	}

	/**
	 * Merging is decided by the wrapped edit, so absorbed edits end up inside it and not in this
	 * decorator.
	 */
	public boolean addEdit(UndoableEdit anEdit) {
		return this.wrapped.addEdit(anEdit);
	}

	public boolean replaceEdit(UndoableEdit anEdit) {
		return wrapped.replaceEdit(anEdit);
	}

	public boolean isSignificant() {
		return wrapped.isSignificant();
	}

	public String getPresentationName() {
		return wrapped.getPresentationName();
	}

	public String getUndoPresentationName() {
		return wrapped.getUndoPresentationName();
	}

	public String getRedoPresentationName() {
		return wrapped.getRedoPresentationName();
	}
}
