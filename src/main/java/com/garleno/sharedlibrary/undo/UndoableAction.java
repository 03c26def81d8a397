package com.garleno.sharedlibrary.undo;

/**
 * An action kept by UndoableActionStack. The name is shown in the undo and redo texts.
 */
public abstract class UndoableAction {
    public String name;

    public UndoableAction(String name) {
        this.name = name;
    }

    public abstract void doAction();

    public abstract void undoAction();

    /**
     * Hooks for subclasses that can block doing or undoing. The base versions return true.
     */
    public boolean doable() {
        return true;
    }

    public boolean undoable() {
        return true;
    }
}
