package com.bea.netuix.servlets.controls.window;

import com.bea.netuix.nf.UIControl;

/**
 * The titlebar control of a portlet window.
 */
public class Titlebar extends UIControl {
}
