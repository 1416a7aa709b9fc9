package com.melvivik.android.etext.controller.notesmanager;

import android.os.Bundle;

import java.util.ArrayList;

/**
 *
 * This class preserves the state of the Notes Manager. A save point is
 * recorded for every pushed state and removed when it is popped.
 */
public class NotesManagerSaveState {
    ArrayList<ManagerSubState> noteStates;

    public NotesManagerSaveState() {
        noteStates = new ArrayList<ManagerSubState>();
    }

    public void pushSaveState(Class<?> classState, Bundle argState) {
        noteStates.add(new ManagerSubState(classState, argState));
    }

    public void popSaveState() {
        if (noteStates.size() != 0) {
            noteStates.remove(noteStates.size() - 1);
        }
    }

    public ArrayList<ManagerSubState> getManagerSubStates() {
        return noteStates;
    }

    public class ManagerSubState {
        Class<?> classState;
        Bundle argState;

        public ManagerSubState(Class<?> classState, Bundle argState) {
            this.classState = classState;
            this.argState = argState;
        }

        public Class<?> getClassState() {
            return classState;
        }

        public Bundle getArgState() {
            return argState;
        }
    }
}
