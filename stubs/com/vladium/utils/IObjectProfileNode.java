/*
 * Replacement for the object profiler library's profile node, which no registry serves.
 */
package com.vladium.utils;

public interface IObjectProfileNode {
  /** @return the bytes of the object and of all objects reachable from it */
  long size();
}
