package com.welvavex.fsm.fieldmaster.common;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Handles the list tags that Html.fromHtml leaves out: each list item goes on its own line with a
 * bullet (unordered list) or its number (ordered list).
 */
public class TextViewHtmlTagHandler implements Html.TagHandler {

	private boolean ordered = false;
	private int itemNumber = 0;

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if ("ul".equalsIgnoreCase(tag)) {
			ordered = false;
		} else if ("ol".equalsIgnoreCase(tag)) {
			ordered = true;
			itemNumber = 0;
		} else if ("li".equalsIgnoreCase(tag)) {
			if (opening) {
				if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
					output.append("\n");
				}
				if (ordered) {
					itemNumber++;
					output.append(String.valueOf(itemNumber)).append(". ");
				} else {
					output.append("\u2022 ");
				}
			} else {
				output.append("\n");
			}
		}
	}
}
