/*
 * Streams live audio in both directions for a verification zone held in the vzone map. On
 * playback, play() feeds blocks of 38-byte Opus packets into incomingPackets, either replayed from
 * queuedPackets in loop mode or fetched once a second through the portal model, and PlayThread
 * decodes them to 8 kHz mono PCM on an AudioTrack. On recording, RecordThread encodes 20 ms
 * microphone frames, joins up to 50 of them into a block and posts it to the main thread, which
 * queues it in loop mode or hands it to sendData() and sendRecordedAudio(). The flags prepared,
 * playing, recording and sending guard against double starts, and stop() interrupts and joins the
 * threads. In non-loop mode, setVzone() must be called before play() or record(), because play()
 * does nothing without a vzone and sendData() reads it unchecked.
 */
package com.siemens.spclib.model;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.opuscodec.OpusDecoder;
import com.siemens.spclib.opuscodec.OpusEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FleXMLLiveAudio {

	public PortalModel portalModel;
	/**
	 * Used both to carry request flags (LIVE_AUDIO_CONTROL, NO_AUDIO_DATA) and to hold the
	 * "recordedData" list of blocks waiting to be sent.
	 */
	public Map vzone;
	
    /**
     * Created only by non-loop play(); stop() cancels and clears it.
     */
    public Timer playTimer;
    public Context context;

	public PlayThread playThread;
	public RecordThread recordThread;
	/**
	 * Encoded 38-byte frames that RecordThread holds until it builds the next block.
	 */
	public List<byte[]> recordedPackets;
    /**
     * Blocks waiting for PlayThread; each block must be a whole multiple of 38 bytes or PlayThread
     * drops it.
     */
    public List<byte[]> incomingPackets;
    /**
     * When true, recorded blocks stay in queuedPackets and play() replays them without contacting
     * the portal.
     */
    public boolean loopEnabled = false;
    /**
     * Filled by the runnable RecordThread posts to the main looper, and drained into
     * incomingPackets by play().
     */
    public List<byte[]> queuedPackets;
	
	public boolean prepared;
	public boolean playing;
	public boolean recording;
	public boolean sending;
	/**
	 * record() resets it to 0, and every send completion increments it, whether the send succeeded
	 * or failed.
	 */
	public int blockOrderNumber;
	
	public FleXMLLiveAudio(PortalModel portalModel) {
		this.portalModel = portalModel;
		context = CommonApplication.getInstance().getApplicationContext();
		recordedPackets = new ArrayList<byte[]>(5);
        // Portal replies add blocks on the UI thread while PlayThread removes them.
        incomingPackets = Collections.synchronizedList(new ArrayList<byte[]>());
        queuedPackets = new ArrayList<byte[]>();
	}

	public int blockOrderNumber() {
		return blockOrderNumber;
	}
	
	public Map getVzone() {
		return vzone;
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	public boolean isPrepared() {
		return prepared;
	}
	
	public boolean isRecording() {
		return recording;
	}
	
    // -------------------------------------------------------------------------
    
    /**
     * Record audio data from Mic and put it into recordedData.
     */
    public class RecordThread extends Thread {

        public void run() {

            // Audio priority lowers the chance of missed reads while frames are captured in real
            // time.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

    		int channels = 1; 
    		int sampleRate = 8000;
    		
    		// 15200 bits/s over a 20 ms packet gives 304 bits, which is 38 bytes, the fixed packet
    		// size used below and in PlayThread.
    		int bitRate = 15200;			// bitsPerSecond
    		int opusSignalType = 2049;
    		int packetDuration = 20;		// mSeconds
    		int recordMethod = AudioFormat.ENCODING_PCM_16BIT;
    		
            // Doubling the minimum size gives the recorder room to hold samples while this loop
            // encodes and posts blocks.
            int bufferSize = 2 * AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, recordMethod);
            
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 
                            sampleRate, AudioFormat.CHANNEL_IN_MONO, recordMethod, bufferSize);
            OpusEncoder encoder = new OpusEncoder();
            encoder.init(sampleRate, channels, opusSignalType);
            encoder.setBitrate(bitRate);
            
            recorder.startRecording();
            
            // 20 ms × 1 channel × 8 samples/ms × 2 bytes = 320 bytes, which is 160 16-bit samples
            // per frame.
            byte[] encoderInBuffer = new byte[packetDuration * channels * (sampleRate / 1000) * 2];	// uncompressed 16-bit samples

            boolean isRecording = true;
            try {
                while (isRecording) 
                {
                    int offset = 0;
                    int toRead = encoderInBuffer.length;
                    
                    // read() may return fewer bytes than asked for, so it loops until all 320
                    // bytes are filled; a negative result aborts the thread, and the finally block
                    // still releases the recorder and encoder.
                    while (toRead > 0) {
                        int read = recorder.read(encoderInBuffer, offset, toRead);
                        if (read < 0) {
                            throw new RuntimeException("recorder.read() returned error " + read);
                        }
                        toRead -= read;
                        offset += read;
                    }
                    
                    byte[] compressedData = new byte[38];
                    // 160 samples is one 20 ms frame at 8 kHz, and the output goes into a fixed
                    // 38-byte array.
                    encoder.encode(encoderInBuffer, 160 * channels, compressedData);
                    recordedPackets.add(compressedData);
                    // interrupted() clears the flag; it is checked once per frame, so stop() takes
                    // effect after the current frame, and the partial block is still flushed
                    // below.
                    isRecording = !Thread.interrupted();
                    
                    // collect one second of audio (50 packets of 20 ms)
                    if ((!isRecording) || recordedPackets.size() == 50) {
                    	
                        // A full block is 50 × 38 = 1900 bytes; the final block after an interrupt
                        // can be shorter.
                        byte[] outBuf = new byte[recordedPackets.size() * 38];
                        int i = 0;
                        // Removing from index 0 keeps the packets in capture order inside the
                        // block.
                        while (recordedPackets.size() > 0) {
                            System.arraycopy(recordedPackets.remove(0), 0, outBuf, i, 38);
                            i += 38;
                        }
    
                        // Send audio to portal on ui thread
                        final byte[] outBuf2 = outBuf;
                        // Posting to the main looper moves queuedPackets access and sendData() off
                        // this audio thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                        	public void run() {
                                if (loopEnabled) {
                                    queuedPackets.add(outBuf2);
                                    Log.e("SPC", "AudioRecordThread loop, outBuf length=" + outBuf2.length + ", loopBuffers size=" + queuedPackets.size());
                                } else {
                                    sendData(outBuf2);
                                }
                        	}
                        });
                    }
                }
            } finally {
                encoder.close();
                recorder.stop();
                recorder.release();
            }
        }
    }
    
	// -------------------------------------------------------------------------
	
	public class PlayThread extends Thread {

		public void run() {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

    		int channels = 1; 
    		int sampleRate = 8000;
    		
            // Create a new AudioTrack object using the same parameters as the AudioRecord instance.
            int bufferSize = 50 * AudioRecord.getMinBufferSize(sampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The playback buffer is 50 times the minimum record buffer for 8 kHz mono, leaving
            // room for a whole one-second block.
            AudioTrack output = new AudioTrack(AudioManager.STREAM_MUSIC,
                            sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                            AudioTrack.MODE_STREAM);
            
            OpusDecoder decoder = new OpusDecoder();
            decoder.init(sampleRate, channels);
            
            output.play();
            int compressedPacketSize = 38;
            byte[] compressedData;
            // One decoded 20 ms packet gives 160 samples per channel.
            int pcmPackets = 160;
            short[] pcmData = new short[pcmPackets * channels];
                
			// While no block is waiting, the loop polls every 1 ms until the thread is
			// interrupted.
			while (!Thread.interrupted()) {
				if (incomingPackets.size() > 0) {
                    // get next block of compressed packets
    				compressedData = incomingPackets.remove(0);
                    // A whole block is skipped when its length breaks 38-byte packet boundaries,
                    // since the slicing below assumes exact multiples.
                    if (compressedData.length % compressedPacketSize != 0) {
                        Log.e("SPC", "Opus decoder got packet not modulo " + compressedPacketSize);
                        continue;
                    }
                    
			        int i = 0;
			        // For example, a 1900-byte block yields 50 slices at offsets 0, 38, …, 1862.
			        while (i < compressedData.length) {
	                    byte[] buffer = new byte[compressedPacketSize];
	                    System.arraycopy(compressedData, i, buffer, 0, buffer.length); 
	                    int pcmSamples = decoder.decode(buffer, pcmData, pcmPackets);
                        // In stream mode, write() blocks until the samples are queued, which paces
                        // this loop to the playback rate.
                        output.write(pcmData, 0, pcmSamples * channels);
			            i += compressedPacketSize;
			        }

				} else {
	                try {
	                    Thread.sleep(1);
	                } catch (InterruptedException e) {
	                    // Catching the exception clears the interrupt flag, so it is set again
	                    // here to let the while condition see it and exit.
	                    Thread.currentThread().interrupt();
	                }
				}
			}

			// Runs once the loop ends, so stop()'s join returns only after the decoder and track
			// are released.
			decoder.close();
			output.stop();
			output.release();
		}
	}
	
	// -------------------------------------------------------------------------
	
	public void play() {

		// The first use clears any stale packet lists.
		if (!prepared) {
			prepare();
		}
		
		if (!playing) {
			// Loop mode needs neither a session nor a vzone.
			if (loopEnabled) {
	            playing = true;
	            // add queuedPackets to incomingPackets
	            while (queuedPackets.size() > 0) {
	                incomingPackets.add(queuedPackets.remove(0));
	            }
			    // An existing play thread is interrupted but not joined before a new one replaces
			    // it.
			    if (playThread != null) {
			        Log.e("SPC", "FleXMLLiveAudio: audioPlayThread shouldn't run here!!");
			        playThread.interrupt();
			    }
			    playThread = new PlayThread();
				playThread.start();
			} else {
			    // With no session, it logs in first and calls play() again on success; on failure
			    // nothing starts and playing stays false.
			    if (AppModel.getInstance().getPortalModel().getSessionId() == null) {
			        AppModel.getInstance().getPortalModel().loginWithCompletion(new CompletionListener() {
			            public void onCompletion(boolean success, Error error) {
			                if (success) {
			                    play();
			                }
			            }
			        });
			    } else {
    				// With a null vzone, no playback starts.
    				if (vzone != null) {
                        playing = true;
                        playThread = new PlayThread();
                        playThread.start();
                        // NO_AUDIO_DATA is "1" only for the first request, because each timer run
                        // removes it; LIVE_AUDIO_CONTROL "2" marks active playback.
                        vzone.put("NO_AUDIO_DATA", "1");
                        vzone.put("LIVE_AUDIO_CONTROL", "2");
    
                        // periodically send requests to get live audio data
                        playTimer = new Timer();
                        TimerTask requestLiveAudioTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Losing the session stops playback from the timer thread, which
                                // is why stop() is synchronized.
                                if (AppModel.getInstance().getPortalModel().getSessionId() == null) {
                                    Log.i("SPC", "Stopped playing as session is logged out");
                                    stop();
                                } else {
                                    AppModel.getInstance().getPortalModel().requestLiveAudioForVerificationZone(vzone, 
                                            new CompletionListener() {
                                        public void onCompletion(boolean success, Error error) {
                                            if (!success) {
                                                Log.e("SPC", "FleXMLLiveAudio error receiving live audio");
                                                stop();
                                            } else {
                                                // add new received data to incomingPackets
                                                if (playing) {
                                                    for (Map vzoneDataItem : portalModel.getVzoneDataItems()) {
                                                        if (vzoneDataItem.containsKey("DATA_TYPE")) {
                                                            Object dataType = vzoneDataItem.get("DATA_TYPE");
                                                            // Only items with DATA_TYPE "0" and non-null "data"
                                                            // are queued; other items are skipped.
                                                            if (dataType.equals("0")) {
                                                                byte[] data = (byte[])vzoneDataItem.get("data"); 
                                                                if (data != null) {
                                                                    incomingPackets.add(data);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                                vzone.remove("NO_AUDIO_DATA");
                            }
                        };
                        // A delay of 0 sends the first request at once, then one every 1000 ms.
                        playTimer.scheduleAtFixedRate(requestLiveAudioTask, 0, 1000);
    				}
			    }
			}
		}
	}
	
	/**
	 * The lists are cleared only on the first call; later calls do nothing until unprepare()
	 * resets prepared.
	 */
	public void prepare() {
		if (!prepared) {
			incomingPackets.clear();
			recordedPackets.clear();
			if (loopEnabled) {
				recordedPackets.clear();
			}
			prepared = true;
		}
	}
	
	public void record() {
		if (!prepared) {
			prepare();
		}
		
		if (!recording) {
		    // Same login-then-retry pattern as play(); recording starts only once a session
		    // exists.
		    if (AppModel.getInstance().getPortalModel().getSessionId() == null) {
	            AppModel.getInstance().getPortalModel().loginWithCompletion(new CompletionListener() {
	                public void onCompletion(boolean success, Error error) {
	                    if (success) {
	                        record();
	                    }
	                }
	            });
		    } else {
		        recording = true;
		        // Block numbering restarts for each recording session.
		        blockOrderNumber = 0;
		        startRecordThread();
		    }
		}
	}
	
	/**
	 * The sending flag keeps at most one request in flight; a call made while one is pending
	 * returns without doing anything.
	 */
	public final void sendRecordedAudio() {
	    
        if (AppModel.getInstance().getPortalModel().getSessionId() == null) {
            AppModel.getInstance().getPortalModel().loginWithCompletion(new CompletionListener() {
                public void onCompletion(boolean success, Error error) {
                    if (success) {
                        sendRecordedAudio();
                    }
                }
            });
        } else {
    		// send next item of recordedData
    		if (!sending) {
    			sending = true;
    			AppModel.getInstance().getPortalModel().requestSendLiveAudioForVerificationZone(vzone, new CompletionListener() {
    				public void onCompletion(boolean success, Error error) {
    					// sending is cleared first so that the recursive call below can issue the
    					// next request.
    					sending = false;
    					blockOrderNumber++;
    					if (!success) {
    						Log.e("SPC", "FleXMLLiveAudio error sending live audio");
    						// A failed send stops both playback and recording, then broadcasts so
    						// that listeners refresh.
    						stop();

    				        // notify that the property list changed
                            context.sendBroadcast(new Intent("PropertyListChangedNotification"));
    					} else {
    						List recordedData = (List)vzone.get("recordedData");
    						// After a success, it keeps sending while vzone's recordedData list is
    						// still non-empty.
    						if (recordedData != null && recordedData.size() > 0) {
    							// send next packet to portal
    							sendRecordedAudio();
    						}
    					}
    				};
    			});
    		}
        }
	}

	public void sendData(byte[] data) {
		// The list is created lazily inside vzone, so vzone must already be set.
		List recordedData = (List)vzone.get("recordedData");
		if (recordedData == null) {
			recordedData = new ArrayList();
			vzone.put("recordedData", recordedData);
		}
		recordedData.add(data);
		sendRecordedAudio();
	}
	
	public void setVzone(Map vzone) {
		this.vzone = vzone;
	}
	
	public synchronized void stop() {
	
		if (playing) {
			// Joining waits until PlayThread has stopped and released its AudioTrack before
			// playThread is cleared. This can also run on the timer thread or in a completion
			// callback, so a second caller waits and then finds playing cleared.
			playThread.interrupt();
			try {
				playThread.join();
			} catch (InterruptedException e) {
				Log.w("SPC", "Interrupted waiting for audio thread to finish");
			}
			playThread = null;
			playing = false;
            if (playTimer != null) {
                playTimer.cancel();
                playTimer = null;
            }
            
            // LIVE_AUDIO_CONTROL is "2" while playing and "3" here. The portal is only told to
            // stop when a session exists and loop mode is off; loop mode may run without a vzone.
            if (vzone != null) {
                // The stop request reuses requestLiveAudioForVerificationZone with control value
                // "3".
                vzone.put("LIVE_AUDIO_CONTROL", "3");
            }
            if (AppModel.getInstance().getPortalModel().getSessionId() != null) {
                if (!loopEnabled) {
                	AppModel.getInstance().getPortalModel().requestLiveAudioForVerificationZone(vzone, new CompletionListener() {
    					public void onCompletion(boolean success, Error error) {
    						if (!success) {
    							Log.e("SPC", "FleXMLLiveAudio error stopping live audio");
    						}
    					}
    				});
                }
            }
		}
		
		if (recording) {
			// The join waits until RecordThread has posted its final partial block; that post
			// itself runs later on the main thread.
			recording = false;
			recordThread.interrupt();
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				Log.w("SPC", "Interrupted waiting for audio thread to finish");
			}
		}
	}

	public final void startRecordThread() {
		// Each recording uses a new thread, because a Thread cannot be started twice.
		recordThread = new RecordThread();
		recordThread.start();
	}

	public void unprepare() {
		if (prepared) {
			// Stopping and clearing prepared makes the next play() or record() clear the packet
			// lists again.
			stop();
			prepared = false;
		}
	}
}
