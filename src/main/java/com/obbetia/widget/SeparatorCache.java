/*
 * A mutable holder for a separator's position, string value and previous value.
 */
package com.obbetia.widget;

public class SeparatorCache {
  public int Position;
  public String Value;
  public int Previous;
}
