package app.mdm.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.ui.ScreenSaverActivity;

import core.device.ConnectivityUtils;
import app.download.DownloadTask;
import app.mdm.core.wallpaper.WallpaperHost;
import app.logging.LogUtil;
import app.mdm.core.model.screensaver.GlobalSettings;
import app.mdm.core.model.screensaver.PlaylistItem;
import app.database.DatabaseHelper;
import app.policy.ConfigFetcher;
import app.util.FeatureFlags;
import app.util.FileDownloader;
import app.util.MdmUtil;
import app.util.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the playlists, global settings and background music of the
 * screensaver and the digital signage.
 */
public class HexWallpaperManager {
  /** Screensaver constant holder. */
  private static final int TYPE_SCREEN_SAVER = 0;

  /** Digital Signage constant holder. */
  private static final int TYPE_DIGITAL_SIGNAGE = 1;

  /** Generators of random numbers. */
  // Объект для генерации случайных чисел.
  public static Random random = new Random();

  /** The count of the loop cycle. */
  // Счетчик текущего цикла воспроизведения.
  public int loopCount = 0;

  /** The max number of times that the loop cycle to be played. */
  // Максимальное количество циклов воспроизведения, -1 означает бесконечность.
  public int maxLoops = -1;

  /** The playlist of our screen saver. */
  // Список элементов плейлиста для начальной загрузки или перезагрузки.
  public List<PlaylistItem> playlist = null;

  /** Variable for holding the length of our playlist. (Convenient) */
  // Размер текущего плейлиста (удобный кэш).
  public int playlistSize = 0;

  /** The index of the current media playing. */
  // Индекс текущего элемента плейлиста для воспроизведения.
  public int playlistIndex = 0;

  /** Objects for accessing our database. */
  // Объект для доступа к базе данных приложения.
  public DatabaseHelper database;

  /** Dedicated context reference. */
  // Ссылка на общий контекст приложения.
  public Context context;

  /** Type of signage or screen saver. */
  // Тип объекта: TYPE_SCREEN_SAVER или TYPE_DIGITAL_SIGNAGE.
  public int type;

  /** Screensaver Json reference from policies info. */
  // Ссылка на JSON-полисы скринсейвера.
  public JSONObject screensaverPolicy = null;

  /** Signage Json reference from policies info. */
  // Ссылка на JSON-полисы цифровой вывески.
  public JSONObject signagePolicy = null;

  /** Screensaver reference. */
  // Экземпляр скринсейвера, хранитель синглтона.
  public static HexWallpaperManager screensaverManager;

  /** Digital Signage reference. */
  // Экземпляр цифровой вывески, хранитель синглтона.
  public static HexWallpaperManager signageManager;

  /**
   * Constructor that reads the stored policy and initialises the database object.
   */
  // Конструктор, инициализирует объекты и настройки.
  public HexWallpaperManager(int type) {
    // Чтение сохранённых данных политик.
    JSONObject policyInfo;
    // A missing or unparsable "Policies" value leaves policyInfo null.
    try {
      String policies = PreferenceStore.getInstance(VelvivelApplication.appContext)
              .getString("Policies", null);
      if (policies != null) {
        policyInfo = new JSONObject(policies);
      } else {
        policyInfo = null;
      }
    } catch (Exception e) {
      Log.e("PolicyDataManager", "getPolicyInfo: ", e);
      policyInfo = null;
    }

    // Any failure to build the policy object is swallowed and leaves the field null. Nothing
    // reads these fields: processStoredPolicy reads the stored policy anew.
    try {
      // Проверка типа скринсейвера и получение соответствующих полисов.
      switch (type) {
        case TYPE_DIGITAL_SIGNAGE:
          // Если тип Digital Signage, получаются его полисы.
          signagePolicy = new JSONObject(MdmUtil.optJsonString(policyInfo,
                  "com.velvivel.mdm.android.digitalsignage", null));
          break;
        case TYPE_SCREEN_SAVER:
          // Если тип Screen Saver, получаются его полисы.
          // Если скринсейвер, получаются его полисы.
          screensaverPolicy = new JSONObject(MdmUtil.optJsonString(policyInfo,
                  "com.velvivel.mdm.android.kioskscreensaver", null));
          break;
      }
    } catch (Exception e) {
      // Обработка любого исключения, если полис не удалось получить или распарсить.
      // Если что-то пошло не так, здесь можно обработать, но код позволяет продолжать выполнение.
    }
    // Получение контекста, инициализация базы данных и сохранение типа скринсейвера.
    this.context = VelvivelApplication.appContext;
    // context must already be assigned here, because it is passed to getInstance.
    database = DatabaseHelper.getInstance(context);
    this.type = type;
  }

  /**
   * Sets the exists status of every row with the given file id to 1, which keeps the row out of
   * the playlist (only rows with existFlag 0 are played).
   *
   * @param fileId    id of the file in the database.
   * @param type      describes whether the method is called for screensaver or signage.
   * @return {@code true}, if a row was found, {@code false} otherwise.
   */
  // Marks the file's rows in the database as missing.
  public static boolean markFileMissing(int fileId, int type) {
    // Any type other than TYPE_SCREEN_SAVER maps to the signage table.
    String tableName;
    // Определение имени таблицы базы данных в зависимости от типа объекта.
    // Определение имени таблицы в зависимости от типа.
    if (type == TYPE_SCREEN_SAVER) {
      tableName = "screensaver";
    } else {
      tableName = "signage";
    }
    // Получение экземпляра базы данных и выполнение запроса на поиск файла.
    DatabaseHelper primaryDB = DatabaseHelper.getInstance(VelvivelApplication.appContext);
    Cursor mediaCursor = primaryDB
            .rawQuery("SELECT id FROM " + tableName + " WHERE " + "fileId" +
                    " = " + fileId);
    boolean flag = false;
    // Returns true when at least one row has this fileId, whether or not the update changed
    // existFlag.
    if (mediaCursor.moveToFirst()) {
      flag = true;
      // If the file is found, its existFlag is set to 1.
      do {
        ContentValues values = new ContentValues();
        values.put("existFlag", 1);
        primaryDB.update(tableName, values, " id = ? ",
                new String[]{String.valueOf(mediaCursor.getInt(0))});
      } while (mediaCursor.moveToNext());
    }
    // Закрытие курсора.
    // Закрытие объекта курсора для освобождения ресурсов.
    mediaCursor.close();

    // Возврат флага успешности выполнения метода.
    return flag;
  }

  /**
   * Generates playlist from the list of JSON objects specified.
   * It then returns a {@link List} of {@link PlaylistItem}s
   *
   * @param wallpaperArray Files names list as a {@link List} of {@link JSONObject}s
   * @return {@code List<PlaylistItem>},  list of playlist items
   */
  // Метод для генерации списка воспроизведения из массива JSON.
  public static List generateScreensaverList(HexWallpaperManager screensaverManager,
                                             List<JSONObject> wallpaperArray) {
    ArrayList<PlaylistItem> wallpapers = new ArrayList<>();
    // Without write storage permission the result is empty. When that list reaches
    // saveWallpaperList, every row of the table is deleted.
    if(MdmUtil.hasWriteStoragePermission()) {
      boolean ignoreVideoFiles = ConnectivityUtils.shouldSkipVideos();
      for (int i = 0; i < wallpaperArray.size(); i++) {
        try {
          // Цикл обрабатывает каждый элемент массива JSON, создаёт объект PlaylistItem и добавляет его в список.
          JSONObject object = wallpaperArray.get(i);
          PlaylistItem item = new PlaylistItem(object);
          // Видео (тип 1) добавляется в список, только если видео не нужно пропускать.
          if(item.type != 1 || !ignoreVideoFiles) {
            wallpapers.add(item);
          }
        } catch (Exception e) {
          Log.e("HexWallpaperManager", "generateScreensaverList: ",e);
        }
      }
    }
    return wallpapers;
  }

  /**
   * Updates/inserts the values of each slide into the database.
   * Rows whose uuid is not in the given list are deleted.
   *
   * @param items List of screen saver items.
   */
  // Метод для сохранения списка слайдов в базу данных.
  public static void saveWallpaperList(HexWallpaperManager screensaverManager,
                                       List<PlaylistItem> items,
                                       boolean isScreenSaver) {
    List<String> uuidList = new ArrayList<>();
    DatabaseHelper primaryDB = DatabaseHelper.getInstance(VelvivelApplication.appContext);
    String tableName;
    if (isScreenSaver) {
      tableName = "screensaver";
    } else {
      tableName = "signage";
    }

    SQLiteDatabase dbConnection = primaryDB.getDatabase();
    dbConnection.beginTransaction();
    try {
      for (PlaylistItem item : items) {
        ContentValues values = new ContentValues();
        values.put("uuid", item.uuid);
        values.put("fileId", item.fileId);
        uuidList.add(item.uuid);
        values.put("path", item.path);
        values.put("type", item.type);
        values.put("playFullVideo", item.playFullVideo);
        values.put("totalLoops", item.totalLoops);
        values.put("screensaverOrder", item.screensaverOrder);
        values.put("fitToScreen", item.fitToScreen);
        values.put("mute", item.mute);
        values.put("trimFrom", item.trimFrom);
        values.put("trimTo", item.trimTo);
        values.put("playBgm", item.playBgm);
        values.put("imageDisplayTime", item.imageDisplayTime);
        values.put("animationTime", item.animationTime);
        values.put("animationEffect", item.animationEffect);
        values.put("bgColor", item.bgColor);
        values.put("existFlag", item.existFlag);
        values.put("filesList", item.filesListToString());
        int fitToScreen = item.fitToScreen ? 1 : 0;
        int isFullVideo = item.playFullVideo ? 1 : 0;
        int mute = item.mute ? 1 : 0;
        int playBgm = item.playBgm ? 1 : 0;
        String query = "SELECT * FROM " + tableName + " WHERE uuid = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(item.uuid));
        Cursor cursor = primaryDB.rawQuery(query);
        // Rows are keyed by uuid. A uuid not yet in the table is inserted; otherwise the existing
        // row goes through the update below.
        if (!cursor.moveToFirst()) {
          primaryDB.insert(tableName, values);
        } else {
          // An existing row is rewritten only when at least one stored column differs from the new
          // value, so an unchanged item causes no write. Booleans are compared as 1 or 0 because
          // that is how the booleans put above are stored.
          primaryDB.update(tableName, values, "uuid = ? and (path != ? or type != ? or "
                          + "screensaverOrder != ? or fitToScreen != ? or  totalLoops != ? or "
                          + "playFullVideo != ? or mute != ? or trimFrom != ? or trimTo != ? or "
                          + "playBgm != ? or imageDisplayTime != ? or "
                          + "animationTime != ? or animationEffect != ? or bgColor != ? or "
                          + "filesList != ? or existFlag != ? or fileId != ? )",
                  new String[]{item.uuid, item.path, String.valueOf(item.type),
                          String.valueOf(item.screensaverOrder), String.valueOf(fitToScreen),
                          String.valueOf(item.totalLoops), String.valueOf(isFullVideo),
                          String.valueOf(mute), String.valueOf(item.trimFrom),
                          String.valueOf(item.trimTo), String.valueOf(playBgm),
                          String.valueOf(item.imageDisplayTime),
                          String.valueOf(item.animationTime),
                          String.valueOf(item.animationEffect), item.bgColor,
                          item.filesListToString(), String.valueOf(item.existFlag),
                          String.valueOf(item.fileId)});
        }
        cursor.close();
      }
      dbConnection.setTransactionSuccessful();

      // Second pass: any row whose uuid was not in items is deleted, so an empty items list
      // empties the table. If items holds a duplicate uuid, the first entry inserts the row and
      // the later one updates it.
      String query = "SELECT uuid FROM " + tableName;
      Cursor cursor = primaryDB.rawQuery(query);
      if (cursor.moveToFirst()) {
        do {
          String uuid = cursor.getString(0);
          if (!uuidList.contains(uuid)) {
            primaryDB.delete(tableName, "uuid = ? ", new String[]{uuid});
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    } finally {
      dbConnection.endTransaction();
    }
  }

  /**
   * Generates a jsonObject for specific values from a given jsonObject.
   *
   * @param policyObject Screensaver Json object
   * @return {@code JSONObject},  generated screensaver global screensaverSettings
   */
  // Метод для генерации глобальных настроек скринсейвера.
  public static JSONObject generateGlobalSettings(HexWallpaperManager screensaverManager,
                                                   JSONObject policyObject) {
    JSONObject globalSettings = new JSONObject();
    try {
      // The keys written here are the ones getGlobalSettings reads. Some are renamed, such as
      // Brightness to brightness and TurnOnInBatterySaverMode to ignoreBatterySaver. IdleTimeOut
      // and PauseDuringPlaybacks keep their case on both sides.
      globalSettings.put("IdleTimeOut", MdmUtil.getJsonInt(policyObject,
              "IdleTimeOut", 10));
      globalSettings.put("brightness", MdmUtil.getJsonInt(policyObject,
              "Brightness", -1));
      globalSettings.put("screenOrientation", MdmUtil.getJsonInt(policyObject,
              "ScreenOrientation", -1));
      globalSettings.put("muteVideo", MdmUtil.getJsonBoolean(policyObject,
              "Mute", false));
      globalSettings.put("playBackgroundMusic", MdmUtil.getJsonBoolean(policyObject,
              "PlayBackgroundMusic", false));
      globalSettings.put("fitToScreen", MdmUtil.getJsonBoolean(policyObject,
              "FitToScreen", false));
      globalSettings.put("randomise", MdmUtil.getJsonBoolean(policyObject,
              "Randomise", false));
      globalSettings.put("sleepMode", MdmUtil.getJsonInt(policyObject,
              "SleepMode", -1));
      globalSettings.put("sleepLoop", MdmUtil.getJsonInt(policyObject,
              "SleepLoop", -1));
      globalSettings.put("sleepTime", MdmUtil.getJsonInt(policyObject,
              "SleepTime", -1));
      globalSettings.put("ignoreBatterySaver", MdmUtil.getJsonBoolean(policyObject,
              "TurnOnInBatterySaverMode", false));
      globalSettings.put("PauseDuringPlaybacks", MdmUtil.getJsonBoolean(policyObject,
              "PauseDuringPlaybacks", false));
    } catch (Exception e) {
      Log.e("HexWallpaperManager", "generateGlobalScreensaverSettings: ",e);
    }
    return globalSettings;
  }

  /**
   * Removes bgm file, Deletes bgm information from
   * preference store and deletes playlist from the database.
   */
  // Метод для очистки данных скринсейвера.
  public static void clearScreensaverData() {
    PreferenceStore preferenceStore = PreferenceStore.getInstance(VelvivelApplication.appContext);

    // Removing bgm.
    try {
      // getString throws when "bgmPath" is absent, including with the "{}" default, and that skips
      // the cancel and the file delete. The preference keys and table rows below are removed
      // anyway.
      JSONObject bgmObject = new JSONObject(preferenceStore.getString("ScreensaverBgmInfo", "{}"));
      DownloadService.cancelDownload(bgmObject.getString("bgmPath"));
      if(MdmUtil.hasWriteStoragePermission()) {
        String path = MdmUtil.optJsonString(bgmObject, "bgmPath", "");

        File file = new File(path);
        if (file.delete()) {
          Log.d("HexWallpaperManager", "clearScreensaverData: screen saver bgm deleted");
        }
      }
    } catch (Exception e) {
      LogUtil.logError("HexWallpaperManager", "cleanScreensaverData: " + e);
    }
    // Removes both keys: the music info and the stored global settings.
    preferenceStore.remove("ScreensaverBgmInfo", "screensaverGlobalSettings");

    // Removing wallpapers.
    DatabaseHelper database = DatabaseHelper.getInstance(VelvivelApplication.appContext);
    database.delete("screensaver", "", new String[]{});
  }

  /**
   * Removes bgm file, Deletes bgm information from
   * preference store and deletes playlist from the database.
   */
  // Метод для очистки данных цифровой вывески.
  public static void clearSignageData() {
    PreferenceStore preferenceStore = PreferenceStore.getInstance(VelvivelApplication.appContext);

    try {
      // Removing bgm.
      JSONObject bgmObject = new JSONObject(preferenceStore.getString("SignageBgmInfo", "{}"));
      DownloadService.cancelDownload(bgmObject.getString("bgmPath"));
      if(MdmUtil.hasWriteStoragePermission()) {
        String path = MdmUtil.optJsonString(bgmObject, "bgmPath", "");

        File file = new File(path);
        if (file.delete()) {
          Log.d("HexWallpaperManager", "signage bgm deleted");
        }
      }
    } catch (Exception e) {
      LogUtil.logError("HexWallpaperManager", "clearSignageData: " + e);
    }
    preferenceStore.remove("SignageBgmInfo", "signageGlobalSettings");

    // Removing wallpapers.
    DatabaseHelper database = DatabaseHelper.getInstance(VelvivelApplication.appContext);
    database.delete("signage", "", new String[]{});
  }

  /**
   * Check if the color of {@link String} color is a valid color.
   * If yes, returns the same color, otherwise a default black
   * color as String "#000000" is returned.
   *
   * @param color String representation of the color
   * @return {@code String}, a valid color.
   */
  // Метод для проверки и преобразования цвета.
  public static String getColor(String color) {
    // Color.parseColor throws for null or unrecognised input. For example, "#FF0000" is returned
    // unchanged and "#12" yields "#000000". Valid input is returned exactly as given, not
    // normalised.
    try {
      Color.parseColor(color);
      return color;
    } catch (Exception e) {
      LogUtil.logException("HexWallpaperManager", "getColor: ",e);
    }
    return "#000000";
  }

  /**
   * Returns {@link HexWallpaperManager} variable.
   *
   * @return {@link HexWallpaperManager}
   */
  // Метод для получения экземпляра скринсейвера.
  public static HexWallpaperManager getScreensaverInstance() {
    // The instance is created on the first call only. Later calls return the same object, whose
    // policy fields still hold what the constructor read.
    if (screensaverManager == null) {
      screensaverManager = new HexWallpaperManager(TYPE_SCREEN_SAVER);
    }
    return screensaverManager;
  }

  /**
   * Returns {@link HexWallpaperManager} variable.
   *
   * @return {@link HexWallpaperManager}
   */
  // Метод для получения экземпляра цифровой вывески.
  public static HexWallpaperManager getSignageInstance() {
    if (signageManager == null) {
      signageManager = new HexWallpaperManager(TYPE_DIGITAL_SIGNAGE);
    }
    return signageManager;
  }

  /**
   * Lists all the image and video files present in the given files and folders,
   * descending into sub folders.
   * <br/><br/>
   * <h3>!WARNING: This is a recursive call.</h3>
   *
   * @return a list of media files found in the specified path
   */
  // Метод для рекурсивного списка медиафайлов в указанной папке.
  public static JSONArray listMediaFiles(List<File> filesList, int listIndex,
                                         int depth, boolean isImage, boolean isVideo) {
    JSONArray jsonArray = new JSONArray();
    if(!MdmUtil.hasWriteStoragePermission()) {
      return jsonArray;
    }
    ArrayList<File> subFolders = new ArrayList<>();
    boolean ignoreVideos = ConnectivityUtils.shouldSkipVideos();
    // Each recursion goes one folder level deeper, and calls with depth above listIndex + 1 return
    // nothing. Example: listIndex 0, start depth 0, one folder passed in. Its own files are read
    // at depth 1, while its subfolders' files would be at depth 2 and are not listed.
    if (depth > listIndex + 1) {
      // Limits the recursion depth.
      return jsonArray;
    }

    for (File file : filesList) {
      // The first missing entry ends this level. Files already added are returned, but later
      // entries and all subfolders are skipped.
      if (!file.exists()) {
        // If the folder doesn't exits, stop.
        return jsonArray;
      }
      if (file.isDirectory()) {
        subFolders.addAll(Arrays.asList(file.listFiles()));
      } else {
        String filePath = file.getAbsolutePath();
        String lowerCaseFilePath = filePath.toLowerCase();
        boolean shouldAdd =
                (isImage && HexWallpaperManager.isImageFile(lowerCaseFilePath)) ||
                        (isVideo && HexWallpaperManager.isVideoFile(lowerCaseFilePath));
        if (shouldAdd) {
          try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", filePath);
            // Type is 0 for images and 1 for anything else that passed the filter. Videos are then
            // dropped whenever shouldSkipVideos is set, even if isVideo is true.
            int type = isImageFile(filePath) ? 0 : 1;
            jsonObject.put("type", type);
            if(type != 1 || !ignoreVideos) {
              jsonArray.put(jsonObject);
            }
          } catch (Exception ignore) {
          }
        }
      }

    }

    // Results are breadth-first: all files of one level come before those of the next deeper
    // level.
    if (!subFolders.isEmpty()) {
      JSONArray listArray = HexWallpaperManager.listMediaFiles(subFolders, listIndex,
              depth + 1, isImage, isVideo);
      try {
        for (int i = 0; i < listArray.length(); i++) {
          jsonArray.put(listArray.get(i));
        }
      } catch (Exception ignore) {
      }
    }
    return jsonArray;
  }

  /**
   * Check if the given file is of type mp4.
   *
   * @param filePath path of the specified file
   * @return {@code true} if the specified file is mp4 or mkv, {@code false} otherwise.
   */
  // Метод для проверки, является ли файл видеофайлом.
  public static boolean isVideoFile(String filePath) {
    // The match is by extension only and ignores case: "CLIP.MP4" matches, while ".avi" does not.
    String lowerCasePath = filePath.toLowerCase();
    return lowerCasePath.endsWith(".mp4") || lowerCasePath.endsWith(".mkv");
  }

  /**
   * Check if the given file is of type image eg: jpg, png, jpeg.
   *
   * @param filePath path of the specified file
   * @return {@code true} if the specified file is jpg, png or jpeg, {@code false} otherwise.
   */
  // Метод для проверки, является ли файл изображением.
  public static boolean isImageFile(String filePath) {
    String lowerCasePath = filePath.toLowerCase();
    return lowerCasePath.endsWith(".jpg") || lowerCasePath.endsWith(".jpeg") || lowerCasePath.endsWith(".png");
  }

  /**
   * Check if the screensaver is running/active based on preference store value.
   *
   * @return {@code true} if screen saver is running, {@code false} otherwise.
   */
  // Метод для проверки, активен ли скринсейвер.
  public static boolean isScreensaverActive() {
    return PreferenceStore.getInstance(VelvivelApplication.appContext)
            .getBoolean("isScreensaverActive", false);
  }

  /**
   * Check if the signage is running/active based on preference store value.
   *
   * @return {@code true} if signage is running, {@code false} otherwise.
   */
  // Метод для проверки, активен ли цифровой сигнал.
  public static boolean isSignageActive() {
    return PreferenceStore.getInstance(VelvivelApplication.appContext)
            .getBoolean("isSignageActive", false);
  }

  /**
   * Keep the flag to check whether the screensaver is active or not.
   *
   * @param active {@code true} means activity is active, {@code false} means activity is inactive.
   */
  // Метод для установки флага активности скринсейвера.
  public static void setScreensaverActive(boolean active) {
    PreferenceStore.getInstance(VelvivelApplication.appContext)
            .putBoolean("isScreensaverActive", active);
  }

  /**
   * Keep the flag to check whether the signage is active or not.
   *
   * @param active {@code true} means activity is active, {@code false} means activity is inactive.
   */
  // Метод для установки флага активности цифрового сигнала.
  public static void setSignageActive(boolean active) {
    PreferenceStore.getInstance(VelvivelApplication.appContext)
            .putBoolean("isSignageActive", active);
  }

  /**
   * Sort given movies and images as defined by the order and return them as a {@link JSONArray}.
   *
   * @return sorted JSONArray
   */
  // Метод для сортировки элементов плейлиста.
  public static JSONArray sortWallpapers(JSONArray movieJsonArray, int order) {
    JSONObject[] movieJsonArrayObject;
    int sortedLength = movieJsonArray.length();
    movieJsonArrayObject = new JSONObject[sortedLength];
    // Loop to convert the string to json.
    for (int i = 0; i < movieJsonArray.length(); i++) {
      try {
        // Each element is lowercased as a whole string before parsing, so keys and values, paths
        // included, end up lowercase. For example, "/sdcard/A.JPG" becomes "/sdcard/a.jpg". An
        // element that does not parse leaves a null slot.
        movieJsonArrayObject[i] = new JSONObject(movieJsonArray.getString(i).toLowerCase());
      } catch (JSONException e) {
        Log.e("HexWallpaperManager", "sortDirectoryWallpapers: ",e);
      }
    }

    switch (order) {
      case 0:
        // Sort with the comparator.
        ArrayList<JSONObject> movieFiles = new ArrayList<>();
        for (int i = 0; i < sortedLength; i++) {
          movieFiles.add(movieJsonArrayObject[i]);
        }
        Collections.sort(movieFiles, new WallpaperComparator());
        for (int i = 0; i < sortedLength; i++) {
          movieJsonArrayObject[i] = movieFiles.get(i);
        }
        break;
      case 1:
        // Sort by file type as images first,
        // and then movies.
        JSONObject[] sortedMovieJsonArrayObject = new JSONObject[sortedLength];
        // Images fill from the front in input order and videos from the back, so videos come out
        // reversed. Example: [v1, i1, v2, i2] gives [i1, i2, v2, v1]. Entries that are neither
        // stay null between the two groups.
        int firstPosition = 0, lastPosition = sortedLength - 1;
        try {
          for (JSONObject object : movieJsonArrayObject) {
            try {
              String path = MdmUtil.optJsonString(object, "path", "");
              if (HexWallpaperManager.isImageFile(path)) {
                sortedMovieJsonArrayObject[firstPosition++] = object;
              } else if (HexWallpaperManager.isVideoFile(path)) {
                sortedMovieJsonArrayObject[lastPosition--] = object;
              }
            } catch (Exception ignored) {
            }
          }
          movieJsonArrayObject = sortedMovieJsonArrayObject;
        } catch (Exception e) {
          Log.e("HexWallpaperManager", "sortByFileType: ",e);
        }
        break;
      case 2:
        // Shuffle.
        for (int i = sortedLength - 1; i > 0; i--) {
          int index = random.nextInt(i + 1);
          JSONObject movie = movieJsonArrayObject[index];
          movieJsonArrayObject[index] = movieJsonArrayObject[i];
          movieJsonArrayObject[i] = movie;
        }
        break;
    }
    JSONArray sortedJsonArray = new JSONArray();
    for (JSONObject object : movieJsonArrayObject) {
      sortedJsonArray.put(object);
    }
    return sortedJsonArray;
  }

  /**
   * Retrieve the global screensaverSettings:
   * <ul>
   * <li>brightness</li>
   * <li>idleTimeout</li>
   * <li>muteVideo</li>
   * <li>turnOnInBatterSaverMode</li>
   * <li>screenOrientation</li>
   * <li>playBackgroundMusic</li>
   * </ul>
   * Values from preference.
   *
   * @return {@link GlobalSettings}
   */
  // Метод для получения глобальных настроек скринсейвера.
  public GlobalSettings getGlobalSettings() {
    GlobalSettings settings = new GlobalSettings();
    try {
      String tag = type == TYPE_SCREEN_SAVER ? "screensaverGlobalSettings" : "signageGlobalSettings";
      String globalSettings = PreferenceStore.getInstance(context)
              .getString(tag, "");
      // An empty or unparsable stored value throws here, so every field keeps the GlobalSettings
      // defaults. The defaults given below apply only to keys missing from a stored object.
      JSONObject jsonObject = new JSONObject(globalSettings);
      settings.brightness = MdmUtil.getJsonInt(jsonObject, "brightness", -1);
      settings.fitToScreen = MdmUtil.getJsonBoolean(jsonObject, "fitToScreen", false);
      settings.screenOrientation = MdmUtil.getJsonInt(jsonObject, "screenOrientation",
              0);
      settings.ignoreBatterySaver = MdmUtil.getJsonBoolean(jsonObject, "ignoreBatterySaver",
              true);
      settings.muteVideo = MdmUtil.getJsonBoolean(jsonObject, "muteVideo", true);
      settings.playBackgroundMusic = MdmUtil.getJsonBoolean(jsonObject, "playBackgroundMusic",
              false);
      settings.randomise = MdmUtil.getJsonBoolean(jsonObject, "randomise", false);
      settings.sleepMode = MdmUtil.getJsonInt(jsonObject, "sleepMode", 0);
      settings.sleepLoop = MdmUtil.getJsonInt(jsonObject, "sleepLoop", 1);
      settings.sleepTime = MdmUtil.getJsonInt(jsonObject, "sleepTime", 1);
      settings.idleTimeout = MdmUtil.getJsonInt(jsonObject, "IdleTimeOut", 10);
      settings.pauseDuringPlaybacks = MdmUtil.getJsonBoolean(jsonObject, "PauseDuringPlaybacks",
              false);
    } catch (JSONException e) {
      Log.e("HexWallpaperManager", "getGlobalSettings: ",e);
    }
    return settings;
  }

  /**
   * Pass the current WallpaperHost, a {@link ScreenSaverActivity}, to this method
   * and the next wallpaper to be played will be supplied through
   * {@link ScreenSaverActivity#onScreensaverSupplied(PlaylistItem)} method.
   *
   * @param host      the screen that plays the wallpapers
   * @param randomise whether or not to randomise the media files
   */
  // Метод для показа следующего слайда.
  public void showNextWallpaper(WallpaperHost host, boolean randomise) {
    // The first call loads the playlist and shuffles it if asked; an empty list ends the
    // screensaver.
    if (playlist == null) {
      playlist = getScreensaverList();
      if (randomise) {
        Collections.shuffle(playlist);
      }
      playlistSize = playlist.size();
      if (playlistSize == 0) {
        host.exitScreensaver();
        return;
      }
    }

    try {
      // Если текущий индекс элемента плейлиста меньше размера плейлиста,
      // проверяется существует ли файл медиа.
      // Если файл не существует, индекс увеличивается на 1,
      // и выполняется рекурсивный вызов метода showNextWallpaper для показа следующего слайда.
      if (playlistIndex < playlistSize) {
        File mediaFile = new File(playlist.get(playlistIndex).path);
        // A missing media file is skipped by recursing with the next index. Skipped files are not
        // counted as played, and loopCount does not change until the index runs past the end.
        if (!mediaFile.exists()) {
          playlistIndex += 1;
          showNextWallpaper(host, randomise);
          return;
        }
      } else {
        // Если текущий индекс элемента плейлиста больше
        // или равен размеру плейлиста, увеличивается
        // счетчик циклов.
        // Затем проверяется, достигнуто ли максимальное количество циклов
        // и если да, воспроизведение прекращается.
        loopCount += 1;
        // maxLoops -1 means no limit. loopCount rises at every wrap, so maxLoops 2 allows three
        // full passes: the wraps counted 1 and 2 replay the list, and the wrap counted 3 stops
        // playback.
        if (maxLoops != -1 && loopCount > maxLoops) {
          try {
            host.blankScreen();
          } catch (Exception e) {
            host.releaseResources();
          }
          return;
        }
        // Если количество циклов не достигло максимального,
        // текущий индекс элемента плейлиста сбрасывается на 0,
        // и плейлист обновляется.
        // Если размер плейлиста равен нулю, скринсейвер закрывается.
        // В противном случае, если установлено рандомное воспроизведение,
        // плейлист перемешивается.
        playlistIndex = 0;
        // The playlist is re-read from the database at every wrap. Changes saved by processPayload
        // therefore take effect at the start of the next pass, not in the middle of one.
        playlist = getScreensaverList();
        playlistSize = playlist.size();
        if (playlistSize == 0) {
          host.exitScreensaver();
          return;
        }
        if (randomise) {
          Collections.shuffle(playlist);
        }
      }
      // Наконец, выполняется попытка вызвать соответствующий
      // метод с новым слайдом и увеличить текущий индекс элемента плейлиста.
      PlaylistItem wallpaper = playlist.get(playlistIndex);
      // The index advances before the host takes the item: for a missing file the host asks for
      // the next item from inside onScreensaverSupplied, and must not skip one.
      playlistIndex += 1;
      try {
        host.onScreensaverSupplied(wallpaper);
      } catch (Exception e) {
        Log.e("HexWallpaperManager", "getNextScreensaver: ",e);
      }
    } catch (Exception e) {
      Log.e("HexWallpaperManager", "getNextScreensaver: ",e);
    }
  }

  /**
   * Forgets the playlist position and the loop limit, so the next showNextWallpaper on this
   * singleton starts a fresh session from the database.
   */
  public void clearSession() {
    playlist = null;
    playlistSize = 0;
    playlistIndex = 0;
    loopCount = 0;
    maxLoops = -1;
  }

  /**
   * Get the screen saver list for the objects of each slide inside the database.
   * If {@link #type} is {@link #TYPE_SCREEN_SAVER} then the "screensaver" table
   * is used, otherwise the "signage" table is referred.
   *
   * @return {@code List<PlaylistItem>}, an array list of type {@link List} of {@link PlaylistItem}s
   */
  // Метод для получения списка слайдов скринсейвера из базы данных.
  public List<PlaylistItem> getScreensaverList() {
    ArrayList<PlaylistItem> playlist = new ArrayList<>();
    Cursor cursor = null;
    try {
      String tableName = type == TYPE_SCREEN_SAVER ?
          "screensaver" : "signage";
      String query = "SELECT * FROM " +
          tableName
          + " WHERE existFlag = 0 ORDER BY screensaverOrder";
      cursor = database.rawQuery(query);
      if (cursor.moveToFirst()) {
        do {
          PlaylistItem wallpaper = new PlaylistItem();
          wallpaper.type = cursor.getInt(cursor.getColumnIndex("type"));
          String dbPath = cursor.getString(cursor.getColumnIndex("path"));
          // The path is resolved by file name through FileDownloader. The stored path is used only
          // when that call returns null.
          File file = FileDownloader.getScreensaverFile(new File(dbPath).getName());
          wallpaper.path = file != null ? file.getPath() : dbPath;
          wallpaper.playFullVideo = cursor.getInt(cursor.getColumnIndex("playFullVideo")) == 1;
          wallpaper.totalLoops = cursor.getInt(cursor.getColumnIndex("totalLoops"));
          wallpaper.fitToScreen = cursor.getInt(cursor.getColumnIndex("fitToScreen")) == 1;
          wallpaper.mute = cursor.getInt(cursor.getColumnIndex("mute")) == 1;
          wallpaper.trimFrom = cursor.getInt(cursor.getColumnIndex("trimFrom"));
          wallpaper.trimTo = cursor.getInt(cursor.getColumnIndex("trimTo"));
          wallpaper.playBgm = cursor.getInt(cursor.getColumnIndex("playBgm")) == 1;
          wallpaper.imageDisplayTime = cursor.getInt(cursor.getColumnIndex("imageDisplayTime"));
          wallpaper.animationTime = cursor.getInt(cursor.getColumnIndex("animationTime"));
          wallpaper.animationEffect = cursor.getInt(cursor.getColumnIndex("animationEffect"));
          wallpaper.bgColor = cursor.getString(cursor.getColumnIndex("bgColor"));
          // Items of type 3 carry a list of files.
          if (wallpaper.type == 3) {
            // A malformed filesList is logged, and the item is still added with whatever it holds.
            try {
              wallpaper.parseFilesList(new JSONArray(cursor
                  .getString(cursor.getColumnIndex("filesList"))));
            } catch (JSONException e) {
              Log.e("HexWallpaperManager", "getScreensaverList: ", e);
            }
          }
          playlist.add(wallpaper);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      // Any failure returns the items read so far. If none were read, showNextWallpaper treats the
      // result as an empty playlist and exits.
      Log.e("HexWallpaperManager", "getScreensaverList: ",e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return playlist;
  }

  /**
   * Called by the download task when the background music download fails.
   *
   * Deletes the downloaded file and marks the download status as failed.
   */
  // Метод для обработки неудачной загрузки фоновой музыки.
  public final void onBgmDownloadFailed(Context context, DownloadTask task,
                                        boolean isScreensaver) {

    // Delete files and mark the download as failed.
    try {
      if(MdmUtil.hasWriteStoragePermission()) {
        task.targetFile().delete();
      }

      String preference;
      if (isScreensaver) {
        preference = "ScreensaverBgmInfo";
      } else {
        preference = "SignageBgmInfo";
      }

      Context cntxt = context.getApplicationContext();
      SharedPreferences dPrefs = null;
      SharedPreferences prefs = null;
      // Device-protected storage exists only from API 24 (N). Credential-protected prefs are read
      // only while the user is unlocked.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        dPrefs = PreferenceManager.getDefaultSharedPreferences(cntxt.createDeviceProtectedStorageContext());
      }
      if(!MdmUtil.isUserLocked(cntxt)){
        prefs = PreferenceManager.getDefaultSharedPreferences(cntxt);
      }
      String bgmInfoString = "";
      // The device-protected copy is used only when the feature flag for this key is on and that
      // storage was obtained. Otherwise the regular prefs are used, if the user is unlocked.
      if(FeatureFlags.isDeviceProtectedKey(preference) && dPrefs != null)
        bgmInfoString = dPrefs.getString(preference, "");
      else if(prefs != null)
        bgmInfoString = prefs.getString(preference, "");
      // When neither source gives a value, the empty string fails to parse and no failure status
      // is written. A stored status of -1 makes the next processPayload retry the download even
      // with an unchanged bgmId.
      JSONObject bgmObject = new JSONObject(bgmInfoString);
      bgmObject.put("bgmDownloadStatus", -1);
      cntxt = context.getApplicationContext();
      PreferenceStore preferenceStore = new PreferenceStore(cntxt);
      preferenceStore.putString(preference, bgmObject.toString());
    } catch (Exception e) {
      Log.e("HexWallpaperManager", "run: Downloader failed post execute error", e);
    }
  }

  /**
   * Called by the download task when the background music download succeeds.
   *
   * Stores the download status and path of the background music
   * and broadcasts the completion.
   */
  // Метод для обработки завершения загрузки фоновой музыки.
  public final void onBgmDownloadComplete(Context context, DownloadTask task,
                                          boolean isScreensaver) {
    // Update the Background music information.
    try {
      String preference;
      if (isScreensaver) {
        preference = "ScreensaverBgmInfo";
      } else {
        preference = "SignageBgmInfo";
      }
      Context cntxt = context.getApplicationContext();
      SharedPreferences dPrefs = null;
      SharedPreferences prefs = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        dPrefs = PreferenceManager.getDefaultSharedPreferences(cntxt.createDeviceProtectedStorageContext());
      }
      if(!MdmUtil.isUserLocked(cntxt)){
        prefs = PreferenceManager.getDefaultSharedPreferences(cntxt);
      }
      // Unlike the failure path, the fallback here is "{}", so the success status and path are
      // written even when no stored info was found.
      String bgmInfoString = "{}";
      if(FeatureFlags.isDeviceProtectedKey(preference) && dPrefs != null)
        bgmInfoString = dPrefs.getString(preference, "{}");
      else if(prefs != null) {
        bgmInfoString = prefs.getString(preference, "{}");
      }

      JSONObject bgmObject = new JSONObject(bgmInfoString);
      bgmObject.put("bgmDownloadStatus", 1);
      // The stored path is replaced with the task's own path.
      bgmObject.put("bgmPath", task.getFilePath());
      cntxt = context.getApplicationContext();
      PreferenceStore preferenceStore = new PreferenceStore(cntxt);
      preferenceStore.putString(preference, bgmObject.toString());
    } catch (Exception e) {
      Log.e("HexWallpaperManager", "run: Downloader postexecute error", e);
    }

    // Broadcasting the download completion.
    Intent intent = new Intent("com.velvivel.BGM_DOWNLOAD_COMPLETE");
    context.sendBroadcast(intent);
  }

  /**
   * This method is used to process the payload in a background thread and
   * schedules the download of the background music if it changed.
   * <p/>
   * Generate the playlist from the files list
   * Save the new info to Database and delete the removed entries
   * Save the global settings
   * Schedule the background music download
   *
   * @param payload the Json payload.
   */
  // Метод для обработки полученной полезной нагрузки.
  public void processPayload(final JSONObject payload) {
    // The log text mentions only the null case, but missing storage permission also returns here.
    if (payload == null || !MdmUtil.hasWriteStoragePermission()) {
      Log.d("HexWallpaperManager", "processScreensaverPayload: null payload");
      return;
    }

    // Thread to do things in the bg.
    Thread bgThread = new Thread() {
      public void run() {
        try {
          // Get the Files name list from the MDM payload
          boolean isScreensaver = type == TYPE_SCREEN_SAVER;
          JSONArray mdmFilesNameList = MdmUtil.getJsonArray(payload, "FilesNameList",
              new JSONArray());
          ArrayList<JSONObject> filesList = new ArrayList<>();
          // Entries that are not JSON objects are skipped.
          for (int i = 0; i < mdmFilesNameList.length(); i++) {
            try {
              filesList.add(mdmFilesNameList.getJSONObject(i));
            } catch (JSONException ignored) {
            }
          }

          // Generate a list of PlaylistItems from the JsonArray.
          List<PlaylistItem> screensaverList = generateScreensaverList(HexWallpaperManager.this,
                  filesList);
          // Every call of this method saves the new list and removes the entries not in it.
          saveWallpaperList(HexWallpaperManager.this, screensaverList, isScreensaver);

          // Save the global settings values to preference.
          JSONObject globalScreensaverSettings = generateGlobalSettings(HexWallpaperManager.this, payload);
          String tag = isScreensaver ? "screensaverGlobalSettings"
                  : "signageGlobalSettings";
          PreferenceStore.getInstance(context).putString(tag, globalScreensaverSettings.toString());

          // Preparation of JSON object:
          // bgmName - Background music name and
          // bgmId - Background music ID.
          String bgmName = MdmUtil.optJsonString(payload, "BackgroundMusicName", "");
          int bgmId = MdmUtil.getJsonInt(payload, "BackgroundMusicId",
              -1);

          // This object replaces the stored info as a whole when it is written below, so older
          // fields not set here are dropped. The change check uses lastRun, which is read before
          // that write.
          JSONObject bgmObject = new JSONObject();
          bgmObject.put("bgmName", bgmName);
          bgmObject.put("bgmId", bgmId);
          bgmObject.put("bgmPath", MdmUtil.getStoragePath("/Screensaver/", bgmName));

          String preference;
          if (isScreensaver) {
            preference = "ScreensaverBgmInfo";
          } else {
            preference = "SignageBgmInfo";
          }

          // Reading the saved background music information from the Preference.
          JSONObject lastRun = new JSONObject(PreferenceStore.getInstance(context)
                  .getString(preference, "{}"));
          int lastBgmId = MdmUtil.getJsonInt(lastRun, "bgmId", -1);
          int lastDownloadStatus = MdmUtil.getJsonInt(lastRun, "bgmDownloadStatus", -1);
          // Download status values written in this class are 1 for done or nothing to fetch, 0 for
          // queued and -1 for failed. A failed last attempt counts as a change, so the download is
          // retried.
          boolean bgmChanged = lastBgmId != bgmId || lastDownloadStatus == -1;

          // Checks:
          // Whether the background music id is set.
          // If the id is different from the saved one or the last download failed,
          // then proceed with background download
          if (bgmId != -1 && bgmChanged) {
            // Check whether the Option is Disabled.
            if (!payload.optBoolean("PlayBackgroundMusic")) {
              // If disabled then don't handle the download.
              bgmObject.put("bgmDownloadStatus", 1);
            } else {
              // Schedule the Download of the background music.
              DownloadTask task = new DownloadTask(11,
                  bgmId,
                  bgmName);
              // The callbacks use this manager's type, so the outcome is written to the same
              // preference key that was compared above.
              task.setCallbacks(() -> onBgmDownloadComplete(context, task, isScreensaver),
                              result -> onBgmDownloadFailed(context, task, isScreensaver));

              // checksum is optional and is set only when the payload carries it.
              if (payload.has("checksum")) {
                task.checksum = payload.getString("checksum");
              }

              // 0 marks the music as queued until one of the callbacks records the outcome. It is
              // stored before the enqueue, so it cannot overwrite the outcome of a quick download.
              bgmObject.put("bgmDownloadStatus", 0);
              PreferenceStore.getInstance(context).putString(preference, bgmObject.toString());
              try {
                Log.d("HexWallpaperManager", "processPayload: STARTING BGM DOWNLOAD - 1");
                DownloadService.getInstance().enqueue(task);
              } catch (Exception e) {
                Log.e("HexWallpaperManager", "run: ", e);
              }
            }
          } else {
            // There is no Background music to be downloaded.
            // Hence just setting the status and updating the values at once.
            bgmObject.put("bgmDownloadStatus", 1);
          }
          // Putting the data into the Preference for future reference (a queued download did above).
          if (bgmObject.getInt("bgmDownloadStatus") != 0) {
            PreferenceStore.getInstance(context).putString(preference, bgmObject.toString());
          }

          // Scheduling the refresh alarm.
          MdmUtil.setScreensaverRefreshAlarm(isScreensaver);
          // The idle countdown runs on the main thread, now that the playlist and settings are stored.
          new Handler(Looper.getMainLooper()).post(isScreensaver
                  ? () -> ScreensaverScheduler.getInstance().scheduleScreensaver()
                  : () -> SignageScheduler.getInstance().scheduleSignage());

        } catch (Exception e) {
          Log.e("HexWallpaperManager", "processPayload -> run: ", e);
        }
      }
    };
    bgThread.start();
  }

  /**
   * Causes the wallpaper manager to process the previously received policy
   * stored previously and operate upon it.
   */
  // Метод для обработки сохранённого полисов.
  public void processStoredPolicy() {
    // Determine the type of screensaver and process policy
    // corresponding to its type, as stored now (the singleton may predate the install).
    processPayload(new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common", type == TYPE_SCREEN_SAVER
            ? "com.velvivel.mdm.android.kioskscreensaver" : "com.velvivel.mdm.android.digitalsignage"));
  }

  /**
   * Starts the BGM download for the manager
   *
   * @param forScreenSaver: Whether the download callbacks update the screensaver or signage info
   */
  // Метод для начала загрузки фоновой музыки.
  public void startBgmDownload(boolean forScreenSaver) {
    // Downloading the background music.
    try {
      JSONObject bgmInfoObject = new JSONObject(PreferenceStore.getInstance(context)
          .getString(forScreenSaver ? "ScreensaverBgmInfo" : "SignageBgmInfo", "{}"));
      String bgmName = MdmUtil.optJsonString(bgmInfoObject, "bgmName", "");
      // A download is enqueued when either a name is set or the id is not -1, so a name alone is
      // enough.
      int bgmId = MdmUtil.getJsonInt(bgmInfoObject, "bgmId", -1);

      // Checks:
      // If bgmName and bgmId is different from defaults values.
      if (!bgmName.equals("") || bgmId != -1) {
        // Schedule the Download of the background music.
        DownloadTask task = new DownloadTask(11,
            bgmId,
            bgmName);
        // forScreenSaver only decides which stored info the callbacks update.
        task.setCallbacks(
                () -> onBgmDownloadComplete(context, task, forScreenSaver),
                result -> onBgmDownloadFailed(context, task, forScreenSaver));

        try {
          Log.d("HexWallpaperManager", "startBgmDownload: STARTING BGM DOWNLOAD - 2");
          DownloadService.getInstance().enqueue(task);
        } catch (Exception e) {
          Log.e("HexWallpaperManager", "startBgmDownload: ",e);
        }
      }
    } catch (Exception e) {
      Log.e("HexWallpaperManager", "startBgmDownload: ",e);
    }
  }
}
