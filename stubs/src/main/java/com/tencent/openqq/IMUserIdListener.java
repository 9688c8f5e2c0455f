// Stand-in for the IM SDK's listener of a user id lookup (outside code of the maker).
package com.tencent.openqq;

import java.util.List;

public interface IMUserIdListener {
	/** userIdList holds IMUserId entries. */
	void onSucc(List userIdList);

	void onError(IMError errorCode, String errInfo);
}
