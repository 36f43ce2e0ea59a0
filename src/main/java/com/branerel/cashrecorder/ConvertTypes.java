package com.branerel.cashrecorder;

/**
 * Turns the record's int and long fields into bytes and back, most significant byte first: 4 bytes
 * for an int, 8 for a long, as saveRecord and loadRecord lay the record out.
 */
public class ConvertTypes {
	public static byte[] intToBytes(int value)
	{
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) (value >>> (24 - 8 * i));
		}
		return bytes;
	}
	public static byte[] longToBytes(long value)
	{
		byte[] bytes = new byte[8];
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) (value >>> (56 - 8 * i));
		}
		return bytes;
	}
	public static int bytesToInt(byte[] bytes)
	{
		return (int) bytesToLong(bytes);
	}
	public static long bytesToLong(byte[] bytes)
	{
		long value = 0;
		for (int i = 0; i < bytes.length; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
}
