package com.tencent.av.sdk;

import android.util.Log;

/**
 * 特殊视频房间模式类
 * 在视频通话房间之上构建自定义的房间模式。
 * 此类仅供特殊的视频通话使用。
 */
public class AVRoomMultiEmbed extends AVRoomMulti{

	/**
	 * This tag differs in case from "SdkJni" in AVRoomMulti and AVRoomPair, so a log filter on one
	 * tag misses the other.
	 */
	static final String TAG = "SDKJni";
	
	/**
	 * 自定义通道数据
	 * 
	 * @chn 通道号
	 * @buf 要发送的二进制数据内容
	 */
	public native void sendEmbedChn(short chn, byte[] buf);
	
	/**
	 * 设置麦克风模式
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @mode 麦克风模式
	 */
	public native void setMicMode(long relationId, byte mode);
	
	/**
	 * 热点发言
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @type 发言类型
	 * @openId 指定需要发言的用户的ID
	 */
	public native void setHotKeySpeakType(long relationId, byte type, int openId);
	
	/** 
	 * 开启关闭禁止说话 
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @banType 禁言类型
	 */
	public native void setBanSpeak(long relationId, byte banType, int openId);
	
	/** 
	 *  设置禁止打开摄像头状态 
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @banType 禁止类型
	 */
	public native void setBanOpenVideo(long relationId, byte banType, int openId);

	/** 
	 * 播放引导通知
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @filename 播放的文件名称
	 */
	public native void playMediaNotify(long relationId, String filename);
	
	/** 
	 * 通知客户端开始上传白板
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @openId 上传者id
	 */
	public native void synPPTUpload(long relationId, int openId);
	
	/** 
	 * 通知客户端ppt上传完成
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @serial ppt序列号
	 * @pptId PPTid
	 */
	public native void synUploadComplete(long relationId, byte[] serial, int pptId);
	
	/** 
	 * 通知客户端ppt上传出错
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @serial ppt序列号
	 * @pptId PPTid
	 */
	public native void synUploadError(long relationId, byte[] serial, int pptId);
	
	/** 
	 * 停止PPT共享.
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @curtime 当前时间
	 */
	public native void synStopPPTShare(long relationId, int curtime);
	
	/** 
	 * 模式切换
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @newRoomMode 房间模式
	 * @enable 是否启用
     */
	public native void eduModeTabSwitch(long relationId, byte newRoomMode, int enable);
	
	/** 
	 * 上课状态广播
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @newRoomState 上课状态
	 * @classBeginTime 上课开始时间
     */
	public native void changeEduClassState(long relationId, byte newRoomState, int classBeginTime);
	
	/** 
	 * PIP类型切换
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @initialize 是否初始化点击. 
	 * @typetag pip类型
	 */
	public native void sendPIPState(long relationId, boolean initialize, byte typetag);
	
	/** 
	 * 调节老师视频质量
	 * 
	 * @relationId 房间号，用于标示音视频通话房间
	 * @dstOpenId 目标OpenId.
	 * @qualityVideo 视频质量
	 * @tinyVideo 小画面参数
     */
	public native void setTeacherQuality(long relationId, int dstOpenId, byte qualityVideo, short tinyVideo);
	
	/** 
	 * 设置成员信息update间隔.
	 * 
	 * @roomType 房间类型.
	 * @type 间隔类型
	 */
	public native void setEndpointsUpdateInterval(int roomType, int type);
	

	/** 
	 * 设置主动说话检测间隔
	 * 
	 * @roomType 房间类型.
	 * @type 间隔类型
	 */
	public native void setSpeakingCheckInterval(int roomType, int type);

	public native void disableUDTV3();
	
	/**
	 * Adds embed-room hooks on top of AVRoomMulti.Delegate and inherits its logging defaults.
	 * Every default here only logs, so a subclass must override these to act on them.
	 */
	public static class Delegate extends AVRoomMulti.Delegate {

		static final String TAG = "SDKJni";

		/** 
		 * 用户摄像头状态变化.
		 * 
		 * @count --用户个数
		 * @openIdList[]--对应的成员
		*/
		protected void OnUserVideoStateChanged(int count, AVEndpoint[] openIdList) {
			// Only the count is logged; the endpoint array is not read.
			Log.d(TAG, "OnUserVideoStateChanged. endpointCount = " + count);
		}

		/** 
		 * 服务器下发的用户自定义数据
		 * 
		 * @cmd  用户自定义命令
		 * @bytesInfo  用户自定义内容
		 * @srcId  为发送者的id
		 */
		protected void OnRoomEmbedS2CNotify(int cmd, byte[] bytesInfo, byte[] srcId) {
			// Only cmd is logged; this default ignores bytesInfo and srcId.
			Log.d(TAG, String.format("OnRoomEmbedS2CNotify. cmd = %d.",cmd));
		}

		/** 
		 * 自定义C2S命令的回调
		*/
		protected void OnRoomEmbedC2SCallback(int result, int cmd, byte[] bytesInfo) {
			// cmd is logged under the name subCmd, and this default ignores bytesInfo.
			Log.d(TAG, String.format("OnRoomEmbedC2SCallback. result = %d, subCmd = %d", result, cmd));
		}
	}
}
