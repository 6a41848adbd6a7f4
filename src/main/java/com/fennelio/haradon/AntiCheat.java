/*
 * Checks the running Android device and app for signs of tampering: root or test-keys builds, an
 * attached debugger, known cheat or hooking packages, suspicious running processes and hooking
 * libraries mapped into memory. performSecurityCheck runs these checks in a fixed order and ORs
 * one bit per finding into the shared static drapeaux. A root finding sets the static modeTV
 * without failing the check, and any other finding produces a logged threat summary. Package and
 * path lists are matched through small static helpers that take plain lists, so the matching works
 * without a device. performRuntimeCheck repeats the memory and cheat-app scans on later calls, and
 * appareilInfo builds a device fingerprint that ends with a SHA-256 of the signing certificate.
 */
package com.fennelio.haradon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AntiCheat {

    private static final String TAG = "OAC_AntiCheat";

    // Drapeaux de menace (bits) releves par performSecurityCheck.
    public static int drapeaux = 0;
    // MODE TV : active quand le device est root / test-keys ; le jeu continue.
    public static boolean modeTV = false;

    // Liste des applications de triche connues
    static final String[] CHEAT_APPS = {
        "com.cheatengine.cegui",
        "org.sbtools.gamehack",
        "com.enjoysports.gamekillerapp",
        "com.luckypatcher.free",
        "com.leo.playcard",
        "com.forpda.lp",
        "com.chelpus.lackypatch",
        "com.dimonvideo.luckypatcher",
        "com.catch_.game_guardian",
        "org.freedomotic",
        "jasi2169.patcher",
        "com.android.vending.billing.InAppBillingService.LACK",
        "com.android.vending.billing.InAppBillingService.LOCK",
        "com.android.vendinc",
        "uret.jasi2169.patcher",
        "com.zune.gamekiller",
        "com.aag.creehack"
    };
    
    // Applications Xposed/Substrate
    static final String[] XPOSED_PACKAGES = {
        "de.robv.android.xposed.installer",
        "de.robv.android.xposed",
        "com.saurik.substrate",
        "com.topjohnwu.magisk"
    };
    
    // Fichiers de root
    static final String[] ROOT_PATHS = {
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su"
    };
    
    // Applications de root
    static final String[] ROOT_APPS = {
        "com.noshufou.android.su",
        "com.noshufou.android.su.elite",
        "eu.chainfire.supersu",
        "com.koushikdutta.superuser",
        "com.thirdparty.superuser",
        "com.yellowes.su"
    };
    
    // Processus suspects
    static final String[] SUSPICIOUS_PROCESS_KEYWORDS = {
        "gameguardian",
        "cheatengine",
        "gamehack",
        "gamekiller",
        "sbgamehacker",
        "luckypatcher",
        "creehack",
        "freedroid"
    };

    /**
     * Every instance check reads this for package, application-info or system-service lookups, so
     * the constructor must receive a non-null context.
     */
    private Context context;

    public AntiCheat(Context context) {
        this.context = context;
    }

    /**
     * Empreinte de l'appareil. Combine : id Android + modele + ABI + empreinte de
     * signature (sha256 du certificat de signature APK), separes par "|".
     */
    public static String appareilInfo(android.content.Context ctx) {
        // Starts empty so that a failed lookup still yields a fingerprint; the null test on return
        // also covers getString returning null.
        String androidId = "";
        try {
            androidId = android.provider.Settings.Secure.getString(
                    ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) { }
        String model = android.os.Build.MODEL;
        // Only the first, most preferred ABI is used; an empty ABI list leaves that field blank,
        // giving for example "id|MODEL||sig".
        String abi = (android.os.Build.SUPPORTED_ABIS != null
                && android.os.Build.SUPPORTED_ABIS.length > 0)
                ? android.os.Build.SUPPORTED_ABIS[0] : "";
        // An empty string here means the signature could not be read; the fields are still joined
        // with three bars, so the layout stays the same.
        String sig = signatureSha256(ctx);
        return (androidId != null ? androidId : "") + "|" + model + "|" + abi + "|" + sig;
    }

    /** SHA-256 (hex) du premier certificat de signature de l'app ; "" si echec. */
    static String signatureSha256(android.content.Context ctx) {
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            android.content.pm.Signature[] sigs;
            // SigningInfo exists from API 28; older releases fall back to the deprecated
            // GET_SIGNATURES flag.
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                android.content.pm.PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                android.content.pm.SigningInfo si = pi.signingInfo;
                if (si == null) return "";
                // With key rotation the history array is used, and it lists the original signer
                // first, so sigs[0] is then the oldest certificate rather than the current signer.
                sigs = si.hasPastSigningCertificates()
                        ? si.getSigningCertificateHistory() : si.getApkContentsSigners();
            } else {
                @SuppressWarnings("deprecation")
                android.content.pm.PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            // A missing or empty signer array yields "", which callers cannot tell apart from a
            // failed lookup.
            if (sigs == null || sigs.length == 0) return "";
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, so the
            // 32-byte digest gives 64 characters; for example, byte -1 becomes "ff".
            for (byte b : dig) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including an unknown package or a missing SHA-256 provider, collapses
            // to the empty string.
            return "";
        }
    }

    /**
     * Matching is exact string equality through List.contains, and the first hit returns true;
     * null inputs mean no detection rather than an exception.
     */
    static boolean hasRootPath(String[] paths, java.util.List<String> existingPaths) {
        if (paths == null || existingPaths == null) {
            return false;
        }

        for (String path : paths) {
            if (existingPaths.contains(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The result follows the order of packages, not of installedPackages, and repeats a name
     * listed twice; for example, {"a","b","a"} against ["a"] gives [a, a].
     */
    static List<String> findInstalledPackages(String[] packages, java.util.List<String> installedPackages) {
        List<String> found = new ArrayList<>();
        if (packages == null || installedPackages == null) {
            return found;
        }

        for (String packageName : packages) {
            if (installedPackages.contains(packageName)) {
                found.add(packageName);
            }
        }

        return found;
    }

    /**
     * True when at least one listed package appears in installedPackages.
     */
    static boolean hasAnyPackage(String[] packages, java.util.List<String> installedPackages) {
        return !findInstalledPackages(packages, installedPackages).isEmpty();
    }

    /**
     * Matching is a case-insensitive substring test, so "com.x.GameGuardian:remote" matches
     * "gameguardian". Each process name is added at most once, because the inner loop breaks on
     * the first keyword hit. Null names and null keywords are skipped.
     */
    static List<String> findMatchingProcesses(String[] keywords, java.util.List<String> processNames) {
        List<String> detected = new ArrayList<>();
        if (keywords == null || processNames == null) {
            return detected;
        }

        for (String processName : processNames) {
            if (processName == null) {
                continue;
            }

            String processLower = processName.toLowerCase();
            for (String keyword : keywords) {
                if (keyword != null && processLower.contains(keyword.toLowerCase())) {
                    detected.add(processName);
                    break;
                }
            }
        }

        return detected;
    }

    /**
     * Verification de securite principale
     *
     * @return true si securise, false si menace detectee
     */
    public boolean performSecurityCheck() {
        // Collects one sentence per failed check; it is passed on only when isSecure ends false.
        StringBuilder threats = new StringBuilder();
        boolean isSecure = true;

        // 1. ROOT / test-keys : ne fait pas echouer la verification, active le MODE TV.
        if (isDeviceRooted()) {
            // Root only sets modeTV and bit 0 and never clears isSecure, so a rooted device with
            // no other finding still returns true.
            modeTV = true;
            // Neither static is reset by this method, so modeTV and the bits accumulate across
            // calls and across instances.
            drapeaux |= (1 << 0);
            Log.w(TAG, "Root / test-keys detecte : MODE TV (tolere, le jeu continue)");
        }

        // 2. Debugger attache
        if (isDebuggerAttached()) {
            drapeaux |= (1 << 1);
            threats.append("Debugger detected. ");
            isSecure = false;
            Log.w(TAG, "SECURITY THREAT: Debugger attached");
        }

        // 3. Applications de triche
        List<String> cheatApps = detectCheatApplications();
        if (!cheatApps.isEmpty()) {
            drapeaux |= (1 << 2);
            threats.append("Cheat applications detected: ").append(cheatApps).append(". ");
            isSecure = false;
            Log.w(TAG, "SECURITY THREAT: Cheat apps found: " + cheatApps);
        }

        // 4. Xposed/Substrate
        if (isXposedActive()) {
            drapeaux |= (1 << 3);
            threats.append("Framework modification detected. ");
            isSecure = false;
            Log.w(TAG, "SECURITY THREAT: Xposed/Substrate detected");
        }

        // 5. Processus suspects
        List<String> suspiciousProcesses = detectSuspiciousProcesses();
        if (!suspiciousProcesses.isEmpty()) {
            // This method sets bits 0 to 3 and bit 5; when every check fires, drapeaux becomes
            // 1+2+4+8+32 = 47.
            drapeaux |= (1 << 5);
            threats.append("Suspicious processes detected: ").append(suspiciousProcesses).append(". ");
            isSecure = false;
            Log.w(TAG, "SECURITY THREAT: Suspicious processes: " + suspiciousProcesses);
        }

        // The summary is logged and reported only once, after all five checks have run.
        if (!isSecure) {
            Log.e(TAG, "=== SECURITY CHECK FAILED ===");
            Log.e(TAG, "Threats detected: " + threats.toString());

            // Signaler la violation
            reportSecurityViolation(threats.toString());
        } else {
            Log.i(TAG, "Security check passed - device is clean");
        }

        return isSecure;
    }

    /**
     * Detecte si le device est root
     */
    private boolean isDeviceRooted() {
        // Methode 1 : Verifier les fichiers de root
        java.util.List<String> existingRootPaths = new java.util.ArrayList<>();
        // Each File.exists call is guarded separately, so one failing path does not stop the
        // others.
        for (String path : ROOT_PATHS) {
            try {
                java.io.File file = new java.io.File(path);
                if (file.exists()) {
                    existingRootPaths.add(path);
                }
            } catch (Exception e) {
                // Ignorer
            }
        }
        // Any root file that exists is enough; the list is logged so that every match is visible.
        if (hasRootPath(ROOT_PATHS, existingRootPaths)) {
            Log.w(TAG, "Root file found: " + existingRootPaths);
            return true;
        }

        // Methode 2 : Verifier les applications de root
        List<String> rootApps = filterInstalledPackages(ROOT_APPS);
        if (!rootApps.isEmpty()) {
            Log.w(TAG, "Root app found: " + rootApps);
            return true;
        }

        // Methode 3 : Verifier les tags de build
        String buildTags = android.os.Build.TAGS;
        // A build signed with test keys is treated the same as root.
        if (buildTags != null && buildTags.contains("test-keys")) {
            Log.w(TAG, "Test-keys build detected");
            return true;
        }

        // Methode 4 : Essayer d'executer "su"
        try {
            // This only tests whether an su process can be started, and the process is destroyed
            // at once without waiting. Only an IOException, raised when no su binary can be
            // launched, counts as not rooted; other exception types propagate to
            // performSecurityCheck.
            Runtime.getRuntime().exec("su").destroy();
            Log.w(TAG, "SU command executed successfully");
            return true;
        } catch (IOException e) {
            // Normal si pas root
        }

        return false;
    }

    /**
     * Detecte si un debugger est attache
     */
    private boolean isDebuggerAttached() {
        // Verifier si l'app est debuggable
        boolean isDebuggable =
                (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Verifier les connexions de debug
        boolean debuggerConnected = Debug.isDebuggerConnected();

        // Un debugger connecte sur une app non-debuggable = suspect
        if (debuggerConnected && !isDebuggable) {
            // Both branches return true whenever a debugger is connected; this one differs only in
            // its log message, so a debuggable build with a debugger attached also counts as a
            // threat.
            Log.w(TAG, "Debugger attached to non-debuggable build!");
            return true;
        }

        return debuggerConnected;
    }

    /**
     * Looks up each name with flags 0 and keeps those that resolve, in input order. Whether
     * another package is visible at all depends on the app's declared package visibility on newer
     * Android releases.
     */
    private List<String> filterInstalledPackages(String[] packages) {
        List<String> installed = new ArrayList<>();
        PackageManager pm = context.getPackageManager();

        for (String packageName : packages) {
            try {
                pm.getPackageInfo(packageName, 0);
                installed.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // Application non installee
            }
        }

        return installed;
    }

    /**
     * Detecte les applications de triche
     */
    private List<String> detectCheatApplications() {
        List<String> detectedCheats = new ArrayList<>();
        PackageManager pm = context.getPackageManager();

        // The names arrive already filtered, so the second lookup here only fetches the label. The
        // result holds display labels rather than package names, while the log line records the
        // package name.
        for (String packageName : filterInstalledPackages(CHEAT_APPS)) {
            try {
                PackageInfo info = pm.getPackageInfo(packageName, 0);
                String appName = info.applicationInfo.loadLabel(pm).toString();
                detectedCheats.add(appName);
                Log.w(TAG, "Cheat app detected: " + packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // Pas installe
            }
        }

        return detectedCheats;
    }

    /**
     * Detecte si Xposed est actif
     */
    private boolean isXposedActive() {
        // Methode 1 : Verifier les packages Xposed
        if (hasAnyPackage(XPOSED_PACKAGES, filterInstalledPackages(XPOSED_PACKAGES))) {
            // The list passed in is already filtered from XPOSED_PACKAGES, so any resolvable
            // package makes this true.
            Log.w(TAG, "Xposed/Substrate detected");
            return true;
        }

        // Methode 2 : Verifier les stack traces pour Xposed
        try {
            // Throwing and catching a fresh exception captures the current call stack. A frame
            // from XposedBridge or EdXposed below this method means a hooking framework is in the
            // call chain.
            throw new Exception();
        } catch (Exception e) {
            for (StackTraceElement element : e.getStackTrace()) {
                if (element.getClassName().contains("XposedBridge") ||
                    element.getClassName().contains("EdXposed")) {
                    Log.w(TAG, "Xposed bridge detected in stack trace");
                    return true;
                }
            }
        }

        // Methode 3 : Verifier les fichiers Xposed
        String[] xposedFiles = {
            "/system/framework/XposedBridge.jar",
            "/system/lib/libxposed_art.so"
        };

        // Only these two fixed paths are probed.
        for (String filePath : xposedFiles) {
            if (new java.io.File(filePath).exists()) {
                Log.w(TAG, "Xposed file detected: " + filePath);
                return true;
            }
        }

        return false;
    }

    /**
     * Détecte les processus suspects
     */
    private List<String> detectSuspiciousProcesses() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // A null process list leads to the empty result below. On newer Android releases
                // this call lists only the caller's own processes.
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null) {
                    List<String> processNames = new ArrayList<>();
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        processNames.add(process.processName);
                    }
                    List<String> detected = findMatchingProcesses(SUSPICIOUS_PROCESS_KEYWORDS, processNames);
                    for (String processName : detected) {
                        Log.w(TAG, "Suspicious process detected: " + processName);
                    }
                    return detected;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error detecting suspicious processes", e);
        }

        // A missing service, a null list or any exception all yield an empty list, which
        // performSecurityCheck treats as no threat.
        return new ArrayList<>();
    }

    /**
     * Detecte la modification de memoire (scan basique)
     */
    public boolean detectMemoryModification() {
        try {
            // /proc/self/maps lists every file mapped into this process, one mapping per line, so
            // a library loaded into the app shows up by its path.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            String[] suspiciousPatterns = {"xposed", "substrate", "frida", "gameguardian"};

            // Each line is lowercased before the substring test, and the first matching line ends
            // the scan with true.
            while ((line = reader.readLine()) != null) {
                String lineLower = line.toLowerCase();
                for (String pattern : suspiciousPatterns) {
                    if (lineLower.contains(pattern)) {
                        Log.w(TAG, "Suspicious library detected in memory: " + line);
                        reader.close();
                        return true;
                    }
                }
            }

            reader.close();
        } catch (IOException e) {
            // A read failure is logged and treated as no modification.
            Log.e(TAG, "Error reading memory maps", e);
        }

        return false;
    }

    /**
     * Journalise une violation de securite
     */
    private void reportSecurityViolation(String threats) {
        // Writes the summary to the log at warning level and does nothing else.
        Log.w(TAG, "Reporting security violation to server: " + threats);
    }

    /**
     * Verification a l'execution : modification memoire et applications de triche
     */
    public void performRuntimeCheck() {
        // Unlike performSecurityCheck, this sets no bits in drapeaux and returns nothing; findings
        // are only logged and reported.
        if (detectMemoryModification()) {
            Log.e(TAG, "RUNTIME SECURITY VIOLATION: Memory modification detected");
            reportSecurityViolation("Memory modification detected during runtime");
        }

        // Re-runs the full package lookup on each call, so apps installed after the first check
        // are caught here.
        List<String> cheatApps = detectCheatApplications();
        if (!cheatApps.isEmpty()) {
            Log.e(TAG, "RUNTIME SECURITY VIOLATION: Cheat apps detected: " + cheatApps);
            reportSecurityViolation("Cheat apps detected: " + cheatApps);
        }
    }
}
