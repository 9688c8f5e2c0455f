// Stand-in for the IM SDK's user id (outside code of the maker): an identifier of an account
// type and app, with the tiny id the server gave it.
package com.tencent.openqq;

public class IMUserId {
	String uidType;
	int userAppId;
	private String userId;
	private long tinyId;

	public void setUidType(String uidType) {
		this.uidType = uidType;
	}

	public void setUserAppId(int userAppId) {
		this.userAppId = userAppId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOpenId() {
		return userId;
	}

	public long getTinyId() {
		return tinyId;
	}

	void setTinyId(long tinyId) {
		this.tinyId = tinyId;
	}
}
