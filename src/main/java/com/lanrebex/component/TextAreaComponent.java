/*
 * Models a textarea form control whose value starts as the element's inner HTML and can be
 * replaced by setValue or by permute. collectNameValuePairs adds that value to a form's pairs, and
 * permute steps through a supplied array of values on successive calls.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.HttpRequest;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;

class TextAreaComponent extends Input implements Permutable {
	private String value;
	private int permuteIndex = 0;

	public TextAreaComponent(Element element) {
		super(element, TYPE_TEXTAREA);
		value = element.innerHTML();
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	void collectNameValuePairs(short enctype, MultiMap<String, String> nvp,
			String charset) {

		String nameAtt = getName();

		// Unnamed or disabled textareas add nothing to the submission.
		if ((nameAtt == null) || nameAtt.equals("")
				|| element.hasKeyword("disabled"))
			return; // don't add name/value pair

		String valueAtt = getValue();

		// enctype 10: pairs are sent unencoded
		if (enctype == HttpRequest.ENCTYPE_MULTIPART_FORM_DATA)
			nvp.put(nameAtt, valueAtt);
		
		else {
			try {
				nvp.put((URLEncoder.encode(nameAtt, charset)),
						(valueAtt == null) ? null : URLEncoder.encode(valueAtt,
								charset));
			}

			catch (Exception e) {
				/*
				 * URLEncoder.encode() throws an UnsupportedEncodingException
				 * for an illegal charset name; the pair is then left out.
				 */
			}
		}
	}

	/**
	 * A null array yields -1 rather than zero.
	 */
	public int getPermutationsCount(Object[] values) {
		if (values != null)
			return values.length;
		return -1;
	}

	public void permute(Object[] values) {
		if (values != null && values.length > 0) {
			setValue(values[permuteIndex].toString());
			// Wraps the index, so with three values successive calls set values 0, 1, 2, then 0
			// again.
			if (permuteIndex == (values.length - 1))
				permuteIndex = 0;
			else
				permuteIndex++;
		}
	}
}
