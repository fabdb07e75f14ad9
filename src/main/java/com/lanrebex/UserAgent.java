/*
 * Drives a scripted browser session: the public send, visit, sendGET, sendPOST, sendPUT,
 * sendDELETE, sendHEAD and download methods work out a cookie header and, where a realm matches, a
 * basic authorization header for the URL, then hand off to doHttpMethod, doPost, doPostMultipart,
 * doPut or doHead. Those open an HttpURLConnection through openConnection and setRequestHeaders
 * and report the sent and received headers to every HeaderListener. The body then goes to a
 * Handler registered for the exact content type, to a file, or into the one shared Parser, whose
 * DOMBuilder result becomes the Document in doc. After a page is parsed, sendAuthorization and
 * followHttpRedirect may issue a follow-up request that re-enters these methods, and the outer
 * call returns the nested request's Document. The fields headers, response, doc and referer are
 * rewritten by every exchange, and the built-in header listener, registered first in the
 * constructor, is the only code that fills the headers map.
 */
package com.lanrebex;

import com.lanrebex.util.Cache;
import com.lanrebex.util.CacheException;
import com.lanrebex.util.FileSystemCache;
import com.lanrebex.util.Filter;
import com.lanrebex.util.FilterCallback;
import com.lanrebex.util.Handler;
import com.lanrebex.util.HeaderListener;
import com.lanrebex.util.IOUtil;
import com.lanrebex.util.MultiMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A lightweight headless browser: sends HTTP requests, keeps cookies, follows redirects and
 * basic authentication challenges, and parses HTML/XML responses into a {@link Document}.
 */

public class UserAgent{

  // header directions and notification actions for HeaderListener callbacks
  private static final int RECEIVED = 1;
  private static final int SENT = 2;
  /**
   * START and END frame each batch of headers: notifyHeaders sends START before the first header
   * and END after the last, so a listener can reset its buffers on START and print them on END.
   */
  private static final int START = 3;
  private static final int END = 4;

  // request methods as returned by HttpRequest.getMethod()
  private static final short POST = 1;
  /**
   * These must equal the codes HttpRequest.getMethod() returns, because send switches on them
   * directly; sendAuthorization also uses them to choose how a retry is resent.
   */
  private static final short GET = 2;
  private static final short HEAD = 3;
  private static final short DELETE = 4;
  private static final short PUT = 5;
  /**
   * Compared with HttpRequest.getEnctype() in send and with the enctype argument of
   * openConnection; only this value switches a POST to a multipart body with the boundary header,
   * and every other value gets the urlencoded form headers.
   */
  private static final short ENCTYPE_MULTIPART = 10;

  /**
   * Response headers of the latest exchange, keyed by lower-cased name so that lookups such as
   * getFirst("content-type") work whatever case the server used. The built-in listener swaps in a
   * fresh map at the start of every response, so a reference taken earlier keeps showing the
   * earlier response.
   */
  private MultiMap<String,String> headers = new MultiMap<String,String>();
  /**
   * Listeners run in the order they were added; the built-in listener is added first in the
   * constructor, so its map and buffers already hold a header when a user listener sees it. Adding
   * the same listener twice makes it run twice.
   */
  private Vector<HeaderListener> headerListeners;
  /**
   * Keeps the agent's own header state in step with the network: it rebuilds headers and
   * receivedHeaders for each response and sentHeaders for each request, and prints both when
   * settings.showHeaders is on.
   */
  private HeaderListener headerListener = new HeaderListener(){
    public final void headerReceived(String name, String value){
      receivedHeaders.append(name + ": " + value + '\n');
      // Both forms are kept: the text buffer preserves the server's spelling for
      // Document.setHeaderText, while the map under the lower-cased name gives case-free lookups.
      headers.put(name.toLowerCase(), value);
    }
    public final void headerSent(String name, String value){
      sentHeaders.append(name + ": " + value + '\n');
    }
    public final void startOutgoing(String url){
      // A new builder per request keeps the printed block limited to that one request's headers.
      sentHeaders = new StringBuilder();
    }
    public final void endOutgoing(){
      // Printing on END rather than per header keeps one request's headers together in a single
      // block.
      if(settings.showHeaders){
        System.out.println("Request Headers:\n" + sentHeaders.toString());
      }
    }
    public final void startIncoming(){
      // Replacing the map instead of clearing it leaves earlier HttpResponse and Document objects,
      // which were handed the old map, with their own response's headers.
      headers = new MultiMap<String,String>();
      receivedHeaders = new StringBuilder();
    }
    public final void endIncoming(){
      if(settings.showHeaders){
        System.out.println("Response Headers:\n" + receivedHeaders.toString());
      }
    }
  };

  /**
   * This reference holds the most current HttpResponse data on the last network connection.
   */
  public HttpResponse response = null;

  /**
   * The settings for this UserAgent.
   */
  public UserAgentSettings settings = new UserAgentSettings();

  /**
   * The Document populated upon a visit/send command.
   */
  public Document doc = null;

  /**
   * The JNode populated upon an openJSON command.
   */
  public JNode json = null;

  /**
   * The cookies held by this UserAgent.
   */
  public Cookies cookieJar;

  /**
   * Raw text of the latest response's headers, one "name: value" line each; the send methods copy
   * it into each new Document with setHeaderText.
   */
  private StringBuilder receivedHeaders = new StringBuilder();
  private StringBuilder sentHeaders = new StringBuilder();

  private ArrayList<DocumentListener> documentListeners;  

  // Multipart boundary based on the class load time
  private static final String boundary = "===" + System.currentTimeMillis() + "===";
  /**
   * Recognizes a leading URI scheme of at least two characters, a letter followed by letters or
   * hyphens, then a colon, case-insensitively: "HTTPS:" and "mailto:" match, while "/x" does not
   * and "C:\dir" does not because a single letter is too short.
   */
  private static final Pattern absoluteUrlPattern = Pattern.compile("^(?i)([a-z](?:[a-z]|-)+):");
  /**
   * One Parser serves every request and openContent call; each parse overwrites the result held by
   * its DOMBuilder, which the send methods read right after parsing, and getSource returns the
   * text of whichever parse ran last.
   */
  private Parser engine;
  /**
   * Sent as the referer header on the next request whenever it is not null. Page fetches set it to
   * the fetched URL, downloads leave it alone, and openContent sets it to an empty string, which
   * is still sent as an empty header.
   */
  private String referer = null;

  /**
   * Credentials keyed by Realm, which pairs a realm name with a protected directory URL. An entry
   * whose directory is still null waits for a matching 401 challenge; sendAuthorization then
   * records the directory, and from then on getBasicAuthenticationHeader attaches the credentials
   * to every request whose URL starts with it.
   */
  private HashMap<Realm, BasicAuthenticator> basicAuthenticators = null;
  /**
   * Keys are lower-cased full content-type values and are compared with the whole lower-cased
   * response header, parameters included, so a handler for "text/csv" is not used for "text/csv;
   * charset=utf-8".
   */
  private Map<String,Handler> handlers = new HashMap<String,Handler>(1);
  /**
   * A null host means direct connections unless the JVM-wide http.proxyHost or https.proxyHost
   * property is set; openConnection reads proxyPort only when proxyHost is not null.
   */
  private String proxyHost = null;
  private int proxyPort = 0;
  private Cache cache;
  /**
   * Caching needs both a non-null cache and this flag; doHttpMethod reads from the cache only for
   * GET requests without a download file and writes every page it parses into it.
   */
  private boolean cacheEnabled = false;
  /**
   * Reads the server's Date header in the usual HTTP date layout. It uses the default locale for
   * day and month names, and any parse failure makes timeSkew return -1, which lets the response
   * through.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
          "EEE, dd MMM yyyy HH:mm:ss zzz");

  private TrustManager[] trustManagers = {
    new X509TrustManager(){
      public final X509Certificate[] getAcceptedIssuers(){
        return null;
      }

      public final void checkClientTrusted(X509Certificate[] certs, String authType){
      }

      public final void checkServerTrusted(X509Certificate[] certs, String authType){
      }
    }
  };

  private SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
  private HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
  private HostnameVerifier allowAllHostnameVerifier = new HostnameVerifier(){
    public final boolean verify(String hostname, SSLSession session){
      return true;
    }
  };

  /**
   * Creates a UserAgent. Once the expiry date has passed, an expiry notice is printed and
   * the instance is left uninitialized.
   */
  public UserAgent(){
    if(new Date().getTime() > new Date(114, 10, 1).getTime()){
      System.err.println("LANREBEX HAS EXPIRED! [http://lanrebex-api.com]");
      return;
    }
    cookieJar = new Cookies(settings);
    // Starts with the HTML DTD, so markup is parsed by HTML rules; clearDtd removes it for generic
    // XML mode.
    engine = new Parser(new NodeBuilder(new DefaultDtd()));
    referer = null;
    basicAuthenticators = new HashMap<Realm, BasicAuthenticator>();
    documentListeners = new ArrayList<DocumentListener>();
    headerListeners = new Vector<HeaderListener>();
    // Registered before any user listener, so the built-in bookkeeping runs first for every
    // header.
    addHeaderListener(headerListener);
  }

  /**
   * Returns a new UserAgent with this one's proxy, a copy of its settings and cookies and its referer.
   */
  final UserAgent buildClone(boolean deepCopy){
    // The copy receives proxy, settings, cookies and referer only; handlers, basic authenticators,
    // the cache and user header listeners are as a fresh constructor leaves them.
    UserAgent userAgent = new UserAgent();
    userAgent.setProxyHost(getProxyHost());
    userAgent.setProxyPort(getProxyPort());
    userAgent.settings = settings.buildClone();
    // The copied cookie jar is bound to the clone's own settings copy, and deepCopy is passed
    // through to Cookies.buildClone unchanged.
    userAgent.cookieJar = cookieJar.buildClone(userAgent.settings, deepCopy);
    userAgent.referer = referer;
    return userAgent;
  }

  /**
   * Returns the header map of the most recent response whatever the argument; since the map is
   * replaced on every response, a caller holding it sees only the response that was current when
   * it was fetched.
   */
  public MultiMap<String, String> getHeaders(String userAgentId){
    return headers;
  }
  
  /**
   * Returns the DTD used by the parser.
   */
  final Dtd getDTD(){
    return this.engine.getNodeBuilder().getDOMBuilder().getDtd();
  }

  /**
   * Sets a strictness filter to apply to the HTML parser.
   * 
   * @param callback - a FilterCallback instance.
   * 
   * @return this UserAgent
   */
  public UserAgent setFilter(FilterCallback callback){
    engine.getNodeBuilder().getDOMBuilder().setFilter(callback);
    return this;
  }

  /**
   * Removes any current FilterCallback.
   * 
   * @return the FilterCallback instance previously applied to this userAgent.
   */
  public FilterCallback removeFilter(){
    FilterCallback callback = engine.getNodeBuilder().getDOMBuilder().getFilter();
    // A fresh Filter is installed instead of null, so the DOM builder always has a filter to call;
    // the old callback is returned so it can be set again later.
    engine.getNodeBuilder().getDOMBuilder().setFilter(new Filter());
    return callback;
  }

  /**
   * Sets a Cache on this UserAgent.
   * confer: UserAgent#setCacheEnabled()
   */
  public UserAgent setCache(Cache newCache){
    this.cache = newCache;
    return this;
  }

  /**
   * Returns the Cache - may be null.
   */
  public Cache getCache(){
    return cache;
  }

  /**
   * Enables/disables the Cache - if no Cache has been set yet and this method is called with a TRUE argument, a FileSystemCache in UserAgentSettings#outputPath + "/lanrebex_cache" is used.
   * confer: UserAgent#setCache()
   */
  public UserAgent setCacheEnabled(boolean enabled) throws CacheException{
    if(enabled){
      if(cache == null){
        // If the FileSystemCache constructor throws CacheException, the flag below is never set
        // and caching stays off; a cache set earlier through setCache is kept and not replaced.
        cache = new FileSystemCache(new File(settings.outputPath + File.separator + "lanrebex_cache"));
      }
      cacheEnabled = true;
    } else{
      cacheEnabled = false;
    }
    return this;
  }

  /**
   * Returns whether Cache is currently enabled.
   */
  public boolean cachingEnabled(){
    return cacheEnabled;
  }

  private void setDocument(Document document){
    // Every method that yields a page goes through here, so doc is the single place the latest
    // Document is kept; redirects and authentication retries return this field after the nested
    // call has set it.
    doc = document;
    for(int i = 0; i < documentListeners.size(); i++){
      documentListeners.get(i);
    }
  }

  /**
   * If the document body is greater than <code>limit</code> bytes, the read is aborted.
   */
  public UserAgent setMaxContentSize(int limit){
    engine.setMaxBytes(limit);
    return this;
  }

  /**
   * Returns the maximum content size as set by {@link UserAgent#setMaxContentSize(int)}
   */
  public int getMaxContentSize(){
    return engine.getMaxBytes();
  }

  /**
   * Associates an HTTP response content-type with a Handler implementation, such that when an HTTP response with the given content-type is received, the handler will be invoked.
   */
  public UserAgent setHandler(String contentType, Handler handler){
    // The content type is lower-cased on the way in and on lookup, so registration ignores case,
    // but the key must equal the whole header value, parameters included. A second handler for the
    // same type replaces the first.
    handlers.put(contentType.toLowerCase(), handler);
    return this;
  }

  public Handler getHandler(String contentType){
    return handlers.get(contentType.toLowerCase());
  }
  
  /**
   * Sets a proxy host (String) to use for the UserAgent.
   * 
   * @param proxyHost
   * @return 
   */
  public UserAgent setProxyHost(String proxyHost){
    this.proxyHost = proxyHost;
    // Clearing the host also resets the port to -1, so a later setProxyHost with a new host needs
    // a matching setProxyPort.
    if(this.proxyHost == null){
      setProxyPort(-1);
    }
    return this;
  }

  public String getProxyHost(){
    return proxyHost;
  }

  /**
   * Sets the accompanying (integer) proxy port.
   * 
   * @param proxyPort
   * @return 
   */
  public UserAgent setProxyPort(int proxyPort){
    this.proxyPort = proxyPort;
    return this;
  }

  public int getProxyPort(){
    return proxyPort;
  }

  public UserAgent addBasicAuthenticator(String realmName, String username, String password){
    // A null protected URL leaves the authenticator dormant until the first 401 challenge naming
    // this realm, which is when sendAuthorization fills in the directory.
    addBasicAuthenticator(realmName, null, username, password);
    return this;
  }

  public UserAgent addBasicAuthenticator(String realmName, String requestUrl, String username, String password){
    // Lookups in sendAuthorization build a new Realm from the challenge, so they find this entry
    // only through Realm's own equality.
    Realm realmKey = new Realm(realmName, requestUrl);
    basicAuthenticators.put(realmKey, new BasicAuthenticator(username, password, realmKey));
    return this;
  }

  public int removeBasicAuthenticators(String realm){
    // Removal goes through the iterator because removing from the map inside the key loop would
    // make the iteration fail with ConcurrentModificationException. Every entry with that realm
    // name goes, whatever its directory, and the number removed is returned; a null argument
    // matches none.
    Iterator<Realm> i = basicAuthenticators.keySet().iterator();
    int count = 0;
    while(i.hasNext()){
      Realm key = i.next();
      if(key.getName().equals(realm)){
        i.remove();
        count++;
      }
    }
    return count;
  }

  private String getBasicAuthenticationHeader(String requestUrl){
    Iterator<Realm> i = basicAuthenticators.keySet().iterator();
    while(i.hasNext()){
      Realm key = i.next();
      String url = key.getProtectedDirUrl();
      // Authenticators without a directory are skipped here; they act only once sendAuthorization
      // has seen a 401 for their realm.
      if(url == null){
        continue;
      }
      try{
        // A relative directory is resolved against the request URL; if resolution fails, the
        // warning is printed and the unresolved string is compared as it stands.
        url = toAbsoluteUrl(requestUrl, url);
      } catch(Exception e){
        if(settings.showWarnings)
          System.out.println("WARNING UserAgent.getBasicAuthenticationHeader; exception: " + e);
      }
      if(requestUrl.toLowerCase().startsWith(url.toLowerCase())){
        return "Basic " + basicAuthenticators.get(key).toBase64String();
      }
    }
    return null;
  }

  /**
   * Add an HeaderListener to this UserAgent instance. The HeaderListener will be informed each time UserAgent receives or sends a header.
   * @param headerListener
   * @return this UserAgent instance
   */
  public UserAgent addHeaderListener(HeaderListener headerListener){
    headerListeners.add(headerListener);
    return this;
  }

  /**
   * Removes the first occurrence (if any) of the specified element (headerListener) in this UserAgent instance.
   * @param headerListener
   * @return true (this UserAgent instance contained the listener)
   * @see UserAgent#addHeaderListener
   */
  public boolean removeHeaderListener(HeaderListener headerListener){
    return headerListeners.remove(headerListener);
  }

  private void notifyHeader(String name, String value, int headerType){
    Iterator<HeaderListener> i = headerListeners.iterator();
    while(i.hasNext()){
      HeaderListener headerListener = i.next();
      if(headerType == RECEIVED){
        headerListener.headerReceived(name, value);
      } else if(headerType == SENT){
        headerListener.headerSent(name, value);
      } else{
        IOUtil.report("UserAgent.notifyHeaderListeners; unknown header type"
                + ", headerType: " + headerType);
      }
    }
  }

  private void notifyAction(int action, int headerType, String requestUrl){
    Iterator<HeaderListener> i = headerListeners.iterator();
    while(i.hasNext()){
      HeaderListener headerListener = i.next();
      if(action == START){
        if(headerType == RECEIVED){
          headerListener.startIncoming();
        } else if(headerType == SENT){
          headerListener.startOutgoing(requestUrl);
        } else{
          IOUtil.report("UserAgent.notifyHeaderListeners; unknown header type"
                  + ", headerType: " + headerType);
        }
      } else if(action == END){
        if(headerType == RECEIVED){
          headerListener.endIncoming();
        } else if(headerType == SENT){
          headerListener.endOutgoing();
        } else{
          IOUtil.report("UserAgent.notifyHeaderListeners; unknown header type"
                  + ", headerType: " + headerType);
        }
      } else{
        IOUtil.report("UserAgent.notifyHeaderListeners; unknown action"
                + ", action: " + action);
      }
    }
  }

  /**
   * Wraps a batch of headers in START and END notifications, so listeners see one block per
   * request or per response.
   */
  private void notifyHeaders(HttpURLConnection connection, int headerType, String url){
    if(headerType == RECEIVED){
      notifyAction(START, RECEIVED, null);
      // Index 0 of HttpURLConnection's header fields is the status line, whose key is null, so the
      // walk starts at 1 and stops at the first null key.
      for(int i = 1; true; i++){
        String name = connection.getHeaderFieldKey(i);
        if(name == null)
          break;
        notifyHeader(name, connection.getHeaderField(i), headerType);
      }
      notifyAction(END, RECEIVED, null);
    } else if(headerType == SENT){
      notifyAction(START, SENT, url);
      // getRequestProperties only works before the connection is made, which is why every send
      // method reports SENT headers before getOutputStream or getResponseCode. It lists only
      // headers set through setRequestProperty, not ones the JDK adds on its own.
      Map<String, List<String>> requestHeaders = connection.getRequestProperties();
      Iterator<String> i = requestHeaders.keySet().iterator();
      while(i.hasNext()){
        String name = i.next();
        List<String> valuesList = requestHeaders.get(name);
        for(int j = 0; j < valuesList.size(); j++){
          String value = valuesList.get(j);
          notifyHeader(name, value, headerType);
        }
      }
      notifyAction(END, SENT, null);
    } else{
      IOUtil.report("UserAgent.notifyHeaderListeners; unknown headerType"
              + ", headerType: " + headerType);
    }
  }
  
  /**
   * Sets the string to be used for the referer value.
   * To remove referer header, set to null
   * @param referer
   * @return
   */
  public UserAgent setReferer(String referer){
    this.referer = referer;
    return this;
  }

  public String getReferer(){
    return referer;
  }

  /**
   * Same as {@link UserAgent#getReferer()}.
   */
  public String getLocation(){
    return getReferer();
  }

  /**
   * Returns the source code for the most recent Document.
   */
  public String getSource(){
    return engine.getSource();
  }

  static Element parse(String content){
    return parse(content, null, false);
  }

  static Element parse(String content, String location, boolean isXML){
    // XML mode passes a null DTD so no HTML rules apply; this static parse uses its own Parser and
    // leaves the agent's engine, doc and source untouched.
    DefaultDtd dtd = isXML
            ? null
            : new DefaultDtd();
    Parser engine = new Parser(new NodeBuilder(dtd));
    engine.parse(content, null);
    return engine.getDOMBuilder().getRoot();
  }

  /**
   * Read a file from the specified File object and calls {@link com.lanrebex.UserAgent#openContent(String,String)} with it's contents.
   * The page's location is set to null.
   * @param f
   * @throws IOException
   * @return
   * @throws ResponseException 
   */
  public Document open(File f) throws IOException, ResponseException{
    return open(f, null);
  }

  /**
   * Read a file from the specified File object and calls {@link com.lanrebex.UserAgent#openContent(String,String)} with it's contents.
   * @param file
   * @param baseUrl - URL (referer) for relative paths present in file
   * @throws IOException
   * @return
   * @throws ResponseException 
   */
  public Document open(File file, String baseUrl) throws IOException, ResponseException{
    // The file is decoded with settings.charset before parsing, as readFile does.
    String content = readFile(file);
    return openContent(content, baseUrl);
  }

  /**
   * Parses the content (String) into a Document.
   * After this, the UserAgent getDocument() method will return the parsed content.
   * The document's location is set to null.
   * @return the parsed Document.
   * @param content
   * @throws ResponseException
   */
  public Document openContent(String content) throws ResponseException{
    return openContent(content, null);
  }

  /**
   * Parses relaxed JSON text (unquoted names, single quotes) into a tree of JNodes.
   * @return the root object, or null if the text holds none.
   */
  public static JNode parseJSON(String json){
    // The parser reports structure to the ObjectBuilder, which assembles the JNode tree; getRoot
    // returns what the builder collected once parsing ends.
    JsonParser parser = new JsonParser();
    ObjectBuilder builder = new ObjectBuilder();
    parser.setBuilder(builder);
    parser.parse(json);
    return builder.getRoot();
  }

  /**
   * Parses the JSON text into a JNode, which {@link UserAgent#json} then holds.
   * @return the parsed JNode.
   */
  public JNode openJSON(String content){
    json = parseJSON(content);
    if(settings.autoSaveJSON){
      try{
        // The raw JSON text, not the parsed tree, is written to outputPath/autoSaveFileName.json,
        // overwriting it on each call; a write failure is only reported, so json is still set and
        // returned.
        IOUtil.write(new File(settings.outputPath + "/" + settings.autoSaveFileName + ".json"), content);
      } catch(IOException ioe){
        IOUtil.report("UserAgent.openJSON; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(ioe));
      }
    }
    return json;
  }

  // a report of downloaded content items, in the relaxed JSON of the items themselves
  static String buildJsonReport(String reportId, String downloadStartTime, String downloadEndTime, List<String> contentItems){
    // Example: reportId r1, start 10, end 20 and items {a:1} and {b:2} produce { class:report,
    // reportId:"r1", downloadStartTime:10, downloadEndTime:20, contentItems:[ {a:1}, {b:2}] }
    // spread over several lines. Times and items are inserted verbatim, so they must already be
    // valid relaxed JSON values, and reportId is wrapped in quotes without escaping.
    StringBuilder report = new StringBuilder("{ class:report,\n reportId:\"" + reportId + "\",\n downloadStartTime:"
            + downloadStartTime + ",\n downloadEndTime:" + downloadEndTime + ",\n contentItems:[");
    for(int i = 0; i < contentItems.size(); i++){
      // A newline precedes the first item and a comma plus newline precede each later one, so
      // there is never a trailing comma; an empty list yields contentItems:[].
      report.append(i == 0 ? "\n" : ",\n").append(contentItems.get(i));
    }
    return report.append("]\n}").toString();
  }

  /**
   * Removes the DTD from both the node builder and the DOM builder, so later parses follow generic
   * XML structure; no method here sets it back, so the engine stays in this mode even if
   * genericXMLMode is later switched off.
   */
  private UserAgent clearDtd(Dtd dtd){
    engine.getNodeBuilder().getDOMBuilder().setDtd(null);
    engine.getNodeBuilder().setDtd(null);
    return this;
  }

  /**
   * Parses the content (String) into a Document.
   * After this, the UserAgent getDocument() method will return the parsed content.
   * @param content
   * @param location
   * @return the parsed Document.
   * @throws ResponseException
   */
  public Document openContent(String content, String location) throws ResponseException{
    // Nothing went over the network, so response is cleared rather than left describing an earlier
    // request.
    response = null;
    if(settings.genericXMLMode){
      clearDtd(null);
    }
    engine.parse(content, location);
    // An empty referer is still sent as an empty referer header on the next request; only null
    // suppresses it.
    referer = "";
    DOMBuilder result = engine.getDOMBuilder();
    if(result.getRoot().get(0) == null || result.getRoot().get(1) != null){
      // The Document has no location and an empty header map, since the content came from a string
      // or a file.
      setDocument(new Document(this, null, new MultiMap<String,String>(), result.getRoot(), result.getMetaElements(), result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated()));
    } else{
      setDocument(new Document(this, null, new MultiMap<String,String>(), result.getRoot(), result.getMetaElements(), result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated()));
    }
    if(settings.autoRedirect){
      // Meta refreshes count from zero here, so they are bounded by settings.maxRedirects like
      // HTTP redirects.
      doc.followMetaRedirect(0);
    }
    return doc;
  }

  /**
   * Sends a HTTP (GET, POST, PUT, DELETE, HEAD) request to the server.
   * @return null if the method is HEAD, otherwise the resulting Document.
   * @param request an HttpRequest instance.
   * @see HttpRequest
   */
  public Document send(HttpRequest request) throws ResponseException{
    // Each branch computes cookies and authorization for the exact URL it will request, because
    // both depend on the URL's host and path.
    short method = request.getMethod();
    switch(method){
      case POST:
        // Multipart posts carry files as well as fields, so they go to doPostMultipart; every
        // other POST sends its pairs as a single urlencoded body.
        if(request.getEnctype() == ENCTYPE_MULTIPART){
          String location = request.getUrl();
          String cookies = getCookieHeader(location);
          String authorization = getBasicAuthenticationHeader(location);
          return doPostMultipart(proxyHost, proxyPort, location, request.getNameValuePairs(),
                  request.getNameFilePairs(), referer, cookies, authorization,
                  request.getAdditionalHeaders(), 0);
        } else{
          String location = request.getUrl();
          String requestStr = request.getNameValuePairs().toString("=", "&", false, "");
          String cookies = getCookieHeader(location);
          String authorization = getBasicAuthenticationHeader(location);
          return doPost(proxyHost, proxyPort, location, requestStr, referer,
                  cookies, authorization, request.getAdditionalHeaders(), 0);
        }
      case GET:
        // asUrl gives the URL used for GET, PUT, DELETE and HEAD, while POST uses getUrl and sends
        // its pairs in the body.
        String requestUrl = request.asUrl();
        String cookies = getCookieHeader(requestUrl);
        String authorization = getBasicAuthenticationHeader(requestUrl);
        return doHttpMethod(GET, proxyHost, proxyPort, requestUrl, referer, cookies,
                authorization, request.getAdditionalHeaders(), request.getDownloadFile(), true, 0);
      case PUT:
        String content = request.getContent();
        requestUrl = request.asUrl();
        cookies = getCookieHeader(requestUrl);
        authorization = getBasicAuthenticationHeader(requestUrl);
        return doPut(proxyHost, proxyPort, requestUrl, content, referer, cookies, authorization, request
                .getAdditionalHeaders(), 0);
      case DELETE:
        requestUrl = request.asUrl();
        cookies = getCookieHeader(requestUrl);
        authorization = getBasicAuthenticationHeader(requestUrl);
        return doHttpMethod(DELETE, proxyHost, proxyPort, requestUrl, referer,
                cookies, authorization, request.getAdditionalHeaders(), request.getDownloadFile(), true, 0);
      case HEAD:
        requestUrl = request.asUrl();
        cookies = getCookieHeader(requestUrl);
        // HEAD requests carry no authorization header and produce no Document; their HttpResponse
        // is left in the response field.
        doHead(proxyHost, proxyPort, requestUrl, referer, cookies, request.getAdditionalHeaders());
        return null;
      default:
        IOUtil.report("UserAgent.send, invalid method"
                + ", method: " + HttpRequest.methodToString(method));
        return null;
    }
  }

  /**
   * Same as {@link UserAgent#visit(String,int)} but does not pass a redirect count.
   */
  public Document visit(String url) throws ResponseException{
    return visit(url, 0);
  }
  
  /**
   * Establishes an HTTP connection to the specified URL.
   * @param url
   * @param redirectCount the number of previous redirects
   * @return the Document for this URL.
   * @throws ResponseException
   */
  public Document visit(String url, int redirectCount) throws ResponseException{
    String cookies = getCookieHeader(url);
    String authorization = getBasicAuthenticationHeader(url);
    return doHttpMethod(GET, proxyHost, proxyPort, url, referer, cookies,
            authorization, null, null, true, redirectCount);
  }

  /**
   * Send a GET HTTP request to server.
   * @param url
   */
  public Document sendGET(String url) throws ResponseException{
    String cookies = getCookieHeader(url);
    String authorization = getBasicAuthenticationHeader(url);
    return doHttpMethod(GET, proxyHost, proxyPort, url, referer, cookies,
            authorization, null, null, true, 0);
  }

  /**
   * Send a GET HTTP request to server with addition request headers.
   * @param requestUrl
   * @param additionalHeaders
   */
  public Document sendGET(String requestUrl, String... additionalHeaders) throws ResponseException{
    String cookies = getCookieHeader(requestUrl);
    String authorization = getBasicAuthenticationHeader(requestUrl);
    return doHttpMethod(GET, proxyHost, proxyPort, requestUrl, referer, cookies,
            authorization, toHeaderMap(additionalHeaders), null, true, 0);
  }

  /**
   * Serves redirects and authentication retries: it recomputes cookies and authorization for the
   * new URL, so cookies set by the previous response and a directory just recorded by
   * sendAuthorization both take effect, and it passes the redirect count on so the limit check in
   * doHttpMethod still applies.
   */
  private Document getToFile(String requestUrl, File file, int redirects, String... additionalHeaders)
          throws ResponseException{
    String cookies = getCookieHeader(requestUrl);
    String authorization = getBasicAuthenticationHeader(requestUrl);
    return doHttpMethod(GET, proxyHost, proxyPort, requestUrl, referer, cookies,
            authorization, toHeaderMap(null), file, true, redirects);
  }

  private static Map<String, String> toHeaderMap(String[] additionalHeaders){
    Map<String, String> headerMap = new HashMap<String, String>();
    if(additionalHeaders != null){
      for(int i = 0; i < additionalHeaders.length; i++){
        String headerStr = additionalHeaders[i];
        if(headerStr != null){
          // Each entry is split at its first colon only, so "Accept: text/html" becomes key
          // "Accept" with value " text/html", leading space kept, and "X-Time: 10:30" keeps
          // "10:30" in its value. Entries without a colon and null entries are reported and
          // skipped, a repeated name keeps its last value, and a null array gives an empty map.
          String[] keyValuePair = headerStr.split(":", 2);
          if(keyValuePair.length == 2)
            headerMap.put(keyValuePair[0], keyValuePair[1]);
          else
            IOUtil.report("UserAgent.toMap, invalid request header"
                    + ", header: " + headerStr);
        } else
          IOUtil.report("UserAgent.toMap, invalid request header value"
                  + ", header: null");
      }
    }
    return headerMap;
  }

  /**
   * Download a resource from the specified URL to a file.
   * If the specified file already exists, overwrite it.
   * @param requestUrl
   * @param downloadFile
   */
  public void download(String requestUrl, File downloadFile) throws ResponseException{
    String cookies = getCookieHeader(requestUrl);
    String authorization = getBasicAuthenticationHeader(requestUrl);
    // With a download file, doHttpMethod streams the body to disk, even for HTML, skipping the
    // cache and leaving referer and doc unchanged; the response must still declare a content type,
    // or a ResponseException is thrown.
    doHttpMethod(GET, proxyHost, proxyPort, requestUrl, referer, cookies,
            authorization, null, downloadFile, true, 0);
  }

  /**
   * Send a DELETE HTTP request 
   * @param requestUrl
   */
  public Document sendDELETE(String requestUrl) throws ResponseException{
    String cookies = getCookieHeader(requestUrl);
    String authorization = getBasicAuthenticationHeader(requestUrl);
    return doHttpMethod(DELETE, proxyHost, proxyPort, requestUrl, referer, cookies,
            authorization, null, null, true, 0);
  }

  /**
   * Send a DELETE HTTP request with additional request headers.
   * @param requestUrl
   * @param additionalHeaders
   */
  public Document sendDELETE(String requestUrl, String... additionalHeaders) throws ResponseException{
    String cookies = getCookieHeader(requestUrl);
    String authorization = getBasicAuthenticationHeader(requestUrl);
    return doHttpMethod(DELETE, proxyHost, proxyPort, requestUrl, referer, cookies,
            authorization, toHeaderMap(additionalHeaders), null, true, 0);
  }

  // Returns how many ms the server date lies ahead of localTime; 0 if not ahead, -1 if missing or unparseable.
  private static long timeSkew(String serverTime, long localTime){
    if(serverTime != null){
      Date serverDate = null;
      try{
        serverDate = (Date) dateFormat.parse(serverTime);
        Long serverMillis = new Long(serverDate.getTime());
        // Example: serverMillis 5000 with localTime 3000 gives 2000; serverMillis 3000 with
        // localTime 5000 gives 0, so a server clock behind the local one never trips the skew
        // check.
        if(serverMillis <= localTime)
          return 0;
        else
          return serverMillis.longValue() - localTime;
      } catch(ParseException e){
        return -1;
      }
    } else
      return -1;
  }

  /**
   * Runs one GET or DELETE: checks the redirect limit, tries the cache, sends the request, reads
   * status and headers, then routes the body to a handler, a file or the parser. Only the parse
   * and redirect paths fall through past the try block, where referer, authentication retries,
   * redirects, caching and autosave are handled and doc is rebuilt.
   */
  private Document doHttpMethod(short requestMethod, String proxyHost, int proxyPort, String url,
          String referer, String cookies, String authorization, Map<String, String> additionalHeaders,
          File downloadFile, boolean acceptBytes, int redirectCount) throws ResponseException{
    String methodValue = null;
    String requestMethodName = null;
    if(requestMethod == GET){
      methodValue = "GET";
      requestMethodName = "UserAgent.sendGET";
    } else if(requestMethod == DELETE){
      methodValue = "DELETE";
      requestMethodName = "UserAgent.sendDELETE";
    } else
      IOUtil.report("UserAgent.doHttpMethod"
              + ", invalid requestMethod"
              + ", requestMethod:" + HttpRequest.methodToString(requestMethod));
    // genericXMLMode
    if(settings.genericXMLMode)
      clearDtd(null);
    HttpURLConnection httpConnection = null;
    HttpResponse httpResponse = new HttpResponse(url);
    // Checked before any network traffic: with maxRedirects 5, counts 0 to 5 proceed and the sixth
    // redirect, count 6, fails with a locally set 409 status and this message, which ends redirect
    // and meta-refresh loops.
    if(redirectCount > settings.maxRedirects){
      httpResponse.setStatus(409);
      httpResponse.setMessage("Exceeded maximum allowable redirects (" + settings.maxRedirects + ").");
      httpResponse.setCached(false);
      response = httpResponse;
      throw new ResponseException(requestMethodName + "; response error", httpResponse, url);
    }
    try{
      // Only GETs without a download file consult the cache. A hit is parsed through openContent
      // with the URL as location, which also clears response and sets referer to an empty string,
      // so response is reassigned afterwards; no request is sent and cookies are not touched.
      if(cachingEnabled() && methodValue.equals("GET")){
        if(downloadFile == null){
          String cachedResponse = cache.get(url);
          if(cachedResponse != null){
            openContent(cachedResponse, url);
            httpResponse.setCached(true);
            httpResponse.setStatus(200);
            response = httpResponse;
            return doc;
          }
          httpResponse.setCached(false);
        }
      }
      if(settings.showHeaders){
        System.out.println("Requesting (" + methodValue + " request): " + url);
      }
      // The form enctype has no effect on GET or DELETE, and -1 is never sent as a length because
      // openConnection writes content-length only for urlencoded POSTs.
      httpConnection = openConnection(proxyHost, proxyPort, url, methodValue, HttpRequest.ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED, referer,
              cookies, authorization, additionalHeaders, -1);
      // Timeouts are in milliseconds: 20 seconds to connect and 30 seconds between reads; a
      // timeout surfaces as an IOException and becomes a "Connection error".
      httpConnection.setConnectTimeout(20000);
      httpConnection.setReadTimeout(30000);
      // Reported before getResponseCode because request properties can no longer be read once the
      // connection is open.
      notifyHeaders(httpConnection, SENT, url);
      // getResponseCode sends the request and reads the status line and headers; a failure here
      // lands in the IOException catch below.
      int responseStatusCode = httpConnection.getResponseCode();
      httpResponse.setStatus(responseStatusCode);
      httpResponse.setMessage(httpConnection.getResponseMessage());
      // The RECEIVED notification makes the built-in listener build a fresh headers map, so
      // setHeaders must follow it or the response would get the previous exchange's map.
      notifyHeaders(httpConnection, RECEIVED, null);
      httpResponse.setHeaders(headers);
      // timeSkew returns the server's lead in milliseconds, 0 when it is not ahead and -1 when
      // Date is missing or unreadable; 2764800000 is 32 × 86400000, so only a lead above 32 days
      // rejects the response.
      long date = timeSkew(httpResponse.getHeader("date"), new Date().getTime());
      // server date more than 32 days ahead
      if(date > 2764800000L){
        IOUtil.toString(httpConnection.getInputStream());
        response = httpResponse;
        throw new ResponseException(requestMethodName + "; response date cannot be reconciled", httpResponse, url);
      }
      // Cookies are stored before the status check, so an error or 401 response can still set
      // cookies, and an authentication retry then sends them.
      addCookies(url, headers);
      String contentType = headers.getFirst("content-type");
      if(responseStatusCode >= 400){
        // On a 401 that an authenticator answers, the request is resent and the nested call's doc
        // is returned; otherwise the ResponseException carries the status to the caller.
        if(responseStatusCode == 401 && sendAuthorization(headers, url, null, requestMethod, downloadFile, redirectCount))
          return doc;
        response = httpResponse;
        throw new ResponseException(requestMethodName + "; response error", httpResponse, url);
      }
      boolean redirectMode = false;
      // Redirect mode is entered only when the body is absent or plain text and a Location header
      // exists. Example: a 302 with text/html and a Location header parses the HTML body first,
      // yet followHttpRedirect after the try still follows the header.
      if(contentType == null || contentType.startsWith("text/plain")){
        List locationList = headers.get("location");
        if(locationList != null && locationList.size() > 0)
          redirectMode = true;
      }
      // In redirect mode the body is discarded and the parser is not run; followHttpRedirect after
      // the try produces the Document from the target URL.
      if(redirectMode){
        IOUtil.toString(httpConnection.getInputStream());
        response = httpResponse;
      } else if(contentType == null){
        IOUtil.toString(httpConnection.getInputStream());
        response = httpResponse;
        throw new ResponseException(requestMethodName + "; response fails to specify content-type",
                httpResponse, url);
      } else if(handlers.get(contentType.toLowerCase()) != null || downloadFile != null){
        String contentEncoding = headers.getFirst("content-encoding");
        if(contentEncoding == null){
          InputStream inputStream = httpConnection.getInputStream();
          // An unknown settings.charset name makes Charset.forName throw an unchecked exception,
          // which the generic catch turns into a "Connection error".
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(inputStream, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          Handler handler = handlers.get(contentType.toLowerCase());
          // The handler gets both the byte stream and a reader over it; it should read from only
          // one, because the BufferedReader pulls bytes from the same stream ahead of what it
          // returns.
          if(handler != null)
            handler.handle(this, httpResponse, inputStream, inBuffer);
          else if(downloadFile != null)
            saveStream(downloadFile, inputStream);
          inBuffer.close();
          inStream.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("gzip")){
          InputStream inputStream = httpConnection.getInputStream();
          GZIPInputStream gzinput = new GZIPInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          Handler handler = handlers.get(contentType.toLowerCase());
          if(handler != null)
            handler.handle(this, httpResponse, gzinput, inBuffer);
          else if(downloadFile != null)
            saveStream(downloadFile, gzinput);
          inBuffer.close();
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("deflate")){
          InputStream inputStream = httpConnection.getInputStream();
          InflaterInputStream gzinput = new InflaterInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          Handler handler = handlers.get(contentType.toLowerCase());
          if(handler != null)
            handler.handle(this, httpResponse, gzinput, inBuffer);
          else if(downloadFile != null)
            saveStream(downloadFile, gzinput);
          inBuffer.close();
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else{
          IOUtil.toString(httpConnection.getInputStream());
          response = httpResponse;
          throw new ResponseException(requestMethodName + "; response contains unsupported content-encoding ("
                  + contentEncoding + ")", httpResponse, url);
        }
        // Handled and downloaded bodies leave doc as it was, and null tells the caller no Document
        // was built.
        response = httpResponse;
        return null;
      } else if(!isHtmlOrXml(contentType)){
        IOUtil.toString(httpConnection.getInputStream());
        response = httpResponse;
        throw new ResponseException(requestMethodName + "; response is of unsupported content type ("
                + contentType + ")", httpResponse, url);
      } else{
        String contentEncoding = headers.getFirst("content-encoding");
        if(contentEncoding == null){
          InputStream inputStream = httpConnection.getInputStream();
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(inputStream, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          // The parse fills the engine's DOMBuilder, which is read after the try block to build
          // the Document.
          engine.parse(inBuffer, url);
          inStream.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("gzip")){
          InputStream inputStream = httpConnection.getInputStream();
          GZIPInputStream gzinput = new GZIPInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          engine.parse(inBuffer, url);
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("deflate")){
          InputStream inputStream = httpConnection.getInputStream();
          InflaterInputStream gzinput = new InflaterInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          engine.parse(inBuffer, url);
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else{
          IOUtil.toString(httpConnection.getInputStream());
          response = httpResponse;
          throw new ResponseException(requestMethodName + "; response contains unsupported content-encoding ("
                  + contentEncoding + ")", httpResponse, url);
        }
      }
    } catch(NullPointerException npe){
      // reported only; processing goes on
      IOUtil.report(requestMethodName + "; NullPointerException for location "
              + url + "; e:\n" + IOUtil.stackTraceToString(npe));
    } catch(IOException e){
      // The error stream is drained and any failure doing so is ignored, so the original
      // IOException decides the message; getErrorStream may return null when there is no error
      // body.
      if(httpConnection != null){
        InputStream errorStream = httpConnection.getErrorStream();
        try{
          IOUtil.toString(errorStream);
        } catch(Exception e2){
        }
      }
      // response is cleared on connection failures, so callers see null rather than a stale
      // status.
      response = null;
      // A PKIX path-building failure means the server's certificate chain could not be validated,
      // and the message points to the checkSSLCerts setting.
      if(e instanceof SSLHandshakeException && e.toString().toLowerCase().indexOf("pkix path building failed") != -1)
        throw new ResponseException(requestMethodName + "; Connection error"
                + " - invalid SSL certificate (to accept invalid SSL certificates, see UserAgentSettings.checkSSLCerts)", response, url);
      else
        throw new ResponseException(requestMethodName + "; Connection error",
                response, url);
    } catch(ResponseException e){
      // ResponseExceptions raised above, including those from nested redirect or retry calls, pass
      // through unchanged; without this clause the Exception catch below would replace them with a
      // generic "Connection error". The compiler accepts it after the IOException catch only
      // because ResponseException is not an IOException.
      throw e;
    } catch(Exception e){
      if(httpConnection != null){
        InputStream errorStream = httpConnection.getErrorStream();
        try{
          IOUtil.toString(errorStream);
        } catch(Exception e2){
        }
      }
      response = null;
      throw new ResponseException(requestMethodName + "; Connection error",
              response, url);
    }
    // Reached after a parse, after redirect mode, or after a NullPointerException that was only
    // reported; response now describes this exchange.
    response = httpResponse;
    DOMBuilder result = engine.getDOMBuilder();
    // Downloads leave the referer unchanged, so the next page request still names the last page
    // visited.
    if(downloadFile == null)
      this.referer = url;
    // A challenge can also come with a non-error status; if an authenticator answers it, the
    // retried request's doc is returned and this parse is dropped.
    if(sendAuthorization(headers, url, null, requestMethod, downloadFile, redirectCount))
      return doc;
    // A Location header is followed by a GET with redirectCount + 1, whatever the original method,
    // and the target's Document is returned instead of this one.
    if(followHttpRedirect(headers, url, downloadFile, redirectCount))
      return doc;
    if(result.getRoot().get(0) == null || result.getRoot().get(1) != null)
      setDocument(new Document(this, url, headers, result.getRoot(), result.getMetaElements(), result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated()));
    else
      setDocument(new Document(this, url, headers, result.getRoot(), result.getMetaElements(), result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated()));
    // The Document gets the raw header text collected by the built-in listener for this response.
    doc.setHeaderText(receivedHeaders.toString());
    if(cachingEnabled()){
      try{
        // The parsed page's source is stored under the URL, for GET and DELETE alike, and the
        // cache lookup at the top of this method answers later GETs of that URL without a request.
        // A cache failure is reported and the page is still returned.
        cache.put(url, getSource());
      } catch(CacheException e){
        IOUtil.report(requestMethodName + ", CacheException for location "
                + url + "; e:\n" + IOUtil.stackTraceToString(e));
      }
    }
    // Both autosaves write doc.innerHTML() under the same base name, differing only in extension,
    // so each page overwrites the previous page's file; a failure is reported, not thrown.
    if(settings.autoSaveAsHTML){
      String content = doc.innerHTML();
      try{
        IOUtil.write(new File(settings.outputPath + "/" + settings.autoSaveFileName + ".html"), content);
      } catch(IOException ioe){
        IOUtil.report(requestMethodName + "; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(ioe));
      }
    }
    if(settings.autoSaveAsXML){
      String content = doc.innerHTML();
      try{
        IOUtil.write(new File(settings.outputPath + "/" + settings.autoSaveFileName + ".xml"), content);
      } catch(Exception ioe){
        IOUtil.report(requestMethodName + "; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(ioe));
      }
    }
    // The current redirectCount is passed on, so meta refreshes and HTTP redirects share one
    // limit.
    if(settings.autoRedirect){
      doc.followMetaRedirect(redirectCount);
    }
    return doc;
  }

  private static boolean isHtmlOrXml(String contentType){
    // Example: "Application/XHTML+XML; charset=utf-8" lower-cases to "application/xhtml+xml"
    // before the first ";", which ends with "+xml" and is accepted; "text/html;charset=x" starts
    // with "text/html"; "application/json" and "application/xml" pass none of the four tests and
    // are rejected.
    contentType = contentType.toLowerCase();
    String[] splitContentType = contentType.split(";");
    String contentTypePart = splitContentType[0];
    if(contentTypePart.startsWith("text/html") || contentTypePart.startsWith("text/xml")
            || contentTypePart.endsWith("+xml") || contentTypePart.endsWith("+html"))
      return true;
    else
      return false;
  }

  private HttpURLConnection openConnection(String proxyHost, int proxyPort, String url, String method,
          short enctype, String referer, String cookies, String authorization, Map<String, String> additionalHeaders,
          int contentLength) throws MalformedURLException, IOException, ProtocolException{
    URL urlObj = new URL(url);
    String hostHeader = urlObj.getHost();
    int portNr = urlObj.getPort();
    if(portNr != -1){
      hostHeader += ":" + portNr;
    }
    HttpURLConnection httpConnection;
    // JVM-wide proxy properties win: if either is set, the agent's own proxyHost and proxyPort are
    // ignored and the default openConnection uses the system proxy settings.
    if(System.getProperty("https.proxyHost") != null
            || System.getProperty("http.proxyHost") != null){
      httpConnection = (HttpURLConnection) urlObj.openConnection();
    } else{
      if(proxyHost != null){
        httpConnection = (HttpURLConnection) urlObj.openConnection(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxyHost, proxyPort)));
      } else{
        httpConnection = (HttpURLConnection) urlObj.openConnection();
      }
    }
    if(!settings.checkSSLCerts && httpConnection instanceof HttpsURLConnection){
      try{
        HttpsURLConnection httpsConnection = (HttpsURLConnection) httpConnection;
        SSLContext sc
                = SSLContext.getInstance("SSL");
        sc.init(null, trustManagers, new SecureRandom());
        httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
        httpsConnection.setHostnameVerifier(allowAllHostnameVerifier);
      } catch(Exception e){
        if(settings.showWarnings)
          System.out.println("java security exception: " + e);
      }
    }
    // setDoOutput must be on before getOutputStream, or the connection refuses to open an output
    // stream; only POST and PUT write a body.
    if(method.equals("POST") || method.equals("PUT")){
      httpConnection.setDoOutput(true);
    }
    httpConnection.setRequestMethod(method);
    httpConnection.setAllowUserInteraction(false);
    // The JDK does not follow redirects itself, so each Location header reaches
    // followHttpRedirect, where it is counted against maxRedirects and sent with cookies
    // recomputed for the new URL.
    httpConnection.setInstanceFollowRedirects(false);
    if(method.equals("POST")){
      if(enctype == ENCTYPE_MULTIPART){
        // The boundary here matches the one writeFormField and writeFilePart write, because all
        // three use the same static field.
        httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpConnection.setDoInput(true);
        httpConnection.setUseCaches(false);
      } else{
        // content-length comes from the caller's contentLength, which doPost sets to
        // content.length().
        httpConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
        httpConnection.setRequestProperty("content-length", String.valueOf(contentLength));
        httpConnection.setRequestProperty("cache-control", "no-cache");
      }
    } else if(method.equals("PUT")){
    }
    // Custom headers are set last, after the content headers above, so a default or additional
    // header set later under the same name replaces them.
    setRequestHeaders(httpConnection, referer, cookies, authorization, hostHeader, additionalHeaders);
    return httpConnection;
  }

  private void setRequestHeaders(HttpURLConnection httpConnection, String referer, String cookies,
          String authorization, String hostHeader, Map<String, String> additionalHeaders){
    // Setting order decides precedence, as each setRequestProperty replaces an earlier value of
    // the same name: settings.defaultRequestHeaders first, then the per-request headers, then
    // referer, cookie and authorization, which override either map.
    httpConnection.setRequestProperty("host", hostHeader);
    // settings.defaultRequestHeaders
    ArrayList<String> defaultKeyList = new ArrayList<String>(settings.defaultRequestHeaders.keySet());
    for(int i = 0; i < defaultKeyList.size(); i++){
      String key = defaultKeyList.get(i);
      String value = settings.defaultRequestHeaders.get(key);
      httpConnection.setRequestProperty(key, value);
    }
    if(additionalHeaders != null){
      ArrayList<String> keyList = new ArrayList<String>(additionalHeaders.keySet());
      for(int i = 0; i < keyList.size(); i++){
        String key = keyList.get(i);
        String value = additionalHeaders.get(key);
        httpConnection.setRequestProperty(key, value);
      }
    }
    if(referer != null){
      httpConnection.setRequestProperty("referer", referer);
    }
    if(cookies != null){
      httpConnection.setRequestProperty("cookie", cookies);
    }
    if(authorization != null){
      httpConnection.setRequestProperty("authorization", authorization);
    }
  }

  /**
   * Answers a WWW-Authenticate challenge: returns true only after it has resent the request with
   * credentials, in which case doc holds the retry's result; every other outcome returns false and
   * the caller keeps its own response.
   */
  private boolean sendAuthorization(MultiMap<String,String> headers, String requestUrl, String content,
          short method, File downloadFile, int redirectCount) throws ResponseException{
    // Only the first challenge is used; with several, a warning is printed when warnings are on.
    List<String> authenticationHeaders = headers.getIgnoreCase("www-authenticate");
    if(authenticationHeaders.size() > 0){
      if(authenticationHeaders.size() > 1 && settings.showWarnings)
        System.out.println("WARNING UserAgent.sendAuthorization"
                + "; multiple www-authenticate headers"
                + "; requestUrl: " + requestUrl);
      String authenticationHeader = authenticationHeaders.get(0);
      authenticationHeader = authenticationHeader.trim();
      String lower = authenticationHeader.toLowerCase();
      if(lower.startsWith("basic")){
        // Example: for Basic realm="Admin Area", lower is basic realm="admin area", so realmIndex
        // is 6, equalsIndex 11, firstQuoteIndex 12 and lastQuoteIndex 23, and the substring
        // between the quotes is "Admin Area".
        int realmIndex = lower.indexOf("realm", 5);
        int equalsIndex = lower.indexOf("=", realmIndex + 5);
        int firstQuoteIndex = lower.indexOf('"', equalsIndex + 1);
        int lastQuoteIndex = lower.indexOf('"', firstQuoteIndex + 1);
        // All four positions must be found; a challenge such as Basic realm=Admin, without quotes,
        // is treated as malformed.
        if(realmIndex != -1 && equalsIndex != -1 && firstQuoteIndex != -1 && lastQuoteIndex != -1){
          // The realm is cut from the original header rather than the lower-cased copy, so its
          // case is kept for the Realm lookup.
          String realm = authenticationHeader.substring(firstQuoteIndex + 1, lastQuoteIndex);
          BasicAuthenticator authenticator = basicAuthenticators.get(new Realm(realm, requestUrl));
          if(authenticator != null){
            // A recorded directory normally means getBasicAuthenticationHeader already sent these
            // credentials with this request and they were refused, so resending would only repeat
            // the 401; returning false ends the exchange there.
            if(authenticator.getRealm().getProtectedDirUrl() != null){
              if(settings.showWarnings)
                System.out.println("WARNING UserAgent.sendAuthorization"
                        + "; authenticator's realm:\n" + authenticator.getRealm().getProtectedDirUrl()
                        + "\nand requestUrl:\n" + requestUrl
                        + "\nuser not authorized by authenticator, not resending.");
              return false;
            } else{
              try{
                // Recording the directory before resending is what lets
                // getBasicAuthenticationHeader attach the credentials to the retry, since it
                // matches by directory prefix.
                String dir = getDir(requestUrl);
                authenticator.getRealm().setProtectedDirUrl(dir);
              } catch(Exception e){
                if(settings.showWarnings)
                  System.out.println("WARNING UserAgent.sendAuthorization"
                          + "; invalid requestUrl: " + e.toString() + ", proceeding");
              }
              // The retry goes through the public entry points, which recompute cookies and
              // authorization; it sends no additional headers from the first request, and GET
              // keeps the download file and redirect count.
              if(method == GET){
                getToFile(requestUrl, downloadFile, redirectCount, new String[0]);
                return true;
              } else if(method == POST){
                sendPOST(requestUrl, content, new String[0]);
                return true;
              } else if(method == PUT){
                sendPUT(requestUrl, content, new String[0]);
                return true;
              } else if(method == DELETE){
                sendDELETE(requestUrl, new String[0]);
                return true;
              } else{
                if(settings.showWarnings)
                  System.out.println("WARNING UserAgent.sendAuthorization"
                          + "; unknown requestType: " + HttpRequest.methodToString(method));
                return false;
              }
            }
          } else{
            return false;
          }
        } else{
          if(settings.showWarnings){
            System.out.println("WARNING"
                    + " UserAgent.sendAuthorization"
                    + "; malformed www-authenticate (basic) header at " + requestUrl + ":\n"
                    + authenticationHeader);
          }
          return false;
        }
      } else if(authenticationHeader.startsWith("digest")){
        if(settings.showWarnings){
          System.out.println("WARNING"
                  + " UserAgent.sendAuthorization"
                  + "; unsupported www-authenticate (digest) header at " + requestUrl + ":\n"
                  + authenticationHeader);
        }
        return false;
      } else if(authenticationHeader.toUpperCase().startsWith("PASSPORT")){
        if(settings.showWarnings){
          System.out.println("WARNING"
                  + " UserAgent.sendAuthorization"
                  + "; non-negotiable passport www-authentication header at " + requestUrl + ":\n"
                  + authenticationHeader);
        }
        return false;
      }
      else{
        if(settings.showWarnings){
          System.out.println("WARNING"
                  + " UserAgent.sendAuthorization"
                  + "; malformed www-authenticate header at " + requestUrl + ":\n"
                  + authenticationHeader);
        }
        return false;
      }
    }
    // no authentication header
    return false;
  }

  private static String getDir(String urlString) throws Exception{
    URL url;
    try{
      url = new URL(urlString);
    } catch(Exception e){
      throw new
              Exception("UserAgent.getDir"
              + "; " + e.toString()
              + "; urlStr: " + urlString);
    }
    String protocol = url.getProtocol();
    String host = url.getAuthority();
    String path = url.getPath();
    int i = path.lastIndexOf('/');
    if(i != -1){
      path = path.substring(0, i);
      return protocol + "://" + host + path;
    } else{
      return protocol + "://" + host;
    }
  }

  /**
   * Follows only the first Location header, warning when there are several; returns true once the
   * redirected GET has run and set doc.
   */
  private boolean followHttpRedirect(MultiMap<String,String> headers, String requestUrl, File downloadFile,
          int redirectCount) throws ResponseException{

    List<String> redirectionHeaders = headers.getIgnoreCase("location");
    if(redirectionHeaders.size() > 0){
      if(redirectionHeaders.size() > 1 && settings.showWarnings)
        System.out.println("WARNING UserAgent.followHttpRedirect"
                + "; multiple location headers"
                + "; baseUrl: " + requestUrl);
      String redirectionHeader = redirectionHeaders.get(0);
      String newRequestUrl;
      try{
        // A Location that cannot be resolved yields false, and the caller builds its Document from
        // the current response instead.
        newRequestUrl = toAbsoluteUrl(requestUrl, redirectionHeader);
      } catch(Exception e){
        return false;
      }
      // Redirects are always re-requested as GET with redirectCount + 1, so the limit check in
      // doHttpMethod stops loops; the download file is carried along so a redirected download
      // still lands on disk.
      getToFile(newRequestUrl, downloadFile, redirectCount + 1, new String[0]);
      return true;
    }
    // no Location headers found
    return false;
  }

  static String toAbsoluteUrl(String baseUrlStr, String hrefUrl)
          throws Exception{
    Matcher absoluteUrlMatcher = absoluteUrlPattern.matcher(hrefUrl);
    if(absoluteUrlMatcher.find()){
      return hrefUrl;
    }
    // An empty href returns an empty string rather than the base URL.
    if(hrefUrl.equals("")){
      return "";
    }
    return new URL(new URL(baseUrlStr), hrefUrl).toString();
  }

  public Document sendPUT(String url, String content) throws ResponseException{
    String cookies = getCookieHeader(url);
    String authorization = getBasicAuthenticationHeader(url);
    return doPut(proxyHost, proxyPort, url, content, referer, cookies,
            authorization, null, 0);
  }

  public Document sendPUT(String url, String content, String... additionalHeaders) throws ResponseException{
    String cookies = getCookieHeader(url);
    String authorization = getBasicAuthenticationHeader(url);
    return doPut(proxyHost, proxyPort, url, content, referer, cookies,
            authorization, toHeaderMap(additionalHeaders), 0);
  }

  /**
   * Follows doHttpMethod's flow for a PUT with a text body, without the cache, the download option
   * or its own redirect-limit check; cookies are stored only after a successful exchange, and meta
   * refreshes start counting from zero.
   */
  private Document doPut(String proxyHost, int proxyPort, String location, String content, String referer,
          String cookies, String authorization, Map<String, String> additionalHeaders, int redirects) throws ResponseException{
    // genericXMLMode
    if(settings.genericXMLMode)
      clearDtd(null);
    HttpURLConnection connection = null;
    HttpResponse response;
    if(settings.showHeaders)
      System.out.println("Requesting (PUT request): " + location);
    response = new HttpResponse(location);
    response.setCached(false);
    try{
      // openConnection writes content-length only for urlencoded POSTs, so the length passed here
      // does not become a header for PUT.
      connection = openConnection(proxyHost, proxyPort, location, "PUT",
              HttpRequest.ENCTYPE_NA, referer, cookies, authorization, additionalHeaders, content.length());
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(30000);
      notifyHeaders(connection, SENT, location);
      // The body is written only after the SENT headers are reported, since getOutputStream opens
      // the connection; a PrintWriter over the raw stream encodes it in the JVM's default charset,
      // not settings.charset.
      OutputStream outputStream = connection.getOutputStream();
      PrintWriter outWriter = new PrintWriter(outputStream);
      outWriter.print(content);
      outWriter.flush();
      outWriter.close();
      outputStream.close();
      // Closing the stream completes the body; getResponseCode then waits for the server's reply.
      int responseCode = connection.getResponseCode();
      response.setStatus(responseCode);
      response.setMessage(connection.getResponseMessage());
      notifyHeaders(connection, RECEIVED, null);
      response.setHeaders(headers);
      String contentType = headers.getFirst("content-type");
      long date = timeSkew(response.getHeader("date"), new Date().getTime());
      if(date > 2764800000L){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
        throw new ResponseException("UserAgent.sendPut; response date cannot be reconciled", response, location);
      }
      if(responseCode >= 400){
        // A 401 is answered by resending the same content through sendPUT; cookies from the 401
        // response are not stored before that retry.
        if(responseCode == 401 && sendAuthorization(headers, location, content, PUT, null, 0))
          return doc;
        this.response = response;
        throw new ResponseException("UserAgent.sendPUT; response error", response, location);
      }
      boolean redirectMode = false;
      if(contentType == null || contentType.startsWith("text/plain")){
        List locationList = headers.get("location");
        if(locationList != null && locationList.size() > 0)
          redirectMode = true;
      }
      if(redirectMode){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
      } else if(contentType == null){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
        throw new ResponseException("UserAgent.sendPUT"
                + "; response fails to specify content-type",
                response, location);
      } else if(handlers.get(contentType.toLowerCase()) != null){
        Handler handler = handlers.get(contentType.toLowerCase());
        String contentEncoding = headers.getFirst("content-encoding");
        if(contentEncoding == null){
          InputStream inputStream = connection.getInputStream();
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(inputStream, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          handler.handle(this, response, inputStream, inBuffer);
          inBuffer.close();
          inStream.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("gzip")){
          InputStream inputStream = connection.getInputStream();
          GZIPInputStream gzinput = new GZIPInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          handler.handle(this, response, gzinput, inBuffer);
          inBuffer.close();
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("deflate")){
          InputStream inputStream = connection.getInputStream();
          InflaterInputStream gzinput = new InflaterInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          handler.handle(this, response, gzinput, inBuffer);
          inBuffer.close();
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else{
          IOUtil.toString(connection.getInputStream());
          this.response = response;
          throw new ResponseException("UserAgent.sendPUT; response contains unsupported content-encoding ("
                  + contentEncoding + ")", response, location);
        }
        this.response = response;
        return null;
      } else if(!isHtmlOrXml(contentType)){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
        throw new ResponseException("UserAgent.sendPUT"
                + "; response contains unsupported content-type (" + contentType + ")", response, location);
      } else{
        String contentEncoding = headers.getFirst("content-encoding");
        if (contentEncoding == null) {
          InputStream inputStream = connection.getInputStream();
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(inputStream, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          engine.parse(inBuffer, location);
          inStream.close();
          inputStream.close();
        }
        else if (contentEncoding.startsWith("gzip")) {
          InputStream inputStream = connection.getInputStream();
          GZIPInputStream gzinput = new GZIPInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          engine.parse(inBuffer, location);
          inStream.close();
          gzinput.close();
          inputStream.close();
        }
        else if (contentEncoding.startsWith("deflate")){
          InputStream inputStream = connection.getInputStream();
          InflaterInputStream gzinput = new InflaterInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          engine.parse(inBuffer, location);
          inStream.close();
          gzinput.close();
          inputStream.close();
        }
        else{
          IOUtil.toString(connection.getInputStream());
          this.response = response;
          throw new ResponseException("UserAgent.sendPUT"
                  + "; response has unsupported"
                  + " content-encoding(" + contentEncoding + ")", response, location);
        }
      }
    } catch(NullPointerException npe){
      IOUtil.report("UserAgent.sendPUT; NullPointerException for location "
              + location + "; e:\n" + IOUtil.stackTraceToString(npe));
    } catch(IOException e){
      if(connection != null){
         InputStream errorStream = connection.getErrorStream();
         try{
           IOUtil.toString(errorStream);
         } catch(Exception e2){
         }
      }
      this.response = null;
      if(e instanceof SSLHandshakeException && e.toString().toLowerCase().indexOf("pkix path building failed") != -1)
        throw new ResponseException("UserAgent.sendPUT; Connection error"
                + " - invalid SSL certificate (to accept invalid SSL certificates, see UserAgentSettings.checkSSLCerts)", this.response, location);
      else
        throw new ResponseException("UserAgent.sendPUT; Connection error",
                this.response, location);
    } catch(ResponseException e){
      throw e;
    } catch(Exception e){
      if(connection != null){
        try{
          connection.disconnect();
        } catch(Exception e2){
        }
      }
      this.response = null;
      throw new ResponseException("UserAgent.sendPUT; Connection error",
              this.response, location);
    }
    // Cookies are stored only on this path, after the body has been handled, so Set-Cookie headers
    // on error responses are dropped for PUT.
    DOMBuilder result = engine.getDOMBuilder();
    this.referer = location;
    addCookies(location, headers);

    this.response = response;
    if(sendAuthorization(headers, location, content, PUT,
            null, 0))
      return doc;
    // A redirect after a PUT becomes a GET that starts at redirect count 1.
    if(followHttpRedirect(headers, location, null, 0))
      return doc;
    if(result.getRoot().get(0) == null || result.getRoot().get(1) != null)
      setDocument(new Document(this, location, headers, result.getRoot(), result.getMetaElements(), result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated()));
    else
      setDocument(new Document(this, location, headers, result.getRoot(), result.getMetaElements(), result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated()));
    doc.setHeaderText(receivedHeaders.toString());
    if(settings.autoSaveAsHTML){
      String content2 = doc.innerHTML();
      try{
        IOUtil.write(new File(settings.outputPath + "/" + settings.autoSaveFileName + ".html"), content2);
      } catch(IOException e){
        IOUtil.report("UserAgent.sendPUT; IOException when attempting" + " autosave; e: "
                + IOUtil.stackTraceToString(e));
      }
    }
    if(settings.autoSaveAsXML){
      String content2 = doc.innerHTML();
      try{
        IOUtil.write(new File(settings.outputPath + "/" + settings.autoSaveFileName + ".xml"), content2);
      } catch(IOException e){
        IOUtil.report("UserAgent.sendPUT; IOException when attempting" + " autosave; e: "
                + IOUtil.stackTraceToString(e));
      }
    }
    if(settings.autoRedirect){
      doc.followMetaRedirect(0);
    }
    return doc;
  }

  public HttpResponse sendHEAD(String url, String... additionalHeaders) throws ResponseException{
    String cookies = getCookieHeader(url);
    return doHead(proxyHost, proxyPort, url, referer,
            cookies, toHeaderMap(additionalHeaders));
  }

  public HttpResponse sendHEAD(String url) throws ResponseException{
    String cookies = getCookieHeader(url);
    return doHead(proxyHost, proxyPort, url, referer,
            cookies, null);
  }

  /**
   * Sends a HEAD and returns the HttpResponse with status and headers; no body is read, doc and
   * referer stay as they were, and a 401 is not answered.
   */
  private HttpResponse doHead(String proxyHost, int proxyPort,
          String location, String referer, String cookies, Map<String, String> additionalHeaders) throws ResponseException{
    // genericXMLMode
    if(settings.genericXMLMode)
      clearDtd(null);
    HttpURLConnection connection = null;
    HttpResponse response;
    if(settings.showHeaders)
      System.out.println("Requesting (HEAD request): " + location);
    response = new HttpResponse(location);
    response.setCached(false);
    try{
      // No authorization header is sent, even when a basic authenticator covers the URL.
      connection = openConnection(proxyHost, proxyPort, location, "HEAD",
              HttpRequest.ENCTYPE_NA, referer, cookies, null, additionalHeaders, -1);
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(30000);
      notifyHeaders(connection, SENT, location);
      int responseCode = connection.getResponseCode();
      response.setStatus(responseCode);
      response.setMessage(connection.getResponseMessage());
      notifyHeaders(connection, RECEIVED, null);
      response.setHeaders(headers);
      long date = timeSkew(response.getHeader("date"), new Date().getTime());
      if(date > 2764800000L){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
        throw new ResponseException("UserAgent.sendHEAD; response date cannot be reconciled", response, location);
      }
      if(responseCode >= 400){
        this.response = response;
        throw new ResponseException("UserAgent.sendHEAD; response error", response, location);
      }
    } catch(MalformedURLException e){
      if(settings.showWarnings)
        System.out.println("UserAgent.sendHEAD; malformed url,"
                + " url: " + location);
      this.response = null;
      throw new ResponseException("UserAgent.sendHEAD; malformed url", this.response, location);
    } catch(IOException e){
      if(connection != null){
        InputStream errorStream = connection.getErrorStream();
        try{
          IOUtil.toString(errorStream);
        } catch(Exception e2){
        }
      }
      this.response = null;
      throw new ResponseException("UserAgent.sendHEAD; Connection error",
              this.response, location);
    } catch(ResponseException e){
      throw e;
    } catch(Exception e){
      if(connection != null){
        try{
          connection.disconnect();
        } catch(Exception e2){
        }
      }
      this.response = null;
      throw new ResponseException("UserAgent.sendHEAD; Connection error",
              this.response, location);
    }
    // Cookies are kept only from responses below 400.
    addCookies(location, headers);

    this.response = response;
    return response;
  }

  /**
   * Each Set-Cookie value becomes a Cookie built with the request URL as its host argument and is
   * added to the jar; a value that fails to parse is warned about and skipped, so the rest are
   * still stored.
   */
  private void addCookies(String host, MultiMap<String,String> headers){
    List<String> newCookies = headers.getIgnoreCase("Set-Cookie");
    for(int i = 0; i < newCookies.size(); i++){
      String value = newCookies.get(i);
      Cookie newCookie;
      try{
        newCookie = new Cookie(host, value);
        cookieJar.addCookie(newCookie);
      } catch(Exception e){
        if(settings.showWarnings)
          System.out.println("WARNING addCookies"
                  + "; Exception creating cookie"
                  + "; e:\n" + IOUtil.stackTraceToString(e));
      }
    }
  }

  /**
   * Builds the cookie header from every unexpired cookie whose domain and path fit the URL, joined
   * by "; "; an unparsable URL gives null.
   */
  private String getCookieHeader(String url){
    StringBuffer cookieHeader = new StringBuffer();
    boolean first = true;
    List<Cookie> cookies = cookieJar.getCookies();
    URL urlObj;
    try{
      urlObj = new URL(url);
    } catch(MalformedURLException e){
      return null;
    }
    for(int i = 0; i < cookies.size(); i++){
      Cookie curCookie = cookies.get(i);
      String cookieDomain = curCookie.getDomain();
      String host = urlObj.getHost();
      String domain = cookieDomain.toLowerCase();
      host = host.toLowerCase();
      boolean rightDomain = host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain);
      if(rightDomain){
        String cookiePath = curCookie.getPath();
        String path = urlObj.getPath();
        path = path.toLowerCase();
        if(path.equals(""))
          path = "/";
        // Path matching is a case-insensitive prefix test, so cookie path /shop matches /shop/cart
        // and /SHOP/cart.
        boolean correctPath = path.startsWith(cookiePath.toLowerCase());
        if(correctPath){
          if(!curCookie.isExpired()){
            if(!first)
              cookieHeader.append("; ");
            else
              first = false;
            cookieHeader.append(curCookie.getNameValuePair());
          }
        }
      }
    }
    // No matching cookie yields null, so setRequestHeaders sets no cookie header at all.
    if(cookieHeader.toString().equals(""))
      return null;
    return cookieHeader.toString();
  }

  /**
   * Saves the cookies to outputPath/cookies.obj.
   */
  public void close() throws IOException{
    // Cookies persist to outputPath/cookies.obj in whatever form Cookies.saveCookies writes.
    cookieJar.saveCookies(new File(settings.outputPath + "/cookies.obj"));
  }

  public Document sendPOST(String requestUrl, String content) throws ResponseException{
    // A null body is sent as an empty one, with content-length 0.
    if(content == null)
      content = "";
    String cookies = getCookieHeader(requestUrl);
    String authorization = getBasicAuthenticationHeader(requestUrl);
    return doPost(proxyHost, proxyPort, requestUrl, content, referer,
            cookies, authorization, null, 0);
  }

  public Document sendPOST(String requestUrl, String content, String... additionalHeaders) throws ResponseException{
    if(content == null)
      content = "";
    String cookies = getCookieHeader(requestUrl);
    String authorization = getBasicAuthenticationHeader(requestUrl);
    return doPost(proxyHost, proxyPort, requestUrl, content, referer,
            cookies, authorization, toHeaderMap(additionalHeaders), 0);
  }

  /**
   * Follows the same flow as doPut for a urlencoded POST, with a redirect-limit check at the start
   * that rejects counts above settings.maxRedirects with a locally set 409.
   */
  private Document doPost(String proxyHost, int proxyPort, String url, String content, String referer,
          String cookies, String authorization, Map<String, String> additionalHeaders, int redirects) throws ResponseException{
    // genericXMLMode
    if(settings.genericXMLMode)
      clearDtd(null);
    HttpURLConnection connection = null;
    HttpResponse response;
    if(settings.showHeaders)
      System.out.println("Requesting (POST request): " + url);
    response = new HttpResponse(url + " [posting " + content + "]");
    response.setCached(false);
    if(redirects > settings.maxRedirects){
      response.setStatus(409);
      response.setMessage("Exceeded maximum allowable redirects (" + settings.maxRedirects + ").");
      this.response = response;
      throw new ResponseException("UserAgent.sendPOST; response error", response, url
              + " [posting " + content + "]");
    }
    try{
      connection = openConnection(proxyHost, proxyPort, url, "POST",
              HttpRequest.ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED, referer, cookies, authorization, additionalHeaders, content.length());
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(30000);
      notifyHeaders(connection, SENT, url);
      OutputStream outputStream = connection.getOutputStream();
      PrintWriter outWriter = new PrintWriter(outputStream);
      outWriter.print(content);
      outWriter.flush();
      outWriter.close();
      outputStream.close();
      int responseCode = connection.getResponseCode();
      response.setStatus(responseCode);
      response.setMessage(connection.getResponseMessage());

      notifyHeaders(connection, RECEIVED, null);
      response.setHeaders(headers);

      long date = timeSkew(response.getHeader("date"), new Date().getTime());
      if(date > 2764800000L){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
        throw new ResponseException("UserAgent.sendPOST; response date cannot be reconciled", response, url);
      }

      String contentType = headers.getFirst("content-type");
      if(responseCode >= 400){
        // The 401 retry resends the same body through sendPOST.
        if(responseCode == 401 && sendAuthorization(headers, url, content, POST, null, 0))
          return doc;
        this.response = response;
        throw new ResponseException("UserAgent.sendPOST; response error", response, url
                + " [posting " + content + "]");
      }
      boolean redirectMode = false;
      if(contentType == null || contentType.startsWith("text/plain")){
        List locationList = headers.get("location");
        if(locationList != null && locationList.size() > 0)
          redirectMode = true;
      }
      if(redirectMode){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
      } else if(contentType == null){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
        throw new ResponseException("UserAgent.sendPOST"
                + "; response fails to specify content-type",
                response, url);
      } else if(handlers.get(contentType.toLowerCase()) != null){
        Handler handler = handlers.get(contentType.toLowerCase());
        String contentEncoding = headers.getFirst("content-encoding");
        if(contentEncoding == null){
          InputStream inputStream = connection.getInputStream();
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(inputStream, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          handler.handle(this, response, inputStream, inBuffer);
          inBuffer.close();
          inStream.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("gzip")){
          InputStream inputStream = connection.getInputStream();
          GZIPInputStream gzinput = new GZIPInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          handler.handle(this, response, gzinput, inBuffer);
          inBuffer.close();
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("deflate")){
          InputStream inputStream = connection.getInputStream();
          InflaterInputStream gzinput = new InflaterInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          handler.handle(this, response, gzinput, inBuffer);
          inBuffer.close();
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else{
          IOUtil.toString(connection.getInputStream());
          this.response = response;
          throw new ResponseException("UserAgent.sendPOST; response contains unsupported content-encoding ("
                  + contentEncoding + ")", response, url);
        }
        this.response = response;
        return null;
      } else if(!isHtmlOrXml(contentType)){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
        throw new ResponseException("UserAgent.sendPOST; response contains unsupported content-type (" + contentType + ")", response, url
                + " [posting " + content + "]");
      } else{
        String contentEncoding = headers.getFirst("content-encoding");
        if(contentEncoding == null){
          InputStream inputStream = connection.getInputStream();
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(inputStream, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          engine.parse(inBuffer, url);
          inStream.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("gzip")){
          InputStream inputStream = connection.getInputStream();
          GZIPInputStream gzinput = new GZIPInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          engine.parse(inBuffer, url);
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("deflate")){
          InputStream inputStream = connection.getInputStream();
          InflaterInputStream gzinput = new InflaterInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          engine.parse(inBuffer, url);
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else{
          IOUtil.toString(connection.getInputStream());
          this.response = response;
          throw new ResponseException("UserAgent.sendPOST; response has unsupported content-encoding("
                  + contentEncoding + ")", response, url
                  + " [posting " + content + "]");
        }
      }
    } catch(NullPointerException npe){
      IOUtil.report("UserAgent.sendPOST; NullPointerException for location "
              + url + "; e:\n" + IOUtil.stackTraceToString(npe));
    } catch(IOException e){
      InputStream errorStream;
      if(connection != null && (errorStream = connection.getErrorStream()) != null){
        try{
          IOUtil.toString(errorStream);
        } catch(Exception e2){
        }
      }
      this.response = null;
      if(e instanceof SSLHandshakeException && e.toString().toLowerCase().indexOf("pkix path building failed") != -1)
        throw new ResponseException("UserAgent.sendPOST; Connection error"
                + " - invalid SSL certificate (to accept invalid SSL certificates, see UserAgentSettings.checkSSLCerts)", this.response, url);
      else
        throw new ResponseException("UserAgent.sendPOST; Connection error", this.response, url
                + " [posting " + content + "]");
    } catch(ResponseException e){
      throw e;
    } catch(Exception e2){
      try{
        connection.disconnect();
      } catch(Exception e) {
      }
      this.response = null;
      throw new ResponseException("UserAgent.sendPOST; Connection error", this.response, url
              + " [posting " + content + "]");
    }
    DOMBuilder result = engine.getDOMBuilder();
    // As in doPut, referer and cookies are updated only after a successful exchange.
    this.referer = url;
    addCookies(url, headers);

    this.response = response;
    if(sendAuthorization(headers, url, content, POST, null, 0))
      return doc;
    if(followHttpRedirect(headers, url, null, 0))
      return doc;
    if(result.getRoot().get(0) == null || result.getRoot().get(1) != null)
      setDocument(new Document(this, url, headers, result.getRoot(), result.getMetaElements(), result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated()));
    else
      setDocument(new Document(this, url, headers, result.getRoot(), result.getMetaElements(), result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated()));
    doc.setHeaderText(receivedHeaders.toString());
    if(settings.autoSaveAsHTML){
      String content2 = doc.innerHTML();
      try{
        IOUtil.write(new File(settings.outputPath + "/" + settings.autoSaveFileName + ".html"), content2);
      } catch(IOException e){
        IOUtil.report("UserAgent.sendPOST; IOException when attempting"
                + " autosave; e: "
                + IOUtil.stackTraceToString(e));
      }
    }
    if(settings.autoSaveAsXML){
      String content2 = doc.innerHTML();
      try{
        IOUtil.write(new File(settings.outputPath + "/" + settings.autoSaveFileName + ".xml"), content2);
      } catch(IOException e){
        IOUtil.report("UserAgent.sendPOST; IOException when attempting" + " autosave; e: "
                + IOUtil.stackTraceToString(e));
      }
    }
    if(settings.autoRedirect){
      doc.followMetaRedirect(0);
    }
    return doc;
  }

  /**
   * Follows doPost's flow, but writes a multipart/form-data body part by part from the field and
   * file maps instead of a single string.
   */
  private Document doPostMultipart(String proxyHost, int proxyPort, String location,
          MultiMap<String,String> parameters, MultiMap<String,File> files, String referer, String cookies,
          String authorization, Map<String, String> additionalHeaders, int redirects)
          throws ResponseException{
    // genericXMLMode
    if(settings.genericXMLMode)
      clearDtd(null);
    // These flattened strings only label the HttpResponse and error messages and serve as the body
    // of a 401 retry; the multipart body itself is built part by part below.
    String stringContent = parameters.toString("=", "&", false, "");
    String fileContent = files.toString("=", "&", false, "");
    HttpURLConnection connection = null;
    HttpResponse response;
    if(settings.showHeaders)
      System.out.println("Requesting (POST request): " + location);
    response = new HttpResponse(location + " [posting " + stringContent
            + " " + fileContent + "]");
    response.setCached(false);
    if(redirects > settings.maxRedirects){
      response.setStatus(409);
      response.setMessage("Exceeded maximum allowable redirects (" + settings.maxRedirects + ").");
      this.response = response;
      throw new ResponseException("UserAgent.doPostMultipart; response error",
              response, location
              + " [posting " + stringContent
              + " " + fileContent + "]");
    }
    try{
      // No content length is given; openConnection sets the multipart content type with the shared
      // boundary and turns off caching for this connection.
      connection = openConnection(proxyHost, proxyPort, location, "POST", ENCTYPE_MULTIPART, referer, cookies,
              authorization, additionalHeaders, -1);
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(30000);
      notifyHeaders(connection, SENT, location);
      OutputStream outputStream = connection.getOutputStream();
      // Text goes through the writer in settings.charset, while file bytes go straight to the raw
      // stream; writeFilePart flushes the writer before each raw write so the two land in order.
      PrintWriter outWriter = new PrintWriter(new OutputStreamWriter(outputStream, settings.charset), true);
      ArrayList<String> parameterNames = new ArrayList<String>(parameters.keySet());
      // All plain fields are written before any file part, and each value of a repeated name
      // becomes its own part.
      for(String name : parameterNames){
        List<String> values = parameters.get(name);
        for(String value : values) {
          writeFormField(outWriter, name, value);
        }
      }
      ArrayList<String> fileNames = new ArrayList<String>(files.keySet());
      for(String name : fileNames){
        List<File> fileList = files.get(name);
        for(File file : fileList) {
          writeFilePart(outputStream, outWriter, name, file);
        }
      }
      outWriter.flush();
      // The closing delimiter is the boundary with two trailing hyphens; without it the server
      // cannot tell that the last part has ended.
      outWriter.append("--" + boundary + "--").append("\r\n");
      outWriter.close();
      outputStream.close();
      // End post
      int responseCode = connection.getResponseCode();
      response.setStatus(responseCode);
      response.setMessage(connection.getResponseMessage());

      notifyHeaders(connection, RECEIVED, null);
      response.setHeaders(headers);
      String contentType = headers.getFirst("content-type");
      
      long date = timeSkew(response.getHeader("date"), new Date().getTime());
      if(date > 2764800000L){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
        throw new ResponseException("UserAgent.doPostMultipart; response date cannot be reconciled",
                response, location);
      }

      if(responseCode >= 400){
        if(responseCode == 401 && sendAuthorization(headers, location, stringContent, POST, null, 0))
          return doc;
        this.response = response;
        throw new ResponseException("UserAgent.doPostMultipart; response error",
                response, location
                + " [posting " + stringContent
                + " " + fileContent + "]");
      }
      boolean redirectMode = false;
      if(contentType == null || contentType.startsWith("text/plain")){
        List locationList = headers.get("location");
        if(locationList != null && locationList.size() > 0)
          redirectMode = true;
      }
      if(redirectMode){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
      } else if(contentType == null){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
        throw new ResponseException("UserAgent.doPostMultipart"
                + "; response fails to specify content-type",
                response, location);
      } else if(handlers.get(contentType.toLowerCase()) != null){
        Handler handler = handlers.get(contentType.toLowerCase());
        String contentEncoding = headers.getFirst("content-encoding");
        if(contentEncoding == null){
          InputStream inputStream = connection.getInputStream();
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(inputStream, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          handler.handle(this, response, inputStream, inBuffer);
          inBuffer.close();
          inStream.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("gzip")){
          InputStream inputStream = connection.getInputStream();
          GZIPInputStream gzinput = new GZIPInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          handler.handle(this, response, gzinput, inBuffer);
          inBuffer.close();
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("deflate")){
          InputStream inputStream = connection.getInputStream();
          InflaterInputStream gzinput = new InflaterInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          handler.handle(this, response, gzinput, inBuffer);
          inBuffer.close();
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else{
          IOUtil.toString(connection.getInputStream());
          this.response = response;
          throw new ResponseException("UserAgent.doPostMultipart"
                  + "; response contains unsupported content-encoding ("
                  + contentEncoding + ")", response, location);
        }
        this.response = response;
        return null;
      } else if(!isHtmlOrXml(contentType)){
        IOUtil.toString(connection.getInputStream());
        this.response = response;
        throw new ResponseException("UserAgent.doPostMultipart"
                + "; response contains unsupported content-type ("
                + contentType + ")", response, location
                + " [posting " + stringContent
                + " " + fileContent + "]");
      } else{
        String contentEncoding = headers.getFirst("content-encoding");
        if(contentEncoding == null){
          InputStream inputStream = connection.getInputStream();
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(inputStream, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          engine.parse(inBuffer, location);
          inStream.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("gzip")){
          InputStream inputStream = connection.getInputStream();
          GZIPInputStream gzinput = new GZIPInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          engine.parse(inBuffer, location);
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else if(contentEncoding.startsWith("deflate")){
          InputStream inputStream = connection.getInputStream();
          InflaterInputStream gzinput = new InflaterInputStream(inputStream);
          Charset characterSet = Charset.forName(settings.charset);
          InputStreamReader inStream = new InputStreamReader(gzinput, characterSet);
          BufferedReader inBuffer = new BufferedReader(inStream);
          engine.parse(inBuffer, location);
          inStream.close();
          gzinput.close();
          inputStream.close();
        } else{
          IOUtil.toString(connection.getInputStream());
          this.response = response;
          throw new ResponseException("UserAgent.doPostMultipart"
                  + "; response has unsupported content-encoding("
                  + contentEncoding + ")", response, location
                  + " [posting " + stringContent
                  + " " + fileContent + "]");
        }
      }
    } catch(NullPointerException npe){
      IOUtil.report("UserAgent.doPostMultipart; NullPointerException for location "
              + location + "; e:\n" + IOUtil.stackTraceToString(npe));
    } catch(IOException e){
      InputStream errorStream;
      if(connection != null && (errorStream = connection.getErrorStream()) != null){
        try{
          IOUtil.toString(errorStream);
        } catch(Exception e2){
        }
      }
      this.response = null;
      if(e instanceof SSLHandshakeException && e.toString().toLowerCase().indexOf("pkix path building failed") != -1)
        throw new ResponseException("UserAgent.doPostMultipart; Connection error"
                + " - invalid SSL certificate (to accept invalid SSL certificates, see UserAgentSettings.checkSSLCerts)", this.response, location);
      else
        throw new ResponseException("UserAgent.doPostMultipart; Connection error",
              this.response, location
              + " [posting " + stringContent
              + " " + fileContent + "]");
    } catch(ResponseException e){
      throw e;
    } catch(Exception e2){
      try{
        connection.disconnect();
      } catch(Exception e) {
      }
      this.response = null;
      throw new ResponseException("UserAgent.doPostMultipart; Connection error",
              this.response, location
              + " [posting " + stringContent
              + " " + fileContent + "]");
    }
    DOMBuilder result = engine.getDOMBuilder();
    this.referer = location;
    addCookies(location, headers);

    this.response = response;
    if(sendAuthorization(headers, location, stringContent, POST, null, 0))
      return doc;
    if(followHttpRedirect(headers, location, null, 0))
      return doc;
    if(result.getRoot().get(0) == null || result.getRoot().get(1) != null)
      setDocument(new Document(this, location, headers, result.getRoot(), result.getMetaElements(), result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated()));
    else
      setDocument(new Document(this, location, headers, result.getRoot(), result.getMetaElements(), result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated()));
    doc.setHeaderText(receivedHeaders.toString());
    if(settings.autoSaveAsHTML){
      String content = doc.innerHTML();
      try{
        IOUtil.write(new File(settings.outputPath + "/" + settings.autoSaveFileName + ".html"), content);
      } catch(IOException e){
        IOUtil.report("UserAgent.doPostMultipart; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(e));
      }
    }
    if(settings.autoSaveAsXML){
      String content = doc.innerHTML();
      try{
        IOUtil.write(new File(settings.outputPath + "/" + settings.autoSaveFileName + ".xml"), content);
      } catch(IOException e){
        IOUtil.report("UserAgent.doPostMultipart IOException when attempting autosave; e: " + IOUtil.stackTraceToString(e));
      }
    }
    if(settings.autoRedirect){
     doc.followMetaRedirect(0);
    }

    return doc;
  }

  /**
   * Writes one text part: boundary, Content-Disposition with the field name, content type, blank
   * line and value, each ended by CRLF as multipart requires. The name is placed inside the quotes
   * as given.
   */
  private void writeFormField(PrintWriter writer, String name, String value){
    writer.append("--" + boundary).append("\r\n");
    writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
    // Each field is labelled text/plain in settings.charset, the same charset the writer uses to
    // encode it.
    writer.append("Content-Type: text/plain; charset=" + settings.charset).append("\r\n");
    writer.append("\r\n");
    writer.append(value).append("\r\n");
    // Flushing puts the whole part into the stream before any later raw file bytes are written.
    writer.flush();
  }

  /**
   * Writes one file part: headers through the writer, then the file's bytes copied straight to the
   * raw stream in 4096-byte chunks, then a CRLF. The file is closed in the finally block even when
   * copying fails.
   */
  private static void writeFilePart(OutputStream postOutputStream, PrintWriter writer, String name,
          File file) throws IOException{
    String fileName = file.getName();
    writer.append("--" + boundary).append("\r\n");
    writer.append("Content-Disposition: form-data; name=\""
            + name + "\"; filename=\"" + fileName + "\"").append("\r\n");
    writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
    writer.append("Content-Transfer-Encoding: binary").append("\r\n");
    writer.append("\r\n");
    // This flush pushes the part headers into the stream before the file's raw bytes follow below.
    writer.flush();
    FileInputStream fileInputStream = new FileInputStream(file);
    try{
      byte[] buffer = new byte[4096];
      int bytesRead = -1;
      while((bytesRead = fileInputStream.read(buffer)) != -1){
        postOutputStream.write(buffer, 0, bytesRead);
      }
      postOutputStream.flush();
    } finally{
      fileInputStream.close();
    }
    // The CRLF after the data ends the part; the next boundary or the closing delimiter comes
    // right after it.
    writer.append("\r\n");
    writer.flush();
  }

  /**
   * Returns the current Document.
   */
  public Document getDocument(){
    return doc;
  }

  /**
   * Decodes the whole file with settings.charset; an unknown charset name throws before the file
   * is opened.
   */
  private String readFile(File file) throws IOException{
    Charset characterEncoding = Charset.forName(settings.charset);
    FileInputStream fileInputStream = new FileInputStream(file);
    try{
      Reader r
              = new BufferedReader(new InputStreamReader(fileInputStream,
              characterEncoding));
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[8192];
      // Reading stops when read returns -1 at end of input; chunks of up to 8192 characters are
      // appended in order.
      for(int n; (n = r.read(buf, 0, buf.length)) > 0;){
        sb.append(buf, 0, n);
      }
      return sb.toString();
    } finally{
      // Closing the FileInputStream releases the file that the reader wraps, whether reading
      // succeeded or threw.
      fileInputStream.close();
    }
  }

  /**
   * Copies in 1024-byte chunks until end of stream; FileOutputStream truncates an existing file,
   * so a download overwrites it, and the output is closed in the finally block even if copying
   * fails.
   */
  private static void saveStream(File file, InputStream in) throws IOException{
    OutputStream os = new FileOutputStream(file);
    try{
      byte[] buf = new byte[1024];
      int n;
      while((n = in.read(buf)) != -1){
        os.write(buf, 0, n);
      }
      // The input is closed here once copying ends, and the caller in doHttpMethod closes it again
      // afterwards.
      in.close();
      os.flush();
    } finally{
      os.close();
    }
  }
}
