package app.model;

import java.util.List;

import com.google.zxing.common.BitMatrix;

/**
 * Pairs a BitMatrix with a list; the list is stored without copying.
 */
public final class ResultPair {

  private final BitMatrix first;
  private final List second;

  public ResultPair(BitMatrix first, List second) {
    this.first = first;
    this.second = second;
  }

  public BitMatrix getFirst() {
    return first;
  }

  public List getItems() {
    return second;
  }

}
