package com.lanrebex;

import com.lanrebex.component.Form;
import com.lanrebex.component.Hyperlink;
import com.lanrebex.component.Meta;
import com.lanrebex.component.Table;
import com.lanrebex.util.IOUtil;
import com.lanrebex.util.MultiMap;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
A Document is the parse tree representation of an HTML or XML document.  Besides querying methods
such as findFirst or findEach, a Document offers methods such as getForm, getHyperlink, getTable,
apply/filloutField, chooseMenuItem, followMetaRedirect, submit, and saveCompleteWebPage.
*/
public class Document extends Element {
 
  public final boolean truncated;
  
  static final private int MAX_FRAMENESTLEVEL_FOR_SAVE = 2;
  
  static final short XML_FORMAT=1;
  static final short HTML_FORMAT=2;

  private short nativeFormat;
  
  static String ELEMENT_NAME = "#document";
  
  private UserAgent userAgent; // may be set to null via removeUserAgent()
  private URL baseUrl; // base URL as stated in base element
  private MultiMap<String,String> headers;
  private String requestUrl;
  private String headerText;
  private int size;
  
  private Form targetForm = null;
  private LinkSequences linkSequences=null;
  private List<Form> forms = null;
  private List<Meta> metas;
  private Meta redirectingMeta;
  
  Document(UserAgent userAgent, String requestUrl, MultiMap<String,String> headers, Element root,
           List<Element> metaElements, int size, short nativeFormat, boolean truncated) {
    super(root,DOCUMENT_TYPE,ELEMENT_NAME,OPEN_TAG,true);
    this.userAgent = userAgent;
    this.requestUrl=requestUrl;
    this.size=size;
    this.headers=headers;
    this.nativeFormat=nativeFormat;
    this.truncated=truncated;
    // With a null root, metas and redirectingMeta both stay null. When several metas redirect, the
    // last one in metaElements is kept.
    if(root!=null) {
      metas = new ArrayList<>(metaElements.size());
      for(Element metaElement : metaElements) {
        Meta meta = new Meta(metaElement);
        if(meta.redirects()) {
          redirectingMeta = meta;
        }
      }
    }
  }
  
  private LinkSequences getLinkSequences(Element container) throws NotFound, MultipleFound {
    // The sequences are built on the first call only. The container passed to every later call,
    // including calls through nextPageLinkExists, has no effect.
    if(linkSequences == null) {
      return linkSequences = new LinkSequences(container, getUserAgent());
    } else {
      return linkSequences;
    }
  }
  
  
  /**
   * Attempts to find the hyperlink leading to the next page, using the link sequences found within
   * the specified container.  The link sequences are built once and reused on later calls.
   * @param container Find next page link using container as root of targeted parse tree
   * @return Hyperlink object
   * @throws NotFound Next page link not found
   * @throws MultipleFound Multiple matches found
   */
  public Hyperlink nextPageLink(Element container) throws NotFound, MultipleFound {
    LinkSequences linkSequences = getLinkSequences(container);
    Hyperlink result = linkSequences.getNextLinkInSequence();
    if(result == null) {
      throw new NotFound("Document.nextPageLink; next page link not found");
    }
    return result;
  }
  
  /**
   * Same as nextPageLink(Element), using this document as the container.
   * @return Hyperlink object
   * @throws NotFound Next page link not found
   * @throws MultipleFound Multiple matches found
   */
  public Hyperlink nextPageLink() throws NotFound, MultipleFound {
    return nextPageLink(this);
   }
  
   /**
    * Returns whether nextPageLink() finds a next page link.
    * @return true if next page link does exist, false if it doesn't
    */  
   public boolean nextPageLinkExists() {
     // Even a false result caches the link sequences for this document's root, if building them
     // got that far.
     try {
       nextPageLink();
     } catch(SearchException s) {
       return false;
     }
     return true;
   }
  
  /**
   * Behaves in the same way as nextPageLinkExists(), except the method takes in an Element that 
   * that represents the root of the DOM to be traversed
   * @param container Root of the DOM to be traversed in search for hyperlinks
   * @return true if next page link does exist, false if it doesn't
   */
  public boolean nextPageLinkExists(Element container) {
    try {
      nextPageLink(container);
    } catch(SearchException s) {
      return false;
    }
    return true;
  }
  
  // Builds the Form objects of this document, each owning the components associated to its form element.
  private Document buildForms() {
    List<Element> componentElements = findEvery("(select|input|textarea)").toList();
    List<Element> formElements = findEach("form").toList();
    // Each component is first tried against the form whose id equals its form attribute. If that
    // fails, it goes to its nearest ancestor form, and otherwise it stays unassociated. A
    // component is put into the map at most once in these steps.
    MultiMap<Element,Element> formsComponents = associateOwners(formElements, componentElements);
    forms = new ArrayList<>(formElements.size());
    // Walking backwards while inserting at index 0 leaves forms in the same order as formElements.
    for(int i=formElements.size()-1;i>=0;i--) {
      List<Element> ownedElements = formsComponents.get(formElements.get(i));
      Form form = new Form(formElements.get(i), ownedElements, this, getUserAgent());
      forms.add(0,form);
    }
    return this;
  }
  
  /**
   * Only XML_FORMAT counts as XML, and every other format value is treated as HTML.
   */
  boolean isXML() {
    if(nativeFormat==XML_FORMAT) {
      return true;
    }
    return false;
  }
  
  /**
   * If this document contains a redirecting meta (see Meta.redirects()), return it.
   * Otherwise, return null.
   * @return Meta object or null
   */
  public Meta getRedirectingMeta() {
    return redirectingMeta;
  }
  
  /**
   * Returns request URL such as that found within the location bar of a browser
   */ 
  public String getUrl() {
    return requestUrl;
  }

  private MultiMap<Element,Element> associateOwners(List<Element> formList, List<Element> componentElements) {
    
    List<Element> unassociatedComponents = new ArrayList<>();
    
    MultiMap<Element,Element> multiMap = new MultiMap<>();
    
    for(int i=0;i<componentElements.size();i++) {
      Element componentElement = componentElements.get(i);
      String formAttValue = componentElement.getAtString("form");
      // A form attribute that names no existing form id falls back to the ancestor form, the same
      // as having no form attribute.
      if(!formAttValue.equals("")) {
        Element form = selectFormById(formList, formAttValue);
        if(form!=null) {
          multiMap.put(form, componentElement);
        } else {
          try {
            form = componentElement.findNearestAncestor("form");
            multiMap.put(form,componentElement);
          } catch(NotFound e) {
            unassociatedComponents.add(componentElement);
          }
        }
      } else {
        try {
          Element form = componentElement.findNearestAncestor("form");
          multiMap.put(form,componentElement);
        } catch(NotFound e) {
          unassociatedComponents.add(componentElement);
        }
      }
    }
    
    // Forms are built from this user agent's settings, so building forms after removeUserAgent()
    // fails.
    if(userAgent.settings.autoFixForms) {
      for(int i=0;i<unassociatedComponents.size();i++) {
        Element componentElement = unassociatedComponents.get(i);
        associateToNearestForm(multiMap, formList, componentElement);
      }
      return multiMap;
    } else {
      return multiMap;
    }
    
  }
  
  private Element selectFormById(List<Element> formList, String targetId) {
    for(int i=0;i<formList.size();i++) {
      Element form = formList.get(i);
      String id = form.getAtString("id");
      // An empty id never matches, so forms without an id cannot be targeted by a form attribute.
      if(!id.equals("") && id.equals(targetId)) {
        return form;
      }
    }
    return null;
  }
  
  private void associateToNearestForm(MultiMap<Element,Element> mapper, List<Element> formList, Element componentElement) {
    // Scanning from the end picks the last form that the component comes after, given formList in
    // document order. A component that comes before every form stays unassociated.
    for(int i=formList.size()-1;i>=0;i--) {
      Element form = formList.get(i);
      if(componentElement.isAfter(form)) {
        mapper.put(form, componentElement);
        break;
      }
    }
  }
  
  /**
   * @return the user agent this document belongs to, or null if removed.
   */
  UserAgent getUserAgent() {
    return userAgent;
  }
  
  /**
   * Building forms and saving the page both read the user agent, so they need it present.
   */
  void removeUserAgent() {
    userAgent = null;
  }
  
  /**
   * Length of server response in bytes
   * @return length of server response in bytes
   */
  int getSize() {
    return size;
  }
  
  /**
   * Returns the first hyperlink matching the regex provided.  A hyperlink (an &lt;a href&gt; element) matches
   * if its entire inner text matches the regex, ignoring case.
   * @param linkRegex Pertaining to a-href element's contents
   * @return The first hyperlink matching the regex provided
   * @throws NotFound No matching hyperlink
   */
  public Hyperlink getHyperlink(String linkRegex) throws NotFound {
    Elements anchors = findEach("<a href>");
    for(Element anchor : anchors) {
      String innerText = anchor.innerText();
      // The regex is compiled per anchor and only when at least one anchor exists. An invalid
      // regex therefore throws PatternSyntaxException only on pages with hyperlinks.
      Pattern pattern = Pattern.compile("(?i)"+linkRegex);  
      if(pattern.matcher(innerText).matches()) {
        return new Hyperlink(anchor, userAgent);
      }
    }
    throw new NotFound("Document.getHyperlink; no hyperlink found matching linkRegex; linkRegex: "+linkRegex);
  }
  
  /**
   * Returns the table matching the specified query
   * @param elementQuery Query used to match table
   * @return the table matching the specified query
   */
  public Table getTable(String elementQuery) throws NotFound {
    Element table = findFirst(elementQuery);
    return new Table(table);
  }
  
  public Table getTable(Element tableElement) throws NotFound {
    return new Table(tableElement);
  }
  
  public Table getTable(int n) throws NotFound {
    Elements tables = findEach("table");
    try {
      // An index past the last table is reported as NotFound, with the index in the message.
      Element table = tables.getElement(n);
      return new Table(table);
    } catch(NotFound e) {
      throw new NotFound("Document.getTable; no table at specified index; index: "+n);
    }
  }
  
  /**
   * Returns the first Form whose buttons match all of the specified button label regexes.
   */
  public Form getFormByButtons(String[] buttonLabelRegexs) throws NotFound {
    // A null array matches any form, so this then returns the first form.
    return getForm(null, null, buttonLabelRegexs);
  }
  
  /**
   * Returns the first Form having a button matching the specified label regex; if the regex is null,
   * the first Form is returned.
   */
  public Form getFormByButton(String buttonLabelRegex) throws NotFound {
    // A null regex returns the first form. If the document has no forms, NotFound is thrown.
    if(buttonLabelRegex == null) {
      return getForm(null,(Element)null,(String[])null);
    } else {
      return getForm(null, (Element)null,new String[]{buttonLabelRegex});
    }
  }
  
  /**
   * Convenience method, returns a List object of Forms associated with this Document
   * @return List object of Forms associated with this Document
   */
  public List<Form> getForms() {
    if(forms == null) {
      buildForms();
    }
    // This returns a copy, so changing the returned list never alters the cached forms.
    return new ArrayList<>(forms);
  }
  
  /**
   * Returns corresponding form of this Document
   * @param n index corresponding to selected Form
   * @return corresponding Form of this Document
   */
  public Form getForm(int n) {
    if(forms == null) {
      buildForms();
    }
    // An out-of-range n throws IndexOutOfBoundsException rather than NotFound.
    return forms.get(n);
  }
  
  /**
   * Returns the form whose form element is the first element matching the specified query.
   * @param elementQuery Element query
   * @return the matching form
   */
  public Form getForm(String elementQuery) throws NotFound {
    return getForm(null, findFirst(elementQuery), (String[])null);
  }
  
  /**
   * Returns the form whose form element is the specified element.
   * @param element the form element
   * @return the matching form
   */
  public Form getForm(Element element) throws NotFound {
    return getForm(null, element, (String[])null);
  }
  
  
  /**
   * Returns the first Form encountered that matches all of the specified parameters; null parameters match any Form.
   * @param nameRx Regular expression used to match the form's name attribute
   * @param element the form element of the desired Form
   * @param buttonLabelRxs Regular expressions each of which must match the value of an input button within the form
   * @return first Form encountered matching all parameters
   * @throws NotFound No matching Form
   */
  Form getForm(String nameRx, Element element, String[] buttonLabelRxs) throws NotFound {
    if(forms == null) {
      buildForms();
    }
    for(int i=0;i<forms.size();i++) {
      boolean nameMatch=false, buttonMatch=false, elementMatch=false;
      Form currentForm = forms.get(i);
      System.out.println("current form:"+currentForm.element);
      String currentName = currentForm.element.getAtString("name");
      int matchCounter = 0;
      // A form without a name attribute never matches a non-null nameRx, not even ".*".
      if(nameRx==null || (!currentName.equals("") && Pattern.compile("(?i)"+nameRx).matcher(currentName).matches())) {
        nameMatch=true;
      }
      if(element==null || (currentForm.element == element)) {
        elementMatch = true;
      }
      if(buttonLabelRxs != null) {
        // Only input elements of type submit, button or reset count as buttons, and their value
        // attribute is used as the label.
        List buttons = currentForm.element.findEach("<input type='(submit|button|reset)'>").getChildren();
        // Each regex counts at most once, and one button may satisfy several regexes. An empty
        // regex array therefore matches every form, because 0 >= 0.
        for(int j=0;j<buttonLabelRxs.length;j++) {
          for(int k=0;k<buttons.size();k++) {
            String currentButtonLabel = ((Element)buttons.get(k)).getAtString("value");
            if(Pattern.compile("(?i)"+buttonLabelRxs[j]).matcher(currentButtonLabel).matches()) {
              matchCounter++;
              break;
            }
          }
        }
        if(matchCounter >= buttonLabelRxs.length) {
          buttonMatch = true;
        }
      } else {
        buttonMatch = true;
      }
      if(nameMatch && elementMatch && buttonMatch) {
        return currentForm;
      }
    }
    throw new NotFound("Document.getForm; no matching Form found; nameRx/element/buttonLabelRxs: "+nameRx+"/"+element+"/"+join(buttonLabelRxs, ","));
  }
  
  /**
   * A null array is rendered as "null", so the NotFound message of getForm always has three parts.
   */
  private static String join(String[] ar, String delim) {
    if(ar!=null) {
      StringBuilder sb = new StringBuilder();
      for(int i=0;i<ar.length;i++) {
        sb.append(ar[i]);
        if(delim!=null && i<ar.length-1) {
          sb.append(delim);
        }
      }
      return sb.toString();
    } else {
      return "null";
    }
  }
  
  /**
   * Attempts to automatically navigate to HTML meta refresh targeted page if meta redirection is indicated.
   * @return true if successful redirect, false if no redirect
   */
  public boolean followMetaRedirect(int redirectCount) throws ResponseException {
    // redirectCount is passed unchanged to the meta.
    if(redirectingMeta!=null) {
      redirectingMeta.follow(getUserAgent(), redirectCount);
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Returns all headers for document
   * @param key not used
   * @return headers for document
   */
  public MultiMap<String, String> getHeaders(String key) {
    return headers;
  }
  
  /**
   * Call to set header text
   * @param headerText the header text
   */
  void setHeaderText(String headerText) {
    this.headerText = headerText;
  }
  
  /**
   * Call to get header text
   * @return header text
   */
  String getHeaderText() {
    return headerText;
  }
  
  /**
   * Returns the currently active form
   * @return currently active form
   */
  public Form getActiveForm() {
    return targetForm;
  }
   
  /**
   * Applies all arguments to the active form, or else to the first editable form, which then becomes the active form
   * @param params Values to apply to the form's fields
   * @return this document
   */
  public Document apply(Object... params) throws LanrebexException {
    // The active form is chosen only when none is set. It is assigned after form.apply succeeds,
    // so a failing apply leaves no active form, and the next call searches again.
    Form form = getActiveForm();
    if(form == null) {
      form = findFirstEditableForm();
      if(form==null) {
        throw new LanrebexException("Document.appy; document contains no editable forms");
      } else {
        form.apply(params);
        targetForm = form;
      }
    } else {
      form.apply(params);
    }
    return this;
  }
  
  private Form findFirstEditableForm() {
    if(forms==null) {
      buildForms();
    }
    for(Form form : forms) {
      if(form.isEditable()) {
        return form;
      }
    }
    return null;
  }
  
  /**
   * Fills out the field with the given label within the active form, or else within the first form
   * containing such a field, which then becomes the active form.
   */
  public Document filloutField(String label, String value) throws NotFound, MultipleFound {
    
    boolean found=false;
    String context;
    
    if(targetForm == null) {
      
      context="any form";
      
      if(forms==null) {
        buildForms();
      }
      
      // Forms are tried in document order. NotFound moves on to the next form, but MultipleFound
      // in any form stops the search at once. Only the form that succeeds becomes the active form.
      for(Form form : forms) {
        try {
          form.filloutField(label, value);
          targetForm = form;
          found = true;
          break;
        } catch(NotFound notFound){
        } catch(MultipleFound e) {
          throw new MultipleFound("Document.filloutField; multiple matching labels found within same form; label: "+label);
        }
      }
    } else {
      context = "same form";
      try {
        // Once a form is active, other forms are never searched, even when the active one lacks
        // the label.
        targetForm.filloutField(label, value);
        found = true;
      } catch(NotFound notFound) {
        /* all set to throw new NotFound */
      } catch(MultipleFound e) {
        throw new MultipleFound("Document.filloutField; multiple matching labels found within same form; label: "+label);
      }
    }
    
    if(!found) {
      throw new NotFound("Document.filloutField; no matching label found within "+context+"; label: "+label);
    }
    
    return this;
    
  }
  
  @Deprecated
  public Document fillout(String label,String value) throws NotFound, MultipleFound {
    
    boolean found=false;
    String context;
    
    if(targetForm == null) {
      
      context="any form";
      
      if(forms==null) {
        buildForms();
      }
      
      // Same search and active-form rules as filloutField.
      for(Form form : forms) {
        try {
          form.fillout(label, value);
          targetForm = form;
          found = true;
          break;
        } catch(NotFound notFound){
        } catch(MultipleFound e) {
          throw new MultipleFound("Document.fillout; multiple matching labels found within same form; label: "+label);
        }
      }
    } else {
      context = "same form";
      try {
        targetForm.fillout(label, value);
        found = true;
      } catch(NotFound notFound) {
        /* all set to throw new NotFound */
      } catch(MultipleFound e) {
        throw new MultipleFound("Document.fillout; multiple matching labels found within same form; label: "+label);
      }
    }
    
    if(!found) {
      throw new NotFound("Document.fillout; no matching label found within "+context+"; label: "+label);
    }
    
    return this;
  }
  
  /**
   * Selects the menu item matching the specified regex within the menu with the specified label, throwing a NotFound
   * exception if no match is found, or a MultipleFound exception if multiple matching menu labels are found within a form.
   * Without an active form, the first form containing a match becomes the active form.
   * @param menuLabel Label pertaining to menu
   * @param menuItemRegex Regular expression of the desired menu item
   * @return This Document
   */
  public Document chooseMenuItem(String menuLabel, String menuItemRegex) throws NotFound, MultipleFound {
    
    boolean found=false;
    String context;
    
    if(targetForm == null) {
      
      context="any forms";
      
      if(forms==null) {
        buildForms();
      }
      
      // Same search rules as filloutField. The first form where a menu item is chosen becomes
      // active.
      for(Form form : forms) {
        try {
          form.chooseMenuItem(menuLabel, menuItemRegex);
          targetForm = form;
          found = true;
          break;
        } catch(NotFound notFound){
        } catch(MultipleFound e) {
          throw new MultipleFound("Document.chooseMenuItem; multiple matching menu labels found within same form; label: "+menuLabel);
        }
      }
    } else {
      context = "same form";
      try {
        targetForm.chooseMenuItem(menuLabel, menuItemRegex);
        found = true;
      } catch(NotFound notFound) {
        /* all set to throw new NotFound */
      } catch(MultipleFound e) {
        throw new MultipleFound("Document.chooseMenuItem; multiple matching menu labels found within same form; label: "+menuLabel);
      }
    }
    
    if(!found) {
      throw new NotFound("Document.chooseMenuItem; no matching menu label found within "+context+"; label: "+menuLabel);
    }
    return this;
  }
  
  @Deprecated
  public Document choose(String menuLabel, String menuItemRegex) throws NotFound, MultipleFound {
    
    boolean found=false;
    String context;
    
    if(targetForm == null) {
      
      context="any forms";
      
      if(forms==null) {
        buildForms();
      }
      
      for(Form form : forms) {
        try {
          form.choose(menuLabel, menuItemRegex);
          targetForm = form;
          found = true;
          break;
        } catch(NotFound notFound){
        } catch(MultipleFound e) {
          throw new MultipleFound("Document.choose; multiple matching menu labels found within same form; label: "+menuLabel);
        }
      }
    } else {
      context = "same form";
      try {
        targetForm.choose(menuLabel, menuItemRegex);
        found = true;
      } catch(NotFound notFound) {
        /* all set to throw new NotFound */
      } catch(MultipleFound e) {
        throw new MultipleFound("Document.choose; multiple matching menu labels found within same form; label: "+menuLabel);
      }
    }
    
    if(!found) {
      throw new NotFound("Document.choose; no matching menu label found within "+context+"; label: "+menuLabel);
    }
    
    return this;

  }
  
  /**
   * Selects the checkbox with the given label in the specified relative position.
   * @param labelRegex Regular expression of desired label. 
   * @param labelPosition Position of the label relative to the checkbox.
   * @return This Document
   * @throws NotFound 
   * @throws MultipleFound
   */
  public Document chooseCheckBox(String labelRegex, short labelPosition) throws NotFound, MultipleFound {
    chooseCheckBox(labelRegex, labelPosition, true);
    return this;
  }
  
  /**
   * Selects the radio button with the given label in the specified relative position.
   * @param labelRegex Regular expression of desired label. 
   * @param labelPosition Position of the label relative to the radio button.
   * @return This Document
   * @throws NotFound 
   * @throws MultipleFound
   */
  public Document chooseRadioButton(String labelRegex, short labelPosition) throws NotFound, MultipleFound {
    chooseRadioButton(labelRegex, labelPosition, true);
    return this;
  }
  
  @Deprecated
  public Document choose(short labelPosition, String labelRegex) throws NotFound, MultipleFound {
    choose(labelPosition, labelRegex, true);
    return this;
  }
  
  /**
   * Unselects the radio button with the given label in the specified relative position.
   * @param labelRegex Regular expression of desired label. 
   * @param labelPosition Position of the label relative to the radio button.
   * @return This Document
   * @throws NotFound 
   * @throws MultipleFound
   */
  public Document unchooseRadioButton(String labelRegex, short labelPosition) throws NotFound, MultipleFound {
    chooseRadioButton(labelRegex, labelPosition, false);
    return this;
  }
  
  /**
   * Unselects the checkbox with the given label in the specified relative position.
   * @param labelRegex Regular expression of desired label. 
   * @param labelPosition Position of the label relative to the checkbox.
   * @return This Document
   * @throws NotFound 
   * @throws MultipleFound
   */
  public Document unchooseCheckBox(String labelRegex, short labelPosition) throws NotFound, MultipleFound {
    chooseCheckBox(labelRegex, labelPosition, false);
    return this;
  }
  
  @Deprecated 
  public Document unchoose(short labelPosition, String labelRegex) throws NotFound, MultipleFound {
    choose(labelPosition, labelRegex, false);
    return this;
  }
  
  private Document chooseRadioButton(String labelRegex, short labelPosition, boolean checkedValue) throws NotFound, MultipleFound {
    
    String methodName = (checkedValue ? "chooseRadioButton" : "unchooseRadioButton");
    boolean found=false;
    String context;
    
    if(targetForm == null) {
      
      context="any forms";
      
      if(forms==null) {
        buildForms();
      }
      
      // Same search rules as filloutField, for both choosing and unchoosing. methodName keeps the
      // public method's name in messages.
      for(Form form : forms) {
        try {
          if(checkedValue) {
            form.chooseRadioButton(labelRegex, labelPosition);
          } else {
            form.unchooseRadioButton(labelRegex, labelPosition);
          }
          if(!found) {
            targetForm = form;
            found = true;
            break;
          }
        } catch(NotFound notFound){
        } catch(MultipleFound e) {
          throw new MultipleFound("Document."+methodName+"; multiple matching labels found within same form; label: "+labelRegex);
        }
      }
    } else {
      context = "same form";
      try {
        if(checkedValue) {
          targetForm.chooseRadioButton(labelRegex, labelPosition);
        } else {
          targetForm.unchooseRadioButton(labelRegex, labelPosition);
        }
        found = true;
      } catch(NotFound notFound) {
        /* all set to throw new NotFound */
      } catch(MultipleFound e) {
        throw new MultipleFound("Document."+methodName+"; multiple matching labels found within same form; label: "+labelRegex);
      }
    }
    
    if(!found) {
      throw new NotFound("Document."+methodName+"; no matching label found within "+context+"; label: "+labelRegex);
    }
    
    return this;
    
  }
  
  private Document chooseCheckBox(String labelRegex, short labelPosition, boolean checkedValue) throws NotFound, MultipleFound {
    
    String methodName = (checkedValue ? "chooseCheckBox" : "unchooseCheckBox");
    boolean found=false;
    String context;
    
    if(targetForm == null) {
      
      context="any forms";
      
      if(forms==null) {
        buildForms();
      }
      
      // Same search rules as filloutField, for both choosing and unchoosing.
      for(Form form : forms) {
        try{
          if(checkedValue) {
            form.chooseCheckBox(labelRegex, labelPosition);
          } else {
            form.unchooseCheckBox(labelRegex, labelPosition);
          }
          if(!found) {
            targetForm = form;
            found = true;
            break;
          }
        } catch(NotFound notFound){
        } catch(MultipleFound e) {
          throw new MultipleFound("Document."+methodName+"; multiple matching labels found within same form; label: "+labelRegex);
        }
      }
    } else {
      context = "same form";
      try {
        if(checkedValue) {
          targetForm.chooseCheckBox(labelRegex, labelPosition);
        } else {
          targetForm.unchooseCheckBox(labelRegex, labelPosition);
        }
        found = true;
      } catch(NotFound notFound) {
        /* all set to throw new NotFound */
      } catch(MultipleFound e) {
        throw new MultipleFound("Document."+methodName+"; multiple matching labels found within same form; label: "+labelRegex);
      }
    }
    
    if(!found) {
      throw new NotFound("Document."+methodName+"; no matching label found within "+context+"; label: "+labelRegex);
    }
    
    return this;
    
  }
  
@Deprecated 
private Document choose(short labelPosition, String labelRegex, boolean checkedValue) throws NotFound, MultipleFound {
    
    String methodName = (checkedValue ? "choose" : "unchoose");
    boolean found=false;
    String context;
    
    if(targetForm == null) {
      
      context="any forms";
      
      if(forms==null) {
        buildForms();
      }
      
      // Same search rules as filloutField.
      for(Form form : forms) {
        try{
          if(checkedValue) {
            form.choose(labelPosition, labelRegex);
          } else {
            form.unchoose(labelPosition, labelRegex);
          }
          if(!found) {
            targetForm = form;
            found = true;
            break;
          }
        } catch(NotFound notFound){
        } catch(MultipleFound e) {
          throw new MultipleFound("Document."+methodName+"; multiple matching labels found within same form; label: "+labelRegex);
        }
      }
    } else {
      context = "same form";
      try {
        if(checkedValue) {
          targetForm.choose(labelPosition, labelRegex);
        } else {
          targetForm.unchoose(labelPosition, labelRegex);
        }
        found = true;
      } catch(NotFound notFound) {
        /* all set to throw new NotFound */
      } catch(MultipleFound e) {
        throw new MultipleFound("Document."+methodName+"; multiple matching labels found within same form; label: "+labelRegex);
      }
    }
    
    if(!found) {
      throw new NotFound("Document."+methodName+"; no matching label found within "+context+"; label: "+labelRegex);
    }
    
    return this;
    
  }
  
  /**
   * Semantically equivalent to <pre>submit(null)</pre>
   */
  public Document submit() throws SearchException, ResponseException {
    return submit((String)null);
  }
  
  /**
   * Submits the active form using the submit button indicated by the regex.  Without an active form, the first form
   * that can be submitted this way becomes the active form.  A NotFound exception is thrown if no form has a matching
   * submit button, and a MultipleFound exception if a form has multiple matching buttons.
   * @param buttonLabelRegex Regular expression of the desired button label
   */
  public Document submit(String buttonLabelRegex) throws SearchException, ResponseException {
    if(targetForm == null) {
      if(forms==null) {
        buildForms();
      }
      // The first form that submits without NotFound becomes the active form of this document. The
      // returned document is the one form.submit produced.
      for(Form form : forms) {
        try {
          Document doc = form.submit(buttonLabelRegex);
          targetForm=form;
          return doc;
        } catch(NotFound found){
        } catch(MultipleFound e) {
          throw new MultipleFound("Document.submit; multiple matching buttonLabels found within same form; labelLabelRegex: "+buttonLabelRegex);
        }
      }
      throw new NotFound("Document.submit; no matching submit button found within any form; buttonLabelRegex: "+buttonLabelRegex);
    } else {
      // With an active form, its exceptions pass through unwrapped, and no other form is tried.
      return targetForm.submit(buttonLabelRegex);
    }
  }
  
  // returns the exceptions of failed downloads
  public List<ResponseException> saveCompleteWebPage(File file) throws IOException {
    List<ResponseException> exceptions = new ArrayList<ResponseException>();
    List<String> jsonContentItems = new ArrayList<String>();
    int frameNestLevel = 0;
    // The start and end times are epoch milliseconds as decimal strings, taken around the whole
    // recursive save, frames included.
    String downloadStartTime = ""+(new Date()).getTime();
    saveCompleteWebPage(file, exceptions, jsonContentItems, frameNestLevel);
    String downloadEndTime = ""+(new Date()).getTime();
    String reportId = "saveCompleteWebPage";
    // This needs a user agent. The report goes to the user agent, and the caller only gets back
    // the exceptions.
    getUserAgent().openJSON(UserAgent.buildJsonReport(reportId, downloadStartTime, downloadEndTime, jsonContentItems));
    return exceptions;
  }
  
  
  /**
   * Throws IOException for a null file, a file without a parent directory, or a content directory
   * that cannot be created. Download and frame failures go into the exceptions list instead.
   */
  private void saveCompleteWebPage(File file, List<ResponseException> exceptions, List<String> jsonContentItems, int frameNestLevel) throws IOException {
    UserAgent ua = getUserAgent();
    String url = getUrl();
    if(ua.settings.showTravel) {
      System.out.println("download starting for "+url);
    }
    // The top-level call runs at level 0, and its frames are saved at level 1 and their frames at
    // level 2. A frame that would be saved at level 3 is skipped without an exception, and the
    // parent's save goes on.
    if(frameNestLevel > MAX_FRAMENESTLEVEL_FOR_SAVE) {
      if(ua.settings.showTravel || ua.settings.showWarnings) {
        System.out.println("download aborted for "+url+" due to frame nestlevel: "+frameNestLevel);
      }
      return;
    }
    String contentDirPath = null;
    Dtd dtd =  userAgent.getDTD();
    if(file!=null) {
      Set<String> downloadUrls = new HashSet<String>();
      Set<String> frameUrls = new HashSet<String>();
      try {
        // Without a DTD, no URLs are collected, so only the HTML is written, with no resources or
        // frames.
        if(dtd!=null) {
          getUrlsToProcess(getElement(0), downloadUrls, frameUrls, dtd);
        }
      } catch(NotFound found) {
        // no downloadable content found
      }
      // A bare name such as new File("page.html") has no parent, which leads to the IOException
      // below. Pass a path with a directory.
      String parentFolderPath = file.getParent(); // full path for containing directory, but not including file
      if(parentFolderPath != null) { 
        // For example, /tmp/page.html puts its resources in /tmp/content_for_page.html.
        contentDirPath = parentFolderPath+File.separator+"content_for_"+file.getName();
        File contentDir = new File(contentDirPath);
        // Any content directory left from an earlier save is removed first. If it were not, mkdir
        // would return false for an existing directory and the save would fail.
        if(contentDir.exists()) IOUtil.deleteFolder(contentDir); // ok to delete the content dir if previously existing
        boolean success = contentDir.mkdir();
        if(!success) {
          throw new IOException("Document.saveCompleteWebPage; unable to create directory; directory: "+contentDir);
        }
        // Resources are downloaded before the HTML is written. Failed downloads are collected as
        // exceptions and do not stop the save.
        exceptions.addAll(downloadResources(getUserAgent(), jsonContentItems, contentDirPath, downloadUrls));
        int indents = 0;
        StringBuilder htmlContent = new StringBuilder();
        boolean makeUrisLocal=true;
        String contentDirRelPath = "content_for_"+file.getName();
        // The display mode depends only on the native format.
        short displayMode = isXML() ? XML_DISPLAY_MODE : HTML_NOINDENT_DISPLAY_MODE;
        toStringBuilder(this, this, htmlContent, indents, displayMode, CLOSE_ALL, makeUrisLocal, dtd, contentDirRelPath);
        IOUtil.write(file, htmlContent.toString());
        // visit each frame and save it into the content dir
    	  frameNestLevel++;
        for(String frameUrl : frameUrls) {
          File frameSrcFile = new File(contentDirPath+File.separator+urlToFilename(frameUrl));
          try {
            // Visiting replaces the user agent's current document with the frame, which then saves
            // itself recursively. Its file lands inside this document's content directory, and its
            // own content directory is nested there too.
            ua.visit(frameUrl);
            ua.doc.saveCompleteWebPage(frameSrcFile, exceptions, jsonContentItems, frameNestLevel);
          } catch(ResponseException r) {
            // A frame the user agent cannot parse is fetched as a plain resource. In that case,
            // the frame's ResponseException is not added to the list.
            if(r.getMessage().indexOf("unsupported content type") != -1) {
              // frame content of unsupported type is downloaded as a plain resource
              Set<String> setForSingleUrl = new HashSet<String>();
              setForSingleUrl.add(frameUrl);
              exceptions.addAll(downloadResources(getUserAgent(), jsonContentItems, contentDirPath, setForSingleUrl));
              continue;
            }
            exceptions.add(r);
          }
        }
      } else {
        throw new IOException("Document.saveCompleteWebPage; unable to locate parent directory for file; file: "+file);
      }
    } else {
      throw new IOException("Document.saveCompleteWebPage; file is null");
    }
    if(ua.settings.showTravel) {
      System.out.println("download completed for "+url);
    }
  }
  
  /**
   * This recurses once per level of element nesting. URLs are stored exactly as the attribute text
   * reads, so two spellings of the same resource are downloaded twice, while identical strings are
   * stored once by the sets.
   */
  private void getUrlsToProcess(Element parent, Set<String> downloadUrls, Set<String> frameUrls, Dtd dtd) {
    // collect resource urls and frame urls from the uri attributes of all descendant elements
    if(dtd!=null) {
      List<Element> childElements = parent.getChildElements();
      for(Element child : childElements) {
        String[] uriAttrs = dtd.getUriAttrs(child, Dtd.URI_ATT_LOC);
        if(uriAttrs!=null) {
          for(String uriAttName : uriAttrs) {
            String uri = child.getAtString(uriAttName);
            if(!uri.equals("")) {
              downloadUrls.add(uri);
            }
          }  
        }
        String uriAttName = dtd.getFramesrcAttr(child);
        if(uriAttName!=null) {
          String uri = child.getAtString(uriAttName);
          if(!uri.equals("")) {
            frameUrls.add(uri);
          }
        }
        getUrlsToProcess(child, downloadUrls, frameUrls, dtd);
      }
    }
  }
  
  private static List<ResponseException> downloadResources(UserAgent ua, List<String> jsonContentItems, String contentDirPath, Set<String> urlSet) {
    ArrayDeque<String> urlDeque = new ArrayDeque<String>(urlSet);
    // One download thread per four URLs plus one, capped at MAX_DOWNLOAD_THREADS. For example, 0
    // URLs give 1 thread, 10 URLs give 3, and 40 URLs give 11, which is capped to 5.
    int fraction = (urlSet.size()/4) + 1;
    int poolSize = fraction>=MAX_DOWNLOAD_THREADS ? MAX_DOWNLOAD_THREADS : fraction;
    DownloadManager dm = new DownloadManager(poolSize, ua, urlDeque, contentDirPath);
    // The download runs with asynch false before the JSON items and exceptions are read from the
    // manager.
    boolean asynch = false;
    dm.download(asynch);
    jsonContentItems.addAll(dm.getJSONContentItems());
    return dm.getResponseExceptions();
  }
  
  private static final int MAX_DOWNLOAD_THREADS = 5;
  
  static String urlToFilename(String url) {
  String result = url.replaceAll("\\W+","");
    int length = result.length();
    // Only the last 200 characters are kept, so a 250-character result drops its first 50.
    if(length > 200) {
    int startPos = length-200;
      result = result.substring(startPos);
    }
    return result;
  }
  
  static void main(String[] args) throws Exception {
      
  }
  
}
