/*
 * Base type for the room kinds. It holds the native room object and an abstract Delegate whose
 * four hooks every room kind's delegate must implement. It also gives an empty base for the
 * parameters used to enter a room.
 */
package com.tencent.av.sdk;

/**
 * 音视频房间基类。nativeObj is the native engine's room object; 0 until the engine sets it.
 */
public class AVRoom {
	
	public int nativeObj = 0;
	
	/**
	 * 音视频房间回调类. The native engine calls these hooks; each room type gives its own
	 * defaults.
	 */
	public static abstract class Delegate {
		
		protected abstract void onEnterRoomComplete(int result);
		
		protected abstract void onExitRoomComplete(int result);
		
		protected abstract void onEndpointsUpdateInfo(int eventid, String[] identifiers);
		
		protected abstract void OnPrivilegeDiffNotify(int notifyMask);
	}
	
	/**
	 * 进入房间的参数基类
	 */
	public static class EnterRoomParam {
	}
}
