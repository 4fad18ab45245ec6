/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND rebuilds the current playlist from string-array resources and can then save it,
 * and SAVE writes the current playlist to a file. Results are shared through the static
 * currentPlaylist, and each outcome is sent as a broadcast. Every status change is also written to
 * private SharedPreferences, so other components can query progress through the static readStatus
 * helpers. CANCEL is handled in onStartCommand on the main thread; it sets a flag and cancels the
 * live loader or expander, which the worker checks after its long steps.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;


public class Audio173939_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; a successful LOAD or EXPAND replaces it
	 * before its broadcast is sent, and callers read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError copies its name into the error intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds whichever loader was created last, for loading or saving, so that onStartCommand and
	 * onDestroy can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the value that setStatus stores under the same preferences name and key; it yields
	 * UNKNOWN when nothing has been stored yet. A stored name that matches no constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null) {
			String sStatus = PlaylistStatus.UNKNOWN.name();
			if(settings.contains("STATUS"))
				sStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			playlistStatus = PlaylistStatus.valueOf(sStatus);
		}
	
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	public Audio173939_PlaylistManager() {
		super("Audio173939_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		
		// An in-progress save is left to finish; only a pending or running load is marked
		// cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING) {

			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService runs queued intents one at a time, so a CANCEL placed in the queue would only
	 * run after the current job ends. Acting on it here, before the super call queues it, lets it
	 * interrupt a running load or expand; onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
        	String action = intent.getAction();

    		if("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager.action.CANCEL".equals(action)){
    			// Cancel and stopSelf
    			cancelled = true;
    			// Is there anything running to cancel?
    			if(playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if(expander != null) expander.cancel();
				stopSelf();
    		}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
        if (intent != null) {
        	final String action = intent.getAction();

        	if("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager.action.LOAD".equals(action)){
	            setStatus(PlaylistStatus.LOADING);
	
	            String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
	            // Defaults to one day
	            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	            
	            // A missing or empty filename skips loading and reports ERROR_LOADING.
	            if ((filename != null) && !"".equals(filename)) {
		            Playlist audioList = loadPlaylist(filename,maxAgeMillisecs);
		            // Any of the three cancel routes, whether the service flag, the loader or an
		            // expander left from an earlier EXPAND, turns the result into
		            // CANCELLED_LOADING, even if a playlist was read.
		            if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
				
						if (audioList != null) {
							
							if (audioList != null) {
								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The static playlist is set before the broadcast goes out, so
								// receivers that call getCurrentPlaylist see the new list.
								currentPlaylist = audioList;
								
				            	broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
				
								sendBroadcast(broadcastIntent);
							}

						} else {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND.
							// If the loader failed without throwing, the status is still LOADING.
							broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS",status.name());
			            	broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);

						}


					} else {
			            setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);	            
					}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
        	} else if("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = currentPlaylist;
                String previousPlaylistId = null;  // Cached for error broadcast

                if (playlist != null) {
                	previousPlaylistId = playlist.id;

	                // Resource ids default to 0 when an extra is absent; all four arrays are read
	                // below without checking for this.
	                int filesId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                
	            	String saveFilename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
	            	// A null filename still passes the empty-string test, so saving then depends
	            	// on the flag alone; savePlaylist rejects the null name and reports
	            	// ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(saveFilename)
	            			&& intent.getBooleanExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
	            	
	            	// Checked before any resource work, so a CANCEL that arrived during an earlier
	            	// job stops the expansion at once.
	            	if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				   		broadcastError(null,playlist.id);
				   		playlist = null;
				   		return;
	                } else if (playlist != null) {
		                Resources resources = getResources();
		
		                if (resources != null) {
		                	
		                	// Stored in the field rather than a local variable, so onStartCommand
		                	// and onDestroy can cancel it while expand runs.
		                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		                	
		                	if(expander != null) {
		
		                		String[] files = resources.getStringArray(filesId);
			                	String[] titles = resources.getStringArray(titlesId);
			                	String[] descriptions = resources.getStringArray(descriptionsId);
			                	String[] trackTypes = resources.getStringArray(trackTypesId);
			                	
			                	// Copies the current playlist's index, repeat mode, shuffle mode
			                	// and play order onto the expander before expand builds the new
			                	// playlist.
			                	expander.currentIndex = playlist.currentIndex;
			                	expander.repeatMode = playlist.repeatMode;
			                	expander.shuffleMode = playlist.shuffleMode;
			                	expander.playOrder = playlist.playOrder;
			                	
			                	playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
	    
			                } else {
		                		playlist = null;		                	
			                }
		                } else {
		                	playlist = null;
		                }
	                } else {
	                	playlist = null;
	                }
	            	
	            	// Cancellation is checked first, so a cancel during expand reports
	            	// CANCELLED_EXPANDING even when expand returned a playlist. The id saved
	            	// earlier is used because playlist may now be null.
	            	if ((expander != null) && expander.isCancelled()) {
	            		
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, previousPlaylistId);

	            	} else if (playlist != null) {
		            	
	                	setStatus(PlaylistStatus.EXPANDED);

	                	if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// The static playlist is replaced only on success; on failure or
            				// cancel the previous one stays current.
            				currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
	            		}

	            		// Saving happens after the EXPANDED broadcast, so the status then moves on
	            		// to SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding) {
	            			savePlaylist(playlist, saveFilename);
	            		}
	
	            	} else {
	            		
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null,previousPlaylistId);
	            	
	            	}
                } else {
                	
                    // There was no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
               		broadcastError(null, null);
                	
                }
	        } else if("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager.action.SAVE".equals(action)){
	            // Saves the static currentPlaylist; savePlaylist checks it and the filename.
	            setStatus(PlaylistStatus.SAVING);
	            savePlaylist(currentPlaylist,
        				intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME"));
	        } else if("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager.action.CANCEL".equals(action)){
	        	// Cancellation is handled in onStartCommand
	        }
		   
        }
	}
	

	/**
	 * Returns a playlist only for a fresh load. STALE, NOT_FOUND, an IOException, or a failed or
	 * cancelled loader all return null, and the status records which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist audioList = null;

	   	playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
	
	        try {
	        	
	        	// Record current time in "now"
	        	long now = System.currentTimeMillis();
	        	
	        	// Load file
	        	playlistFile.load(this, filename);
	        		
	        	if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
	        		long age = now - playlistFile.savedTimeMillis;
					
					// A maxAge of 0 or less turns off the age check. A negative age means the
					// saved time is later than now, and it counts as stale. Example: maxAge
					// 86400000 and a file saved 90000000 ms ago gives age > maxAge, so STALE.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						
						setStatus(PlaylistStatus.STALE);
						
					} else {
						
						audioList = playlistFile.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
					}
	        	}

			} catch (FileNotFoundException e) {
				
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
        }
        
        return audioList;
	}


	/**
	 * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if((playlist != null) && (filename != null) && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader in the field; while the status is SAVING, onDestroy will
			// not cancel it.
			playlistFile = new Playlist.PlaylistLoader(playlist);
	    	if(playlistFile != null){
	    		try{
	    			playlistFile.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			
	    			// This filename has been saved
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
	
	    			sendBroadcast(broadcastIntent);
	    			
	    			return;

	    		} catch (IOException ioe){
	        		ioe.printStackTrace();
	        	}
	    	}
		} 

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}


	/**
	 * Uses commit, which writes synchronously, so a readStatus call from another component made
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
   		status = newStatus;
    	
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null){
			SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", newStatus.name());
	    		editor.commit();
			}
		}
	}
	
	/**
	 * Copies the current status into the intent, so callers run setStatus first to report the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173939.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
