/*
 * Tests the relaxed JSON reader and its node tree. They parse text with leading junk, unquoted or
 * single-quoted names and values, and empty values into typed nodes. They query by name patterns
 * and brace-form value filters, convert and overwrite values, and build a tree whose printed form
 * parses back. Two tests go outside the parser: one opens a generated report through a user agent
 * that saves it to disk, and one runs a main class in its own JVM.
 */
package com.lanrebex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JsonJobsTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so the saved report
	 * never leaks between runs.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void relaxedInputBuildsTypedTree() throws Exception {
		// The text before the first brace is skipped. The empty value after f becomes an unquoted
		// empty STRING, and l's unquoted value keeps its inner space.
		JNode root = UserAgent.parseJSON("junk {a:1, 'b':'two', \"c\":\"th\\\"ree\", d:true, e:null, f:, g:{}, h:[],\n"
				+ " i:[1,'x',{j:2},[false]], k:-2.5e3, l:some words }");
		assertEquals(JNode.Type.OBJECT, root.getType());
		// There are eleven top-level names, a through l without j, because j sits inside i's
		// array.
		assertEquals(11, root.size());
		assertEquals(JNode.Type.NUMBER, root.get("a").getType());
		assertEquals(JNode.NQ, root.get("a").getNameQuoteType());
		assertEquals(JNode.SQ, root.get("b").getNameQuoteType());
		assertEquals(JNode.SQ, root.get("b").getQuoteType());
		assertEquals("two", root.get("b").toString());
		assertEquals(JNode.DQ, root.get("c").getQuoteType());
		assertEquals("th\"ree", root.get("c").toString());
		assertTrue(root.get("d").toBoolean());
		assertEquals(JNode.Type.UNDEFINED, root.get("e").getType());
		assertEquals(JNode.Type.STRING, root.get("f").getType());
		assertEquals(JNode.NQ, root.get("f").getQuoteType());
		assertEquals("", root.get("f").toString());
		assertEquals(0, root.get("g").size());
		assertEquals(JNode.Type.ARRAY, root.get("h").getType());
		JNode items = root.get("i");
		assertEquals(4, items.size());
		assertEquals(1, items.get(0).toInt());
		assertNull(items.get(1).getName());
		assertEquals(2, items.get(2).get("j").toInt());
		// Identity check: an object held in an array has the array node itself as its parent.
		assertSame(items, items.get(2).getParent());
		assertFalse(items.get(3).get(0).toBoolean());
		assertEquals(-2500.0, root.get("k").toDouble(), 0);
		assertEquals("some words", root.get("l").toString());
		// A text whose top level is an array yields null rather than a tree.
		assertNull(UserAgent.parseJSON("[1,2]"));
	}

	@Test
	public void getAndQueriesFindByNameAndValues() throws Exception {
		JNode root = UserAgent.parseJSON("{items:[{id:1,kind:'book'},{id:2,kind:pen},{id:3,kind:book,sub:{kind:book,id:4}}], count:3, 'a.b':x}");
		assertEquals(3, root.getFirst("count").toInt());
		assertEquals(JNode.Type.ARRAY, root.getFirst("it.*").getType());
		// Only the root's direct children are looked at here (items, count, a.b), and none has
		// kind book. On items the same query gives ids 1 and 3.
		assertEquals(0, root.getEach("{kind:book}").size());
		assertEquals(2, root.get("items").getEach("{kind:book}").size());
		assertEquals(1, root.findFirst("{kind:book}").get("id").toInt());
		// The counts show findEach stops at a match, while findEvery below also reaches sub (id 4)
		// inside the id 3 object.
		assertEquals(2, root.findEach("{kind:book}").size());
		assertEquals(3, root.findEvery("{kind:book}").size());
		// 'b.*' acts as a pattern matching book, and an empty value after id only requires the
		// name to be present.
		assertEquals(3, root.findEvery("{kind:'b.*', id:}").size());
		// There are four id names in all: 1, 2, 3, and the nested 4.
		assertEquals(4, root.findEach("id").size());
		// (ki.d) is a name pattern that matches kind, which picks the pen object.
		assertEquals(2, root.findFirst("{(ki.d):pen}").get("id").toInt());
		// The escaped dot makes the quoted name match the literal "a.b".
		assertEquals("x", root.getFirst("'a\\.b':").toString());
		try {
			root.getFirst("nothing");
			fail();
		} catch (NotFound expected) {
		}
		try {
			// A number node has no children to search, so the lookup throws NotFound.
			root.get("count").findFirst("x");
			fail();
		} catch (NotFound expected) {
		}
		try {
			// Index 3 on three items throws NotFound rather than an index exception.
			root.get("items").get(3);
			fail();
		} catch (NotFound expected) {
		}
	}

	@Test
	public void valuesConvertAlsoAfterSetValue() throws Exception {
		JNode root = UserAgent.parseJSON("{n:3000000000, f:1.5, s:'t', z:null}");
		// 3000000000 exceeds the int maximum 2147483647, so toLong succeeds while toInt below
		// throws.
		assertEquals(3000000000L, root.get("n").toLong());
		assertEquals(1.5f, root.get("f").toFloat(), 0);
		assertEquals("null", root.get("z").toString());
		try {
			root.get("n").toInt();
			fail();
		} catch (ArithmeticException expected) {
		}
		root.get("n").setValue(7);
		assertEquals(7, root.get("n").toInt());
		root.get("f").setValue(2.25);
		assertEquals(2.25, root.get("f").toDouble(), 0);
		try {
			// Setting a number on a string node is refused.
			root.get("s").setValue(1);
			fail();
		} catch (LanrebexException expected) {
		}
	}

	@Test
	public void builtTreePrintsAsJsonThatParsesBack() throws Exception {
		// The cast is needed because the put methods live on Obj.
		Obj root = (Obj) UserAgent.parseJSON("{}");
		root.putString("say", "he said \"hi\"");
		root.putBoolean("ok", true);
		root.putNumber("n", "12");
		root.putObj("o(1)", "{x:1}");
		root.putArray("arr", "[1]");
		root.putString("gone", "x");
		assertEquals("x", root.remove("gone").toString());
		JNodes arr = (JNodes) root.get("arr");
		arr.addString("s");
		arr.addObj("{y:2}");
		arr.addAr("[3]");
		arr.addNumber(0, "0");
		arr.remove(1);
		assertNull(arr.get(2).getName());
		assertNull(arr.get(3).getName());
		assertEquals(0, root.findEach("foo").size());
		assertEquals(1, root.get("o(1)").get("x").toInt());

		String json = root.toString();
		JNode back = UserAgent.parseJSON(json);
		// Whitespace is stripped because only the content, not the layout, must survive a print
		// and reparse.
		assertEquals(json.replaceAll("\\s", ""), back.toString().replaceAll("\\s", ""));
		assertEquals("he said \"hi\"", back.get("say").toString());
		assertEquals(4, back.get("arr").size());
		assertEquals(2, back.get("arr").get(2).get("y").toInt());
	}

	@Test
	public void openJsonKeepsTheTreeAndReportsParseBack() throws Exception {
		UserAgent ua = Agents.behindCheck();
		ua.settings.outputPath = temp.getRoot().getPath();
		ua.settings.autoSaveJSON = true;
		String report = UserAgent.buildJsonReport("r1", "100", "250", Arrays.asList(
				"{ class:contentItem,\n requestUrl:\"http://h/a.png\",\n statusCode:200}",
				"{ class:contentItem,\n requestUrl:\"http://h/b.css\",\n statusCode:404}"));
		JNode json = ua.openJSON(report);
		assertSame(json, ua.json);
		assertEquals("r1", json.getFirst("reportId").toString());
		assertEquals(150, json.get("downloadEndTime").toLong() - json.get("downloadStartTime").toLong());
		JNode items = json.findEach("{class:contentItem}");
		assertEquals(2, items.size());
		assertEquals(404, items.get(1).get("statusCode").toInt());
		// With autoSaveJSON set and an output path, the opened text is written to
		// LAST_VISITED.json. trim drops any whitespace added around it.
		assertEquals(report, new String(Files.readAllBytes(new File(temp.getRoot(), "LAST_VISITED.json").toPath()), "UTF-8").trim());
	}

	@Test
	public void testMainPrintsItsTree() throws Exception {
		// The class is run from target/classes, so the main code must be compiled first. Merging
		// stderr puts any failure text into the assertion messages.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "com.lanrebex.Test")
				.redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(out, 0, process.waitFor());
		assertTrue(out, out.contains("\"foo\":[1,2,3]"));
	}
}
