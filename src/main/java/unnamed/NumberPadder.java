/*
 * Left-pads numbers with zeros up to the digit count set by setDigits; with 3 digits, pad(7) gives
 * "007" and pad(42) gives "042".
 */
package unnamed;

public class NumberPadder {
  private long scale = 1;
  static public NumberPadder create() {
    return new NumberPadder();
  }
  private NumberPadder(){};
  public void setDigits(int digits) {
    scale = 1;
    for (int i = 1; i < digits; i++) {
      scale *= 10;
    }
  }
  public String pad(long value) {
    StringBuffer sb = new StringBuffer();
    for (long i = scale; i > 1; i /= 10) {
      if (value < i) {
        sb.append(0);
      } else {
        break;
      }
    }
    sb.append(value);
    return(sb.toString());
  }
}
