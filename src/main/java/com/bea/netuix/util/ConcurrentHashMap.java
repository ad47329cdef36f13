package com.bea.netuix.util;

/**
 * The map that the portal framework uses where several requests share one.
 */
public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap {
}
