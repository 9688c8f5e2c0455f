// Stand-in for the IM SDK's listener of data the server pushes (outside code of the maker).
package com.tencent.openqq;

public interface IMPushListener {
	void onRecv(byte[] data);

	void onError(IMError errorCode, String errInfo);
}
