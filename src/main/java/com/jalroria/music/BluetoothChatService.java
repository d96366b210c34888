package com.jalroria.music;

/**
 * The classic Bluetooth (RFCOMM) link. Only its type is used: MusicApplication.mChatService, which
 * stays null because the box is reached over BLE through BluetoothLeService.
 */
public class BluetoothChatService {
}
