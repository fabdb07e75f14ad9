/*
 * Parses a short JSON string through a JsonParser wired to an ObjectBuilder, then prints the root
 * node the builder holds.
 */
package com.lanrebex;

class Test {

    public static void main(String[] args) throws Exception{
        JsonParser parser = new JsonParser();
        ObjectBuilder builder = new ObjectBuilder();
        parser.setBuilder(builder);
        parser.parse("{foo:[1,2,3],bar:[1,2,3]}");
        // The root is read only after parse returns.
        JNode root = builder.getRoot();
        System.out.println(root);
    }
}
