/*
 * Receives the string picked in a list dialog.
 */
package com.ls.iris.common.util;

public interface ItemSelectListener {

  void onItemSelected(String item);
}
