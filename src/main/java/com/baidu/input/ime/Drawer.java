package com.baidu.input.ime;

/**
 * Something drawn inside a DrawerHost's view.
 */
public interface Drawer {
}
