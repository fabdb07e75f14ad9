package com.lanrebex.component;

/**
 * This class contains the three constants "LEFT", "INNER", and "RIGHT" (with
 * the values -1, 0, and 1 respectively) used to identify the position of a
 * label relative to the form control it applies to.
 * 
 * A label can be part of the content of a form control, or its sibling to the
 * left or to the right.
 * 
 */
public final class Label {
  
  /**
   * The private constructor prevents instances; only the constants and the static method are used.
   */
  private Label() {}
  
  public static final short LEFT = -1, INNER = 0, RIGHT = 1;
  
  /**
   * This static method returns the String representation of a Label position.
   * For example, -1 returns "LEFT", 0 returns "INNER", and 1 returns "RIGHT".
   * Any other value is returned as its number.
   * 
   * @param position
   *          the constant representing the position of a Label
   * @return the String representation of the position
   */
  public static String positionToString(short position) {
    switch (position) {
      case LEFT:
        return "LEFT";
      case INNER:
        return "INNER";
      case RIGHT:
        return "RIGHT";
      default:
        // Any other position becomes its decimal text, e.g. 2 gives "2".
        return position + "";
    }
  }
}
