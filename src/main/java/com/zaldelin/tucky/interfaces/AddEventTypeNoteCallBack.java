/*
 * Callback with one argument-free method, called when the add operation succeeds.
 */
package com.zaldelin.tucky.interfaces;

public interface AddEventTypeNoteCallBack {
    void onAddEventTypeNoteSuccess();
}
