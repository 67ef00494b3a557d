/*
 * Static entry point that holds the SDK's shared state (application context, current activity,
 * running game, mode, flags and listeners) and drives a game from request to launch. init must run
 * first; isInitialized checks this by testing appContext, which destroy clears again. runDemoGame,
 * runFullGame and runStandAloneGame set the mode and stand-alone flag, then go through startGame
 * into launchGame, which shows the loading window and chooses a network prompt, a delayed
 * network-error message or a game-info request. runGame records a GameInfo and hands loading to
 * GameResourceManager. launchGameInstance builds a class loader over the game APK, picks a host
 * activity and starts it, or keeps the intent until resume when paused.
 */
package com.cyledor.cocosplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.cyledor.cocosplay.callback.AnalyseDownloadListener;
import com.cyledor.cocosplay.callback.OnCallbackListener;
import com.cyledor.cocosplay.callback.OnDownloadCancelListener;
import com.cyledor.cocosplay.callback.OnDownloadInMobileNetworkListener;
import com.cyledor.cocosplay.callback.OnGameExitListener;
import com.cyledor.cocosplay.callback.OnIncompatibleListener;
import com.cyledor.cocosplay.callback.OnLoadingGameFailedListener;
import com.cyledor.cocosplay.callback.OnPreGameBackListener;
import com.cyledor.cocosplay.callback.OnPressBackInGameListener;
import com.cyledor.cocosplay.floatwindow.DialogView;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.protocol.CocosProtocolController;
import com.cyledor.cocosplay.protocol.GameModeEnum;
import com.cyledor.cocosplay.utils.FileUtils;
import com.cyledor.cocosplay.utils.GameInfo;
import com.cyledor.cocosplay.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * The main class for running cocos play games.
 */
public class CocosPlay {
    /**
     * Background shown on the loading window; replaced by launchGame, loadGameBackground and
     * initGameState, and saved as a bitmap under the package name in launchGameInstance.
     */
    static Drawable bgDrawable;
    /**
     * Package currently being started; startGame refuses a second start of the same package
     * (compared ignoring case) until runGame or resetDownloadingGamePackageName sets it back to
     * null.
     */
    static String downloadingGamePackageName = null;
    /**
     * clearAllGameCache deletes nothing while this is null and only logs that the game list is
     * empty.
     */
    static List<GameInfo> gameInfoList = null;
    public static String TAG = "CocosPlay";
    /**
     * Demo-end callback set by launchGame and runGame; launchGameInstance copies its dialog
     * content and button text into the launch intent.
     */
    static DemoGameEndedListener demoGameEndedListener;
    /**
     * Set by runGame; launchGameInstance reads its package, name, version, icon link and full-game
     * URL without a null check, so it must be set before that call.
     */
    static GameInfo runningGameInfo = null;

    /**
     * Started in init with the application context and stopped and cleared in destroy.
     */
    private static GameService gameService;
    private static AnalyseDownloadListener analyseDownloadListener;
    private static OnGameExitListener onGameExitListener;
    private static OnPressBackInGameListener onPressBackInGameListener;
    private static OnDownloadCancelListener onDownloadCancelListener;
    private static OnLoadingGameFailedListener onLoadingGameFailedListener;
    private static OnPreGameBackListener onPreGameBackListener;
    private static OnDownloadInMobileNetworkListener onDownloadInMobileNetworkListener;
    private static OnIncompatibleListener onIncompatibleListener;
    private static OnCallbackListener<Boolean> onGameSceneAllDownloadedListener;
    private static OnCallbackListener<Boolean> onGameDownloadedListener;

    /**
     * Handler message codes. MSG_FINISH_STANDALONE carries an activity in Message.obj;
     * MSG_NETWORK_ERROR is posted 3000 ms after launchGame finds no network and can be withdrawn
     * by removeHandlerMsg.
     */
    static final int MSG_FINISH_STANDALONE = 1;
    static final int MSG_NETWORK_ERROR = 2;
    public static final int MSG_PROCESS_OPEN_GAME = 0;

    /**
     * Decides how startGameActivity launches and which intent flags launchGameInstance adds: with
     * an activity the game starts from it, without one from the application context in a new task.
     */
    static Activity currentActivity = null;
    private static String cAppId = null;
    /**
     * Activity passed to the last launchGame call; initGameState finishes it in stand-alone mode,
     * and sendFinishActivityMessage posts it with MSG_FINISH_STANDALONE.
     */
    private static Activity standAloneActivity = null;

    /**
     * True if in stand-alone mode.
     */
    private static boolean standAloneModeEnabled;
    private static Context appContext = null;
    private static int gameMode;
    private static String dexPath = null;
    private static Intent gameIntent = null;
    private static String fullGameDownloadUrl = null;
    /**
     * Mode values from GameModeEnum: runDemoGame uses the try mode, while runFullGame and
     * runStandAloneGame use the full mode.
     */
    private static final int TRY_GAME_MODE = GameModeEnum.TRY_FOR_2X.getMode();
    private static final int FULL_GAME_MODE = GameModeEnum.FULL_FOR_2X.getMode();
    /**
     * True if loading is cancelled.
     */
    private static boolean loadingCancelled;
    /**
     * Set when launchGameInstance finishes while gamePaused is true; resume then starts the intent
     * kept in gameIntent and clears this flag.
     */
    private static boolean launchPending;
    private static boolean gamePaused;
    private static int gameVersionCode;
    private static String runningGamePackageName = null;

    private static String version = "1.1.5";
    private static boolean autoAddShortcutEnabled = true;
    private static boolean networkStatusPromptEnabled = true;
    /**
     * startGame resets this to false outside stand-alone mode, so each ordinary launch on a type-0
     * network asks again through the dialog in launchGame; stand-alone launches keep the previous
     * value.
     */
    static boolean downloadingInMobileNetworkEnabled;
    private static int gameOrientation;
    private static String incompatibleDialogBtnText;
    private static String incompatibleDialogContent;
    /**
     * Passed to AnalyticsReporter.init together with the appId given by the caller of init.
     */
    static final String cocosAppId = "YOUR_COCOS_APP_ID";
    private static String demoEndedDialogBtnText;
    private static String demoEndedDialogContent;
    private static View dialogViewOnGameBack;
    /**
     * Shared handler that receives the delayed finish and network-error messages posted by this
     * class.
     */
    static Handler handler = new GameMessageHandler();

    private CocosPlay() {
    }

    static Handler getHandler() {
        return handler;
    }

    /**
     * Closes every dialog before touching state, then finishes the old stand-alone activity so it
     * does not remain under the new one. The application context is taken from the activity, so
     * activity must not be null.
     */
    static void initGameState(Activity activity, Drawable bgDrawable, int gameMode, String runningGamePackageName, int gameVersionCode, int gameOrientation) {
        DialogManager.closeAll();
        if (isGameModeStandAloneEnabled() && standAloneActivity != null) {
            standAloneActivity.finish();
        }
        currentActivity = activity;
        appContext = currentActivity.getApplicationContext();
        CocosPlay.bgDrawable = bgDrawable;
        CocosPlay.gameOrientation = gameOrientation;
        CocosPlay.gameMode = gameMode;
        CocosPlay.runningGamePackageName = runningGamePackageName;
        CocosPlay.gameVersionCode = gameVersionCode;
    }

    /**
     * From an activity the transition animation is switched off with overridePendingTransition(0,
     * 0); otherwise the application context starts the intent, which relies on the NEW_TASK flag
     * launchGameInstance adds in that case. Afterwards download tasks are cleared and dexPath is
     * reset, so a later launch needs runGame to set the APK path again.
     */
    private static void startGameActivity(Intent intent) {
        if (currentActivity != null) {
            currentActivity.startActivity(intent);
            currentActivity.overridePendingTransition(0, 0);
        } else {
            appContext.startActivity(intent);
        }
        DownloadTaskManager.getInstance().clear();
        dexPath = null;
    }

    /**
     * Acts only when obj really is an Activity and stand-alone mode is on; an activity already
     * finishing is left alone, and any exception is printed rather than thrown.
     */
    static void finishStandAloneActivity(Object obj) {
        if (obj instanceof Activity && isGameModeStandAloneEnabled()) {
            try {
                Activity act = (Activity) obj;
                if (!act.isFinishing()) {
                    act.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void setCAppId(String str) {
        cAppId = str;
    }

    /**
     * Swaps in a cached background image for the package if the file exists, and leaves the
     * current background untouched when it does not. The orientation is derived from the new
     * image, and a game window that is already open gets the new background at once. On
     * OutOfMemoryError the call repeats with sampleSize one higher, so 1 becomes 2, then 3.
     */
    static void loadGameBackground(String fileName, int sampleSize) {
        GameWindow gameWindow;
        if (new File(fileName).exists()) {
            try {
                BitmapDrawable newBgDrawable = Utils.getDrawable(appContext, fileName, sampleSize, 4);
                // Setting the target density to the bitmap's own density keeps the drawable at the
                // bitmap's pixel size instead of rescaling it for the screen.
                newBgDrawable.setTargetDensity(newBgDrawable.getBitmap().getDensity());
                gameOrientation = Utils.getOrientationFromDrawable(newBgDrawable);
                bgDrawable = newBgDrawable;
                gameWindow = DialogManager.getGameWindow();
                if (gameWindow != null) {
                    gameWindow.getContentView().setBackgroundDrawable(bgDrawable);
                }
            } catch (OutOfMemoryError e) {
                // Retry with a larger sample size to use less memory.
                loadGameBackground(fileName, sampleSize + 1);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Proceeds only when an SD card is available and packageName differs from the package already
     * being started. For example, with "com.x.Game" in progress, a call for "com.x.game" is
     * ignored, because the compare ignores case.
     */
    private static void startGame(Activity activity, String packageName, Drawable drawable, DemoGameEndedListener demoGameEndedListener) {
        if (checkSdCard() && (downloadingGamePackageName == null || (!downloadingGamePackageName.equalsIgnoreCase(packageName)))) {
            downloadingGamePackageName = packageName;
            if (!isGameModeStandAloneEnabled()) {
                downloadingInMobileNetworkEnabled = false;
            }
            launchGame(activity, packageName, drawable, demoGameEndedListener);
        }
    }

    static void setIncompatibleDialogContent(String str) {
        incompatibleDialogContent = str;
    }

    /**
     * Looks up the channel id for the package and sends the info request in the current gameMode;
     * GameInfoCallback receives the reply together with the demo listener.
     */
    static void requestGameInfo(String packageName, DemoGameEndedListener demoGameEndedListener) {
    	int channelId = GameResourceManager.getChannelId(packageName);
    	CocosProtocolController.requestGameInfoByChannelPackage(packageName, gameMode, channelId,new GameInfoCallback(demoGameEndedListener));
    }

    /**
     * appContext is null before init and after destroy, so this is the guard every launch and list
     * request passes first.
     */
    static boolean isInitialized() {
        if (appContext == null) {
            CocosLog.error(TAG, "Invalid context, was 'CocosPlay.getInstance().init(context)' invoked?");
            return false;
        }
        return true;
    }

    static String getFullGameDownloadUrl() {
        return fullGameDownloadUrl;
    }

    /**
     * Shared entry behind the three run methods: it records the activity, background and listener,
     * clears loadingCancelled and prepares the loading window before choosing how to continue.
     */
    static void launchGame(Activity act,
    		String packageName, Drawable drawable,
    		DemoGameEndedListener demoGameEndedListener) {

        if (isInitialized()) {
            if (onIncompatibleListener != null) {
                setIncompatibleDialogBtnText(onIncompatibleListener.getDialogBtnText());
                setIncompatibleDialogContent(onIncompatibleListener.getDialogContent());
            }
            // Orientation comes from the caller's drawable first, so the loading window gets it
            // before loadGameBackground may replace both with the package's cached image.
            gameOrientation = Utils.getOrientationFromDrawable(drawable);
            currentActivity = act;
            standAloneActivity = act;
            bgDrawable = drawable;
            CocosPlay.demoGameEndedListener = demoGameEndedListener;
            loadingCancelled = false;
            DialogManager.createLoadingWindow();
            DialogManager.setBackground(bgDrawable, gameOrientation);
            loadGameBackground(PathConfig.getBackgroundImagePath(packageName), 1);
            DialogManager.showLoadingWindow();
            downloadingGamePackageName = packageName;
            // Network type 0 shows the mobile-network dialog only when prompts are on and mobile
            // downloads are not yet allowed; otherwise type 0 falls through to the info request.
            // Type -1 posts MSG_NETWORK_ERROR after 3000 ms, and any other type requests game info
            // at once.
            if (Utils.getAPNType(appContext) == 0 && networkStatusPromptEnabled && !downloadingInMobileNetworkEnabled) {
                DialogManager.showDialog(DialogView.TYPE_DOWNLOAD_IN_MOBILE_NETWORK, new GameDownloadCallback(packageName, demoGameEndedListener));
            } else if (Utils.getAPNType(appContext) == -1) {
                handler.sendEmptyMessageDelayed(MSG_NETWORK_ERROR, 3000);
            } else {
                requestGameInfo(packageName, demoGameEndedListener);
            }
        }
    }

    static void setIncompatibleDialogBtnText(String str) {
        incompatibleDialogBtnText = str;
    }

    /**
     * Deletes the temp, download, games-root and resource directories, then shows a toast; when
     * gameInfoList is null it only logs and deletes nothing.
     */
    public static void clearAllGameCache() {
        if (gameInfoList != null) {
            for (String dir : new String[]{
            		PathConfig.getTempDir(),
            		PathConfig.getDownloadDir(),
            		PathConfig.getGamesRootDir(),
            		PathConfig.getResourceDir()}) {
                FileUtils.delete(dir);
            }
            Utils.showToast(appContext, "\u6e05\u9664\u6240\u6709\u6e38\u620f\u7f13\u5b58\u5b8c\u6210!");
            return;
        }
        CocosLog.error(TAG, "Game list is empty!");
    }

    /**
     * A null or empty name is only logged; the toast appears only when FileUtils.delete reports
     * success for that game's directory.
     */
    public static void clearGameCache(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            CocosLog.error(TAG, "Game package name list is empty!");
        } else if (FileUtils.delete(PathConfig.getGameDir(packageName))) {
            Utils.showToast(appContext, "\u6e05\u9664\u6e38\u620f(" + packageName + ")\u7f13\u5b58\u5b8c\u6210!");
        }
    }

    /**
     * Each name is handled on its own by the single-name overload; the array itself must not be
     * null, because the for-each loop would throw NullPointerException.
     */
    public static void clearGameCache(String[] packageNames) {
        for (String packageName : packageNames) {
            clearGameCache(packageName);
        }
    }

    public static void closeAllWindows() {
        DialogManager.closeAll();
    }

    public static void closeDialogOnGameBack() {
        DialogManager.closeDialogOnGameBack();
    }

    public static void closeGame() {
        GameCloser.closeGame(appContext);
    }

    /**
     * Posts MSG_FINISH_STANDALONE for the stand-alone activity right away, unlike the 2000 ms
     * delayed post in launchGameInstance.
     */
    static void sendFinishActivityMessage() {
        Message msg = Message.obtain();
        msg.what = MSG_FINISH_STANDALONE;
        msg.obj = standAloneActivity;
        handler.sendMessage(msg);
    }

    static void setDemoEndedDialogContent(String str) {
        demoEndedDialogContent = str;
    }

    public static void deleteGameFiles(String packageName) {
        GameResourceManager.deleteGameFiles(packageName);
    }

    /**
     * Stops the service, closes the suspension window, cancels loading and closes windows, then
     * clears appContext and cAppId so isInitialized fails and init can run again. An exception at
     * any step returns false and may leave teardown half done; listeners and running-game fields
     * are not reset.
     */
    public static boolean destroy() {
        try {
            if (gameService != null) {
                gameService.stop();
                gameService = null;
            }
            SuspensionManager.getInstance().close();
            if (LoadingManager.getInstance() != null) {
                LoadingManager.getInstance().cancel(true);
            }
            closeAllWindows();
            appContext = null;
            cAppId = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Delegates to the GameResourceManager instance; the result arrives through
     * onCallbackListener.
     */
    public static void downloadSceneManifest(Context context, String packageName, String version, int versionCode, int mode, OnCallbackListener<Boolean> onCallbackListener) {
        GameResourceManager.getInstance().downloadSceneManifest(context, packageName, version, versionCode, mode, onCallbackListener);
    }

    static void setDemoEndedDialogBtnText(String str) {
        demoEndedDialogBtnText = str;
    }

    /**
     * Delegates to ChannelEntry with the given context.
     */
    public static void enterGameChannel(Context context) {
        ChannelEntry.enter(context);
    }

    static void setFullGameDownloadUrl(String str) {
        fullGameDownloadUrl = str;
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static AnalyseDownloadListener getAnalyseDownloadListener() {
        return analyseDownloadListener;
    }

    public static Drawable getBgDrawable() {
        return bgDrawable;
    }

    public static String getCAppID() {
        return cAppId;
    }

    public static Context getContext() {
        return appContext;
    }

    public static String getDemoEndedDialogBtnText() {
        return demoEndedDialogBtnText;
    }

    public static String getDemoEndedDialogContent() {
        return demoEndedDialogContent;
    }

    public static DemoGameEndedListener getDemoGameEndedListener() {
        return demoGameEndedListener;
    }

    public static View getDialogViewOnGameBack() {
        return dialogViewOnGameBack;
    }

    public static Intent getGameIntent() {
        return gameIntent;
    }

    public static int getGameMode() {
        return gameMode;
    }

    public static int getGameOrientation() {
        return gameOrientation;
    }

    public static int getGameVersionCode() {
        return gameVersionCode;
    }

    public static String getIncompatibleDialogBtnText() {
        return incompatibleDialogBtnText;
    }

    public static String getIncompatibleDialogContent() {
        return incompatibleDialogContent;
    }

    public static OnDownloadCancelListener getOnDownloadCancelListener() {
        return onDownloadCancelListener;
    }

    public static OnDownloadInMobileNetworkListener getOnDownloadInMobileNetworkListener() {
        return onDownloadInMobileNetworkListener;
    }

    public static OnCallbackListener<Boolean> getOnGameDownloadedListener() {
        return onGameDownloadedListener;
    }

    public static OnGameExitListener getOnGameExitListener() {
        return onGameExitListener;
    }

    public static OnCallbackListener<Boolean> getOnGameSceneAllDownloadedListener() {
        return onGameSceneAllDownloadedListener;
    }

    public static OnIncompatibleListener getOnIncompatibleListener() {
        return onIncompatibleListener;
    }

    public static OnLoadingGameFailedListener getOnLoadingGameFailedListener() {
        return onLoadingGameFailedListener;
    }

    public static OnPreGameBackListener getOnPreGameBackListener() {
        return onPreGameBackListener;
    }

    @Deprecated
    public static OnPressBackInGameListener getOnPressBackInGameListener() {
        return onPressBackInGameListener;
    }

    public static String getRootPath() {
        return PathConfig.getRootPath();
    }

    public static GameInfo getRunningGameInfo() {
        return runningGameInfo;
    }

    /**
     * Returns an empty string when no game is running or its name is empty, never null.
     */
    public static String getRunningGameName() {
        return runningGameInfo != null && !Utils.isEmpty(runningGameInfo.mGameName) ? runningGameInfo.mGameName : "";
    }

    public static String getRunningGamePackageName() {
        return runningGamePackageName;
    }

    public static String getVersion() {
        return version;
    }

    /**
     * Same as the two-argument init with the fixed appId "000000".
     */
    @Deprecated
    public static boolean init(Context context) {
        return init(context, "000000");
    }

    /**
     * CocosProtocolController.init runs on every call, even when the SDK is already initialised or
     * context is null. A repeated call returns true without changing anything. appContext is set
     * before SettingsManager and GameService receive it, and PathConfig.init comes before the
     * cache directory is created from its paths.
     */
    public static boolean init(Context context, String appId) {
        CocosProtocolController.init();
        if (appContext != null) {
            CocosLog.error(TAG, "CocosPlay is already init");
            return true;
        } else if (context == null) {
            CocosLog.error(TAG, "context is (null)");
            return false;
        } else {
            AnalyticsReporter.init(context, cocosAppId, appId);
            CocosLog.setDebugMode(CocosConstants.getDebugMode());
            PathConfig.init(context);
            if (context instanceof Activity) {
                currentActivity = (Activity) context;
            }
            appContext = context.getApplicationContext();
            SettingsManager.getInstance(appContext).load();
            cAppId = appId;
            gameService = GameService.start(appContext);
            FileUtils.makeDirs(PathConfig.getCacheDir());
            FileUtils.init();
            return true;
        }
    }

    /**
     * The root path is applied before init's already-initialised check, so PathConfig takes it
     * even when init then returns early.
     */
    public static boolean init(Context context, String appId, String rootPath) {
        PathConfig.setRootPath(rootPath);
        return init(context, appId);
    }

    public static boolean isAutoAddShortcutEnabled() {
        return autoAddShortcutEnabled;
    }

    public static boolean isDownloadingInMobileNetworkEnabled() {
        return downloadingInMobileNetworkEnabled;
    }

    public static boolean isGameModeStandAloneEnabled() {
        return standAloneModeEnabled;
    }

    public static boolean isNetworkStatusPromptEnabled() {
        return networkStatusPromptEnabled;
    }

    /**
     * Shows a toast to the user when no SD card is available, so startGame fails with visible
     * feedback.
     */
    private static boolean checkSdCard() {
        if (StorageUtils.isSdCardAvailable()) {
            return true;
        }
        Utils.showToast(appContext, "\u8bf7\u63d2\u5165SD\u5361\u624d\u53ef\u8fdb\u5165\u6e38\u620f");
        return false;
    }

    /**
     * Needs runningGameInfo and dexPath set by runGame. The APK is copied to the root path plus
     * the current time in milliseconds plus ".apk", so a time of 12345 gives "<root>12345.apk".
     * The class loader and main activity name are read from that copy, or from dexPath when the
     * copy fails.
     */
    static void launchGameInstance() {
        Intent intent;
        ClassLoader classLoader;
        if (isInitialized()) {
            FileUtils.saveBitmap(runningGameInfo.mPackageName, Utils.drawableToBitmap(appContext, bgDrawable));
            AnalyticsReporter.reportGameStarted(runningGameInfo.mPackageName, runningGameInfo.mGameMode);
            FileUtils.makeDirs(PathConfig.getDexOptPath());
            String timestamp = String.valueOf(System.currentTimeMillis());
            String apkPath = new StringBuilder(String.valueOf(PathConfig.getRootPath())).append(timestamp).append(".apk").toString();
            // Load from a timestamped copy; fall back to the original path if copying fails.
            boolean copied = FileUtils.copyFile(dexPath, apkPath);
            if (!copied) {
                apkPath = dexPath;
            }
            classLoader = CocosPlayPluginContext.createClassLoader(appContext, apkPath, PathConfig.getDexOptPath(), PathConfig.getLibPath(runningGameInfo.mPackageName), appContext.getClassLoader());
            String mainActivityName;
            try {
                mainActivityName=CocosPlayPluginContext.getMainActivityName(apkPath);
            }catch (Exception e){
                e.printStackTrace();
                FileUtils.delete(apkPath);
                FileUtils.delete(new StringBuilder(String.valueOf(PathConfig.getDexOptPath())).append(timestamp).append(".dex").toString());
                FileUtils.delete(dexPath);
                DialogManager.closeAll();
                Utils.showToast(appContext, "\u6570\u636e\u51fa\u9519\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6e38\u620f\u3002");
                return;
            }
            // Host activity is chosen by the main activity's superclass: Cocos2dxActivity gives
            // GameActivity, FragmentActivity gives LoadFragmentActivity, anything else gives
            // LoadActivity. A null class loader skips both checks and gives GameActivity.
            if (classLoader != null && !Utils.matchSuperClassName(mainActivityName,
                    classLoader).equals("Cocos2dxActivity")) {
                if (classLoader == null || !Utils.matchSuperClassName(mainActivityName,
                        classLoader).equals("FragmentActivity")) {
                    CocosLog.debug("encal", "<!-- first activity is Activity or other SubClass -->");
                    intent = new Intent(appContext, LoadActivity.class);
                } else {
                    CocosLog.debug("encal", "<!-- first activity is FragmentActivity SubClass -->");
                    intent = new Intent(appContext, LoadFragmentActivity.class);
                }
            } else {
                CocosLog.debug("encal", "<!-- first activity is Cocos2dxActivity SubClass -->");
                intent = new Intent(appContext, GameActivity.class);
            }
            // Once the host activity is chosen the copied APK is removed, and its optimised dex is
            // renamed from the timestamp to the package name, e.g. "12345.dex" to "<package>.dex".
            if (copied) {
                FileUtils.removeFile(apkPath);
                FileUtils.renameFile(new StringBuilder(String.valueOf(PathConfig.getDexOptPath())).append(timestamp).append(".dex").toString(), new StringBuilder(String.valueOf(PathConfig.getDexOptPath())).append(runningGameInfo.mPackageName).append(".dex").toString());
            }
            // Starting from the application context with no activity needs FLAG_ACTIVITY_NEW_TASK;
            // with an activity, CLEAR_TOP removes activities above an existing instance of the
            // target.
            if (currentActivity != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            intent.putExtra("extra.start.form.cocosplay", true);
            intent.putExtra("extra.dex.path", dexPath);
            intent.putExtra("extra.game.mode", gameMode);
            intent.putExtra("extra.cappid", cAppId);
            intent.putExtra("extra.package", runningGameInfo.mPackageName);
            intent.putExtra("extra.orientation", gameOrientation);
            intent.putExtra("extra.game.name", runningGameInfo.mGameName);
            intent.putExtra("extra.game.version.code", runningGameInfo.mGameVersionCode);
            intent.putExtra("extra.dex.optpath", PathConfig.getDexOptPath());
            intent.putExtra("extra.lib.path", PathConfig.getLibPath(runningGameInfo.mPackageName));
            intent.putExtra("extra.download.in.mobilenetwork", downloadingInMobileNetworkEnabled);
            intent.putExtra("extra.icon.link", runningGameInfo.mIconLink);
            intent.putExtra("extra.generate.shortcut", autoAddShortcutEnabled);
            intent.putExtra("extra.game.rootpath", PathConfig.getRootPath());
            // Kept so getFullGameDownloadUrl can return the running game's full-version link after
            // launch.
            setFullGameDownloadUrl(runningGameInfo.mFullGameDownloadUrl);
            FileUtils.makeDirs(PathConfig.getDexOptPath());
            if (onPressBackInGameListener != null) {
                intent.putExtra("extra.handle.game.exit", true);
            }
            // Dialog texts are read again from the listeners at launch time, so changes made after
            // launchGame still reach the intent.
            if (demoGameEndedListener != null) {
                setDemoEndedDialogContent(demoGameEndedListener.getDialogContent());
                setDemoEndedDialogBtnText(demoGameEndedListener.getDialogBtnText());
                intent.putExtra("extra.demo.ended.dialog.content", getDemoEndedDialogContent());
                intent.putExtra("extra.demo.ended.dialog.btn.text", getDemoEndedDialogBtnText());
            }
            if (onIncompatibleListener != null) {
                setIncompatibleDialogContent(onIncompatibleListener.getDialogContent());
                setIncompatibleDialogBtnText(onIncompatibleListener.getDialogBtnText());
                intent.putExtra("extra.incompatible.dialog.content", getIncompatibleDialogContent());
                intent.putExtra("extra.incompatible.dialog.btn.text", getIncompatibleDialogBtnText());
            }
            // The loading window is hidden before the cancel check, so a cancelled load also
            // removes it even though the game does not start.
            DialogManager.hideLoadingWindow();
            if (!loadingCancelled) {
                if (!gamePaused) {
                    startGameActivity(intent);
                } else {
                    // Started later from resume().
                    setGameIntent(intent);
                    launchPending = true;
                }
            }
            // In stand-alone mode the activity that started the game is posted with
            // MSG_FINISH_STANDALONE 2000 ms after launch.
            if (isGameModeStandAloneEnabled()) {
                Message msg = Message.obtain();
                msg.what = MSG_FINISH_STANDALONE;
                msg.obj = currentActivity;
                handler.sendMessageDelayed(msg, 2000);
            }
        }
    }

    /**
     * Clears download tasks, resets the start guard so the same package can be launched again,
     * withdraws any pending network-error message and closes the suspension window.
     */
    public static void onSuspensionWindowClose() {
        DownloadTaskManager.getInstance().clear();
        resetDownloadingGamePackageName();
        removeHandlerMsg();
        SuspensionManager.getInstance().close();
    }

    public static void parseScenePatch(String packageName, OnCallbackListener<String> onCallbackListener) {
        GameResourceManager.getInstance().parseScenePatch(packageName, "", onCallbackListener);
    }

    /**
     * Sets the flag that makes launchGameInstance keep its intent instead of starting it, and
     * pauses the suspension window.
     */
    public static void pause() {
        gamePaused = true;
        SuspensionManager.getInstance().pause();
    }

    /**
     * Removes only pending MSG_NETWORK_ERROR messages; a queued MSG_FINISH_STANDALONE stays.
     */
    public static void removeHandlerMsg() {
        handler.removeMessages(MSG_NETWORK_ERROR);
    }

    /**
     * When the SDK is not initialised nothing is sent and the listener is never called.
     */
    public static void requestGameInfoList(int offset, int count,
                                           RequestGameInfoListListener requestGameInfoListListener) {
        if (isInitialized()) {
            CocosProtocolController.requestChannelGameList(offset, count, new GameListCallback(
            		requestGameInfoListListener));
        }
    }

    /**
     * Requests the whole list, from offset 0 with Integer.MAX_VALUE as the count.
     */
    @Deprecated
    public static void requestGameInfoList(RequestGameInfoListListener requestGameInfoListListener) {

        if (isInitialized()) {
            requestGameInfoList(0, Integer.MAX_VALUE, requestGameInfoListListener);
        }
    }

    public static void resetDownloadingGamePackageName() {
        downloadingGamePackageName = null;
    }

    /**
     * The paused flag is cleared first; a launch deferred during the pause is then started from
     * the saved gameIntent.
     */
    public static void resume() {
        gamePaused = false;
        SuspensionManager.getInstance().resume();
        if (launchPending) {
            startGameActivity(getGameIntent());
            launchPending = false;
        }
    }

    /**
     * Uses the try mode with stand-alone switched off, so startGame also resets the mobile-network
     * download permission.
     */
    public static void runDemoGame(Activity activity, String packageName,
                                   Drawable drawable, DemoGameEndedListener demoGameEndedListener) {

        AnalyticsReporter.reportGameRequested(packageName, GameModeEnum.TRY_FOR_2X);
        gameMode = TRY_GAME_MODE;
        setGameModeStandAloneEnabled(false);
        startGame(activity, packageName, drawable, demoGameEndedListener);
    }

    public static void runFullGame(Activity activity, String packageName, Drawable drawable) {
        AnalyticsReporter.reportGameRequested(packageName, GameModeEnum.FULL_FOR_2X);
        gameMode = FULL_GAME_MODE;
        setGameModeStandAloneEnabled(false);
        startGame(activity, packageName, drawable, null);
    }

    /**
     * Both public overloads pass a null APK path, so the game loads from PathConfig's default APK
     * location for the package.
     */
    public static void runGame(GameInfo gameInfo) {
        runGame(gameInfo, null, null);
    }

    public static void runGame(GameInfo gameInfo, DemoGameEndedListener demoGameEndedListener) {
        runGame(gameInfo, null, demoGameEndedListener);
    }

    /**
     * runningGameInfo, the demo listener and the start guard are replaced even when gameInfo is
     * null, and that case only shows a toast. Otherwise orientation and mode come from gameInfo,
     * and GameLaunchCallback receives the result of GameResourceManager.loadGame.
     */
    private static void runGame(GameInfo gameInfo, String apkPath, DemoGameEndedListener demoGameEndedListener) {
    	
        if (!isInitialized()) {
            CocosLog.error(TAG, "Invalid context! Was CocosPlay.init invoked?");
        } else {
            runningGameInfo = gameInfo;
            CocosPlay.demoGameEndedListener = demoGameEndedListener;
            downloadingGamePackageName = null;
            if (runningGameInfo == null) {
                Utils.showToast(appContext, "Could not find the game!");
            } else {
                runningGamePackageName = gameInfo.mPackageName;
                gameOrientation = gameInfo.mOrientation;
                gameMode = gameInfo.mGameMode.getMode();
                if (apkPath != null) {
                    dexPath = apkPath;
                } else {
                    dexPath = PathConfig.getGameApkPath(runningGameInfo.mPackageName);
                }
                GameResourceManager.getInstance().loadGame(appContext, runningGamePackageName, dexPath, runningGameInfo, gameMode, new GameLaunchCallback());
            }
        }
    }

    /**
     * Same as runFullGame except that stand-alone mode is turned on, which keeps the
     * mobile-network permission and makes launchGameInstance post a delayed finish of the starting
     * activity.
     */
    public static void runStandAloneGame(Activity activity, String packageName, Drawable drawable) {
        AnalyticsReporter.reportGameRequested(packageName, GameModeEnum.FULL_FOR_2X);
        gameMode = FULL_GAME_MODE;
        setGameModeStandAloneEnabled(true);
        startGame(activity, packageName, drawable, null);
    }

    public static void saveScenePatchVersionInfo(String packageName, int oldVersionCode, int newVersionCode) {
        GameResourceManager.saveScenePatchVersionInfo(packageName, oldVersionCode, newVersionCode);
    }

    public static void setAnalyseDownloadListener(AnalyseDownloadListener analyseDownloadListener) {
        CocosPlay.analyseDownloadListener = analyseDownloadListener;
    }

    public static void setAutoAddShortcutEnabled(boolean b) {
        autoAddShortcutEnabled = b;
    }

    public static void setDialogViewOnGameBack(View view) {
        dialogViewOnGameBack = view;
    }

    public static void setDownloadingInMobileNetworkEnabled(boolean b) {
        downloadingInMobileNetworkEnabled = b;
    }

    public static void setGameIntent(Intent intent) {
        gameIntent = intent;
    }

    public static void setGameModeStandAloneEnabled(boolean b) {
        standAloneModeEnabled = b;
    }

    public static void setGameOrientation(int i) {
        gameOrientation = i;
    }

    /**
     * Delegates the loading-background setting to the GameResourceManager instance.
     */
    public static void setLoadingBgShowEnabled(boolean b) {
        GameResourceManager.getInstance().setLoadingBgShowEnabled(b);
    }

    /**
     * Checked by launchGameInstance after the host activity is prepared; true there means the
     * intent is dropped instead of started.
     */
    public static void setLoadingCancelled(boolean b) {
        loadingCancelled = b;
    }

    public static void setLoadingMusicPlayEnabled(boolean b, String str) {
        GameResourceManager.getInstance().setLoadingMusicPlayEnabled(b, str);
    }

    public static void setNetworkStatusPromptEnabled(boolean b) {
        networkStatusPromptEnabled = b;
    }

    public static void setOnDownloadCancelListener(OnDownloadCancelListener onDownloadCancelListener) {
        CocosPlay.onDownloadCancelListener = onDownloadCancelListener;
    }

    public static void setOnDownloadInMobileNetworkListener(OnDownloadInMobileNetworkListener onDownloadInMobileNetworkListener) {
        CocosPlay.onDownloadInMobileNetworkListener = onDownloadInMobileNetworkListener;
    }

    public static void setOnGameDownloadedListener(OnCallbackListener<Boolean> onCallbackListener) {
        onGameDownloadedListener = onCallbackListener;
    }

    public static void setOnGameExitListener(OnGameExitListener onGameExitListener) {
        CocosPlay.onGameExitListener = onGameExitListener;
    }

    public static void setOnGameSceneAllDownloadedListener(OnCallbackListener<Boolean> onCallbackListener) {
        onGameSceneAllDownloadedListener = onCallbackListener;
    }

    public static void setOnIncompatibleListener(OnIncompatibleListener onIncompatibleListener) {
        CocosPlay.onIncompatibleListener = onIncompatibleListener;
    }

    public static void setOnLoadingGameFailedListener(OnLoadingGameFailedListener onLoadingGameFailedListener) {
        CocosPlay.onLoadingGameFailedListener = onLoadingGameFailedListener;
    }

    public static void setOnPreGameBackListener(OnPreGameBackListener onPreGameBackListener) {
        CocosPlay.onPreGameBackListener = onPreGameBackListener;
    }

    @Deprecated
    public static void setOnPressBackInGameListener(OnPressBackInGameListener onPressBackInGameListener) {
        CocosPlay.onPressBackInGameListener = onPressBackInGameListener;
    }

    public static void setRunningGamePackageName(String packageName) {
        runningGamePackageName = packageName;
    }

    /**
     * getDialogContent and getDialogBtnText are read in launchGameInstance and passed as intent
     * extras.
     */
    public interface DemoGameEndedListener {
        String getDialogBtnText();

        String getDialogContent();

        void onGameExit();

        void onNextStep(String str);
    }

    /**
     * Wrapped in GameListCallback by requestGameInfoList to receive the result of the channel
     * game-list request.
     */
    public interface RequestGameInfoListListener {
        void onFailureOfRequestGameInfoList();

        void onSuccessOfRequestGameInfoList(List<GameInfo> list);
    }

}
