/*
 * Immutable node of the organization tree. Every field is final and set once by the constructor,
 * and parentId refers to another node's id.
 */
package com.welvavex.supervisor.employee.common;

/**
 * One organization node of the client's hierarchy.
 */
public class OrgHierarchyResult {

	private final String name;
	private final long id;
	private final long parentId;
	/**
	 * Kept as the single string passed in; nothing here splits or checks it.
	 */
	private final String nodeIds;
	private final boolean isLeaf;
	/**
	 * Stored as given; not derived from parentId here.
	 */
	private final int level;
	private final long deviceGroupId;

	public OrgHierarchyResult(String name, long id, long parentId, String nodeIds,
			boolean isLeaf, int level, long deviceGroupId) {
		this.name = name;
		this.id = id;
		this.parentId = parentId;
		this.nodeIds = nodeIds;
		this.isLeaf = isLeaf;
		this.level = level;
		this.deviceGroupId = deviceGroupId;
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}

	public long getParentId() {
		return parentId;
	}

	public String getNodeIds() {
		return nodeIds;
	}

	public boolean isLeaf() {
		return isLeaf;
	}

	public int getLevel() {
		return level;
	}

	public long getDeviceGroupId() {
		return deviceGroupId;
	}
}
