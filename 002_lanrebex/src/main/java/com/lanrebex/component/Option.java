package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.NodeNotFound;

/**
 * The Class Option.
 */
final class Option {

    /** The element. */
    public Element element;

    /** The value. */
    String value = null;

    /** The selected. */
    boolean selected;

    /** The owner. */
    private Select owner;

    /**
     * Instantiates a new option.
     *
     * @param element the element
     * @param owner the owner
     */
    public Option(final Element element, final Select owner) {
        this.owner = owner;
        this.element = element;
        selected = this.element.hasKeyword("selected");
        // A missing value attribute surfaces as NodeNotFound. It is ignored, so value stays null
        // and falls back below.
        try {
            value = this.element.getAt("value");
        } catch (NodeNotFound nnf) {
        }
        // Without a value attribute, the value is the trimmed inner text, the same text getText
        // returns.
        if (value == null) {
            value = this.element.innerText().trim();
        }
    }

    /**
     * Gets the text.
     *
     * @return the text
     */
    public final String getText() {
        return element.innerText().trim();
    }

    /**
     * Sets the selected state; in a single-choice owner the other options are deselected.
     *
     * @param selected the selected
     */
    public final void setSelected(final boolean selected) {
        this.selected = selected;
        if (!this.selected) {
            return;
        }
        if (owner == null) {
            return;
        }
        if (owner.multiple) {
            return;
        }
        Option o;
        // Only single-choice owners reach here. Deselecting the others recurses with false, which
        // returns at once, so nothing cascades.
        for (int i = 0; i < owner.options.length; i++) {
            o = owner.options[i];
            if (o != this) {
                o.setSelected(false);
            }
        }
    }

    @Override
    public final String toString() {
        return value;
    }
}
