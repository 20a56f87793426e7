/*
 * Receives the SettingRowView whose check box was just clicked.
 */
package com.baidu.input_spec;

interface StateChangeListener {

   void inform(SettingRowView vw);
}
