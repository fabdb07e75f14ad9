package com.lanrebex;

import com.lanrebex.component.Form;
import com.lanrebex.component.Hyperlink;
import com.lanrebex.component.Meta;
import com.lanrebex.component.Table;
import com.lanrebex.util.IOUtil;
import com.lanrebex.util.MultiMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An instance of {@link Document} represents a parsed HTML, XML, XHTML page or {@link JNode}.
 */
public class Document extends Element {

	private short nativeFormat;
	
	// our Lanrebex specific fields...
	private static String nodeName = "#document";
	private String url;	
	private MultiMap<String,String> headers;
	private UserAgent userAgent;
	
	private Meta redirectingMeta;
	private Form activeForm = null;
	private List<Form> forms = null;
		
	/*package protected*/ Document(UserAgent userAgent, String url, MultiMap<String,String> headers,
			Element rootElement, List<Element> headElements, int childCount, short nativeFormat) {
		
		// Type 9 and the name "#document" match the DOM's document node type and name.
		super(rootElement, DOCUMENT_TYPE, Document.nodeName, START_TAG, true);
		
		this.userAgent = userAgent;
		this.url = url;
		this.headers = headers;
		this.nativeFormat = nativeFormat;
		
		// headElements is read only when there is a root element. Every head element is wrapped as
		// a Meta, and the last redirecting one wins.
		if(rootElement != null) {			
			Meta temp = null;
			Iterator<Element> iterator = headElements.iterator();
			while(iterator.hasNext()) {
				temp = new Meta(iterator.next());
				// the last redirecting meta wins
				if(temp.redirects()) {
					redirectingMeta = temp;
				}
			}
		}
	}

	/**
	 * Runs on the first form access. The result is cached in forms, so later changes to the tree
	 * do not alter the form list. Only select, input and textarea count as controls.
	 */
	private Document parseForms() {
		List<Element> formControls = this.findEvery("(select|input|textarea)").toList();		
		List<Element> allForms = this.findEach("form").toList();
		MultiMap<Element, Element> forms_controls = mapControlsToForms(allForms, formControls);
		
		// now we list them in the same order as in the document...		
		forms = new ArrayList<Form>(allForms.size());
		
		// Walking backwards while inserting at index 0 keeps the forms in the order findEach
		// returned them.
		for(int f=allForms.size()-1; f>=0; f--) {			
			List<Element> _controls = forms_controls.get(allForms.get(f));
			forms.add(0, new Form(allForms.get(f), _controls, this, userAgent));
		}
		
		return this;
	}
	
	/**
	 * <p>Gets the {@link Meta} redirecting element of this document when a refresh meta tag was detected; e.g.:</p>
	 * <pre>{@code
	 * <meta http-equiv="refresh" content="0;url=http://example.com/new_url.php">}</pre>
	 *
	 * @return  A {@link Meta} redirecting {@link Element}, or <code>null</code> if none was found.
	 * @see #followMetaRedirect(int)
	 */
	public Meta getRedirectingMeta() {
		return redirectingMeta;
	}
	
	/**
	 * Returns the url of the document
	 * @return	The url of the document
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Maps <code>form:Element</code>s to <tt>control:Element's</tt> using the <tt>form</tt> attribute, nesting and (optionally) position.
	 */
	private MultiMap<Element, Element> mapControlsToForms(List<Element> forms, List<Element> controls) {
		// A form attribute naming an existing form id takes precedence. Otherwise the nearest
		// ancestor form is used, including when the attribute names no known form. A control with
		// neither becomes an orphan.
		List<Element> orphans = new ArrayList<Element>();
		MultiMap<Element, Element> forms_controls = new MultiMap<Element, Element>(); // key: form; value: control/s
		Element control, form = null;
		String formAttr = "";		
		for(int c=0; c<controls.size(); c++) {
			control = controls.get(c);
			formAttr = control.getAttx("form");
			if(!formAttr.equals("")) {
				// check associated form of this control, via its attribute:
				form = findById(forms, formAttr);
				if(form != null) {
					forms_controls.put(form, control);
				}
				else {
					try {
						form = control.findNearestAncestor("form");
						forms_controls.put(form, control);
					}
					catch(NodeNotFound e) {
						// then we have a control that is not in a form...
						orphans.add(control);
					}
				}
			}
			else {
				try {
					form = control.findNearestAncestor("form");
					forms_controls.put(form, control);
				}
				catch(NodeNotFound e) {
					// then we have a control that is not in a form...
					orphans.add(control);
				}
			}
		}

		// use (non-standard) non-nesting orphan processing...
		if(userAgent.settings.autoFixForms) {
			// Without this pass, controls outside every form belong to no Form.
			for(int o=0; o<orphans.size(); o++) {
				assignOrphan(forms_controls, forms, orphans.get(o));
			}
		}
		
		return forms_controls;
	}

	/**
	 * Returns the first element whose id attribute equals <code>elementId</code>, or null.
	 * @param elements the elements to search.
	 * @param elementId the id to match.
	 */
	private static Element findById(List<Element> elements, String elementId) {
		// The first element in list order wins. Ids compare case-sensitively, and elements with an
		// empty id are skipped.
		Element temp;
		String idAttr;
		for(int i=0; i<elements.size(); i++) {
			temp = elements.get(i);
			idAttr = temp.getAttx("id");
			if(!idAttr.equals("")) {
				if(idAttr.equals(elementId)) {
					return temp;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Scans from the last form back and attaches the orphan to the first form for which
	 * orphan.isAfter(form) holds. An orphan for which no form qualifies stays unassigned.
	 */
	private static void assignOrphan(MultiMap<Element, Element> forms_controls, List<Element> forms, Element orphan) {
		Element closestSoFar = null;
		
		for(int f=forms.size()-1; f>=0; f--) {
			if(orphan.isAfter(forms.get(f))) {
				closestSoFar = forms.get(f);
				break;
			}
		}
		
		if(closestSoFar != null) {
			forms_controls.put(closestSoFar, orphan);
		}
	}	

	/** 
	 * Returns the first {@link Hyperlink} whose anchor text matches the specified regex. 
	 * @param linkRegex the regex to match hyperlink anchor text.
	 * @return The first {@link Hyperlink} whose anchor text matches the given regex.
	 * @throws NotFound if no Hyperlink found with specified link name regex.
	 */
	public Hyperlink getHyperlink(String linkRegex) throws NotFound {
		Element ae;
		String anchor;
		Elements aes = findEach("<a href>");

		for(Element temp : aes) {
			ae = temp;
			anchor = ae.innerText();
			// The "(?i)" prefix makes the match case-insensitive, and matches() needs the whole
			// anchor text to match. "Next" does not match "Next page", but "Next.*" does. An
			// invalid regex throws only if at least one anchor exists.
			Pattern p = Pattern.compile("(?i)"+linkRegex);
			Matcher m = p.matcher(anchor);
			if(m.matches()) {
				return new Hyperlink(ae, userAgent);
			}
		}

		throw new NotFound("Document.getHyperlink; no hyperlink found matching linkRegex; linkRegex: " + linkRegex);
	}

	/** 
	 * Returns the {@link Table} determined by the element <code>query</code>; e.g. <code>#idParameter</code>.
	 * @param query the query to match the table.
	 * @throws NotFound if the table was not found.
	 * @see #findFirst(String)   
	 */
	public Table getTable(String query) throws NotFound {
		Element table = this.findFirst(query);
		return new Table(table);
	}	
	
	/** 
	 * Returns the {@link Table} determined by the {@link Element} <code>table</code>; an example of a valid table is given by:
	 * <br />
	 * <pre>
	 * <code>
	 * <table border="1">
	 * 	<tr>
	 * 		<td>0</td>
	 * 		<td>1</td>
	 * 		<td>2</td>
	 * 	</tr>
	 * 	<tr>
	 * 		<td>3</td>
	 * 		<td>4</td>
	 * 		<td>5</td>
	 * 	</tr>
	 * 	<tr>
	 * 		<td>6</td>
	 * 		<td>7</td>
	 * 		<td>8</td>
	 * 	</tr>
	 * </table>
	 * </code>
	 * </pre>
	 * @param table the table element.
	 * @throws NotFound if no {@link Table} can be built from the element.
	 */
	public Table getTable(Element table) throws NotFound {
		return new Table(table);
	}

	/** 
	 * Returns the {@link Table} with the index <code>tableIndex</code>.
	 * @param tableIndex the index of the table >= 0.
	 * @throws NotFound if the table was not found.
	 */
	public Table getTable(int tableIndex) throws NotFound {	
		Elements tables = findEach("table");		
		try {
			// tableIndex counts tables in the order findEach returns them. An out-of-range index
			// becomes NotFound.
			Element table = tables.getElement(tableIndex);
			return new Table(table);
		}
		catch(NodeNotFound e) {
			throw new NotFound("Document.getTable; no table at specified index; index: " + tableIndex);
		}
	}

	/**
	 * Returns the {@link Form} with among the <code>submitName</code> of one of its buttons.
	 * <code>null</code> matches the first {@link Form} found.
	 * @param submitName a name of a submit button within the desired {@link Form}.
	 * @return The {@link Form} containing the button with label <code>buttonName</code>.
	 * @throws NotFound if a matching form is not found.
	 */
	public Form getFormByButtons(String[] submitName) throws NotFound {
		return findForm(null, null, submitName);
	}

	/**
	 * Returns the {@link Form} with among the <code>submitName</code> of one of its buttons.
	 * <code>null</code> matches the first {@link Form} found.
	 * @param submitName a name of a submit button within the desired {@link Form}.
	 * @return The {@link Form} containing the button with label <code>submitName</code>.
	 * @throws NotFound if a matching form is not found.
	 */
	public Form getFormByButton(String submitName) throws NotFound {
		if(submitName == null) {
			// A null name means no button filter, so the first form is returned.
			return findForm(null, (Element) null, (String[]) null);
		}
		
		String[] submitNames = new String[]{submitName};
		return findForm(null, null, submitNames);
	}
	
	/**
	 * Returns a list of all the {@link Form}s in this {@link Document}. 
	 * <br />
	 * With the <em>enhanced for</em> loop:
<pre>
for(Form f : forms) {
	... // do something with f
}
</pre>
@return a {@link List} of {@link Form}s.
	 */
	public List<Form> getForms() {
		if(forms == null) { // lazy instantiation...
			parseForms();
		}
		
		// Returns a new list so callers cannot reorder or shrink the cached one. The Form objects
		// themselves are shared.
		return new ArrayList<Form>(forms);
	}
	
	/**
	 * Returns the form with among the <code>i</code>th index. 
	 * @param i the index of the forms
	 * @return A {@link Form} determined by the parameters <code>i</code>.
	 * @throws IndexOutOfBoundsException if <code>i</code> is out of range (<code>index &lt; 0 || index &gt;= size()</code>).
	 */
	public Form getForm(int i) {
		if(forms == null) {
			parseForms();
		}
		
		// Unlike the other lookups, an out-of-range index throws IndexOutOfBoundsException, not
		// NotFound.
		return forms.get(i);
	}
	
	/**
	 * Returns the first {@link Form} found. 
	 * @param query the query to match the form.
	 * @throws NotFound if a matching form is not found.
	 */
	public Form getForm(String query) throws NotFound {
		return findForm(null, findFirst(query), null);
	}

	/**
	 * Returns the first {@link Form} found. 
	 * @param formElement the {@link Form} element to match the form.
	 * @throws NotFound if a matching form is not found.
	 */
	public Form getForm(Element formElement) throws NotFound {
		return findForm(null, formElement, null);
	}
	
	/**
	 * Filters combine: formElement by identity (==) and submitNames against button values. Only
	 * input elements of type submit, button or reset are checked.
	 */
	private Form findForm(String name, Element formElement, String[] submitNames) throws NotFound {
		if(forms == null) { // lazy instantiation...
			parseForms();
		}

		Form temp = null;
		String formNameAtt = null;
		List<Element> buttons = null;
		for(int i=0; i<forms.size(); i++) {
			temp = forms.get(i);
			formNameAtt = temp.element.getAttx("name");
			
			if(formElement != null) {
				if(temp.element != formElement) {
					continue;
				}
			}
			
			if(submitNames != null) {
				int desired = 0;
				String regex = null;
				Element buttonElement = null;
				String buttonVal = null;

				buttons = temp.element.a("input", "type", "(?i)(submit|button|reset)").c();				
				for(int j=0; j<submitNames.length; j++) {
					for(int k=0; k<buttons.size(); k++) {
						buttonElement = buttons.get(k);
						buttonVal = buttonElement.getAttx("value");
						regex = submitNames[j];

						// Each regex is matched case-insensitively against the whole value
						// attribute.
						Pattern p = Pattern.compile("(?i)"+regex);
						Matcher m = p.matcher(buttonVal);
						if(m.matches()) {
							desired++;
							break;
						}					
					}					
				}
				
				// One count is added per regex that matches a button. The total must equal the
				// number of regexes, e.g. two regexes that each match a button give 2 and pass.
				if(desired != submitNames.length) {
					continue;
				}
			}
											
			return temp;			
		}
		
		throw new NotFound("Document.getForm; no matching Form found; nameRx/element/buttonLabelRxs: " + name + "/" + formElement + "/" + join(submitNames, ","));
	}
	
	/**
	 * A null array renders as "null", so the NotFound message can always be built.
	 */
	private static String join(String s[], String delimiter) {
		if(s == null) {
			return "null";
		}
		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<s.length; i++) {
			sb.append(s[i]);
			if (delimiter != null && i < s.length-1) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	}

	/**
	 * Follows the <tt>refresh</tt> or similar <em>meta redirect</em> of this document, if any, using its {@link Meta} element.
	 * @param requestCount the redirect count passed on to {@link Meta#follow(UserAgent, int)}.
	 * @return true if we followed the Meta refresh redirect, else false.
	 * @throws ResponseException if following the redirect fails.
	 */
	public boolean followMetaRedirect(int requestCount) throws ResponseException {	
		// Follows only the last redirecting meta found at construction. Returns true once follow
		// returns.
		if(redirectingMeta != null) {
			redirectingMeta.follow(userAgent, requestCount);
			return true;
		}
		
		return false; // we don't have any redirect copy from a Meta element with refresh.
	}
	
	/**
	 * Returns the headers of the document.
	 * @param url not used.
	 * @return the headers of the document.
	 */
	public MultiMap<String,String> getHeaders(String url) {
		return headers;
	}
	
	/*package protected*/ final void hook(String url) {

	}
	
	/*
	 * Returns the current active form, if no interactions have been done to the Document yet, it returns null
	 */
	public Form getActiveForm()
	{
		return activeForm;
	}
	
	/**
	 * This method searches the {@link Form}s in this {@link Document}, as returned from {@link #getForms()},
	 * (in order) until it finds one whose {@link InputField}s can be modified ({@link Form#isEditable()}), and then passes 
	 * the <code>params</code> to that found {@link Form} for {@link Form#apply(Object...)} processing.  
	 * 
	 * <p>If no {@link Form} exists for which {@link Form#isEditable()} returns true, then an <code>Exception</code> is thrown.</p>
	 * 
	 * @param params the {@link Object} data to apply to the {@link Document}
	 * @return a reference to <code>this</code> modified {@link Document}, to facilitate method <em>stitching</em>.
	 * @throws LanrebexException if the document contains no editable form, or applying the params fails.
	 * @see Form#isEditable()
	 * @see Form#apply(Object...)
	 */
	public Document apply(Object... params) throws LanrebexException {
			
		// Once a form is active, it is always used, even if a later form would also be editable.
		Form f = getActiveForm();		
		if(f == null) {
			// get first editable form...
			if(forms == null) {
				parseForms();
			}
				
			Form firstEditable = null;
			
			Iterator<Form> i=forms.iterator(); 
			while(i.hasNext()) {
				Form current = i.next();
				if(current.isEditable()) {
					firstEditable = current;
					break;
				}
			}
				
			if(firstEditable != null) {
				firstEditable.apply(params);
				// Set only after apply succeeds, so a failing apply leaves no form active.
				activeForm = firstEditable;
				return this;				
			}

			throw new LanrebexException("Document.appy; document contains no editable forms");			
		}
		
		f.apply(params);
		return this;
	}
	
	/**
	 * Stitchable equivalent of {@link Form#fillout(String, String)}.  
	 * <p>If no form is active yet, this method tries each form in order until one has a match or all fail. 
	 * If a match is found the form is stored and subsequent calls to this method will try to <em>fillout</em> 
	 * in the same stored form.</p>
	 * @param label the name of the field
	 * @param value the fillout value.  
	 * @return this {@link Document}.
	 * @throws NotFound if no matching label is found.
	 * @throws MultipleFound if multiple matching labels are found within the same form.
	 * @see Form#fillout(String, String)
	 */
	public Document fillout(String label, String value) throws NotFound, MultipleFound {
		// NotFound from one form moves on to the next. MultipleFound stops the search at once.
		// After a form becomes active, only that form is tried.
		boolean filled_out = false;
		String type = null;
		if(activeForm == null) {
			type = "any form";

			if(forms == null) {
				parseForms();
			}

			// go through forms looking for the matching field.
			Iterator<Form> itr = forms.iterator();
			while(itr.hasNext()) {
				Form form = itr.next();
				try{
					form.fillout(label, value);
					filled_out = true;
					// The first form that accepts the value becomes active for later stitched
					// calls.
					activeForm = form;	
					break;
				} catch(NotFound e) {} 
				catch(MultipleFound e) {
					throw new MultipleFound("Document.fillout; multiple matching labels found within same form; label: " + label);	
				}
			}
		} else { // check if the matching field is in the current matching form.
			type = "same form";
			try{
				activeForm.fillout(label, value);
				filled_out = true;
			} catch(NotFound e) {} 
			catch(MultipleFound e) {
				throw new MultipleFound("Document.fillout; multiple matching labels found within same form; label: " + label);	
			}
		}
		if(filled_out == false) {
			throw new NotFound("Document.fillout; no matching label found within " + type + "; label: " + label);						
		}

		return this;
	}
	
	/**
	 * Stitchable equivalent of {@link Form#choose(String, String)}.  
	 * <p>If no form is active yet, this method tries each form in order until one has a match or all fail. 
	 * If a match is found the form is stored and subsequent calls will use the same form.</p>
	 * @param name the menu label.
	 * @param option the menu item regex.
	 * @return this {@link Document}.
	 * @throws NotFound if no matching menu label is found.
	 * @throws MultipleFound if multiple matching menu labels are found within the same form.
	 * @see Form#choose(String, String)
	 */
	public Document choose(String name, String option) throws NotFound, MultipleFound {
		// Same search rules as fillout: NotFound moves on, MultipleFound stops, and the first
		// match becomes active.
		boolean chosen = false;
		String type = null;
		if(activeForm == null) {
			type = "any forms";

			if(forms == null) {
				parseForms();
			}

			// go through forms looking for the matching field.
			Iterator<Form> itr = forms.iterator();
			while(itr.hasNext()) {
				Form form = itr.next();
				try{
					form.choose(name, option);
					chosen = true;
					activeForm = form;	
					break;
				} catch(NotFound e) {} 
				catch(MultipleFound e) {
					throw new MultipleFound("Document.choose; multiple matching menu labels found within same form; label: " + name);	
				}
			}
		} else { // check if the matching field is in the current matching form.
			type = "same form";
			try{
				activeForm.choose(name, option);
				chosen = true;
			} catch(NotFound e) {} 
			catch(MultipleFound e) {
				throw new MultipleFound("Document.choose; multiple matching menu labels found within same form; label: " + name);	
			}
		}
		if(chosen == false) {
			throw new NotFound("Document.choose; no matching menu label found within " + type + "; label: " + name);						
		}
		return this;
	}
	
	/**
	 * Stitchable equivalent of {@link Form#choose(short, String)}  
	 * <p>If no form is active yet, this method tries each form in order until one has a match or all fail. 
	 * If a match is found the form is stored and subsequent calls will use the same form.</p>
	 * @param labelPosition a {@link Label} position constant, specifying the position of the <tt>OptionControl</tt> <tt>label</tt> element with respect to a <tt>control</tt> element. 
	 * @param labelRegex the regex to match the label.
	 * @return this {@link Document}.
	 * @throws NotFound if no matching label is found.
	 * @throws MultipleFound if multiple matching labels are found within the same form.
	 * @see Form#choose(short, String)
	 */
	public Document choose(short labelPosition, String labelRegex) throws NotFound, MultipleFound {
		return chooseOrUnchoose(labelPosition, labelRegex, true);
	}
	
	/**
	 * Stitchable equivalent of {@link Form#unchoose(short, String)}.
	 * <p>If no form is active yet, this method tries each form in order until one has a match or all fail. 
	 * If a match is found the form is stored and subsequent calls will use the same form.</p>
	 * @param labelPosition a {@link Label} position constant, specifying the position of the <tt>OptionControl</tt> <tt>label</tt> element with respect to a <tt>control</tt> element. 
	 * @param labelRegex the regex to match the label.
	 * @return this {@link Document}.
	 * @throws NotFound if no matching label is found.
	 * @throws MultipleFound if multiple matching labels are found within the same form.
	 * @see Form#unchoose(short, String)
	 */
	public Document unchoose(short labelPosition, String labelRegex) throws NotFound, MultipleFound {
		return chooseOrUnchoose(labelPosition, labelRegex, false);
	}
	
	/**
	 * type is the label position and name is the label regex. choose selects between choose and
	 * unchoose on the matched form.
	 */
	private Document chooseOrUnchoose(short type, String name, boolean choose) throws NotFound, MultipleFound {
		String action = choose ? "choose" : "unchoose"; 
		
		boolean chosen = false;
		String foundinside = null;
		if(activeForm == null) {
			foundinside = "any forms";

			if(forms == null) {
				parseForms();
			}

			// go through forms looking for the matching field.
			Iterator<Form> itr = forms.iterator();
			while(itr.hasNext()) {
				Form form = itr.next();
				try{
					if(choose) {
						form.choose(type, name);
					} else {
						form.unchoose(type, name);
					}
					chosen = true;
					activeForm = form;	
					break;
				} catch(NotFound e) {} 
				catch(MultipleFound e) {
					throw new MultipleFound("Document." + action + "; multiple matching labels found within same form; label: " + name);	
				}
			}
		} else { // check if the matching field is in the current matching form.
			foundinside = "same form";
			try{
				if(choose) {
					activeForm.choose(type, name);
				} else {
					activeForm.unchoose(type, name);
				}
				chosen = true;
			} catch(NotFound e) {} 
			catch(MultipleFound e) {
				throw new MultipleFound("Document." + action + "; multiple matching labels found within same form; label: " + name);	
			}
		}
		if(chosen == false) {
			throw new NotFound("Document." + action + "; no matching label found within " + foundinside + "; label: " + name);						
		}
		return this;
	}
	
	/**
	 * Equivalent of {@link #submit(String)} with a <code>null</code> parameter.  
	 * <p><code>null</code> matches the first submit button found.</p>
	 * @return {@link Document} containing the document after the operation is performed.
	 * @throws the same as {@link #submit(String)}.
	 * @see #submit(String)
	 */
	public Document submit() throws SearchException, ResponseException {
		return submit(null);
	}
	
	/**
	 * Stitchable equivalent of {@link Form#submit(String)}.  
	 * <p>If no form is active yet, this method tries each form in order until one can be submitted or all fail. 
	 * If one is submitted the form is stored and subsequent calls to this method will <em>submit</em> the same stored 
	 * form.</p>
	 * @param buttonLabelRegex the regex to match the submit button label.
	 * @return {@link Document} containing the document after the operation is performed.
	 * @throws the same as {@link Form#submit(String)}.
	 * @see Form#submit(String)
	 */
	public Document submit(String buttonLabelRegex) throws SearchException, ResponseException {
		String type = null;		
		
		// After a form submits, it becomes active, and later calls submit it directly, letting its
		// exceptions propagate unchanged.
		if(activeForm == null) {
			type = "any form";

			if(forms == null) {
				parseForms();
			}
			
			// go through forms looking for form to submit.
			Iterator<Form> itr = forms.iterator();
			while(itr.hasNext()) {
				Form form = itr.next();
				
				try{
					Document result = form.submit(buttonLabelRegex);
					// The active form is stored on this document, not on the returned result.
					activeForm = form;
					return result;
				} catch(NotFound e) {
					continue;
				} catch(MultipleFound e) {
					throw new MultipleFound("Document.submit; multiple matching buttonLabels found within same form; labelLabelRegex: " + buttonLabelRegex);	
				}
			}
			
			throw new NotFound("Document.submit; no matching submit button found within " + type + "; buttonLabelRegex: " + buttonLabelRegex);			
		} else 
			// check if the matching field is in the current matching form.
			return activeForm.submit(buttonLabelRegex);		
	}
	
	public List<ResponseException> saveCompleteWebPage(File file) throws IOException {
		List<ResponseException> exceptions = new ArrayList<ResponseException>();
		this.savePage(file, exceptions, 0);
		return exceptions;
	}
	
	/**
	 * Depth 0 is the requested page. Linked pages are saved at depth 1, their links at depth 2,
	 * and anything deeper is skipped.
	 */
	private void savePage(File file, List<ResponseException> exceptions, int level) throws IOException {
		if(level > 2) {
			return;
		}
		
    	// collect asset and linked page URLs
    	Set<String> assetURLs = new HashSet<String>();
    	Set<String> linkedPageURLs = new HashSet<String>();
    	
    	// With no resolver, no URLs are collected, so no assets or linked pages are fetched.
    	ResourceResolver resourceResolver = userAgent.getDTD();
    	
    	// A document with no element at index 0 leaves both sets empty instead of failing.
    	try {
	    	if(resourceResolver != null) {
	    		collectUrls(this.getElement(0), assetURLs, linkedPageURLs, resourceResolver);
	    	}
		} catch(NodeNotFound e) {
		}
		if(file != null) {

		    String parent = file.getParent();
	    	if(parent != null) {
	    		
	    		// Assets go to a sibling folder named "content_for_" plus the file name. An
	    		// existing folder is deleted first, so files from an earlier save do not linger.
	    		// mkdir creates one level only.
	    		String dir = parent + File.separator + "content_for_" + file.getName();
	    		File dirFile = new File(dir);
	    		if(dirFile.exists()) {
	    			com.lanrebex.util.IOUtil.deleteFolder(dirFile);
	    		}
	    		boolean success = dirFile.mkdir();
	    		if(!success) {
	    			throw new IOException("Document.saveCompleteWebPage; unable to create directory; directory: " + dirFile);
	    		}
	    		
	    		// one downloader per four assets, at most five
	    		int downloaderCount = assetURLs.size() / 4 + 1;
	    		if(downloaderCount > 5) {
	    			downloaderCount = 5;
	    		}
		        AssetDownloader assetDownloader = new AssetDownloader(downloaderCount, this.userAgent, new ArrayDeque<String>(assetURLs), dir);
		        assetDownloader.download(false);
		        exceptions.addAll(assetDownloader.getResponseExceptions());
	        
		        StringBuilder strb = new StringBuilder();	       	        
	        
	        	String dirName = "content_for_" + file.getName();
	        	appendHtml(this, this, strb, 0, (this.nativeFormat == 1) ? (short) 2 : (short) 4, (short) 1, true, resourceResolver, dirName);

	        	IOUtil.write(file, strb.toString());
	        	
	        	// Incremented after this page is written, so linked pages are saved one level
	        	// deeper.
	        	level++;

	        	File subPageFile = null;	        	
	        	Iterator<String> itr = linkedPageURLs.iterator();
	        	while(itr.hasNext()) {
					String currentURL = itr.next();
					// Linked pages are saved inside this page's content folder. URLs that differ
					// only in non-word characters map to the same file, e.g. "a-b" and "ab".
					subPageFile = new File(dir + File.separator + toFileName(currentURL));
					try {
						// savePage is then called on userAgent.doc, so this relies on visit
						// leaving the fetched page there. The agent ends on the last linked page
						// visited.
						userAgent.visit(currentURL);
						userAgent.doc.savePage(subPageFile, exceptions, level);
					} catch(ResponseException e) {
						// A failed linked page is recorded and the loop continues. IOExceptions
						// still propagate.
						exceptions.add(e);
					}
				}
	        	

	    	} else {
	    		throw new IOException("Document.saveCompleteWebPage; unable to locate parent directory for file; file: " + file);
	    	}
		} else {
			throw new IOException("Document.saveCompleteWebPage; file is null");
		}
	}

	
	/**
	 * Depth-first walk over child elements. The sets drop duplicate values, and empty attribute
	 * values are skipped.
	 */
	private void collectUrls(Element current, Set<String> assetUrls, Set<String> linkedPageUrls, ResourceResolver resourceResolver) {
		if(resourceResolver != null) {
			List<Element> children = current.getChildElements();
			for(Element child : children) {
				String urlAttributeArr[] = resourceResolver.getUriAttrs(child, Dtd.URI_ATT_LOC);        		
				if(urlAttributeArr != null) {
					for(String urlAttribute : urlAttributeArr) {
						String urlAttributeValue = child.getAttx(urlAttribute);
						if(!urlAttributeValue.equals("")) {
							assetUrls.add(urlAttributeValue);
						}
					}
						
				}
				
				String linkUrlAttribute = resourceResolver.getFramesrcAttr(child);
	        	if(linkUrlAttribute != null) {
	        		String attValue = child.getAttx(linkUrlAttribute);
	        		if(!attValue.equals("")) {
	        			linkedPageUrls.add(attValue);
	        		}
	        	}

				collectUrls(child, assetUrls, linkedPageUrls, resourceResolver);
			}
		}
	}
	
	/**
	 * Removes every run of non-word characters and keeps the last 200 characters. For example,
	 * "a.b/c?d=1" becomes "abcd1", and a 250-character result keeps its final 200. A URL with no
	 * word characters yields an empty name.
	 */
	static String toFileName(String url) {
		String str = url.replaceAll("\\W+", "");
		int len = str.length();
		if(len > 200) {
			str = str.substring(len - 200);
		}
		return str;
	}
}
