package card.reader.audio;

/**
 * Receives the reader state; 0 means the reader is not usable.
 */
public interface SwiperStatusListener {
	void onState(int state);
}
