/*
 * Feeds raw frames to MusicApplication.mHandler as MESSAGE_READ messages and checks the extras of
 * the broadcast it sends back. read turns a hex string into bytes and clears earlier broadcasts.
 * It then posts the message with the byte count as arg1, runs the main looper, and returns the
 * first broadcast's extras, or null when none was sent. Each assertion therefore covers exactly
 * one frame.
 */
package com.jalroria.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.stubs.MusicBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.List;

/** The rules MusicApplication.mHandler reads box frames by. */
@RunWith(RobolectricTestRunner.class)
public class FrameParsingTest {

	@Before
	public void setUp() {
		MusicApplication.initLocalFileMusic();
	}

	private static String hex(String ascii) {
		return MusicBox.hex(ascii.getBytes());
	}

	/** Hands count bytes of the buffer to the handler as the service does; the broadcast's extras. */
	private Bundle read(int count, String hexBuffer) {
		// The leading "1" keeps leading zero bytes through BigInteger. For "00ff", the number
		// 0x100ff gives {01, 00, ff}, and dropping the first byte leaves {00, ff}.
		byte[] b = new BigInteger("1" + hexBuffer, 16).toByteArray();
		byte[] buffer = java.util.Arrays.copyOfRange(b, 1, b.length);
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		MusicApplication.mHandler.obtainMessage(MusicApplication.MESSAGE_READ, count, -1, buffer).sendToTarget();
		// The handler only runs once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.isEmpty() ? null : sent.get(0).getExtras();
	}

	private Bundle read(String hex) {
		// Counts the whole buffer: "564f1234" is 4 bytes.
		return read(hex.length() / 2, hex);
	}

	@Test
	public void shortFrameIsReadOnlyUpToItsCount() {
		// a 9-byte song name frame in a buffer still holding older bytes
		Bundle b = read(9, hex("CSMN") + "0300" + hex("abc") + "ffffffff");
		// The 4 tag bytes plus 5 data bytes make the 9 counted, so the trailing ff bytes are never
		// read.
		assertEquals("0300616263", b.getString("com.jalroria.music.csmn"));
		// The same holds for an 8-byte frame: the two bytes after the count are ignored.
		assertEquals("CHWJD001", read(8, hex("CHWJD001") + "4142").getString("com.jalroria.music.model"));
	}

	@Test
	public void severalRecordsInOneFrame() {
		Bundle b = read(hex("CSMU") + "000200050010012c01" + "564f000c");
		assertEquals("000200050010012c01", b.getString("com.jalroria.music.csmu"));
		// The second record in the same buffer is read as a number: 0x000c is 12.
		assertEquals(12, b.getInt("com.jalroria.music.vo"));

		// a full 16-byte name field, then two "M" segments: the last segment read wins
		String name = "1201" + "61626364656667686970717273747576";
		String m1 = "4d" + "00000000000000000000000000000000000000";
		b = read(hex("CSMN") + name.substring(0, 32) + m1 + "4d" + "7778");
		// The name field stops after 16 bytes, before the first segment starts.
		assertEquals(name.substring(0, 32), b.getString("com.jalroria.music.csmn"));
		assertEquals("7778", b.getString("com.jalroria.music.m"));
	}

	@Test
	public void modeStatusAndListFrames() {
		// The mode byte is mapped, not copied: 03 gives 1, 01 and 02 both give 3, and OPAU with no
		// byte gives 2.
		assertEquals(1, read(hex("OPMU") + "03").getInt("com.jalroria.music.musicmode"));
		assertEquals(3, read(hex("OPMU") + "01").getInt("com.jalroria.music.musicmode"));
		assertEquals(3, read(hex("OPMU") + "02").getInt("com.jalroria.music.musicmode"));
		assertEquals(2, read(hex("OPAU")).getInt("com.jalroria.music.musicmode"));
		// an unknown mode, like a frame with no known tag, broadcasts nothing
		assertNull(read(hex("OPMU") + "07"));
		assertNull(read(hex("XYZ")));

		// The byte is read unsigned: ff gives 255, not -1.
		assertEquals(255, read(hex("MS") + "ff").getInt("com.jalroria.music.btorder"));
		assertEquals(0x1234, read("564f1234").getInt("com.jalroria.music.vo"));
		assertEquals(80, read(hex("BV") + "50").getInt("com.jalroria.music.bluetoothpower"));
		// Only the first 14 of the 16 bytes reach the broadcast string.
		assertEquals("494f010000000000010000000000", read("494f01000000000001000000000000ff").getString("com.jalroria.music.io"));
		// The list string is broadcast with 9999 placed in front of the frame's hex.
		assertEquals("99995301" + "6162", read("53016162").getString("com.jalroria.music.musiclist"));
		assertEquals("999900ff", read("00ff").getString("com.jalroria.music.musiclist"));
		assertEquals("IMEI42", read(hex("IMEI42")).getString("com.jalroria.music.boxid"));
	}
}
