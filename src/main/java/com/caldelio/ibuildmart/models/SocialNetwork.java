/*
 * A serializable pair of a social network's id and name, both public and set by the constructor.
 */
package com.caldelio.ibuildmart.models;

import java.io.Serializable;

public class SocialNetwork implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String id; 

	public String name;
	
	public SocialNetwork(String id, String name) {
		this.id = id; 
		this.name = name;
	}

}
