/*
 * onInit fills a shown dialog; onResult reads it back when OK is pressed.
 */
package com.dalvirio.daysanddates;

import android.support.v7.app.AlertDialog;

public interface ICustomViewDialogCallback {
    public void onInit(AlertDialog view);
    public void onResult(AlertDialog view);
}
