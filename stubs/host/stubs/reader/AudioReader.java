// Stand-in for the card reader hardware behind the headset jack, which can't be had: it hears the
// command frames PlayThread plays into an AudioTrack (through AudioJack), works out each answer from
// the command and plays it back into the microphone (Robolectric's ShadowAudioRecord source) as
// the waveform RecordThread decodes. It holds a CSN, the readers' key (stubs.Keys), a card and a PIN.
package stubs.reader;

import static stubs.reader.ReplyFrame.data;
import static stubs.reader.ReplyFrame.status;
import static stubs.reader.ReplyFrame.xor;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

import stubs.Keys;

/**
 * A command is {@code AA, n+1, cmd, n-1, payload, EE, XOR}; an answer is a status
 * {@code BB, cmd, code, AA, XOR} (00 done, 03 timeout, 05 cancel, 01/02 error) or data
 * {@code BB, len, cmd, payload, AA, XOR}. Card data it hands out is encrypted with the key.
 */
public class AudioReader implements ShadowAudioRecord.AudioRecordSource {
	private static final int RATE = 44100;
	private static final short LEVEL = 20000;

	/** The reader in the jack, or null. */
	static volatile AudioReader plugged;

	public String csn = "N100000000000001";
	public String card = "6225880000000001";
	public String expiry = "2912";
	public String pin = "123456";
	/** At each command that waits for the user: cancel, or let the time run out (03 at once). */
	public volatile boolean cancel;
	public volatile boolean timeOut;
	/** The reader is pulled out of the jack at the next command, before it answers. */
	public volatile boolean pullOut;

	private final Context context;
	private boolean superMode;
	private String amount;
	private String factor;
	private boolean swiped;
	private boolean pinTyped;
	private short[] reply;
	private int replyPos;
	private long replyAt;

	private AudioReader(Context context) {
		this.context = context;
	}

	/** Plugs a new reader into the jack and sends the sticky HEADSET_PLUG (state 1, microphone 1). */
	public static AudioReader plugIn(Context context) {
		AudioReader reader = new AudioReader(context.getApplicationContext());
		plugged = reader;
		ShadowAudioRecord.setSource(reader);
		reader.headset(1);
		return reader;
	}

	/** Pulls the reader out; the phone hears of it once the main looper runs. */
	public void unplug() {
		plugged = null;
		new Handler(Looper.getMainLooper()).post(() -> headset(0));
	}

	private void headset(int state) {
		context.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state)
				.putExtra("microphone", 1));
	}

	/** PlayThread's stereo samples: the command is answered once it has been played. */
	void hear(short[] data, int offset, int size) {
		byte[] frame = decode(data, offset, size);
		int n = frame.length;
		// The payload lies between the header and EE (the length bytes wrap past 255). Anything
		// else, such as the three bytes replayed after a replug, goes unanswered.
		if (n < 5 || (frame[0] & 0xFF) != 0xAA || (frame[n - 2] & 0xFF) != 0xEE
				|| xor(frame, n - 1) != frame[n - 1])
			return;
		if (pullOut) {
			unplug();
			return;
		}
		short[] wave = wave(answer(frame[2] & 0xFF, Arrays.copyOfRange(frame, 4, n - 2)));
		synchronized (this) {
			reply = wave;
			replyPos = 0;
			replyAt = System.currentTimeMillis() + (840 + 240L * n) * 1000 / RATE;
		}
	}

	private byte[] answer(int cmd, byte[] p) {
		int user = cancel ? 5 : timeOut ? 3 : 0;
		switch (cmd) {
		case 0x05: // CSN
			return data(cmd, csn.getBytes(StandardCharsets.US_ASCII));
		case 0xB1: // transaction type: 3F, then 11 quick transfer or 01 normal
			superMode = p[1] == 0x11;
			amount = null;
			return status(cmd, 0);
		case 0x08: // confirm the amount: [timeout][amount]
			if (user == 0)
				amount = new String(p, 1, p.length - 1, StandardCharsets.US_ASCII);
			return status(cmd, user);
		case 0x0C: // swipe: [timeout][factor]
			if (user != 0)
				return status(cmd, user);
			factor = Keys.toHex(Arrays.copyOfRange(p, 1, 9));
			swiped = true;
			pinTyped = false;
			return superMode ? data(cmd, card.getBytes(StandardCharsets.US_ASCII)) : status(cmd, 0);
		case 0x0D: // PIN after the swipe: [timeout][factor]
			pinTyped = swiped && user == 0;
			return status(cmd, swiped ? user : 2);
		case 0x0A: // card data: tag, length, value
			if (!swiped)
				return status(cmd, 2);
			ByteArrayOutputStream tags = new ByteArrayOutputStream();
			tag(tags, 1, card);
			if (pinTyped)
				tag(tags, 2, pin);
			if (amount != null)
				tag(tags, 3, amount);
			tag(tags, 4, card + "=" + expiry);
			tag(tags, 6, factor);
			return data(cmd, tags.toByteArray());
		case 0x07: // PIN for a card being registered: [timeout][factor]
			return user != 0 ? status(cmd, user) : data(cmd, Keys.fromHex(Keys.encrypt(pin)));
		case 0x06: // encrypt with key 13, MAC with key 15: [key][factor][text packed]
			String text = unpack(Arrays.copyOfRange(p, 9, p.length));
			return data(cmd, Keys.fromHex(p[0] == 0x15 ? Keys.mac(text) : Keys.encrypt(text)));
		default:
			return status(cmd, 1);
		}
	}

	private static void tag(ByteArrayOutputStream out, int tag, String plain) {
		byte[] value = Keys.fromHex(Keys.encrypt(plain));
		out.write(tag);
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	/** Normal mode: a length byte, then the text; quick transfer: the text, then 80 (key 15) and zeros. */
	private String unpack(byte[] d) {
		if (!superMode)
			return new String(d, 1, Math.min(d[0] & 0xFF, d.length - 1), StandardCharsets.UTF_8);
		int end = d.length;
		while (end > 0 && d[end - 1] == 0)
			end--;
		if (end > 0 && d[end - 1] == (byte) 0x80)
			end--;
		return new String(d, 0, end, StandardCharsets.UTF_8);
	}

	/**
	 * The left channel as PlayThread encodes it: an 840-sample sync before the first byte, then
	 * per byte 20 samples low, 8 data bits (low bit first) and a parity bit of 20 samples each,
	 * and a 40-sample stop. A bit is 1 when the level changes halfway through it.
	 */
	private static byte[] decode(short[] data, int offset, int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int at = 840; 2 * (at + 240) <= size && data[offset + 2 * at] != 0; at += 240) {
			int b = 0;
			for (int bit = 0; bit < 8; bit++) {
				int s = offset + 2 * (at + 20 + 20 * bit);
				if ((data[s + 10] > 0) != (data[s + 30] > 0))
					b |= 1 << bit;
			}
			out.write(b);
		}
		return out.toByteArray();
	}

	/**
	 * The signal RecordThread decodes: the level flips at the start of every bit, and once more
	 * halfway through a 1 (a 0 is 20 samples, a 1 twice 10). Each byte goes as two 5-bit codes,
	 * its high nibble then its low one, each the nibble plus an odd-parity bit 4, low bit first;
	 * the leading BB is what RecordThread syncs on. A lead-in and eight 0 bits come first, one
	 * last flip and silence end it.
	 */
	private static short[] wave(byte[] frame) {
		StringBuilder bits = new StringBuilder("00000000");
		for (byte b : frame)
			for (int nibble : new int[] { (b >> 4) & 15, b & 15 }) {
				int code = nibble | (Integer.bitCount(nibble) % 2 == 0 ? 16 : 0);
				for (int i = 0; i < 5; i++)
					bits.append((code >> i) & 1);
			}
		bits.append('0');
		short[] out = new short[100 + 20 * bits.length() + 300];
		Arrays.fill(out, 0, 100, LEVEL);
		short level = LEVEL;
		int pos = 100;
		for (int i = 0; i < bits.length(); i++) {
			for (int half = 0; half < 2; half++) {
				if (half == 0 || bits.charAt(i) == '1')
					level = (short) -level;
				Arrays.fill(out, pos, pos + 10, level);
				pos += 10;
			}
		}
		return out;
	}

	/** The microphone: the answer once it is due, else silence at the pace a microphone gives it. */
	@Override
	public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
		synchronized (this) {
			if (reply != null && System.currentTimeMillis() >= replyAt) {
				int n = Math.min(size, reply.length - replyPos);
				System.arraycopy(reply, replyPos, buffer, offset, n);
				replyPos += n;
				if (replyPos == reply.length)
					reply = null;
				return n;
			}
		}
		int n = Math.min(size, RATE / 100);
		Arrays.fill(buffer, offset, offset + n, (short) 0);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// RecordThread is being stopped; a phone's read would leave it interrupted
			Thread.currentThread().interrupt();
		}
		return n;
	}
}
