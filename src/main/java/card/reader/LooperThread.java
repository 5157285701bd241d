/*
 * Runs an Android message loop on its own thread and publishes a ReaderHandler bound to it as the
 * reader's handler, so parsing and notifying happen off the recording thread.
 */
package card.reader;

import android.os.Looper;

class LooperThread extends Thread {

	private Looper looper = null;
	private final CardReader reader;

	LooperThread(CardReader reader) {
		this.reader = reader;
	}

	/**
	 * Has no effect if run has not yet prepared the looper.
	 */
	public void quit() {
		if (looper != null) {
			looper.quit();
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		looper = Looper.myLooper();
		reader.handler = new ReaderHandler(reader, looper);
		Looper.loop();
	}
}
