/*
 * Replacement for the object profiler library, which no registry serves: the size of an object
 * graph is handed on to JOL.
 */
package com.vladium.utils;

import org.openjdk.jol.info.GraphLayout;

public class ObjectProfiler {

  public static IObjectProfileNode profile(Object o) {
    final long size = GraphLayout.parseInstance(o).totalSize();
    return new IObjectProfileNode() {
      public long size() {
        return size;
      }
    };
  }
}
