/*
 * Models a select element as an array of OptionComponents built from its "option" elements, each
 * holding a back-reference to this component. The "multiple" keyword sets multipleEnabled, which
 * OptionComponent.setSelected consults to deselect sibling options in single mode. Single mode
 * submits one pair for the effective value, while multiple mode submits one pair per selected,
 * enabled option. Permutation selects the options one at a time in array order.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.HttpRequest;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;
import java.util.List;

/**
 * Represents the &lt;select&gt; HTML element.
 * 
 * &lt;select&gt; ... &lt;option&gt;... &lt;/select&gt;.
 * 
 */
class SelectComponent extends Input implements Permutable {

  /**
   * Filled once in the constructor, in the order that findEach("option") returns the elements.
   */
  public OptionComponent[] options;
  boolean multipleEnabled;
  
  /**
   * Index of the option that the next permute call selects; it wraps to 0 after the last option.
   */
  private int permuteIndex = 0;

  public SelectComponent(Element selectElement) {

    super(selectElement, Input.TYPE_SELECT);
    multipleEnabled = element.hasKeyword("multiple");

    List<Element> optionsList = element.findEach("option").toList();
    int noOptions = optionsList.size();
    options = new OptionComponent[noOptions];
    // Each option receives this component, so its setSelected can read multipleEnabled and clear
    // the other entries of options.
    for (int i = 0; i < noOptions; i++) {
      options[i] = new OptionComponent(optionsList.get(i), this);
    }
  }

  public boolean multipleEnabled() {
    return multipleEnabled;
  }

  public void setMultipleEnabled(boolean value) {
    multipleEnabled = value;
  }

  /**
   * Gets the selectedIndex, which is -1 if no OptionComponent is selected.
   * 
   * @return the selectedIndex
   */
  public int getSelectedIndex() {
    // This returns the first selected index even in multiple mode, so options 1 and 3 selected
    // returns 1. Unlike getValue, it also counts disabled options.
    for (int i = 0; i < options.length; i++) {
      if (options[i].isSelected()) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gets the value of the SelectComponent, which is the value of the first
   * selected option that is not disabled. If there is none, the value of the
   * first option that is not disabled is returned, or null if all are disabled.
   * 
   * @return the SelectComponent value
   */
  public String getValue() {
    // The first pass looks for a selected option that is not disabled.
    for (int i = 0; i < options.length; i++) {
      if (options[i].isSelected()) {
        if (!options[i].element.hasKeyword("disabled")) {
          return options[i].getValue();
        }
      }
    }
    // The fallback applies when nothing enabled is selected. A select with options "a" and "b" and
    // no selection yields "a".
    for (int i = 0; i < options.length; i++) {
      if (!options[i].element.hasKeyword("disabled")) {
        return options[i].getValue();
      }
    }
    return null;
  }

  @Override
  void collectNameValuePairs(short encodingType, MultiMap<String, String> nameValues,
      String charset) {

    String nameAtt = getName();
    if (nameAtt == null || nameAtt.equals("")) {
      return;
    }
    // An empty or disabled select adds nothing.
    if (options.length <= 0 || element.hasKeyword("disabled")) {
      return;
    }
    // Only options that are both selected and enabled submit, each as its own pair under the same
    // name. With none selected, nothing is added because no fallback applies here.
    if (multipleEnabled()) {
      for (int i = 0; i < options.length; i++) {
        String currentValue = options[i].getValue();
        if (options[i].isSelected()) {
          if (!options[i].element.hasKeyword("disabled")) {
            if (encodingType == HttpRequest.ENCTYPE_MULTIPART_FORM_DATA) {
              // not encoded
              nameValues.put(nameAtt, currentValue);
            }
            else {
              try {
                nameValues.put(URLEncoder.encode(nameAtt, charset), currentValue == null ? null
                    : URLEncoder.encode(currentValue, charset));
              } catch (Exception e) {
              }
            }
          }
        }
      }
    } else {
      // getValue's fallback means a pair is added even when no option is selected. If every option
      // is disabled, the value is null.
      String currentValue = getValue();
      if (encodingType == HttpRequest.ENCTYPE_MULTIPART_FORM_DATA) {
        // not encoded
        nameValues.put(nameAtt, currentValue);
      }
      else {
        try {
          // A null value stays a null map entry. If charset is unsupported, the exception is
          // caught and no pair is added.
          nameValues.put(URLEncoder.encode(nameAtt, charset), currentValue == null ? null
              : URLEncoder.encode(currentValue, charset));
        } catch (Exception e1) {
        }
      }
    }
  }

  @Override
  public int getPermutationsCount(Object[] values) {
    // There is one permutation per option, and an empty select gives 0 passes.
    return options.length;
  }

  @Override
  public void permute(Object[] values) {
    if (options.length > 0) {
      OptionComponent option = options[permuteIndex]; 
      // In single mode, setSelected already deselects the sibling options.
      option.setSelected(true);
      // In multiple mode, setSelected clears nothing, so the other options are deselected here and
      // each permutation leaves exactly one option selected.
      if (multipleEnabled()) {
        for (int i = 0; i < options.length; i++) {
          OptionComponent currentComp = options[i];
          if (currentComp != option) {
            currentComp.setSelected(false);
          }
        }
      }
      // With three options, successive calls select index 0, 1 and 2, then 0 again.
      if (permuteIndex == options.length - 1) {
        permuteIndex = 0;
      } else {
        permuteIndex++;
      }
    }
  }
}
