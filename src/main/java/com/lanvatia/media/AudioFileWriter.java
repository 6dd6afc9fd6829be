/*
 * Writes recorded audio chunks to a file on its own looper thread, wrapped in a WAV header when
 * the config asks for WAV. Producers call addChunk, which copies the bytes into a synchronized
 * queue, and each periodic notification from an AudioRecord writes one queued chunk. The thread
 * must be started so that run can create the handler that getHandler waits for. Sending MSG_STOP
 * to that handler drains the queue, fills in the header sizes, closes the file and quits the
 * looper.
 */
package com.lanvatia.media;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvatia.AIConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AudioFileWriter extends Thread implements
		AudioRecord.OnRecordPositionUpdateListener {

	/**
	 * Holds the writer through a SoftReference and acts only on MSG_STOP; every message is then
	 * passed on to the base Handler.
	 */
	static class WriterHandler extends Handler {
		SoftReference<AudioFileWriter> writerRef;

		public WriterHandler(AudioFileWriter writer) {
			writerRef = new SoftReference<AudioFileWriter>(writer);
		}

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == MSG_STOP) {
				AudioFileWriter writer = writerRef.get();

				// save returns how many chunks remain, so looping until it reports zero writes
				// every queued chunk before the file is finalized.
				while (writer.save() > 0)
					;
				removeCallbacksAndMessages(null);
				writer.release();
				// Quitting the looper makes Looper.loop in run return, which lets the thread
				// finish.
				getLooper().quit();
			}

			super.handleMessage(msg);
		}
	}

	private RandomAccessFile outputFile;
	private List<AudioChunk> pendingChunks;
	public static final int MSG_STOP = 1;

	private WriterHandler handler;
	/**
	 * Counted down once run has built the handler; getHandler blocks on it until then.
	 */
	private CountDownLatch handlerReady = new CountDownLatch(1);

	public AudioFileWriter(File waveFilePath, int channelCount,
			int sampleSizeInBits, int sampleRate) throws FileNotFoundException {

		pendingChunks = Collections
				.synchronizedList(new ArrayList<AudioChunk>());

		// With no path no file is opened, but chunks are still accepted, and save drops them
		// because outputFile stays null.
		if (waveFilePath == null)
			return;

		File parent = waveFilePath.getParentFile();
		// Missing parent folders are created, and a failure is reported as FileNotFoundException,
		// as is any IOException from writing the header.
		if (!parent.exists() && !parent.mkdirs()) {
			throw new FileNotFoundException();
		}

		try {
			outputFile = openFile(waveFilePath, channelCount, sampleSizeInBits,
					sampleRate);
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileNotFoundException(String.valueOf(e.getMessage()));
		}

	}

	private RandomAccessFile openFile(File waveFilePath, int channelCount,
			int sampleSizeInBits, int sampleRate) throws IOException {
		RandomAccessFile outputStream = new RandomAccessFile(waveFilePath, "rw");
		try {
			// In WAV mode a 44-byte header is written with both size fields left as zero
			// placeholders; otherwise the file holds raw sample bytes only.
			if (AIConfig.getInstance().isAudioFormatWav()) {
				int bitsPerFrame = channelCount * sampleSizeInBits;
				int bytesPerFrame = bitsPerFrame / 8;

				outputStream.writeBytes("RIFF"); // ChunkID
				outputStream.writeInt(0); // ChunkSize
				outputStream.writeBytes("WAVE"); // Format
				// write subchunk 1
				outputStream.writeBytes("fmt "); // Subchunk1ID
				// RandomAccessFile writes big-endian, so multi-byte fields are byte-reversed into
				// the little-endian order WAV needs; for example mono, 16-bit, 16000 Hz gives
				// ByteRate 32000 and BlockAlign 2.
				outputStream.writeInt(Integer.reverseBytes(16)); // Subchunk1Size,
																	// 16 is for
																	// PCM encoding.
				outputStream.writeShort(Short.reverseBytes((short) 1)); // AudioFormat,
																		// 1 is
																		// standard
																		// PCM
				outputStream.writeShort(Short.reverseBytes((short) channelCount)); // NumChannels
				outputStream.writeInt(Integer.reverseBytes(sampleRate)); // SampleRate
				outputStream.writeInt(Integer.reverseBytes(sampleRate
						* channelCount * sampleSizeInBits / 8)); // ByteRate
				outputStream.writeShort(Short.reverseBytes((short) (bytesPerFrame))); // BlockAlign
				outputStream.writeShort(Short.reverseBytes((short) (sampleSizeInBits))); // BitsPerSample
				// write subchunk 2
				outputStream.writeBytes("data"); // Subchunk2ID
				outputStream.writeInt(0);
			}
		} catch (IOException e) {
			// Closes the file before rethrowing so that a failed header write does not leave it
			// open.
			outputStream.close();
			throw e;
		}
		return outputStream;
	}

	private void finishWavHeader(RandomAccessFile outputFile)
			throws IOException {
		try {
			// write chunksize
			outputFile.seek(4); // to the place of ChunkSize
			// Offsets 4 and 40 hold the two size placeholders; for a 32044-byte file ChunkSize
			// becomes 32036 and the data size becomes 32000.
			outputFile.writeInt(Integer.reverseBytes((int) (outputFile.length() - 8)));

			// write Subchunk2Size
			outputFile.seek(40);
			outputFile.writeInt(Integer.reverseBytes((int) (outputFile.length() - 44)));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			outputFile.close();
		}

	}

	public Handler getHandler() {

		try {
			// Waits until run has created the handler, so the thread must be started first or this
			// call blocks.
			handlerReady.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return handler;
	}

	@Override
	public void run() {

		// The looper is prepared on this thread before the handler is built, so messages sent to
		// the handler are handled here.
		Looper.prepare();
		handler = new WriterHandler(this);
		handlerReady.countDown();
		Looper.loop();
	}

	public void addChunk(final byte[] audioChunk, final int lengthInBytes) {
		pendingChunks.add(new AudioChunk(audioChunk, lengthInBytes));
	}

	@Override
	public void onMarkerReached(AudioRecord recorder) {
		// NOP
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
		// Each notification writes at most one queued chunk.
		save();
	}

	private int save() {

		if (pendingChunks.size() > 0) {
			// Chunks are taken oldest first and only the first chunkSize bytes are written; on a
			// write error the trace is printed and the chunk is lost.
			AudioChunk audioChunk = pendingChunks.remove(0);

			byte[] chunkData = audioChunk.getData();
			int chunkSize = audioChunk.getSize();

			try {
				if (outputFile != null)
					outputFile.write(chunkData, 0, chunkSize);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return pendingChunks.size();
		}
		return 0;
	}

	private void release(){
		if (outputFile == null)
			return;
		// The header is filled in only in WAV mode; outputFile is then set to null so that a later
		// call returns at once.
		if(AIConfig.getInstance().isAudioFormatWav()){
			try {
				finishWavHeader(outputFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			outputFile.close();
			outputFile = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputFile != null) {
				try {
					outputFile.close();
					outputFile = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class AudioChunk {
		/* The audio data bytes */
		private byte[] buffer;
		private int size;

		/**
		 * DO A COPY OF THE DATA ARE INSERT INTO A NEW ARRAY!!!!
		 */
		public AudioChunk(final byte[] audio, final int sizeInBytes) {
			// The clone lets callers reuse their own buffer as soon as addChunk returns.
			this.buffer = audio.clone();
			this.size = sizeInBytes;
		}

		/**
		 * DO NOT RETURN COPY OF YOUR DATA! RETURN THE INSTANCE!!!
		 */
		public byte[] getData() {
			return this.buffer;
		}

		public int getSize() {
			return size;
		}
	}

}
