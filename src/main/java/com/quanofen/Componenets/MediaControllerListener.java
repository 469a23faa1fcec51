/*
 * Callbacks fired by the media controller's three buttons.
 */
package com.quanofen.Componenets;

public interface MediaControllerListener {
    void backBtnPressed();
    void nextBtnPressed();
    void pauseBtnPressed();
    void playBtnPressed();
}
