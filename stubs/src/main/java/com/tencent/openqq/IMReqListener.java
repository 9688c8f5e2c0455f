// Stand-in for the IM SDK's listener of a sent request (outside code of the maker).
package com.tencent.openqq;

public interface IMReqListener {
	void onSucc();

	void onError(IMError errorCode, String errInfo);
}
