package com.lanrebex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <b>A UserAgent with its public headers simulates a web browser.</b>
 * <p>
 * <i>This internal class details settings for a UserAgent.</i>
 * 
 */




public class UserAgentSettings {
	

	
	/**
	 * Sent as the user-agent value among the default request headers.
	 */
	private final static String USER_AGENT_STRING = "Lanrebex/1.5";

	
	public String charset = "UTF-8";						//Default 
	public boolean autoRedirect = true;						//Default 
		
	boolean showCookieActivity = false;						//Default
	boolean showAuthenticationActivity = false;				//Default
	public boolean  showWarnings = false;					//Default
	public boolean showHeaders = false;						//Default
	public boolean showTravel= false;						//Default
	public boolean genericXMLMode= false;					//Default
	boolean autoFixForms = true;							//Default
	public boolean checkSSLCerts = true;					//Default
	public boolean autoSaveAsHTML = false;					//Default
	public boolean autoSaveAsXML = false;					//Default
	public boolean autoSaveJSON = false;
	public String outputPath = System.getProperty("user.dir");		//Default
	String autoSaveFileName = "LAST_VISITED";				//Default
	
	public int maxRedirects = 5;							//Default
	public int maxBytes = -1;								//Default; -1 is unlimited
	public Map<String, String> defaultRequestHeaders;		//New map
	
	int maxCookieDomains = 100;
	int maxCookiesPerDomain = 50;
	
	int connectTimeout = 20000;								//Default = 20 seconds
	int readTimeout = 30000;								//Default = 30 seconds
	public long responseTimeout = 0;						//Default = None
		
	
	/**
	 * A LinkedHashMap keeps insertion order, so headers iterate and print in the order put below.
	 */
	UserAgentSettings(){
		defaultRequestHeaders = new LinkedHashMap<String, String>();
		defaultRequestHeaders.put("accept", "*/*");
		defaultRequestHeaders.put("accept-language", "en-us");
		defaultRequestHeaders.put("accept-encoding", "gzip");
		defaultRequestHeaders.put("connection", "Keep-Alive");
		// Keys are lower case and the map is case sensitive, so a put with other casing adds a
		// second entry instead of replacing.
		defaultRequestHeaders.put("user-agent", USER_AGENT_STRING);
		
	}
	 

	
	/**
	 * Information about <b>Settings</b> object as a String. <br>
	 * <p>
	 *
	 * @return the java.lang.String
	 */
	
	public String toString(){
		
		// Only some fields are listed; timeouts, cookie limits, autoFixForms and autoSaveFileName
		// are left out.
		return
			new StringBuilder
			("showWarnings: " +showWarnings + "\n")
			.append("showHeaders: " +showHeaders + "\n")
			.append("showTravel: " +showTravel + "\n")
			.append("genericXMLMode: " +genericXMLMode + "\n")
			.append("charset: " +charset + "\n")
			.append("outputPath: " +outputPath + "\n")
			.append("autoRedirect: " +autoRedirect + "\n")
			.append("maxRedirects: " +maxRedirects + "\n")
			.append("maxBytes: " +maxBytes + "\n")
			.append("responseTimout: " +responseTimeout + "\n")
			.append("checkSSLCerts: " +checkSSLCerts + "\n")
			.append("autoSaveAsHTML: " +autoSaveAsHTML + "\n")
			.append("autoSaveAsXML: " +autoSaveAsXML + "\n")
			.append("autoSaveJSON: " +autoSaveJSON + "\n")
			.append("defaultRequestHeaders:\n")
			.append(mapToString(defaultRequestHeaders)).toString();
		
	}
	
	
	/**
	 * Creates a copy of the Settings object WITHOUT COPYING some settings;
	 * these are always false in the copy:
	 * <ul>
	 * <li>showWarnings</li>
	 * <li>showHeaders</li>
	 * <li>showCookieActivity</li>
	 * <li>showAuthenticationActivity</li>
	 * <li>autoSaveJSON</li>
	 * <li>autoSaveAsHTML</li>
	 * <li>autoSaveAsXML</li>
	 * </ul>
	 *
	 * @return the copied settings
	 */
		
	UserAgentSettings buildClone(){
		// The copy starts from defaults, so fields not set below, such as connectTimeout,
		// readTimeout and the cookie limits, keep default values rather than this object's.
		UserAgentSettings settingsClone = new UserAgentSettings(); 
		settingsClone.showWarnings= false;
		settingsClone.showHeaders= false;
		settingsClone.showTravel= showTravel;
		settingsClone.charset= charset;
		settingsClone.autoRedirect= autoRedirect;
		settingsClone.showCookieActivity= false;
		settingsClone.showAuthenticationActivity= false;
		settingsClone.responseTimeout= responseTimeout;
		settingsClone.genericXMLMode = genericXMLMode;
		settingsClone.autoFixForms = autoFixForms;
		settingsClone.checkSSLCerts= checkSSLCerts;
		settingsClone.autoSaveJSON= false;
		settingsClone.autoSaveAsHTML= false;
		settingsClone.autoSaveAsXML= false;
		settingsClone.outputPath= outputPath;
		settingsClone.autoSaveFileName= autoSaveFileName;
		settingsClone.maxRedirects= maxRedirects;
		settingsClone.maxBytes= maxBytes;
		// Shared, not copied: header changes through either object show in both.
		settingsClone.defaultRequestHeaders= defaultRequestHeaders; //alias
		return settingsClone;
	}
	
	
	static String mapToString(Map<String, String> map){
		StringBuilder sb = new StringBuilder();
		for (String key : map.keySet()){
			sb.append("  "  + key + ": "  + map.get(key) + "\n");
		}
		return sb.toString();
	}
	
}
