/*
 * Holds the three key groups that the display modes hide in turn, plus the current mode, which
 * renewShow sets or cycles.
 */
package org.zenvenix;

import java.util.Arrays;
import java.util.List;

/**
 * The key groups that the display modes hide, and the current display mode. Mode 0 shows every
 * button, 1 hides the keyboard keys, 2 the mouse keys too, 3 the direction keys too.
 */
public class MKbd {
  public List<String> mKeyList0 = Arrays.asList("ml", "mr", "mm", "ang");
  public List<String> mKeyList1 = Arrays.asList("dir", "w", "a", "s", "d", "<", ">", "^", "v");
  public List<String> mKeyList2 = Arrays.asList("tab", "bak", "alt", "ent", "com", "ctr", "esc",
          "shl", "shr", "`", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "=", "[", "]",
          "\\", ";", "'", ",", ".", "/");
  private int mShowMode = 0;

  /** A negative mode advances 0, 1, 2, 3, 0; the new mode is returned. */
  public int renewShow(int mode) {
    // For example, from mode 3 a negative argument gives (3 + 1) % 4 = 0, while a non-negative
    // argument is stored unchanged, even above 3.
    mShowMode = mode < 0 ? (mShowMode + 1) % 4 : mode;
    return mShowMode;
  }
}
