// Stand-in for the COS SDK's client (outside code of the maker). putObject sends the file with an
// HTTP PUT to <end point's address>/files/<appid>/<bucket>/<cos path>, with the request's sign as
// Authorization, on one of maxConnectionsCount upload threads. A failed connection is tried again
// up to maxRetryCount times. The listener hears progress while the file is sent, then success with
// the URLs that the server answers, or failure with the server's HTTP code.
package com.tencent.cos;

import android.content.Context;

import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class COSClient {
	private final String mAppid;
	private final COSClientConfig mConfig;
	private final ExecutorService mUploadThreads;

	public COSClient(Context context, String appid, COSClientConfig config, String persistenceId) {
		mAppid = appid;
		mConfig = config;
		mUploadThreads = Executors.newFixedThreadPool(config.maxConnectionsCount, task -> {
			Thread thread = new Thread(task, "cos-upload");
			thread.setDaemon(true);
			return thread;
		});
	}

	public void putObject(final PutObjectRequest request) {
		mUploadThreads.execute(() -> {
			IUploadTaskListener<COSRequest, COSResult> listener = request.getListener();
			for (int attempt = 0; ; attempt++) {
				try {
					send(request, listener);
					return;
				} catch (IOException | JSONException e) {
					if (attempt >= mConfig.maxRetryCount) {
						PutObjectResult result = new PutObjectResult();
						result.code = -1;
						result.msg = e.toString();
						listener.onFailed(request, result);
						return;
					}
				}
			}
		});
	}

	private void send(PutObjectRequest request, IUploadTaskListener<COSRequest, COSResult> listener)
			throws IOException, JSONException {
		String cosPath = request.getCosPath().startsWith("/") ? request.getCosPath() : "/" + request.getCosPath();
		URL url = new URL(mConfig.endPoint.getAddress() + "/files/" + mAppid + "/" + request.getBucket() + cosPath);
		File file = new File(request.getSrcPath());
		long total = file.length();
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(mConfig.connectionTimeout);
			connection.setReadTimeout(mConfig.socketTimeout);
			connection.setRequestMethod("PUT");
			connection.setRequestProperty("Authorization", request.getSign());
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(total);
			try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
				byte[] buffer = new byte[64 * 1024];
				long sent = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					sent += len;
					listener.onProgress(request, sent, total);
				}
			}
			PutObjectResult result = new PutObjectResult();
			result.code = connection.getResponseCode();
			if (result.code != HttpURLConnection.HTTP_OK) {
				result.msg = connection.getResponseMessage();
				listener.onFailed(request, result);
				return;
			}
			try (InputStream in = connection.getInputStream()) {
				JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				JSONObject data = answer.getJSONObject("data");
				result.code = answer.getInt("code");
				result.msg = answer.getString("message");
				result.access_url = data.getString("access_url");
				result.resource_path = data.getString("resource_path");
				result.source_url = data.getString("source_url");
				result.url = data.getString("url");
			}
			listener.onSuccess(request, result);
		} finally {
			connection.disconnect();
		}
	}
}
