/*
 * Returns SharedViewModelName's class-name string, passed through Dagger's null check, which
 * throws on null.
 */
package com.solvivel.demobitrix.presentation;

import dagger.internal.Preconditions;

import injection.ViewModelKeyProvider;

public final class SharedViewModelKey implements ViewModelKeyProvider {
  public static String getKey() { return Preconditions.checkNotNullFromProvides(SharedViewModelName.getClassName()); }
}
