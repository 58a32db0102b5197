/*
 * Callback that receives the NewItemView that raised it together with a urn string.
 */
package com.ls.iris.apps.recorder.ui.view;

public interface NewItemListener {

    void onNewItem(NewItemView button, String urn);

}
