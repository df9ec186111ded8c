/*
 * Callback for per-classId success or failure, plus member list JSON.
 */
package com.misanix.family.connector;

public interface GroupMember
{
	public void onSuccess(String classId, int ignore);

	public void onFailed(String classId, int ignore);
	
	
	public void onMemberList(String json);
}
