/*
 * Bridges a native audio/video layer to the IM SDK. Native code calls sendCmd, openId2TinyId and
 * tinyId2OpenId with CmdOperInfo or IdOperInfo records, and these methods pass the payload to
 * IMSdkInt along with a listener that keeps the record's seq. When the SDK answers, the inner
 * listener classes build a record holding that seq, the channel and room ordinals and a return
 * code. They pass it to an on...Java method, which posts a task that calls the matching native
 * on... method. init must run before the others, because it stores the config and creates the
 * shared listeners and the server push listener.
 */
package com.tencent.av.sdk;

import android.content.Context;
import android.util.Log;

import com.tencent.TIMManager;
import com.tencent.openqq.IMCmdListener;
import com.tencent.openqq.IMError;
import com.tencent.openqq.IMPushListener;
import com.tencent.openqq.IMReqListener;
import com.tencent.openqq.IMSdkInt;
import com.tencent.openqq.IMUserId;
import com.tencent.openqq.IMUserIdListener;

import java.util.ArrayList;
import java.util.List;

public class AVMSFNetwork {
	
	public static String LOGTAG = "AVMSFNetwork";
	
	/**
	 * These enums cross the native boundary only as ordinal() ints stored in CmdOperInfo, so
	 * C2S_REQUEST is 0 through S2C_RESPONSE 3; reordering or inserting constants changes the
	 * numbers native code sees.
	 */
	public enum CMD_CHANNEL_TYPE
	{
		C2S_REQUEST,
		C2S_RESPONSE,
		S2C_REQUEST,
		S2C_RESPONSE;
	}
	
	/**
	 * Only ordinals travel here too: NULL 0, APP 1, INFO 2. sendCmd compares serverType only
	 * against APP and INFO.
	 */
	public enum SERVER_TYPE
	{
		NULL,
		APP,
		INFO,
	}
	
	/**
	 * Ordinals NULL 0, PAIR 1 and MULTI 2 are what sendCmd compares roomType against and what the
	 * listeners write back.
	 */
	public enum ROOM_TYPE
	{
		NULL,
		PAIR,
		MULTI;
	}
	
	/**
	 * Mutable record passed both ways across the native boundary. The constructor zeroes the
	 * numeric fields and leaves cmdBuf null, and the listeners fill in seq, cmdBuf, len and the
	 * type ordinals before handing it to onRecvCmdJava.
	 */
	public static class CmdOperInfo
	{
		/**
		 * Copied back unchanged in C2S replies so native code can match a reply to its request;
		 * server-pushed requests always carry 0.
		 */
		public short seq;
		public int curRetryCount;
		public long relationId;
		public byte[] cmdBuf;
		public int len;
		public int cmdChannelType;
		public int serverType;
		public int roomType;
		
		CmdOperInfo(){
			seq = 0;
			curRetryCount = 0;
			relationId = 0;	
			len = 0;
			cmdChannelType = 0;
			serverType = 0;
			roomType = 0;
		}
	};
	
	/**
	 * Request and reply record for ID conversion; identifierList and tinyIdList are parallel, so
	 * index i of one pairs with index i of the other.
	 */
	public static class IdOperInfo
	{
		public short seq;
		int curRetryCount;
		public String[] identifierList;
		public long[] tinyIdList;
		
		IdOperInfo(){
			seq = 0;
		    curRetryCount = 0;	
		}
	};
	
	/**
	 * Return codes passed as retCode to the native callbacks. Every listener error maps
	 * IMError.TIMEOUT to 6021 and any other error to 6020.
	 */
	public static final int AV_OK = 0;
	public static final int AV_ERR_IMSDK_FAILED = 6020;
	public static final int AV_ERR_IMSDK_TIMEOUT = 6021;
	
	// JNI层和Java层相互调用的回调.
	public native void onInit(int retCode, long selfTinyId);  // Java层调用 .
	/**
	 * In this class the native callbacks here and above are invoked only from Runnables posted by
	 * the matching on...Java methods, never directly from the listener that produced the result.
	 */
	public native void onUninit(int retCode);  // Java层调用 .
	public native void onRecvCmd(int retCode, CmdOperInfo cmdOperinfo);  // Java层调用 .
	public native void onOpenId2TinyId(int retCode, IdOperInfo idOperinfo); // Java层调用 .
	public native void onTinyId2OpenId(int retCode, IdOperInfo idOperinfo); // Java层调用 .

	private void onInitJava(final int retCodeTmp, final long selfTinyIdTmp)
	{
		AVUILoopProxy.postTaskToMainLooper(new Runnable() {
			public void run()  {
				onInit(retCodeTmp, selfTinyIdTmp);
			}
		});
	} 
	
	private void onUninitJava(final int retCodeTmp)
	{
		AVUILoopProxy.postTaskToMainLooper(new Runnable() {
			public void run()  {
				onUninit(retCodeTmp);
			}
		});
	}
	
	private void onRecvCmdJava(final int retCodeTmp, final CmdOperInfo infoTmp)
	{
		AVUILoopProxy.postTaskToMainLooper(new Runnable() {
			public void run()  {
				onRecvCmd(retCodeTmp, infoTmp);
			}
		});
	}
	
	public void onOpenId2TinyIdJava(final int retCodeTmp, final IdOperInfo infoTmp)
	{
		AVUILoopProxy.postTaskToMainLooper(new Runnable() {
			public void run()  {
				// Reads identifierList.length and tinyIdList[i] without null checks, so both
				// arrays must be present with matching lengths. The listeners always supply them,
				// using zero-length arrays on failure.
				Log.i(LOGTAG, "onOpenId2TinyIdJava. retCode = "+retCodeTmp+", count = "+infoTmp.identifierList.length);
		        for(int i = 0; i < infoTmp.identifierList.length; i++){
		        	Log.i(LOGTAG, "onOpenId2TinyIdJava. retCode = "+retCodeTmp+", openId = "+infoTmp.identifierList[i]+", tinyId = "+infoTmp.tinyIdList[i]);
		        }
		        
				onOpenId2TinyId(retCodeTmp, infoTmp);
			}
		});
	}
	
	public void onTinyId2OpenIdJava(final int retCodeTmp, final IdOperInfo infoTmp)
	{
		AVUILoopProxy.postTaskToMainLooper(new Runnable() {
			public void run()  {
				// Logging is skipped when the record or its identifierList is null, but the native
				// callback still runs.
				if(infoTmp != null && infoTmp.identifierList != null){
					Log.i(LOGTAG, "onTinyId2OpenIdJava. retCode = "+retCodeTmp+", count = "+infoTmp.identifierList.length);
			        for(int i = 0; i < infoTmp.identifierList.length; i++){
			        	Log.i(LOGTAG, "onTinyId2OpenIdJava. retCode = "+retCodeTmp+", openId = "+infoTmp.identifierList[i]+", tinyId = "+infoTmp.tinyIdList[i]);
			        }
				}
		        
				onTinyId2OpenId(retCodeTmp, infoTmp);
			}
		});
	}
	
	/**
	 * 成员变量
	 */
	public int nativeObj = 0;
	/**
	 * Cached tinyId of the logged-in user; 0 means it has not been fetched yet.
	 */
	private long m_tinyId = 0;
	/**
	 * Set by init and read by openId2TinyId for the account type and app id.
	 */
	private AVContext.Config mConfig = null;
	
	/**
	 * Created in init. The two send listeners only log the outcome, while the S2C request listener
	 * is the push listener that feeds server requests to native code.
	 */
	private CallbackC2SRequestPair mCallbackC2SRequestPair = null;
	private CallbackS2CRequestPair mCallbackS2CRequestPair = null;
	private CallbackS2CResponePair mCallbackS2CResponePair = null;
	
	/**
	 * 内部类
	 */
	public class CallbackC2SRequestPair implements IMReqListener
	{
		@Override
		public void onSucc()
		{
			Log.i(LOGTAG, "send c2s req successfully.");
		}
		
		@Override
		public void onError(IMError errorCode, String errInfo)
		{
			Log.e(LOGTAG, "send c2s req failed.");
		}
	}
	
	/**
	 * Per-request listener for a pair-room C2S reply; it keeps the request's seq so the record
	 * handed to native code can be matched to that request.
	 */
	public class CallbackC2SResponePair implements IMPushListener
	{
		short mSeq = 0;
		
		public CallbackC2SResponePair(short seq){
			mSeq = seq;
		}
		
		@Override
		public void onRecv(byte[] rsp)
		{
			Log.i(LOGTAG, "recv c2s rsp successfully.");
			
			// The success record holds seq from the request, the reply bytes, len from rsp.length,
			// channel C2S_RESPONSE (1) and room PAIR (1).
			CmdOperInfo info = new CmdOperInfo();
			info.seq = mSeq;
			info.cmdBuf = rsp;
			info.len = rsp.length;
			info.cmdChannelType = CMD_CHANNEL_TYPE.C2S_RESPONSE.ordinal();
			info.roomType = ROOM_TYPE.PAIR.ordinal();
			onRecvCmdJava(AV_OK, info);
		}
		
		@Override
		public void onError(IMError errorCode, String errInfo)
		{
			Log.e(LOGTAG, "recv c2s rsp failed.");
			// The failure record keeps the seq but has a null buffer and len 0; TIMEOUT gives 6021
			// and any other IMError gives 6020.
			int retCodeTmp = AV_ERR_IMSDK_FAILED;
			if(errorCode == IMError.TIMEOUT){
				retCodeTmp = AV_ERR_IMSDK_TIMEOUT;
			}
			
			CmdOperInfo info = new CmdOperInfo();
			info.seq = mSeq;
			info.cmdBuf = null;
			info.len = 0;
			info.cmdChannelType = CMD_CHANNEL_TYPE.C2S_RESPONSE.ordinal();
			info.roomType = ROOM_TYPE.PAIR.ordinal();
			onRecvCmdJava(retCodeTmp, info);
		}
	}
	
	/**
	 * Registered in init as the server push listener. Each pushed request goes to native code with
	 * seq 0, channel S2C_REQUEST (2) and room PAIR; a push error sends the same shape with a null
	 * buffer.
	 */
	public class CallbackS2CRequestPair implements IMPushListener
	{
		@Override
		public void onRecv(byte[] req)
		{
			Log.i(LOGTAG, "recv s2c req successfully.");
			
			CmdOperInfo info = new CmdOperInfo();
			info.seq = 0;
			info.cmdBuf = req;
			info.len = req.length;
			info.cmdChannelType = CMD_CHANNEL_TYPE.S2C_REQUEST.ordinal();
			info.roomType = ROOM_TYPE.PAIR.ordinal();
			onRecvCmdJava(AV_OK, info);
		}
		
		@Override
		public void onError(IMError errorCode, String errInfo)
		{
			Log.e(LOGTAG, "recv s2c req failed.");
			
			int retCodeTmp = AV_ERR_IMSDK_FAILED;
			if(errorCode == IMError.TIMEOUT){
				retCodeTmp = AV_ERR_IMSDK_TIMEOUT;
			}
			
			CmdOperInfo info = new CmdOperInfo();
			info.seq = 0;
			info.cmdBuf = null;
			info.len = 0;
			info.cmdChannelType = CMD_CHANNEL_TYPE.S2C_REQUEST.ordinal();
			info.roomType = ROOM_TYPE.PAIR.ordinal();
			onRecvCmdJava(retCodeTmp, info);
		}
	}
	
	/**
	 * Reused for every S2C response sent by sendCmd; its result is only logged and never reaches
	 * native code.
	 */
	public class CallbackS2CResponePair implements IMReqListener
	{
		@Override
		public void onSucc()
		{
			Log.i(LOGTAG, "send s2c rsp successfully.");
		}
		
		@Override
		public void onError(IMError errorCode, String errInfo)
		{
			Log.e(LOGTAG, "send s2c rsp failed.");
		}
	}
	
	/**
	 * Multi-room counterpart of CallbackC2SResponePair. A new instance per request receives the
	 * reply as the request callback itself and reports it with room MULTI (2), using the same
	 * 6021/6020 error mapping.
	 */
	public class CallbackC2SResponeMulti implements IMCmdListener
	{
		short mSeq = 0;
		
		public CallbackC2SResponeMulti(short seq){
			mSeq = seq;
		}
		
		@Override
		public void onSucc(byte[] rsp)
		{
			Log.i(LOGTAG, "recv c2s rsp successfully.");
			
			CmdOperInfo info = new CmdOperInfo();
			info.seq = mSeq;
			info.cmdBuf = rsp;
			info.len = rsp.length;
			info.cmdChannelType = CMD_CHANNEL_TYPE.C2S_RESPONSE.ordinal();
			info.roomType = ROOM_TYPE.MULTI.ordinal();
			onRecvCmdJava(AV_OK, info);
		}
		
		@Override
		public void onError(IMError errorCode, String errInfo)
		{
			Log.e(LOGTAG, "send c2s req failed. errInfo = "+errInfo);
			
			int retCodeTmp = AV_ERR_IMSDK_FAILED;
			if(errorCode == IMError.TIMEOUT){
				retCodeTmp = AV_ERR_IMSDK_TIMEOUT;
			}
			
			CmdOperInfo info = new CmdOperInfo();
			info.seq = mSeq;
			info.cmdBuf = null;
			info.len = 0;
			info.cmdChannelType = CMD_CHANNEL_TYPE.C2S_RESPONSE.ordinal();
			info.roomType = ROOM_TYPE.MULTI.ordinal();
			onRecvCmdJava(retCodeTmp, info);
		}
	}
	
	/**
	 * Converts the SDK's list of IMUserId into parallel arrays for onOpenId2TinyIdJava, tagged
	 * with the seq of the request that created this listener.
	 */
	public class CallbackOpenId2TinyId implements IMUserIdListener
	{
		short mSeq = 0;
		
		public CallbackOpenId2TinyId(short seq){
			mSeq = seq;
		}
		
		@Override
		public void onSucc(List userIdList)
		{
			// An empty list is reported as AV_ERR_IMSDK_FAILED with zero-length arrays, so this
			// listener never sends AV_OK with no IDs.
			if(userIdList.size() > 0){
				Log.i(LOGTAG, "on openId2TinyId successfully.");
				
				int count = userIdList.size();
				IdOperInfo info = new IdOperInfo();
				info.seq = mSeq;
				info.identifierList = new String[count];
				info.tinyIdList = new long[count];
				
				// Element i fills index i of both arrays. For example, a two-user reply gives
				// arrays of length 2 in which tinyIdList[1] belongs to identifierList[1].
				for(int i = 0; i < count; i++){
					IMUserId userId = (IMUserId) userIdList.get(i);
					info.identifierList[i]= userId.getOpenId();
					info.tinyIdList[i] = userId.getTinyId();
				}
				onOpenId2TinyIdJava(AV_OK, info);
			}else{
				Log.e(LOGTAG, "on openId2TinyId failed. userIdList.size() = "+userIdList.size());
				
				IdOperInfo info = new IdOperInfo();
				info.seq = mSeq;
				info.identifierList = new String[0];
				info.tinyIdList = new long[0];
				onOpenId2TinyIdJava(AV_ERR_IMSDK_FAILED, info);
			}
		}
		
		@Override
		public void onError(IMError errorCode, String errInfo)
		{
			Log.e(LOGTAG, "on openId2TinyId failed. errInfo = "+errInfo);
			int retCodeTmp = AV_ERR_IMSDK_FAILED;
			if(errorCode == IMError.TIMEOUT){
				retCodeTmp = AV_ERR_IMSDK_TIMEOUT;
			}
			
			IdOperInfo info = new IdOperInfo();
			info.seq = mSeq;
			info.identifierList = new String[0];
			info.tinyIdList = new long[0];
			onOpenId2TinyIdJava(retCodeTmp, info);
		}
	}
	
	/**
	 * Same conversion as CallbackOpenId2TinyId, but it delivers through onTinyId2OpenIdJava and
	 * logs success before the empty-list check.
	 */
	public class CallbackTinyId2OpenId implements IMUserIdListener
	{
		short mSeq = 0;
		
		public CallbackTinyId2OpenId(short seq){
			mSeq = seq;
		}
		
		@Override
		public void onSucc(List userIdList)
		{
			Log.i(LOGTAG, "on tinyId2OpenId successfully.");
			if(userIdList.size() > 0){
				int count = userIdList.size();
				IdOperInfo info = new IdOperInfo();
				info.seq = mSeq;
				info.identifierList = new String[count];
				info.tinyIdList = new long[count];
				
				for(int i = 0; i < count; i++){
					IMUserId userId = (IMUserId) userIdList.get(i);
					info.identifierList[i]= userId.getOpenId();
					info.tinyIdList[i] = userId.getTinyId();
				}
				onTinyId2OpenIdJava(AV_OK, info);
			}else{
				Log.e(LOGTAG, "on tinyId2OpenId failed. userIdList.size() = "+userIdList.size());
				
				IdOperInfo info = new IdOperInfo();
				info.seq = mSeq;
				info.identifierList = new String[0];
				info.tinyIdList = new long[0];
				onTinyId2OpenIdJava(AV_ERR_IMSDK_FAILED, info);
			}
		}
		
		@Override
		public void onError(IMError errorCode, String errInfo)
		{
			Log.e(LOGTAG, "on tinyId2OpenId failed. errInfo = "+errInfo);
			int retCodeTmp = AV_ERR_IMSDK_FAILED;
			if(errorCode == IMError.TIMEOUT){
				retCodeTmp = AV_ERR_IMSDK_TIMEOUT;
			}
			
			IdOperInfo info = new IdOperInfo();
			info.seq = mSeq;
			info.identifierList = new String[0];
			info.tinyIdList = new long[0];
			onTinyId2OpenIdJava(retCodeTmp, info);
		}
	}
	
	/**
	 * 公有函数
	 */
	
	// 构造函数 .
	public AVMSFNetwork(){
		nativeObj = 0;
	}
	
	/**
	 * Fetches the tinyId from IMSdkInt once and caches it. Because 0 marks an empty cache, a 0
	 * from the SDK is fetched again on the next call.
	 */
	public long getTinyId(){
		if(m_tinyId == 0){
			m_tinyId = IMSdkInt.get().getTinyId();
		}
		
		Log.i(LOGTAG, "getTinyId. , m_tinyId = "+m_tinyId);
		return m_tinyId;
	}
	
	public static String getLogDir() {
		return TIMManager.getInstance().getLogPath();
	}
	
	// 初始化 .
	public void init(Context receiver, AVContext.Config configTmp){
		// Reads configTmp's fields first, so a null config fails here before any state is set.
		Log.i(LOGTAG, "init. , context = "+receiver+", accountType = "+configTmp.account_type+ ", AppIdAt3rd = "+configTmp.app_id_at3rd+", identifier = "+configTmp.identifier+", sdkAppId = "+configTmp.sdk_app_id);
		
		mConfig = configTmp;
		mCallbackC2SRequestPair = new CallbackC2SRequestPair();
		mCallbackS2CRequestPair = new CallbackS2CRequestPair();
		mCallbackS2CResponePair = new CallbackS2CResponePair();
		// Registers the push listener before init is reported, so server requests can reach native
		// code from this point on.
		IMSdkInt.get().setSharpSvrPushListener(mCallbackS2CRequestPair);
		
		// Completion goes through the posted callback even though init finishes synchronously; it
		// passes AV_OK and the tinyId fetched now.
		onInitJava(AV_OK, getTinyId());
	}
	
	// 取消初始化 .
	public void uninit(){
		Log.i(LOGTAG, "uninit.");
		// Reports AV_OK through the posted callback; nothing set up in init is cleared here.
		onUninitJava(AV_OK);
	}
	
	// 发送命令 .
	public void sendCmd(CmdOperInfo info){
		Log.i(LOGTAG, "sendCmd. relationId = "+info.relationId+", len = "+info.len+", cmdChannelType = "+info.cmdChannelType+", serverType = "+info.serverType+", roomType = "+info.roomType);
		
		// Dispatch is by ordinal: roomType 1 (PAIR) then cmdChannelType, or roomType 2 (MULTI)
		// then serverType. For a pair C2S request, a new response listener holding info.seq is set
		// before the request is sent.
		if(info.roomType == ROOM_TYPE.PAIR.ordinal()){
			if(info.cmdChannelType == CMD_CHANNEL_TYPE.C2S_REQUEST.ordinal()){
				CallbackC2SResponePair  callbackC2SResponePair = new CallbackC2SResponePair(info.seq);
				IMSdkInt.get().setSharpSvrRspListener(callbackC2SResponePair);
				IMSdkInt.get().requestSharpSvr(info.relationId, info.cmdBuf, mCallbackC2SRequestPair); // 调用IMSDK接口，发送C2S_REQUEST通道数据
			}else if(info.cmdChannelType == CMD_CHANNEL_TYPE.S2C_RESPONSE.ordinal()){
				IMSdkInt.get().responseSharpSvr(info.relationId, info.cmdBuf, mCallbackS2CResponePair);  // 调用IMSDK接口，发送S2C_RESPONSE通道数据
			}else{
				Log.e(LOGTAG, "send. cmd type error.");
			}
		}else if(info.roomType == ROOM_TYPE.MULTI.ordinal()){
			// Multi rooms ignore cmdChannelType. serverType 1 goes to requestMultiVideoApp and 2
			// to requestMultiVideoInfo, each with its own listener holding info.seq; other values
			// send nothing.
			if(info.serverType == SERVER_TYPE.APP.ordinal()){
				CallbackC2SResponeMulti callbackC2SResponeMulti = new CallbackC2SResponeMulti(info.seq);
				IMSdkInt.get().requestMultiVideoApp(info.cmdBuf, callbackC2SResponeMulti);  // 调用IMSDK接口，直接和APP交互的C2S_REQUEST通道数据
			}else if(info.serverType == SERVER_TYPE.INFO.ordinal()){
				CallbackC2SResponeMulti callbackC2SResponeMulti = new CallbackC2SResponeMulti(info.seq);
				IMSdkInt.get().requestMultiVideoInfo(info.cmdBuf, callbackC2SResponeMulti);  // 调用IMSDK接口，和INFOSVR交互的C2S_REQUEST通道数据
			}
		}
	}
	
	// OpenId转换TinyId .
	public void openId2TinyId(IdOperInfo info){
		// Needs init first, because each ID uses mConfig's account type and app_id_at3rd parsed as
		// an int; a non-numeric app id throws NumberFormatException before any request is made.
		int count = info.identifierList.length;
		Log.i(LOGTAG, "OpenId2TinyId count = "+count);
		
		ArrayList<IMUserId>  userIdList = new  ArrayList<IMUserId>();
		for(int i = 0; i < count; i++){
			IMUserId userId = new IMUserId();
			userId.setUidType(mConfig.account_type);
			userId.setUserAppId(Integer.parseInt(mConfig.app_id_at3rd));
			userId.setUserId(info.identifierList[i]);
			userIdList.add(userId);
			Log.i(LOGTAG, "OpenId2TinyId openId = "+info.identifierList[i]);
		}
		
		// The listener carries info.seq so the later onOpenId2TinyId record can be matched to this
		// call.
		CallbackOpenId2TinyId  callbackOpenId2TinyId = new CallbackOpenId2TinyId(info.seq);
		IMSdkInt.get().userIdToTinyId(userIdList, callbackOpenId2TinyId);
	}
	
	// TinyId转换OpenId .
	public void tinyId2OpenId(IdOperInfo info){
		int count = info.tinyIdList.length;
		Log.i(LOGTAG, "TinyId2OpenId count = "+count);
		
		// Boxes each long into a list for tinyIdToUserId; unlike openId2TinyId, this path needs no
		// config.
		ArrayList< Long >  tinyIdList = new  ArrayList< Long >();
		for(int i = 0; i < count; i++){
			tinyIdList.add(info.tinyIdList[i]);
			Log.i(LOGTAG, "TinyId2OpenId tinyId = "+info.tinyIdList[i]);
		}
		
		CallbackTinyId2OpenId  callbackTinyId2OpenId = new CallbackTinyId2OpenId(info.seq);
		IMSdkInt.get().tinyIdToUserId(tinyIdList, callbackTinyId2OpenId);
	}
}
