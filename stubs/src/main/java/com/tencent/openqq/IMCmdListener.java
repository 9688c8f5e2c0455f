// Stand-in for the IM SDK's listener of a request's reply (outside code of the maker).
package com.tencent.openqq;

public interface IMCmdListener {
	void onSucc(byte[] rsp);

	void onError(IMError errorCode, String errInfo);
}
