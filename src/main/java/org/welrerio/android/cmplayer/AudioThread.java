/*
 * Drives audio output on its own thread, which starts as soon as it is constructed. It polls the
 * native side every 200 ms until output parameters arrive, then allocates a byte buffer, registers
 * it with native code and opens a streaming AudioTrack. After that it copies whatever bytes native
 * code reports into the track, between lock and unlock calls. Interrupting the thread ends the
 * loop and stops and releases the track.
 */
package org.welrerio.android.cmplayer;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioThread extends Thread {
	// audio player related 
	private ByteBuffer mAudioBufferNative;
	private AudioTrack mAudio;
	private byte[] mAudioBuffer;
	private Activity mParent;

	public AudioThread(Activity p) {	
			mParent = p;
			mAudio = null;
			mAudioBuffer = null;
			start();
	}
	
	public void run() {
		while (!isInterrupted()) {
			if (mAudio == null) {
				// params holds the rate, a channel flag (1 is mono, anything else stereo), a
				// format flag (1 is 16-bit PCM, anything else 8-bit) and a requested buffer size
				// in bytes; null means the decoder is not ready yet.
				int[] params = nativeAudioSetup();
				if (params == null) {
					// wait a while, native code will init decoder soon
					try {
						sleep(200);
					} catch (InterruptedException e) {
						break;
					}
					continue;
				}
				int rate = params[0];
				
				int channelConfig = params[1];
				if (channelConfig == 1) {
					channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
				} else {
					channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
				}
				int audioFormat = params[2];
				if (audioFormat == 1) {
					audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				} else {
					audioFormat = AudioFormat.ENCODING_PCM_8BIT;
				}
				int bufsize = AudioTrack.getMinBufferSize(rate, channelConfig, audioFormat);
				
				// The buffer is eight times the platform minimum, or the native request if that is
				// larger: a minimum of 4096 gives 32768, unless params[3] is larger, for example
				// 40000.
				bufsize = bufsize * 8;
				
				if (params[3] > bufsize) {
					bufsize = params[3];
				}
				
				mAudioBuffer = new byte[bufsize];
				// The array is registered with native code before the track exists, and later
				// writes read from this same array.
				nativeAudioInit(mAudioBuffer);
				Log.v("player", String.format("new AudioTrack rate =%d,channels =%d,bufsize =%d",rate,channelConfig, bufsize));
				mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
						channelConfig, audioFormat, bufsize,
						AudioTrack.MODE_STREAM);
				mAudio.play();				
			} else {
				int ret = nativeAudioBufferLock();
				if (ret > 0) {
					// ret is the number of bytes ready in mAudioBuffer; a zero or negative value
					// skips the write, but unlock still runs, so each lock is paired with an
					// unlock.
					mAudio.write(mAudioBuffer, 0, ret);
				}
				nativeAudioBufferUnlock();
			}
		}	
		
		if (mAudio != null) {
			mAudio.stop();
			mAudio.release();
			mAudio = null;
		}		
	}
	
	// native audio bridge
	private static native int[] nativeAudioSetup();
	private static native int nativeAudioInit(byte[] aout_buffer);
	private static native int nativeAudioBufferLock();
	private static native int nativeAudioBufferUnlock();	

}
