/*
 * Drives UndoableActionStack with an Action whose doAction and undoAction only append "+name" or
 * "-name" to a shared log, so each test checks the labels, the availability flags and the exact
 * order in which actions really ran. The doable and undoable flags are flipped after an action is
 * pushed, so the stack must read them at each do, undo or redo.
 */
package com.garleno.sharedlibrary.undo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The undo stack's rules that the waypoint and geofence editors rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UndoableActionStackTest {
    /**
     * Static, so every test shares it; each test empties it first so the final string holds only
     * its own calls.
     */
    static StringBuilder log = new StringBuilder();

    static class Action extends UndoableAction {
        boolean doable = true;
        boolean undoable = true;

        Action(String name) {
            super(name);
        }

        @Override
        public void doAction() {
            log.append("+").append(name);
        }

        @Override
        public void undoAction() {
            log.append("-").append(name);
        }

        @Override
        public boolean doable() {
            return doable;
        }

        @Override
        public boolean undoable() {
            return undoable;
        }
    }

    @Test
    public void undoAndRedoWalkTheHistoryAndANewActionDropsTheRedos() {
        log.setLength(0);
        UndoableActionStack stack = new UndoableActionStack();
        assertEquals("Undo", stack.formatUndoText());
        stack.doNewAction(new Action("a"));
        stack.doNewAction(new Action("b"));
        assertEquals("Undo b", stack.formatUndoText());

        // The third undo finds nothing left and logs nothing, so the log shows only -b-a.
        stack.undo();
        stack.undo();
        stack.undo();
        assertFalse(stack.undoAvailable());
        assertEquals("Redo a", stack.formatRedoText());
        stack.redo();
        assertEquals("Undo a", stack.formatUndoText());
        assertEquals("Redo b", stack.formatRedoText());

        // Pushing c discards the pending redo of b, and the redo label falls back to the bare
        // "Redo".
        stack.doNewAction(new Action("c"));
        assertFalse(stack.redoAvailable());
        assertEquals("Redo", stack.formatRedoText());
        assertEquals("+a+b-b-a+a+c", log.toString());
    }

    @Test
    public void blockedActionsAreNotRunAndABlockedTopStopsUndoAndRedo() {
        log.setLength(0);
        UndoableActionStack stack = new UndoableActionStack();
        Action notDoable = new Action("x");
        notDoable.doable = false;
        // A not-doable action is neither run (no +x in the log) nor kept.
        stack.doNewAction(notDoable);
        assertFalse(stack.undoAvailable());

        stack.doNewAction(new Action("a"));
        Action b = new Action("b");
        stack.doNewAction(b);
        b.undoable = false;
        // With b refusing undo, nothing is undone and a below it cannot be reached either, yet the
        // label still names b.
        stack.undo();
        assertFalse(stack.undoAvailable());
        assertEquals("Undo b", stack.formatUndoText());

        b.undoable = true;
        stack.undo();
        b.doable = false;
        stack.redo();
        assertFalse(stack.redoAvailable());
        assertEquals("+a+b-b", log.toString());
    }

    @Test
    public void removingDoneActionsKeepsNewerOnesAndTheRedos() {
        log.setLength(0);
        UndoableActionStack stack = new UndoableActionStack();
        Action a = new Action("a");
        Action b = new Action("b");
        Action c = new Action("c");
        Action d = new Action("d");
        stack.doNewAction(a);
        stack.doNewAction(b);
        stack.doNewAction(c);
        stack.doNewAction(d);
        stack.undo();

        // Drops a and b without undoing them; c stays on top and the undone d stays redoable.
        stack.removeAllDoneActionsUpToAndIncluding(b);
        assertEquals("Undo c", stack.formatUndoText());
        stack.removeAction(c);
        assertFalse(stack.undoAvailable());
        assertEquals("Redo d", stack.formatRedoText());

        stack.doNewAction(a);
        stack.doNewAction(b);
        stack.doNewAction(c);
        // Removing b from the middle does not run its undo, so the two undos log -c-a and b is
        // never undone.
        stack.removeAction(b);
        stack.undo();
        stack.undo();
        assertFalse(stack.undoAvailable());
        assertEquals("+a+b+c+d-d+a+b+c-c-a", log.toString());
    }
}
