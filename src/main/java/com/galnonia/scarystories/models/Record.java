/*
 * Holds one category row's count, id, label and name; getId returns categoryId.
 */
package com.galnonia.scarystories.models;

public class Record {

	public int count, categoryId;
	public String label, name;


	public int getCount() {
		return count;
	}

	public String getLabel() {
		return label;
	}

	public int getId() {
		return categoryId;
	}

	public String getName() {
		return name;
	}



}
