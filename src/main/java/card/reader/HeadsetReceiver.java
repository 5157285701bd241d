/*
 * Reacts to headset plug broadcasts. It marks the microphone missing and wakes a blocked sender
 * when either the headset or its microphone is absent; when both are present after an unplug, it
 * replays the first three input-ring bytes through a new PlayThread.
 */
package card.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetReceiver extends BroadcastReceiver {

	private final CardReader reader;

	HeadsetReceiver(CardReader reader) {
		this.reader = reader;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
			boolean micPresent = false;
			boolean headsetPresent = false;
			if (intent.getIntExtra("state", 0) == 1) {
				headsetPresent = true;
			}
			if (intent.getIntExtra("microphone", 0) == 1) {
				micPresent = true;
			}
			// A missing headset or a missing microphone is treated the same way.
			if (!headsetPresent || !micPresent) {
				reader.micPresent = false;
				reader.headsetUnplugged = true;
				// The notify lets the waiting send return early, and because micPresent is now
				// false that send returns "extraction".
				if (reader.waiting) {
					synchronized (reader.lock) {
						reader.lock.notifyAll();
					}
				}
				reader.waiting = false;
			} else {
				if (reader.headsetUnplugged) {
					// Setting read to 0 and write to 3 makes the new PlayThread encode
					// inputBuffer[0..2] again.
					reader.inputReadPos = 0;
					reader.inputWritePos = 3;
					reader.playThread = new PlayThread(reader);
					reader.playThread.start();
					reader.headsetUnplugged = false;
				}
				reader.micPresent = true;
			}
		}
	}

}
