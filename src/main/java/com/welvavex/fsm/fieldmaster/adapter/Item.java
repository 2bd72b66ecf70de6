package com.welvavex.fsm.fieldmaster.adapter;

import android.graphics.Bitmap;

/**
 * One cell of the task options grid: an icon and its title.
 */
public class Item {

	private Bitmap image;
	private String title;

	public Item(Bitmap image, String title) {
		this.image = image;
		this.title = title;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}
}
