package com.bea.netuix.servlets.controls.window;

import com.bea.netuix.nf.UIControl;

/**
 * The content control of a portlet window.
 */
public class Content extends UIControl {
}
