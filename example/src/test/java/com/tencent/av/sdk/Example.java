/*
 * Walks through the library as a caller would, printing every callback. It uploads two files to
 * COS, downloads each back, compares the bytes, tries a missing file and uploads a log. Then it
 * drives the AV network bridge through init, pair and multi-room commands, both id lookups and
 * uninit. One local server serves both the sign service and storage. Results arrive through the
 * main looper, so each step that needs a result idles the looper until that result has come.
 */
package com.tencent.av.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.av.wrapper.coswrapper.CosApiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.CosServer;

/**
 * The library's callers' part, with Robolectric as the Android host. README.md gives the command
 * that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Stand-in for the native AV engine: prints what its native on* methods receive, and answers a
	 * server request with a response, as the engine would.
	 */
	static class PrintingEngine extends AVMSFNetwork {
		/**
		 * Holds the last open-id lookup result, which later becomes the input of the reverse
		 * lookup. It is set by a callback run on the main looper and read by the await loop.
		 */
		IdOperInfo lastIds;

		@Override
		public void onInit(int retCode, long selfTinyId) {
			System.out.println("onInit: retCode=" + retCode + ", own tiny id=" + selfTinyId);
		}

		@Override
		public void onUninit(int retCode) {
			System.out.println("onUninit: retCode=" + retCode);
		}

		@Override
		public void onRecvCmd(int retCode, CmdOperInfo info) {
			// Error replies can carry no buffer, hence the null check.
			String text = info.cmdBuf == null ? null : new String(info.cmdBuf);
			// Channel and room arrive as ints; values()[ordinal] turns them back into enum names,
			// which relies on the enum order matching the bridge's ordinals.
			System.out.println("onRecvCmd: retCode=" + retCode + ", seq=" + info.seq + ", "
					+ CMD_CHANNEL_TYPE.values()[info.cmdChannelType] + "/" + ROOM_TYPE.values()[info.roomType] + ", cmd=" + text);
			// Only successful server requests are answered. Replies to them are not answered
			// again, so this cannot loop. The answer goes out with seq 0, and the bridge is
			// expected to restore the pair request's own seq on the reply.
			if (retCode == AV_OK && info.cmdChannelType == CMD_CHANNEL_TYPE.S2C_REQUEST.ordinal()) {
				sendCmd(cmd(0, CMD_CHANNEL_TYPE.S2C_RESPONSE, ROOM_TYPE.PAIR, SERVER_TYPE.NULL, "answer to " + text));
			}
		}

		@Override
		public void onOpenId2TinyId(int retCode, IdOperInfo info) {
			lastIds = info;
			System.out.println("onOpenId2TinyId: retCode=" + retCode + ", " + Arrays.toString(info.identifierList)
					+ " -> " + Arrays.toString(info.tinyIdList));
		}

		@Override
		public void onTinyId2OpenId(int retCode, IdOperInfo info) {
			System.out.println("onTinyId2OpenId: retCode=" + retCode + ", " + Arrays.toString(info.tinyIdList)
					+ " -> " + Arrays.toString(info.identifierList));
		}
	}

	/** Prints what an upload or download reports. */
	static class Printer implements CosApiWrapper.ICosApiUploadDelegate, CosApiWrapper.ICosApiDownloadDelegate {
		String succ;
		int failed;

		@Override
		public void onProgress(long first, long second) {
			System.out.println("  onProgress: " + first + ", " + second);
		}

		@Override
		public void onFailed(int errcode) {
			failed = errcode;
			System.out.println("  onFailed: 0x" + Integer.toHexString(errcode));
		}

		@Override
		public void onSucc(String result) {
			succ = result;
			System.out.println("  onSucc: " + result);
		}

		boolean done() {
			return succ != null || failed != 0;
		}
	}

	/**
	 * Unlike the test helper, this builds the buffer from text, which must not be null, and leaves
	 * relationId at 0.
	 */
	static AVMSFNetwork.CmdOperInfo cmd(int seq, AVMSFNetwork.CMD_CHANNEL_TYPE channel, AVMSFNetwork.ROOM_TYPE room,
			AVMSFNetwork.SERVER_TYPE server, String text) {
		AVMSFNetwork.CmdOperInfo info = new AVMSFNetwork.CmdOperInfo();
		info.seq = (short) seq;
		info.cmdChannelType = channel.ordinal();
		info.roomType = room.ordinal();
		info.serverType = server.ordinal();
		info.cmdBuf = text.getBytes();
		info.len = info.cmdBuf.length;
		return info;
	}

	/** Runs the main looper, where the results arrive, until done holds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Has no time limit, so a callback that never comes hangs the run.
		while (!done.getAsBoolean()) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		CosServer server = new CosServer();
		System.setProperty("cos.sign.address", server.getAddress());
		System.setProperty("cos.endpoint.COS_GZ", server.getAddress());
		CosApiWrapper cos = CosApiWrapper.createInstance(RuntimeEnvironment.getApplication());
		File folder = Files.createTempDirectory("example").toFile();

		System.out.println("== Storage");
		for (String name : new String[] {"first.txt", "second.txt"}) {
			File file = new File(folder, name);
			Files.write(file.toPath(), ("content of " + name).getBytes());
			System.out.println("upload " + file);
			Printer upload = new Printer();
			cos.uploadFile(file.getPath(), upload);
			await(upload::done);
			File back = new File(folder, "back-" + name);
			System.out.println("download " + upload.succ + " to " + back);
			Printer download = new Printer();
			cos.downloadFile(upload.succ, back.getPath(), download);
			await(download::done);
			System.out.println("bytes match: " + Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(back.toPath())));
		}
		System.out.println("upload of a file that does not exist");
		// A missing file fails before uploadFile returns, so its failure prints at once and this
		// Printer is not awaited.
		cos.uploadFile(new File(folder, "none.txt").getPath(), new Printer());

		System.out.println("== Log upload");
		// The log goes into the IM SDK's log folder under the QAVSDK_ prefix, so that uploadLog
		// with the name "example" finds it.
		Files.write(new File(AVMSFNetwork.getLogDir(), "QAVSDK_example.log").toPath(), "a log line\n".getBytes());
		cos.uploadLog("1001", AVMSFNetwork.getLogDir(), "example");
		// uploadLog takes no delegate, so the run waits until an object appears under
		// logopensdkgz.
		await(() -> server.getObjects().keySet().stream().anyMatch(path -> path.contains("/logopensdkgz/")));

		System.out.println("== Network bridge");
		PrintingEngine engine = new PrintingEngine();
		AVContext.Config config = new AVContext.Config();
		config.account_type = "884";
		config.app_id_at3rd = "1400001234";
		config.identifier = "alice";
		config.sdk_app_id = 1400001234;
		engine.init(RuntimeEnvironment.getApplication(), config);
		// The commands are sent while init's result is still queued; they print after onInit once
		// the looper runs.
		engine.sendCmd(cmd(1, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_REQUEST, AVMSFNetwork.ROOM_TYPE.PAIR,
				AVMSFNetwork.SERVER_TYPE.NULL, "pair request"));
		engine.sendCmd(cmd(2, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_REQUEST, AVMSFNetwork.ROOM_TYPE.MULTI,
				AVMSFNetwork.SERVER_TYPE.APP, "app request"));
		engine.sendCmd(cmd(3, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_REQUEST, AVMSFNetwork.ROOM_TYPE.MULTI,
				AVMSFNetwork.SERVER_TYPE.INFO, "info request"));
		AVMSFNetwork.IdOperInfo ids = new AVMSFNetwork.IdOperInfo();
		ids.identifierList = new String[] {"alice", "bob"};
		engine.openId2TinyId(ids);
		// Only the lookup result is awaited. The queued init and command callbacks run in the same
		// idles and print first.
		await(() -> engine.lastIds != null);
		// Feeding the lookup's own result back should map its tiny ids to the same names again.
		engine.tinyId2OpenId(engine.lastIds);
		engine.uninit();
		// One more idle delivers the reverse lookup and uninit results before the server stops.
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}
}
