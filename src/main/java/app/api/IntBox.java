/*
 * Holds a single mutable int that every holder of the reference can change.
 */
package app.api;

public final class IntBox {
  public int value;

  public IntBox(int i) {
    value = i;
  }

}
