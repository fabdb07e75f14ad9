/*
 * Base for inputs that submit a single text value, read from the element's "value" attribute at
 * construction. The value is added to the form's name/value pairs when the field is named and not
 * disabled. It can be cycled through a caller-supplied array of candidates, and the cursor for
 * that persists in the instance between calls.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.HttpRequest;
import com.lanrebex.NotFound;
import com.lanrebex.util.MultiMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class FieldInput extends Input implements Permutable{
  
  String value;
  /**
   * Index of the candidate that the next permute call applies; it wraps to 0 after the last one.
   */
  private int permuteIndex = 0;

  public FieldInput(Element inputElement, short type) {
    super(inputElement, type);
    try {
      // A missing attribute leaves value null, and subclasses may substitute a default.
      value = element.getAt("value");
    } catch (NotFound e) {
    }
  }

  public String getValue() {
    return value;
  }

  public void setValue(String v) {
    value = v;
  }

  @Override
  void collectNameValuePairs(short encodingType, MultiMap<String, String> nameValues,
      String charset) {
    String nameAtt = getName();
    // Fields with a null or empty name are never submitted.
    if (nameAtt == null || nameAtt.equals("")) {
      return;
    }
    if (!element.hasKeyword("disabled")) {
      String valueAtt = getValue();
      // Multipart bodies get the raw name and value, while other encodings get both URL-encoded
      // with charset.
      if (encodingType == HttpRequest.ENCTYPE_MULTIPART_FORM_DATA) {
        // not encoded
        nameValues.put(nameAtt, valueAtt);
      }
      else {
        try {
          // A null value stays a null map entry. If charset is unsupported, the exception is
          // caught and no pair is added.
          nameValues.put(URLEncoder.encode(nameAtt, charset), valueAtt == null ? null
              : URLEncoder.encode(valueAtt, charset));
        } catch (UnsupportedEncodingException e1) {
        }
      }
    }
  }

  @Override
  public int getPermutationsCount(Object[] values) {
    // A count of -1 without a values array makes PermutableNode.process run zero passes for this
    // node.
    if (values != null) {
      return values.length;
    }
    return -1;
  }
  
  @Override
  public void permute(Object[] values) {
    if (values != null && values.length > 0) {
      // With values {"a","b","c"}, successive calls set "a", "b", "c" and then "a" again.
      setValue(values[permuteIndex].toString());
      if (permuteIndex == values.length - 1) {
        permuteIndex = 0;
      } else {
        permuteIndex++;
      }
    }
  }
}
