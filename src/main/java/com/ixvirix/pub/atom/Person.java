package com.ixvirix.pub.atom;

/**
 * The author of an Atom entry: a name and an email address.
 */
public class Person {

	private String name;
	private String email;

	public Person(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public String getName() {
		return name;
	}
}
