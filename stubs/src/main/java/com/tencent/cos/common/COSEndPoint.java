// Stand-in for the COS SDK's storage regions (outside code of the maker). Each region's address is
// a setting: the system property cos.endpoint.<name>, such as cos.endpoint.COS_GZ.
package com.tencent.cos.common;

public enum COSEndPoint {
	COS_GZ;

	public String getAddress() {
		return System.getProperty("cos.endpoint." + name());
	}
}
