// Stand-in for the COS SDK's upload request (outside code of the maker): the local file and the
// listener of the upload.
package com.tencent.cos.model;

import com.tencent.cos.task.listener.IUploadTaskListener;

public class PutObjectRequest extends COSRequest {
	private String srcPath;
	private IUploadTaskListener<COSRequest, COSResult> listener;

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public IUploadTaskListener<COSRequest, COSResult> getListener() {
		return listener;
	}

	public void setListener(IUploadTaskListener<COSRequest, COSResult> listener) {
		this.listener = listener;
	}
}
