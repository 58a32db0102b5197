/*
 * Receives a text dialog's value, or null on cancel.
 */
package com.ls.iris.common.util;

import android.content.DialogInterface;

public interface DialogInputListener {

  void onInput(DialogInterface dialog, int id, String value);
}
