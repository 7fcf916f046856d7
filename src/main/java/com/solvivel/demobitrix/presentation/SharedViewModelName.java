/*
 * Holds the fully qualified class name of SharedViewModel as a string.
 */
package com.solvivel.demobitrix.presentation;

public final class SharedViewModelName {
  public static String getClassName() {
    return "com.solvivel.demobitrix.presentation.SharedViewModel";
  }
}
