/*
 * Turns audio files into a compact byte array of peak samples and renders such an array as a
 * waveform bitmap. getWaveform picks the decoder by file extension: extractSamples thins out WAV
 * data in Java, while M4A goes to a native routine in the libraries loaded by the static block.
 * The sample array holds 16-bit values in native byte order, the same order drawWaveform reads
 * back, one value per pixel column.
 */
package com.ls.iris.engines.soundprocessing.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.codec.wav.WavFile;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WaveformHelper {
	
	static {
		System.loadLibrary("avutil-52");
		System.loadLibrary("avcodec-55");
		System.loadLibrary("avformat-55");
		System.loadLibrary("SoundProcessingEngine");
	}

	public static Bitmap drawWaveform(byte[] samples, Paint paint, int width, int height) {
		ByteBuffer dataBuffer = ByteBuffer.wrap(samples);
		dataBuffer.order(ByteOrder.nativeOrder());

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		
		Canvas canvas = new Canvas(bitmap);

		float h = ((float)height) / 2;
		int threshold = (int)(h);

		// Draw margins
		paint.setAlpha(128);
		canvas.drawLine(0, threshold + 1, width, threshold + 1, paint);
		canvas.drawLine(0, threshold - 1, width, threshold - 1, paint);
		paint.setAlpha(255);

		canvas.drawLine(0, threshold, width, threshold, paint);

		int totalSamples = dataBuffer.capacity();

		// Each column takes the next 2-byte sample, and the loop stops when either the width or
		// the data runs out.
		for (int x = 0, i = 0; x < width && i < totalSamples; ++x, i+=2) {
			float value = dataBuffer.getShort(i);

			float percent = value / Short.MAX_VALUE;
			
			// Draws a vertical line centred on the middle row. With height 100 and a sample of
			// 16384, percent is about 0.5 and the line spans y 75 to 25.
			canvas.drawLine(x, h + (percent * h), x, h - (percent * h), paint);
		}

		return bitmap;
	}

	public static byte[] extractSamples(WavFile waveFile, int width) throws IOException {
		final long s = System.currentTimeMillis();

		int dataSize = waveFile.getDataSize();
		int numChannels = waveFile.getChannels();
		int bytesPerSample = waveFile.getBitsPerSample() / 8;

		// Compute chunk size
		final int frameSize = bytesPerSample * numChannels;
		int numFrames = dataSize / frameSize;

		final int widthSize = width / 2;
		// Frames per output sample. With 16-bit stereo, 400000 data bytes and width 200, numFrames
		// is 100000, widthSize is 100, frameOffset is 1000 and frameSkip is 3996 bytes, so one
		// frame in every 1000 is kept.
		final int frameOffset = numFrames / widthSize;
		final int frameSkip = (frameOffset - 1) * frameSize;

		final ByteBuffer dataBuffer = ByteBuffer.allocate(width);
		dataBuffer.order(ByteOrder.nativeOrder());

		try {
			byte[] bytes = new byte[frameSize];
	
			int read = 0;
	
			while(read + bytesPerSample <= width) {
				waveFile.read(bytes);
				
				if (bytesPerSample == 2) {			
					short firstSample = (short)(((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF));
					short secondSample = 0;
					if (numChannels > 1) {
						secondSample = (short)(((bytes[3] & 0xFF) << 8) | (bytes[2] & 0xFF));
					} 
					// Stereo frames keep whichever channel has the larger magnitude, decoded
					// little-endian from the frame bytes.
					dataBuffer.putShort(Math.abs(firstSample) > Math.abs(secondSample) ? firstSample : secondSample);
				} else if (bytesPerSample == 1) {
					dataBuffer.put(bytes[0]);
				}
					
				waveFile.skip(frameSkip); // Skip unnecessary frames
				// Counts output bytes, 2 per 16-bit sample and 1 per 8-bit sample, so the loop
				// fills up to width bytes.
				read += bytesPerSample;
			}
	
			final long e = System.currentTimeMillis();
			LogUtils.debug("WaveformHelper", "Waveform extracted in " + (e-s) + " millis");
	
			return dataBuffer.array();
		} catch (EOFException e) {
			// Return whatever was extracted before the end of the data was reached.
			return dataBuffer.array();
		}
	}

	public static byte[] getWaveform(File file, int bytesToExtract) throws IOException {
		if (!file.exists()) {
			// A missing file, like an unknown extension, yields a zeroed array of the requested
			// length, so callers always get bytesToExtract bytes.
			return new byte[bytesToExtract];
		}
		final String fileName = file.getName();
		if (fileName.endsWith(".wav")) {
			WavFile wav = null;
			try {
				wav = WavFile.open(file);
				wav.open();
				return extractSamples(wav, bytesToExtract);
			} finally {
				if (wav != null) wav.close();
			}

		} else if (fileName.endsWith(".m4a")) {
			return extractAac(file, bytesToExtract);
		}   else {
			return new byte[bytesToExtract];
		}
	}
	
	private static byte[] extractAac(File file, int bytesToExtract) {
		String filePath = file.getAbsolutePath();
		final byte[] buffer = new byte[bytesToExtract];
		loadWaveformAacNative(filePath, bytesToExtract, buffer);
		return buffer;
	}
	
	private static native boolean loadWaveformAacNative(String filePath, int bytesToExtract, byte[] buffer);
	
}
