package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.NotFound;

/**
 * Represents an &lt;option&gt; within a SelectComponent. Its state can be
 * either selected or not selected.
 * 
 * If the SelectComponent the OptionComponent belongs to does not have multiple
 * enabled, then selecting one OptionComponent deselects all of its siblings.
 * 
 */
class OptionComponent {

  public Element element;
  String value = null;
  boolean selected;
  SelectComponent selectComponent; // null indicates no select is involved, so
                                   // no single vs. multiple select logic

  public OptionComponent(Element optionElement, SelectComponent inSelectComponent) {

    this.selectComponent = inSelectComponent;
    this.element = optionElement;
    selected = element.hasKeyword("selected");
    try {
      value = element.getAt("value");
    } catch (NotFound donotcare) {
      // nothing
    }
    // Without a value attribute the trimmed inner text becomes the value.
    if (value == null) {
      // get inner text instead if exists
      value = element.innerText().trim();
    }
  }

  public void setValue(String newVal) {
    value = newVal;
  }

  public String getValue() {
    return value;
  }

  /**
   * Always reads the element's text, even after setValue changed the value.
   */
  public String getText() {
    return element.innerText().trim();
  }

  /**
   * Sets the state to be selected or not selected. If multipleEnabled of the
   * select is false, then all its sibling OptionComponents should have
   * setSelected called with false.
   * 
   * @param select
   *          specifies if it should be selected
   */
  public void setSelected(boolean select) {
    // Selecting in a single select clears every other option; deselecting touches only this one.
    // The recursive calls pass false, so they stop after one level.
    selected = select;
    if (select && selectComponent != null && !selectComponent.multipleEnabled()) {
      for (int i = 0; i < selectComponent.options.length; i++) {
        OptionComponent currentComp = selectComponent.options[i];
        if (currentComp != this) {
          currentComp.setSelected(false);
        }
      }
    }
  }

  public boolean isSelected() {
    return selected;
  }

  @Override
  public String toString() {
    // Returns the value, not the visible text.
    return getValue();
  }
}
