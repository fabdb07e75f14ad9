package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.HttpRequest;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;

/**
 * Represents the &lt;input&gt; HTML element with a type attribute value of
 * "radio".
 * 
 * &lt;input type="radio" /&gt;
 * 
 * RadioButtonComponent extends from FieldInput and from there the Input class,
 * so it inherits its value, name, and type (Input.TYPE_RADIO). Additionally, a
 * RadioButtonComponent has a state whether it is checked or not.
 * 
 * RadioButtonComponents may be grouped in a RadioButtonGroup, such that only
 * one RadioButtonComponent in the group is checked at a time: calling
 * setChecked() with "true" on one RadioButtonComponent calls setChecked() of
 * its sibling RadioButtonComponents with "false".
 */
class RadioButtonComponent extends FieldInput {

  private RadioButtonGroup radioButtonGroup; // may be null
  boolean checked;

  /**
   * checked starts from the element's keyword; the group is not adjusted, so several buttons may
   * start checked.
   */
  public RadioButtonComponent(Element radioButtonElement, RadioButtonGroup inRadioBtnGroup) {

    super(radioButtonElement, Input.TYPE_RADIO);
    this.radioButtonGroup = inRadioBtnGroup;
    checked = element.hasKeyword("checked");
  }

  public boolean isChecked() {
    return checked;
  }

  public RadioButtonGroup getRadioButtonGroup() {
    return radioButtonGroup;
  }
  
  /**
   * Sets the RadioButtonComponent state to be checked or unchecked. After being
   * set to checked, all of its RadioButtonGroup sibling RadioButtonComponents
   * have setChecked() called with false.
   * 
   * @param value true or false
   */
  public void setChecked(boolean value) {
    // Checking clears every other group member; unchecking touches only this button. The recursive
    // calls pass false, so they stop after one level.
    checked = value;
    if (value) {
      if (radioButtonGroup != null) {
        for (int i = 0; i < radioButtonGroup.size(); i++) {
          RadioButtonComponent currentComp = radioButtonGroup.get(i);
          if (currentComp != this) {
            currentComp.setChecked(false);
          }
        }
      }
    }
  }

  @Override
  void collectNameValuePairs(short encodingType, MultiMap<String, String> nameValues,
      String charset) {
    String nameAtt = getName();
    if (nameAtt == null || nameAtt.equals("")) {
      return;
    }
    // Only a named, checked, enabled button contributes, so a group whose buttons share a name
    // submits at most one pair while only one is checked.
    if (isChecked() && !element.hasKeyword("disabled")) {
      String valueAtt = getValue();
      // Type 10 stores name and value unchanged; any other URL-encodes both, and any exception
      // drops the pair.
      if (encodingType == HttpRequest.ENCTYPE_MULTIPART_FORM_DATA) {
        // not encoded
        nameValues.put(nameAtt, valueAtt);
      }
      else {
        try {
          nameValues.put(URLEncoder.encode(nameAtt, charset), valueAtt == null ? null
              : URLEncoder.encode(valueAtt, charset));
        } catch (Exception e) {
        }
      }
    }
  }



}
