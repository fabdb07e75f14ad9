/*
 * Gives button and reset inputs an empty collectNameValuePairs that ignores encoding and charset,
 * so form requests never include them, even when they have a name and value.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

/**
 * Button or reset input; a browser sends neither, so it contributes no name/value pairs.
 */
class ButtonComponent extends FieldInput {

  public ButtonComponent(Element inputElement, short type) {
    super(inputElement, type);
  }

  @Override
  void collectNameValuePairs(short encodingType, MultiMap<String, String> nameValues,
      String charset) {
  }
}
