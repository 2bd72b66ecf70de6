package com.welvavex.supervisor.employee;

import java.util.ArrayList;

/**
 * One page of employees: the details of the page and the server's "moreRows" count.
 */
public class ResourceIdentities {

	private int moreRows;
	private ArrayList<GsonEmployee> resourceList;

	public int getMoreRows() {
		return moreRows;
	}

	public void setMoreRows(int moreRows) {
		this.moreRows = moreRows;
	}

	public ArrayList<GsonEmployee> getResourceList() {
		return resourceList;
	}

	public void setResourceList(ArrayList<GsonEmployee> resourceList) {
		this.resourceList = resourceList;
	}
}
