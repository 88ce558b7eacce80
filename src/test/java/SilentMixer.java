/*
 * Provides a Java Sound mixer whose lines accept audio and let the matching time pass without
 * making any sound. Provider gives Java Sound one shared SilentMixer. Each getLine call builds a
 * new SilentLine, which acts as a SourceDataLine or a Clip depending on the Line.Info it was
 * given. write sleeps for as long as the bytes passed to it would take to play. A clip's start
 * launches a thread that sleeps for the clip's length and then calls stop, which sends STOP events
 * to the listeners kept in Silent.
 */
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, for machines that have none (CI): Java Sound finds it through
 * META-INF/services among the test resources, as SilentMixer$Provider. Its lines play silently in real time, so the
 * emulator's players open, start and end as they would on a phone.
 */
public class SilentMixer extends Silent implements Mixer {
	/**
	 * The body is empty but required, because Mixer.Info's constructor is protected.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "a sound device stand-in", "1") {
	};
	/**
	 * Signed, 16-bit, little-endian PCM with rate, channels and frame size left NOT_SPECIFIED, so
	 * the advertised lines claim any such format.
	 */
	private static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
			16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
	/**
	 * isLineSupported checks only the line class, so these formats are advertised but never
	 * enforced.
	 */
	private static final Line.Info[] LINES = {new DataLine.Info(SourceDataLine.class, ANY), new DataLine.Info(Clip.class, ANY)};

	/** What Java Sound loads: it hands out the one silent mixer. */
	public static class Provider extends MixerProvider {
		/**
		 * Every getMixer call returns this one instance.
		 */
		private static final Mixer MIXER = new SilentMixer();

		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] {INFO};
		}

		/**
		 * Ignores the requested info, including null.
		 */
		public Mixer getMixer(Mixer.Info info) {
			return MIXER;
		}
	}

	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return LINES;
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		// Returns the caller's own info when its class is supported.
		return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info) {
		return info.getLineClass() == SourceDataLine.class || info.getLineClass() == Clip.class;
	}

	/**
	 * Builds a new line on each call, without checking isLineSupported; lines are not tracked, so
	 * getSourceLines stays empty.
	 */
	public Line getLine(Line.Info info) {
		return new SilentLine(info);
	}

	public int getMaxLines(Line.Info info) {
		// NOT_SPECIFIED places no limit on the number of lines.
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line[] getSourceLines() {
		return new Line[0];
	}

	public Line[] getTargetLines() {
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
	}

	public void unsynchronize(Line[] lines) {
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	public void open() {
	}

	public void close() {
	}

	public boolean isOpen() {
		// Reports open even before open() is called; open and close change nothing.
		return true;
	}

	/** A source line or clip that takes its sound and lets it pass in real time. */
	static final class SilentLine extends Silent implements SourceDataLine, Clip {
		private final Line.Info info;
		/**
		 * Used by write and getBufferSize until an open sets a format: frames of 4 bytes at 44100
		 * per second.
		 */
		private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		/**
		 * Clip length in frames, set only by the open overloads that take data; it stays 0
		 * otherwise, so such a clip stops as soon as its timer thread runs.
		 */
		private long frames;
		private volatile boolean open;
		private volatile boolean running;
		/**
		 * Count of clip starts; each timer thread remembers its own count, so one left over from
		 * an earlier start cannot stop a clip that was restarted.
		 */
		private volatile int playing;

		SilentLine(Line.Info info) {
			this.info = info;
		}

		public void open(AudioFormat format, int bufferSize) {
			this.format = format;
			open = true;
		}

		public void open(AudioFormat format) {
			open(format, 0);
		}

		public void open() {
			open = true;
		}

		public void open(AudioFormat format, byte[] data, int offset, int length) {
			open(format);
			// For example, 8820 bytes with 4-byte frames gives 2205 frames; max(1, …) turns a
			// NOT_SPECIFIED (-1) or zero frame size into 1.
			frames = length / Math.max(1, format.getFrameSize());
		}

		public void open(AudioInputStream stream) throws java.io.IOException {
			// Takes only what available() reports, in one read; a read of -1 is clamped to 0.
			byte[] data = new byte[stream.available()];
			int n = stream.read(data);
			open(stream.getFormat(), data, 0, Math.max(0, n));
		}

		public int write(byte[] b, int off, int len) {
			try {
				// Bytes become frames and then milliseconds: 17640 bytes of 4-byte frames at 44100
				// Hz is 4410 frames, or 100 ms.
				Thread.sleep((long) (1000L * len / Math.max(1, format.getFrameSize()) / Math.max(1f, format.getFrameRate())));
			} catch (InterruptedException e) {
				// Restores the interrupt flag, and still reports every byte as written.
				Thread.currentThread().interrupt();
			}
			return len;
		}

		public void start() {
			running = true;
			if (info.getLineClass() == Clip.class) {
				final int run = ++playing;
				// For example, 2205 frames at 44100 Hz gives 1000*2205/44100 = 50 ms.
				final long millis = (long) (1000 * frames / Math.max(1f, format.getFrameRate()));
				new Thread() {
					public void run() {
						try {
							Thread.sleep(millis);
						} catch (InterruptedException e) {
						}
						// Stops only if no later start happened and the line is still running;
						// otherwise the thread ends quietly.
						if (playing == run && running) {
							SilentLine.this.stop();
						}
					}
				}.start();
			}
		}

		public void stop() {
			running = false;
			// Iterates over a copy, so a listener may add or remove listeners during update; a
			// STOP event is sent even if the line was already stopped.
			for (LineListener l : new ArrayList<LineListener>(listeners)) {
				l.update(new LineEvent(this, LineEvent.Type.STOP, 0));
			}
		}

		public void loop(int count) {
			// Ignores the count and plays the clip once, through start.
			start();
		}

		public void close() {
			running = false;
			// Sends no event, unlike stop.
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public void drain() {
		}

		public void flush() {
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			// One tenth of a second of audio: 44100 * 4 / 10 = 17640 bytes; available always
			// reports this whole buffer as free.
			return (int) format.getFrameRate() * Math.max(1, format.getFrameSize()) / 10;
		}

		public int available() {
			return getBufferSize();
		}

		public int getFramePosition() {
			return 0;
		}

		public long getLongFramePosition() {
			return 0;
		}

		public long getMicrosecondPosition() {
			return 0;
		}

		public float getLevel() {
			return 0;
		}

		public int getFrameLength() {
			return (int) frames;
		}

		public long getMicrosecondLength() {
			// For example, 2205 frames at 44100 Hz gives 50000 µs.
			return (long) (1000000 * frames / Math.max(1f, format.getFrameRate()));
		}

		public void setFramePosition(int frame) {
		}

		public void setMicrosecondPosition(long microseconds) {
		}

		public void setLoopPoints(int start, int end) {
		}

		public Line.Info getLineInfo() {
			return info;
		}
	}
}

/** What every silent line has: no controls, and listeners told when it stops. */
abstract class Silent implements Line {
	/**
	 * A plain list with no locking, read by stop, including from a clip's timer thread.
	 */
	final List<LineListener> listeners = new ArrayList<LineListener>();

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		// isControlSupported always answers false, so any call here fails.
		throw new IllegalArgumentException("no controls");
	}

	public void addLineListener(LineListener listener) {
		listeners.add(listener);
	}

	public void removeLineListener(LineListener listener) {
		listeners.remove(listener);
	}
}
