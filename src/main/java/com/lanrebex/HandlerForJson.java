/*
 * Parses JSON text from a reader, file or string into a JNode tree built by an ObjectBuilder
 * attached to the parser. The file and string overloads funnel into the four-argument handle,
 * which creates the parser on first use, reuses it afterwards, and closes the reader even when
 * parsing throws. getContent reads the builder's root, so it needs a prior handle call.
 */
package com.lanrebex;

import com.lanrebex.util.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringReader;

public class HandlerForJson implements Handler<JNode>{
	
	private HttpResponse response;
	private JsonParser parser = null;
	
	
	public HandlerForJson() {
		
	}
	
	private void initParser() {
		parser = new JsonParser();
		parser.setBuilder(new ObjectBuilder());
	}
	
	public void handle(File file) throws Exception {
		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);
		handle(null, null, null, br);
		fr.close();
		
	}
	
	public void handle(String json) throws Exception{
		StringReader sr = new StringReader(json);
		BufferedReader br = new BufferedReader(sr);
		handle(null, null, null, br);
		sr.close();
	}
	
	@Override
	public void handle(UserAgent ua, HttpResponse response, InputStream is, BufferedReader br)
			throws Exception {
		// The file and string overloads pass null here, which clears any earlier response.
		this.response = response;
		try {
			if (parser == null) {
				initParser();
			}
			
			parser.parse(br);
			
			
		} catch(Exception e) {
			
			throw e;
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}
	
	public String getSource() {
		if (parser != null) {
			return parser.getSource();
		}
		return "";
	}
	
	public HttpResponse getResponse() {
		return response;
	}

	@Override
	public JNode getContent() {
		return parser.getObjectBuilder().getRoot();
	}
}
