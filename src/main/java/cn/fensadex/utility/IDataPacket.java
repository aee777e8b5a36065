package cn.fensadex.utility;

/**
 * Receiver for data packets; len gives how many bytes of the packet are valid.
 */
public interface IDataPacket
{
	//on packet data ready event
	void onDataPacket(byte[] packet, int len);
}
