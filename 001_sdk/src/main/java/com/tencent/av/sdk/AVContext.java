package com.tencent.av.sdk;

/**
 * AV SDK context. AVMSFNetwork reads the account settings of its Config.
 */
public class AVContext {
	
	/**
	 * 帐号配置
	 */
	public static class Config {
		/** 帐号类型 **/
		public String account_type;
		/** 第三方App的appid, 十进制整数的字符串 **/
		public String app_id_at3rd;
		/** 用户标识 **/
		public String identifier;
		/** 应用的sdkappid **/
		public int sdk_app_id;
	}
}
