package com.telrerex.tree;

/**
 * 组织架构树的节点：部门或用户
 */
public class TreeElement {

	private String id; // 部门ID或用户ID
	private String displayName; // 显示名称
	private String branchID; // 父节点ID：部门为上级部门ID，用户为所属部门ID
	private String loginName; // 登录名(用户)
	private String avatar; // 头像(用户)
	/**
	 * Top level is 1; the value is stored as given and is not derived from branchID.
	 */
	private int level; // 层级，第一层为1
	/**
	 * True marks a department and false a user; whether the node has a parent is the separate
	 * hasParent field.
	 */
	private boolean parent; // true:部门 false:用户
	private boolean hasParent; // 是否有父节点
	private boolean friend; // 是否好友
	/**
	 * hasChild and fold are public and also have accessors, so callers may change them either way.
	 */
	public boolean hasChild; // 是否有子节点
	public boolean fold; // 是否已展开

	public TreeElement() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getBranchID() {
		return branchID;
	}

	public void setBranchID(String branchID) {
		this.branchID = branchID;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isParent() {
		return parent;
	}

	public void setParent(boolean parent) {
		this.parent = parent;
	}

	public void setHasParent(boolean hasParent) {
		this.hasParent = hasParent;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public boolean isFold() {
		return fold;
	}

	public void setFold(boolean fold) {
		this.fold = fold;
	}
}
