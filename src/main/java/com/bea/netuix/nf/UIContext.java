package com.bea.netuix.nf;

/**
 * The context that a control tree is built for.
 */
public interface UIContext {
}
