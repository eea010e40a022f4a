/*
 * Records mono 16-bit microphone audio and waits for a burst whose rolling average level exceeds
 * 350. It buffers that burst as big-endian sample bytes until the level falls back. The samples
 * are then turned into bits by pulse width: short pulses become set bits and long pulses cleared
 * bits. sendBits packs the bits into bytes, each framed by a start bit and two stop bits, and
 * posts them to the handler as message 0 with the byte count in arg1. startRecording must come
 * before recordAndDecode, which blocks the calling thread.
 */
package com.talnolix.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.BitSet;

public final class AudioDecoder {
	private static final int ONE = 1;
	private int sampleRate;
	private int channelConfig;
	private int audioFormat;
	private int bufferMs;
	private double ratio;
	private final boolean enabled = false;
	private AudioRecord recorder;
	/**
	 * Set from other threads through setRecording and polled inside the loops of recordAndDecode.
	 */
	private volatile boolean recording = false;
	private Handler handler;
	private int bufferSize;
	private final int channelCount = ONE;
	private final int frameSize = 1;
	private final int repeatCount = 3;

	public static String TAG = "AudioDecoder";

	/**
	 * Fixes 44100 Hz, mono, 16-bit PCM and a 500 ms buffer setting; handler receives every decoded
	 * frame.
	 */
	public AudioDecoder(Handler handler) {
		this.sampleRate = 44100;
		channelConfig = AudioFormat.CHANNEL_IN_MONO;
		audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		bufferMs = 500;
		ratio = 0.5;
		this.handler = handler;

		// recording is still false at this point, so construction never throws here.
		if (recording) {
			throw new IllegalStateException("Cannot set frequency while recording");
		}
		this.sampleRate  = sampleRate;
		// A minimum of 640 bytes or less is raised eightfold, for example 640 becomes 5120.
		bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, channelConfig, audioFormat);
		if (bufferSize <= 640) {
			bufferSize *= 8;
		}
	}

	/**
	 * Returns the number of filled slots in data, marker slots included. It returns 0 and posts
	 * nothing when no header lies within the first 13 bits. Bytes that would pass the 256-byte
	 * buffer are dropped.
	 */
	private int sendBits(BitSet bits) {
		byte mask;
		Message message = Message.obtain();
		// Each frame's first byte holds the header marker and its second the length; a frame ends
		// after length + 4 bytes, when the next header is sought.
		byte[] data = new byte[256];
		message.what = 0;
		message.obj = data;

		int index;
		byte b = 0;
		int zeros = 0, ones = 0;
		// -1 means waiting for a cleared start bit. After that it counts positions 0 to 9 of the
		// current byte: 0 to 7 are data bits, least significant first, and 8 and 9 must be set
		// stop bits.
		int zbits = -1;
		index = findHeader(bits, 0, data, 0);
		if (index == -1) {
			return 0;
		}
		// Slot 0 already holds the marker written by findHeader, so decoded bytes begin at slot 1.
		int pi = 1;
		int start = 0;
		// assemble bytes, least significant bit first
		for (; index < bits.length(); index++) {
			if (bits.get(index)) {
				ones++;
			} else {
				zeros++;
			}
			if (zbits == -1 && zeros == 1) {
				zbits = 0;
				b = 0;
				zeros = 0;
			} else {
				if (zbits >= 0) {
					if (ones == 1) {
						if (zbits < 8) {
							// A set bit at position 3 adds 0x08. A cleared data bit adds nothing
							// but still advances the position.
							mask = ((byte)(1 << zbits));
							b += mask;
						}
						zbits++;
						// The second stop bit completes the byte; for example data bits
						// 1,0,1,0,0,0,0,0 store 0x05.
						if (zbits == 10) {
							if (pi >= data.length) {
								break;
							}
							data[pi] = b;
							pi++;
							// With the frame starting at 0 and a length byte of 3, this fires when
							// pi reaches 7.
							if (pi > start + 2 && pi == start + (data[start + 1] & 0xFF) + 4) {
								start = pi;
								// The next marker goes into slot pi. index is decremented because
								// the for loop increments it, so decoding resumes exactly at the
								// bit findHeader returned. pi then moves past the marker.
								index = findHeader(bits, index, data, pi);
								if (index == -1) {
									break;
								}
								index--;
								pi++;
								zbits = -1;
								ones = 0;
							} else {
								zbits = -1;
								ones = 0;
							}
						} else {
							ones = 0;
						}
					} else if (zeros == 1 && zbits < 8) {
						mask = ((byte)(0 << zbits));
						b += mask;
						zbits++;
						zeros = 0;
					}
				}
			}
		}
		// Any found header leads to a post, even if no byte followed it.
		message.arg1 = pi;
		handler.sendMessage(message);
		return pi;
	}

	/**
	 * Scans bits index to index + 12 for two consecutive set bits and returns -1 if none occur or
	 * pos lies outside data. If the bit after the pair is cleared or missing, it writes marker 1
	 * and returns that position. Otherwise it writes 254 and returns the first cleared bit after
	 * the pair, or the position right after the pair if set bits run to the end.
	 */
	private static int findHeader(BitSet bits, int index, byte[] data, int pos) {
		if (pos < 0 || pos >= data.length) {
			return -1;
		}
		int idx = index;
		int hi = 0;
		// look for two consecutive set bits within the next 12 bits
		while (idx < bits.length()) {
			if (bits.get(idx)) {
				hi++;
			} else {
				hi = 0;
			}
			if (hi == 2 || idx >= index + 12) {
				break;
			}
			idx++;
		}
		if (hi == 2) {
			idx++;
			if (idx >= bits.length() || !bits.get(idx)) {
				data[pos] = ONE;
				return idx;
			}
			for (int i = idx; i < bits.length(); i++) {
				if (!bits.get(i)) {
					return i;
				}
				data[pos] = (byte) 254;
			}
		} else {
			idx = -1;
		}
		return idx;
	}

	/**
	 * Runs analyzeSamples, which modifies samples in place, and decodes only when more than 12
	 * bits result; otherwise returns 0.
	 */
	private int decodeSamples(byte[] samples) {
		BitSet bits = analyzeSamples(samples);
		return bits.length() > 12 ? sendBits(bits) : 0;
	}

	/**
	 * Reads samples as high byte then low byte, skipping pair 0 in the peak scan. It amplifies the
	 * signal in place and learns the usual short-pulse width from the last qualifying pulses. It
	 * then classifies every pulse after the start by width.
	 */
	private static BitSet extractBits(byte[] samples, boolean startFlag) {
		int j, minLevel = 0, highLevels = 0;
		BitSet bits = new BitSet();
		int index = samples.length - 1;
		double dd = 0;
		// peak positive level and peak negative magnitude
		for (j = index; j > 1; j -= 2) 	{
			dd = ((samples[j - 1] << 8) | (samples[j] & 0xff));
			if (dd > 0) {
				if (highLevels < dd) {
					highLevels = (int) dd;
				}
			}
			else if (minLevel < Math.abs(dd)) {
				minLevel = (int) Math.abs(dd);
			}
		}
		
		// With peaks of +10000 and -5000, 5000 is below 6000, so the threshold is 0.2 of full
		// scale; a more symmetric signal gets 0.15.
		float threshold = minLevel < highLevels * 0.6 ? 0.2f : 0.15f;

		int startLevel = (int)(highLevels * 0.2);
		int k = 0;
		int startIdx = 0, n = 0, r;
		boolean started = false;
		// amplify positive samples from the first strong one on
		while (k < (samples.length - 2)) {
			// Only pairs with a positive high byte (values from 256 up) are amplified: tenfold and
			// clipped, so 2000 becomes 20000 and 4000 becomes 32767. startIdx marks the first one
			// above 20% of the positive peak.
			if (samples[k] <= 0) {
				k +=2;
				continue;
			}
			n = ((samples[k] << 8) | (samples[k + 1] & 0xff));
			if (!started && n > startLevel) {
				started = true;
				startIdx = k;
			}
			
			if (started) {
				r = n * 10;
				if (r > Short.MAX_VALUE) r = Short.MAX_VALUE;
				
				short sr = (short)r;
				
				samples[k] = (byte)((sr & 0xFF00) >> 8);
				samples[k + 1] = (byte)(sr & 0xFF);
			}
			
			k += 2;
		}
		
		// 0.2 gives 6553 and 0.15 gives 4915.
		int pulseLevel = (int) (threshold * (Short.MAX_VALUE));

		// search backwards for the last strong short pulse
		int offset;
		k = samples.length - 1;
		int snum = 0;
		boolean limitReached = false;
		boolean flag = false;
		short n1 = 0;
		// Walking backwards, a run at or above pulseLevel qualifies if it is 3 to 14 samples long
		// and has a sample above half scale. Samples between 0 and pulseLevel neither extend nor
		// end a run. offset becomes the first non-positive sample after that run (or k if none),
		// and ends at 0 or below when nothing qualifies.
		search:
		while (true) {
			if (k <= 0) {
				offset = k;
				break;
			}
			n1 = ((short) ((samples[k - 1] << 8) | (samples[k] & 0xff)));
			if (n1 >= pulseLevel) {
				if (!limitReached) {
					limitReached = true;
				}
				if (!flag && n1 > Short.MAX_VALUE * 0.5) {
					flag = true;
				}
				snum++;
			} else if (n1 <= 0 && limitReached) {
				if (flag && snum >= 3 && snum < 15) {
					for (offset = k + 3; offset < samples.length - 1; offset += 2) {
						if ((short) ((samples[offset] << 8) | (samples[offset + 1] & 0xff)) <= 0) {
							offset++;
							break search;
						}
					}
					offset = k;
					break;
				}
				limitReached = false;
				flag = false;
				snum = 0;
			}
			k -= 2;
		}
		
		flag = false;
		limitReached = false;
		int width = 0, minOneWidth = 256, maxOneWidth = 0, measured = 0; 
		
		// measure the shortest and longest of the next two pulses
		k = offset;
		// Goes backwards from offset, recording the widths of two runs above pulseLevel that span
		// at least 3 samples; shorter runs are ignored. With no such run, minOneWidth stays 256
		// and maxOneWidth 0.
		while (measured < 2 && k > 0) {
			n1 = ((short) ((samples[k - 1] << 8) | (samples[k] & 0xff)));
			if (n1 > pulseLevel) {
				if (!limitReached) {
					limitReached = true;
				}
				width++;
			} 
			
			else if (n1 <= 0) {
				if (limitReached) {
					if (width < 3) {
						limitReached = false;
						width = 0;
					} else {
						if (width < minOneWidth) minOneWidth = width;
						if (width > maxOneWidth) maxOneWidth = width;
						measured++;
						limitReached = false;
						width = 0;
					}
				}
			}
			k -= 2;
		}
		
		// widen the accepted pulse length range
		if (maxOneWidth == 6) {
			// Widths 5 and 6 differ by 1, giving a maximum of 8 (8.4 truncated); any other minimum
			// turns 6 into 9.
			if (maxOneWidth - minOneWidth == 1) {
				maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.4);
			} else {
				maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.5);
			}
		}
		else if (maxOneWidth == 7) {
			// 7 becomes 9 (9.1 truncated).
			maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.3);
		}
		else if (maxOneWidth == 8 || maxOneWidth == 10) {
			// 8 becomes 9 and 10 becomes 12; 9 and widths above 10 are left unchanged.
			maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.2);
		}
		else if (maxOneWidth == 4) {
			// 4 becomes 7.
			maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.75);
		} 
		
		else if (maxOneWidth < 6) {
			// 5 becomes 8, 3 becomes 5, and 0 stays 0.
			maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.7);
		}
		
		if (minOneWidth >= 6) {
			// 8 becomes 6. An unmeasured 256 becomes 192, which with a maximum of 0 makes every
			// pulse a cleared bit.
			minOneWidth = (int)(minOneWidth - minOneWidth * 0.25);
		}
		
		// Classification waits for the first non-positive sample after startIdx, so a pulse
		// already under way there is not counted.
		k = startIdx;
		snum = 0;
		
		limitReached = false;
		flag = false;
		int idx = 0;
		
		// short pulses are set bits, long pulses cleared bits
		while (k < samples.length - 2) {
			n1 = (short) ((samples[k] << 8) | (samples[k + 1] & 0xff));
			if (!flag) {
				if (n1 > 0) {
					k += 2;
					continue;
				}
				flag = true;
			}
			
			if (n1 >= pulseLevel) {
				if (!limitReached) {
					limitReached = true;
				}
				snum++;
			} else if (n1 <= 0 && limitReached) {
				// Pulses shorter than minOneWidth produce no bit.
				if ((snum >= minOneWidth) && snum <= maxOneWidth) {
					bits.set(idx, true); // on bit
					idx++;
				} else if (snum > maxOneWidth) {
					// With a range of 5 to 8, a 12-sample run yields a cleared bit here, while a
					// 6-sample run would have yielded a set bit.
					bits.set(idx, false); // off bit
					idx++;
				}
				snum = 0;
				limitReached = false;
			}
			
			k += 2;
		}

		return bits;
	}

	/**
	 * Only flips the flag, and the AudioRecord keeps running. recordAndDecode returns false at its
	 * next check.
	 */
	public final void setRecording(boolean enable) {
		this.recording = enable;
	}

	public final boolean isRecording() {
		return this.recording;
	}

	/**
	 * Builds a new AudioRecord on each call and sets the flag that recordAndDecode needs in order
	 * to read.
	 */
	public final void startRecording() {
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				channelConfig, audioFormat, bufferSize);
		recorder.startRecording();
		recording = true;
	}

	/**
	 * If stop throws, the recorder is still released and the reference dropped.
	 */
	public final void stopRecording() {
		recording = false;
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
				recorder = null;
			} catch (Exception e) {
				e.printStackTrace();
				recorder.release();
				recorder = null;
			}
		}
	}

	/**
	 * Returns true once a burst has ended and been decoded, even if decoding throws, and false
	 * once the recording flag is cleared.
	 */
	public final boolean recordAndDecode() {
		int sampleCount = 0;
		float sum = 0;
		int n;
		int mod;
		int i;
		short[] shortData = new short[640];
		// Four block averages form a rolling window indexed by j modulo 4.
		float[] modAvg = new float[repeatCount + 1];
		int j = 0;
		float mod2;
		boolean startFound = false;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteStream);
	    DataOutputStream dataOutputStream = new DataOutputStream(bufferedOutputStream);
		
		while (recording) {
			// read up to 640 samples:
			n = recorder.read(shortData, 0, shortData.length);
			
			if (!recording) return false;
			mod = 0;
			
			for (i = 0; i < n && recording; i++) {
				// Each term is divided before summing, so with n = 640 a sample of 600 adds 0, and
				// mod comes out at or below the true mean.
				mod = mod + Math.abs(shortData[i]) / n;
			}
			
			modAvg[j % modAvg.length] = mod;
			sum = 0;
			for (int k = 0; k < modAvg.length; k++) {
				sum += modAvg[k];
			}
			
			mod2 = sum / modAvg.length;
			// Window slots start at 0, so one block averaging 1600 among three silent ones gives
			// 400 and starts capture.
			if (mod2 >= 0 && mod2 <= 350 && !startFound) {
				// discard, noise
				j++;
				continue;
			} else if (mod2 > 350 && !startFound) {
				startFound = true;
				sampleCount = 0;
			}
			
			// signal ends here
			if (mod2 >= 0 && mod2 <= 350 && startFound) {
		        // The block that ends the burst is not written. Closing flushes the buffered
		        // stream so toByteArray sees every sample.
		        try {
		        	String.format("Stop Recording:%d", sampleCount);
		            dataOutputStream.close();
		            byte byteData[] = byteStream.toByteArray();
		            
		    		BitSet bits = extractBits(byteData, true);
		    		if (bits.length() > 12) {
		    			sendBits(bits);
		    		}
		            return true;
		        } catch (Exception e) {
		            e.printStackTrace();
		            return true;
		        }
			}
			
			if (startFound) {
				sampleCount += n;
			}
			
			for (i = 0; i < n; i++) {
				if (!recording) return false;
				try {
					// writeShort stores the high byte first, the order extractBits reads.
					dataOutputStream.writeShort(shortData[i]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			j++;
			
		}
		
		return false;
	}
	
	private void setRatio(double ratio){ 
		this.ratio = ratio; 
	}
	
	/**
	 * Recomputes bufferSize with the constructor's eightfold rule and refuses while recording.
	 */
	private void setSampleRate(int sampleRate) {
		if (recording) {
			throw new IllegalStateException("Cannot set frequency while recording");
		}
		this.sampleRate  = sampleRate;
		bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, channelConfig, audioFormat);
		if (bufferSize <= 640) {
			bufferSize *= 8;
		}
	}
	
	private static void reset() {
		
	}
	
	/**
	 * Performs exactly the steps of extractBits, modifying samples in place, and returns the
	 * resulting bits.
	 */
	private BitSet analyzeSamples(byte[] samples) {
		int j, minLevel = 0, highLevels = 0;
		BitSet bits = new BitSet();
		int index = samples.length - 1;
		double dd = 0;
		// peak positive level and peak negative magnitude
		for (j = index; j > 1; j -= 2) 	{
			dd = ((samples[j - 1] << 8) | (samples[j] & 0xff));
			if (dd > 0) {
				if (highLevels < dd) {
					highLevels = (int) dd;
				}
			}
			else if (minLevel < Math.abs(dd)) {
				minLevel = (int) Math.abs(dd);
			}
		}
		
		float threshold = minLevel < highLevels * 0.6 ? 0.2f : 0.15f;

		int startLevel = (int)(highLevels * 0.2);
		int k = 0;
		int startIdx = 0, n = 0, r;
		boolean started = false;
		// amplify positive samples from the first strong one on
		while (k < (samples.length - 2)) {
			if (samples[k] <= 0) {
				k +=2;
				continue;
			}
			n = ((samples[k] << 8) | (samples[k + 1] & 0xff));
			if (!started && n > startLevel) {
				started = true;
				startIdx = k;
			}
			
			if (started) {
				r = n * 10;
				if (r > Short.MAX_VALUE) r = Short.MAX_VALUE;
				
				short sr = (short)r;
				
				samples[k] = (byte)((sr & 0xFF00) >> 8);
				samples[k + 1] = (byte)(sr & 0xFF);
			}
			
			k += 2;
		}
		
		int pulseLevel = (int) (threshold * (Short.MAX_VALUE));

		// search backwards for the last strong short pulse
		int offset;
		k = samples.length - 1;
		int snum = 0;
		boolean limitReached = false;
		boolean flag = false;
		short n1 = 0;
		search:
		while (true) {
			if (k <= 0) {
				offset = k;
				break;
			}
			n1 = ((short) ((samples[k - 1] << 8) | (samples[k] & 0xff)));
			if (n1 >= pulseLevel) {
				if (!limitReached) {
					limitReached = true;
				}
				if (!flag && n1 > Short.MAX_VALUE * 0.5) {
					flag = true;
				}
				snum++;
			} else if (n1 <= 0 && limitReached) {
				if (flag && snum >= 3 && snum < 15) {
					for (offset = k + 3; offset < samples.length - 1; offset += 2) {
						if ((short) ((samples[offset] << 8) | (samples[offset + 1] & 0xff)) <= 0) {
							offset++;
							break search;
						}
					}
					offset = k;
					break;
				}
				limitReached = false;
				flag = false;
				snum = 0;
			}
			k -= 2;
		}
		
		flag = false;
		limitReached = false;
		int width = 0, minOneWidth = 256, maxOneWidth = 0, measured = 0; 
		
		// measure the shortest and longest of the next two pulses
		k = offset;
		while (measured < 2 && k > 0) {
			n1 = ((short) ((samples[k - 1] << 8) | (samples[k] & 0xff)));
			if (n1 > pulseLevel) {
				if (!limitReached) {
					limitReached = true;
				}
				width++;
			} 
			
			else if (n1 <= 0) {
				if (limitReached) {
					if (width < 3) {
						limitReached = false;
						width = 0;
					} else {
						if (width < minOneWidth) minOneWidth = width;
						if (width > maxOneWidth) maxOneWidth = width;
						measured++;
						limitReached = false;
						width = 0;
					}
				}
			}
			k -= 2;
		}
		
		// widen the accepted pulse length range
		if (maxOneWidth == 6) {
			if (maxOneWidth - minOneWidth == 1) {
				maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.4);
			} else {
				maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.5);
			}
		}
		else if (maxOneWidth == 7) {
			maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.3);
		}
		else if (maxOneWidth == 8 || maxOneWidth == 10) {
			maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.2);
		}
		else if (maxOneWidth == 4) {
			maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.75);
		} 
		
		else if (maxOneWidth < 6) {
			maxOneWidth = (int)(maxOneWidth + maxOneWidth * 0.7);
		}
		
		if (minOneWidth >= 6) {
			minOneWidth = (int)(minOneWidth - minOneWidth * 0.25);
		}
		
		k = startIdx;
		snum = 0;
		
		limitReached = false;
		flag = false;
		int idx = 0;
		
		// short pulses are set bits, long pulses cleared bits
		while (k < samples.length - 2) {
			n1 = (short) ((samples[k] << 8) | (samples[k + 1] & 0xff));
			if (!flag) {
				if (n1 > 0) {
					k += 2;
					continue;
				}
				flag = true;
			}
			
			if (n1 >= pulseLevel) {
				if (!limitReached) {
					limitReached = true;
				}
				snum++;
			} else if (n1 <= 0 && limitReached) {
				if ((snum >= minOneWidth) && snum <= maxOneWidth) {
					bits.set(idx, true); // on bit
					idx++;
				} else if (snum > maxOneWidth) {
					bits.set(idx, false); // off bit
					idx++;
				}
				snum = 0;
				limitReached = false;
			}
			
			k += 2;
		}
		return bits;
	}
	
	private void setBufferMs(int bufferMs) {
		this.bufferMs = bufferMs;
	}
	
	private int getSampleRate(){
		return this.sampleRate;
	}
	
	private int getBufferMs(){
		return this.bufferMs;
	}

	private double getRatio(){
		return this.ratio;
	}

}
