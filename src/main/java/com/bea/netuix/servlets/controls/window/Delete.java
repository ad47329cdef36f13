package com.bea.netuix.servlets.controls.window;

import com.bea.netuix.nf.UIControl;

/**
 * The delete control of a portlet window.
 */
public class Delete extends UIControl {
}
