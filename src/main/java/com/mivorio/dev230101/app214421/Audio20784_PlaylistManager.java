/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A cancel request is instead handled at once in
 * onStartCommand on the calling thread. It flags the loader and expander that the worker thread is
 * using; those fields are volatile so the worker sees the change. Every status change is kept in
 * the volatile status field and also written to shared preferences. That lets the static
 * isLoading, isSaving and isExpanding checks answer from any component without binding to the
 * service. The static currentPlaylist is replaced by a successful load or expand and read by
 * expand and save, so an expand or save needs a prior load or setCurrentPlaylist call.
 */
package com.mivorio.dev230101.app214421;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio20784_PlaylistManager extends IntentService
{
	private static final String PACKAGE_NAME = "com.mivorio.dev230101.app214421.Audio20784";

	/**
	 * Action and broadcast names share the prefix returned by getPrefix, but extra names do not,
	 * because EXTRA_BASE omits the ".Audio20784" segment.
	 */
	private static final String ACTION_BASE = PACKAGE_NAME + ".PlaylistManager.action.";
	private static final String EXTRA_BASE = "com.mivorio.dev230101.app214421.PlaylistManager.extra.";
	private static final String BROADCAST_BASE = PACKAGE_NAME + ".PlaylistManager.broadcast.";

	// Name of the shared preferences that hold the latest status:
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";

	/**
	 * The only key written to the preferences file; its value is always a PlaylistStatus name
	 * written by persistStatus.
	 */
	private static final String STATUS_KEY = "STATUS";

	public static String getPrefix(){ return PACKAGE_NAME + ".PlaylistManager."; }
    
	/**
	 * LOAD, SAVE and EXPAND are handled on the worker thread in onHandleIntent, while CANCEL is
	 * acted on in onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	// Parameters for loading a playlist:

	private static final String EXTRA_FILENAME = EXTRA_BASE
                                                     + "FILENAME";

	// Constant that means that the caller doesn't care how old the file is
	// allowed to be.
	private static final long MAX_AGE_MILLISECS_NO_LIMIT = 0L;
	
	// Constant that means that the caller will accept files up to one day old.
	private static final int MAX_AGE_MILLISECS_ONE_DAY = 24 * 60 * 60 * 1000;

	// Parameter for the maximum age of a loaded file:
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ "MAX_AGE_MILLISECS";

	// Parameters for expanding a playlist:
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	/**
	 * Read together with EXTRA_FILENAME, which names the file that the expanded playlist is saved
	 * to.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	// Extras returned by this service:
	
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";


    /**
     * Every broadcast is sent with CATEGORY_DEFAULT through the LocalBroadcastManager, so it stays
     * inside the app process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	// The current playlist, as most recently loaded, expanded or set.

	private volatile Playlist.Loader playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Set only by a cancel request in onStartCommand and checked by the worker after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;

    /**
     * Creates an IntentService.
     */
	public Audio20784_PlaylistManager()
	{
		super("Audio20784_PlaylistManager");
	}

	/**
	 * Creates an intent, with necessary extras, to get this as an IntentService 
	 * task to load a playlist from a file.
	 * 
	 * @param context Context that the intent is created for
	 * @param fileName File to load the playlist from
	 * @return Intent that requests loading, with no limit on the file's age
	 */
    static Intent createLoadIntent(Context context, String fileName)
    {   	
		Intent intent;
		
		intent = new Intent(ACTION_LOAD, null, context, Audio20784_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        // An explicit 0 means no age limit. Without this extra, onHandleIntent would fall back to
        // a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_NO_LIMIT);

    	return intent;
    }
    
    /**
     * Loads the playlist from filename at a given location.
     *  
     * @param filename Location of playlist
     * @param maxAgeMillisecs	Maximum age that the caller will consider still acceptably current.
     * 							Value of 0 means no maximum.
     * 
     * @return Loaded and filled playlist, or null if it couldn't be loaded
     * 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {    	
    	Playlist playlist = null;
    	playlistLoader = new Playlist.Loader();
    	
    	if (playlistLoader != null)
    	{
	    	try
	    	{
	    		// The time is taken before the load starts, so the age is measured against the
	    		// start of the request rather than its end.
	    		long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		
	    		// A cancelled or failed load sets no status here, so the LOADING status set by
	    		// onHandleIntent stays in place and null is returned.
	    		boolean failed = playlistLoader.isCancelled()
	    						|| playlistLoader.state == Playlist.Loader.State.FAILED;
	    				
	    		if (!failed)
	    		{
	    			// Example: a timestamp one hour old gives 3,600,000 ms, which passes a one-day
	    			// limit of 86,400,000 ms. A timestamp in the future gives a negative age,
	    			// which is rejected unless there is no limit.
	    			long ageMillisecs = now - playlistLoader.timestamp;
		    		
		    		if (maxAgeMillisecs <= 0 
		    			|| (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
		    		{
		    			playlist = new Playlist(playlistLoader, this);
		    			setStatus(PlaylistStatus.FRESH);

		    			// AudioService is told here, before onHandleIntent checks for
		    			// cancellation, so it hears of the playlist even when the request is later
		    			// reported as cancelled.
		    			AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else
		    		{
		    			// Too stale a playlist:
		    			setStatus(PlaylistStatus.STALE);
		    		}
	    		}
	    	}
	    	catch (FileNotFoundException e)
	    	{
	    		// The file doesn't exist:
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e)
	    	{
	    		// An error occurred trying to load the playlist from this file:
	    		e.printStackTrace();
	    		// FileNotFoundException is a subclass of IOException, so its handler must come
	    		// first to yield NOT_FOUND instead of ERROR_LOADING.
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	
    	return playlist;
    }
    
    static PlaylistStatus loadStatus(ContextWrapper context)
    {
    	// Returns latest status read from persistent storage:
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(
    			PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
    	{
        	if (prefs.contains(STATUS_KEY))
			{
				// valueOf throws IllegalArgumentException for a string that is not a
				// PlaylistStatus name; when the key is absent, UNKNOWN is returned.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
    	}
    	
    	return status;
    }
    
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	// Allows another thread to set the playlist, which is then returned by
    	// getCurrentPlaylist():
    	
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	// A null playlist, or a null or empty name, fails at once without touching the loader; a
    	// null name then leaves the filename extra out of the error broadcast.
    	if (playlist == null 
    			|| fileName == null || "".equals(fileName))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	// The playlist is wrapped in a Loader to write it; storing it in the field lets a cancel
    	// request reach it.
    	playlistLoader = new Playlist.Loader(playlist);
    	if (playlistLoader != null)
    	{
			try
			{
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// The status is set before the broadcast so that preference readers already see
				// SAVED when receivers react.
				broadcastPlaylistSaved(fileName);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
    	}
    }
    
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	// commit writes synchronously on the worker thread, so the static status checks see the
    	// new value as soon as setStatus returns.
    	persistStatus(STATUS_KEY, status);
    }
    
    private void persistStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences prefs = getSharedPreferences(
    			PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
	    	SharedPreferences.Editor edit = prefs.edit();
	    	if (edit != null)
	    	{
	    		edit.putString(key, status.name());
				edit.commit();
	    	}
    	}
    }

	static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

	private void broadcastError(String fileName, String playlistId)
    {
    	Intent broadcastIntent = new Intent();
    	
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(String fileName)
    {
    	Intent broadcastIntent = new Intent();
    	
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return loadStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = loadStatus(context);
    	// EXPANDING counts as loading here and as saving in isSaving.
    	return status == PlaylistStatus.LOADING 
    			|| status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = loadStatus(context);
    	return status == PlaylistStatus.SAVING 
    			|| status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// IntentService calls onCreate before handling any intent, so broadcastManager is set
    	// before any broadcast method runs.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// While SAVING, the loader is left running so that a save is not abandoned when the
    	// service is destroyed; the expander is cancelled in any status.
    	if (status != PlaylistStatus.SAVING)
    	{
		    	if (playlistLoader != null 
		    			&& (playlistLoader.state == Playlist.Loader.State.PENDING
		    					|| playlistLoader.state == Playlist.Loader.State.RUNNING))
		    	{
		    		// The Loader is cancelled by writing its state directly, while the Expander is
		    		// cancelled through cancel().
		    		playlistLoader.state = Playlist.Loader.State.CANCELLED;
		    	}
    	}
    	
    	if (playlistExpander != null 
    			&& (playlistExpander.state == Playlist.Expander.State.PENDING
    					|| playlistExpander.state == Playlist.Expander.State.RUNNING))
    	{
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
	 * Overrides parent method to receive loading and saving requests.
	 */
    @Override
    protected void onHandleIntent(Intent intent)
    {
		// Runs on the single worker thread, one intent at a time; a null intent or an unknown
		// action, including a queued CANCEL, is ignored.
		if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
            	// Persisted first so that isLoading reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                final long maxPlaylistAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                		MAX_AGE_MILLISECS_ONE_DAY);
                
                Playlist playlist = null;
                Intent broadcastIntent;
                
                if (filename != null && !"".equals(filename))
            	{
        			playlist = loadPlaylist(filename, maxPlaylistAgeMs);
        			
        			// Cancellation is checked before success, so a playlist loaded just as a
        			// cancel arrived does not replace currentPlaylist.
        			if (cancelled  
	    					|| (playlistLoader != null && playlistLoader.isCancelled())
	    					|| (playlistExpander != null && playlistExpander.isCancelled()))
    				{
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				
        				broadcastError(filename, null);
        			}
    				else if (playlist != null)
            		{
						if (playlist != null)
						{
			        		// Broadcasts Intent to report the loaded playlist:
			            	broadcastIntent = new Intent();
			            	
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
            		}
            		else
                    {
                		// Broadcasts Intent to report failure to load:
	                	broadcastIntent = new Intent();
	                	
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist,
						// or still LOADING if the loader failed or was cancelled.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());

						if (filename != null)
							// If null, the filename Extra is skipped.
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
                    }
            	}
            	else
                {
    	    		// ERROR; no file name given.
    	    		
    	    		setStatus(PlaylistStatus.ERROR_LOADING);
    	    		broadcastError(filename, null);
    	    	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// A local snapshot keeps the expansion working on one playlist even if
            	// setCurrentPlaylist runs on another thread meanwhile.
            	Playlist original = currentPlaylist;
            	String originalPlaylistId = null;
            	Playlist expanded = null;
            	
            	if (original != null)
            	{
            		originalPlaylistId = original.id;
            		
	        		// A missing id extra gives 0, which is not a valid resource id, so the
	        		// getStringArray call for it throws Resources.NotFoundException.
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	        		String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	        		
	        		// A null file name passes this test; savePlaylist then reports ERROR_SAVING
	        		// for it.
	        		boolean saveAfterExpanding = !"".equals(saveFilename) 
	            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
	        				false);
	        		
	        		if (cancelled)
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, original.id);
	        		}
	            	else if (original != null)
	            	{
		        		Resources resources = getResources();
		        		
		        		if (resources != null)
						{
							// The id and title go through the constructor, and the settings,
							// options, metadata and extras of the original are assigned below, so
							// the expanded playlist carries them over.
							playlistExpander = new Playlist.Expander(original.id, original.title);
			            	
							if (playlistExpander != null)
							{
				        		// Load arrays of values to use for function call:
				        		
				        		String[] files = resources.getStringArray(filesResId);
				        		String[] titles = resources.getStringArray(titlesResId);
				        		String[] descriptions = resources.getStringArray(descriptionsResId);
				        		String[] trackTypes = resources.getStringArray(trackTypesResId);
				        		
				        		playlistExpander.settings = original.settings;
				    			playlistExpander.options = original.options;
				    			playlistExpander.metadata = original.metadata;
				    			playlistExpander.extras = original.extras;
				    			
				        		expanded = playlistExpander
				        				.expand(files, titles, descriptions, trackTypes)
				        				.build();
							}
						}
	            	}

	            	// Cancellation is tested before success, so a result from a cancelled expander
	            	// is neither published nor saved.
	            	if (playlistExpander != null && playlistExpander.isCancelled())
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, originalPlaylistId);
	            	}
	            	else if (expanded != null)
	            	{
						// Expanded successfully:
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
		            	// AudioService hears of the expanded playlist before currentPlaylist is
		            	// replaced and before the broadcast goes out.
		            	AudioService.onPlaylistExpanded(expanded);

						if (expanded != null)
						{
			            	Intent broadcastIntent = new Intent();
			            	
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expanded;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
	            		// The save runs after the EXPANDED broadcast, so the status then moves on
	            		// to SAVING and to SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding)
	            			savePlaylist(expanded, saveFilename);
	            	}
	            	else
	            	{
	    	    		// ERROR; expanding failed.
	            		
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, originalPlaylistId);
	            	}
				}
	        	else
	        	{
		    		// ERROR; this is an expand request, but no playlist has yet been loaded.
	        		
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// With a valid playlist and file name, savePlaylist sets SAVING again; otherwise
            	// it replaces this with ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
            	savePlaylist(playlist, filename);
            }
        }
    }
    
    /**
	 * Overrides parent method so that a cancel request takes effect at once,
	 * rather than waiting in the queue.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// This runs on the main thread when startService is called, before the intent is queued,
    	// so a cancel takes effect while onHandleIntent is still busy.
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			
    			if (playlistLoader != null)
    				playlistLoader.state = Playlist.Loader.State.CANCELLED;
    			
    			if (playlistExpander != null)
    				playlistExpander.cancel();
    			
    			// stopSelf asks for the service to be destroyed, which leads to onDestroy
    			// cancelling whatever work is still pending or running.
    			stopSelf();
    		}
    	}
    	
    	// The cancel intent is still passed on and queued, where onHandleIntent ignores its
    	// action.
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
