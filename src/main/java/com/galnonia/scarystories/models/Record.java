package com.galnonia.scarystories.models;

/**
 * Holds a label with its count. Both fields are public and have no setters.
 */
public class Record {

	public int count;
	public String label;


	public int getCount() {
		return count;
	}

	public String getLabel() {
		return label;
	}



}
