/*
 * Plain stand-in for the game engine (libGame.so), so that the Java code runs.
 *
 * It implements only the JNI methods the Java side calls on com.netease.messiah.RUM and
 * com.netease.messiah.Photo. Each call writes one line to stderr saying what the engine got;
 * stdout is left alone because Maven surefire uses it as its fork channel. When the environment
 * variable GAME_STUB_LOG names a file, the photo and video callbacks are appended there too, so a
 * run can read what the engine received.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define TAG "[libGame]"

/* Prints one line for a call that carries a Java string (null-safe). */
static void print_string_call(JNIEnv *env, const char *what, jstring str, const char *extra)
{
    const char *s = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;

    const char *log = getenv("GAME_STUB_LOG");
    FILE *f = log ? fopen(log, "a") : NULL;

    fprintf(stderr, TAG " %s path=%s%s\n", what, s ? s : "(null)", extra);
    if (f) {
        fprintf(f, "%s path=%s%s\n", what, s ? s : "(null)", extra);
        fclose(f);
    }
    if (s)
        (*env)->ReleaseStringUTFChars(env, str, s);
}

JNIEXPORT void JNICALL
Java_com_netease_messiah_RUM_NativeRegisterClass(JNIEnv *env, jclass clazz)
{
    (void)env;
    (void)clazz;
    fprintf(stderr, TAG " RUM.NativeRegisterClass\n");
}

JNIEXPORT void JNICALL
Java_com_netease_messiah_Photo_NativeRegisterClass(JNIEnv *env, jclass clazz)
{
    (void)env;
    (void)clazz;
    fprintf(stderr, TAG " Photo.NativeRegisterClass\n");
}

JNIEXPORT void JNICALL
Java_com_netease_messiah_Photo_OnGetPhotoPathCallback(JNIEnv *env, jclass clazz,
                                                      jstring path, jint width, jint height)
{
    char extra[64];

    (void)clazz;
    snprintf(extra, sizeof(extra), " width=%d height=%d", (int)width, (int)height);
    print_string_call(env, "Photo.OnGetPhotoPathCallback", path, extra);
}

JNIEXPORT void JNICALL
Java_com_netease_messiah_Photo_OnGetVideoPathCallback(JNIEnv *env, jclass clazz, jstring path)
{
    (void)clazz;
    print_string_call(env, "Photo.OnGetVideoPathCallback", path, "");
}
