/*
 * Models a checkbox input that submits its pair only while it is checked and not disabled, and
 * that permutes by toggling between two states. The initial checked state comes from the element's
 * "checked" keyword, and a missing value defaults to "on".
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.HttpRequest;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;

class CheckBoxComponent extends FieldInput implements Permutable {
  
  private boolean checked;

  public CheckBoxComponent(Element compElement) {

    super(compElement, Input.TYPE_CHECKBOX);
    checked = element.hasKeyword("checked");
    // FieldInput leaves value null when the element has no "value" attribute, so a checkbox named
    // "agree" submits "agree=on".
    if (value == null) {
      value = "on";
    }
  }

  public boolean isChecked() {
    return checked;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  @Override
  void collectNameValuePairs(short encodingType, MultiMap<String, String> nameValues,
      String charset) {

    String nameAtt = getName();
    if (nameAtt == null || nameAtt.equals("")) {
      return;
    }
    // An unchecked box adds nothing, so its name is absent from the submitted pairs.
    if (isChecked() && !element.hasKeyword("disabled")) {
      String valueAtt = getValue();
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

  @Override
  public int getPermutationsCount(Object[] values) {
    // There are two states, checked and unchecked, and values is ignored.
    return 2;
  }

  @Override
  public void permute(Object[] values) {
    // Each call flips the state, so two calls restore the original one.
    if (isChecked()) {
      setChecked(false);
    } else {
      setChecked(true);
    }    
  }
}
