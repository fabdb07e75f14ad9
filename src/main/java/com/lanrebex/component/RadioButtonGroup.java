package com.lanrebex.component;

import java.util.ArrayList;

/**
 * This is a list of RadioButtonComponents that share the same name.
 * 
 * Permuting the group checks its RadioButtonComponents one after another.
 * 
 */
class RadioButtonGroup extends ArrayList<RadioButtonComponent> implements Permutable {

  private static final long serialVersionUID = 8729797085452297861L;

  private int permuteIndex = 0;

  public RadioButtonGroup() {
    super();
  }

  @Override
  public int getPermutationsCount(Object[] values) {
    return size();
  }

  @Override
  public void permute(Object[] values) {
    // Each call checks the next button, which unchecks the others, and wraps after the last; an
    // empty group is left alone.
    if (size() > 0){
      RadioButtonComponent radio = get(permuteIndex);
      radio.setChecked(true);
      if (permuteIndex == size() - 1) {
        permuteIndex = 0;
      } else {
        permuteIndex++;
      }
    }
  }

}
