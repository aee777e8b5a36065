/*
 * Stand-in for the native script engine library libjsc (not rebuilt here): it implements
 * JsWindow's engine methods without running any script. Each call is written to a journal,
 * which callFunction("journal") returns, so the Java side's calls can be seen.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char journal[65536];

void jsc_journal(const char *line)
{
    size_t used = strlen(journal), n = strlen(line);
    if (used + n + 2 > sizeof(journal))
        used = journal[0] = 0;
    memcpy(journal + used, line, n);
    journal[used + n] = '\n';
    journal[used + n + 1] = 0;
}

static void journal_call(JNIEnv *env, const char *what, jstring name)
{
    char line[512];
    const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    snprintf(line, sizeof(line), "%s %s", what, s ? s : "");
    if (s)
        (*env)->ReleaseStringUTFChars(env, name, s);
    jsc_journal(line);
}

JNIEXPORT void JNICALL Java_cn_fensadex_jscript_JsWindow_setupEngine(JNIEnv *env, jclass cls)
{
    jsc_journal("setupEngine");
}

JNIEXPORT void JNICALL Java_cn_fensadex_jscript_JsWindow_release(JNIEnv *env, jclass cls, jint context)
{
    char line[64];
    snprintf(line, sizeof(line), "release %d", context);
    jsc_journal(line);
}

JNIEXPORT jboolean JNICALL Java_cn_fensadex_jscript_JsWindow_eval(JNIEnv *env, jclass cls, jstring script)
{
    journal_call(env, "eval", script);
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_cn_fensadex_jscript_JsWindow_callFunction(JNIEnv *env, jclass cls,
        jstring method, jobjectArray args)
{
    const char *s = (*env)->GetStringUTFChars(env, method, NULL);
    int wants_journal = strcmp(s, "journal") == 0;
    (*env)->ReleaseStringUTFChars(env, method, s);
    if (wants_journal)
        return (*env)->NewStringUTF(env, journal);
    journal_call(env, "callFunction", method);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_cn_fensadex_jscript_JsWindow_callScript(JNIEnv *env, jclass cls,
        jint level, jstring method, jclass type, jobject target, jobjectArray args)
{
    journal_call(env, "callScript", method);
    return NULL;
}
