/*
 * Holds the user's id, first name, last name and e-mail as passed to the constructor; there are no
 * setters, so the fields never change afterwards.
 */
package com.melvivik.android.etext.model;

/** The signed-in user, as the session knows it. */
public class User {
	private int id;
	private String firstName;
	private String lastName;
	private String email;

	public User(int id, String firstName, String lastName, String email) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	public int getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}
}
