/*
 * Declares the native interface of a multi-person room: setNetType plus endpoint lookups by count,
 * index or identifier. Delegate overrides each AVRoom callback only to log it under tag "SdkJni",
 * and EnterRoomParam stores its five constructor arguments in public fields.
 */
package com.tencent.av.sdk;

import android.util.Log;

/**
 * 多人音视频房间类。提供了设置网络类型和获取对端信息的接口。
 */
public class AVRoomMulti extends AVRoom {

	static final String TAG = "SdkJni";

	public native void setNetType(int type);

	/* 获取对端数量 */
	public native int getEndpointCount();

	/* 根据索引值获得对端 */
	public native AVEndpoint getEndpointByIndex(int idx);

	/* 根据成员ID获得对端 */
	public native AVEndpoint getEndpointById(String identifier);
	
	/**
	 * 音视频房间回调类
	 */
	public static class Delegate extends AVRoom.Delegate {

		static final String TAG = "SdkJni";

		/**
		 * Each override only writes a debug log, so a subclass must override these to react to
		 * room events.
		 */
		@Override
		protected void onEnterRoomComplete(int result) {
			Log.d(TAG, "onEnterRoomComplete. result = " + result);
		}

		@Override
		protected void onExitRoomComplete(int result) {
			Log.d(TAG, "onExitRoomComplete. result = " + result);
		}

		/**
		 * Logs only eventid; the identifiers array is not read.
		 */
		@Override
		protected void onEndpointsUpdateInfo(int eventid, String[] identifiers) {
			Log.d(TAG, "onEndpointsUpdateInfo. eventid = " + eventid);
		}

		@Override
		protected void OnPrivilegeDiffNotify(int notifyMask) {
			Log.d(TAG,
					"OnPrivilegeDiffNotify. privilege = "
							+ notifyMask);
		}
	}

	/**
	 * 进入多人房间的参数类
	 */
	public static class EnterRoomParam extends AVRoom.EnterRoomParam {
		
		/** 业务房间号，用于标示音视频通话房间 **/
		public int app_room_id;
		/** 权限位 **/
		public long auth_bits;
		/** 权限缓冲区 **/
		public byte[] auth_buffer;
		/** 用户角色设置 **/
		public String av_control_role;
		/** 音频场景类别 **/
		public int audio_category;

		/**
		 * 房间模式选项
		 * @param app_room_id 业务房间号，用于标示音视频通话房间
		 * @param auth_bits 权限位
		 * @param auth_buffer 权限缓冲区
		 * @param av_control_role 用户角色
		 * @param audio_category 音频场景类别
		 */
		public EnterRoomParam(int app_room_id, long auth_bits, byte[] auth_buffer, String av_control_role, int audio_category)   {
			// auth_buffer is stored by reference, so later changes to the caller's array show
			// through this field.
			this.app_room_id = app_room_id;
			this.auth_bits = auth_bits;
			this.auth_buffer = auth_buffer;
			this.av_control_role = av_control_role;
			this.audio_category = audio_category;
		}
	}
}
