/*
 * Holds the text parts of a story (body, introduction, footer, subtitle and note) as public
 * fields, each paired with a plain getter and setter. Nothing here converts or checks the text.
 */
package com.galnonia.scarystories.models;

public class StoryText {
		
	
	public String body, introduction, footer, subtitle,note;


	public String getBody() {
		return body;
	}

	public String getFooter() {
		return footer;
	}

	public String getIntroduction() {
		return introduction;
	}

	public String getNote() {
		return note;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	



}
