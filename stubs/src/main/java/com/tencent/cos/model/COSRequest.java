// Stand-in for the COS SDK's request base (outside code of the maker): where an object goes, and
// the sign that allows it.
package com.tencent.cos.model;

public class COSRequest {
	private String bucket;
	private String cosPath;
	private String sign;

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getCosPath() {
		return cosPath;
	}

	public void setCosPath(String cosPath) {
		this.cosPath = cosPath;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}
