// Stand-in for the IM SDK's client (outside code of the maker) and the servers behind it. It is
// signed in as an account of its own. Its account registry gives each new user id the next tiny id
// and maps tiny ids back. The pair-room server relays: a request is pushed to the peer as a server
// request (with one client here, the peer is this client), and the peer's response reaches the
// requester's response listener. The multi-room App and Info servers echo each request as its
// reply. Replies come at once, on the caller's thread.
package com.tencent.openqq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMSdkInt {

	private static final IMSdkInt sInstance = new IMSdkInt();

	private final Map<String, IMUserId> mUsersByKey = new HashMap<String, IMUserId>();
	private final Map<Long, IMUserId> mUsersByTinyId = new HashMap<Long, IMUserId>();
	private final long mSelfTinyId;
	private IMPushListener mSharpSvrPushListener;
	private IMPushListener mSharpSvrRspListener;

	private IMSdkInt() {
		IMUserId self = new IMUserId();
		self.setUidType("0");
		self.setUserId("self");
		mSelfTinyId = register(self).getTinyId();
	}

	public static IMSdkInt get() {
		return sInstance;
	}

	public long getTinyId() {
		return mSelfTinyId;
	}

	/** Server-initiated pair-room requests reach this listener. */
	public void setSharpSvrPushListener(IMPushListener listener) {
		mSharpSvrPushListener = listener;
	}

	/** Responses to this client's pair-room requests reach this listener. */
	public void setSharpSvrRspListener(IMPushListener listener) {
		mSharpSvrRspListener = listener;
	}

	public void requestSharpSvr(long relationId, byte[] req, IMReqListener listener) {
		if (isEmpty(req)) {
			listener.onError(IMError.REFUSED, "empty pair request");
			return;
		}
		listener.onSucc();
		if (mSharpSvrPushListener != null) {
			mSharpSvrPushListener.onRecv(req.clone());
		}
	}

	public void responseSharpSvr(long relationId, byte[] rsp, IMReqListener listener) {
		if (isEmpty(rsp) || mSharpSvrRspListener == null) {
			listener.onError(IMError.REFUSED, "empty pair response, or no request waits for one");
			return;
		}
		listener.onSucc();
		mSharpSvrRspListener.onRecv(rsp.clone());
	}

	public void requestMultiVideoApp(byte[] req, IMCmdListener listener) {
		echo(req, "App server", listener);
	}

	public void requestMultiVideoInfo(byte[] req, IMCmdListener listener) {
		echo(req, "Info server", listener);
	}

	public void userIdToTinyId(List<IMUserId> userIds, IMUserIdListener listener) {
		List<IMUserId> result = new ArrayList<IMUserId>();
		for (IMUserId userId : userIds) {
			result.add(register(userId));
		}
		listener.onSucc(result);
	}

	/** Unknown tiny ids are left out of the reply. */
	public void tinyIdToUserId(List<Long> tinyIds, IMUserIdListener listener) {
		List<IMUserId> result = new ArrayList<IMUserId>();
		for (Long tinyId : tinyIds) {
			IMUserId userId = mUsersByTinyId.get(tinyId);
			if (userId != null) {
				result.add(userId);
			}
		}
		listener.onSucc(result);
	}

	private IMUserId register(IMUserId userId) {
		String key = userId.uidType + "/" + userId.userAppId + "/" + userId.getOpenId();
		IMUserId known = mUsersByKey.get(key);
		if (known == null) {
			known = userId;
			known.setTinyId(mUsersByKey.size() + 1);
			mUsersByKey.put(key, known);
			mUsersByTinyId.put(known.getTinyId(), known);
		}
		userId.setTinyId(known.getTinyId());
		return known;
	}

	private void echo(byte[] req, String server, IMCmdListener listener) {
		if (isEmpty(req)) {
			listener.onError(IMError.REFUSED, server + " got an empty request");
		} else {
			listener.onSucc(req.clone());
		}
	}

	private static boolean isEmpty(byte[] data) {
		return data == null || data.length == 0;
	}
}
