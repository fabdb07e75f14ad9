package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File input; its files are collected through collectNameFilePairs, and it adds no name/value
 * pairs.
 */
class FileComponent extends Input {
  
  private List<File> files;
  private boolean multiple;

  public FileComponent(Element compElement) {

    super(compElement, TYPE_FILE);
    files = new ArrayList<File>( 1);
    // The multiple flag starts from the element's keyword and can be changed with setMultiple.
    multiple = element.hasKeyword("multiple");
  }

  public List<File> getFiles() {
    return files;
  }

  /**
   * Adds the name/file pairs of this FileComponent to a MultiMap, unless the
   * component is disabled. Only the first file is added unless multiple is
   * enabled.
   * 
   * @param nameFilePairs
   *          the MultiMap to which the name/file pairs of this FileComponent
   *          will be added
   */
  void collectNameFilePairs(MultiMap<String, File> nameFilePairs) {
    if (element.hasKeyword("disabled")) {
      return;
    }
    // With multiple set every file is added under the same name, possibly none; otherwise at most
    // the first file.
    if (multiple()) {
      for (File file : files) {
        nameFilePairs.put(getName(), file);
      }
      return;
    }
    if (files.size() > 0) {
      nameFilePairs.put(getName(), files.get(0));
    }
  }

  public boolean multiple() {
    return multiple;
  }

  public void setMultiple(boolean multiple) {
    this.multiple = multiple;
  }

  @Override
  void collectNameValuePairs(short encodingType, MultiMap<String, String> nameValues,
      String charset) {
    
  }
}
