/*
 * Uploads local files and log files to COS buckets and downloads remote files over HTTP, reporting
 * outcomes through delegate callbacks. createInstance builds the COS client through init, and
 * putObject needs that client. Each public transfer first needs a signature: on first use it asks
 * CosSignFetcher for one, caches it in mSign (or mLogSign for the log bucket), and then goes on to
 * the matching Impl method; later calls reuse the cached value. Uploads go through
 * COSClient.putObject with a listener. Downloads run HttpURLConnection on a new thread and send
 * the cached sign as the Authorization header.
 */
package com.tencent.av.wrapper.coswrapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.cos.COSClient;
import com.tencent.cos.COSClientConfig;
import com.tencent.cos.common.COSEndPoint;
import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.UUID;

public class CosApiWrapper {
	private static final String sTag = "CosApiWrapper";
	/**
	 * Codes passed to ICosApiUploadDelegate.onFailed: a failed local file check, a failed sign
	 * fetch, and any COS failure or cancel.
	 */
	public static final int VOICE_UPLOAD_SUCCESS = 0x0;
	public static final int VOICE_UPLOAD_FILE_ACCESSERROR = 0x2001;
	public static final int VOICE_UPLOAD_SIGN_CHECK_FAIL = 0x2002;
	public static final int VOICE_UPLOAD_NETWORK_FAIL = 0x2003;

	public static final int VOICE_DOWNLOAD_SUCCESS = 0x0;
	/**
	 * Download codes: file access for an IOException, remote file access for HTTP 404, and network
	 * for an unknown host or any other non-200 status.
	 */
	public static final int VOICE_DOWNLOAD_FILE_ACCESSERROR = 0x3001;
	public static final int VOICE_DOWNLOAD_SIGN_CHECK_FAIL = 0x0300;
	public static final int VOICE_DOWNLOAD_NETWORK_FAIL = 0x3003;
	public static final int VOICE_DOWNLOAD_REMOTEFILE_ACCESSERROR = 0x3004;

	/**
	 * Filled in by init before it is handed to the COSClient constructor.
	 */
	COSClientConfig mCosConfig = new COSClientConfig();
	/**
	 * Null until init runs; createInstance calls init, so instances it returns already hold a
	 * client.
	 */
	COSClient mCos = null;

	/**
	 * Sign and COS outcomes arrive on the main thread, but a failed file check calls onFailed
	 * synchronously on the thread that called uploadFile.
	 */
	public static interface ICosApiUploadDelegate {
		abstract void onSucc(String url);

		abstract void onFailed(int errcode);
		abstract void onProgress(long alreadySend,long contentLength);
	}
	
	/**
	 * All callbacks are posted to the main thread. Note that onProgress takes the total first and
	 * the bytes so far second, the reverse of the upload delegate.
	 */
	public static interface ICosApiDownloadDelegate{
		abstract void onProgress(long max,long progress);
		abstract void onFailed(int errcode);
		abstract void onSucc(String filePath);
	}
	
	/**
	 * Used both by the COS client and by CosSignFetcher when it builds the token request.
	 */
	public final static String mAppid = "YOUR_COS_APPID";

	final String mBucket = "opensdkgz";
	/**
	 * Shared by uploadFile and downloadFile, and fetched for mBucket. A failed fetch stores null
	 * here, so the next call fetches again.
	 */
	String mSign = null;
	
	final String mLogBucket = "logopensdkgz";
	/**
	 * Cached separately because CosSignFetcher requests a sign for one bucket at a time, and logs
	 * go to mLogBucket.
	 */
	String mLogSign = null;

	Context mContext;
	/**
	 * Bound to the main looper so results from the COS listener and the download thread reach
	 * delegates on the UI thread.
	 */
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Returns null until a sign fetch has finished.
	 */
	public String getCosSign(){
		return mSign;
	}

	/**
	 * True only when the path is non-empty, the file exists, and its size lies in [minSize,
	 * maxSize] inclusive. Any exception while opening yields false.
	 */
	private boolean checkFile(String filePath, int minSize, int maxSize) {
		if(filePath == null||filePath.equals("")){
			Log.e(sTag, "checkFile| filePath == null.");
			return false;
		}
		try {
			File file=new File(filePath);
			if (!file.exists()) {
				Log.e(sTag, "checkFile| filePath is not exist. path=" + filePath);
				return false;
			}
			// available() on a freshly opened file stream gives the bytes left to read, which is
			// taken here as the whole file size.
			FileInputStream fis = new FileInputStream(file);
			int filesize = fis.available();
			fis.close();
			Log.i(sTag, "checkFile| filesize ="+filesize);
			return (filesize >= minSize && filesize <= maxSize);
				
        } catch (Exception e) {
        	Log.e(sTag, "checkFile| read file failed. path=" + filePath);
            return false;
        }
		
	}
	
	/**
	 * Only logs its four arguments; nothing is requested or stored.
	 */
	public void applyMessageKey(String messageKeyUrl,String messageKeyMethod,String param,String useragent){
		Log.i(sTag, String.format("applyMessageKey| appid=%s, bucket=%s, region=%s, sign=%s", messageKeyUrl,messageKeyMethod,param,useragent));
	}
	
	public static CosApiWrapper createInstance(Context context) {
		CosApiWrapper instance = new CosApiWrapper();
		// mContext must be set before init, because init passes it to the COSClient constructor.
		instance.mContext = context;
	    instance.init();
		
		return instance;
	}

	public void uploadFile(final String srcPath, final ICosApiUploadDelegate monitor) {
		// A new random UUID for each call, so every upload gets its own object key under the
		// bucket root.
		final String cosPath = "/" + UUID.randomUUID().toString();
		
		// A missing or zero-byte file fails here, before any sign fetch or network use.
		if(!checkFile(srcPath,1,100000000)){//上传的文件大小需要在1到100000000字节之间
			if(monitor != null) {
				monitor.onFailed(VOICE_UPLOAD_FILE_ACCESSERROR);
			}
			return;
		}

		// If two calls arrive before the first fetch completes, each one starts its own fetch.
		if(mSign == null){
			CosSignFetcher fetcher = new CosSignFetcher(new CosSignFetcher.ICosApiInitDelegate() {
				
				@Override
				public void onInit(boolean isSuc, String sign) {
					// onInit runs on the main thread, so the upload below also starts from the
					// main thread.
					mSign = sign;
					if(!TextUtils.isEmpty(mSign)){
						Log.i(sTag,"get sign succeed.");
					}else{
						Log.e(sTag,"get sign failed");
						if(monitor != null) {
							monitor.onFailed(VOICE_UPLOAD_SIGN_CHECK_FAIL);
						}		
						return;
					}
					
					uploadFileImpl(srcPath,cosPath,mBucket,mSign,monitor);
				}
			});
			fetcher.doFetch(mBucket);
		}else{
			uploadFileImpl(srcPath,cosPath,mBucket,mSign,monitor);
		}
	}
	
	/**
	 * Downloads use the same cached mSign as uploads, fetched for mBucket, and send it as the
	 * request's Authorization header.
	 */
	public void downloadFile(final String url /*远程路径*/, final String filePath /*本地路径*/, final ICosApiDownloadDelegate monitor) {
		
		if(mSign == null){
			CosSignFetcher fetcher = new CosSignFetcher(new CosSignFetcher.ICosApiInitDelegate() {
				
				@Override
				public void onInit(boolean isSuc, String sign) {
					mSign = sign;
					if(!TextUtils.isEmpty(mSign)){
						Log.i(sTag,"get sign succeed.");
					}else{
						Log.e(sTag,"get sign failed");
						if(monitor != null) {
							monitor.onFailed(VOICE_DOWNLOAD_SIGN_CHECK_FAIL);
						}		
						return;
					}
					downloadFileImpl(url,filePath,monitor);
				}
			});
			
			fetcher.doFetch(mBucket);
		}else{
			downloadFileImpl(url,filePath,monitor);
		}
	}
	
	
	/**
	 * Always returns true. It must run before uploadFileImpl, which calls mCos.putObject.
	 */
	private boolean init(){
		mCosConfig.setEndPoint(COSEndPoint.COS_GZ);//设置节点
		mCosConfig.setConnectionTimeout(5*1000);//设置连接超时
		mCosConfig.setSocketTimeout(5*1000);//设置Socket超时
		mCosConfig.setMaxConnectionsCount(5);//设置最大并发上传连接
		mCosConfig.setMaxRetryCount(2);//设置请求重试次数
		
		//实例化对象
		mCos=new COSClient(mContext, mAppid, mCosConfig, null);
		return true;
	}

    /**
     * monitor may be null, as uploadLog passes, in which case outcomes are only logged. Each
     * listener event is forwarded to the main thread.
     */
    private void uploadFileImpl(String srcPath, String cosPath,String bucket, String sign, final ICosApiUploadDelegate monitor) {
		
		PutObjectRequest request = new PutObjectRequest();
		request.setBucket(bucket);
		request.setCosPath(cosPath);
		request.setSrcPath(srcPath);
		request.setSign(sign);
		
		request.setListener(new IUploadTaskListener<COSRequest, COSResult>() {
			
			@Override
			public void onSuccess(COSRequest request, COSResult result) {
				PutObjectResult objectResult = (PutObjectResult) result;
				StringBuilder builder = new StringBuilder();
				if (objectResult != null) {
					builder.append(" uploadFile： ret=" + objectResult.code + "; msg =" + objectResult.msg	+ "\n");
					builder.append(" access_url= " + (objectResult.access_url == null ? "null"	: objectResult.access_url + "\n"));
					builder.append(" resource_path= " + (objectResult.resource_path == null	? "null"	: objectResult.resource_path + "\n"));
					builder.append(" url= " + (objectResult.url == null ? "null" : objectResult.url));
				}

				// The delegate receives source_url; access_url, resource_path and url are only
				// logged.
				final String succUrl = objectResult.source_url;
				Log.i(sTag,builder.toString());
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if(monitor != null) {
							monitor.onSucc(succUrl);
						}						
					}
				});
			}
			
			@Override
			public void onFailed(COSRequest request, COSResult result) {
				// Failure and cancel both map to VOICE_UPLOAD_NETWORK_FAIL; the COS result code
				// only reaches the log.
				Log.i(sTag,String.format("on failed, the errCode is %d", result.code));
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if(monitor != null) {
							monitor.onFailed(VOICE_UPLOAD_NETWORK_FAIL);
						}						
					}
				});
			}
			
			@Override
			public void onProgress(COSRequest request, final long currentSize, final long totalSize) {
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if(monitor != null) {
							monitor.onProgress(currentSize,totalSize);
						}						
					}
				});
			}
			
			@Override
			public void onCancel(COSRequest request, COSResult result) {
				Log.i(sTag,String.format("on onCancel, the errCode is %d", result.code));
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (monitor != null) {
							monitor.onFailed(VOICE_UPLOAD_NETWORK_FAIL);
						}
					}
				});
			}
		});
		
		mCos.putObject(request);
	}

    /**
     * Starts a new thread for each download, so the blocking connection and reads stay off the
     * caller's thread.
     */
    private void downloadFileImpl(final String downloadUrl, final String savePath, final ICosApiDownloadDelegate monitor) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                InputStream inp = null;
                FileOutputStream fos = null;
                try {
                    URL url = new URL(downloadUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Authorization",mSign);
                    // 设置通用的请求属性
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Accept","*/*");
                    //发送请求
                    int code = connection.getResponseCode();//发送请求,获取响应码
                    Log.i(sTag,String.format("downloadFileImpl| response code = %d", code));
                    if (code == HttpURLConnection.HTTP_OK) {
                        // getContentLength returns -1 when the server sends no length, and that
                        // value is passed as max to every onProgress call.
                        final int max = connection.getContentLength();
                        inp = connection.getInputStream();
                        File file = new File(savePath);//本地保存路径
                        // Deleting and recreating the file means a new download replaces any
                        // earlier file at savePath.
                        if (file.exists()) {//文件存在就删掉
                            file.delete();
                        }
                        file.createNewFile();//创建新文件
                        fos = new FileOutputStream(file);
                        byte[] content_byte = new byte[102400];//缓冲区,每次最多存100K
                        int len = 0;
                        long progress = 0;//总进度
                        //服务器返回的流不能用available()获得总大小,它只是估计数
                        while ((len = inp.read(content_byte)) != -1) {
                            fos.write(content_byte,0,len);
                            progress += len;//计算进度,每存储一次加一次
                            // One progress post per read. For example, a 250000-byte body read in
                            // full buffers reports 102400, 204800 and then 250000.
                            final long fprogress =progress;
                            mMainThreadHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (monitor != null) {
                                        monitor.onProgress(max, fprogress);
                                    }
                                }
                            });
                        }
                        fos.close();//关闭流
                        inp.close();//关闭流
                        // Success is posted only after the whole stream has been written and both
                        // streams closed.
                        mMainThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (monitor != null) {
                                    monitor.onSucc(savePath);
                                }
                            }
                        });
                    } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (monitor != null) {
                                    monitor.onFailed(VOICE_DOWNLOAD_REMOTEFILE_ACCESSERROR);
                                }
                            }
                        });
                    } else {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (monitor != null) {
                                    monitor.onFailed(VOICE_DOWNLOAD_NETWORK_FAIL);
                                }
                            }
                        });
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (monitor != null) {
                                monitor.onFailed(VOICE_DOWNLOAD_NETWORK_FAIL);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    mMainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (monitor != null) {
                                monitor.onFailed(VOICE_DOWNLOAD_FILE_ACCESSERROR);
                            }
                        }
                    });

                } finally {
                    // Runs on every path, including after the explicit closes above, and releases
                    // whatever streams and connection were opened.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (inp != null) {
                            inp.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
    
    public void uploadLog(final String id, final String dir, final String file){
    	// dir is joined with no separator, so it must end with one. With id "u1", file "main" and
    	// a time of 1234567890 s, the object name is android_u1_main_1234567890.log.
    	final String fileName = dir + String.format("QAVSDK_%s.log", file);
    	final String uploadName = String.format("android_%s_%s_%s.log", id,file,System.currentTimeMillis()/1000);
    	Log.i(sTag, String.format("uploadLog|fileName=%s", fileName));
    	// The limit is 204800 bytes. A missing, empty or larger log returns silently, because this
    	// method has no delegate to notify.
    	if (!checkFile(fileName, 1, 200 * 1024)) {// 限制上传log文件的大小
			return;
		}
    	
    	if(mLogSign == null){
			CosSignFetcher fetcher = new CosSignFetcher(new CosSignFetcher.ICosApiInitDelegate() {
				
				@Override
				public void onInit(boolean isSuc, String sign) {
					mLogSign = sign;
					if(!TextUtils.isEmpty(mLogSign)){
						Log.i(sTag,"get log sign succeed.");
					}else{
						Log.e(sTag,"get log sign failed");
						return;
					}
					
					// A null monitor means a log upload's result shows only in the listener's log
					// lines.
					uploadFileImpl(fileName, uploadName, mLogBucket, mLogSign, null);
				}
			});
			fetcher.doFetch(mLogBucket);
		}else{
			uploadFileImpl(fileName, uploadName, mLogBucket, mLogSign, null);
		}
    }
}
