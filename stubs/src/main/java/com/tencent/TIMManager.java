// Stand-in for the IM SDK's TIMManager (outside code of the maker): only the log folder that
// AVMSFNetwork.getLogDir asks for.
package com.tencent;

import java.io.File;

public class TIMManager {

	private static final TIMManager sInstance = new TIMManager();

	public static TIMManager getInstance() {
		return sInstance;
	}

	/** The IM SDK's log folder, made on demand, ending with a separator. */
	public String getLogPath() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "imsdk_log");
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}
}
