/*
 * STAND-IN for the native game engine (libgame.so), which is not part of this project.
 * Each JNI function below answers one `native` method of the Java code and does nothing
 * else, so that the Java side can run. Each call is written to a short journal, which the
 * tests read through JournalMoteur.lire() to see which engine calls the Java code made.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char sJournal[8192];

static void note(const char *pAppel)
{
    size_t vLong = strlen(sJournal);
    if (vLong + strlen(pAppel) + 2 < sizeof(sJournal)) {
        strcat(sJournal, pAppel);
        strcat(sJournal, ";");
    }
}

JNIEXPORT jstring JNICALL Java_com_fennelio_haradon_JournalMoteur_lire(JNIEnv *env, jclass cls)
{
    jstring vTexte = (*env)->NewStringUTF(env, sJournal);
    sJournal[0] = '\0';
    return vTexte;
}

/* Game */
JNIEXPORT void JNICALL Java_com_fennelio_haradon_Game_nativeInit(JNIEnv *env, jclass cls) { note("Game.nativeInit"); }
JNIEXPORT void JNICALL Java_com_fennelio_haradon_Game_setDataPath(JNIEnv *env, jclass cls, jstring path)
{
    const char *vChemin = (*env)->GetStringUTFChars(env, path, NULL);
    char vAppel[1024];
    snprintf(vAppel, sizeof(vAppel), "setDataPath %s", vChemin);
    (*env)->ReleaseStringUTFChars(env, path, vChemin);
    note(vAppel);
}

/* GameRenderer */
JNIEXPORT void JNICALL Java_com_fennelio_haradon_GameRenderer_nativeInit(JNIEnv *env, jobject obj) { note("nativeInit"); }
JNIEXPORT void JNICALL Java_com_fennelio_haradon_GameRenderer_nativeDestroy(JNIEnv *env, jclass cls) { note("nativeDestroy"); }
JNIEXPORT void JNICALL Java_com_fennelio_haradon_GameRenderer_nativeResize(JNIEnv *env, jclass cls, jint w, jint h)
{
    char vAppel[64];
    snprintf(vAppel, sizeof(vAppel), "nativeResize %d %d", w, h);
    note(vAppel);
}
JNIEXPORT void JNICALL Java_com_fennelio_haradon_GameRenderer_nativeStart(JNIEnv *env, jclass cls,
        jint clickToStart, jint w, jint h, jint language)
{
    char vAppel[64];
    snprintf(vAppel, sizeof(vAppel), "nativeStart %d %d %d %d", clickToStart, w, h, language);
    note(vAppel);
}
JNIEXPORT void JNICALL Java_com_fennelio_haradon_GameRenderer_nativeRender(JNIEnv *env, jclass cls) { note("nativeRender"); }
JNIEXPORT void JNICALL Java_com_fennelio_haradon_GameRenderer_nativeSetLostContext(JNIEnv *env, jclass cls) { note("nativeSetLostContext"); }
JNIEXPORT void JNICALL Java_com_fennelio_haradon_GameRenderer_onKeyboardFinish(JNIEnv *env, jclass cls) { note("onKeyboardFinish"); }

/* GameGLSurfaceView */
JNIEXPORT void JNICALL Java_com_fennelio_haradon_GameGLSurfaceView_nativePause(JNIEnv *env, jobject obj) { note("nativePause"); }
JNIEXPORT void JNICALL Java_com_fennelio_haradon_GameGLSurfaceView_nativeResume(JNIEnv *env, jobject obj) { note("nativeResume"); }

/* GLResLoader */
JNIEXPORT void JNICALL Java_com_fennelio_haradon_GLResLoader_nativeInit(JNIEnv *env, jclass cls) { note("GLResLoader.nativeInit"); }

/* InAppBilling: the billing start-up; no purchase is ever reported (unpaid). */
JNIEXPORT void JNICALL Java_com_fennelio_haradon_iab_InAppBilling_nativeInit(JNIEnv *env, jclass cls, jobject context) { note("InAppBilling.nativeInit"); }
