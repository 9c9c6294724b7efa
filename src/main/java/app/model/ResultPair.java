package app.model;

import java.util.List;

import matrix.BitGrid;

/**
 * Pairs a BitGrid with a list; the list is stored without copying.
 */
public final class ResultPair {

  private final BitGrid first;
  private final List second;

  public ResultPair(BitGrid first, List second) {
    this.first = first;
    this.second = second;
  }

  public BitGrid getFirst() {
    return first;
  }

  public List getItems() {
    return second;
  }

}
