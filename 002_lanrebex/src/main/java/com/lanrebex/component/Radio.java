package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;

/**
 * The Class Radio.
 */
final class Radio extends Field {
    
    /** The group. */
    private RadioGroup group;

    /** The checked. */
    private boolean checked;

    /**
     * Instantiates a new radio.
     *
     * @param element the element
     * @param group the group
     */
    public Radio(final Element element, final RadioGroup group) {
        super(element, Input.TYPE_RADIO);
        this.group = group;
        checked = element.hasKeyword("checked");
    }

    /**
     * Gets the group.
     *
     * @return the group
     */
    public final RadioGroup getGroup() {
        return group;
    }

    /**
     * Sets the checked state; the other radios of the group are unchecked.
     *
     * @param checked the checked
     */
    public final void setChecked(boolean checked) {
        this.checked = checked;
        if (!this.checked) {
            return;
        }
        if (group == null) {
            return;
        }
        Radio r;
        // Every group member is cast to Radio, so any other Field type throws ClassCastException.
        // Unchecking recurses with false and returns at once.
        for (int i = 0; i < group.size(); i++) {
            r = (Radio)group.get(i);
            if (r != this) {
                r.setChecked(false);
            }
        }
    }

    @Override
    final void appendTo(final short method,
            final MultiMap<String, String> map,
            final String encoding) {
        // A radio contributes a pair only when it has a non-empty name, is checked and is not
        // disabled.
        if (name == null) {
            return;
        }
        if (name.equals("")) {
            return;
        }
        if (!checked) {
            return;
        }
        if (element.hasKeyword("disabled")) {
            return;
        }

        String v = value;
        if (method == 10) { // values are added without URL encoding
            map.put(name, value);
        } else {
            // Name and value are URL-encoded with the given encoding, and a null value stays null.
            // If encoding throws, the pair is left out without notice.
            try {
                String encodedKey = URLEncoder.encode(name, encoding);
                String encodedVal = v == null ? null : URLEncoder.encode(v, encoding);
                map.put(encodedKey, encodedVal);
            } catch(Exception e) {}
        }
    }
}
