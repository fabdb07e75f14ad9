/*
 * Abstract base of the form input components, holding the element, the name read from its "name"
 * attribute and a type code from the constant table. It classifies type codes as editable or not
 * and maps them to display strings. Subclasses implement collectNameValuePairs, which appends
 * their submitted pairs to a MultiMap according to the form's encoding type and charset.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.NotFound;
import com.lanrebex.util.MultiMap;

/**
 * This is the super class of the form input components in the
 * com.lanrebex.component package.
 * 
 * It holds all the constant short variables defined for the types of components
 * available. It also holds the element, name, and type variables inherited by
 * all the subclasses.
 * 
 */
abstract class Input {

  /**
   * This constructor runs before the subclass constructors, so they can rely on element and name
   * already being set.
   */
  public Input(Element componentElement, short type) {
    this.element = componentElement;
    this.type = type;
    try {
      // Without a "name" attribute, name stays null, and the subclass collectors then submit
      // nothing.
      name = element.getAt("name");
    } catch (NotFound e) {
    }
  }

  /**
   * The codes run contiguously from 1 to 25. isEditableType treats COLOR through WEEK as one
   * range, so a code added inside that range becomes editable.
   */
  public static final short TYPE_TEXT        = 1, 
                            TYPE_HIDDEN      = 2,
                            TYPE_RADIO       = 3, 
                            TYPE_BUTTON      = 4,
                            TYPE_CHECKBOX    = 5, 
                            TYPE_SUBMIT      = 6,
                            TYPE_PASSWORD    = 7, 
                            TYPE_RESET       = 8,
                            TYPE_FILE        = 9, 
                            TYPE_IMAGE       = 10, 
                            TYPE_TEXTAREA    = 11, 
                            TYPE_SELECT      = 12, 
                            TYPE_COLOR       = 13, 
                            TYPE_DATE        = 14,
                            TYPE_DATETIME    = 15, 
                            TYPE_DATETIMELOCAL = 16, 
                            TYPE_EMAIL       = 17, 
                            TYPE_MONTH       = 18,
                            TYPE_NUMBER      = 19, 
                            TYPE_RANGE       = 20, 
                            TYPE_SEARCH      = 21, 
                            TYPE_TEL         = 22,
                            TYPE_TIME        = 23, 
                            TYPE_URL         = 24,
                            TYPE_WEEK        = 25;
  
  public Element element;
  String name;

  /**
   * Set only in the constructor and with no setter, so an instance keeps its type for life.
   */
  private short type;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public short getType() {
    return type;
  }
  
  /**
   * The subclasses shown skip unnamed components. They put raw strings for multipart encoding and
   * strings URL-encoded with charset otherwise.
   */
  abstract void collectNameValuePairs(short encodingType, MultiMap<String, String> nameValues,
      String charset);

  public boolean isEditable() {
    // Editable needs both an editable type and no "disabled" keyword, so a disabled text field
    // returns false.
    if (isEditableType() && !isDisabled()) {
      return true;
    }
    return false;
  }
  
  public boolean isDisabled() {
    // The keyword is read from the element on every call, not cached.
    return element.hasKeyword("disabled");
  }

  public boolean isEditableType() {
    // Hidden, button, submit, reset and image codes fall outside this test. The range check
    // accepts the codes 13 through 25.
    if (type == TYPE_TEXT || type == TYPE_RADIO || type == TYPE_CHECKBOX
        || type == TYPE_PASSWORD || type == TYPE_FILE || type == TYPE_TEXTAREA
        || type == TYPE_SELECT || (type >= TYPE_COLOR && type <= TYPE_WEEK)) {
      return true;
    }
    return false;
  }

  public static String typeToString(short type) {
    // Unknown codes such as 0 or 26 return null instead of a label.
    switch (type) {
      case Input.TYPE_BUTTON:
        return "Button";
      case Input.TYPE_CHECKBOX:
        return "Checkbox";
      case Input.TYPE_FILE:
        return "File";
      case Input.TYPE_HIDDEN:
        return "Hidden";
      case Input.TYPE_IMAGE:
        return "Image";
      case Input.TYPE_PASSWORD:
        return "Password";
      case Input.TYPE_RADIO:
        return "Radio";
      case Input.TYPE_RESET:
        return "Reset";
      case Input.TYPE_SELECT:
        return "Select";
      case Input.TYPE_SUBMIT:
        return "Submit";
      case Input.TYPE_TEXT:
        return "Text";
      case Input.TYPE_TEXTAREA:
        return "Textarea";
      case Input.TYPE_COLOR:
        return "Color";
      case Input.TYPE_DATE:
        return "Date";
      case Input.TYPE_DATETIME:
        return "Datetime";
      case Input.TYPE_DATETIMELOCAL:
        return "Datetime-local";
      case Input.TYPE_EMAIL:
        return "Email";
      case Input.TYPE_MONTH:
        return "Month";
      case Input.TYPE_NUMBER:
        return "Number";
      case Input.TYPE_RANGE:
        return "Range";
      case Input.TYPE_SEARCH:
        return "Search";
      case Input.TYPE_TEL:
        return "Tel";
      case Input.TYPE_TIME:
        return "Time";
      case Input.TYPE_URL:
        return "Url";
      case Input.TYPE_WEEK:
        return "Week";
      default:
        return null;
    }
  }
}
