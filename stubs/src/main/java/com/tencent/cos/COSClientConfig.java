// Stand-in for the COS SDK's client settings (outside code of the maker).
package com.tencent.cos;

import com.tencent.cos.common.COSEndPoint;

public class COSClientConfig {
	COSEndPoint endPoint = COSEndPoint.COS_GZ;
	int connectionTimeout;
	int socketTimeout;
	int maxConnectionsCount = 1;
	int maxRetryCount;

	public void setEndPoint(COSEndPoint endPoint) {
		this.endPoint = endPoint;
	}

	public void setConnectionTimeout(int millis) {
		this.connectionTimeout = millis;
	}

	public void setSocketTimeout(int millis) {
		this.socketTimeout = millis;
	}

	public void setMaxConnectionsCount(int count) {
		this.maxConnectionsCount = count;
	}

	public void setMaxRetryCount(int count) {
		this.maxRetryCount = count;
	}
}
