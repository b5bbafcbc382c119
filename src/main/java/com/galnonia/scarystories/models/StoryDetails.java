/*
 * Mutable holder for one story's metadata, filled through setters or directly through the public
 * fields. coverImage, subtitle and summary have no getters, so readers use the fields. storyId and
 * pageCount default to 0 until set.
 */
package com.galnonia.scarystories.models;

public class StoryDetails {
	
	public int storyId, pageCount;
	public String title, description, category, author, coverImage, subtitle, summary;
	/** The row background that the quote list picks (0: the row's own). */
	public int backgroundId;


	public int getPageCount() {
		return pageCount;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getStoryId() {
		return storyId;
	}

	public String getCategory() {
		return category;
	}

	public String getAuthor() {
		return author;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStoryId(int storyId) {
		this.storyId = storyId;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setReserved(String s) {
	}

	public void setBackgroundId(int backgroundId) {
		this.backgroundId = backgroundId;
	}
}
