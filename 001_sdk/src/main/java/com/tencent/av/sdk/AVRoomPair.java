package com.tencent.av.sdk;

import android.util.Log;

/**
 * 双人视频房间类。提供了设置网络类型和获取对端信息的接口。
 */
public class AVRoomPair extends AVRoom {
	/**
	 * Same tag as AVRoomMulti, so their logs interleave under one filter.
	 */
	static final String TAG = "SdkJni";
	
	public AVRoomPair(){
		nativeObj = 0;
	}

	/**
	 * 音视频房间回调类
	 */
	public static class Delegate extends AVRoom.Delegate {

		static final String TAG = "SdkJni";

		/**
		 * 进入房间完成回调
		 * 
		 * @param result 结果
		 * 
		 */
		@Override
		protected void onEnterRoomComplete(int result) {
			// The default hooks in this Delegate only log. Override them to react to pair-room
			// events.
			Log.d(TAG, "onEnterRoomComplete. result = " + result);
		}

		/**
		 * 退出房间完成回调
		 * 
		 * @param result 结果
		 * 
		 */
		@Override
		protected void onExitRoomComplete(int result) {
			Log.d(TAG, "onExitRoomComplete. result = " + result);
		}

		/**
		 * 成员变化相关事件回调
		 * 
		 * @param eventid 变化事件ID
		 * 
		 */
		@Override
		protected void onEndpointsUpdateInfo(int eventid, String[] endpointList) {
			// endpointList is not logged, only the event id.
			Log.d(TAG, "onEndpointsUpdateInfo. eventid = " + eventid);
		}

		/**
		 * 权限通知
		 * 
		 * <p>此回调在权限通知时发生
		 * 
		 */
		@Override
		protected void OnPrivilegeDiffNotify(int notifyMask) {
			Log.d(TAG, "OnPrivilegeDiffNotify. privilege = " + notifyMask);
		}
	}

	/**
	 * 进入双人房间的参数类
	 */
	public static class EnterRoomParam extends AVRoom.EnterRoomParam {
		
		/** 房间模式 **/
		public int mode;
		/** 房间号 **/
		public long room_id;
		/** 对方帐号 **/
		public String peer_identifier;

		/**
		 * 房间模式选项
		 * @param roomId 房间号
		 * @param modeTmp 房间模式
		 * @param peerId 对方帐号
		 */
		public EnterRoomParam(long roomId, int modeTmp, String peerId) {
			// Values are stored unchecked; as far as this class goes, peerId may be null.
			room_id = roomId;
			mode = modeTmp;
			peer_identifier = peerId;
		}
	}

	/**
	 * 设置网络类型
	 * <p>
	 * 通话过程中如果监听到手机的网络发生变化，应调此接口更新设置。
	 * </p>
	 * 
	 * @param type
	 *            网络类型
	 */
	public native void setNetType(int type);

	/**
	 * 根据成员ID获取对应成员对象
	 * 
	 * <p>通过指定成员ID，获取对应成员对象
	 * 
	 * @identifier 成员ID
	 * 
	 * @return 对应成员对象
	 * 
	 */
	public native AVEndpoint getEndpointById(String identifier);
}
