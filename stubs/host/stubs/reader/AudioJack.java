// Stand-in for the card reader hardware behind the headset jack, its input side: Robolectric's
// ShadowAudioTrack drops what is written to an AudioTrack as short[], so this shadow of AudioTrack
// hands what PlayThread plays to the AudioReader plugged into the jack. Installed for every test
// by src/test/resources/robolectric.properties.
package stubs.reader;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioJack extends ShadowAudioTrack {

	/** Every sample counts as played, as on a phone; the plugged reader hears them. */
	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		AudioReader reader = AudioReader.plugged;
		if (reader != null)
			reader.hear(data, offset, size);
		return size;
	}
}
