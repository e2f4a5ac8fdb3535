/*
 * Holds one state update together with two status messages.
 */
package com.melletra.keywe;

public class MainViewState {
    SetStateParams stateInfo;
    ShowStatusParams statusMsg;
    ShowStatusParams spinnerState;
}
