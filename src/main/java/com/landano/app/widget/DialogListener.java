/*
 * Declares the single callback through which a dialog returns a result object.
 */
package com.landano.app.widget;

/**
 * Receives what a CustomDialog hands back when its main button is pressed.
 */
public interface DialogListener {

	public void showDialog(Object obj);
}
