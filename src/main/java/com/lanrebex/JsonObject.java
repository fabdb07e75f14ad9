/*
 * Represents a JSON object node whose named children are kept in a LinkedHashMap, so lookup is by
 * name and both iteration and formatted output follow insertion order. add links a child in under
 * its own name and makes this object its parent. get, size and the iterators read that map, and
 * format renders each member through the child's toJSON at two more spaces of indent.
 */
package com.lanrebex;

import java.util.Iterator;
import java.util.LinkedHashMap;

final class JsonObject extends JNode implements
   Iterable<JNode> {
   private LinkedHashMap<String, JNode> fields;

   JsonObject(JNode parent, String name, int nameQuoteType) {
      super(parent, name, nameQuoteType, JNode.Type.OBJECT);
      this.fields = new LinkedHashMap<>();
   }

   @Override
   public final JNode get(String name) throws NotFound {
      // A missing name is reported by throwing NotFound rather than by returning null.
      JNode node = this.fields.get(name);

      if (node == null) {
         throw new NotFound("JNode.get, no node " +
           "associated with specified name, name: " +
           name);
      }

      return node;
   }

   @Override
   public final int size() {
      return this.fields.size();
   }

   @Override
   public final Iterator<JNode> iterator() {
      return this.fields.values().iterator();
   }

   final Iterator<String> keyIterator() {
      return this.fields.keySet().iterator();
   }

   @Override
   public final String toString() {
      return this.format(0, false, false);
   }

   /**
    * Member lines are indented two spaces more than the braces: at indentSize=0 the members start
    * in column 2 and "}" in column 0. indentFirst forces the opening indent even for a value node.
    */
   final String format(int indentSize, boolean trailingComma, boolean indentFirst) {
      StringBuilder sb = new StringBuilder();
      if (!this.isValue() || indentFirst) {
         sb.append(indent(indentSize));
      }

      sb.append("{\n");

      for (Iterator<String> iterator =
         this.fields.keySet().iterator();
         iterator.hasNext();) {
         String name = iterator.next();
         JNode node = this.fields.get(name);

         sb.append(indent(indentSize + 2) + "\"" + name + "\":");
         // iterator.hasNext() is the child's trailingComma flag, so every member except the last
         // ends with a comma.
         sb.append(node.toJSON(indentSize + 2,
            iterator.hasNext(), true, false));
      }

      sb.append(indent(indentSize) + "}");
      if (trailingComma) {
         sb.append(",");
      }

      sb.append("\n");
      return sb.toString();
   }

   private static String indent(int indentSize) {
      StringBuilder sb = new StringBuilder();
      for (int j = 0; j < indentSize; ++j) {
         sb.append(" ");
      }
      return sb.toString();
   }

   @Override
   final void add(JNode node) {
      // A second node with an existing name replaces the first, and the LinkedHashMap keeps that
      // key's original position.
      this.fields.put(node.getName(), node);
      node.parent = this;
   }
}
