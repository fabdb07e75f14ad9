/*
 * Pairs a realm name with a protected-directory url that can be changed later; equality and hash
 * use the name alone.
 */
package com.lanrebex;

/** A realm of BASIC authentication; realms are equal when their names are.
 */
class Realm {
	private String name;
	private String protectedDirUrl;

	Realm(String name, String protectedDirUrl) {
		this.name = name;
		this.protectedDirUrl = protectedDirUrl;
	}
	String getName() {
		return this.name;
	}
	String getProtectedDirUrl() {
		return this.protectedDirUrl;
	}
	void setProtectedDirUrl(String protectedDirUrl) {
		this.protectedDirUrl = protectedDirUrl;
	}
	public boolean equals(Object o) {
		// String.valueOf lets a null name compare and hash without failing; leaving
		// protectedDirUrl out keeps the hash fixed when setProtectedDirUrl changes it while the
		// realm is a map key.
		return o instanceof Realm && String.valueOf(name).equals(String.valueOf(((Realm) o).name));
	}
	public int hashCode() {
		return String.valueOf(name).hashCode();
	}
	public String toString() {
		return "name: " + this.name + ", protectedDirUrl: " + this.protectedDirUrl;
	}
}
