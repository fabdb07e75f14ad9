package com.lanrebex;

/**
 * NodeFactory can be used to produce an Element from a raw html string.
 * 
 * The string is parsed with UserAgent.parse and the first element found in the result is
 * returned.  Markup that depends on its surrounding structure (for instance a lone tr element
 * outside of a table) may not produce the expected element.
 */
public class NodeFactory {

    /**
     * makeElement parses the given string and returns the first element found in it.
     * 
     * @param element String representation of an element to be parsed into a Node
     * @return The Node representation of the given string
     * @throws NotFound If no element is found in the parsed string
     */
    public static Node makeElement(String element) throws NotFound{
        // parse returns the root of a new tree, so the wanted element is searched for below it. If
        // there is none, findFirst throws NotFound.
        Element div = UserAgent.parse(element);
        return div.findFirst("< >");
    }

}
