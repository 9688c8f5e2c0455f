/*
 * Each call makes a new Handler, but all of them share the one main queue, so posts from any
 * thread keep their order.
 */
package com.tencent.av.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands tasks to the main looper, where they run later, in the order they were posted.
 */
public class AVUILoopProxy {
	
	public static void postTaskToMainLooper(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
