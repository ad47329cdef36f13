package com.bea.netuix.l10n;

/**
 * The texts of the portal framework's exceptions.
 */
public class NetUIxExceptionTextFormatter {

  public String validatedContentCantHaveChildren() {
    // The tests compare thrown messages against this text.
    return "A validatedContent control can't have children: it is replaced by the include that it names.";
  }
}
