package javax.a.b;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

/**
 * Makes sound players (GameLoop.loadSound); the game's sounds are all MIDI.
 */
public final class PlayerFactory {

	/**
	 * A player for the MIDI data in the stream; the type names the format and is not checked.
	 */
	public static MidiPlayer createPlayer(InputStream in, String type) throws IOException, InvalidMidiDataException {
		// The stream is read here; data that is not MIDI throws InvalidMidiDataException.
		return new MidiPlayer(MidiSystem.getSequence(in));
	}
}
