/*
 * Tests AVMSFNetwork by subclassing it and recording each on* callback instead of handing it on.
 * The bridge's results are queued on the main looper, so a test calls bridge methods, then
 * deliver() runs the looper and returns what arrived since the last deliver. Setup initializes the
 * bridge with a fixed account, and its onInit result stays queued, so most tests first discard one
 * deliver. The tests cover init and uninit, pair and multi-room command routing with their seq
 * numbers, id mapping both ways, and the error results.
 */
package com.tencent.av.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.TIMManager;
import com.tencent.openqq.IMError;
import com.tencent.openqq.IMSdkInt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Drives AVMSFNetwork as the native engine does, against the IM SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AVMSFNetworkTest {

	/** The native engine's stand-in: records what the native on* methods receive. */
	static class RecordingNetwork extends AVMSFNetwork {
		/**
		 * Each row is {method name, retCode, payload}, where the payload is the info object or the
		 * own tiny id. onUninit puts null there, so tests can compare whole rows with
		 * assertArrayEquals.
		 */
		final List<Object[]> received = new ArrayList<Object[]>();

		@Override
		public void onInit(int retCode, long selfTinyId) {
			received.add(new Object[] {"onInit", retCode, selfTinyId});
		}

		@Override
		public void onUninit(int retCode) {
			received.add(new Object[] {"onUninit", retCode, null});
		}

		@Override
		public void onRecvCmd(int retCode, CmdOperInfo info) {
			received.add(new Object[] {"onRecvCmd", retCode, info});
		}

		@Override
		public void onOpenId2TinyId(int retCode, IdOperInfo info) {
			received.add(new Object[] {"onOpenId2TinyId", retCode, info});
		}

		@Override
		public void onTinyId2OpenId(int retCode, IdOperInfo info) {
			received.add(new Object[] {"onTinyId2OpenId", retCode, info});
		}

		/** Runs what was posted to the main looper and returns what native code received. */
		List<Object[]> deliver() {
			// Robolectric's idle runs every task queued so far on the main looper, in order,
			// including any that those tasks queue.
			shadowOf(Looper.getMainLooper()).idle();
			// Copying and then clearing makes each deliver return only the callbacks since the
			// previous deliver.
			List<Object[]> calls = new ArrayList<Object[]>(received);
			received.clear();
			return calls;
		}
	}

	RecordingNetwork net;

	@Before
	public void init() {
		AVContext.Config config = new AVContext.Config();
		config.account_type = "884";
		config.app_id_at3rd = "1400001234";
		config.identifier = "alice";
		config.sdk_app_id = 1400001234;
		net = new RecordingNetwork();
		// The bridge is initialized before every test; its onInit callback is not delivered until
		// the test first runs the looper.
		net.init(RuntimeEnvironment.getApplication(), config);
	}

	/**
	 * CmdOperInfo holds channel, room and server as plain ints, so the enums go in by ordinal. len
	 * follows the buffer and is 0 for null. relationId is fixed and no assertion reads it.
	 */
	static AVMSFNetwork.CmdOperInfo cmd(int seq, AVMSFNetwork.CMD_CHANNEL_TYPE channel, AVMSFNetwork.ROOM_TYPE room,
			AVMSFNetwork.SERVER_TYPE server, byte[] buf) {
		AVMSFNetwork.CmdOperInfo info = new AVMSFNetwork.CmdOperInfo();
		info.seq = (short) seq;
		info.relationId = 1001;
		info.cmdChannelType = channel.ordinal();
		info.roomType = room.ordinal();
		info.serverType = server.ordinal();
		info.cmdBuf = buf;
		info.len = buf == null ? 0 : buf.length;
		return info;
	}

	/**
	 * Checks neither serverType nor relationId. Buffer and len are compared together, so an error
	 * reply is expected to carry a null buffer and len 0.
	 */
	static void assertCmd(Object[] call, int retCode, int seq, AVMSFNetwork.CMD_CHANNEL_TYPE channel,
			AVMSFNetwork.ROOM_TYPE room, byte[] buf) {
		assertEquals("onRecvCmd", call[0]);
		assertEquals(retCode, call[1]);
		AVMSFNetwork.CmdOperInfo info = (AVMSFNetwork.CmdOperInfo) call[2];
		assertEquals(seq, info.seq);
		assertEquals(channel.ordinal(), info.cmdChannelType);
		assertEquals(room.ordinal(), info.roomType);
		assertArrayEquals(buf, info.cmdBuf);
		assertEquals(buf == null ? 0 : buf.length, info.len);
	}

	/**
	 * The fixed seq 9 lets a test check that the reply keeps the request's seq.
	 */
	static AVMSFNetwork.IdOperInfo ids(String... identifiers) {
		AVMSFNetwork.IdOperInfo info = new AVMSFNetwork.IdOperInfo();
		info.seq = 9;
		info.identifierList = identifiers;
		return info;
	}

	/**
	 * The empty list before deliver shows that onInit is never called inside init. The own tiny id
	 * reported must equal the IM SDK's and be nonzero, and uninit's result also arrives only
	 * through the looper.
	 */
	@Test
	public void initReportsOwnTinyIdLaterAndUninitReportsOk() {
		assertTrue(net.received.isEmpty());
		List<Object[]> calls = net.deliver();
		assertEquals(1, calls.size());
		assertArrayEquals(new Object[] {"onInit", AVMSFNetwork.AV_OK, IMSdkInt.get().getTinyId()}, calls.get(0));
		assertNotEquals(0L, calls.get(0)[2]);

		net.uninit();
		assertArrayEquals(new Object[] {"onUninit", AVMSFNetwork.AV_OK, null}, net.deliver().get(0));
	}

	/**
	 * Trace: a PAIR C2S_REQUEST with seq 7 and bytes {1,2} comes back as an S2C_REQUEST with seq 0
	 * and the same bytes. Answering that as an S2C_RESPONSE with seq 0 and {3} must yield a
	 * C2S_RESPONSE carrying the first request's seq 7.
	 */
	@Test
	public void pairRequestIsPushedAsServerRequestAndItsResponseComesBackWithSeq() {
		net.deliver();
		net.sendCmd(cmd(7, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_REQUEST, AVMSFNetwork.ROOM_TYPE.PAIR,
				AVMSFNetwork.SERVER_TYPE.NULL, new byte[] {1, 2}));
		List<Object[]> calls = net.deliver();
		assertEquals(1, calls.size());
		assertCmd(calls.get(0), AVMSFNetwork.AV_OK, 0, AVMSFNetwork.CMD_CHANNEL_TYPE.S2C_REQUEST,
				AVMSFNetwork.ROOM_TYPE.PAIR, new byte[] {1, 2});

		net.sendCmd(cmd(0, AVMSFNetwork.CMD_CHANNEL_TYPE.S2C_RESPONSE, AVMSFNetwork.ROOM_TYPE.PAIR,
				AVMSFNetwork.SERVER_TYPE.NULL, new byte[] {3}));
		calls = net.deliver();
		assertEquals(1, calls.size());
		assertCmd(calls.get(0), AVMSFNetwork.AV_OK, 7, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_RESPONSE,
				AVMSFNetwork.ROOM_TYPE.PAIR, new byte[] {3});
	}

	/**
	 * Two MULTI requests, one to the APP server and one to the INFO server, each come back as a
	 * C2S_RESPONSE with their own seq and bytes, in the order they were sent.
	 */
	@Test
	public void multiRoomRequestsReachAppAndInfoServersAndRepliesKeepTheirSeq() {
		net.deliver();
		net.sendCmd(cmd(3, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_REQUEST, AVMSFNetwork.ROOM_TYPE.MULTI,
				AVMSFNetwork.SERVER_TYPE.APP, new byte[] {5}));
		net.sendCmd(cmd(4, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_REQUEST, AVMSFNetwork.ROOM_TYPE.MULTI,
				AVMSFNetwork.SERVER_TYPE.INFO, new byte[] {6}));
		List<Object[]> calls = net.deliver();
		assertEquals(2, calls.size());
		assertCmd(calls.get(0), AVMSFNetwork.AV_OK, 3, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_RESPONSE,
				AVMSFNetwork.ROOM_TYPE.MULTI, new byte[] {5});
		assertCmd(calls.get(1), AVMSFNetwork.AV_OK, 4, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_RESPONSE,
				AVMSFNetwork.ROOM_TYPE.MULTI, new byte[] {6});
	}

	/**
	 * The mapping must be stable and distinct: two open ids get different tiny ids, and asking
	 * again for "carol" gives her earlier tiny id. The reverse lookup returns names in the order
	 * of the given tiny ids and keeps that list as given.
	 */
	@Test
	public void openIdsMapToTinyIdsAndBack() {
		net.deliver();
		net.openId2TinyId(ids("bob", "carol"));
		Object[] call = net.deliver().get(0);
		assertEquals("onOpenId2TinyId", call[0]);
		assertEquals(AVMSFNetwork.AV_OK, call[1]);
		AVMSFNetwork.IdOperInfo found = (AVMSFNetwork.IdOperInfo) call[2];
		assertEquals(9, found.seq);
		assertArrayEquals(new String[] {"bob", "carol"}, found.identifierList);
		assertNotEquals(found.tinyIdList[0], found.tinyIdList[1]);

		net.openId2TinyId(ids("carol"));
		assertEquals(found.tinyIdList[1], ((AVMSFNetwork.IdOperInfo) net.deliver().get(0)[2]).tinyIdList[0]);

		AVMSFNetwork.IdOperInfo back = new AVMSFNetwork.IdOperInfo();
		back.tinyIdList = new long[] {found.tinyIdList[1], found.tinyIdList[0]};
		net.tinyId2OpenId(back);
		call = net.deliver().get(0);
		assertEquals("onTinyId2OpenId", call[0]);
		assertEquals(AVMSFNetwork.AV_OK, call[1]);
		assertArrayEquals(new String[] {"carol", "bob"}, ((AVMSFNetwork.IdOperInfo) call[2]).identifierList);
		assertArrayEquals(back.tinyIdList, ((AVMSFNetwork.IdOperInfo) call[2]).tinyIdList);
	}

	@Test
	public void ownTinyIdAndLogDirComeFromTheImSdk() {
		assertEquals(IMSdkInt.get().getTinyId(), net.getTinyId());
		assertEquals(TIMManager.getInstance().getLogPath(), AVMSFNetwork.getLogDir());
	}

	/**
	 * The empty buffer to the APP server is expected to fail with AV_ERR_IMSDK_FAILED, seq 5, room
	 * MULTI and no buffer.
	 */
	@Test
	public void imErrorsGive6020AndTimeoutsGive6021WithTheSeq() {
		net.deliver();
		net.sendCmd(cmd(5, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_REQUEST, AVMSFNetwork.ROOM_TYPE.MULTI,
				AVMSFNetwork.SERVER_TYPE.APP, new byte[0]));
		// Calls the pair-response callback directly with IMError.TIMEOUT. It must report
		// AV_ERR_IMSDK_TIMEOUT, the seq given to its constructor, and room PAIR.
		net.new CallbackC2SResponePair((short) 6).onError(IMError.TIMEOUT, "no answer");
		List<Object[]> calls = net.deliver();
		assertCmd(calls.get(0), AVMSFNetwork.AV_ERR_IMSDK_FAILED, 5, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_RESPONSE,
				AVMSFNetwork.ROOM_TYPE.MULTI, null);
		assertCmd(calls.get(1), AVMSFNetwork.AV_ERR_IMSDK_TIMEOUT, 6, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_RESPONSE,
				AVMSFNetwork.ROOM_TYPE.PAIR, null);
	}

	/**
	 * An empty open id list and a tiny id nobody has both fail with AV_ERR_IMSDK_FAILED. Both
	 * result arrays must be empty, not null.
	 */
	@Test
	public void emptyLookupResultsGive6020WithEmptyArrays() {
		net.deliver();
		net.openId2TinyId(ids());
		AVMSFNetwork.IdOperInfo unknown = new AVMSFNetwork.IdOperInfo();
		unknown.tinyIdList = new long[] {Long.MAX_VALUE};
		net.tinyId2OpenId(unknown);
		List<Object[]> calls = net.deliver();
		assertEquals(2, calls.size());
		for (Object[] call : calls) {
			assertEquals(AVMSFNetwork.AV_ERR_IMSDK_FAILED, call[1]);
			assertEquals(0, ((AVMSFNetwork.IdOperInfo) call[2]).identifierList.length);
			assertEquals(0, ((AVMSFNetwork.IdOperInfo) call[2]).tinyIdList.length);
		}
	}

	/**
	 * A MULTI request with SERVER_TYPE.NULL must produce no callback at all, not even an error.
	 */
	@Test
	public void multiRoomCommandWithoutServerGetsNoCallback() {
		net.deliver();
		net.sendCmd(cmd(8, AVMSFNetwork.CMD_CHANNEL_TYPE.C2S_REQUEST, AVMSFNetwork.ROOM_TYPE.MULTI,
				AVMSFNetwork.SERVER_TYPE.NULL, new byte[] {1}));
		assertTrue(net.deliver().isEmpty());
	}
}
