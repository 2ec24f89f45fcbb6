package javax.a.b;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

/**
 * A MIDI player on javax.sound.midi. Where the machine has no sound device, a sequencer that is
 * not tied to a synthesizer plays the sequence through without sound.
 */
public final class MidiPlayer {

	/** The state while playing. */
	public static final int STARTED = 400;

	/** The state when ready but not playing. */
	public static final int PREFETCHED = 300;

	private final Sequence sequence;
	private Sequencer sequencer;
	private int loopCount = 1;

	MidiPlayer(Sequence sequence) {
		this.sequence = sequence;
	}

	/**
	 * Sets how many times the sequence plays; -1 plays it without end.
	 */
	public void setLoopCount(int count) {
		loopCount = count;
	}

	/**
	 * Makes the player ready: opens a sequencer and loads the sequence.
	 */
	public void prefetch() throws MidiUnavailableException, InvalidMidiDataException {
		// A second prefetch keeps the sequencer already open.
		if (sequencer != null) {
			return;
		}
		try {
			// The default sequencer is tied to a synthesizer and cannot open without a sound
			// device; a second failure below is thrown to the caller.
			sequencer = MidiSystem.getSequencer();
			sequencer.open();
		} catch (MidiUnavailableException noSoundDevice) {
			sequencer = MidiSystem.getSequencer(false);
			sequencer.open();
		}
		sequencer.setSequence(sequence);
	}

	/**
	 * Plays from the start.
	 */
	public void start() {
		// Sequencer counts repeats after the first play: 1 gives 0, 3 gives 2; a negative count
		// loops.
		sequencer.setLoopCount(loopCount < 0 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
		// Rewound so start after stop plays from the beginning. Needs prefetch first, as the
		// sequencer is null before.
		sequencer.setTickPosition(0);
		sequencer.start();
	}

	public int getState() {
		// Also PREFETCHED before prefetch, after deallocate and once the sequence has played out.
		return sequencer != null && sequencer.isRunning() ? STARTED : PREFETCHED;
	}

	/**
	 * Stops playing.
	 */
	public void stop() {
		if (sequencer != null) {
			sequencer.stop();
		}
	}

	/**
	 * Releases the sequencer; prefetch() makes the player ready again.
	 */
	public void deallocate() {
		if (sequencer != null) {
			sequencer.close();
			// Null so prefetch opens a fresh sequencer and stop and getState see none.
			sequencer = null;
		}
	}

	/**
	 * Closes the player.
	 */
	public void close() {
		deallocate();
	}
}
