/*
 * Stand-in for the app's native library libapp (not rebuilt here): it takes the OpenGL
 * view's commands and writes each, with its arguments, to libjsc's journal; nothing is drawn.
 */
#include <jni.h>
#include <stdio.h>

void jsc_journal(const char *line);

JNIEXPORT void JNICALL Java_cn_fensadex_jscript_JsWindow_openglExec(JNIEnv *env, jclass cls,
        jint command, jintArray argv)
{
    char line[256];
    int n = snprintf(line, sizeof(line), "openglExec %d", command);
    jsize count = argv ? (*env)->GetArrayLength(env, argv) : 0;
    jint *v = count ? (*env)->GetIntArrayElements(env, argv, NULL) : NULL;
    for (jsize i = 0; i < count && n < (int)sizeof(line) - 16; i++)
        n += snprintf(line + n, sizeof(line) - n, " %d", v[i]);
    if (v)
        (*env)->ReleaseIntArrayElements(env, argv, v, JNI_ABORT);
    jsc_journal(line);
}
