/*
 * Keeps undo and redo history as two linked lists used as stacks, each with its newest action at
 * the head. Doing a new action clears the redo list. Undo moves the head from done to undone, and
 * redo moves it back, each running the action's own undo or do step. The head's name supplies the
 * labels for undo and redo controls.
 */
package com.garleno.sharedlibrary.undo;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import java.util.LinkedList;
import java.util.ListIterator;

public class UndoableActionStack {
    private LinkedList<UndoableAction> doneActionStack = new LinkedList<UndoableAction>();
    private LinkedList<UndoableAction> undoneActionStack = new LinkedList<UndoableAction>();

    public void doNewAction(UndoableAction action) {
        // An action that is not doable is dropped without running or being recorded. A recorded
        // one empties the redo list, since those actions followed a state that no longer exists.
        if(action.doable()) {
            action.doAction();
            doneActionStack.push(action);
            undoneActionStack.clear();
        }
    }

    public boolean undoAvailable() {
        // Only the head is checked, so one non-undoable action on top blocks undo of everything
        // beneath it.
        return (!doneActionStack.isEmpty() && doneActionStack.peek().undoable());
    }

    public String getNameOfNextActionToUndo() {
        return (!doneActionStack.isEmpty() ? doneActionStack.peek().name : null);
    }

    public String formatUndoText() {
        String nextActionToUndo = getNameOfNextActionToUndo();
        // Empty history gives the plain label; otherwise the action's name is formatted in.
        return nextActionToUndo == null ? StaticApp.getStr(R.string.undo) : StaticApp.getStr(R.string.format_undo, nextActionToUndo);
    }

    public boolean redoAvailable() {
        return (!undoneActionStack.isEmpty() && undoneActionStack.peek().doable());
    }

    public String getNameOfNextActionToRedo() {
        return (!undoneActionStack.isEmpty() ? undoneActionStack.peek().name : null);
    }

    public String formatRedoText() {
        String nextActionToRedo = getNameOfNextActionToRedo();
        return nextActionToRedo == null ? StaticApp.getStr(R.string.redo) : StaticApp.getStr(R.string.format_redo, nextActionToRedo);
    }

    public void undo() {
        if(undoAvailable()) {
            UndoableAction actionToUndo;
            actionToUndo = doneActionStack.pop();
            actionToUndo.undoAction();
            undoneActionStack.push(actionToUndo);
        }
    }


    public void redo() {
        if(redoAvailable()) {
            UndoableAction actionToRedo;
            actionToRedo = undoneActionStack.pop();
            actionToRedo.doAction();
            doneActionStack.push(actionToRedo);
        }
    }

    /**
     * Walks from newest to oldest and, once the given action is found by identity, removes it and
     * every older action. For example, head-to-tail C, B, A with B given leaves C. If it is absent
     * nothing changes, and the redo list is never touched.
     */
    public void removeAllDoneActionsUpToAndIncluding(UndoableAction actionToRemove) {
        ListIterator<UndoableAction> doneActionIterator = doneActionStack.listIterator();
        boolean removing = false;
        UndoableAction doneAction;
        while(doneActionIterator.hasNext()) {
            doneAction = doneActionIterator.next();
            if(removing || actionToRemove == doneAction) {
                removing = true;
                doneActionIterator.remove();
            }
        }
    }

    /**
     * Removes only the first identity match among done actions; the redo list is left as it is.
     */
    public void removeAction(UndoableAction actionToRemove) {
        ListIterator<UndoableAction> doneActionIterator = doneActionStack.listIterator();
        UndoableAction doneAction;
        while(doneActionIterator.hasNext()) {
            doneAction = doneActionIterator.next();
            if(actionToRemove == doneAction) {
                doneActionIterator.remove();
                break;
            }
        }
    }
}
