// Part of the card reader stand-ins (AudioReader, BluetoothReader), which stand in for reader
// hardware that can't be had: the reply frames a reader sends back, as card.reader.CardReader and
// com.elvodex.controller.IncomingHandler parse them.
package stubs.reader;

/** A reply: BB, the type and code or the length, command and payload, then AA and the XOR of all before it. */
final class ReplyFrame {
	private ReplyFrame() {
	}

	static byte[] status(int type, int code) {
		return close(new byte[] { (byte) 0xBB, (byte) type, (byte) code, (byte) 0xAA, 0 });
	}

	static byte[] data(int cmd, byte[] payload) {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = (byte) 0xBB;
		frame[1] = (byte) (payload.length + 1);
		frame[2] = (byte) cmd;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		frame[frame.length - 2] = (byte) 0xAA;
		return close(frame);
	}

	static byte xor(byte[] data, int count) {
		byte x = 0;
		for (int i = 0; i < count; i++)
			x ^= data[i];
		return x;
	}

	private static byte[] close(byte[] frame) {
		frame[frame.length - 1] = xor(frame, frame.length - 1);
		return frame;
	}
}
