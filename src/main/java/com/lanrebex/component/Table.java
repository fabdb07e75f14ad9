package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.Elements;
import com.lanrebex.NotFound;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The Table class provides a model of any table in an HTML document. It allows programmatic navigation and extraction of table data.
 * 
 * Consider the following HTML table.
 * 
 * <pre>
 * 
 * {@code
 * <table>
 *   <tr>
 *     <td></td>
 *     <th>Health Status</th>
 *     <th>Super Power</th>
 *   </tr>
 *   <tr>
 *     <th>Superman</th>
 *     <td>Excellent</td>
 *     <td>Super Strength</td>
 *   </tr>
 *   <tr>
 *     <th>Spiderman</th>
 *     <td>Good</td>
 *     <td>Super Agility</td>
 *   </tr>
 *   <tr>
 *     <th>Hulk</th>
 *     <td>Good</td>
 *     <td>Super Anger</td>
 *   </tr>
 * </table>
 * }
 * </pre>
 * 
 * The following code demonstrates some of Lanrebex's table related functions
 * 
 * <pre>
 * {@code 
 * try {
 *     UserAgent userAgent = new UserAgent();
 *     userAgent.visit("http://tables.example/myTablePage.html");
 * 
 *     Table table = userAgent.doc.findFirst("<table>").getTable();
 * 
 *     System.out.println(table.getCell("Health Status","Spiderman")); // outputs <td>Good</td>
 *     System.out.println(table.getCell("Hulk","Super Anger")); // outputs <th>Hulk</th>
 *     System.out.println(table.getCell(0,0)); // outputs <td></td>
 * 
 *     Elements col = table.getCol("Health Status");
 *     for (Element e : col) System.out.println(e);
 *      // outputs from top down
 *      // <th>Health Status</th>
 *      // <td>Excellent</td>
 *      // <td>Good</td>
 *      // <td>Good</td>
 * 
 *     Elements row = table.getRowRightOf("Health Status");
 *     for (Element e : row) System.out.println(e);
 *      // outputs from left to right
 *      // <th>Super Power</th>
 * 
 * } catch(LanrebexException e){System.err.println(e);}
 * 
 * }
 * </pre>
 * 
 * In order for a table to be translated correctly the user must ensure that their HTML table has valid structure, closing tags, etc.
 * 
 * 
 * 
 */
public class Table implements java.lang.Iterable<Element> {

	/*
	 * One list of cells per row; an element spanning several columns or rows
	 * is repeated in each position it covers, and null marks a blank cell.
	 */

	private List<Element>[] rows;

	private Element tableElement;

	// the HTML standard clamps colspan values to this maximum
	private static final int MAX_COLSPAN = 1000;

	/**
	 * Constructs a Table using the specified table element.
	 * 
	 * @param tableElement
	 *            an element with name "table".
	 * @throws NotFound
	 *             if tableElement is not a table.
	 */
	public Table(Element tableElement) throws NotFound {

		// The element name is compared case-insensitively, so TABLE and Table are accepted too.
		if (!tableElement.getName().equalsIgnoreCase("table"))
			throw new NotFound(
					"Table.Table; tableElement is not a table; tableElement: "
							+ tableElement);

		this.tableElement = tableElement;

		// Each tr found here becomes one model row, so a row index always means a position in this
		// list.
		List<Element> trs = tableElement.findEach("tr").toList();

		// Java cannot create a generic array directly, so a raw List array is made and cast.
		rows = (List<Element>[]) new List[trs.size()];

		// Every row is allocated before any cell is placed, because a rowspan in an earlier row
		// writes into later rows before they are reached.
		for (int i = 0; i < rows.length; i++)
			rows[i] = new ArrayList<Element>();

		for (int i = 0; i < trs.size(); i++) {
			Element tr = trs.get(i);
			// Cells are taken in source order and each one claims the first free slot in its row,
			// so this order decides the column each cell gets.
			List<Element> tdths = tr.getEach("td|th").toList();

			for (int j = 0; j < tdths.size(); j++) {
				Element td = tdths.get(j);

				// A missing attribute keeps the span at 1. So does unparsable text, because
				// parseInt rejects values such as "2px" or " 2".
				int colspan = 1, rowspan = 1;

				String coltxt = td.getAtString("colspan");
				String rowtxt = td.getAtString("rowspan");

				if (!coltxt.equals(""))
					try {
						colspan = Integer.parseInt(coltxt);
					}

					catch (Exception e) {
					}

				if (!rowtxt.equals(""))
					try {
						rowspan = Integer.parseInt(rowtxt);
					}

					catch (Exception e) {
					}

				// Only the upper end is clamped. A colspan or rowspan of zero or less still places
				// the cell once, because the extra-copy loops below simply do not run.
				if (colspan > MAX_COLSPAN)
					colspan = MAX_COLSPAN;

				// The row index i is passed so the cell can also be copied into the rows below it.
				addToModel(i, td, colspan, rowspan);
			}
		}
	}

	/**
	 * Places td in its own row and then copies it into the rows it spans below, starting at the
	 * same column.
	 */
	private void addToModel(int row_index, Element td, int colspan, int rowspan) {

		List<Element> tdths = rows[row_index];

		// insert td into model using colspan
		int index_added = colspansToModel(tdths, td, colspan);

		// use rowspan number to insert cell below
		for (int k = 1; k <= rowspan - 1 && k < rows.length - row_index; k++) {
			// A rowspan that reaches past the last row is cut off. For example, rowspan 5 on row 2
			// of a 4-row table copies the cell into row 3 only.
			int next_index = row_index + k;
			if (next_index < rows.length) {
				rowspansToModel(next_index, index_added, colspan, td);
			}
		}
	}

	// return index of added td
	private int colspansToModel(List<Element> tdths, Element td, int colspan) {

		// Returns the column where td starts. Extra colspan copies go to its right, but they never
		// overwrite a cell placed by a rowspan from above.
		boolean added = false;
		int index_added = -1;

		// add to first null element in tdths
		for (int i = 0; i < tdths.size(); i++) {
			// Null slots only come from padding in rowspansToModel, left of a cell spanning down
			// from an earlier row. A new cell fills the leftmost such gap before anything is
			// appended.
			if (tdths.get(i) == null) {
				tdths.set(i, td);
				added = true;
				index_added = i;
				break;
			}
		}

		if (!added) {
			tdths.add(td);
			// td has just been appended, so this is always size() - 1.
			index_added = tdths.lastIndexOf(td);
		}

		// insert colspan-1 additional cells appropriately
		for (int i = 1; i <= colspan - 1; i++) {
			// A slot already holding a spanned cell is kept and the copy is dropped, not shifted.
			// For example, with the row [null, X], a colspan-2 cell fills index 0 only and covers
			// one column.
			int next_index = index_added + i;

			if (next_index > (tdths.size() - 1))
				tdths.add(td);

			else if (tdths.get(next_index) == null)
				tdths.set(next_index, td);
		}

		// The rowspan copies below start at this same column.
		return index_added;
	}

	/**
	 * Copies td into row index at columns index_added to index_added + colspan - 1. Positions
	 * already filled are kept as they are.
	 */
	private void rowspansToModel(int index, int index_added, int colspan,
			Element td) {

		List<Element> tdths = rows[index];

		// pad with nulls if previous row had less entries
		while (tdths.size() < index_added) {
			// The null padding puts td at index_added. The gaps are later filled by this row's own
			// cells through colspansToModel.
			tdths.add(null);
		}

		// The row ends exactly where the span begins, so all copies are simply appended.
		if (tdths.size() == index_added) {
			for (int i = 0; i < colspan; i++)
				tdths.add(td);
			return;
		}

		// insert td into model using colspan
		for (int i = 0; i < colspan; i++) {
			try {
				// A position past the end throws, and add() then appends. The positions are
				// consecutive and the row ends just before this one, so the appended copy lands at
				// index_added + i.
				if (tdths.get(index_added + i) == null)
					tdths.set(index_added + i, td);
			} catch (IndexOutOfBoundsException e) {
				tdths.add(td);
			}
		}
	}

	/**
	 * Returns the table element.
	 * 
	 * @return the table element.
	 */
	public Element getElement() {
		return tableElement;
	}

	/**
	 * 
	 * Returns the current (colIndex, rowIndex) of a Table if the innerText
	 * value matches a regex.
	 * 
	 * <pre>
	 * 
	 * {@code
	 * <table>
	 *   <tr>
	 *     <td></td>
	 *     <th>Health Status</th>
	 *     <th>Super Power</th>
	 *   </tr>
	 *   <tr>
	 *     <th>Superman</th>
	 *     <td>Excellent</td>
	 *     <td>Super Strength</td>
	 *   </tr>
	 *   <tr>
	 *     <th>Spiderman</th>
	 *     <td>Good</td>
	 *     <td>Super Agility</td>
	 *   </tr>
	 *   <tr>
	 *     <th>Hulk</th>
	 *     <td>Good</td>
	 *     <td>Super Anger</td>
	 *   </tr>
	 * </table>
	 * }
	 * 
	 * </pre>
	 * 
	 * <pre>
	 * 
	 * {@code
	 * Table table = new Table(tableElement);
	 * 
	 * int[] coord1 = table.getCellCoord("Health Status");
	 * int[] coord2 = table.getCellCoord("Spiderman");
	 * 
	 * System.out.println(coord1[0]); // outputs 1
	 * System.out.println(coord1[1]); // outputs 0
	 * System.out.println(coord2[0]); // outputs 0
	 * System.out.println(coord2[1]); // outputs 2
	 * }
	 * 
	 * </pre>
	 * 
	 * @param regex
	 *            regex matched against td text value.
	 * @return the first occurrence of (colIndex,rowIndex) that matches regex,
	 *         else null it no match.
	 */
	public int[] getCellCoord(String regex) {

		// The "(?i)" prefix makes the match case-insensitive. The argument is a regex, so header
		// text containing metacharacters such as "(" or "+" must be quoted.
		Pattern headerPat = Pattern.compile("(?i)" + regex);

		return findCoord(headerPat);

	}

	private int[] findCoord(Pattern headerPat) {

		// The order is column first, then row, which is the reverse of how rows are indexed.
		int[] colRow = new int[2];

		// The search is row by row, top to bottom and left to right, and the first match wins. A
		// spanned cell is therefore reported at its top-left position.
		for (int i = 0; i < rows.length; i++) {
			List<Element> tdths = rows[i];

			for (int j = 0; j < tdths.size(); j++) {
				Element td = tdths.get(j);
				if (td == null)
					continue;
				String innerText = td.innerText();

				// matches() needs the whole innerText to match. "Health" does not find "Health
				// Status" unless written as "Health.*".
				if (headerPat.matcher(innerText).matches()) {
					colRow[0] = j;
					colRow[1] = i;
					return colRow;
				}
			}
		}

		return null;
	}

	/**
	 * Returns Elements respresenting the table column specified by colIndex.
	 * <p>
	 * Column indexes are zero based. The first column is the one at index zero.
	 * 
	 * <pre>
	 * 
	 * {@code
	 * <table>
	 *   <tr>
	 *     <td></td>
	 *     <th>Health Status</th>
	 *     <th>Super Power</th>
	 *   </tr>
	 *   <tr>
	 *     <th>Superman</th>
	 *     <td>Excellent</td>
	 *     <td>Super Strength</td>
	 *   </tr>
	 *   <tr>
	 *     <th>Spiderman</th>
	 *     <td>Good</td>
	 *     <td>Super Agility</td>
	 *   </tr>
	 *   <tr>
	 *     <th>Hulk</th>
	 *     <td>Good</td>
	 *     <td>Super Anger</td>
	 *   </tr>
	 * </table>
	 * }
	 * 
	 * </pre>
	 * 
	 * <pre>
	 * 
	 * {@code
	 * Table table = new Table(...);
	 * 
	 * Elements col = table.getCol(1);	
	 * for (Element e : col)
	 *     System.out.println(e);
	 * 
	 * // outputs
	 * // <th>Health Status</th>
	 * // <td>Excellent</td>
	 * // <td>Good</td>
	 * // <td>Good</td>
	 * 
	 * col = table.getCol(2);
	 * for (Element e : col)
	 *     System.out.println(e);
	 * 
	 * // outputs
	 * // <th>Super Power</th>
	 * // <td>Super Strength</td>
	 * // <td>Super Agility</td>
	 * // <td>Super Anger</td>
	 * }
	 * 
	 * </pre>
	 *
	 * @param colIndex
	 *            column index; rows without a cell at that index are skipped.
	 * @return the column Elements for colIndex.
	 *
	 */
	public Elements getCol(int colIndex) {

		Elements tds = new Elements();

		// A cell with a rowspan sits in every row it covers, so the same Element can appear
		// several times in one column.
		for (List<Element> row : rows) {

			if (colIndex < row.size()) {
				Element td = row.get(colIndex);

				if (td != null)
					tds.addChild(td);
			}
		}

		return tds;
	}

	/**
	 * 
	 * Returns the column Elements with the specified first <td> or <th> text value matched by a regex.
	 * <p>
	 * <div class="note"> A call to getCol("Health Status") in the above code
	 * will return the same result as getCol(1) </div>
	 * 
	 * 
	 * @param headerRegex
	 *            regex matched against a single td text value.
	 * @return the column Elements for (colIndex, rowIndex) found matching
	 *         headerRegex.
	 * @throws NotFound
	 *             if headerRegex does not find a match.
	 * 
	 *             <pre>
	 * 
	 * {@code
	 * try {
	 * 
	 *     Table table = new Table(tableE);
	 * 
	 *     Elements col1 = table.getCol("Health Status");	
	 *     for (Element e : col1)
	 *         System.out.println(e);
	 * 
	 *     // outputs
	 *     // <th>Health Status</th>
	 *     // <td>Excellent</td>
	 *     // <td>Good</td>
	 *     // <td>Good</td>
	 * 
	 *     Elements col2 = table.getCol("Super Power");	
	 * 
	 *     for (Element e : col2)
	 *         System.out.println(e) ;
	 *     // outputs
	 *     // <th>Super Power</th>
	 *     // <td>Super Strength</td>
	 *     // <td>Super Agility</td>
	 *     // <td>Super Anger</td>
	 *     
	 * } catch(LanrebexException e){}
	 * }
	 * </pre>
	 * @see See {@link #getCellCoord(String)} <br>
	 *      for more information on acceptable formatting
	 */
	public Elements getCol(String headerRegex) throws NotFound {

		Pattern headerPat = Pattern.compile("(?i)" + headerRegex);

		int[] colRow = findCoord(headerPat);

		// The whole column is returned, including the rows above the matched cell.
		if (colRow != null) {

			int colIndex = colRow[0];
			int rowIndex = colRow[1];

			Elements tds = new Elements();

			for (List<Element> row : rows) {

				if (colIndex < row.size()) {
					Element td = row.get(colIndex);
					if (td != null)
						tds.addChild(td);
				}
			}

			return tds;
		}

		throw new NotFound(
				"Table.getCol; no header matches headerRegex; headerRegex: "
						+ headerRegex);

	}

	/**
	 * Returns Elements respresenting the column above the specified
	 * <(td|th)> element matched by a regex.
	 * 
	 * @param headerRegex
	 *            regex matched against a single td text value.
	 * @return the column Elements for (colIndex, rowIndex) found matching
	 *         headerRegex.
	 * @throws NotFound
	 *             if headerRegex does not find a match.
	 * @see #getCol(String)
	 * @see See {@link #getCellCoord(String)} <br>
	 *      for more information on acceptable formatting
	 */
	public Elements getColAbove(String headerRegex) throws NotFound {

		Pattern headerPat = Pattern.compile("(?i)" + headerRegex);

		int[] colRow = findCoord(headerPat);

		if (colRow != null) {

			int colIndex = colRow[0];
			int rowIndex = colRow[1];

			Elements tds = new Elements();

			// The matched row itself is left out, so a match in row 0 gives an empty result.
			for (int i = 0; i < rowIndex; i++) {

				List<Element> row = rows[i];

				if (colIndex < row.size()) {
					Element td = row.get(colIndex);
					if (td != null)
						tds.addChild(td);
				}
			}

			return tds;
		}

		throw new NotFound(
				"Table.getColAbove; no header matches headerRegex; headerRegex: "
						+ headerRegex);
	}

	/**
	 * Returns Elements respresenting the column below the specified
	 * <(td|th)> element matched by a regex.
	 * 
	 * @param headerRegex
	 *            regex matched against a single td text value.
	 * @return the column Elements for (colIndex, rowIndex) found matching
	 *         headerRegex.
	 * @throws NotFound
	 *             if headerRegex does not find a match.
	 * @see #getCol(String)
	 * @see See {@link #getCellCoord(String)} <br>
	 *      for more information on acceptable formatting
	 */
	public Elements getColBelow(String headerRegex) throws NotFound {

		Pattern headerPat = Pattern.compile("(?i)" + headerRegex);

		int[] colRow = findCoord(headerPat);

		if (colRow != null) {

			int colIndex = colRow[0];
			int rowIndex = colRow[1];

			Elements tds = new Elements();

			// Starts just below the matched row, so the matched cell itself is never included.
			for (int i = rowIndex + 1; i < rows.length; i++) {

				List<Element> row = rows[i];

				if (colIndex < row.size()) {
					Element td = row.get(colIndex);
					if (td != null)
						tds.addChild(td);
				}
			}

			return tds;
		}

		throw new NotFound(
				"Table.getColBelow; no header matches headerRegex; headerRegex: "
						+ headerRegex);
	}

	/**
	 * Returns Elements respresenting the table row specified by rowIndex.
	 * <p>
	 * Row indexes are zero based. The first row is the one at index zero.
	 * 
	 * <pre>
	 * 
	 * {@code
	 * <table>
	 *   <tr>
	 *     <td></td>
	 *     <th>Health Status</th>
	 *     <th>Super Power</th>
	 *   </tr>
	 *   <tr>
	 *     <th>Superman</th>
	 *     <td>Excellent</td>
	 *     <td>Super Strength</td>
	 *   </tr>
	 *   <tr>
	 *     <th>Spiderman</th>
	 *     <td>Good</td>
	 *     <td>Super Agility</td>
	 *   </tr>
	 *   <tr>
	 *     <th>Hulk</th>
	 *     <td>Good</td>
	 *     <td>Super Anger</td>
	 *   </tr>
	 * </table>
	 * }
	 * 
	 * </pre>
	 * 
	 * <pre>
	 * 
	 * {@code
	 * Table table = new Table(...);		
	 * 
	 * Elements row = table.getRow(2);
	 * 
	 * for (Element e : row)
	 *     System.out.println(e);
	 * 
	 * // outputs
	 * // <th>Spiderman</th>
	 * // <td>Good</td>
	 * // <td>Super Agility</td>
	 * }
	 * 
	 * </pre>
	 * 
	 * @param rowIndex
	 *            referring to a valid row index, else an
	 *            ArrayIndexOutOfBoundsException is thrown.
	 * @return the row Elements for rowIndex.
	 * @see #getCol(int)
	 *
	 */
	public Elements getRow(int rowIndex) {

		Elements tds = new Elements();

		// A rowIndex out of range throws ArrayIndexOutOfBoundsException, not NotFound. A
		// colspanned cell appears once per column it covers.
		List<Element> row = rows[rowIndex];

		for (Element td : row) {
			if (td != null)
				tds.addChild(td);
		}

		return tds;
	}

	/**
	 * Get the row Elements where a specific td text matches regex.
	 * <p>
	 * <div class="note"> A call to getRow("^Spiderman") in the above code will
	 * return the same result as getRow(2). </div>
	 * 
	 * @param headerRegex
	 *            regex matched against a single td text value.
	 * @return the row Elements.
	 * @throws NotFound
	 *             if headerRegex does not find a match.
	 * @see #getCol(String)
	 * @see See {@link #getCellCoord(String)} <br>
	 *      for more information on acceptable formatting
	 *
	 */
	public Elements getRow(String headerRegex) throws NotFound {

		Pattern headerPat = Pattern.compile("(?i)" + headerRegex);

		int[] colRow = findCoord(headerPat);

		if (colRow != null) {

			int colIndex = colRow[0];
			int rowIndex = colRow[1];

			Elements tds = new Elements();

			List<Element> row = rows[rowIndex];

			for (Element td : row) {
				if (td != null)
					tds.addChild(td);
			}

			return tds;
		}

		throw new NotFound(
				"Table.getRow; no header matches headerRegex; headerRegex: "
						+ headerRegex);
	}

	/**
	 * Returns the Elements on the row that are left of an Element matching a regex.
	 * 
	 * @param headerRegex
	 *            regex matched against a single td text value.
	 * @return the row Elements found left of the first element matching headerRegex.
	 * @throws NotFound
	 *             if headerRegex does not find a match.
	 * @see #getCol(String)
	 * @see See {@link #getCellCoord(String)} <br>
	 *      for more information on acceptable formatting
	 */
	public Elements getRowLeftOf(String headerRegex) throws NotFound {

		Pattern headerPat = Pattern.compile("(?i)" + headerRegex);

		int[] colRow = findCoord(headerPat);

		if (colRow != null) {

			int colIndex = colRow[0];
			int rowIndex = colRow[1];

			Elements tds = new Elements();

			List<Element> row = rows[rowIndex];

			// colIndex was found inside this same row, so every index below it exists and get()
			// cannot overrun.
			for (int i = 0; i < colIndex; i++) {
				Element td = row.get(i);
				if (td != null)
					tds.addChild(td);
			}

			return tds;
		}

		throw new NotFound(
				"Table.getRowLeftOf; no header matches headerRegex; headerRegex: "
						+ headerRegex);
	}

	/**
	 * Returns the row Elements that are right of an Element
	 * matching a regex
	 * 
	 * @param headerRegex
	 *            regex matched against a single td text value.
	 * @return the row Elements found right of the first element matching headerRegex.
	 * @throws NotFound
	 *             if headerRegex does not find a match.
	 * @see #getCol(String)
	 * @see See {@link #getCellCoord(String)} <br>
	 *      for more information on acceptable formatting
	 */
	public Elements getRowRightOf(String headerRegex) throws NotFound {
		
		Pattern headerPat = Pattern.compile("(?i)" + headerRegex);

		int[] colRow = findCoord(headerPat);

		if (colRow != null) {

			int colIndex = colRow[0];
			int rowIndex = colRow[1];

			Elements tds = new Elements();

			List<Element> row = rows[rowIndex];

			// The match is reported at the leftmost column of its span. A matched cell with
			// colspan 2 therefore also appears in this result.
			for (int i = colIndex + 1; i < row.size(); i++) {

				Element td = row.get(i);

				if (td != null)
					tds.addChild(td);
			}

			return tds;
		}

		throw new NotFound(
				"Table.getRowRightOf; no header matches headerRegex; headerRegex: "
						+ headerRegex);
	}

	/**
	 * Returns the Element
	 * found using the specified colHeaderRegex and rowHeaderRegex.
	 * 
	 * 
	 * @param colHeaderRegex
	 *            name of column header.
	 * @param rowHeaderRegex
	 *            name of row header.
	 * @return the Element found using the specified colHeaderRegex and rowHeaderRegex.
	 * @throws NotFound
	 *             if colHeaderRegex does not find a match.
	 * @throws NotFound
	 *             if rowHeaderRegex does not find a match.
	 * @throws NotFound
	 *             if no element at resulting position.
	 * 
	 *             <pre>
	 * 
	 * {@code
	 * try {
	 * 
	 *     Table table = new Table(tableE);
	 * 
	 *     System.out.println(table.getCell("^Health Status","Spiderman"));
	 * 
	 *     // outputs
	 *     // <td>Good</td>
	 * 
	 *     System.out.println(table.getCell("^Health Status",2));
	 * 
	 *     // outputs
	 *     // <td>Good</td>
	 * 
	 *     System.out.println(table.getCell(1, "Hulk"));
	 * 
	 *     // outputs
	 *     // <td>Good</td>
	 * 
	 *     System.out.println(table.getCell(1,3));
	 * 
	 *     // outputs
	 *     // <td>Good</td>
	 * 
	 *     
	 * } catch(LanrebexException e){}
	 * }
	 * </pre>
	 * @see #getCellCoord(String)
	 * @see See {@link #getCellCoord(String)} <br>
	 *      for more information on acceptable formatting
	 */
	public Element getCell(String colHeaderRegex, String rowHeaderRegex)
			throws NotFound {

		Pattern pat_col = Pattern.compile("(?i)" + colHeaderRegex);
		Pattern pat_row = Pattern.compile("(?i)" + rowHeaderRegex);

		// The two searches are independent: one gives only a column and the other only a row. For
		// example, getCell("Hulk","Super Anger") takes column 0 from Hulk and row 3 from Super
		// Anger, and returns <th>Hulk</th>.
		int[] coords_col = findCoord(pat_col);
		int[] coords_row = findCoord(pat_row);

		if (coords_col != null) {
			if (coords_row != null) {

				int colIndex = coords_col[0];
				// The column comes from the column match and the row from the row match, whatever
				// the other coordinate of each match was.
				int rowIndex = coords_row[1];

				List<Element> row = rows[rowIndex];

				if ((row.size() > colIndex) && (row.get(colIndex) != null))
					return row.get(colIndex);

				throw new NotFound(
						"Table.getCell(String, String); no element at position; colIndex/rowIndex: "
								+ colIndex + "/" + rowIndex);
			}

			throw new NotFound(
					"Table.getCell(String, String); no header matches rowHeaderRegex; rowHeaderRegex: "
							+ rowHeaderRegex);
		}

		throw new NotFound(
				"Table.getCell(String, String); no header matches colHeaderRegex; colHeaderRegex: "
						+ colHeaderRegex);
	}

	/**
	 * Returns the Element found using the specified colHeaderRegex and rowIndex.
	 *
	 * @param colHeaderRegex
	 *            name of column header.
	 * @param rowIndex
	 *            index referring to row in table.
	 * @return the Element found using the specified colHeaderRegex and rowIndex.
	 * @throws NotFound
	 *             if colHeaderRegex does not find a match.
	 * @throws NotFound
	 *             if there is no element at resulting position.
	 * @see #getCell(String, String)
	 */
	public Element getCell(String colHeaderRegex, int rowIndex)
			throws NotFound {

		Pattern pat_col = Pattern.compile("(?i)" + colHeaderRegex);

		int[] coords_col = findCoord(pat_col);

		if (coords_col != null) {

			int colIndex = coords_col[0];

			// rowIndex is not range-checked, so an index outside the table throws
			// ArrayIndexOutOfBoundsException rather than NotFound.
			List<Element> row = rows[rowIndex];

			if ((row.size() > colIndex) && (row.get(colIndex) != null))
				return row.get(colIndex);

			throw new NotFound(
					"Table.getCell(String, int); no element at position; colIndex/rowIndex: "
							+ colIndex + "/" + rowIndex);

		}


		else
			throw new NotFound(
					"Table.getCell(String, int); no header matches colHeaderRegex; colHeaderRegex: "
							+ colHeaderRegex);

	}

	/**
	 * Returns the Element found using the specified colIndex and
	 * rowHeaderRegex.
	 * 
	 * @param colIndex
	 *            index referring to column in table.
	 * @param rowHeaderRegex
	 *            name of row header.
	 * @return the Element found using the specified colIndex and
	 *         rowHeaderRegex.
	 * @throws NotFound
	 *             if rowHeaderRegex does not find a match.
	 * @throws NotFound
	 *             if there is no element at resulting position.
	 * @see #getCell(String, String)
	 */
	public Element getCell(int colIndex, String rowHeaderRegex) throws NotFound {

		Pattern pat_row = Pattern.compile("(?i)" + rowHeaderRegex);

		int[] coords_row = findCoord(pat_row);

		if (coords_row != null) {
			int rowIndex = coords_row[1];

			List<Element> row = rows[rowIndex];

			if ((row.size() > colIndex) && (row.get(colIndex) != null))
				return row.get(colIndex);

			throw new NotFound(
					"Table.getCell(int, String); no element at position; colIndex/rowIndex: "
							+ colIndex + "/" + rowIndex);
		}

		else
			throw new NotFound(
					"Table.getCell(int, String); no header matches rowHeaderRegex; rowHeaderRegex: "
							+ rowHeaderRegex);

	}

	/**
	 * Returns the Element found using the colIndex and rowIndex.
	 * 
	 * @param colIndex
	 *            index referring to column in table.
	 * @param rowIndex
	 *            index referring to row in table.
	 * @return the Element found using the colIndex and rowIndex.
	 * @throws NotFound
	 *             if there is no element at resulting position.
	 */
	public Element getCell(int colIndex, int rowIndex) throws NotFound {

		// Only the upper bound is checked. A rowIndex past the last row gives NotFound, but a
		// negative one reaches the array access and throws ArrayIndexOutOfBoundsException.
		if (rows.length >= (rowIndex + 1)) {

			List<Element> row = rows[rowIndex];

			if ((row.size() > colIndex) && (row.get(colIndex) != null))
				return row.get(colIndex);

			throw new NotFound(
					"Table.getCell(int, int); no element at position; colIndex/rowIndex: "
							+ colIndex + "/" + rowIndex);
		}

		throw new NotFound(
				"Table.getCell; no element at specified position; colIndex/rowIndex: "
						+ colIndex + "/" + rowIndex);
	}

	/**
	 * Returns a list containing the innerText value of each (non-null) Element
	 * from the specified column.
	 * <p>
	 * Column indexes are zero based. The first column is the one at index zero.
	 * 
	 * <pre>
	 * 
	 * {@code
	 * List<String> list = table.getTextFromColumn(1);
	 * 
	 * for (String s : list)
	 *     System.out.println(s);
	 * 
	 * // outputs
	 * // Health Status
	 * // Excellent
	 * // Good
	 * // Good
	 * }
	 * 
	 * </pre>
	 * 
	 * @param colIndex
	 *            column index; rows without a cell at that index are skipped.
	 * @return a list containing the innerText value of each (non-null) Element
	 *         from the specified column.
	 * @see #getTextFromRow(int)
	 *
	 */
	public List<String> getTextFromColumn(int colIndex) {

		// At most one entry is added per row, so rows.length is enough capacity.
		List<String> results = new ArrayList<String>(rows.length);

		for (List<Element> row : rows) {

			if (colIndex < row.size()) {
				Element td = row.get(colIndex);

				// The text is trimmed here, unlike the untrimmed innerText that findCoord matches
				// against.
				if (td != null)
					results.add(td.innerText().trim());
			}
		}

		return results;

	}

	/**
	 * Returns a list containing the innerText value of each (non-null) Element
	 * from the column specified by a matching regex.
	 *
	 * @param regex
	 *            regex matched against a single td text value.
	 * @return a list containing the innerText value of each (non-null) Element
	 *         from the column that matches regex.
	 * @throws NotFound
	 *             if regex does not find a match.
	 * @see #getCol(String)
	 * @see #getTextFromColumns(int, int)
	 */
	public List<String> getTextFromColumn(String regex) throws NotFound {

		Pattern headerPat = Pattern.compile("(?i)" + regex);

		int[] colRow = findCoord(headerPat);

		if (colRow != null) {

			int colIndex = colRow[0];
			int rowIndex = colRow[1];

			List<String> results = new ArrayList<String>(rows.length);

			for (List<Element> row : rows) {

				if (colIndex < row.size()) {
					Element td = row.get(colIndex);

					if (td != null)
						results.add(td.innerText().trim());
				}
			}

			return results;
		}

		throw new NotFound(
				"Table.getTextFromColumn; no matches found for specified regex; regex: "
						+ regex);
	}

	/**
	 * Returns a map containing the innerText
	 * of both Elements as key/value pairs.
	 * <p>
	 * This method can be used to create a map out of two columns in a table.<br>
	 * This would prove fruitful if we imagine that table as containing a list
	 * of attribute-name/attribute-value pairs.
	 * 
	 * <pre>
	 * {@code
	 * Map<String,String> map = table.getTextFromColumns(0,2);
	 * 
	 * for (Map.Entry<String, String> entry : map.entrySet()) { 
	 *     System.out.println(entry.getKey()+":"+entry.getValue());
	 * }
	 * 
	 * // outputs
	 * // :Super Power
	 * // Superman:Super Strength
	 * // Spiderman:Super Agility
	 * // Hulk:Super Anger
	 * }
	 * 
	 * </pre>
	 * 
	 * @param colIndexOfKeys
	 *            column index of the keys; rows lacking either cell are
	 *            skipped.
	 * @param colIndexOfValues
	 *            column index of the values; rows lacking either cell are
	 *            skipped.
	 * @return a map containing the innerText of both Elements as key/value
	 *         pairs.
	 * @see #getTextFromColumn(int)
	 *
	 */
	public Map<String, String> getTextFromColumns(int colIndexOfKeys,
			int colIndexOfValues) {

		// LinkedHashMap keeps row order. A repeated key takes the value from its later row but
		// keeps its first position. The header row is included too, so an empty header cell gives
		// the key "".
		Map<String, String> results = new LinkedHashMap<String, String>();

		for (List<Element> row : rows) {

			if ((colIndexOfKeys < row.size()) && (colIndexOfValues < row.size())) {
				Element tdKey = row.get(colIndexOfKeys);
				Element tdValue = row.get(colIndexOfValues);
				if ((tdKey != null) && (tdValue != null))
					results.put(tdKey.innerText().trim(), tdValue.innerText()
							.trim());
			}
		}

		return results;
	}

	/**
	 * Returns a list containing the innerText value of each (non-null) Element
	 * from the specified row.
	 * <p>
	 * Row indexes are zero based. The first row is the one at index zero.
	 * 
	 * <pre>
	 * 
	 * {@code
	 * List<String> list = table.getTextFromRow(2);
	 * 
	 * for (String s : list)
	 *     System.out.println(s);
	 * 
	 * // outputs
	 * // Spiderman
	 * // Good
	 * // Super Agility
	 * }
	 * 
	 * </pre>
	 * 
	 * @param rowIndex
	 *            referring to a valid row index, else an
	 *            ArrayIndexOutOfBoundsException is thrown.
	 * @return a list containing the innerText value of each (non-null) Element
	 *         from the specified row.
	 * @see #getTextFromColumn(int)
	 *
	 */
	public List<String> getTextFromRow(int rowIndex) {

		List<String> results = new ArrayList<String>();

		List<Element> row = rows[rowIndex];

		for (Element td : row) {
			if (td != null)
				results.add(td.innerText().trim());
		}

		return results;
	}

	/**
	 * Returns a list containing the innerText value of each (non-null) Element
	 * from the row specified by a matching regex.
	 * 
	 * @param regex
	 *            regex matched against a single td text value.
	 * @return a list containing the innerText value of each (non-null) Element
	 *         from the row that matches regex.
	 * @throws NotFound
	 *             if regex does not find a match.
	 * @see #getTextFromRow(int)
	 * @see #getTextFromColumn(String)
	 */
	public List<String> getTextFromRow(String regex) throws NotFound {

		Pattern headerPat = Pattern.compile("(?i)" + regex);

		int[] colRow = findCoord(headerPat);

		if (colRow != null) {

			int colIndex = colRow[0];
			int rowIndex = colRow[1];

			List<String> results = new ArrayList<String>();

			List<Element> row = rows[rowIndex];

			for (Element td : row) {
				if (td != null)
					results.add(td.innerText().trim());
			}

			return results;
		}

		throw new NotFound(
				"Table.getTextFromRow; no match found for specified regex; regex: "
						+ regex);
	}


	// Iterates through the tr children of the table element
	@Override
	public Iterator<Element> iterator() {
		// This walks the tr elements again on each call and does not use the rows model, so span
		// copies are not reflected.
		return getElement().getEach("<tr>").iterator();
	}

	static void main(String[] args) throws Exception {
	}
}
