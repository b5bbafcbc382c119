/*
 * Plain holder for a chapter's index and name; only the index has a getter.
 */
package com.galnonia.scarystories.models;

public class Chapter {
	

	public int index;
	public String name;
	
	
	public int getIndex() {
		return index;
	}


}
