/*
 * Handles reply notifications on the looper thread: it drains the decoded bytes, parses them as a
 * data frame or a status response, sets busy on a parse failure, and then wakes any sender waiting
 * on lock.
 */
package card.reader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class ReaderHandler extends Handler {

	private final CardReader reader;

	public ReaderHandler(CardReader reader, Looper looper) {
		super(looper);
		this.reader = reader;
	}

	@Override
	public void handleMessage(Message message) {
		// arg1 is the byte count from postResult. More than five bytes are parsed as a data frame,
		// and fewer as a status reply.
		if (message.arg1 > 0) {
			byte[] receiveBuf = new byte[256];
			int receiveLength = reader.drainUart(receiveBuf);
			reader.busy = false;
			if (receiveLength == 0) {
				Log.e("SReaderApi", "无返回数\ufffd?...");
				return;
			} else if (receiveLength > 5) {
				if (reader.parseDataFrame(receiveBuf, receiveLength)) {
					reader.busy = false;
				} else {
					Log.e("SReaderApi", "ProcessDataResult false");
					// A failed parse has already reset resultData to null and resultType to 0, so
					// the woken sender gets null.
					reader.busy = true;
				}
			} else if (reader.parseResponse(receiveBuf, receiveLength)) {
				reader.busy = false;
			} else {
				Log.e("SReaderApi",
						"状态码ProcessDataResult2 false");
				reader.busy = true;
			}
		}
		// Runs for every message, even one that was empty or failed to parse.
		synchronized (reader.lock) {
			reader.lock.notifyAll();
		}
	}
}
