package com.misanix.family.connector;

/**
 * Callbacks for member operations on a class id, plus a list delivered as a String.
 */
public interface GroupMember
{
	public void onSuccess(String classId, int type);

	public void onFailed(String classId, int type);
	
	
	public void onMemberList(String BeanList);
}
