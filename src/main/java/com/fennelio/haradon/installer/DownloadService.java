package com.fennelio.haradon.installer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.fennelio.haradon.R;
import com.fennelio.haradon.installer.utils.FileInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

/**
 * Téléchargeur en service de premier plan : le téléchargement ne dépend d'aucune activité
 * d'interface.
 *
 * Contrat :
 *   - deux missions : MODE_FILES (les fichiers du serveur) et MODE_APK (la version de jeu) ;
 *   - écriture dans un fichier ".part" puis renommage uniquement après vérification de la
 *     taille : un fichier ne devient jamais visible à moitié écrit ;
 *   - un fichier dont la taille n'est pas égale à celle annoncée est rejeté (sauf petit écart
 *     toléré sur les fichiers texte) ;
 *   - reprise par requête HTTP Range, 3 essais avec pause.
 *
 * Avancement : champs statiques volatils + notification de premier plan, lus par l'activité
 * en polling. Annulation : action ACTION_CANCEL, prise en compte entre deux blocs lus.
 */
public class DownloadService extends Service {

	public static final String ACTION_START = "com.fennelio.download.START";
	public static final String ACTION_CANCEL = "com.fennelio.download.CANCEL";

	private static final String TAG = "HaradonDownload";

	// ============ Machine d'état lue par l'activité (polling) ============

	public static final int PHASE_IDLE = 0;
	public static final int PHASE_RUNNING = 1;
	public static final int PHASE_DONE = 2;       // toute la mission s'est terminée avec succès
	public static final int PHASE_ERROR = 3;      // échec définitif
	public static final int PHASE_CANCELLED = 4;

	public static final int MODE_FILES = 0;
	public static final int MODE_APK = 1;

	public static volatile int sPhase = PHASE_IDLE;
	public static volatile int sMode = MODE_FILES;

	// Affichage de progression
	public static volatile String sCurrentFile = "";   // nom court du fichier en cours
	public static volatile int sFileIndex = 0;         // 0-based
	public static volatile int sFileCount = 0;
	public static volatile long sBytesDone = 0;        // cumulés mission entière (reprises incluses)
	public static volatile long sBytesTotal = 0;
	public static volatile long sSpeedBps = 0;

	// Vrai chemin du .apk une fois PHASE_DONE(mode apk)
	public static volatile String sApkPath = null;

	// ============ Paramètres de la mission courante ============
	private static volatile boolean sWorkerRunning = false;
	private static volatile boolean sCancelRequested = false;

	private static volatile String sBaseUrl = null;   // mode files : préfixe serveur
	private static volatile String sDataPath = null;  // mode files : préfixe local
	private static volatile String sApkUrl = null;    // mode apk : URL exacte du .apk
	private static volatile String[] sPaths = null;   // relatifs, séparateurs '/'
	private static volatile long[] sSizes = null;

	// ============ Réglages ============
	private static final String CHANNEL_ID = "haradon_download";
	private static final int NOTIF_ID = 4711;
	private static final int BUFFER_SIZE = 64 * 1024;
	private static final int READ_TIMEOUT = 60000;
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int MAX_ATTEMPTS = 3;
	private static final long[] RETRY_DELAY_MS = {3000, 8000, 15000};
	// Intervalle minimal entre deux mises à jour de la notification (et du calcul de vitesse)
	private static final long NOTIF_PERIOD_MS = 800;

	private Thread mWorker;
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;

	private long mLastNotifMs = 0;

	public static boolean isBusy() { return sWorkerRunning; }

	// ============ API appelée par l'activité ============

	/**
	 * Lance le téléchargement de toute la liste de fichiers du serveur.
	 *
	 * @param baseUrl  préfixe de téléchargement
	 * @param dataPath préfixe de destination
	 * @param files    liste complète des fichiers
	 */
	public static void startFiles(Context ctx, String baseUrl, String dataPath, Vector<FileInfo> files) {
		if (sWorkerRunning) {
			Log.w(TAG, "startFiles ignore : un telechargement tourne deja");
			return;
		}
		int n = files == null ? 0 : files.size();
		String[] paths = new String[n];
		long[] sizes = new long[n];
		long total = 0;
		for (int i = 0; i < n; i++) {
			FileInfo fi = files.get(i);
			paths[i] = fi.getRelativePath();
			sizes[i] = fi.getFileSize();
			total += sizes[i];
		}
		resetState(MODE_FILES);
		sBaseUrl = baseUrl;
		sDataPath = dataPath;
		sApkUrl = null;
		sPaths = paths;
		sSizes = sizes;
		sBytesTotal = total;
		sFileCount = n;
		sPhase = PHASE_RUNNING;
		start(ctx, ACTION_START);
	}

	/** Lance le téléchargement du .apk de la version de jeu. */
	public static void startApk(Context ctx, String apkUrl) {
		if (sWorkerRunning) {
			Log.w(TAG, "startApk ignore : un telechargement tourne deja");
			return;
		}
		resetState(MODE_APK);
		sApkUrl = apkUrl;
		sPaths = null;
		sSizes = null;
		sFileCount = 1;
		sPhase = PHASE_RUNNING;
		start(ctx, ACTION_START);
	}

	/** Demande l'annulation (effective au prochain bloc lu). Si rien ne tourne, on sort du premier plan. */
	public static void requestCancel(Context ctx) {
		sCancelRequested = true;
		if (sPhase == PHASE_RUNNING) {
			sPhase = PHASE_CANCELLED;
		}
		start(ctx, ACTION_CANCEL);
	}

	private static void resetState(int mode) {
		sPhase = PHASE_IDLE;
		sMode = mode;
		sCurrentFile = "";
		sFileIndex = 0;
		sFileCount = 0;
		sBytesDone = 0;
		sBytesTotal = 0;
		sSpeedBps = 0;
		sApkPath = null;
		sCancelRequested = false;
	}

	private static void start(Context ctx, String action) {
		try {
			Intent i = new Intent(ctx.getApplicationContext(), DownloadService.class);
			i.setAction(action);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.getApplicationContext().startForegroundService(i);
			} else {
				ctx.getApplicationContext().startService(i);
			}
		} catch (Throwable e) {
			Log.e(TAG, "demarrage du service impossible : " + e);
			sPhase = PHASE_ERROR;
			sWorkerRunning = false;
		}
	}

	/** Dossier "update" du stockage externe de l'appli (interne à défaut), créé si besoin. */
	public static File updateDir(Context ctx) {
		File base = ctx.getExternalFilesDir(null);
		if (base == null) {
			base = ctx.getFilesDir();
		}
		File dir = new File(base, "update");
		if (!dir.exists()) {
			//noinspection ResultOfMethodCallIgnored
			dir.mkdirs();
		}
		return dir;
	}

	/** Intent d'installation du .apk téléchargé (FileProvider à partir d'Android 7). */
	public static Intent buildInstallIntent(Context ctx, String apkPath) {
		File apk = new File(apkPath);
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(apk);
		}
		i.setDataAndType(uri, "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	// ============ Service ============

	@Override
	public void onCreate() {
		super.onCreate();
		createChannel();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		Log.i(TAG, "onStartCommand action=" + action + " busy=" + sWorkerRunning);

		goForeground();

		if (ACTION_CANCEL.equals(action)) {
			sCancelRequested = true;
			if (!sWorkerRunning) {
				// Rien ne tourne : on ne traîne pas en premier plan
				sPhase = PHASE_CANCELLED;
				clearNotification();
				stopSelf();
			}
			return START_NOT_STICKY;
		}

		// ACTION_START
		if (sWorkerRunning) {
			return START_NOT_STICKY;
		}
		if (sPaths == null && sApkUrl == null) {
			// Aucune mission en mémoire : on ramène simplement l'utilisateur dans son jeu.
			Log.w(TAG, "ACTION_START sans charge utile -> ouverture du lanceur");
			openLauncher();
			clearNotification();
			stopSelf();
			return START_NOT_STICKY;
		}

		sCancelRequested = false;
		sPhase = PHASE_RUNNING;
		goForeground();
		sWorkerRunning = true;

		mWorker = new Thread(new Runnable() {
			@Override
			public void run() {
				work();
			}
		}, TAG);
		mWorker.start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releaseLocks();
		super.onDestroy();
	}

	// ============ Travail ============

	private void work() {
		acquireLocks();
		try {
			if (sMode == MODE_APK) {
				runApk();
			} else {
				runFiles();
			}
		} catch (Throwable e) {
			Log.e(TAG, "worker : " + e, e);
			sPhase = PHASE_ERROR;
		} finally {
			releaseLocks();
			sWorkerRunning = false;
			sSpeedBps = 0;
			publishFinalNotification();
			stopSelf();
		}
	}

	private void runFiles() {
		String[] paths = sPaths;
		long[] sizes = sSizes;
		if (paths == null || sizes == null) {
			sPhase = PHASE_ERROR;
			return;
		}
		sFileCount = paths.length;
		long done = 0;
		for (int i = 0; i < paths.length; i++) {
			if (sCancelRequested) {
				sPhase = PHASE_CANCELLED;
				return;
			}
			sFileIndex = i;
			sCurrentFile = shortName(paths[i]);
			sBytesDone = done;
			if (hasParentSegment(paths[i])) {
				Log.e(TAG, "chemin refuse : " + paths[i]);
				sPhase = PHASE_ERROR;
				return;
			}
			File dest = new File(sDataPath + paths[i]);
			boolean ok = fetch(sBaseUrl + paths[i].replace(" ", "%20"), dest, sizes[i], done, isTextFile(paths[i]));
			if (sCancelRequested) {
				sPhase = PHASE_CANCELLED;
				return;
			}
			if (!ok) {
				Log.e(TAG, "echec definitif sur " + paths[i]);
				sPhase = PHASE_ERROR;
				return;
			}
			done += sizes[i];
			sBytesDone = done;
			updateNotification(true);
		}
		sFileIndex = paths.length;
		sPhase = PHASE_DONE;
	}

	private void runApk() {
		String apkUrl = sApkUrl;
		File dir = updateDir(this);
		String fileName = apkFileName(apkUrl);
		File dest = new File(dir, fileName);

		// Nettoyage : on ne garde dans le dossier update que la cible et son .part de reprise.
		purgeOtherApks(dir, fileName);

		sCurrentFile = fileName;
		sFileIndex = 0;
		sFileCount = 1;

		// Taille demandée via HEAD avant de télécharger ; à défaut, fetch() reprend la taille
		// annoncée par la réponse HTTP.
		long expected = probeSize(apkUrl);
		if (expected > 0) {
			sBytesTotal = expected;
		}
		Log.i(TAG, "APK " + apkUrl + " taille annoncee = " + expected);

		boolean ok = fetch(apkUrl, dest, expected, 0, false);
		if (sCancelRequested) {
			sPhase = PHASE_CANCELLED;
			return;
		}

		long real = dest.exists() ? dest.length() : -1;
		// Validation stricte : sans taille de référence, l'APK est refusée.
		long reference = expected > 0 ? expected : sBytesTotal;
		if (!ok || reference <= 0 || real != reference) {
			Log.e(TAG, "APK refusee : ok=" + ok + " annoncee=" + reference + " obtenue=" + real);
			if (dest.exists()) {
				//noinspection ResultOfMethodCallIgnored
				dest.delete();
			}
			sApkPath = null;
			sPhase = PHASE_ERROR;
			return;
		}
		sApkPath = dest.getAbsolutePath();
		sBytesDone = real;
		sPhase = PHASE_DONE;
		Log.i(TAG, "APK complete et verifiee : " + sApkPath + " (" + real + " octets)");
	}

	// ============ Téléchargement d'un fichier (3 tentatives, reprise Range) ============

	/**
	 * @param url          URL HTTP complète
	 * @param dest         fichier final
	 * @param expected     taille attendue (-1 si inconnue, 0 pour un fichier vide)
	 * @param base         octets déjà terminés au début de ce fichier (progression globale)
	 * @param tolerateText accepter un écart de quelques octets (fichiers texte)
	 */
	private boolean fetch(String url, File dest, long expected, long base, boolean tolerateText) {
		for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
			if (sCancelRequested) return false;
			try {
				if (fetchOnce(url, dest, expected, base, tolerateText)) {
					return true;
				}
			} catch (Throwable e) {
				Log.w(TAG, "essai " + attempt + "/" + MAX_ATTEMPTS + " sur " + dest.getName() + " : " + e);
			}
			if (sCancelRequested) return false;
			if (attempt < MAX_ATTEMPTS) {
				sleep(RETRY_DELAY_MS[attempt - 1]);
			}
		}
		return false;
	}

	private boolean fetchOnce(String url, File dest, long expected, long base, boolean tolerateText) throws IOException {
		File partial_dir = dest.getParentFile();
		if (partial_dir != null && !partial_dir.exists()) {
			partial_dir.mkdirs();
			touchNoMedia(partial_dir);
		}
		// Fichier réellement vide côté serveur
		if (expected == 0) {
			try {
				if (dest.exists()) {
					//noinspection ResultOfMethodCallIgnored
					dest.delete();
				}
				new FileOutputStream(dest).close();
				return true;
			} catch (Throwable e) {
				Log.e(TAG, "fichier vide impossible : " + dest.getName() + " " + e);
				return false;
			}
		}
		// Fichier temporaire "<nom>.<taille>.part" : le nom encode la taille attendue, un
		// temporaire prévu pour une autre taille n'est jamais repris.
		File part = new File(dest.getAbsolutePath() + "." + (expected > 0 ? expected : 0) + ".part");
		// Temporaire sans taille dans le nom : supprimé
		File leftover = new File(dest.getAbsolutePath() + ".part");
		if (leftover.exists()) {
			//noinspection ResultOfMethodCallIgnored
			leftover.delete();
		}

		long existing = part.exists() ? part.length() : 0;
		if (expected > 0 && existing > expected) {
			// Fichier temp trop gros : on repart de zéro
			//noinspection ResultOfMethodCallIgnored
			part.delete();
			existing = 0;
		}
		// Fichier .part déjà complet : on promeut sans réseau
		if (expected > 0 && existing == expected) {
			return promote(part, dest, expected, tolerateText);
		}

		HttpURLConnection conn = null;
		InputStream input = null;
		FileOutputStream output = null;
		try {
			conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Accept-Encoding", "identity");
			if (existing > 0) {
				conn.setRequestProperty("Range", "bytes=" + existing + "-");
				Log.d(TAG, "reprise " + dest.getName() + " a " + existing + " octets");
			}
			conn.connect();

			int code = conn.getResponseCode();
			boolean resumed;
			if (code == HttpURLConnection.HTTP_PARTIAL) {
				resumed = true;
			} else if (code == HttpURLConnection.HTTP_OK) {
				resumed = false;
				if (existing > 0) {
					// Le serveur ignore Range : on repart proprement, on ne double jamais les octets
					Log.w(TAG, "le serveur ignore Range : on repart de zero pour " + dest.getName());
					existing = 0;
				}
			} else {
				throw new IOException("HTTP " + code + " pour " + url);
			}

			long serverTotal = expected;
			if (serverTotal <= 0) {
				serverTotal = resumed ? totalFromContentRange(conn) : bodyLength(conn);
				if (serverTotal > 0) {
					sBytesTotal = serverTotal;
				}
			}

			input = conn.getInputStream();
			output = new FileOutputStream(part, resumed);

			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			long bytesRead = 0;
			long tickBytes = 0;
			long tickStart = SystemClock.elapsedRealtime();

			while ((read = input.read(buffer)) != -1) {
				if (sCancelRequested) {
					output.flush();
					return false;
				}
				output.write(buffer, 0, read);
				bytesRead += read;
				tickBytes += read;
				sBytesDone = base + existing + bytesRead;

				long now = SystemClock.elapsedRealtime();
				long elapsed = now - tickStart;
				if (elapsed >= NOTIF_PERIOD_MS) {
					sSpeedBps = tickBytes * 1000 / elapsed;
					tickBytes = 0;
					tickStart = now;
					updateNotification(false);
				}
			}
			output.flush();
			try { output.getFD().sync(); } catch (Throwable ignore) {}
			closeQuietly(output);
			output = null;

			closeQuietly(input);
			input = null;
			conn.disconnect();
			conn = null;

			return promote(part, dest, serverTotal, tolerateText);
		} finally {
			closeQuietly(output);
			closeQuietly(input);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Promeut un fichier temporaire vers sa destination, après vérification de sa taille.
	 * Un temporaire incomplet est conservé pour reprise, un temporaire trop gros est supprimé.
	 */
	private boolean promote(File part, File dest, long expected, boolean tolerateText) {
		long size = part.length();
		if (expected > 0 && size != expected) {
			// Écart minuscule toléré uniquement sur les fichiers texte
			boolean small_drift = tolerateText && Math.abs(size - expected) <= 5;
			if (!small_drift) {
				if (size < expected) {
					// Reprise incomplète : on garde le .part pour que le prochain essai le
					// continue avec un Range, au lieu de repartir de zéro.
					Log.w(TAG, "INCOMPLET " + dest.getName() + " : " + size + "/" + expected + " -> conserve pour reprise");
					return false;
				}
				// Taille supérieure à l'attendu : on repart proprement.
				Log.e(TAG, "TAILLE FAUSSE " + dest.getName() + " : " + size + " au lieu de " + expected + " -> jete");
				//noinspection ResultOfMethodCallIgnored
				part.delete();
				return false;
			} else {
				Log.w(TAG, "tolerance texte sur " + dest.getName() + " (" + size + " / " + expected + ")");
			}
		}
		if (expected <= 0 && size <= 0) {
			//noinspection ResultOfMethodCallIgnored
			part.delete();
			return false;
		}
		if (dest.exists()) {
			//noinspection ResultOfMethodCallIgnored
			if (!dest.delete()) {
				Log.w(TAG, "ancien fichier non supprime : " + dest.getAbsolutePath());
			}
		}
		if (!part.renameTo(dest)) {
			Log.e(TAG, "renommage impossible : " + part.getName() + " -> " + dest.getName());
			return false;
		}
		return true;
	}

	/** Interroge la taille du fichier via HEAD. -1 si échec. */
	private long probeSize(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return bodyLength(conn);
			}
		} catch (Throwable e) {
			Log.w(TAG, "HEAD impossible sur " + url + " : " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return -1;
	}

	private static long bodyLength(HttpURLConnection conn) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				return conn.getContentLengthLong();
			} catch (Throwable e) {
				// ignore
			}
		}
		String value = conn.getHeaderField("Content-Length");
		if (value == null) {
			return -1;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** En reponse 206 : "Content-Range: bytes a-b/total" -> renvoie total, sinon -1. */
	private static long totalFromContentRange(HttpURLConnection conn) {
		String value = conn.getHeaderField("Content-Range");
		if (value == null) {
			return -1;
		}
		int slash = value.lastIndexOf('/');
		if (slash < 0) {
			return -1;
		}
		try {
			return Long.parseLong(value.substring(slash + 1).trim());
		} catch (Exception e) {
			return -1;
		}
	}

	// ============ Notification de premier plan ============

	private void createChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		try {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (nm == null) return;
			if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.NOTIF_CHANNEL_NAME), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			channel.setSound(null, null);
			channel.enableVibration(false);
			nm.createNotificationChannel(channel);
		} catch (Throwable e) {
			Log.e(TAG, "canal de notification : " + e);
		}
	}

	private void goForeground() {
		try {
			Notification n = buildProgressNotification();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
			} else {
				startForeground(NOTIF_ID, n);
			}
		} catch (Throwable e) {
			Log.e(TAG, "startForeground : " + e);
		}
	}

	private void leaveForeground(boolean removeNotification) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				stopForeground(removeNotification ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
			} else {
				stopForeground(removeNotification);
			}
		} catch (Throwable e) {
			Log.w(TAG, "stopForeground : " + e);
		}
	}

	private void updateNotification(boolean force) {
		long now = SystemClock.elapsedRealtime();
		if (!force && now - mLastNotifMs < NOTIF_PERIOD_MS) {
			return;
		}
		mLastNotifMs = now;
		try {
			NotificationManagerCompat.from(this).notify(NOTIF_ID, buildProgressNotification());
		} catch (Throwable e) {
			// Notification refusee : le telechargement continue quand meme
		}
	}

	/** Base commune des notifications : petite icône dédiée au téléchargement, priorité basse. */
	private NotificationCompat.Builder baseBuilder() {
		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_stat_haradon_dl)
			.setOnlyAlertOnce(true)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setCategory(NotificationCompat.CATEGORY_PROGRESS)
			.setLocalOnly(true);
	}

	private Notification buildProgressNotification() {
		// Les octets affichés sont bornés par le total quand celui-ci est connu.
		long total = sBytesTotal;
		long shownDone = sBytesDone;
		if (total > 0) {
			shownDone = Math.min(shownDone, total);
		}
		int percent = total > 0 ? (int) Math.min(100, shownDone * 100 / total) : 0;
		int maxProgress = 100;
		String title = getString(sMode == MODE_APK ? R.string.NOTIF_UPDATE_TITLE : R.string.NOTIF_DL_TITLE);
		String progress = getString(R.string.NOTIF_DL_PROGRESS)
			.replace("{DONE}", mb(shownDone))
			.replace("{TOTAL}", total > 0 ? mb(total) : "?")
			.replace("{SPEED}", mb(sSpeedBps));
		// Indicateur "pourcentage + fichier x/y"
		String subline = percent + " %";
		if (sMode == MODE_FILES && sFileCount > 0) {
			subline += "  -  " + Math.min(sFileIndex + 1, sFileCount) + "/" + sFileCount;
		}
		String currentFile = sCurrentFile != null ? sCurrentFile : "";

		return baseBuilder()
			.setContentTitle(title)
			.setContentText(progress)
			.setSubText(subline)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(currentFile + "\n" + progress))
			// Barre indéterminée seulement si le total est inconnu
			.setProgress(maxProgress, percent, total <= 0)
			.setOngoing(true)
			.setContentIntent(launcherIntent())
			.addAction(0, getString(R.string.CANCEL), servicePendingIntent(ACTION_CANCEL))
			.build();
	}

	private void publishFinalNotification() {
		try {
			if (sPhase == PHASE_CANCELLED) {
				clearNotification();
				return;
			}
			NotificationCompat.Builder b = baseBuilder()
				.setOngoing(false)
				.setAutoCancel(true)
				.setProgress(0, 0, false);
			if (sPhase == PHASE_DONE && sMode == MODE_APK && sApkPath != null) {
				// Tap sur la notification = installeur Android direct
				PendingIntent install = PendingIntent.getActivity(this,
					3, buildInstallIntent(this, sApkPath), piFlags(PendingIntent.FLAG_UPDATE_CURRENT));
				b.setContentTitle(getString(R.string.NOTIF_UPDATE_TITLE))
					.setContentText(getString(R.string.NOTIF_UPDATE_READY))
					.setContentIntent(install);
			} else if (sPhase == PHASE_DONE) {
				b.setContentTitle(getString(R.string.NOTIF_DL_TITLE))
					.setContentText(getString(R.string.NOTIF_DL_DONE))
					.setContentIntent(launcherIntent());
			} else {
				b.setContentTitle(getString(sMode == MODE_APK ? R.string.NOTIF_UPDATE_TITLE : R.string.NOTIF_DL_TITLE))
					.setContentText(getString(R.string.NOTIF_DL_FAILED))
					.setContentIntent(launcherIntent())
					.addAction(0, getString(R.string.NOTIF_RETRY), servicePendingIntent(ACTION_START));
			}
			leaveForeground(false);
			NotificationManagerCompat.from(this).notify(NOTIF_ID, b.build());
		} catch (Throwable e) {
			Log.e(TAG, "notification finale : " + e);
		}
	}

	private void clearNotification() {
		try {
			leaveForeground(true);
			NotificationManagerCompat.from(this).cancel(NOTIF_ID);
		} catch (Throwable e) {
			// ignore
		}
	}

	private PendingIntent servicePendingIntent(String action) {
		Intent i = new Intent(this, DownloadService.class);
		i.setAction(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return PendingIntent.getForegroundService(this, action.hashCode(), i,
				piFlags(PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return PendingIntent.getService(this, action.hashCode(), i,
			piFlags(PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private PendingIntent launcherIntent() {
		Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (i == null) {
			i = new Intent(this, GameInstaller.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return PendingIntent.getActivity(this, 1, i, piFlags(PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private void openLauncher() {
		try {
			Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (i != null) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		} catch (Throwable e) {
			// ignore
		}
	}

	private static int piFlags(int base) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return base | PendingIntent.FLAG_IMMUTABLE;
		}
		return base;
	}

	// ============ Verrous CPU/Wifi (écran éteint) ============

	private void acquireLocks() {
		try {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (pm != null) {
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "haradon:download");
				mWakeLock.setReferenceCounted(false);
				mWakeLock.acquire(4 * 60 * 60 * 1000L); // 4 h max par sécurité
			}
		} catch (Throwable e) {
			Log.w(TAG, "PARTIAL_WAKE_LOCK indisponible : " + e);
		}
		try {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "haradon:download");
				mWifiLock.setReferenceCounted(false);
				mWifiLock.acquire();
			}
		} catch (Throwable e) {
			Log.w(TAG, "WifiLock indisponible : " + e);
		}
	}

	private void releaseLocks() {
		try {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		} catch (Throwable e) {
			// ignore
		}
		mWakeLock = null;
		try {
			if (mWifiLock != null && mWifiLock.isHeld()) {
				mWifiLock.release();
			}
		} catch (Throwable e) {
			// ignore
		}
		mWifiLock = null;
	}

	// ============ Divers ============

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// ignore
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Throwable e) {
			// ignore
		}
	}

	private static void touchNoMedia(File dir) {
		try {
			// Empêche les applis média d'indexer le dossier
			File noMedia = new File(dir, ".nomedia");
			if (!noMedia.exists()) {
				//noinspection ResultOfMethodCallIgnored
				noMedia.createNewFile();
			}
		} catch (Throwable e) {
			// ignore - purement cosmétique
		}
	}

	private static boolean isTextFile(String path) {
		String p = path.toLowerCase(Locale.US);
		return p.endsWith(".txt") || p.endsWith(".xml") || p.endsWith(".json");
	}

	/** Vrai si le chemin relatif contient un segment ".." (sortie du dossier de destination). */
	private static boolean hasParentSegment(String relativePath) {
		for (String segment : relativePath.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	private static String shortName(String relativePath) {
		int cut = relativePath.lastIndexOf('/');
		return cut >= 0 ? relativePath.substring(cut + 1) : relativePath;
	}

	private static String mb(long bytes) {
		return String.format(Locale.getDefault(), "%.1f", bytes / (1024.0 * 1024.0));
	}

	/** Extrait un nom de fichier .apk sûr d'une URL, sinon un nom par défaut. */
	static String apkFileName(String apkUrl) {
		try {
			String path = new URL(apkUrl).getPath();
			String name = shortName(path);
			name = name.replaceAll("[^A-Za-z0-9._-]", "_");
			if (name.length() > 0 && name.toLowerCase(Locale.US).endsWith(".apk")) {
				return name;
			}
		} catch (Throwable e) {
			// ignore
		}
		return "haradon-update.apk";
	}

	/**
	 * Supprime tout ce qui, dans {@code dir}, n'est plus la cible du téléchargement en cours :
	 * les autres {@code .apk} et les {@code .part} orphelins.
	 */
	private static void purgeOtherApks(File dir, String keep) {
		try {
			File[] entries = dir.listFiles();
			if (entries == null) {
				return;
			}
			for (File e : entries) {
				String n = e.getName();
				if (n.equals(keep) || n.startsWith(keep + ".")) {
					// La cible et son éventuel .part de reprise : intouchables
					continue;
				}
				if (n.toLowerCase(Locale.US).endsWith(".apk") || n.endsWith(".part")) {
					//noinspection ResultOfMethodCallIgnored
					e.delete();
				}
			}
		} catch (Throwable e) {
			// Une impossibilité de lister ne doit pas empêcher le téléchargement de partir
		}
	}
}
