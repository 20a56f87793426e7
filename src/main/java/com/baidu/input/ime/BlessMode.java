/*
 * Enumerates two modes, NORMAL and BLESS, with no fields or behaviour.
 */
package com.baidu.input.ime;

public enum BlessMode {
  NORMAL,
  BLESS;
}
