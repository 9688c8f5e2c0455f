// Stand-in for the COS SDK's upload listener (outside code of the maker). It is called on the
// client's upload thread.
package com.tencent.cos.task.listener;

public interface IUploadTaskListener<Request, Result> {
	void onSuccess(Request request, Result result);

	void onFailed(Request request, Result result);

	void onProgress(Request request, long currentSize, long totalSize);

	void onCancel(Request request, Result result);
}
