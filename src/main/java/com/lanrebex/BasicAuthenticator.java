package com.lanrebex;

/** Stores the username/password and realm info for BASIC authentication schemes.
 * 
 */
class BasicAuthenticator {
	private String username;
	private String password;
	private Realm realm;
	/** Construct Authenticator with given params.
	 * 
	 * @param username
	 * @param password
	 * @param realmName
	 * @param protectedDirURL
	 */
	BasicAuthenticator(String username, String password, String realmName, String protectedDirURL) {
		this.username = username;
		this.password = password;
		// A new Realm is built from the realm name and the protected directory URL.
		this.realm = new Realm(realmName,protectedDirURL);
	}
	 
	/** Construct Authenticator with given params. 
	 * 
	 * @param username
	 * @param password
	 * @param realm
	 */
	BasicAuthenticator(String username, String password, Realm realm) {
		this.username = username;
		this.password = password;
		this.realm = realm;
	}
	 
	/**Get the Realm for this Authenticator.
	 * 
	 * @return
	 */
	Realm getRealm() {
		return this.realm;
	}
	/** converts the attributes in the class into suitable format to print.
	 * 
	 */
	public String toString() {
		// The password is printed unencoded, and realm must be non-null here.
		return "username: " + this.username + "\n" +
		"password: " + this.password + "\n" +
		"realm: " + this.realm.toString();
	}
	/** Returns the credentials as username:password, unencoded.
	 * @return
	 */
	public String toUnencodedString() {
		return this.username + ":" + this.password;
	}
	/** Returns the credentials as username:password, Base64 encoded.
	 * 
	 * @return
	 */
	public String toBase64String() {
		// The two fields are joined with a colon before encoding, so user a with password b
		// encodes the text a:b.
		return Base64Encoder.encodeString(this.username + ":" + this.password);
	}
	static void main(String args[]) {
	}
}
