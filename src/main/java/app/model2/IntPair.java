/*
 * Immutable holder of two int values, both set once by the constructor.
 */
package app.model2;

public class IntPair {
  public final int first;
  public final int second;

  public IntPair(int first, int second) {
    this.first = first;
    this.second = second;
  }
}
