/*
 * Checks that the room enter-parameter constructors keep their arguments, and that the default
 * hooks of the pair and multi-embed delegates each write one log line. The lines are read back
 * from Robolectric's captured log.
 */
package com.tencent.av.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AVRoomTest {

	/**
	 * Returns the message text of each line logged under the tag, in the order it was logged.
	 */
	static List<String> messages(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void enterRoomParamsHoldWhatIsGiven() {
		AVRoomPair.EnterRoomParam pair = new AVRoomPair.EnterRoomParam(42L, 1, "bob");
		assertEquals(42L, pair.room_id);
		assertEquals(1, pair.mode);
		assertEquals("bob", pair.peer_identifier);

		byte[] auth = {7};
		AVRoomMulti.EnterRoomParam multi = new AVRoomMulti.EnterRoomParam(8, 0xffL, auth, "host", 2);
		assertEquals(8, multi.app_room_id);
		assertEquals(0xffL, multi.auth_bits);
		// assertSame: the auth buffer must be kept by reference, not copied.
		assertSame(auth, multi.auth_buffer);
		assertEquals("host", multi.av_control_role);
		assertEquals(2, multi.audio_category);
	}

	/**
	 * The two tags differ only in case. The embed delegate's exit and endpoint hooks must log
	 * under SdkJni, after the pair's lines, while its own three hooks log under SDKJni. Array
	 * arguments are expected to show up only as a count, or not at all.
	 */
	@Test
	public void delegateDefaultsLogEachEventUnderTheirTags() {
		AVRoom.Delegate pair = new AVRoomPair.Delegate();
		pair.onEnterRoomComplete(0);
		pair.OnPrivilegeDiffNotify(3);
		AVRoomMultiEmbed.Delegate embed = new AVRoomMultiEmbed.Delegate();
		embed.onExitRoomComplete(1);
		embed.onEndpointsUpdateInfo(2, new String[] {"bob"});
		embed.OnUserVideoStateChanged(1, new AVEndpoint[1]);
		embed.OnRoomEmbedS2CNotify(5, null, null);
		embed.OnRoomEmbedC2SCallback(0, 6, null);

		assertArrayEquals(new String[] {"onEnterRoomComplete. result = 0", "OnPrivilegeDiffNotify. privilege = 3",
				"onExitRoomComplete. result = 1", "onEndpointsUpdateInfo. eventid = 2"},
				messages("SdkJni").toArray());
		assertArrayEquals(new String[] {"OnUserVideoStateChanged. endpointCount = 1", "OnRoomEmbedS2CNotify. cmd = 5.",
				"OnRoomEmbedC2SCallback. result = 0, subCmd = 6"}, messages("SDKJni").toArray());
	}
}
