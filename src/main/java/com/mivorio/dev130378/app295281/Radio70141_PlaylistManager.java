package com.mivorio.dev130378.app295281;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE on one worker thread, one intent at a time. CANCEL is acted on in
 * onStartCommand on the main thread, so it can interrupt the intent being processed. Status is
 * kept in a field and in shared preferences, so other components can read it through readStatus.
 */
public class Radio70141_PlaylistManager extends IntentService {
        
    /**
     * Prefix for action names and broadcast actions. Extra keys use EXTRA_PREFIX, which is a
     * different string, so senders and receivers must use these constants rather than rebuild the
     * keys.
     */
    private static final String PACKAGE_PREFIX =
    		"com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.";
    // префикс для дополнительных параметров намерений
    private static final String EXTRA_PREFIX =
    		"com.mivorio.dev130378.app295281.PlaylistManager.";
    // имя настроек, в которых хранится состояние
    private static final String PREFERENCES_NAME =
    		"com.mivorio.dev130378.app295281.Radio70141.PlaylistManager";

    private static final String ACTION_LOAD =
    		PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
    		PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
    		PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
    		PACKAGE_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
    		EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
    		EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
    		EXTRA_PREFIX + "extra.STATUS";

    // экземпляр менеджера трансляций
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance. It changes only after a successful
     * load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist lastPlaylist;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
    
    public Radio70141_PlaylistManager() {
        super("Radio70141_PlaylistManager");
    }
    
    public static String getPackagePrefix() {
    	return PACKAGE_PREFIX;
    }

    @Override
	public void onCreate() {
    	// вызов метода суперкласса
		super.onCreate();
		// получить экземпляр менеджера трансляций
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // While saving, the loader's state is left alone so a running save is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && 
        		loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
    	}
		// вызов метода суперкласса
		super.onDestroy();
	}

	/**
    * Creates an intent for action LOAD of the given file without an age limit.
    */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent addressed to this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio70141_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist. An intent without this extra gets
        // one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Получить текущий плейлист
     * @return (Playlist) загруженный в память плейлист
     */
    static Playlist getCurrentPlaylist() {
    	return lastPlaylist;
    }
    
    /**
     * Replaces the playlist that EXPAND takes as its source and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }

	/**
     * Получить текущее состяние процесса работы с плейлистом
     * @param context (ContextWrapper) контекст
     * @return (PlaylistStatus) состояние работы с плейлистом
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// A missing key yields UNKNOWN. A stored string that is not a PlaylistStatus name makes
    	// valueOf throw IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// получить доступ к настройкам
    	SharedPreferences pm = context.getSharedPreferences(PREFERENCES_NAME, 0);
    	if (pm != null) {
        	// проверить наличие статуса
    		if (pm.contains("STATUS")) {
            	// получить статус процесса работы с плейлистом
    			status = PlaylistStatus.valueOf(
    					pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
    	}
    	return status;
    }

    /**
     * Получить признак загрузки/разворачивании плейлиста
     * @param context (ContextWrapper) контекст
     * @return (boolean) результат получения признака
     * true - состояние признака
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts both as loading here and as busy in isBusy.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Получить признак сохранения/разворачивания плейлиста
     * @param context (ContextWrapper) контекст
     * @return (boolean) результат получения признака
     * true - состояние признака
     */
    static boolean isBusy(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Загрузить плейлист в память из внутренней памяти приложения
     * @param filename - фойл плейлиста
     * @param maxAgeInMillis - максимальный возраст фойла плейлиста в миллисекундах
     * @return Playlist - экзепляр праейлиста в памяти
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
    	Playlist playlist = null;
    	// создать загрузчик плейлиста
    	loader = new Playlist.PlaylistLoader();
        if(loader != null) {
        	// A cancelled load returns null without changing status; a failed one sets ERROR_LOADING.
        	// Otherwise the result is FRESH with the playlist, or STALE when a positive max age is
        	// exceeded or the file timestamp lies in the future. Example: with a max age of 86,400,000
        	// ms (one day), a file written 90,000,000 ms ago is STALE.
        	try {
        		// Taken before load, so the time spent reading the file does not add to its age.
        		long currentTime = System.currentTimeMillis();
        		// загрузить плейлист
	            loader.load(this, filename);
	            // если загрузка не отменена и 
	            // не завершилась ошибкой
        		if(!(loader.isCancelled() || loader.isFailed())) {
    	            // вычислить возраст загруженного плейлиста
    	            long fileAge = currentTime - loader.timestamp;
    	            // если не установлен возраст загруженного плейлиста или
    	            // возраст не определен или
    	            // возраст по сроку актуальности фойла
    	            if (maxAgeInMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillis)) {
    	            	// создать загруженный плейлист
    		            playlist = loader.getPlaylist(this);
    		            // плейлист создан в память
    		            updateStatus(PlaylistStatus.FRESH);
    		            // передать загруженный плейлист аудиосервису
    		            AudioService.onPlaylistLoaded(playlist);
    	            } else {
    		            // возраст по сроку актуальности фойла не допустимый
    	            	updateStatus(PlaylistStatus.STALE);
    		        }
	            } else if (loader.isFailed()) {
	            	updateStatus(PlaylistStatus.ERROR_LOADING);
	            }
        	} catch (FileNotFoundException e) {
        		// фойл с плейлистом не найден
	            updateStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
        		// ощибка при загрузке плейлиста
	            e.printStackTrace();
	            // The status is recorded before returning, because the caller's
	            // PLAYLIST_NOT_LOADED broadcast carries it.
	            updateStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        // Null for every outcome except FRESH.
        return playlist;
    }
    
    /**
     * Сохранить плейлист из памяти во внутренней памяти приложения
     * @param playlist (Playlist) экземпляр плейлиста памяти
     * @param filename (String) имя файла для сохранения
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// если плейлист и файл заданы
        if (playlist != null && filename != null && !"".equals(filename)) {
    		// установить состояние процесса работы с плейлистом
	        updateStatus(PlaylistStatus.SAVING);
        	// создать загрузчик сразу с плейлистом
	        loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            	return;
            }
	        // SAVING was set above, so onDestroy leaves this loader running.
	        try {
	        	// сохранить плейлист в фойле
                loader.save(this, filename);
    	        // установить состояние процесса работы с плейлистом
	            updateStatus(PlaylistStatus.SAVED);
	            // послать оповещение о успешном сохранении плейлиста
	            Intent reply = new Intent();
	            // The success broadcast carries only the filename.
	            reply.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
	            reply.addCategory(Intent.CATEGORY_DEFAULT);
	            reply.putExtra(EXTRA_FILENAME, filename);
	            // послать оповещение
	            broadcastManager.sendBroadcast(reply);
	            // Returning here skips the error path below.
	            return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during save.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        // послать оповещение об ошибки сохранения плейлиста
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus status) {
    	// The field is set first because broadcastError reads it to report this status.
    	this.status = status;
		// получить доступ к настройкам
		SharedPreferences pm = getSharedPreferences(PREFERENCES_NAME, 0);
		if (pm != null) {
			SharedPreferences.Editor statusEditor = pm.edit();
			if (statusEditor != null) {
		    	// установить состояние процесса работы с плейлистом
				statusEditor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				statusEditor.commit();
			}
		}
    }
    
    /**
     * Послать оповещение об ошибки при работе с плейлистом
     * @param filename (String) имя файла плейлиста
     * @param playlistId (String) идентификатор плейлиста
     */
    private void broadcastError(String filename, String playlistId) {
        // Carries the current status, so callers must set it with updateStatus before calling.
        Intent reply = new Intent();
        reply.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // поместить в сообщение состояние процесса работы
        reply.putExtra(EXTRA_STATUS, status.name());
        // если задан файл
        if (filename != null) {
            // поместить в сообщение имя файла плейлиста
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        // если задан идентификатор плейлиста
        if (playlistId != null) {
            // поместить в сообщение идентификатор плейлиста
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // послать оповещение
        broadcastManager.sendBroadcast(reply);
    }

	/**
	 * Each branch records its in-progress status before doing any work, then ends in a success or
	 * error broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        // если получен экземпляр намеренаия
		if (intent != null) {
	        // получить экшн из намерения
	        final String action = intent.getAction();
	        // если намерение загрузки плейлиста 
	        if (ACTION_LOAD.equals(action)) {
    	        // установить состояние процесса работы с плейлистом
	            updateStatus(PlaylistStatus.LOADING);
		        // получить параметры загрузки плейлиста
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // получить максимальный возраст файла плейлиста
		        final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
	            // если файл с плейлистом задан
	            if (filename != null && !"".equals(filename)) {
	            	// загрузить плейлист в память
	                final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
		            // если обработка исходного действия не отменена
		            if (!cancelled && (loader == null || !loader.isCancelled()) && 
		            		(expander == null || !expander.isCancelled())) {
		            	// если плейлист загружен
		                if (playlist != null) {
				            // послать оповещение о результате загрузки плейлиста
				            Intent reply = new Intent();
				            reply.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
				            reply.addCategory(Intent.CATEGORY_DEFAULT);
				            // Stored before the broadcast, so receivers that call
				            // getCurrentPlaylist get this playlist.
				            lastPlaylist = playlist;
				            // поместить в сообщение имя файла плейлиста
				            reply.putExtra(EXTRA_FILENAME, filename);
				            // если задан идентификатор плейлиста
				            if (playlist != null) {
				                // поместить в сообщение идентификатор плейлиста
				            	reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            }
				            // послать оповещение
				            broadcastManager.sendBroadcast(reply);
		                } else {
		                	// плейлист не загружен
				            // послать оповещение о проблеме
				            Intent reply = new Intent();
				            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
				            reply.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				            reply.addCategory(Intent.CATEGORY_DEFAULT);
			                // поместить в сообщение состояние процесса работы
			                reply.putExtra(EXTRA_STATUS, status.name());
		            		// поместить в сообщение имя файла плейлиста
		            		reply.putExtra(EXTRA_FILENAME, filename);
				            // послать оповещение
				            broadcastManager.sendBroadcast(reply);
		                }
		            } else {
		        		// загрузка плейлиста отменена
		        		updateStatus(PlaylistStatus.CANCELLED_LOADING);
		                // послать оповещение об отмене загрузки плейлиста
		                broadcastError(filename, null);
		            }
	            } else {
            		// ощибка при загрузке плейлиста
		            updateStatus(PlaylistStatus.ERROR_LOADING);
	                // послать оповещение об ошибки при загрузке плейлиста
	                broadcastError(filename, null);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
    	        // установить состояние процесса работы с плейлистом
	            updateStatus(PlaylistStatus.EXPANDING);
	            // исходный плейлист для разворачивания
	            Playlist sourcePlaylist = lastPlaylist;
	        	// Expansion always starts from whatever lastPlaylist holds. Only an empty filename
	        	// turns saving off; a null filename still reads the flag, and savePlaylist then
	        	// reports ERROR_SAVING.
	        	if (sourcePlaylist != null) {
			        // получить идентификатор исходного плейлиста
			        String playlistId = sourcePlaylist.id;
	    	        // признак сохранения плейлиста после его разворачивания
	                boolean saveAfterExpanding = false;
			        // ресурс с файлами для разворачивания плейлиста
				    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        // ресурс с заголовками треков
				    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        // ресурс с описаниями треков
				    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        // ресурс с типами элементов плейлиста
				    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    // получить параметры загрузки плейлиста
				    final String filename = intent.getStringExtra(EXTRA_FILENAME);
				    // если задан фойл плейлиста
				    if (!"".equals(filename)) {
				        // получить из сообщения флаг сохранения плейлиста после его разворачивания
				        saveAfterExpanding = intent.getBooleanExtra(
				    			EXTRA_SAVE_AFTER_EXPANDING, false);
	                }
			        // развернутый плейлист
	                Playlist playlistToExpand = null;
			        // если обработка исходного действия отменена
			        if (cancelled) {
		        		// разворачивание плейлиста отменено
		        		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                // послать оповещение об отмене разворачивания плейлиста
		                broadcastError(null, sourcePlaylist.id);
		                return;
	                } else if (sourcePlaylist != null) {
	                	// получить доступ к ресурсам приложения
	                	Resources resources = getResources();
	            		// если ресурс доступен
	            		if (resources != null) {
			            	// создать экземпляр построителя плейлиста
			            	expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
				            // The four resource ids default to 0 when absent. 0 is not a valid
				            // resource id, so getStringArray throws Resources.NotFoundException;
				            // all four ids must be supplied.
				            if (expander != null) {
								// получить из ресурса имена файлов с произведениями
								String[] files = resources.getStringArray(filesResourceId);
								// получить из ресурса заголовки произведений
								String[] titles = resources.getStringArray(titlesResourceId);
								// получить из ресурса описания произведений
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								// получить из ресурса типы произведений
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// установить параметры построителя плейлиста
								expander.creator = sourcePlaylist.creator;
								// Metadata is copied from the source. Id and title were already
								// given to the builder constructor.
								expander.info = sourcePlaylist.info;
								expander.annotation = sourcePlaylist.annotation;
								expander.image = sourcePlaylist.image;
		                	    // создать плейлист в памяти
								playlistToExpand = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                        }
	            		}
	                }
	            	// A cancel that reaches the builder wins, even when build already returned a
	            	// playlist.
	            	if (expander != null && expander.isCancelled()) {
	            		// разворачивание плейлиста отменено
	            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    // послать оповещение об отмене разворачивания плейлиста
	                    broadcastError(null, playlistId);
	            	} else {
	            		// Success path in order: status EXPANDED, AudioService receives the expanded
	            		// playlist, the broadcast goes out, then an optional save. The save moves
	            		// status to SAVING and then to SAVED or ERROR_SAVING.
	            		if (playlistToExpand != null) {
	                        // установить состояние процесса работы с плейлистом
							updateStatus(PlaylistStatus.EXPANDED);
							// передать развернутый плейлист аудиосервису
							AudioService.onPlaylistExpanded(playlistToExpand);
							// если новый плейлист создан
				            if (playlistToExpand != null) {
					            // послать оповещение о результате разворачивания плейлиста
					            Intent reply = new Intent();
					            reply.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					            reply.addCategory(Intent.CATEGORY_DEFAULT);
					            // Stored before the broadcast, so receivers that call
					            // getCurrentPlaylist get the expanded playlist.
					            lastPlaylist = playlistToExpand;
					            // если задан идентификатор плейлиста
					            if (playlistToExpand != null) {
					                // поместить в сообщение идентификатор плейлиста
					            	reply.putExtra(EXTRA_PLAYLIST_ID, playlistToExpand.id);
					            }
					            // послать оповещение
					            broadcastManager.sendBroadcast(reply);
	                        }
							// если необходимо сохранить плейлист
	    		            if (saveAfterExpanding) {
	    		            	// сохранить плейлист во внутренней памяти приложения
	    		            	savePlaylist(playlistToExpand, filename);
	                        }
	                    } else {
	                    	// установить состояние процесса работы с плейлистом
	                    	updateStatus(PlaylistStatus.ERROR_EXPANDING);
	                        // послать оповещение об ошибки при разворачивании плейлиста
	                        broadcastError(null, playlistId);
	                    }
	                }
	        	} else {
	        		// нет плейлиста для разворачивания
	        		updateStatus(PlaylistStatus.ERROR_EXPANDING);
	        		// There is no source playlist, so the broadcast has neither a filename nor a
	        		// playlist id.
	        		broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
    	        // установить состояние процесса работы с плейлистом
	            updateStatus(PlaylistStatus.SAVING);
			    // получить параметры загрузки плейлиста
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // сохранить плейлист во внутренней памяти приложения
			    savePlaylist(lastPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	            // отмена обрабатывается в onStartCommand
	        }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // если получен экземпляр намеренаия
		if (intent != null) {
	        // получить экшн из намерения
	        final String action = intent.getAction();
	        // Runs on the main thread before the intent is queued, so it reaches work already
	        // running on the worker thread. Once set, cancelled is never cleared on this instance;
	        // stopSelf then ends the service.
	        if (ACTION_CANCEL.equals(action)) {
		        // установить признак "Отмена"
		        cancelled = true;
    	        // если загрузчик плейлиста создан
    	        if (loader != null) {
    		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	        }
                if (expander != null) {
    				expander.cancel();
            	}
                stopSelf();
	        }
		}
		// вызов метода суперкласса
		return super.onStartCommand(intent, flags, startId);
	}
}
