/*
 * Stand-in for the TimesBaby music box (a BLE speaker with four lights and a TF card), on
 * Robolectric's Bluetooth shadows. It advertises as "TimesBaby-BLE", takes the app's GATT
 * connection with service fff0 (fff1 takes AT commands and notifies the answers, fff5 takes a
 * volume level, fff7 a song number), keeps its own state (lights, volume, songs, mode) and answers
 * with the frames the app parses in MusicApplication.mHandler. A plain stand-in, not the box's
 * firmware. API: /tmp/team/box.md.
 */
package com.jalroria.music.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.jalroria.music.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MusicBox {
	public static final String NAME = "TimesBaby-BLE";
	public static final UUID SERVICE = uuid("fff0");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** One write of the app to the box. */
	public static class Write {
		public final String chac; // "fff1" .. "fff8"
		public final byte[] data;

		Write(String chac, byte[] data) {
			this.chac = chac;
			this.data = data;
		}

		/** The bytes as text, one char a byte: "AT#SPOT011e". */
		public String text() {
			return new String(data, StandardCharsets.ISO_8859_1);
		}

		/** The AT command name ("AT#GTUC"), or the text when shorter. */
		public String command() {
			String t = text();
			return t.length() > 7 ? t.substring(0, 7) : t;
		}

		/** The bytes after the 7-char command name. */
		public byte[] args() {
			return data.length > 7 ? Arrays.copyOfRange(data, 7, data.length) : new byte[0];
		}

		@Override
		public String toString() {
			return chac + " " + text();
		}
	}

	/** A song on the box's TF card. */
	public static class Song {
		public final String name;
		public final boolean utf16; // charset byte 1 (UTF-16LE), else 0 (GBK)
		public final int seconds;

		public Song(String name, boolean utf16, int seconds) {
			this.name = name;
			this.utf16 = utf16;
			this.seconds = seconds;
		}

		byte[] bytes() {
			return name.getBytes(utf16 ? StandardCharsets.UTF_16LE : Charset.forName("GBK"));
		}
	}

	public final String address;
	private final BluetoothDevice device;
	/** What the box answers to AT#GTHW ("CHW" + model) and AT#GTUC (this whole text). */
	public String model = "JD001";
	public String boxId = "IMEI860012345678901";
	/** Its state: volume 0-15, lights snow/flash/inner/outer, songs, 1-based current song. */
	public int volume = 8;
	public final boolean[] lights = new boolean[4];
	public final List<Song> songs = new ArrayList<Song>();
	public int current = 1;
	public boolean playing;
	public boolean tfMode = true;
	public String loop = "";          // "LOAL", "LOSI" or "LORA" as last set
	public int offMinutes = -1;       // delay set by AT#SPOT, -1 when none
	/** Everything the app wrote, in order. */
	public final List<Write> writes = new ArrayList<Write>();

	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic fff1;
	private boolean connected;
	private boolean notifying;
	private int playedAt; // seconds played when 'since' was taken
	private long since;

	/** A box at this address, switched on and in range, with two songs on its card. */
	public MusicBox(String address) {
		this.address = address;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(NAME);
		shadow.setGattConnectionInterceptor(this::accept);
		songs.add(new Song("Song One", false, 200));
		songs.add(new Song("第二首", true, 180));
	}

	/**
	 * What the host does for the app before MainFragment starts: Bluetooth on, the phone paired with
	 * the box's audio side, and bindService of BluetoothLeService served (Robolectric creates no
	 * service on its own). Returns the service.
	 */
	public static BluetoothLeService hostBluetooth(Application application) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pairAudio();
		Intent intent = new Intent(application, BluetoothLeService.class);
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
		IBinder binder = service.onBind(intent);
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, BluetoothLeService.class), binder);
		return service;
	}

	/** Pairs the phone with the box's audio side, a classic device named "TimesBaby". */
	private static void pairAudio() {
		BluetoothDevice audio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:A2");
		shadowOf(audio).setName("TimesBaby");
		shadowOf(audio).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(audio));
	}

	/** One advertisement: every LE scan running on the phone sees the box. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, -50, new byte[0]);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/** True once the app turned on fff1's notifications (its CCCD). */
	public boolean isNotifying() {
		return connected && notifying;
	}

	/** The AT command names written to fff1, in order. */
	public List<String> commands() {
		List<String> list = new ArrayList<String>();
		for (Write w : writes) {
			if (w.chac.equals("fff1"))
				list.add(w.command());
		}
		return list;
	}

	public Write lastWrite() {
		return writes.isEmpty() ? null : writes.get(writes.size() - 1);
	}

	/** The box goes out of range or off: the link drops. */
	public void leave() {
		if (connected)
			shadowOf(gatt).notifyDisconnection(address);
	}

	/**
	 * Sends one frame to the app as a notification on fff1 (posted to the main looper, as the
	 * link delivers it later). Dropped unless connected with notifications on.
	 */
	public void send(final byte[] frame) {
		if (!isNotifying())
			return;
		final BluetoothGatt g = gatt;
		final BluetoothGattCallback callback = app;
		final BluetoothGattCharacteristic c = fff1;
		main.post(new Runnable() {
			@Override
			public void run() {
				c.setValue(frame);
				callback.onCharacteristicChanged(g, c, frame);
			}
		});
	}

	public void send(String ascii) {
		send(ascii.getBytes(StandardCharsets.ISO_8859_1));
	}

	// ---- frames the app parses

	/** "CSMU" + current(2) songs(2) position s(2) length s(2) playing(1), then "VO" + volume(2). */
	private byte[] statusFrame() {
		Song song = songs.isEmpty() ? null : songs.get(current - 1);
		return concat(ascii("CSMU"), u16(current), u16(songs.size()), u16(position()), u16(song == null ? 0 : song.seconds),
				new byte[] { (byte) (playing ? 1 : 0) }, ascii("VO"), u16(volume));
	}

	/** "IO" + for each light (snow, flash, inner, outer) its state and two zero bytes. */
	public byte[] ioFrame() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('I');
		out.write('O');
		for (boolean on : lights) {
			out.write(on ? 1 : 0);
			out.write(0);
			out.write(0);
		}
		return out.toByteArray();
	}

	/** The current song's name: "CSMN" + length + charset + 14 bytes, then "M" + 19 bytes each. */
	private List<byte[]> nameFrames() {
		Song song = songs.get(current - 1);
		byte[] name = song.bytes();
		List<byte[]> frames = new ArrayList<byte[]>();
		int n = Math.min(14, name.length);
		frames.add(concat(ascii("CSMN"), new byte[] { (byte) name.length, (byte) (song.utf16 ? 1 : 0) }, Arrays.copyOf(name, n)));
		for (int i = n; i < name.length; i += 19) {
			frames.add(concat(ascii("M"), Arrays.copyOfRange(name, i, Math.min(name.length, i + 19))));
		}
		return frames;
	}

	/** The song list: per song 53 00 length charset + 16 bytes, then 53 0k + 18 bytes; then 00 ff. */
	private List<byte[]> listFrames() {
		List<byte[]> frames = new ArrayList<byte[]>();
		for (Song song : songs) {
			byte[] name = song.bytes();
			int n = Math.min(16, name.length);
			frames.add(concat(new byte[] { 0x53, 0, (byte) name.length, (byte) (song.utf16 ? 1 : 0) }, Arrays.copyOf(name, n)));
			for (int i = n, k = 1; i < name.length && k <= 4; i += 18, k++) {
				frames.add(concat(new byte[] { 0x53, (byte) k }, Arrays.copyOfRange(name, i, Math.min(name.length, i + 18))));
			}
		}
		frames.add(new byte[] { 0, (byte) 0xff });
		return frames;
	}

	// ---- the link

	private void accept(BluetoothGatt newGatt) {
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		gatt = newGatt;
		app = shadow.getGattCallback();
		notifying = false;
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int write = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
		for (int i = 1; i <= 8; i++) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid("fff" + i), write | (i == 1 ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0),
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			if (i == 1) {
				c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
				fff1 = c;
			}
			service.addCharacteristic(c);
		}
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(fff1);
		shadow.setGattCallback(new Link(app));
		// The box answers the connection a moment later, as a real link does.
		main.post(new Runnable() {
			@Override
			public void run() {
				if (gatt == newGatt)
					shadowOf(newGatt).notifyConnection(address);
			}
		});
	}

	/** Sits between the phone's GATT and the app's callback: sees what the app writes. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (g == gatt)
				connected = newState == BluetoothProfile.STATE_CONNECTED;
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (descriptor.getUuid().equals(CCCD) && descriptor.getCharacteristic() == fff1)
				notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicWrite(g, c, status);
			if (g == gatt && connected)
				receive(new Write(c.getUuid().toString().substring(4, 8), c.getValue().clone()));
		}
	}

	private void receive(Write w) {
		writes.add(w);
		if (w.chac.equals("fff5") && w.data.length > 0) {
			volume = w.data[0] & 0xff;
			send(concat(ascii("VO"), u16(volume)));
			return;
		}
		if (w.chac.equals("fff7") && w.data.length >= 2) {
			play((w.data[0] & 0xff) * 255 + (w.data[1] & 0xff));
			return;
		}
		if (!w.chac.equals("fff1"))
			return;
		String cmd = w.command();
		byte[] args = w.args();
		if (cmd.equals("AT#GTHW")) {
			send("CHW" + model);
		} else if (cmd.equals("AT#GTUC")) {
			send(boxId);
		} else if (cmd.equals("AT#CSBW")) {
			send(statusFrame());
		} else if (cmd.equals("AT#IOGT")) {
			send(ioFrame());
		} else if (cmd.equals("AT#IOST") && args.length >= 2) {
			// args: channel bit (1 snow, 2 flash, 4 inner, 8 outer), on/off, 0, 0
			lights[Integer.numberOfTrailingZeros(args[0] & 0x0f)] = args[1] != 0;
			send(ioFrame());
		} else if (cmd.equals("AT#SLBW")) {
			for (byte[] frame : listFrames())
				send(frame);
		} else if (cmd.equals("AT#MUBW")) {
			tfMode = true;
			send(concat(ascii("OPMU"), new byte[] { 1 }));
		} else if (cmd.equals("AT#BTBW")) {
			tfMode = false;
			send(concat(ascii("OPMU"), new byte[] { 3 }));
		} else if (cmd.equals("AT#MABW")) {
			playedAt = position();
			since = SystemClock.uptimeMillis();
			playing = !playing;
			send(statusFrame());
		} else if (cmd.equals("AT#MDBW")) {
			play(current % songs.size() + 1);
		} else if (cmd.equals("AT#MEBW")) {
			play(current == 1 ? songs.size() : current - 1);
		} else if (cmd.startsWith("AT#LO")) {
			loop = cmd.substring(3);
		} else if (cmd.equals("AT#SPOT") && args.length >= 4) {
			String hhmm = new String(args, StandardCharsets.ISO_8859_1);
			offMinutes = Integer.parseInt(hhmm.substring(0, 2), 16) * 60 + Integer.parseInt(hhmm.substring(2, 4), 16);
		}
	}

	/** Plays song number n (1-based) from its start and tells the app its status and name. */
	public void play(int n) {
		if (n < 1 || n > songs.size())
			return;
		current = n;
		playing = true;
		tfMode = true;
		playedAt = 0;
		since = SystemClock.uptimeMillis();
		send(statusFrame());
		for (byte[] frame : nameFrames())
			send(frame);
	}

	/** Seconds played of the current song. */
	private int position() {
		int p = playedAt + (playing ? (int) ((SystemClock.uptimeMillis() - since) / 1000) : 0);
		return songs.isEmpty() ? 0 : Math.min(p, songs.get(current - 1).seconds);
	}

	// ---- bytes

	static UUID uuid(String short16) {
		return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] u16(int v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
