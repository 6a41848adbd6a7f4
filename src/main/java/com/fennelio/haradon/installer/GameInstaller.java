package com.fennelio.haradon.installer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fennelio.haradon.GLUtils.SUtils;
import com.fennelio.haradon.Game;
import com.fennelio.haradon.R;
import com.fennelio.haradon.installer.utils.FileInfo;
import com.fennelio.haradon.installer.utils.HttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GAME INSTALLER ACTIVITY
 * 
 * This is the main activity that handles game data downloading and installation.
 * It manages the entire download process with a state machine:
 * 
 * STATES:
 *   INIT -> LOGO -> CHECKING -> DOWNLOAD_QUESTION -> DOWNLOADING -> SUCCESS -> GAME
 *                         \-> ERROR
 *                         \-> UPDATE_APK -> DOWNLOAD_APK
 * 
 * FILE MANAGEMENT:
 *   - filelist.txt: Lists all game files with sizes (fetched from server)
 *   - Individual files: Downloaded from the base URL in data.txt
 * 
 * EXCLUDED FILES (not downloaded):
 *   - pcui.bin (PC only)
 *   - game.exe (PC only)
 *   - Haradon World Launcher.exe (PC only)
 * 
 * DOWNLOAD BEHAVIOR:
 *   - Downloads ONLY missing or different-size files
 *   - Progress shows MB downloaded / total MB
 */
public class GameInstaller extends Activity implements Runnable {
    
    private static final String LOG_TAG = "GameInstaller";
    private static final String ACTUS_URL = "http://news.example/actus/";

    // ================================================================
    // CONFIGURATION CONSTANTS
    // ================================================================
    
    // Legacy data path (for pre-Android 10)
    private static final String DATA_PATH_LEGACY = "/sdcard/fennelio/games/haradon/";
    
    // Current data path (dynamically set based on Android version)
    private String DATA_PATH = null;

    // QA Testing config file path
    private String QA_CONFIG_FILE = null;

    // Chunk size for download buffer (128 KB)
    private static final int CHUNK_SIZE = 131072;

    // Time to show logo screen (milliseconds)
    private static final int LOGO_TIMEOUT_MS = 3000;
    
    // Error codes
    private static final int ERROR_NONE = 0;
    private static final int ERROR_NETWORK = -1;
    private static final int ERROR_FILE_ERROR = -4;
    
    // ================================================================
    // STATE MACHINE CONSTANTS
    // ================================================================
    
    private static final int STATE_INIT = 0;                 // Initial
    private static final int STATE_LOGO = 1;                 // Show logo (3 seconds)
    private static final int STATE_CHECKING = 2;             // Checking files
    private static final int STATE_DOWNLOAD_QUESTION = 3;    // Ask to download
    private static final int STATE_DOWNLOADING = 4;          // Downloading
    private static final int STATE_SUCCESS = 5;              // Download complete
    private static final int STATE_ERROR = 6;                // Error occurred
    private static final int STATE_UPDATE_APK = 7;           // Waiting on the APK update dialog
    private static final int STATE_DOWNLOAD_APK = 8;         // Downloading the APK update
    private static final int STATE_SD_SPACE = 9;             // Not enough space: waiting on OK
    private static final int STATE_DONE = 99;                // Ready to launch game

    // Permission request codes
    private static final int PERMISSION_REQUEST_STORAGE = 2001;
    private static final int PERMISSION_REQUEST_NOTIFICATIONS = 2002;

    // Android 10+ detection (computed once)
    private static final boolean sAndroid10PlusDetected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    // Permission state
    private boolean mPermissionsGranted = false;
    private boolean mIsInitialized = false;

    // Application update: flag set once the update dialog was already shown.
    private boolean apkDialogShown = false;

    // Set once the "update ready to install" dialog was shown.
    private boolean apkReadyDialogShown = false;

    // Remote APK version label and fallback URL (used by the update dialogs).
    private String apkVersionLabel = "";
    private String apkFallbackUrl = "";

    // ================================================================
    // INSTANCE VARIABLES
    // ================================================================
    
    // Wifi manager and lock
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;
    
    // Telephony manager for device info
    public static TelephonyManager mDeviceInfo;
    
    // Connectivity manager
    private ConnectivityManager connectivityManager;
    
    // Base URL for game file downloads (from data.txt)
    private String baseUrl = "";
    
    // List of files to download (filtered from filelist.txt)
    private Vector<FileInfo> filesToDownload;    
    // All files from filelist.txt
    private Vector<FileInfo> allFiles;
    // Download progress tracking
    private long totalDownloadBytes = 0;
    private long downloadedBytes = 0;
    private long totalDownloadMB = 0;
    
    // State machine
    private int currentState = STATE_INIT;
    private int lastErrorCode = ERROR_NONE;
    private boolean shouldExit = false;
    private boolean isPaused = false;
    private boolean isRunning = false;
    
    // Asset manager
    private AssetManager assetManager;
    
    // UI handler
    private Handler uiHandler;
    
    // Button click listener
    private ButtonClickListener buttonClickListener;
    
    // Airplane mode receiver
    private AirplaneModeReceiver airplaneModeReceiver;
    
    // Download cancellation flag (set by the cancel confirmation)
    private volatile boolean downloadCancelled = false;
    
    // One-time display flags
    private boolean hasShownLogo = false;
    private long logoShowTime = 0;
    private boolean downloadQuestionShown = false;
    private boolean successShown = false;
    private boolean errorShown = false;
    
    // Track if we should launch the game or just exit
    private boolean shouldLaunchGame = false;
    
    // Track window focus state
    private boolean hasWindowFocus = false;
    
    // Current layout ID
    private int currentLayoutId = 0;
    
    // Decimal format for size display
    private DecimalFormat decimalFormat;
    
    // Thread for installer operations
    private Thread installerThread;
    
    // Current file index being downloaded
    private int currentFileIndex = 0;
    
    /**
     * Static instance reference for external access
     */
    public static GameInstaller m_sInstance;
    
    /**
     * Game required size to be downloaded
     */
    public static int m_iRealRequiredSize;
    
    /**
     * s_isPauseGame is a static flag set when GameInstaller does not have window focus
     */
    public static boolean s_isPauseGame = false;
    
    /**
     * sbStarted tracks if GameInstaller has been started
     */
    public static boolean sbStarted = false;

    // ================================================================
    // LIFECYCLE METHODS
    // ================================================================
    
    /**
     * Called when the activity starts. Initialize all components.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Handle permission checks for different Android versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ - scoped storage, no need for explicit permissions
            mPermissionsGranted = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6-9 - check storage permissions
            if (checkStoragePermissions()) {
                mPermissionsGranted = true;
            } else {
                // Check if should show rationale
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    
                    new AlertDialog.Builder(this)
                        .setTitle("Storage Permission Required")
                        .setMessage("Haradon World requires storage access to download game data and save your progress. Please grant storage permissions.")
                        .setPositiveButton("Grant Permissions", (dialog, which) -> requestStoragePermissions())
                        .setNegativeButton("Exit", (dialog, which) -> finish())
                        .setCancelable(false)
                        .show();
                } else {
                    // Request permissions directly
                    requestStoragePermissions();
                }
                // Don't continue initialization until permissions are granted
                return;
            }
        } else {
            // Android 5.x and below - no runtime permissions needed
            mPermissionsGranted = true;
        }
        
        // Continue with initialization
        initializeGameInstaller();
    }
    
    // Initialize the game installer after permissions are granted
    private void initializeGameInstaller() {
        if (mIsInitialized) {
            return;
        }
        mIsInitialized = true;
        
        // Initialize data path dynamically (Android 10+ compatibility)
        try {
            initializeDataPath();
            // Fallback to legacy path if initialization failed
            if (DATA_PATH == null) {
                DATA_PATH = DATA_PATH_LEGACY;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to initialize DATA_PATH, using fallback", e);
            DATA_PATH = DATA_PATH_LEGACY;
        }
        
        // Set context for SUtils
        SUtils.setContext(this);
        
        // Handle intent for finishing game
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().getBoolean("finishGame")) {
                finish();
                return;
            }
        }
        
        // Initialize managers
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mDeviceInfo = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        assetManager = getAssets();
        
        // Register airplane mode receiver
        airplaneModeReceiver = new AirplaneModeReceiver(this);
        IntentFilter airplaneFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(airplaneModeReceiver, airplaneFilter);
        
        // Initialize state
        currentState = STATE_INIT;
        lastErrorCode = ERROR_NONE;
        shouldExit = false;
        isPaused = false;
        shouldLaunchGame = false;

        // Store static reference
        m_sInstance = this;

        // Button click listener
        buttonClickListener = new ButtonClickListener(this);

        // Set up UI handler for updating views from other threads
        uiHandler = new Handler(Looper.getMainLooper());

        // Android 13+ : POST_NOTIFICATIONS, demandee sans bloquer l'installeur.
        requestNotificationPermission();
    }

    /**
     * Android 13+ : demande l'autorisation d'afficher les notifications.
     * No-op avant Android 13.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.POST_NOTIFICATIONS },
                        PERMISSION_REQUEST_NOTIFICATIONS);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "POST_NOTIFICATIONS : " + e.getMessage());
        }
    }
    
    /**
     * Initialize the game data path based on Android version.
     * Android 10+: Use app-specific external storage
     * Android 9 and below: Use legacy /sdcard path
     */
    private void initializeDataPath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ - Use app-specific external storage (no permissions needed)
            File externalDir = getExternalFilesDir(null);
            if (externalDir != null) {
                File gameDir = new File(externalDir, "fennelio/games/haradon/");
                if (!gameDir.exists()) {
                    gameDir.mkdirs();
                }
                DATA_PATH = gameDir.getAbsolutePath() + "/";
            } else {
                // Fallback to internal storage
                File filesDir = new File(getFilesDir(), "fennelio/games/haradon/");
                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }
                DATA_PATH = filesDir.getAbsolutePath() + "/";
            }
        } else {
            // Android 9 and below - use legacy path
            DATA_PATH = DATA_PATH_LEGACY;
        }
        
        // Final fallback
        if (DATA_PATH == null) {
            DATA_PATH = getFilesDir().getAbsolutePath() + "/fennelio/games/haradon/";
        }
        
        // Initialize QA config file path based on DATA_PATH
        QA_CONFIG_FILE = DATA_PATH + "qaTestingConfigs.txt";
        
        // Update native code with the new data path
        try {
            Game.setDataPath(DATA_PATH);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to set native data path", e);
        }
    }
    
    // Check if storage permissions are granted
    private boolean checkStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || sAndroid10PlusDetected) {
            return true; // Android 10+ doesn't need these permissions
        }
        
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        
        return writePermission == PackageManager.PERMISSION_GRANTED && 
               readPermission == PackageManager.PERMISSION_GRANTED;
    }
    
    // Request storage permissions
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || sAndroid10PlusDetected) {
            // Android 10+ doesn't need these permissions
            mPermissionsGranted = true;
            if (!mIsInitialized) {
                initializeGameInstaller();
            }
            return;
        }
        
        ActivityCompat.requestPermissions(this, 
            new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            }, 
            PERMISSION_REQUEST_STORAGE);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // notifications : pas bloquant, l'installeur continue meme en cas de refus
        if (requestCode == PERMISSION_REQUEST_NOTIFICATIONS) {
            boolean granted = grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.i(LOG_TAG, "POST_NOTIFICATIONS accordee = " + granted);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ - no permissions needed
            mPermissionsGranted = true;
            if (!mIsInitialized) {
                initializeGameInstaller();
            }
            return;
        }
        
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            if (allGranted) {
                mPermissionsGranted = true;
                initializeGameInstaller();
            } else {
                // Show error dialog
                new AlertDialog.Builder(this)
                    .setTitle("Storage Permission Required")
                    .setMessage("Haradon World requires storage access to download game data. The app cannot function without these permissions.")
                    .setPositiveButton("Grant Permissions", (dialog, which) -> requestStoragePermissions())
                    .setNegativeButton("Exit", (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
            }
        }
    }
    
    /**
     * Called when the activity becomes visible. Start the download process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!isRunning) {
            isRunning = true;
            // Start the installer thread
            installerThread = new Thread(this);
            installerThread.start();
        }
    }
    
    /**
     * Called when the activity is destroyed. Clean up resources.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        shouldExit = true;
        closeDownload();
        releaseWifiLock();
        if (airplaneModeReceiver != null) {
            unregisterReceiver(airplaneModeReceiver);
            airplaneModeReceiver = null;
        }
        m_sInstance = null;
        assetManager = null;

        // Final cleanup - force stop if game hasn't started
        // BUT only if download service is not busy (otherwise it gets killed by force-stop)
        if (!shouldLaunchGame) {
            // If the download service is still running, don't force-stop - leave it alive
            if (!DownloadService.isBusy()) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }
    
    /**
     * Called when the activity is paused (e.g., phone locked).
     */
    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }
    
    /**
     * Called when the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Recheck storage permissions while initialization is still pending
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!mPermissionsGranted && !mIsInitialized) {
                if (checkStoragePermissions()) {
                    mPermissionsGranted = true;
                    if (!mIsInitialized) {
                        initializeGameInstaller();
                    }
                }
            }
        }
        
        isPaused = false;
    }
    
    /**
     * Called when window focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = hasFocus;
        s_isPauseGame = !hasFocus;
    }
    
    /**
     * Handle key down events.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Handle key up events.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            View focused = getCurrentFocus();
            if (focused != null) {
                focused.performClick();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    // ================================================================
    // MAIN THREAD LOOP - State Machine
    // ================================================================
    
    @Override
    public void run() {
        Log.d(LOG_TAG, "Installer thread started");
        
        // Initialize Looper for this thread
        Looper.prepare();
        
        // Initialize state machine
        currentState = STATE_INIT;
        lastErrorCode = ERROR_NONE;
        shouldLaunchGame = false;
        
        // Initialize decimal format
        decimalFormat = new DecimalFormat("#,##0.00");

        // State machine thread is started from onStart()
        while (currentState != STATE_DONE && !shouldExit) {
            // Only pause for non-download states (downloading files or the APK keeps running)
            if (isPaused && currentState != STATE_DOWNLOADING && currentState != STATE_DOWNLOAD_APK) {
                // Skip state machine processing when paused
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    // Ignore
                }
                continue;
            }
            
            try {
                // Wait 10ms for system to take back control
                Thread.sleep(10);
            } catch (Exception e) {
                // Ignore
            }
            
            // Process current state
            try {
                processState();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Launch the game if requested and no error occurred
        if (lastErrorCode == ERROR_NONE && shouldLaunchGame) {
            // Create a "no media" file in the data folder
            createNoMedia(DATA_PATH);
            sbStarted = true;
            
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "com.fennelio.haradon.Game");
            
            // Wait for window focus before launching
            while (s_isPauseGame) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // Ignore
                }
            }
            
            startActivity(intent);
        }
        
        finish();
    }
    
    // ================================================================
    // STATE PROCESSING
    // ================================================================
    
    /**
     * Process the current state.
     */
    private void processState() throws Exception {
        switch (currentState) {
            case STATE_INIT:
                // Read base URL and transition to logo
                baseUrl = readBaseUrl();
                if (baseUrl == null || baseUrl.isEmpty()) {
                    Log.e(LOG_TAG, "No base URL found in data.txt");
                    lastErrorCode = ERROR_FILE_ERROR;
                    transitionToState(STATE_ERROR);
                } else {
                    // If the download service is still running, don't restart the
                    // logo/CHECKING flow: resume the display of the download in progress.
                    if (reattachToRunningDownload()) {
                        Log.i(LOG_TAG, "Telechargement deja en cours : reprise de l'affichage");
                    } else {
                        Log.d(LOG_TAG, "Base URL: " + baseUrl);
                        transitionToState(STATE_LOGO);
                    }
                }
                break;
                
            case STATE_LOGO:
                handleLogoState();
                break;
                
            case STATE_CHECKING:
                handleCheckingState();
                break;
                
            case STATE_DOWNLOAD_QUESTION:
                if (!downloadQuestionShown) {
                    showLayout(R.layout.gi_layout_download_files_question);
                    downloadQuestionShown = true;
                }
                break;
                
            case STATE_DOWNLOADING:
                handleDownloadingState();
                break;

            case STATE_SUCCESS:
                if (!successShown) {
                    showLayout(R.layout.gi_layout_success_downloaded);
                    successShown = true;
                }
                break;
                
            case STATE_ERROR:
                // If the download service is running again, show its progress instead of the error.
                if (reattachToRunningDownload()) {
                    errorShown = false;
                } else if (!errorShown) {
                    showLayout(R.layout.gi_layout_download_files_error);
                    errorShown = true;
                }
                break;

            case STATE_UPDATE_APK:
                // The update dialog drives the next step
                try { Thread.sleep(100); } catch (Exception e) {}
                break;

            case STATE_DOWNLOAD_APK:
                handleApkDownloadState();
                break;

            default:
                break;
        }
    }
    
    /**
     * Transition to a new state.
     */
    private void transitionToState(int newState) {
        Log.d(LOG_TAG, "Transition: " + currentState + " -> " + newState);
        currentState = newState;
    }
    
    /**
     * Handle the logo state - show logo for LOGO_TIMEOUT_MS, then go to CHECKING.
     */
    private void handleLogoState() {
        if (!hasShownLogo) {
            showLayout(R.layout.gi_layout_logo);
            logoShowTime = System.currentTimeMillis();
            hasShownLogo = true;
        } else {
            // Check if logo timeout has elapsed
            if (System.currentTimeMillis() - logoShowTime >= LOGO_TIMEOUT_MS) {
                transitionToState(STATE_CHECKING);
            }
        }
    }
    
    /**
     * Handle the checking state:
     * 1. Check network connection
     * 2. Refresh Vers.txt and check the APK version
     * 3. Download filelist.txt from server
     * 4. Compare local files with filelist.txt
     * 5. Build download queue
     */
    private void handleCheckingState() {
        // If the download service still runs, go back to the download view
        // instead of overwriting it with the "Checking required files" message
        if (reattachToRunningDownload()) {
            return;
        }

        showLayout(R.layout.gi_layout_checking_required_files);

        // Check network
        if (!hasNetworkConnection()) {
            Log.e(LOG_TAG, "No network connection");
            lastErrorCode = ERROR_NETWORK;
            transitionToState(STATE_ERROR);
            return;
        }

        // Refresh Vers.txt from the server (non-blocking on failure)
        downloadVersTxtSilently();

        // If the installed APK is older than Vers.txt, the update dialog takes over
        if (checkApkVersion()) {
            transitionToState(STATE_UPDATE_APK);
            return;
        }
        
        // Download filelist.txt from server
        String fileListContent = downloadFileList();
        if (fileListContent == null) {
            lastErrorCode = ERROR_NETWORK;
            transitionToState(STATE_ERROR);
            return;
        }
        
        // Parse filelist.txt
        allFiles = parseFileList(fileListContent);
        if (allFiles == null || allFiles.isEmpty()) {
            Log.e(LOG_TAG, "filelist.txt is empty or invalid");
            lastErrorCode = ERROR_FILE_ERROR;
            transitionToState(STATE_ERROR);
            return;
        }
        
        // Build download queue (only missing files)
        buildDownloadList();
        
        // Check if we have files missing
        if (filesToDownload.isEmpty()) {
            Log.d(LOG_TAG, "All files present and correct - launching game");
            shouldLaunchGame = true;
            lastErrorCode = ERROR_NONE;
            transitionToState(STATE_DONE);
        } else {
            // Check available space
            if (!hasEnoughSpace()) {
                // Show SD space info (error handled by button click)
                showLayout(R.layout.gi_layout_sd_space_info);
                transitionToState(STATE_SD_SPACE);
                return;
            }

            // There are files to download - ask user
            downloadQuestionShown = false;
            transitionToState(STATE_DOWNLOAD_QUESTION);
        }
    }
    
    /**
     * Handle the downloading state - mirror the service's progress until it ends.
     */
    private void handleDownloadingState() {
        // Cancelled by the player: ask the service to stop and end the state machine.
        if (downloadCancelled) {
            DownloadService.requestCancel(this);
            // Canceled download: do not launch the game
            shouldLaunchGame = false;
            transitionToState(STATE_DONE);
            return;
        }

        // Mirror the service's progress (the downloading runs in the service, this
        // activity just displays).
        if (DownloadService.sBytesTotal > 0) {
            totalDownloadBytes = DownloadService.sBytesTotal;
        }
        downloadedBytes = DownloadService.sBytesDone;
        currentFileIndex = DownloadService.sFileIndex;

        int phase = DownloadService.sPhase;
        if (phase == DownloadService.PHASE_DONE) {
            Log.d(LOG_TAG, "All files downloaded successfully!");
            transitionToState(STATE_SUCCESS);
        } else if (phase == DownloadService.PHASE_ERROR) {
            Log.e(LOG_TAG, "Le service signale un echec de telechargement");
            lastErrorCode = ERROR_NETWORK;
            transitionToState(STATE_ERROR);
        } else if (phase == DownloadService.PHASE_CANCELLED) {
            // Download canceled (by the app or from the notification): no error.
            Log.i(LOG_TAG, "Telechargement annule (appli ou notification)");
            shouldLaunchGame = false;
            transitionToState(STATE_DONE);
            finish();
            return;
        } else {
            // Still downloading: update the UI from the service's counters.
            updateUIFields();
            try { Thread.sleep(200); } catch (Exception e) {}
        }
    }

    /**
     * APK update state: displays the APK progress (downloaded by the
     * {@link DownloadService} in APK mode), then offers the installation.
     */
    private void handleApkDownloadState() {
        if (DownloadService.sBytesTotal > 0) {
            totalDownloadBytes = DownloadService.sBytesTotal;
        }
        downloadedBytes = DownloadService.sBytesDone;

        int phase = DownloadService.sPhase;
        if (phase == DownloadService.PHASE_DONE && DownloadService.sApkPath != null) {
            if (!apkReadyDialogShown) {
                apkReadyDialogShown = true;
                showApkReadyDialog(DownloadService.sApkPath);
            }
            try { Thread.sleep(200); } catch (Exception e) {}
        } else if (phase == DownloadService.PHASE_ERROR || phase == DownloadService.PHASE_CANCELLED) {
            // Download failed or cancelled: offer the update again.
            Log.e(LOG_TAG, "[MAJ] telechargement de l'APK echoue ou annule -> on repropose");
            apkDialogShown = false;
            transitionToState(STATE_UPDATE_APK);
            showApkUpdateDialog(apkVersionLabel, apkFallbackUrl);
        } else {
            updateUIFields();
            try { Thread.sleep(200); } catch (Exception e) {}
        }
    }

    
    /**
     * Reattach the display to a download the service is still running
     * (files or APK), e.g. after the Installer was destroyed and revived.
     * Only a download in progress (PHASE_RUNNING) is reattached; finished,
     * failed or cancelled downloads are left to the state machine.
     *
     * @return {@code true} if a running download has been reattached (the caller
     *         must then not change the display)
     */
    private boolean reattachToRunningDownload() {
        if (!DownloadService.isBusy()) {
            return false;
        }
        int phase = DownloadService.sPhase;
        if (phase != DownloadService.PHASE_RUNNING) {
            return false;
        }
        // Reconnection to the download in progress
        if (DownloadService.sMode == DownloadService.MODE_APK) {
            showLayout(R.layout.gi_layout_download_files_ads);
            transitionToState(STATE_DOWNLOAD_APK);
        } else {
            downloadCancelled = false;
            showLayout(R.layout.gi_layout_download_files_ads);
            transitionToState(STATE_DOWNLOADING);
        }
        return true;
    }

    // ================================================================
    // FILE MANAGEMENT
    // ================================================================
    
    /**
     * Read the base URL from data.txt.
     * QA config override (DATA_LINK) is always honored.
     *
     * @return the base URL for downloads, or null on error
     */
    private String readBaseUrl() {
        // Check for QA config override first (server URL)
        String qaOverride = SUtils.getOverriddenSetting(QA_CONFIG_FILE, "DATA_LINK");
        if (qaOverride != null) {
            return qaOverride;
        }

        String rawContent = SUtils.ReadFile(R.raw.data);
        if (rawContent == null) {
            return null;
        }

        return rawContent.trim();
    }
    
    /**
     * Download filelist.txt from the server.
     *
     * @return the content of filelist.txt, or null on error
     */
    private String downloadFileList() {
        HttpClient httpClient = new HttpClient();
        
        try {
            // Open connection to filelist.txt
            String fileListUrl = baseUrl + "filelist.txt";
            Log.d(LOG_TAG, "Downloading filelist.txt from: " + fileListUrl);
            
            InputStream inputStream = httpClient.openConnection(fileListUrl);
            
            // Read content
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();
            httpClient.close();
            
            Log.d(LOG_TAG, "filelist.txt downloaded: " + content.length() + " chars");
            return content.toString();
            
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to download filelist.txt: " + e.getMessage());
            httpClient.close();
            return null;
        }
    }
    
    /**
     * Silently refresh Vers.txt from the content server (before the version check),
     * so the check compares the APK against the current server version.
     * This call is non-blocking: on failure the local Vers.txt is kept.
     */
    private void downloadVersTxtSilently() {
        HttpClient httpClient = new HttpClient();
        // Written beside Vers.txt and renamed over it once complete, so a failed read leaves the
        // local Vers.txt as it was.
        File part = new File(DATA_PATH + "Vers.txt.part");
        FileOutputStream out = null;
        try {
            String url = baseUrl + "Vers.txt";
            Log.d(LOG_TAG, "Silently refreshing Vers.txt from: " + url);
            InputStream in = httpClient.openConnection(url);
            String outPath = DATA_PATH + "Vers.txt";
            File dir = new File(DATA_PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(part);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            httpClient.close();
            part.renameTo(new File(outPath));
            Log.d(LOG_TAG, "Vers.txt refreshed: " + new File(outPath).length() + " bytes");
        } catch (Exception e) {
            // Best-effort: without live Vers.txt, checkApkVersion() falls back on the local one.
            Log.w(LOG_TAG, "Failed to refresh Vers.txt (non-blocking): " + e.getMessage());
            httpClient.close();
            try { if (out != null) out.close(); } catch (Exception ignored) { }
            part.delete();
        }
    }

    // ================================================================
    // APPLICATION UPDATE
    // ================================================================
    // Compares the version in Vers.txt with the versionName of the installed app.
    // If the server is ahead, a blocking dialog offers the update pointed to by
    // line 2 of Vers.txt.

    /**
     * Check if the APK installed is behind the server version.
     *
     * @return {@code true} if a mandatory update has just been notified to the player,
     *         {@code false} otherwise.
     */
    private boolean checkApkVersion() {
        String[] lines = readVersTxtLines();
        if (lines == null || lines.length < 1) {
            return false;
        }
        String serverVer = extractVersion(lines[0]);
        String apkVer;
        try {
            apkVer = extractVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            Log.w(LOG_TAG, "[MAJ] versionName illisible: " + e.getMessage());
            apkVer = null;
        }
        if (serverVer == null || apkVer == null) {
            return false;
        }
        Log.d(LOG_TAG, "[MAJ] APK " + apkVer + " / Vers.txt " + serverVer);
        if (compareVersions(serverVer, apkVer) <= 0) {
            return false; // allow the launch
        }
        // Line 2 of Vers.txt : URL of the new APK or of a download page. Empty if absent.
        String apkUrl = (lines.length >= 2) ? lines[1].trim() : "";
        Log.i(LOG_TAG, "[MAJ] APK obsolete (" + apkVer + " < " + serverVer + ") -> " + apkUrl);
        showApkUpdateDialog(lines[0].trim(), apkUrl);
        return true;
    }

    /** Read the 3 first lines of Vers.txt locally (no network). Null if missing/invalid. */
    private String[] readVersTxtLines() {
        try {
            File vers = new File(DATA_PATH + "Vers.txt");
            if (!vers.exists() || vers.length() == 0 || vers.length() > 4096) {
                return null;
            }
            Vector<String> out = new Vector<String>();
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(vers), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null && out.size() < 3) {
                out.add(line);
            }
            r.close();
            return out.toArray(new String[0]);
        } catch (Exception e) {
            return null;
        }
    }

    /** Extract the first dotted version number ("1.2.3") from a text, or null. */
    private static String extractVersion(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("(\\d+(?:\\.\\d+)+)").matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Compare two dotted versions on their first 4 parts (-1, 0 or 1). */
    private static int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < 4; i++) {
            int a = i < firstParts.length ? parseIntSafe(firstParts[i]) : 0;
            int b = i < secondParts.length ? parseIntSafe(secondParts[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Show the blocking "update available" dialog. A direct .apk URL is downloaded
     * by the {@link DownloadService}; any other URL is opened in the browser and
     * the installer exits.
     */
    private void showApkUpdateDialog(String versionLabel, final String apkUrl) {
        if (apkDialogShown) {
            return;
        }
        apkDialogShown = true;
        apkVersionLabel = versionLabel == null ? "" : versionLabel;
        apkFallbackUrl = apkUrl != null ? apkUrl : "";
        final boolean directApk = isDirectApkUrl(apkUrl);
        final String title = getString(R.string.UPDATE_AVAILABLE_TITLE);
        final String message = getString(R.string.UPDATE_AVAILABLE_TEXT).replace("{VERSION}", apkVersionLabel);
        final String button = getString(R.string.UPDATE_BUTTON);
        uiHandler.post(() -> {
            try {
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button, (dialog, which) -> {
                            if (directApk) {
                                apkReadyDialogShown = false;
                                DownloadService.startApk(this, apkUrl);
                                showLayout(R.layout.gi_layout_download_files_ads);
                                transitionToState(STATE_DOWNLOAD_APK);
                                return;
                            }
                            try {
                                if (apkUrl != null && apkUrl.length() > 0) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                                }
                            } catch (Exception e2) {
                                Log.e(LOG_TAG, "[MAJ] ouverture de la page impossible: " + e2.getMessage());
                            }
                            shouldExit = true;
                            finish();
                        })
                        .setCancelable(false)
                        .show();
            } catch (Exception e) {
                Log.e(LOG_TAG, "[MAJ] boite impossible: " + e.getMessage());
                shouldExit = true;
                finish();
            }
        });
    }

    /** True if the URL is an http(s) link to an .apk file. */
    static boolean isDirectApkUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        return (lower.startsWith("http://") || lower.startsWith("https://")) && lower.endsWith(".apk");
    }

    /** Show the "update ready to install" dialog for the downloaded APK. */
    private void showApkReadyDialog(final String apkPath) {
        long length = new File(apkPath).length();
        final String title = getString(R.string.UPDATE_READY_TITLE);
        final String message = getString(R.string.UPDATE_READY_TEXT).replace("{VERSION}", apkVersionLabel)
                .replace("{SIZE}", String.valueOf(length / 1048576L));
        final String button = getString(R.string.UPDATE_INSTALL_BUTTON);
        uiHandler.post(() -> {
            try {
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button, (dialog, which) -> {
                            apkReadyDialogShown = false;
                            launchApkInstall(apkPath);
                        })
                        .setCancelable(false)
                        .show();
            } catch (Exception e) {
                Log.e(LOG_TAG, "[MAJ] boite d'installation impossible: " + e.getMessage());
                launchApkInstall(apkPath);
            }
        });
    }

    /**
     * Start the system installer for the APK. On Android 8+ the "unknown sources"
     * settings are opened first if needed; on failure the fallback URL is opened.
     */
    private void launchApkInstall(String apkPath) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                Log.i(LOG_TAG, "[MAJ] sources inconnues a autoriser");
                Toast.makeText(this, getString(R.string.UPDATE_UNKNOWN_SOURCES), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
                apkReadyDialogShown = false;
                return;
            }
            startActivity(DownloadService.buildInstallIntent(this, apkPath));
        } catch (Exception e) {
            Log.e(LOG_TAG, "[MAJ] installation impossible: " + e.getMessage());
            try {
                if (apkFallbackUrl != null && apkFallbackUrl.length() > 0) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkFallbackUrl)));
                }
            } catch (Exception e2) {
                // Ignore
            }
        }
    }

    // ================================================================
    // FILE PARSING
    // ================================================================
    
    /**
     * Parse filelist.txt content into a Vector of FileInfo objects.
     * Format: <path>|<size>
     *
     * @param content the content of filelist.txt
     * @return a Vector of all files
     */
    private Vector<FileInfo> parseFileList(String content) {
        Vector<FileInfo> files = new Vector<FileInfo>();
        
        String[] lines = content.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            
            // Split by | character
            String[] parts = line.split("\\|");
            if (parts.length != 2) {
                Log.w(LOG_TAG, "Skipping malformed line: " + line);
                continue;
            }
            
            try {
                String relativePath = parts[0].trim();
                long size = Long.parseLong(parts[1].trim());
                
                files.add(new FileInfo(relativePath, size));
                
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "Skipping line with bad size: " + line);
                continue;
            }
        }
        
        Log.d(LOG_TAG, "Parsed " + files.size() + " files from filelist.txt");
        return files;
    }
    
    /**
     * Build the list of files to download.
     * - Compare local files with filelist.txt sizes
     * - Only add missing or different-size files
     * - Exclude PC-only files (pcui.bin, game.exe, Haradon World Launcher.exe)
     */
    private void buildDownloadList() {
        filesToDownload = new Vector<FileInfo>();
        totalDownloadBytes = 0;
        
        for (FileInfo fileInfo : allFiles) {
            // Skip entries that would resolve outside the data folder
            if (!isInsideDataPath(fileInfo.getRelativePath())) {
                Log.w(LOG_TAG, "Skipping path outside data folder: " + fileInfo.getRelativePath());
                continue;
            }

            // Build full local path
            String localPath = DATA_PATH + fileInfo.getRelativePath();
            File localFile = new File(localPath);
            
            String filename = fileInfo.getFilename();
            
            // Skip excluded files
            if (filename.equalsIgnoreCase("Vers.txt")) {
                continue;
            }
            
            // Skip PC-only files - do not download
            if (filename.equalsIgnoreCase("pcui.bin") ||
                filename.equalsIgnoreCase("game.exe") ||
                filename.equalsIgnoreCase("Haradon World Launcher.exe")) {
                Log.d(LOG_TAG, "Ignore (fichier PC) : " + fileInfo.getRelativePath());
                continue;
            }
            
            // Check if download needed
            boolean needsDownload = false;
            if (!localFile.exists()) {
                // File doesn't exist
                needsDownload = true;
                Log.d(LOG_TAG, "Missing: " + fileInfo.getRelativePath());
            } else if (localFile.length() != fileInfo.getFileSize()) {
                // Exact size mismatch - check if we should tolerate it
                long sizeDiff = Math.abs(localFile.length() - fileInfo.getFileSize());
                
                // For .txt, .xml, .json files: tolerate size differences up to 5 bytes
                if ((fileInfo.getRelativePath().endsWith(".txt") || 
                     fileInfo.getRelativePath().endsWith(".xml") || 
                     fileInfo.getRelativePath().endsWith(".json")) && 
                    sizeDiff <= 5) {
                    // Small difference - consider file valid
                    Log.d(LOG_TAG, "Size tolerance OK: " + fileInfo.getRelativePath() + 
                          " (local=" + localFile.length() + ", expected=" + fileInfo.getFileSize() + ")");
                    needsDownload = false;
                } else {
                    needsDownload = true;
                    Log.d(LOG_TAG, "Size mismatch: " + fileInfo.getRelativePath() + 
                          " (local=" + localFile.length() + ", expected=" + fileInfo.getFileSize() + ")");
                }
            }
            
            if (needsDownload) {
                filesToDownload.add(fileInfo);
                totalDownloadBytes += fileInfo.getFileSize();
            }
        }
        
        totalDownloadMB = (totalDownloadBytes / (1024 * 1024)) + 1;
        m_iRealRequiredSize = (int) totalDownloadMB;
        
        Log.d(LOG_TAG, "Files to download: " + filesToDownload.size() + 
              " (" + totalDownloadMB + " MB)");
    }
    
    /**
     * Check that a relative path from filelist.txt resolves inside DATA_PATH.
     */
    private boolean isInsideDataPath(String relativePath) {
        if (relativePath == null) {
            return false;
        }
        try {
            File base = new File(DATA_PATH).getCanonicalFile();
            File target = new File(DATA_PATH + relativePath).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    // ================================================================
    // FILE DOWNLOADING
    // ================================================================
    
    /**
     * Release the resources held by the activity for the download.
     */
    private void closeDownload() {
        // The download itself runs in the DownloadService; only the Wi-Fi lock
        // belongs to the activity.
        releaseWifiLock();
    }
    
    // ================================================================
    // UI HANDLING
    // ================================================================
    
    /**
     * Handle button click events.
     */
    public void handleButtonClick(int buttonId) throws Exception {
        Log.d(LOG_TAG, "Button clicked: " + buttonId);
        
        if (buttonId == R.id.bt_ly_success_downloaded_ok) {
            // OK button pressed - launch the game when the player dismisses this message
            shouldLaunchGame = true;
            lastErrorCode = ERROR_NONE;
            transitionToState(STATE_DONE);
            
        } else if (buttonId == R.id.bt_ly_download_files_question_yes) {
            // Yes button - start downloading
            createNoMedia(DATA_PATH);
            downloadCancelled = false;
            currentFileIndex = 0;
            downloadedBytes = 0;
            // Hand the downloading to the download service; the Installer
            // only shows the progression and allows cancelling.
            DownloadService.startFiles(this, baseUrl, DATA_PATH, filesToDownload);
            showLayout(R.layout.gi_layout_download_files_ads);
            transitionToState(STATE_DOWNLOADING);
            
        } else if (buttonId == R.id.bt_ly_download_files_question_no) {
            // No button - exit without launching game (no files downloaded)
            shouldLaunchGame = false;
            transitionToState(STATE_DONE);
            finish();
            
        } else if (buttonId == R.id.bt_ly_download_files_error_yes) {
            // Error retry button - check files again
            closeDownload();
            errorShown = false;
            transitionToState(STATE_CHECKING);
            
        } else if (buttonId == R.id.bt_ly_download_files_error_no) {
            // Error exit button
            shouldLaunchGame = false;
            transitionToState(STATE_DONE);
            finish();
            
        } else if (buttonId == R.id.bt_ly_sd_space_ok) {
            // SD space OK button
            shouldLaunchGame = false;
            transitionToState(STATE_DONE);
            finish();
            
        } else if (buttonId == R.id.bt_ly_download_files_cancel) {
            // Cancel button - show confirmation
            showLayout(R.layout.gi_layout_download_files_cancel_question);
            
        } else if (buttonId == R.id.bt_ly_download_files_cancel_question_yes) {
            // Cancellation confirmed
            downloadCancelled = true;
            // Stop the download in the service and release the activity's resources.
            DownloadService.requestCancel(this);
            closeDownload();
            shouldLaunchGame = false;
            transitionToState(STATE_DONE);
            finish();
            
        } else if (buttonId == R.id.bt_ly_download_files_cancel_question_no) {
            // Cancellation refused - resume the download display
            showLayout(R.layout.gi_layout_download_files_ads);
        }
    }
    
    /**
     * Handle airplane mode changes.
     */
    public void onAirplaneModeChanged(boolean enabled) {
        if (enabled && currentState == STATE_DOWNLOADING) {
            closeDownload();
        }
    }
    
    // ================================================================
    // NETWORK HELPERS
    // ================================================================
    
    /**
     * Check if Wifi is connected.
     */
    private boolean isWifiConnected() {
        try {
            if (wifiManager.isWifiEnabled()) {
                if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
                    if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return false;
    }
    
    /**
     * Check if any network connection is available.
     */
    private boolean hasNetworkConnection() {
        try {
            if (isWifiConnected()) {
                return true;
            }
            
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            // Ignore
        }
        return false;
    }
    
    // ================================================================
    // FILE AND FOLDER HELPERS
    // ================================================================
    
    /**
     * Create a .nomedia file to hide the folder from media scanners.
     */
    private void createNoMedia(String path) {
        try {
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File noMedia = new File(path + "/.nomedia");
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
        } catch (Exception e) {
            // Ignore
        }
    }
    
    /**
     * Check if external storage (SD card) is available.
     */
    private boolean hasSDCard() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
    
    /**
     * Check if there's enough storage space for the required download.
     */
    private boolean hasEnoughSpace() {
        String dataDir;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ - Check app-specific external storage space
            File externalDir = getExternalFilesDir(null);
            if (externalDir != null) {
                dataDir = externalDir.getAbsolutePath();
            } else {
                // Fallback to external storage root
                dataDir = Environment.getExternalStorageDirectory().getPath();
            }
        } else {
            // Android 9 and below - check traditional external storage
            dataDir = Environment.getExternalStorageDirectory().getPath();
        }
        
        StatFs stat = new StatFs(dataDir);
        long availableMB = ((long) stat.getAvailableBlocks() * stat.getBlockSize()) / (1024 * 1024);
        
        Log.d(LOG_TAG, "Space: available=" + availableMB + " MB, required=" + totalDownloadMB + " MB");
        return availableMB >= totalDownloadMB;
    }
    
    /**
     * Release the WiFi lock.
     */
    private void releaseWifiLock() {
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }
    }
    
    // ================================================================
    // LAYOUT AND UI
    // ================================================================
    
    /**
     * Show a layout on the main thread.
     */
    private void showLayout(final int layoutResId) {
        // Store current layout ID
        currentLayoutId = layoutResId;
        uiHandler.post(new LayoutSetter(layoutResId, this));
    }
    
    /**
     * Static helper to set layout with access to activity methods.
     */
    private static class LayoutSetter implements Runnable {
        private final int layoutId;
        private final GameInstaller installer;
        
        public LayoutSetter(int layoutResId, GameInstaller inst) {
            this.layoutId = layoutResId;
            this.installer = inst;
        }
        
        @Override
        public void run() {
            if (installer != null) {
                try {
                    // Set the layout
                    installer.setContentView(layoutId);
                    
                    // Setup buttons
                    installer.setupButtonsInternal();
                    
                    // Update text fields
                    installer.updateTextFieldsInternal();
                    
                    // Setup news panel (if the layout has one)
                    installer.setupActusInternal();
                    
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error setting layout: " + e.getMessage());
                }
            }
        }
    }

    // WebViewClient for the news panel: opens links in the device browser and
    // renders a localized "unavailable" message on network/HTTP errors.
    private static class ActusWebViewClient extends WebViewClient {
        private final GameInstaller installer;
        private final boolean fr;

        ActusWebViewClient(GameInstaller installer, boolean isFr) {
            this.installer = installer;
            this.fr = isFr;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                installer.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {}
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            indisponible(view);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse resp) {
            if (request.isForMainFrame()) {
                indisponible(view);
            }
        }

        private void indisponible(WebView view) {
            String msg = fr ? "Actualit&eacute;s indisponibles" : "News unavailable";
            String html = "<html><body style='background:#101410;color:#9a9a9a;"
                    + "font-family:sans-serif;display:flex;align-items:center;"
                    + "justify-content:center;height:90vh;text-align:center'>"
                    + msg + "</body></html>";
            view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    /**
     * Load the online news page into the wvAd WebView (FR or EN
     * depending on the language of the system).
     */
    private void setupActusInternal() {
        View view = findViewById(R.id.wvAd);
        if (view instanceof WebView) {
            WebView wv = (WebView) view;
            boolean fr = "fr".equals(Locale.getDefault().getLanguage());
            wv.setBackgroundColor(0xF0101410); // dark background, as the fallback page
            wv.getSettings().setJavaScriptEnabled(false);
            wv.setWebViewClient(new ActusWebViewClient(this, fr));
            wv.loadUrl(ACTUS_URL + (fr ? "" : "en.html"));
        }
    }

    /**
     * Set up click listeners for all buttons.
     */
    private void setupButtonsInternal() {
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            setupButtonsRecursive(rootView);
        }
    }
    
    /**
     * Recursively set OnClickListener on all buttons.
     */
    private void setupButtonsRecursive(View view) {
        if (view instanceof Button) {
            view.setOnClickListener(buttonClickListener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupButtonsRecursive(group.getChildAt(i));
            }
        }
    }
    
    /**
     * Update text fields with current information.
     */
    private void updateTextFieldsInternal() {
        try {
            // Update download size in question - format without decimals
            DecimalFormat df = new DecimalFormat("#"); // No decimal format
            String sizeText = df.format(totalDownloadMB > 0 ? totalDownloadMB : 0);
            
            // Downloading size question
            TextView txtQuestion = findViewById(R.id.txtDownloadQ);
            if (txtQuestion != null && totalDownloadMB > 0) {
                String text = getString(R.string.DOWNLOAD_FILES_QUESTION);
                text = text.replace("{SIZE}", sizeText);
                txtQuestion.setText(text);
            }
            
            // Downloading file progression
            TextView txDownloading = findViewById(R.id.txDownloading);
            if (txDownloading != null && totalDownloadBytes > 0) {
                String text = getString(R.string.DOWNLOADING);
                // Show current MB downloaded and total MB
                float currentMB = (float)(downloadedBytes / 1048576.0);
                float totalMB = (float)(totalDownloadBytes / 1048576.0);
                // Clamp to the total
                if (currentMB > totalMB) {
                    currentMB = totalMB;
                }
                if (decimalFormat == null) {
                    decimalFormat = new DecimalFormat("#,##0.00");
                }
                text = text.replace("{SIZE}", decimalFormat.format(currentMB));
                text = text.replace("{TOTAL_SIZE}", decimalFormat.format(totalMB));
                txDownloading.setText(text);
            }
            
            // "Please don't switch off phone" label
            TextView txtMess = findViewById(R.id.txMessageInfo);
            if (txtMess != null) {
                txtMess.setText(getString(R.string.DONT_TURN_OFF_YOUR_PHONE));
            }
            
            // Update progress bar
            ProgressBar pb = findViewById(R.id.donloadProgressBar);
            if (pb != null && totalDownloadBytes > 0) {
                int progress = (int)((downloadedBytes * 100) / totalDownloadBytes);
                pb.setMax(100);
                pb.setProgress(progress);
                pb.setVisibility(View.VISIBLE);
            }
            
        } catch (Exception e) {
            Log.e(LOG_TAG, "UI update error: " + e.getMessage());
        }
    }
    
    /**
     * Snapshot of the progress counters, applied on the UI thread.
     */
    private static class ProgressUpdater implements Runnable {
        private final GameInstaller installer;
        private final long downloadedBytes;
        private final long totalDownloadBytes;
        private final int currentFileIndex;
        private final int filesToDownloadCount;
        
        ProgressUpdater(GameInstaller inst) {
            this.installer = inst;
            this.downloadedBytes = inst.downloadedBytes;
            this.totalDownloadBytes = inst.totalDownloadBytes;
            this.currentFileIndex = inst.currentFileIndex;
            this.filesToDownloadCount = inst.filesToDownload != null ? inst.filesToDownload.size() : 0;
        }
        
        @Override
        public void run() {
            if (installer != null && totalDownloadBytes > 0) {
                try {
                    // Update progress bar
                    ProgressBar pb = installer.findViewById(R.id.donloadProgressBar);
                    if (pb != null) {
                        int progress = (int)((downloadedBytes * 100) / totalDownloadBytes);
                        pb.setMax(100);
                        pb.setProgress(progress);
                    }
                    
                    // Update download text with MB format (downloaded / total)
                    TextView txDownloading = installer.findViewById(R.id.txDownloading);
                    if (txDownloading != null) {
                        String text = installer.getString(R.string.DOWNLOADING);
                        // downloadedBytes and totalDownloadBytes in bytes, convert to MB
                        float currentMB = (float)(downloadedBytes / 1048576.0);
                        float totalMB = (float)(totalDownloadBytes / 1048576.0);
                        // Clamp to the total
                        if (currentMB > totalMB) {
                            currentMB = totalMB;
                        }
                        if (installer.decimalFormat == null) {
                            installer.decimalFormat = new DecimalFormat("#,##0.00");
                        }
                        text = text.replace("{SIZE}", installer.decimalFormat.format(currentMB));
                        text = text.replace("{TOTAL_SIZE}", installer.decimalFormat.format(totalMB));
                        txDownloading.setText(text);
                    }
                } catch (Exception e) {
                    // Ignore UI update errors
                }
            }
        }
    }
    
    private void updateUIFields() {
        uiHandler.post(new ProgressUpdater(this));
    }

}
