/*
 * Models an image-type input whose collectNameValuePairs override adds no name/value pairs.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

class ImageComponent extends Input {

  public ImageComponent(Element compElement) {

    super(compElement, TYPE_IMAGE);
  }

  @Override
  void collectNameValuePairs(short encodingType, MultiMap<String, String> nameValues,
      String charset) {
  }
}
