/*
 * Keeps an in-memory map of cached audio entries and uses helper services to read it from a file,
 * write it to a file and download audio files into it. Each helper reports back by broadcast to
 * one of three inner receivers registered in onCreate, and the service passes those results on as
 * its own broadcasts. loadingFileName, savingFileName and pendingFileName link the steps:
 * switching to another cache file first saves the loaded one, and the saver's reply then starts
 * loading the pending file. onDestroy unregisters the receivers, saves the loaded map and drops
 * it, after which the handle methods return empty defaults.
 */
package com.quavelio.souqy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.quavelio.souqy.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheServiceHandle by handing each call to the cache field, or returning an empty
 * default while that field is null.
 */
public class AudioCacheService extends Service implements CacheServiceHandle
{
	/**
	 * onStartCommand compares the start intent's action with these names; START and SET_ITEM match
	 * but do nothing.
	 */
	public static final String	ACTION_START		= "com.quavelio.souqy.AudioCache.action.START";
	public static final String	ACTION_SAVE_CACHE	= "com.quavelio.souqy.AudioCache.action.SAVE_CACHE";
	public static final String	ACTION_LOAD_CACHE	= "com.quavelio.souqy.AudioCache.action.LOAD_CACHE";
	public static final String	ACTION_DELETE	= "com.quavelio.souqy.AudioCache.action.DELETE";
	public static final String	ACTION_DOWNLOAD	= "com.quavelio.souqy.AudioCache.action.DOWNLOAD";
	public static final String	ACTION_SET_ITEM	= "com.quavelio.souqy.AudioCache.action.SET_ITEM";
	/**
	 * Every broadcast this service sends adds CATEGORY_DEFAULT.
	 */
	public static final String	BROADCAST_DOWNLOADING			= "com.quavelio.souqy.AudioCache.broadcast.DOWNLOADING";
	public static final String	BROADCAST_DOWNLOADED			= "com.quavelio.souqy.AudioCache.broadcast.DOWNLOADED";
	public static final String	BROADCAST_ALREADY_IN_CACHE	= "com.quavelio.souqy.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String	BROADCAST_STATUS_CHANGE			= "com.quavelio.souqy.AudioCache.broadcast.STATUS_CHANGE";
	public static final String	BROADCAST_CANCELLED				= "com.quavelio.souqy.AudioCache.broadcast.CANCELLED";
	public static final String	BROADCAST_ERROR			= "com.quavelio.souqy.AudioCache.broadcast.ERROR";
	public static final String	BROADCAST_SAVED			= "com.quavelio.souqy.AudioCache.broadcast.SAVED";
	public static final String	BROADCAST_DELETED			= "com.quavelio.souqy.AudioCache.broadcast.DELETED";
	public static final String	BROADCAST_LOADED			= "com.quavelio.souqy.AudioCache.broadcast.LOADED";
	/**
	 * Extra keys used both in intents to the helper services and in the broadcasts this service
	 * sends.
	 */
	public static final String	EXTRA_FROM_URI = "com.quavelio.souqy.extra.FROM_URI";
	public static final String	EXTRA_TO_PATH = "com.quavelio.souqy.extra.TO_PATH";
	public static final String	EXTRA_FILENAME = "com.quavelio.souqy.extra.FILENAME";
	public static final String	EXTRA_AUTOPLAY = "com.quavelio.souqy.extra.AUTOPLAY";
	public static final String	EXTRA_OVERWRITE = "com.quavelio.souqy.extra.OVERWRITE";
	public static final String	EXTRA_ERROR_MESSAGE = "com.quavelio.souqy.extra.ERROR_MESSAGE";
	public static final String	EXTRA_FILE = "com.quavelio.souqy.extra.FILE";
	public static final String	EXTRA_STATUS = "com.quavelio.souqy.extra.STATUS";
	
	/**
	 * Name of the file the current map was loaded from; it stays empty until a LOADED reply
	 * arrives, and requestCache and onDestroy save the map under this name.
	 */
	private String	loadedFileName	= "";
	/**
	 * Loader replies that name any other file are dropped; set to "" in onCreate and after each
	 * reply.
	 */
	private String	loadingFileName	= null;
	private String	savingFileName	= null;
	/**
	 * A file asked for through requestCache while another is loaded; it is loaded as soon as the
	 * save of the current one ends.
	 */
	private String  pendingFileName = "";
	private AudioCacheLoaderReceiver	loaderReceiver;
	private AudioCacheSaverReceiver   saverReceiver;
	/**
	 * Set when a loader or saver is started and cleared when its reply is handled or the receiver
	 * is unregistered.
	 */
	private boolean	isLoading			= false;
	private boolean	isSaving			= false;
	/**
	 * Replaced by the loader's map on LOADED and set to null in onDestroy; startSave casts it to
	 * AudioCacheMap.
	 */
	private CacheServiceHandle    cache = new AudioCacheMap();
	/**
	 * Optional outside listener; it is called after each status broadcast.
	 */
	private Listener listener;
	
	private final Handler handler = new Handler();
	
	/**
	 * Starts AudioCacheSaver with the map and file name as extras. An empty name, a null map, or
	 * the name already being saved does nothing, so repeated requests start one save per name.
	 */
	private void startSave(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			saverIntent.putExtra("com.quavelio.souqy.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saverIntent.putExtra(EXTRA_FILENAME, filename);
			isSaving = true;
			// Recorded before the saver starts so that its reply can be matched in
			// AudioCacheSaverReceiver.
			savingFileName = filename;
			this.startService(saverIntent);
		}
	}
	
	/**
	 * Handles replies from AudioCacheLoader; only a reply for loadingFileName counts, so replies
	 * from earlier loads are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.quavelio.souqy.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName))
				{
					loadedFileName = filename;
					// The whole map is swapped for the loaded one, so every later handle call and
					// download update works on the new map.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.quavelio.souqy.extra.AUDIO_CACHE");
					if(filename.equals(pendingFileName))
						pendingFileName = "";
					// The loaded map gets the same forwarding listener as in onCreate, so its
					// status changes are still broadcast and passed to the outside listener.
					cache.setListener(new Listener()
					{
						@Override
						public void onStatusChanged(final String uriString, final CacheState status)
						{
							broadcastStatus(uriString, status);
							if(listener != null)
								listener.onStatusChanged(uriString, status);
						}
					});
					
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					
					isLoading = false;
					// Cleared so that loadCache, which refuses the name currently loading, accepts
					// a later load of this same file.
					loadingFileName = "";
				}
			} else if ("com.quavelio.souqy.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName))
				{
					// A cancelled or failed load leaves the current map and loadedFileName
					// unchanged.
					broadcastCancelled(filename);
					isLoading = false;
					loadingFileName = "";
				}
				
			} else if ("com.quavelio.souqy.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					isLoading = false;
					loadingFileName = "";
				}
				
			}
		}
		
	};
	
	/**
	 * Handles replies from AudioCacheSaver. Saved, cancelled and failed saves all end by loading
	 * any pending file, e.g. with "a.dat" loaded, requestCache("b.dat") sets pending to "b.dat"
	 * and saves "a.dat", and its SAVED reply here calls loadCache("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.quavelio.souqy.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					
					isSaving = false;
					// Cleared so startSave does not skip a later save under the same name.
					savingFileName = "";
					
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(pendingFileName);
						// loadCache clears pending only when it starts a load; this also clears it
						// when loadCache skipped the request.
						pendingFileName = "";
					}
				}
			} else if ("com.quavelio.souqy.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					isSaving = false;
					savingFileName = "";
					
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
				
			} else if ("com.quavelio.souqy.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					isSaving = false;
					savingFileName = "";
					
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
				
			}
		}
		
	};
	
	
	//
	// Network file downloader
	//
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles FileDownloader replies; only uris already in the current map are updated, so
		 * replies for entries not in it are dropped.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.quavelio.souqy.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uriString = intent.getStringExtra(EXTRA_FROM_URI);
				if (uriString != null && uriString.length() > 0 && cache.contains(uriString))
				{
					String pathString = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(uriString, CacheState.DOWNLOADING);
					broadcastDownloading(uriString, pathString);
				}
			}
			if ("com.quavelio.souqy.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uriString = intent.getStringExtra(EXTRA_FROM_URI);
				if (uriString != null && uriString.length() > 0 && cache.contains(uriString))
				{
					String pathString = intent.getStringExtra(EXTRA_TO_PATH);
					// Marks the entry downloaded as well as setting its status; deleteCached later
					// clears both.
					cache.setDownloaded(uriString, true);
					cache.setStatus(uriString, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,  false);
					broadcastDownloaded(uriString, pathString, autoplay);
				}
			} else if ("com.quavelio.souqy.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uriString = intent.getStringExtra(EXTRA_FROM_URI);
				if (uriString != null && uriString.length() > 0 && cache.contains(uriString))
				{
					// A cancelled download only changes the entry's status; nothing is broadcast
					// directly here.
					cache.setStatus(uriString, CacheState.CANCELLED);
				}
			} else if ("com.quavelio.souqy.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uriString = intent.getStringExtra(EXTRA_FROM_URI);
				if (uriString != null && uriString.length() > 0 && cache.contains(uriString))
				{
					cache.setStatus(uriString, CacheState.ERROR);
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// With no message the generic error goes out instead, with an empty EXTRA_FILE
					// and no uri.
					if(errorMessage != null && errorMessage.length() > 0)
					{
						// The downloader's message is forwarded under EXTRA_ERROR_MESSAGE, with the
						// uri under EXTRA_FILE.
						Intent broadcast = new Intent();
						broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
						broadcast.putExtra(AudioCacheService.EXTRA_FILE, uriString);
						sendBroadcast(broadcast);
					} else
					{
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Tells clients a download has begun, with its source uri and target path.
	 */
	private void broadcastDownloading(final String uriString, final String pathString)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, pathString);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Tells clients a download finished, passing on the autoplay flag given when it was requested.
	 */
	private void broadcastDownloaded(final String uriString, final String pathString, final boolean autoplay)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, pathString);
		broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Generic error with an empty EXTRA_FILE and no message; used for failed loads and saves and
	 * for download errors without a message.
	 */
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
		sendBroadcast(broadcast);
	}
	
	/**
	 * Error naming the uri and a message; used when deleting a cached file fails.
	 */
	private void broadcastError(final String uriString, final String errorMessage)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, uriString);
		sendBroadcast(broadcast);
	}
	
	/**
	 * The status travels as the enum's name string, which CacheState.valueOf can turn back into
	 * the value.
	 */
	final void broadcastStatus(final String uriString, final CacheState status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, uriString);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Carries only the file name; used for cancelled loads and saves.
	 */
	final void broadcastCancelled(final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME,	 filename);
		sendBroadcast(broadcast);
	}
	
	
	//
	// Service lifecycle methods
	//
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get a binder that wraps this service, so they can call its methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * From API 33 receivers are registered with RECEIVER_NOT_EXPORTED, so only broadcasts from
	 * this app reach them; older versions use the plain call.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onCreate()
	{
		// A null map or the shared EMPTY map is replaced by a new one before a listener is set on
		// it.
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		// Each status change on the map is broadcast as STATUS_CHANGE, then passed to the outside
		// listener if one is set.
		cache.setListener(new Listener()
		{
			@Override
			public void onStatusChanged(final String uriString, final CacheState status)
			{
				broadcastStatus(uriString, status);
				if(listener != null)
					listener.onStatusChanged(uriString, status);
			}
		});
		
		// Each receiver is created and registered only while its field is null, so it is
		// registered only once for the life of the service.
		if (downloaderReceiver == null)
		{
			// Receiver for downloading audio
			IntentFilter downloadIntents = new IntentFilter("com.quavelio.souqy.FileDownloader.broadcast.DOWNLOADED");
			downloadIntents.addAction("com.quavelio.souqy.FileDownloader.broadcast.DOWNLOADING");
			downloadIntents.addAction("com.quavelio.souqy.FileDownloader.broadcast.CANCELLED");
			downloadIntents.addAction("com.quavelio.souqy.FileDownloader.broadcast.ERROR");
			downloadIntents.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				registerLocalReceiver(downloaderReceiver, downloadIntents);
		}
		
		if (saverReceiver == null)
		{
			// Receiver for audio cache save
			IntentFilter fileIntents = new IntentFilter("com.quavelio.souqy.AudioCacheSaver.broadcast.SAVED");
			fileIntents.addAction("com.quavelio.souqy.AudioCacheSaver.broadcast.CANCELLED");
			fileIntents.addAction("com.quavelio.souqy.AudioCacheSaver.broadcast.ERROR");
			fileIntents.addCategory(Intent.CATEGORY_DEFAULT);
		  saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				registerLocalReceiver(saverReceiver, fileIntents);
				// Load and save state is reset together with registration, so no reply to an
				// earlier request matches.
				isSaving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			// Receiver for audio cache load
			IntentFilter fileIntents = new IntentFilter("com.quavelio.souqy.AudioCacheLoader.broadcast.LOADED");
			fileIntents.addAction("com.quavelio.souqy.AudioCacheLoader.broadcast.CANCELLED");
			fileIntents.addAction("com.quavelio.souqy.AudioCacheLoader.broadcast.ERROR");
			fileIntents.addCategory(Intent.CATEGORY_DEFAULT);
		  loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				registerLocalReceiver(loaderReceiver, fileIntents);
				isLoading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Receivers are unregistered first, so the reply to the save below is not handled here. The
	 * save must come before cache is set to null, because startSave needs the map; savingFileName
	 * was just reset to "", so the save is not skipped as a duplicate. If no load ever completed,
	 * loadedFileName is empty and nothing is saved.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
		  downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
		  saverReceiver = null;
		  isSaving = false;
		  savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
		  loaderReceiver = null;
		  isLoading = false;
		  loadingFileName = "";
		}
		
		startSave(loadedFileName);
		
		if(cache != null)
		{
			cache.setListener(null);
		}
		// From here on the handle methods return defaults, and download and deleteCached return
		// false.
		cache = null;
	}

	/**
	 * Dispatches on the start intent's action; START_NOT_STICKY means the system does not recreate
	 * the service after killing it unless start intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if(action.equals(ACTION_START))
		{
		} else if(action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Uses the default cache file name when none is given; the load branch below does the
			// same.
			if(filename == null || filename.length() == 0)
				filename = "com.quavelio.souqy_cache.dat";
			startSave(filename);
		} else if(action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0)
				filename = "com.quavelio.souqy_cache.dat";
			loadCache(filename);
		} else if(action.equals(ACTION_SET_ITEM))
		{
		} else if(action.equals(ACTION_DOWNLOAD))
		{
			String uriString = intent.getStringExtra(EXTRA_FROM_URI);
			// Defaults to false, so an existing cached file is reported as ALREADY_IN_CACHE rather
			// than downloaded again.
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(uriString, overwrite, autoplay);
		} else if(action.equals(ACTION_DELETE))
		{
			String uriString = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(uriString);
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Return true to allow onRebind to be called when clients bind to the cache service again
		return true;
	}

	// Cache handle interface methods
	
	@Override
	public final CacheItem getCacheItem(String uriString)
	{
		// These handle methods read whichever map is current, so after a LOADED reply they reflect
		// the loaded map.
		return cache != null ? cache.getCacheItem(uriString) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setPriority(String uriString, int priority)
	{
		if(cache != null)
			cache.setPriority(uriString,	priority);
	}

	@Override
	public final void setStatusWithPriority(String uriString, int priority, CacheState status)
	{
		if(cache != null)
			cache.setStatusWithPriority(uriString, priority, status);
	}

	@Override
	public final void setStatus(String uriString, CacheState status)
	{
		if(cache != null)
			cache.setStatus(uriString, status);
	}

	@Override
	public final void setPath(String uriString, String path)
	{
		if(cache != null)
			cache.setPath(uriString, path);
	}

	@Override
	public final void setDownloaded(String uriString, boolean isDownloaded)
	{
		if(cache != null)
			cache.setDownloaded(uriString, isDownloaded);
	}

	@Override
	public final boolean contains(String uriString)
	{
		return cache != null ? cache.contains(uriString) : false;
	}
	
	@Override
	public final boolean isCached(String uriString)
	{
		return cache != null ? cache.isCached(uriString) : false;
	}

	@Override
	public final CacheState getStatus(String uriString)
	{
		return cache != null ? cache.getStatus(uriString) : CacheState.NONE;
	}

	@Override
	public final String getPath(String uriString)
	{
		return cache != null ? cache.getPath(uriString) : "";
	}

	@Override
	public final String getFileName(String uriString)
	{
		return cache != null ? cache.getFileName(uriString) : "";
	}

	@Override
	public final String createPath(String uriString)
	{
		return cache != null ? cache.createPath(uriString) : "";
	}
	
	
	// Cache service interface
	
	@Override
	public final void setListener(Listener listener)
	{
		// Only one outside listener is kept; a new call replaces it and null removes it.
		this.listener = listener;
	}
	
	/**
	 * Starts AudioCacheLoader for the file unless the name is empty, there is no map, or the same
	 * name is already loading. Starting a load of the pending file also clears pending.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName))
		{
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			isLoading = true;
			loadingFileName = filename;
			this.startService(loaderIntent);
			if(filename.equals(pendingFileName))
		  	pendingFileName = "";
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Returns true when the file is already cached and present, or when a download was started;
	 * returns false with no map, an empty uri, or no available storage. With overwrite false, a
	 * cached entry whose file is missing falls through to a new download.
	 */
	public final boolean download(final String uriString, final boolean overwrite, final boolean autoplay)
	{
		if (cache != null && uriString != null && uriString.length() > 0)
		{
			if (!overwrite && cache.isCached(uriString))
			{
				String path = cache.getPath(uriString);
				File file = new File(path);
				if(file.exists())
				{
					// An existing cached file is marked READY and reported with ALREADY_IN_CACHE
					// instead of being fetched.
					cache.setStatus(uriString, CacheState.READY);
					
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
					broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
					broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(broadcast);

					return true;
				}
			}
			
			if(CachePrefs.isStorageAvailable())
			{
				// The entry stays QUEUED until the downloader's DOWNLOADING reply sets
				// DOWNLOADING.
				cache.setStatus(uriString, CacheState.QUEUED);
				File cacheDirectory = new File(cache.getCacheDirectory());
				// Creates the cache directory and any missing parents before the path inside it is
				// used.
				cacheDirectory.mkdirs();
				
				// A fresh path is stored in the entry first, so the intent below reads back that
				// same path.
				String path = cache.createPath(uriString);
				cache.setPath(uriString, path);

				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra(EXTRA_FROM_URI, uriString);
				downloaderIntent.putExtra(EXTRA_TO_PATH, cache.getPath(uriString));
				downloaderIntent.putExtra("com.quavelio.souqy.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The downloader always gets false here; the caller's overwrite flag only decides
				// whether the cached check above is skipped.
				downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.quavelio.souqy.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				
				this.startService(downloaderIntent);
				return true;
			}
			
		}
		return false;
	}

	/**
	 * Switches to the named cache file. With nothing loaded it loads at once; with another file
	 * loaded it records the name as pending and saves the loaded file first, and the saver's reply
	 * starts the load; with the same file loaded it just clears pending.
	 */
	public final void requestCache(String filename)
	{
		if(filename.length() > 0)
		{
			if(loadedFileName == null || loadedFileName.length() == 0)
			{
				loadCache(filename);
			} else if(!filename.equals(loadedFileName))
			{
			  pendingFileName = filename;
				startSave(loadedFileName);
			} else
			{
			  pendingFileName = "";
			}
		}
	}
	
	/**
	 * Only an entry in DOWNLOADING sends CANCEL to FileDownloader; QUEUED entries and other states
	 * are left as they are. The status changes later through the downloader's CANCELLED reply.
	 */
	public final void cancelDownload(String uriString)
	{
		if (cache != null && uriString != null && uriString.length() > 0)
		{
			CacheState status = cache.getStatus(uriString);
			if (status == CacheState.QUEUED)
			{
				// Do nothing
			} else if (status == CacheState.DOWNLOADING)
			{
				Context context = getApplicationContext();
				Intent cancelIntent = new Intent("com.quavelio.souqy.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, uriString);
				startService(cancelIntent);
			}
		}
	}
	
	/**
	 * Returns true once the entry is cached and storage is available, before the file is actually
	 * deleted; the outcome arrives later as DELETED or ERROR. A missing file resets the entry at
	 * once with no broadcast, and an empty path changes nothing but still returns true.
	 */
	public final boolean deleteCached(final String uriString)
	{
		if (cache != null && uriString != null && uriString.length() > 0 && CachePrefs.isStorageAvailable() && cache.isCached(uriString))
		{
			final String path = cache.getPath(uriString);
			if (path != null && path.length() > 0)
			{
				final File file = new File(path);
				if (file.exists())
				{
					DeleteTask task = new DeleteTask(new DeleteTask.Callback()
					{
						@Override
						public void onDeleteResult(final boolean result)
						{
							// A successful delete keeps the entry but marks it as not downloaded,
							// with status READY, so it can be downloaded again. After onDestroy
							// there is no cache left to mark.
							if(result)
							{
								if (cache != null)
								{
									cache.setDownloaded(uriString, false);
									cache.setStatus(uriString, CacheState.READY);
								}
								
								AudioCacheService.this.broadcastDeleted(uriString, path);
								
							} else
							{
								AudioCacheService.this.broadcastError(uriString, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					// Deletes the file at this path off the calling thread; the callback above
					// resets the entry or reports the failure.
					task.execute(path);
				} else
				{
					cache.setDownloaded(uriString, false);
					cache.setStatus(uriString, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Tells clients a cached file was removed, with its uri and former path.
	 */
	private void broadcastDeleted(final String uriString, final String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		sendBroadcast(broadcast);
	}
	
}
