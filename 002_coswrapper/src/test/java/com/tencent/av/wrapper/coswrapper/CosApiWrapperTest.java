/*
 * Exercises CosApiWrapper's upload, download and log upload against a local HTTP server, started
 * fresh for each test. System properties point the sign service and the COS_GZ region at that
 * server. Delegates are called on the main looper, so tests keep running the looper until a
 * Recorder reports success or a failure code. The tests also cover the early and server-side
 * failures: missing or empty files, an unreachable sign service, a refused sign, an unknown remote
 * object and an unwritable target.
 */
package com.tencent.av.wrapper.coswrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.CosServer;

/** Runs CosApiWrapper against the COS storage and sign service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CosApiWrapperTest {

	/** Records what an upload or download delegate hears, on the main thread. */
	static class Recorder implements CosApiWrapper.ICosApiUploadDelegate, CosApiWrapper.ICosApiDownloadDelegate {
		/**
		 * Keeps every callback in order, so a whole run compares as one string such as [progress
		 * 3/3, succ].
		 */
		final List<String> events = new ArrayList<String>();
		String succ;
		int failed;

		@Override
		public void onProgress(long first, long second) {
			events.add("progress " + first + "/" + second);
		}

		@Override
		public void onFailed(int errcode) {
			failed = errcode;
			events.add("failed");
		}

		@Override
		public void onSucc(String result) {
			succ = result;
			events.add("succ");
		}

		/**
		 * Counts as done after a success or any nonzero failure code.
		 */
		boolean done() {
			return succ != null || failed != 0;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	CosServer server;
	CosApiWrapper wrapper;

	@Before
	public void startServer() throws Exception {
		server = new CosServer();
		// The unreachable-sign test changes this property after createInstance and the change
		// takes effect, so the sign address is read again for each upload.
		System.setProperty("cos.sign.address", server.getAddress());
		System.setProperty("cos.endpoint.COS_GZ", server.getAddress());
		wrapper = CosApiWrapper.createInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until done holds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Allows at most 1000 rounds of 10 ms, about ten seconds. The transfer runs on other
		// threads, so the sleep gives it time, and idle then runs whatever callbacks it posted.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	File file(String name, byte[] content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	String upload(byte[] content) throws Exception {
		Recorder upload = new Recorder();
		wrapper.uploadFile(file("upload.bin", content).getPath(), upload);
		await(upload::done);
		// Passing the event list as the assertion message shows what arrived when the last event
		// is not succ.
		assertEquals(upload.events.toString(), "succ", upload.events.get(upload.events.size() - 1));
		return upload.succ;
	}

	@Test
	public void uploadReportsProgressThenTheSourceUrlAndKeepsTheSign() throws Exception {
		Recorder upload = new Recorder();
		wrapper.uploadFile(file("a.bin", new byte[] {1, 2, 3}).getPath(), upload);
		await(upload::done);
		// Three bytes fit in one write, so exactly one progress of 3/3 must come before success.
		assertEquals("[progress 3/3, succ]", upload.events.toString());
		// The success value is the source URL under the server address, with YOUR_COS_APPID and
		// the bucket opensdkgz in its path.
		assertTrue(upload.succ, upload.succ.startsWith(server.getAddress() + "/files/YOUR_COS_APPID/opensdkgz/"));
		String sign = wrapper.getCosSign();

		upload(new byte[] {4});
		// A second upload must leave the sign unchanged, and both uploads must be stored as
		// separate objects.
		assertEquals(sign, wrapper.getCosSign());
		assertEquals(2, server.getObjects().size());
	}

	@Test
	public void downloadWritesTheObjectWithProgress() throws Exception {
		String url = upload(new byte[] {9, 8, 7});
		File saved = new File(folder.getRoot(), "saved.bin");
		Recorder download = new Recorder();
		wrapper.downloadFile(url, saved.getPath(), download);
		await(download::done);
		assertEquals("[progress 3/3, succ]", download.events.toString());
		// A download's success value is the local path it wrote to.
		assertEquals(saved.getPath(), download.succ);
		assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void uploadLogSendsTheSdkLogToTheLogBucket() throws Exception {
		String dir = folder.getRoot().getPath() + File.separator;
		file("QAVSDK_7.log", "log line".getBytes());
		// Time in seconds taken before the call. The timestamp in the stored name must be at least
		// this value.
		long before = System.currentTimeMillis() / 1000;
		wrapper.uploadLog("42", dir, "7");
		await(() -> !server.getObjects().isEmpty());
		String path = server.getObjects().keySet().iterator().next();
		// uploadLog("42", dir, "7") is expected to read QAVSDK_7.log from dir and store it in
		// logopensdkgz as android_42_7_<seconds>.log.
		assertTrue(path, path.matches("/files/YOUR_COS_APPID/logopensdkgz/android_42_7_\\d+\\.log"));
		// Takes the digits between the last underscore and the four-character .log suffix.
		assertTrue(Long.parseLong(path.substring(path.lastIndexOf('_') + 1, path.length() - 4)) >= before);
		assertArrayEquals("log line".getBytes(), server.getObjects().get(path));
	}

	@Test
	public void applyMessageKeyOnlyLogsItsArguments() {
		wrapper.applyMessageKey("url", "POST", "p=1", "agent");
		// The four arguments must appear in order under the labels appid, bucket, region and sign.
		assertEquals("applyMessageKey| appid=url, bucket=POST, region=p=1, sign=agent",
				ShadowLog.getLogsForTag("CosApiWrapper").get(0).msg);
	}

	@Test
	public void uploadOfAMissingOrEmptyFileFailsAtOnce() throws Exception {
		Recorder missing = new Recorder();
		wrapper.uploadFile(new File(folder.getRoot(), "none").getPath(), missing);
		Recorder empty = new Recorder();
		wrapper.uploadFile(file("empty", new byte[0]).getPath(), empty);
		// Both failures are checked without running the looper, so they must be reported before
		// uploadFile returns. Nothing reaches the server.
		assertEquals(CosApiWrapper.VOICE_UPLOAD_FILE_ACCESSERROR, missing.failed);
		assertEquals(CosApiWrapper.VOICE_UPLOAD_FILE_ACCESSERROR, empty.failed);
		assertTrue(server.getObjects().isEmpty());
	}

	@Test
	public void uploadFailsWhenTheSignServiceIsUnreachableOrTheServerRefusesTheSign() throws Exception {
		// Binds a free port and closes it again, so a connection to that port is refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("cos.sign.address", "http://127.0.0.1:" + closedPort);
		Recorder unsigned = new Recorder();
		wrapper.uploadFile(file("a.bin", new byte[] {1}).getPath(), unsigned);
		await(unsigned::done);
		assertEquals(CosApiWrapper.VOICE_UPLOAD_SIGN_CHECK_FAIL, unsigned.failed);

		// With mSign set by hand, the failure is a network failure, not a sign failure, even
		// though the sign service is still unreachable. So the stored sign is used without asking
		// the service, and the server's refusal maps to VOICE_UPLOAD_NETWORK_FAIL.
		wrapper.mSign = "forged";
		Recorder refused = new Recorder();
		wrapper.uploadFile(file("a.bin", new byte[] {1}).getPath(), refused);
		await(refused::done);
		assertEquals(CosApiWrapper.VOICE_UPLOAD_NETWORK_FAIL, refused.failed);
		assertTrue(server.getObjects().isEmpty());
	}

	@Test
	public void downloadOfAnUnknownObjectOrToAnUnwritablePathFails() throws Exception {
		String url = upload(new byte[] {1});
		Recorder unknown = new Recorder();
		// An unknown object on the server gives the remote access error. A target inside a folder
		// that does not exist gives the local file access error.
		wrapper.downloadFile(url + "-none", new File(folder.getRoot(), "x").getPath(), unknown);
		await(unknown::done);
		assertEquals(CosApiWrapper.VOICE_DOWNLOAD_REMOTEFILE_ACCESSERROR, unknown.failed);

		Recorder unwritable = new Recorder();
		wrapper.downloadFile(url, new File(folder.getRoot(), "no/such/dir").getPath(), unwritable);
		await(unwritable::done);
		assertEquals(CosApiWrapper.VOICE_DOWNLOAD_FILE_ACCESSERROR, unwritable.failed);
	}
}
