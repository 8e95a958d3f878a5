package com.fendavio.funnypics.utils;

// used to get back button event for edit text so that full screen can be go back from simple to immersive
public interface EditTextForContentDetailsImeBackListener {
    /**
     * Called on back key down with the field and its current text.
     */
    public abstract void onImeBack(EditTextForContentDetailsBackEvent ctrl, String enteredText);
}
