/*
 * Stand-in for the phone's media player, on Robolectric's ShadowMediaPlayer (named in
 * src/test/resources/robolectric.properties): start() and pause() on a player that has no track yet
 * change nothing, as on a phone; a file plays for the length its own WAV header gives, a missing file is
 * refused by setDataSource and a file whose header can't be read fails to prepare. A plain
 * stand-in, not Android's media framework: it decodes no sound.
 */
package com.jalroria.music.stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(MediaPlayer.class)
public class PhonePlayer extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected void setDataSource(String path) throws IOException {
		addMediaInfo(DataSource.toDataSource(path), new MediaInfo(wavMillis(path), 0));
		super.setDataSource(path);
	}

	@Implementation
	@Override
	protected void prepare() {
		if (getMediaInfo().duration < 0) {
			PhonePlayer.<RuntimeException>raise(new IOException("Prepare failed.: status=0x1"));
		}
		super.prepare();
	}

	@Implementation
	@Override
	protected void start() {
		if (isPrepared()) {
			super.start();
		}
	}

	@Implementation
	@Override
	protected void _pause() {
		if (isPrepared()) {
			super._pause();
		}
	}

	/** The play time that a RIFF/WAVE file's fmt and data chunks give, or -1 when it is no such file. */
	private static int wavMillis(String path) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(path));
		try {
			byte[] head = new byte[12];
			in.readFully(head);
			if (!"RIFFWAVE".equals(new String(head, 0, 4, "US-ASCII") + new String(head, 8, 4, "US-ASCII"))) {
				return -1;
			}
			long byteRate = 0;
			byte[] chunk = new byte[8];
			while (true) {
				in.readFully(chunk);
				String id = new String(chunk, 0, 4, "US-ASCII");
				int size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				if (id.equals("data") && byteRate > 0) {
					return (int) (size * 1000L / byteRate);
				}
				if (id.equals("fmt ")) {
					byte[] fmt = new byte[16];
					in.readFully(fmt);
					byteRate = ByteBuffer.wrap(fmt, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
					size -= fmt.length;
				}
				in.skipBytes(size + (size & 1));
			}
		} catch (IOException e) {
			return -1;
		} finally {
			in.close();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void raise(Throwable t) throws T {
		throw (T) t;
	}
}
