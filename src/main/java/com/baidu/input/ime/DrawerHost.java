/*
 * Callbacks a Drawer uses to reach its host: removal, resizing, view.
 */
package com.baidu.input.ime;

import android.view.View;

public interface DrawerHost {

	void removeDrawer(Drawer drawer);

	View getView();

	void updateSize(Drawer drawer);

}
