/*
 * Models one HTML form as an ordered list of input components built from its elements, plus an
 * index by lowercased name, and turns their current state into HTTP requests. The constructor
 * reads method, enctype and action from the form element, then builds the inputs in document order
 * and puts the focus on the first editable one. Setters find components by name, by label text
 * beside them, or by position through apply, and each successful setter moves the shared focus
 * past the component it changed so that apply can continue from there. The submit and getRequest
 * methods gather name/value and name/file pairs in list order and either send the request through
 * the user agent or return it, while getRequestPermutations hands the registered permutation
 * targets to a chain of PermutableNode objects that fill a result list.
 */
package com.lanrebex.component;

import com.lanrebex.Document;
import com.lanrebex.Element;
import com.lanrebex.HttpRequest;
import com.lanrebex.LanrebexException;
import com.lanrebex.MultipleFound;
import com.lanrebex.Node;
import com.lanrebex.NotFound;
import com.lanrebex.ResponseException;
import com.lanrebex.SearchException;
import com.lanrebex.UserAgent;
import com.lanrebex.util.IOUtil;
import com.lanrebex.util.MultiMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lookups by name go through inputsByName and ignore case; everything that depends on order, such
 * as focus moves, data collection and positional indexes, goes through inputs.
 */
public class Form {
	/**
	 * Maps each lowercased name attribute to its components in insertion order. Components with an
	 * empty name never get an entry, so they can only be reached through inputs, apply or the
	 * label-based methods.
	 */
	private MultiMap<String, Input> inputsByName;
	/**
	 * All supported components in document order, unnamed ones included. Focus moves, the order of
	 * collected pairs and the index counted by submit(int) all follow this list.
	 */
	private List<Input> inputs;
	/**
	 * The form element itself; the constructor reads method, enctype and action from its
	 * attributes.
	 */
	public Element element;
	/**
	 * Codes taken from HttpRequest constants; they are passed unchanged to HttpRequest.make
	 * whenever a request is built.
	 */
	private short method, enctype;
	/**
	 * Target URL for requests. While it is null every submit and getRequest method returns null
	 * instead of building a request.
	 */
	private String action;
	/**
	 * Permutable components mapped to the values to permute over. A LinkedHashMap keeps
	 * registration order, which getRequestPermutations uses to chain its nodes.
	 */
	private LinkedHashMap<Permutable, Object[]> permutationTargets = new LinkedHashMap<Permutable, Object[]>();
	/**
	 * One RadioButtonGroup per lowercased radio name, created by insertInput when the first radio
	 * with that name arrives and reused for every later one.
	 */
	private HashMap<String, RadioButtonGroup> radioButtonGroups = new HashMap<String, RadioButtonGroup>();
	/**
	 * Only read in the constructor, to derive a default action from the page URL.
	 */
	private Document htmlDocumentRef;
	/**
	 * Sends the requests built by the submit methods.
	 */
	private UserAgent userAgent;
	/**
	 * Cursor used by apply. It starts at the first editable input, and each successful setter
	 * moves it to the next editable input after the one changed; null means there is nothing left
	 * to fill.
	 */
	private Input focusedInput = null;
	
	/* -------------------------------------------------------------------------
	 * constructor
	 * ---------------------------------------------------------------------- */
	public Form(Element formElement, List<Element> componentElements, Document doc, UserAgent userAgent){
		super();
		// Must be set before the attribute reads below, which all go through element.
		element=formElement;
		this.userAgent=userAgent;
		enctype=HttpRequest.ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED;

		// Stored before the action lookup below, because that lookup falls back to this document's
		// URL.
		htmlDocumentRef=doc;
		// Only the exact values text/plain and multipart/form-data change the encoding. Empty,
		// url-encoded or unrecognised values all give ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED.
		String enctypeValue=element.getAtString("enctype").trim().toLowerCase(); 
		// The value is trimmed and lowercased before the checks, so an attribute written as '
		// Multipart/Form-Data ' still selects multipart encoding.
		if(enctypeValue.equals("text/plain"))
			enctype=HttpRequest.ENCTYPE_TEXT_PLAIN;
		else if(enctypeValue.equals("multipart/form-data"))
			enctype=HttpRequest.ENCTYPE_MULTIPART_FORM_DATA;
		else if(enctypeValue.equals(""))
			enctype=HttpRequest.ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED;
		else if(enctypeValue.equals("application/x-www-form-urlencoded"))
			enctype=HttpRequest.ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED;
		else
			enctype=HttpRequest.ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED;
		// Trimmed and lowercased the same way, so ' POST ' gives TYPE_POST.
		String methodValue=element.getAtString("method").trim().toLowerCase();
		// Anything but "post", including a missing attribute, gives TYPE_GET.
		if(methodValue.equals("post"))
			method=HttpRequest.TYPE_POST;
		else
			method=HttpRequest.TYPE_GET;
		// When getAt throws NotFound, returns null or returns an empty string, the action becomes
		// the document URL with its query string removed. Example: a page at /search?q=1 with no
		// action gives /search. With no document or no URL the action stays as read, or null after
		// NotFound.
		try{
			action=element.getAt("action");
			if(action==null||action.equals("")){
				if(htmlDocumentRef!=null && htmlDocumentRef.getUrl()!=null)
					action=removeQueryString(htmlDocumentRef.getUrl());
			}
		}
		catch(NotFound n){
			if(htmlDocumentRef!=null && htmlDocumentRef.getUrl()!=null)
				action=removeQueryString(htmlDocumentRef.getUrl());
		}
		// The name index has to exist before createInputs runs, because insertInput writes into
		// it.
		inputsByName=new MultiMap<String, Input>();
		createInputs(componentElements);
	}

	/**
	 * Cuts the URL at the first '?', so 'list?page=2&x=1' becomes 'list'. A URL without '?' comes
	 * back unchanged, and null stays null.
	 */
	private String removeQueryString(String url){
		if(url!=null){
			int pos=url.indexOf("?");
			if(pos!=-1){
				return url.substring(0,pos);
			}		
			else return url;
		}
		else return null;
	}

	// create Input objects for the given component elements
	private void createInputs(List<Element> componentElements){
		// A null list is treated as empty, which leaves the form with no inputs and focusedInput
		// null.
		int componentsCount=componentElements==null? 0 : componentElements.size();
		inputs=new ArrayList<Input>(componentsCount);
		for(int i=0; i<componentsCount; i++){
			Element currentElement=componentElements.get(i);
			// Index -1 appends, so inputs keep the order of componentElements; elements
			// insertInput does not support return null and are simply left out.
			insertInput(currentElement, -1); // will automatically add to inputsByName
		}
		// Searching from null starts at index 0, so focus begins at the first editable,
		// non-disabled input.
		if(inputs.size()>0)
			focusedInput=getNextEditableInput(null);
	}

	public Element getElement(){
		return element;
	}

	/**
	 * Expects one of the HttpRequest type codes; nothing checks the value here.
	 */
	public void setMethod(short method){
		this.method=method;
	}

	public short getMethod(){
		return method;
	}

	/**
	 * Setting null makes every submit and getRequest method return null.
	 */
	public void setAction(String action){
		this.action=action;
	}

	public String getAction(){
		return action;
	}

	/**
	 * Expects one of the HttpRequest ENCTYPE codes; the value also reaches each input's
	 * collectNameValuePairs when data is gathered.
	 */
	public void setEnctype(short enctype){
		this.enctype=enctype;
	}

	public short getEnctype(){
		return enctype;
	}

	/* -------------------------------------------------------------------------
	 * insertInput - insert an input at the given index (or at the end if index
	 * is -1). Returns newly created input, or null if the element type is not
	 * supported.
	 * ---------------------------------------------------------------------- */
	Input insertInput(Element namedElement, int index){
		// Any index other than -1 is used directly as a list position, so it must lie between 0
		// and inputs.size(); the new input goes there and later inputs shift right.
		int pos=(index==-1? inputs.size(): index);
		// Tag names and type values are lowercased, so 'INPUT' and type 'Text' still match; the
		// type value is not trimmed.
		String currentElementName=namedElement.getName().toLowerCase();
		String currentName=namedElement.getAtString("name");
		// An empty name becomes null, and a null-named component is added to inputs but never to
		// inputsByName or to a radio group.
		String currentNameLc=currentName.equals("")? null : currentName.toLowerCase();
		FieldInput fc; SelectComponent sc; TextAreaComponent tc; RadioButtonComponent rc; 
		RadioButtonGroup radioButtonGroup; ButtonComponent bc; CheckBoxComponent cc; ImageComponent ic;
		FileComponent fileComponent;
		// Each recognised type builds one component, inserts it at pos and indexes it when named;
		// an unrecognised type or tag adds nothing and returns null.
		if(currentElementName.equals("input")){
			String currentInputType=namedElement.getAtString("type");
			currentInputType=currentInputType.equals("")? null : currentInputType.toLowerCase();
			// An empty type value counts as text, exactly like the explicit value 'text'.
			if(currentInputType==null||currentInputType.equals("text")){
				fc=new FieldInput(namedElement, Input.TYPE_TEXT);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("hidden")){
				fc=new FieldInput(namedElement, Input.TYPE_HIDDEN);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("radio")){
				// Radios whose names differ only in case share one group, so 'Size' and 'size' end
				// up together; this group is also what getPermutable returns for a radio.
				if(currentNameLc!=null){
					radioButtonGroup=radioButtonGroups.get(currentNameLc);
					if(radioButtonGroup==null){
						radioButtonGroup=new RadioButtonGroup();
						radioButtonGroups.put(currentNameLc, radioButtonGroup);
					}
					rc=new RadioButtonComponent(namedElement, radioButtonGroup);
					inputs.add(pos, rc);
					inputsByName.put(currentNameLc, rc);
					radioButtonGroup.add(rc);
					return rc;
				}
				else{
					// An unnamed radio gets no group and no map entry, so name-based setters
					// cannot reach it; only methods that scan inputs by type can find it.
					rc=new RadioButtonComponent(namedElement, null);
					inputs.add(pos, rc);
					return rc;
				}
			}
			else if(currentInputType.equals("button")){
				bc=new ButtonComponent(namedElement, Input.TYPE_BUTTON);
				inputs.add(pos, bc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, bc);
				return bc;
			}
			else if(currentInputType.equals("checkbox")){
				cc=new CheckBoxComponent(namedElement);
				inputs.add(pos, cc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, cc);
				return cc;
			}
			else if(currentInputType.equals("submit")){
				fc=new FieldInput(namedElement, Input.TYPE_SUBMIT);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("password")){
				fc=new FieldInput(namedElement, Input.TYPE_PASSWORD);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("reset")){
				bc=new ButtonComponent(namedElement, Input.TYPE_RESET);
				inputs.add(pos, bc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, bc);
				return bc;
			}
			else if(currentInputType.equals("file")){
				fileComponent=new FileComponent(namedElement);
				inputs.add(pos, fileComponent);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fileComponent);
				return fileComponent;
			}
			else if(currentInputType.equals("image")){
				ic=new ImageComponent(namedElement);
				inputs.add(pos, ic);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, ic);
				return ic;
			}
			else if(currentInputType.equals("color")){
				fc=new FieldInput(namedElement, Input.TYPE_COLOR);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("date")){
				fc=new FieldInput(namedElement, Input.TYPE_DATE);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("datetime")){
				fc=new FieldInput(namedElement, Input.TYPE_DATETIME);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("datetime-local")){
				fc=new FieldInput(namedElement, Input.TYPE_DATETIMELOCAL);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("email")){
				fc=new FieldInput(namedElement, Input.TYPE_EMAIL);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("month")){
				fc=new FieldInput(namedElement, Input.TYPE_MONTH);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("number")){
				fc=new FieldInput(namedElement, Input.TYPE_NUMBER);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("range")){
				fc=new FieldInput(namedElement, Input.TYPE_RANGE);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("search")){
				fc=new FieldInput(namedElement, Input.TYPE_SEARCH);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("tel")){
				fc=new FieldInput(namedElement, Input.TYPE_TEL);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("time")){
				fc=new FieldInput(namedElement, Input.TYPE_TIME);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("url")){
				fc=new FieldInput(namedElement, Input.TYPE_URL);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else if(currentInputType.equals("week")){
				fc=new FieldInput(namedElement, Input.TYPE_WEEK);
				inputs.add(pos, fc);
				if(currentNameLc!=null) // add to map
					inputsByName.put(currentNameLc, fc);
				return fc;
			}
			else
				return null;
		}
		else if(currentElementName.equals("select")){
			// select and textarea elements are chosen by tag name alone; their type attribute is
			// never read.
			sc=new SelectComponent(namedElement);
			inputs.add(pos, sc);
			if(currentNameLc!=null) // add to map
				inputsByName.put(currentNameLc, sc);
			return sc;
		}
		else if(currentElementName.equals("textarea")){
			tc=new TextAreaComponent(namedElement);
			inputs.add(pos, tc);
			if(currentNameLc!=null) // add to map
				inputsByName.put(currentNameLc, tc);
			return tc;
		}
		else
			return null;
	}

	/* -------------------------------------------------------------------------
	 * getInput
	 * ---------------------------------------------------------------------- */
	Input getInput(Element element){
		// Compares by object identity, not equals, so only the exact Element instance the input
		// was built from is found; otherwise null is returned.
		for(Input input : inputs){
			if(input.element==element) return input;
		}
		return null;
	}

	/* -------------------------------------------------------------------------
	 * getInputs
	 * ---------------------------------------------------------------------- */
	List<Input> getInputs(int targetType, boolean editableOnly){
		// Keeps document order. With editableOnly false the isEditable test is skipped entirely;
		// with it true an input must pass isEditable as well as match the type.
		List<Input> results = new ArrayList<Input>();
		for(Input input : inputs){
			if((   ( editableOnly && input.isEditable())
					|| (!editableOnly)
					)
					&& input.getType()==targetType
					){
				results.add(input);
			}
		}
		return results;
	}

	/* -------------------------------------------------------------------------
	 * getInput - get first matching form element
	 * ---------------------------------------------------------------------- */
	Input getInput(String name){
		// Type -1 accepts any type, so this returns the first component indexed under the name, in
		// insertion order.
		return getInput(name, -1);
	}

	/* -------------------------------------------------------------------------
	 * getInputs
	 * ---------------------------------------------------------------------- */
	List<Input> getInputs(String name){
		// Returns every component under the lowercased name; an unknown name gives an empty list,
		// not null.
		return getInputs(name, -1);
	}

	/* -------------------------------------------------------------------------
	 * getInputs
	 *
	 * Returns list of form components that match the given name and type. Note
	 * that matching is case insensitive, as is the practice with web browsers
	 * when finding components. Use targetType = -1 to match all form components
	 * with the given name regardless of type.
	 * ---------------------------------------------------------------------- */
	List<Input> getInputs(String name, int targetType){

		// Each branch returns a new list, so changes a caller makes to the result never reach
		// inputsByName.
		List<Input> inputs = inputsByName.get(name.toLowerCase());
		if (inputs != null) {
			if (targetType == -1) 
				return new ArrayList<Input>(inputs);
			ArrayList<Input> result = new ArrayList<Input>();
			// Example: components named 'q' with types A, B, A and targetType A give a two-element
			// list holding the first and third, in that order.
			for (int i=0; i < inputs.size(); i++) {
				Input currentInput = inputs.get(i);
				if (currentInput.getType() == targetType) {
					result.add(currentInput);
				}
			}
			return result;
		}
		return new ArrayList<Input>();
	}



	/* -------------------------------------------------------------------------
	 * getInput
	 *
	 * Returns the first form component that matches the given name and type. If
	 * only one component has the given name it is returned regardless of type.
	 * If the name is not found, or none of several components with the name
	 * matches the type (and it is not -1), then a null reference is returned.
	 * Note that matching is case insensitive, as is the practice with web
	 * browsers when finding components. Use targetType = -1 to match all form
	 * components with the given name regardless of type.
	 * ---------------------------------------------------------------------- */
	Input getInput(String name, int targetType){
		// A single match wins even when its type differs from targetType. Example: if the only
		// component named 'q' is hidden, getInput('q', TYPE_TEXT) returns it, so setTextField('q',
		// v) sets that hidden value.
		List<Input> inputs = inputsByName.get(name.toLowerCase());
		if (inputs != null) {
			if (inputs.size() == 1) {
				return inputs.get(0);
			}
			else if (inputs.size() > 1) {
				// With several matches the first one of the target type wins, in insertion order;
				// -1 takes the first one outright.
				for (int i=0; i < inputs.size(); i++) {
					Input currentInput = inputs.get(i);
					if (currentInput.getType() == targetType || targetType==-1) {
						return currentInput;
					}
				}
				return null;
			}
			return null;
		}
		else {
			return null;
		}
	}

	/* -------------------------------------------------------------------------
	 * getFieldInputs
	 *
	 * Returns a list of field inputs matching the given name and value regexes
	 * (case insensitive, full text) and one of the target types. Specify null
	 * for either regex, or for the target types, to match all. Returns an empty
	 * list if none are found.
	 * ---------------------------------------------------------------------- */
	List<FieldInput> getFieldInputs(String nameRegex, String valueRegex, short[] targetTypes, boolean editableOnly){
		List<FieldInput> results = new ArrayList<FieldInput>();
		// Both patterns get the (?i) flag and are tested with matches(), so 'user' matches a name
		// 'USER' but not 'username'; a null regex skips that test.
		Pattern namePat =  (nameRegex==null  ? null : Pattern.compile("(?i)"+nameRegex));
		Pattern valuePat = (valueRegex==null ? null : Pattern.compile("(?i)"+valueRegex));
		FieldInput fieldComponent;
		for(Input formComponent : inputs){
			if(   (( editableOnly && formComponent.isEditable())
					|| (!editableOnly)
					)
					){
				// Inputs that are not FieldInput instances fail the cast, land in the empty catch
				// and are left out of the results.
				try{
					fieldComponent = (FieldInput)formComponent;
					// A null targetTypes array accepts every FieldInput type.
					if(targetTypes==null || arrayContains(targetTypes, fieldComponent.getType())){
						if(   (namePat==null  ||  namePat.matcher(fieldComponent.getName()).matches())
								&&(valuePat==null || valuePat.matcher(fieldComponent.getValue()).matches())
								){
							results.add(fieldComponent);
						}
					}
				}
				catch(ClassCastException c){}
			}
		}
		return results;
	}
	
	/**
	 * Linear scan; an empty array gives false.
	 */
	private boolean arrayContains(short[] values, short value){
		for(int i=0; i<values.length; i++){
			if(values[i]==value) return true;
		}
		return false;
	}
	
	/**
	 * Removes the map entry for the lowercased name, then drops from inputs every component whose
	 * name attribute equals name ignoring case.
	 */
	void removeInputs(String name){
		inputsByName.remove(name.toLowerCase());
		Input component;
		String compName;
		// Walks backwards so that removing an element never shifts a position still to be visited.
		for(int i=(inputs.size()-1); i>=0; i--){
			component=inputs.get(i);
			compName=component.element.getAtString("name");
			// Components with an empty name attribute are never removed here.
			if(!compName.equals("")){
				if(compName.equalsIgnoreCase(name)){
					inputs.remove(component);
				}
			}
		}
	}

	/* -------------------------------------------------------------------------
	 * isEditable
	 *
	 * If true, at least one component in the form is editable. It does not mean
	 * that all components are editable, just that at least one in the form is.
	 * ---------------------------------------------------------------------- */
	public boolean isEditable(){
		// An empty form, or one whose editable-type inputs are all disabled, gives false.
		Input input;
		for(Iterator<Input> inputsIterator=inputs.iterator(); inputsIterator.hasNext();){
			input = inputsIterator.next();
			if(input.isEditableType()){
				if(!input.isDisabled()) return true;
			}
		}
		return false;
	}

	/* -------------------------------------------------------------------------
	 * apply - applies one or more parameters to the form, starting at the
	 * focused input. Parameters are applied sequentially in the order they are
	 * provided. A tab character (\t) moves to the next form component without
	 * inserting a value. This is similar to pressing the tab key while editing
	 * an HTML form.
	 * ---------------------------------------------------------------------- */

	public Form apply(Object... params) throws LanrebexException{
		// Each parameter is first checked against the focused input by objectMatchesInput, and a
		// mismatch stops apply with LanrebexException while earlier parameters stay applied.
		// Example: apply("bob", "\t", true) sets the focused text field to bob, which moves focus
		// on; the tab then skips the next editable input; true is then applied only if the input
		// now in focus accepts a Boolean.
		Object o;
		int paramsCount=params.length;
		for(int i=0; i<paramsCount; i++){
			o=params[i];
			// Running out of inputs ends apply with an exception naming the index of the first
			// parameter that found no input.
			if (focusedInput==null)
				throw new LanrebexException("Form.apply; parameter at index "+i+" extends beyond form.");
			if (!objectMatchesInput(o, focusedInput))
				throw new LanrebexException("Form.apply; parameter at index "+i+" cannot be applied to form element "+focusedInput.element+" ; parameter index:"+i);
			short inputType = focusedInput.getType();
			if(o instanceof String){
				String param=(String) o;
				// A tab only moves focus. A parenthesised string is treated as an option-text
				// regex for the focused select, and any other string goes through set by name.
				if(param.equals("\t"))
					focusedInput=getNextEditableInput(focusedInput);
				else if(param.startsWith("(") && param.endsWith(")"))
					setSelect((SelectComponent)focusedInput, param);
				else{
					// set picks its branch from the first component under this name ignoring case,
					// which is usually the focused one but can be an earlier input sharing the
					// name. An unnamed input is skipped rather than set.
					String name=focusedInput.getName();
					if(name!=null)
						set(name, param);
					else
						focusedInput=getNextEditableInput(focusedInput);
				}
			}
			else if(o instanceof Integer){
				// The integer is a zero-based position: among the radios sharing the focused
				// input's name, or among the focused select's options.
				int index = ((Integer)o).intValue();
				if(inputType==3){
					String name=focusedInput.getName();
					if(name!=null)
						setRadio(name, index);
					else
						focusedInput=getNextEditableInput(focusedInput);
				}
				else if(inputType==12){
					String name=focusedInput.getName();
					if(name!=null)
						setSelect(name, index);
					else
						focusedInput=getNextEditableInput(focusedInput);
				}
			}
			else if(o instanceof Boolean){
				// true checks and false unchecks the checkbox named like the focused input.
				boolean isChecked = ((Boolean)o).booleanValue();
				String name=focusedInput.getName();
				if(name!=null)
					setCheckBox(name, isChecked);
				else
					focusedInput=getNextEditableInput(focusedInput);
			}
			else if(o instanceof File){
				// The file replaces any files the named component already held.
				File uploadFile = (File)o;
				String name=focusedInput.getName();
				if(name!=null)
					setFile(name, uploadFile);
				else
					focusedInput=getNextEditableInput(focusedInput);
			}
			else{
				String param=o.toString(); // default is to use toString
				if(param.equals("\t"))
					focusedInput=getNextEditableInput(focusedInput);
				else if(param.startsWith("(") && param.endsWith(")"))
					setSelect((SelectComponent)focusedInput, param);
				else{
					String name=focusedInput.getName();
					if(name!=null)
						set(name, param);
					else
						focusedInput=getNextEditableInput(focusedInput);
				}
			}
		}
		return this;
	}

	/* -------------------------------------------------------------------------
	 * objectMatchesInput
	 * ---------------------------------------------------------------------- */
	private boolean objectMatchesInput(Object o, Input input){
		// Decides which parameter kinds each input accepts, comparing the numeric codes returned
		// by getType.
		if(input==null) return false;
		short inputType = input.getType();
		// A tab string is accepted for any input, which lets apply skip inputs of every kind.
		if(o instanceof String){
			String oStr=(String) o;
			// A parenthesised string is accepted only by a SelectComponent, tested by class rather
			// than by type code.
			if(oStr.startsWith("(") && oStr.endsWith(")")){
				if(input instanceof SelectComponent) return true;
				else
					return false;
			}
			else if(oStr.equals("\t"))
				return true;
			else{
				// Plain strings are accepted only for type codes 1, 7, 11 and 13 through 25, so
				// apply rejects a plain string aimed at an input with any other code.
				if(
						(inputType>=13 && inputType<=25) 
						|| inputType==11
						|| inputType==7
						|| inputType==7 
						|| inputType==1
					){
					return true; // String targeted for field or textarea
				}
				else
					return false;
			}
		}
		else if(o instanceof Integer){
			if(inputType==3 || inputType==12)
				return true; // Integer targeted for radio or select
			else
				return false;
		}
		else if(o instanceof Boolean){
			if(inputType==5)
				return true; // Boolean targeted for checkbox
			else
				return false;
		}
		else if(o instanceof File){
			if(inputType==9)
				return true; // File targeted for FileComponent
			else
				return false;
		}
		else{
			return false; // not currently supporting other objects
		}
	}

	/* -------------------------------------------------------------------------
	 * set 
	 *
	 * Sets the value of the component matching the given name (case
	 * insensitive), depending on its type.
	 * ---------------------------------------------------------------------- */
	public Form set(String name, String value) throws NotFound{
		// Only the first component under the name, matched ignoring case, picks the branch; the
		// setter called then repeats the lookup with its own type.
		List<Input> inputs = inputsByName.getIgnoreCase(name);
		if (inputs.size() > 0) {
			Input input = inputs.get(0);
			if (input.getType() == Input.TYPE_TEXT) {
				return setTextField(name, value);
			}
			else if (input.getType() == Input.TYPE_HIDDEN) {
				return setHidden(name, value);
			}
			else if (input.getType() == Input.TYPE_RADIO) {
				// Radios are set by value, searched among all radios sharing the name.
				return setRadio(name, value);
			}
			else if (input.getType() == Input.TYPE_BUTTON) {
				((ButtonComponent) input).setValue(value);
				return this;
			}
			else if (input.getType() == Input.TYPE_CHECKBOX) {
				CheckBoxComponent checkBox = (CheckBoxComponent) input;
				// A null value unchecks. Otherwise the value must equal the checkbox's own value
				// ignoring case or NotFound is thrown. Example: a box whose value is 'on' is
				// checked by 'ON'.
				if (value==null) {
					return setCheckBox(name, false);
				}
				else if ((checkBox.getValue()).equalsIgnoreCase(value)) {
					return setCheckBox(name, true);
				}
				else {
					throw new NotFound("Form.set; name/value for checkbox not valid; name/value: "+name+"/"+value);
				}
			}
			else if (input.getType() == Input.TYPE_PASSWORD) {
				return setPassword(name, value);
			}
			else if (input.getType() == Input.TYPE_RESET) {
				((ButtonComponent) input).setValue(value);
				return this;
			}
			else if (input.getType() == Input.TYPE_FILE) {
				// The path string becomes the only file in the list; focus does not move in this
				// branch.
				List<File> files = ((FileComponent) input).getFiles();
				files.clear();
				files.add(new File(value));
				return this;
			}
			else if (input.getType() == Input.TYPE_IMAGE) {
				return this; // no value for image component
			}
			else if (input.getType() == Input.TYPE_TEXTAREA) {
				return setTextArea(name, value);
			}
			else if (input.getType() == Input.TYPE_SELECT) {
				return setSelect(name, value);
			}
			else if (input.getType() >= Input.TYPE_COLOR && input.getType() <= Input.TYPE_WEEK) {
				setField(name, value, input.getType());
				return this;
			}
			else {
				// Submit inputs (TYPE_SUBMIT) end here, and nothing is changed.
				return this; // attempt to set component of unsupported type
			}
		}
		else{
			// An unknown name throws NotFound before anything changes.
			throw new NotFound("Form.set; name not valid; name: "+name);
		}
	}

	/* -------------------------------------------------------------------------
	 * setField 
	 *
	 * Utility method; sets the value of the FieldInput with the given name
	 * and targetType.
	 * ---------------------------------------------------------------------- */
	private void setField(String name, String value, short targetType) throws NotFound{
		// getInput returns the sole component with the name whatever its type, so the cast can
		// fail; that failure is reported as NotFound naming the expected type.
		FieldInput targetComp = null;
		Object o = null;
		try{
			o = getInput(name, targetType);
			targetComp = (FieldInput)o;
		}
		catch(ClassCastException c){
			throw new NotFound("Form.setField; named component is not of expected type; name/targetType: "+name+"/"+Input.typeToString(targetType));
		}
		// A null lookup, from an unknown name or from several components none of the target type,
		// also ends in NotFound. On success focus moves to the next editable input after this one.
		if (targetComp!=null){
			targetComp.setValue(value);
			focusedInput=getNextEditableInput(targetComp);
		}
		else{
			throw new NotFound("Form.setField; no FieldInput matches specified name; name: "+name);
		}
	}

	/* -------------------------------------------------------------------------
	 * getNextEditableInput - starting point defaults to start if null is passed
	 * ---------------------------------------------------------------------- */
	private Input getNextEditableInput(Input input){
		// An input not found in the list gives index -1 from indexOf, so it is treated like null
		// and the search starts from the first input.
		int index;
		if(input!=null)
			index=inputs.indexOf(input);
		else
			index=-1;
		// At the last index there is no next input. Example: with three inputs, starting from
		// index 2 returns null.
		if(index >= inputs.size()-1)
			return null; // don't do anything if already at last component
		Input nextInput = inputs.get(index+1);
		// Non-editable or disabled inputs are skipped by recursing from them, so recursion depth
		// grows with the length of the run being skipped.
		if(nextInput.isEditableType() && !nextInput.isDisabled()){
			return nextInput;
		}
		else
			return getNextEditableInput(nextInput);
	}

	/* -------------------------------------------------------------------------
	 * getPreviousEditableInput - starting point defaults to end if null is passed
	 * ---------------------------------------------------------------------- */
	private Input getPreviousEditableInput(Input input){
		// Starting from null uses size as the index, so the last input is examined first.
		int index;
		if(input!=null)
			index=inputs.indexOf(input);
		else
			index=inputs.size();
		// At the first input there is nothing before it to return.
		if(index==0) return null; // don't do anything if already at first component
		Input previousInput = inputs.get(index-1);
		// Skips backwards the same way getNextEditableInput skips forwards.
		if(previousInput.isEditableType() && !previousInput.isDisabled())
			return previousInput;
		else
			return getPreviousEditableInput(previousInput);
	}

	/* -------------------------------------------------------------------------
	 * setFile - has to be separate method since field value is a file
	 * ---------------------------------------------------------------------- */
	public Form setFile(String name, File file) throws NotFound{
		// Looked up with TYPE_FILE; a sole component under the name of another class fails the
		// cast and becomes NotFound.
		FileComponent targetComp = null;
		Object o = null;
		try{
			o = getInput(name, Input.TYPE_FILE);
			targetComp = (FileComponent)o;
		}
		catch(ClassCastException c){
			throw new NotFound("Form.setFile; named component is not of type FileComponent; name: "+name);
		}
		if(targetComp!=null){
			List<File> files=targetComp.getFiles();
			files.clear();
			// Replaces rather than adds: the component holds only this file afterwards.
			files.add(file);
			focusedInput=getNextEditableInput(targetComp);
			return this;
		}
		else{
			throw new NotFound("Form.setFile; no match for specified name; name: "+name);
		}
	}

	/* -------------------------------------------------------------------------
	 * getFile
	 *
	 * Returns first File item in FileComponent having given name. If name is not
	 * found null is returned. If there is more than one FileComponent with same
	 * name then first encountered one is used. If no File item is found then
	 * null reference is returned.
	 * ---------------------------------------------------------------------- */
	File getFile(String name){
		FileComponent comp = (FileComponent) getInput(name, Input.TYPE_FILE);
		if (comp != null) {
			List<File> files = comp.getFiles();
			if (files.size() > 0) 
				return files.get(0);
			return null;
		}
		return null;
	}

	/* -------------------------------------------------------------------------
	 * setTextField 
	 *
	 * Sets the value of a text field with the given name.
	 * ---------------------------------------------------------------------- */
	public Form setTextField(String name, String value) throws NotFound{
		// setField does the lookup, the type check and the focus move.
		setField(name, value, Input.TYPE_TEXT);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * getTextField  
	 *
	 * Returns first text field that matches the given name.
	 * ---------------------------------------------------------------------- */
	FieldInput getTextField(String name){
		return (FieldInput) getInput(name, Input.TYPE_TEXT);		
	}

	/* -------------------------------------------------------------------------
	 * setPassword 
	 *
	 * Sets the value of a password field with the given name.
	 * ---------------------------------------------------------------------- */
	public Form setPassword(String name, String value) throws NotFound{
		setField(name, value, Input.TYPE_PASSWORD);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * getPassword  
	 *
	 * Returns first password field that matches the given name.
	 * ---------------------------------------------------------------------- */
	FieldInput getPassword(String name){
		return (FieldInput) getInput(name, Input.TYPE_PASSWORD);		
	}

	/* -------------------------------------------------------------------------
	 * setHidden
	 *
	 * Sets the value of a hidden field with the given name.
	 * ---------------------------------------------------------------------- */
	public Form setHidden(String name, String value) throws NotFound{
		setField(name, value, Input.TYPE_HIDDEN);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * getHidden 
	 *
	 * Returns first hidden field that matches the given name.
	 * ---------------------------------------------------------------------- */
	FieldInput getHidden(String name){
		return (FieldInput) getInput(name, Input.TYPE_HIDDEN);		
	}

	/* -------------------------------------------------------------------------
	 * setCheckBox 
	 *
	 * Sets the checked value of a CheckBoxComponent with the given name.
	 * ---------------------------------------------------------------------- */
	public Form setCheckBox(String name, boolean checked) throws NotFound{
		// Looked up with TYPE_CHECKBOX; a null result throws NotFound, and on success focus moves
		// past the box.
		CheckBoxComponent comp = (CheckBoxComponent) getInput(name, Input.TYPE_CHECKBOX);
		if (comp != null) {
			comp.setChecked(checked);
			focusedInput=getNextEditableInput(comp);
			return this;
		}
		else {
			throw new NotFound("Form.setCheckBox; no CheckBoxComponent matches specified name; name: "+name);
		}
	}

	/* -------------------------------------------------------------------------
	 * getCheckBox.
	 *
	 * Returns first CheckBoxComponent that matches the given name.
	 * ---------------------------------------------------------------------- */
	CheckBoxComponent getCheckBox(String name){
		return (CheckBoxComponent) getInput(name, Input.TYPE_CHECKBOX);		
	}

	/* -------------------------------------------------------------------------
	 * setRadio 
	 *
	 * Sets the value of a RadioButtonComponent with the given name and value.
	 * ---------------------------------------------------------------------- */
	public Form setRadio(String name, String value) throws NotFound{
		// Type code 3 filters the named components. The value comparison is case sensitive, and
		// only the first radio with an equal value is checked.
		List<Input> radioButtons = getInputs(name, 3); 
		RadioButtonComponent currentComp = null;
		boolean found=false;
		for(int i=0; i<radioButtons.size(); i++){
			currentComp = (RadioButtonComponent) radioButtons.get(i);
			if (!found && ((currentComp.getValue()).equals(value))) {
				currentComp.setChecked(true);
				found=true;
			}
		}
		// currentComp ends as the last radio in the list, so focus moves past the whole named set
		// rather than past the checked one. Example: radios a, b, c named 'size' and value 'b'
		// checks b and moves focus after c.
		if(found){
			focusedInput=getNextEditableInput(currentComp);
			return this;
		}
		else{
			throw new NotFound("Form.setRadio; no matching RadioButtonComponent found; name/value: "+name+"/"+value);
		}
	}

	/* -------------------------------------------------------------------------
	 * getRadioButtons
	 *
	 * Returns list of RadioButtonComponent objects that match the given name.
	 * Matching is not case sensitive and returns an empty list if no matches.
	 * ---------------------------------------------------------------------- */
	List<RadioButtonComponent> getRadioButtons(String name){
		List<RadioButtonComponent> results=new ArrayList<RadioButtonComponent>();
		List<Input> comps = inputsByName.get(name.toLowerCase());
		if(comps!=null){
			for(Input input : comps){
				// Components under the name that are not RadioButtonComponent fail the cast and
				// are left out.
				try{
					results.add((RadioButtonComponent)input);
				}
				catch(ClassCastException c){} // ignore
			}
			return results;
		}
		else
			return results; // nothing found, so return empty list
	}

	/* -------------------------------------------------------------------------
	 * setRadio 
	 *
	 * Sets the value of the nth RadioButtonComponent with the given name.
	 * ---------------------------------------------------------------------- */
	public Form setRadio(String name, int n) throws NotFound{
		// n counts from zero among the named radios in insertion order, and any n outside that
		// range, negative included, throws NotFound. Example: with three radios, n=2 checks the
		// third.
		List<Input> radioButtons = getInputs(name, 3); 
		if(n>=0 && n<radioButtons.size()){
			((RadioButtonComponent)radioButtons.get(n)).setChecked(true);
			// Focus moves past the last radio of the name, not past the nth one.
			Input lastRadioButton=radioButtons.get(radioButtons.size()-1);
			focusedInput=getNextEditableInput(lastRadioButton);
			return this;
		}
		else{
			throw new NotFound("Form.setRadio; no matching RadioButtonComponent found; name/index: "+name+"/"+n);
		}
	}

	/* -------------------------------------------------------------------------
	 * setTextArea 
	 *
	 * Sets the value of a TextAreaComponent with the given name.
	 * ---------------------------------------------------------------------- */
	public Form setTextArea(String name, String value) throws NotFound{
		// The value is set, focus moves past the text area, and a null lookup ends in NotFound.
		TextAreaComponent textArea = (TextAreaComponent) getInput(name, Input.TYPE_TEXTAREA);
		if (textArea != null) {
			textArea.setValue(value);
			focusedInput=getNextEditableInput(textArea);
			return this;
		}
		throw new NotFound("Form.setTextarea; no TextAreaComponent found with specified name; name: "+name);
	}

	/* -------------------------------------------------------------------------
	 * getTextArea  
	 *
	 * Returns first TextAreaComponent that matches the given name. Returns null
	 * if none are found.
	 * ---------------------------------------------------------------------- */
	TextAreaComponent getTextArea(String name){
		return (TextAreaComponent) getInput(name, Input.TYPE_TEXTAREA);		
	}

	/* -------------------------------------------------------------------------
	 * setSelect 
	 *
	 * Selects the first OptionComponent with the given value in the
	 * SelectComponent with the given name.
	 * ---------------------------------------------------------------------- */
	public Form setSelect(String name, String value) throws NotFound{
		// Compares each option's value exactly and case sensitively; the first equal option is
		// selected and the method returns at once.
		SelectComponent select = (SelectComponent) getInput(name, Input.TYPE_SELECT);
		if (select != null) {
			OptionComponent option;
			for (int i=0; i < select.options.length; i++) {
				option = select.options[i];
				if ((option.getValue()).equals(value)) {
					option.setSelected(true);
					focusedInput=getNextEditableInput(select);
					return this;
				}
			}
			// Reached when the select exists but none of its options has this value.
			throw new NotFound("Form.setSelect; no OptionComponent matches value; value: "+value);
		}
		throw new NotFound("Form.setSelect; no SelectComponent tag matches name; name: "+name);
	}

	/* -------------------------------------------------------------------------
	 * setSelect
	 *
	 * Sets the selected value of the option having option text that matches the
	 * optionRegex. Matching does not care about case.
	 * @throws NotFound 
	 * ---------------------------------------------------------------------- */
	private Form setSelect(SelectComponent select, String optionRegex) throws NotFound{
		// The regex gets (?i) and must match the whole option text. From apply the surrounding
		// parentheses stay in the pattern as a group, so '(Blue)' matches an option whose text is
		// 'blue'.
		Pattern labelPat = Pattern.compile("(?i)" + optionRegex);
		OptionComponent option;
		boolean foundMatch=false;
		for(int i=0; i<select.options.length; i++){
			option = select.options[i];
			// Every matching option is selected, not just the first, and focus is moved past the
			// select on each hit.
			if(labelPat.matcher(option.getText()).matches()){
				option.setSelected(true);
				focusedInput=getNextEditableInput(select);
				foundMatch=true;
			}
		}
		if(!foundMatch) 
			throw new NotFound("Form.setSelect; no option text matches optionRegex; optionRegex: "+optionRegex);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * getSelect  
	 *
	 * Returns first SelectComponent that matches the given name. Returns null if
	 * none are found.
	 * ---------------------------------------------------------------------- */
	SelectComponent getSelect(String name){
		return (SelectComponent) getInput(name, Input.TYPE_SELECT);		
	}

	/* -------------------------------------------------------------------------
	 * setSelect 
	 *
	 * Sets the selected value of the nth OptionComponent with the given name.
	 * ---------------------------------------------------------------------- */
	public Form setSelect(String name, int n) throws NotFound{
		// n is a zero-based option index; a missing select and an out-of-range n both give the
		// same NotFound.
		SelectComponent select = (SelectComponent) getInput(name, Input.TYPE_SELECT);
		if ((select != null) && (n >= 0) && (n < select.options.length)) {
			select.options[n].setSelected(true);
			focusedInput=getNextEditableInput(select);
			return this;
		}
		throw new NotFound("Form.setSelect; SelectComponent or OptionComponent not found; name/n: "+name+"/"+n);
	}

	/* -------------------------------------------------------------------------
	 * inputHasLabel
	 *
	 * Examines the text to the left (-1) or right (1) of the input, up to the
	 * neighbouring editable input. Returns true if the given label text, with
	 * whitespace between words made optional, matches case insensitively at the
	 * end of the left text or at the start of the right text.
	 * ---------------------------------------------------------------------- */
	boolean inputHasLabel(Input input, String text, short textOrientation){
		// The label is used as a regex: it is trimmed and each whitespace run becomes \s*, so
		// regex characters in it keep their meaning. Example: 'First  Name' becomes
		// \s*First\s*Name\s*, which with LEFT finds a match in 'Your first name ' but not in
		// 'First name:'.
		String labelRx = text.trim().replaceAll("\\s+", "\\\\s*");
			labelRx = "\\s*" + labelRx + "\\s*";
		// LEFT anchors the pattern at the end of the preceding text with $, RIGHT at the start of
		// the following text with ^, so find() only ever tests that one edge.
		if (textOrientation==Label.LEFT){
			String labelLeftRx = "(?i)" + labelRx + "$";
			String leftText = getLeftTextFor(input);
			return Pattern.compile(labelLeftRx).matcher(leftText).find();			
		}
		else if (textOrientation==Label.RIGHT){
			String labelRightRx = "(?i)^" + labelRx;
			String rightText = getRightTextFor(input);
			return Pattern.compile(labelRightRx).matcher(rightText).find();
		}
		else{
			// Any orientation other than LEFT or RIGHT is reported and treated as no match, not raised
			// as an exception.
			IOUtil.report("Element.hasTextAdjacent; invalid orientation; orientation:"+Label.positionToString(textOrientation));
			return false;
		}
	}

	/* -------------------------------------------------------------------------
	 * getLeftTextFor - returns text to left of formComponent, up to next form
	 * component before it. If input is null then null is returned.
	 * ---------------------------------------------------------------------- */
	String getLeftTextFor(Input input){
		// The text runs from the previous editable input to this one, read under their nearest
		// common ancestor; with no previous editable input it is read under the root with no start
		// node.
		if(input==null) return null;
		Element common = null;
		String delimeter = " ";
		Input previousEditableInput = getPreviousEditableInput(input);
		Node startNode;
		Node endNode = input.element;
		if(previousEditableInput!=null){
			startNode = previousEditableInput.element;
			common = startNode.findNearestCommonAncestor(endNode);
		}
		else{
			startNode=null;
			common = input.element.getRoot();
		}
		// Left text is read with a non-inclusive range while getRightTextFor uses an inclusive
		// one; the other three flags are the same in both.
		boolean rangeInclusive = false;
		boolean includeComments = false;
		boolean excludeScripts = true;
		boolean replaceEntities = true;
		return common.innerText(delimeter, startNode, endNode, rangeInclusive, includeComments, excludeScripts, replaceEntities);
	}

	/* -------------------------------------------------------------------------
	 * getRightTextFor - returns text to right of formComponent, up to next
	 * editable form component after it. If input is null then null is returned.
	 * ---------------------------------------------------------------------- */
	String getRightTextFor(Input input){
		if(input==null) return null;
		Element common = null;
		String delimeter = " ";
		// Starts at the node nextNonDescendantNode gives for the input's element and ends at the
		// next editable input's element, or with a null end node under the root when there is
		// none.
		Node startNode = input.element.nextNonDescendantNode();
		Node endNode;
		Input nextEditableInput = getNextEditableInput(input);
		if(nextEditableInput!=null){
			endNode=nextEditableInput.element;
			// Here the common ancestor is found from startNode, whereas getLeftTextFor starts from
			// the previous input's element.
			common = startNode.findNearestCommonAncestor(endNode);
		}
		else{
			endNode=null;
			common = input.element.getRoot();
		}
		boolean rangeInclusive = true;
		boolean includeComments = false;
		boolean excludeScripts = true;
		boolean replaceEntities = true;
		return common.innerText(delimeter, startNode, endNode, rangeInclusive, includeComments, excludeScripts, replaceEntities);
	}

	/* -------------------------------------------------------------------------
	 * chooseMenuItem
	 * ---------------------------------------------------------------------- */
	public Form chooseMenuItem(String menuLabel, String menuItemRegex) throws NotFound, MultipleFound {
		// Delegates to the deprecated choose, which does all the work.
		return choose(menuLabel, menuItemRegex);
	}
	@Deprecated
	public Form choose(String menuLabel, String menuItemRegex) throws NotFound, MultipleFound {
		// menuItemRegex gets (?i) and must match an option's whole text, while menuLabel must
		// match at the end of the text left of the select.
		Pattern optionPat = Pattern.compile("(?i)" + menuItemRegex);
		boolean foundOption=false;
		SelectComponent targetSelectComponent=null;
		// Only inputs with type code 12 that pass isEditable are searched, in document order.
		List<Input> formComponents = getInputs(12, true);
		for(Input formComponent : formComponents){
			SelectComponent selectComponent = (SelectComponent)formComponent;
			if(inputHasLabel(selectComponent, menuLabel, Label.LEFT)){
				for(OptionComponent optionComponent : selectComponent.options){
					if (optionPat.matcher(optionComponent.getText()).matches()){
						// The first hit is selected and remembered. Later hits are allowed only as
						// further options in that same menu when it allows multiple selection; a
						// hit in another menu, or a second hit in a single-choice menu, throws
						// MultipleFound after the first option is already selected.
						if(!foundOption){
							optionComponent.setSelected(true);
							targetSelectComponent=selectComponent;
							foundOption=true;
							focusedInput=getNextEditableInput(targetSelectComponent);
						}
						else{ // found > 1
							if(selectComponent.multipleEnabled()){
								if(selectComponent==targetSelectComponent){
									optionComponent.setSelected(true);
									focusedInput=getNextEditableInput(targetSelectComponent);
								}
								else
									throw new MultipleFound("Form.choose; label/option has more than one match in different menus; label/optionRegex: "+menuLabel+"/"+menuItemRegex);
							}
							else
								throw new MultipleFound("Form.choose; label/option has more than one match; label/optionRegex: "+menuLabel+"/"+menuItemRegex);
						}
					}
				}
			}
		}
		// No matching option under any matching label gives NotFound.
		if(!foundOption) throw new NotFound("Form.choose; label/option not found; label/optionRegex: "+menuLabel+"/"+menuItemRegex);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * filloutField
	 * ---------------------------------------------------------------------- */
	public Form filloutField(String label, String value) throws NotFound, MultipleFound {
		// Delegates to the deprecated fillout, which does all the work.
		return fillout(label, value);
	}
	@Deprecated
	public Form fillout(String label, String value) throws NotFound, MultipleFound {
		boolean found = false;
		Input input = null;
		// check input fields
		short[] targetTypes={7, 1, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};
		boolean editableOnly=true;
		// Candidates are editable FieldInputs with type code 1, 7 or 13 through 25, searched in
		// document order before any text area.
		List<FieldInput> fieldInputs = getFieldInputs(null, null, targetTypes, editableOnly);
		for(FieldInput fieldInput : fieldInputs){
			// The label must match at the end of the text left of the field. The first match is
			// filled at once, so a MultipleFound thrown later leaves that value set.
			if(inputHasLabel(fieldInput, label, Label.LEFT)){
				if(!found){
					input=fieldInput;
					fieldInput.setValue(value);
					found=true;
					focusedInput=getNextEditableInput(input);
				}
				else{
					throw new MultipleFound("Form.fillout; label associated with more than one input field; label: "+label);
				}
			}
		}
		// check textareas
		TextAreaComponent textAreaComp;
		// Text areas (type code 11, editable only) share the same found flag, so a label fitting
		// one field and one text area also ends in MultipleFound.
		List<Input> inputs = getInputs(11, true);
		for(Input currentInput : inputs){
			if(inputHasLabel(currentInput, label, Label.LEFT)){
				if(!found){
					textAreaComp=(TextAreaComponent)currentInput;
					input=textAreaComp;
					textAreaComp.setValue(value);
					found=true;
					focusedInput=getNextEditableInput(input);
				}
				else{
					throw new MultipleFound("Form.fillout; label associated with more than one field; label: "+label);
				}
			}
		}
		if(!found) throw new NotFound("Form.fillout; label not associated with an input field; label: "+label);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * chooseCheckBox
	 * ---------------------------------------------------------------------- */
	public Form chooseCheckBox(String label, short labelPosition) throws NotFound,
			MultipleFound {
		// Passes true to check; unchooseCheckBox passes false to the same private method.
		chooseCheckBox(label, labelPosition, true);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * chooseRadioButton
	 * ---------------------------------------------------------------------- */
	public Form chooseRadioButton(String label, short labelPosition) throws NotFound, MultipleFound{
		// Passes true to check; unchooseRadioButton passes false to the same private method.
		chooseRadioButton(label, labelPosition, true);
		return this;
	}


	/* -------------------------------------------------------------------------
	 * choose
	 * ---------------------------------------------------------------------- */
	@Deprecated
	public Form choose(short labelPosition, String label) throws NotFound,
			MultipleFound {
		// Passes true; unchoose passes false to the same private method.
		choose(labelPosition, label, true);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * unchoose
	 * ---------------------------------------------------------------------- */
	@Deprecated
	public Form unchoose(short labelPosition, String label) throws NotFound,
			MultipleFound {
		choose(labelPosition, label, false);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * unchooseRadioButton
	 * ---------------------------------------------------------------------- */
	public Form unchooseRadioButton(String label, short labelPosition) throws NotFound, MultipleFound{
		chooseRadioButton(label, labelPosition, false);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * unchooseCheckbox
	 * ---------------------------------------------------------------------- */
	public Form unchooseCheckBox(String label, short labelPosition) throws NotFound,
			MultipleFound {
		chooseCheckBox(label, labelPosition, false);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * choose - checks or unchecks the checkbox or radiobutton having the label
	 * ---------------------------------------------------------------------- */
	@Deprecated
	private Form choose(short labelPosition, String label, boolean checkedValue) throws NotFound, MultipleFound{
		// The name only shapes the exception messages.
		String methodName=(checkedValue? "choose" : "unchoose");
		boolean found=false;
		Input input=null;
		List<Input> formComponents;
		// check checkboxes
		formComponents = getInputs(5, true);
		// Editable inputs of type code 5 are searched first, then those of type code 3, with one
		// found flag across both passes, so the label must fit exactly one of them.
		for(Input formComponent : formComponents){
			if(inputHasLabel(formComponent, label, labelPosition)){
				if(!found){
					input=formComponent;
					CheckBoxComponent cc=(CheckBoxComponent)formComponent;
					cc.setChecked(checkedValue);
					found=true;
					focusedInput=getNextEditableInput(input);
				}
				else
					throw new MultipleFound("Form."+methodName+"; label associated with more than one checkbox; label: "+label);
			}
		}
		// check radiobuttons
		formComponents = getInputs(3, true);
		for(Input formComponent : formComponents){
			if(inputHasLabel(formComponent, label, labelPosition)){
				if(!found){
					input=formComponent;
					RadioButtonComponent rc=(RadioButtonComponent)formComponent;
					rc.setChecked(checkedValue);
					found=true;
					// Focus moves to the input after the group's last radio, in the group's own
					// order, so the other radios of that group are not visited next; an ungrouped
					// radio moves focus past itself.
					RadioButtonGroup buttonGroup = rc.getRadioButtonGroup();
					if(buttonGroup!=null){
						RadioButtonComponent lastRc=buttonGroup.get(buttonGroup.size()-1);
						focusedInput=getNextEditableInput(lastRc);
					}
					else
						focusedInput=getNextEditableInput(rc);
				}
				else
					throw new MultipleFound("Form."+methodName+"; label associated with more than one checkbox or radiobutton; label: "+label);
			}
		}
		if(!found) throw new NotFound("Form."+methodName+"; label not associated with checkbox or radiobutton; label: "+label);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * chooseCheckBox - checks or unchecks the checkbox having the label
	 * ---------------------------------------------------------------------- */
	private Form chooseCheckBox(String label, short labelPosition, boolean checkedValue) throws NotFound, MultipleFound{
		// Same checkbox pass as choose(short, String, boolean), without the radio pass.
		String methodName=(checkedValue? "choose" : "unchoose");
		boolean found=false;
		Input input=null;
		List<Input> formComponents;
		// check checkboxes
		formComponents = getInputs(5, true);
		for(Input formComponent : formComponents){
			if(inputHasLabel(formComponent, label, labelPosition)){
				if(!found){
					input=formComponent;
					CheckBoxComponent cc=(CheckBoxComponent)formComponent;
					cc.setChecked(checkedValue);
					found=true;
					focusedInput=getNextEditableInput(input);
				}
				else
					throw new MultipleFound("Form.chooseCheckbox; label associated with more than one checkbox; label: "+label);
			}
		}
		if(!found) throw new NotFound("Form.chooseCheckBox; label not associated with checkbox or radiobutton; label: "+label);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * chooseRadioButton - checks or unchecks the radiobutton having the label
	 * ---------------------------------------------------------------------- */
	private Form chooseRadioButton(String label, short labelPosition, boolean checkedValue) throws NotFound, MultipleFound{
		// Same radio pass as choose(short, String, boolean), without the checkbox pass, and with
		// the same focus rule for groups.
		boolean found=false;
		Input input=null;
		List<Input> formComponents;
		// check radiobuttons
		formComponents = getInputs(3, true);
		for(Input formComponent : formComponents){
			if(inputHasLabel(formComponent, label, labelPosition)){
				if(!found){
					input=formComponent;
					RadioButtonComponent rc=(RadioButtonComponent)formComponent;
					rc.setChecked(checkedValue);
					found=true;
					RadioButtonGroup buttonGroup = rc.getRadioButtonGroup();
					if(buttonGroup!=null){
						RadioButtonComponent lastRc=buttonGroup.get(buttonGroup.size()-1);
						focusedInput=getNextEditableInput(lastRc);
					}
					else
						focusedInput=getNextEditableInput(rc);
				}
				else
					throw new MultipleFound("Form.chooseRadioButton; label associated with more than one checkbox or radiobutton; label: "+label);
			}
		}
		if(!found) throw new NotFound("Form.chooseRadioButton; label not associated with checkbox or radiobutton; label: "+label);
		return this;
	}

	/* -------------------------------------------------------------------------
	 * getDataPairs
	 * ---------------------------------------------------------------------- */
	private void getDataPairs(MultiMap<String, String> nameValuePairs, MultiMap<String, File> nameFilePairs){
		Input currentComp;
		for(int i=0; i<inputs.size(); i++){
			currentComp=inputs.get(i);
			// TYPE_SUBMIT is the type insertInput gives submit inputs. A browser sends only the button
			// that was clicked, so none are sent here. Values are collected in document order
			// using UTF-8.
			if(currentComp.getType()!=Input.TYPE_SUBMIT){ // submit buttons are not included
				currentComp.collectNameValuePairs(getEnctype(), nameValuePairs, "UTF-8");
				// File inputs add their files to nameFilePairs after their own name/value pairs.
				if(currentComp.getType()==Input.TYPE_FILE)
					((FileComponent)currentComp).collectNameFilePairs(nameFilePairs);
			}
		}
	}

	/* -------------------------------------------------------------------------
	 * getDataPairs - includes only the submit button at the given index
	 * ---------------------------------------------------------------------- */
	private void getDataPairs(int submitButtonIndex, MultiMap<String, String> nameValuePairs, MultiMap<String, File> nameFilePairs) throws NotFound{
		// submitButtonIndex counts only submit inputs, from zero in document order; just that one
		// contributes its pair while non-submit inputs contribute as usual. Example: submits at
		// list positions 2 and 5 with index 1 include only the one at position 5.
		Input currentComp;
		int currentSubmitIndex=0;
		boolean foundSubmit=false;
		for(int i=0; i<inputs.size(); i++){
			currentComp=inputs.get(i);
			if(currentComp.getType()!=Input.TYPE_SUBMIT){
				currentComp.collectNameValuePairs(getEnctype(), nameValuePairs, "UTF-8");
				if(currentComp.getType()==Input.TYPE_FILE)
					((FileComponent)currentComp).collectNameFilePairs(nameFilePairs);
			}
			else{
				if(currentSubmitIndex==submitButtonIndex){
					foundSubmit=true;
					currentComp.collectNameValuePairs(getEnctype(), nameValuePairs, "UTF-8");
				}
				currentSubmitIndex++;
			}
		}
		// A negative index or one past the last submit throws NotFound, and the partly filled maps
		// the caller made are lost with it.
		if(!foundSubmit)
			throw new NotFound("Form.getDataPairs(int); submit button not found; submitButtonIndex: "+submitButtonIndex);
	}

	/* -------------------------------------------------------------------------
	 * getDataPairs - includes only the first submit button matching name and
	 * value pattern
	 * ---------------------------------------------------------------------- */
	private void getDataPairs(String name, Pattern valuePattern, MultiMap<String, String> nameValuePairs, MultiMap<String, File> nameFilePairs) throws NotFound, MultipleFound{
		Input currentComp;
		FieldInput submitButtonComp;
		boolean valueMatches, nameMatches;
		boolean foundSubmit = false;
		for(int i=0; i<inputs.size(); i++){
			currentComp=inputs.get(i);
			if(currentComp.getType()!=Input.TYPE_SUBMIT){
				currentComp.collectNameValuePairs(getEnctype(), nameValuePairs, "UTF-8");
				if(currentComp.getType()==Input.TYPE_FILE)
					((FileComponent)currentComp).collectNameFilePairs(nameFilePairs);
			}
			else{
				// insertInput builds every submit input as a FieldInput, so this cast holds for
				// them.
				submitButtonComp=(FieldInput)currentComp;
				// A null value is matched as the empty string, and the pattern has to match the
				// value as a whole.
				valueMatches=(valuePattern==null)? true : valuePattern.matcher(submitButtonComp.getValue()==null? "" : submitButtonComp.getValue()).matches();
				// Unlike lookups through inputsByName, this name comparison is case sensitive; a
				// null name accepts any submit.
				nameMatches=(name==null)? true : submitButtonComp.getName().equals(name);
				if(valueMatches && nameMatches){
					// Only the first submit passing both tests is included; later matches are
					// skipped.
					if(!foundSubmit){
						currentComp.collectNameValuePairs(getEnctype(), nameValuePairs, "UTF-8");
						foundSubmit=true;
					}
				}
			}
		}
		// No submit passing both tests gives NotFound.
		if(!foundSubmit)
			throw new NotFound("Form.getDataPairs(String, Pattern); submit button not found; name/valuePattern: "+name+"/"+valuePattern);
	}

	/* -------------------------------------------------------------------------
	 * getDataPairs
	 * ---------------------------------------------------------------------- */
	private void getDataPairs(Pattern submitValuePattern, MultiMap<String, String> nameValuePairs, MultiMap<String, File> nameFilePairs) throws NotFound, MultipleFound{
		// A null name means submit buttons are matched by value alone.
		getDataPairs(null, submitValuePattern, nameValuePairs, nameFilePairs);
	}

	/* -------------------------------------------------------------------------
	 * submit methods 
	 * - take the form data and send it to the server
	 * ---------------------------------------------------------------------- */
	public Document submit() throws ResponseException{
		// All submit buttons are left out of the data, and a null action gives null without
		// sending anything.
		HttpRequest request = getRequest();
		if(request!=null)
			return userAgent.send(request);
		else
			return null;
	}

	public Document submit(int submitButtonIndex) throws NotFound, ResponseException{
		// NotFound from an out-of-range index propagates before anything is sent.
		HttpRequest request = getRequest(submitButtonIndex);
		if(request!=null)
			return userAgent.send(request);
		else
			return null;
	}

	public Document submit(String valueRx) throws SearchException, ResponseException{
		if(getAction()!=null){
			// The regex gets (?i) and must match a submit's whole value; a null regex accepts the
			// first submit.
			Pattern valuePattern=(valueRx==null? null : Pattern.compile("(?i)"+valueRx));
			MultiMap<String, String> nameValuePairs=new MultiMap<String, String>();
			MultiMap<String, File> nameFilePairs=new MultiMap<String, File>();
			getDataPairs(valuePattern, nameValuePairs, nameFilePairs);
			HttpRequest r = HttpRequest.make(getMethod(), getAction(), getEnctype(), nameValuePairs, nameFilePairs, null, null);
			return userAgent.send(r);
		}
		else
			return null;
	}
	
	/* -------------------------------------------------------------------------
	 * getRequest methods
	 * - get request object based on current contents of form, without sending
	 * ---------------------------------------------------------------------- */
	public HttpRequest getRequest(){
		// Builds the request submit() would send, from the form's state at call time, without
		// sending it.
		if(getAction()!=null){
			MultiMap<String, String> nameValuePairs=new MultiMap<String, String>();
			MultiMap<String, File> nameFilePairs=new MultiMap<String, File>();
			getDataPairs(nameValuePairs, nameFilePairs);
			return HttpRequest.make(getMethod(), getAction(), getEnctype(), nameValuePairs, nameFilePairs, null, null);
		}
		else
			return null;
	}

	public HttpRequest getRequest(String submitButtonRegex) throws NotFound, MultipleFound{
		if(getAction()!=null){
			// Same (?i) whole-value matching as submit(String).
			Pattern submitButtonPattern=(submitButtonRegex==null? null : Pattern.compile("(?i)"+submitButtonRegex));
			MultiMap<String, String> nameValuePairs=new MultiMap<String, String>();
			MultiMap<String, File> nameFilePairs=new MultiMap<String, File>();
			getDataPairs(submitButtonPattern, nameValuePairs, nameFilePairs);
			return HttpRequest.make(getMethod(), getAction(), getEnctype(), nameValuePairs, nameFilePairs, null, null);
		}
		else
			return null;
	}

	/**
	 * The pattern is used as given, with no (?i) added, so case handling is left to the caller.
	 */
	public HttpRequest getRequest(Pattern submitLabelPattern) throws NotFound, MultipleFound{
		if(getAction()!=null){
			MultiMap<String, String> nameValuePairs=new MultiMap<String, String>();
			MultiMap<String, File> nameFilePairs=new MultiMap<String, File>();
			getDataPairs(submitLabelPattern, nameValuePairs, nameFilePairs);
			return HttpRequest.make(getMethod(), getAction(), getEnctype(), nameValuePairs, nameFilePairs, null, null);
		}
		else
			return null;
	}

	/**
	 * Same submit index rules as submit(int).
	 */
	public HttpRequest getRequest(int submitButtonIndex) throws NotFound{
		if(getAction()!=null){
			MultiMap<String, String> nameValuePairs=new MultiMap<String, String>();
			MultiMap<String, File> nameFilePairs=new MultiMap<String, File>();
			getDataPairs(submitButtonIndex, nameValuePairs, nameFilePairs);
			return HttpRequest.make(getMethod(), getAction(), getEnctype(), nameValuePairs, nameFilePairs, null, null);
		}
		else
			return null;
	}
	
	/* -------------------------------------------------------------------------
	 * getPermutable - radio buttons are permuted via their group
	 * ---------------------------------------------------------------------- */
	private Permutable getPermutable(String name){
		// getInput(name) takes the first component under the name, so for radios the first one
		// stands for its whole group.
		Permutable permutable;
		Input component = getInput(name);
		if(component==null) return null;
		if(component.getType()==Input.TYPE_RADIO){
			RadioButtonComponent radio=(RadioButtonComponent) component;
			return radio.getRadioButtonGroup();
		}
		else{
			// Components that do not implement Permutable fail the cast and give null.
			try{
				permutable = (Permutable)component;
				return permutable;
			}
			catch(ClassCastException c){
				return null;
			}
		}
	}
	
	/* -------------------------------------------------------------------------
	 * addPermutationTarget
	 * ---------------------------------------------------------------------- */
	public void addPermutationTarget(String name){
		// A null value array is passed on to permute unchanged; what it means is decided by the
		// component's own class.
		addPermutationTarget(name, null);
	}
		
	/* -------------------------------------------------------------------------
	 * addPermutationTarget(String, Object[])
	 * Registers the named component with the values to permute over.
	 * ---------------------------------------------------------------------- */
	public void addPermutationTarget(String name, Object[] values){  
		// Registering the same component again replaces its values but keeps its first position,
		// as LinkedHashMap.put does for an existing key; permute then gives the component those
		// values at once.
		Permutable permutable = getPermutable(name);
		// Problems are only reported through IOUtil.report, never thrown, so an unknown name
		// leaves the targets unchanged.
		if(permutable!=null){
			try{
				permutationTargets.put(permutable, values);
				permutable.permute(values);
			}
			catch(ClassCastException c){
				IOUtil.report("Form.addPermutationTarget; named component is not permutable; name: "+name);
			}
		}
		else
			IOUtil.report("Form.addPermutationTarget; no component matches name; name: "+name);
	}
	
	/* -------------------------------------------------------------------------
	 * clearPermutationTargets
	 * ---------------------------------------------------------------------- */
	public void clearPermutationTargets(){
		// Only forgets the targets; values already handed to components through permute are not
		// touched here.
		permutationTargets.clear();
	}
	
	/* -------------------------------------------------------------------------
	 * getRequestPermutations
	 * ---------------------------------------------------------------------- */
	public List<HttpRequest> getRequestPermutations(){
		// NotFound and MultipleFound give an empty list, the same result as having no targets.
		try {
			return getRequestPermutations(null);
		}
		catch (NotFound e) {
			return new ArrayList<HttpRequest>();
		}
		catch (MultipleFound e) {
			return new ArrayList<HttpRequest>();
		}
	}
	
	public List<HttpRequest> getRequestPermutations(String submitLabelRegex) throws NotFound, MultipleFound{
		// The submit regex gets (?i) and is passed down together with the results list.
		Pattern submitLabelPattern=(submitLabelRegex==null? null : Pattern.compile("(?i)"+submitLabelRegex));
		ArrayList<HttpRequest> results = new ArrayList<HttpRequest>();
		List<Permutable> permutablesList = new ArrayList<Permutable>(permutationTargets.keySet());
		List<PermutableNode> permutableNodes = new ArrayList<PermutableNode>();
		Permutable permutable; 
		Object[] values;
		// One node per target in registration order; every node gets the same node list and this
		// form, so the chain is complete before processing starts.
		for(int i=0; i<permutablesList.size(); i++){
			permutable = permutablesList.get(i);
			values = permutationTargets.get(permutable);
			permutableNodes.add(new PermutableNode(permutable, values, permutableNodes, this));
		}
		// With no targets no request is built and the list comes back empty; otherwise processing
		// starts from the first node only.
		PermutableNode firstNode=permutableNodes.isEmpty()? null : permutableNodes.get(0);
		if(firstNode!=null){
			firstNode.process(results, submitLabelPattern);
		}
		return results;
	}
}
