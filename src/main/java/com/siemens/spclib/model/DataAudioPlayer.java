/*
 * Plays an audio byte array through one MediaPlayer that several users share, each identified by
 * an int id. Only the listener registered for the current userId gets callbacks. The expected flow
 * is setAudioData, then setUserId, then play. play prepares the player by writing the bytes to a
 * cache temp file, then polls progress every 100 ms until playback stops, and reports the state
 * change at that point. Switching users or calling reset runs unprepare, which pauses playback and
 * stops the polling.
 */
package com.siemens.spclib.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DataAudioPlayer {
	
	public interface DataAudioPlayerLister {
		public void onProgressChange(int progress, int duration);
		public void onStateChange(boolean isPlaying);
	}
	
	public Context context;
	public MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Holds one listener per user id, so a later setPlayerListener for the same id replaces the
	 * earlier one.
	 */
	public Map<Integer, DataAudioPlayerLister> playerListeners = new HashMap<Integer, DataAudioPlayerLister>();
	/**
	 * Stays -1 until setUserId is called; selects which listener receives callbacks.
	 */
	public int userId = -1;
	public byte[] audioData;
	public boolean prepared;
	public boolean playing;
	/**
	 * Bound to the looper of the thread that constructs the player, and all polling runs there.
	 */
	public Handler handler = new Handler();
	public Runnable updateRunnable = new Runnable() {
		
		@Override
		public void run() {
			update();
		}
	};
	
	public DataAudioPlayer(Context context) {
		this.context = context;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	public boolean isPrepared() {
		return prepared;
	}
	
	public void pause() {
		// The MediaPlayer is always paused, but the listener is told only when the state actually
		// changes from playing.
		mediaPlayer.pause();
		if(playing) {
			playing = false;
			DataAudioPlayerLister listener = playerListeners.get(userId);
			if(listener != null) listener.onStateChange(playing);
		}
	}
	
	/**
	 * Prepares on demand, then starts the 100 ms progress polling through updateRunnable. Nothing
	 * starts when preparing failed.
	 */
	public void play() {
		if(!prepared) prepare();
		if(prepared && !playing) {
			mediaPlayer.start();
			playing = true;
			DataAudioPlayerLister listener = playerListeners.get(userId);
			if(listener != null) listener.onStateChange(playing);
			
			handler.post(updateRunnable);
		}
	}
	
	public void prepare() {
    	if(!prepared) {
		    try {
		    	// MediaPlayer here reads from a file descriptor, so the bytes go to a temp file
		    	// first. A null audioData makes write throw NullPointerException, which the
		    	// IOException catch does not handle.
		    	File tempMp3 = File.createTempFile("data", "m4a", context.getCacheDir());
		        tempMp3.deleteOnExit();
		        try (FileOutputStream fos = new FileOutputStream(tempMp3)) {
		            fos.write(audioData);
		        }
		        
		        // Returns the player to idle so a new data source can be set after an earlier
		        // preparation.
		        mediaPlayer.reset();
		        try (FileInputStream fis = new FileInputStream(tempMp3)) {
		            mediaPlayer.setDataSource(fis.getFD());
		        }
		        
			    mediaPlayer.prepare();
			    
			    prepared = true;
			    
		    } catch (IOException e) {
		        // On failure prepared stays false, so play starts nothing.
		        e.toString();
		        e.printStackTrace();
		    }
    	}
	}
	
	public void reset() {
		unprepare();
        // Listeners are cleared only after unprepare, so the current user's listener still
        // receives the final stop state.
        playerListeners.clear();
	}
	
	public void setAudioData(byte[] data) {
		this.audioData = data;
	}
	
	public void setPlayerListener(int userId, DataAudioPlayerLister listener) {
		playerListeners.put(Integer.valueOf(userId), listener);
	}
	
	public void setProgress(int progress) {
		// The position is in milliseconds.
		mediaPlayer.seekTo(progress);
	}
	
	public void setUserId(int userId) {
		// Unpreparing before the id changes stops the previous user's playback and notifies that
		// user's listener.
		if(this.userId != userId) {
			unprepare();
			this.userId = userId;
		}
	}
	
	public void unprepare() {
		if(prepared) {
			pause();
			// A null token removes every pending update post on this handler.
			handler.removeCallbacksAndMessages(null);
			update();
			prepared = false;
		}
	}
	
	public void update() {
		// When playback ends on its own, isPlaying turns false, playing is cleared, the listener
		// is notified once and no further poll is posted.
		if(mediaPlayer.isPlaying()) {
			DataAudioPlayerLister listener = playerListeners.get(userId);
			if(listener != null) listener.onProgressChange(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
			handler.postDelayed(updateRunnable, 100);
		} else {
			if(playing) {
				playing = false;
				DataAudioPlayerLister listener = playerListeners.get(userId);
				if(listener != null) listener.onStateChange(playing);
			}
		}
	}
}
