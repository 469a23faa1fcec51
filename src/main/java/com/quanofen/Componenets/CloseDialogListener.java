/*
 * Callback interface with one method, run when a dialog closes.
 */
package com.quanofen.Componenets;

public interface CloseDialogListener {

    public void dialogClosed();
}
