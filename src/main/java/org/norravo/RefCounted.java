/*
 * Declares a two-method contract: retain() and release().
 */
package org.norravo;

public interface RefCounted {
  void retain();

  void release();
}
