/*
 * Plain stand-in for the device's GPU driver, so that Device's GPU probe runs off a device.
 *
 * On the desktop JVM the EGL classes (javax.microedition.khronos.egl, com.google.android.gles_jni)
 * come from android-all with their native methods unbound. Loaded with -agentpath, this library is
 * searched for those methods, and it answers the ones the probe calls: one display, one config,
 * one context and one pbuffer surface, and fixed GL strings that name this stand-in.
 */
#include <jni.h>

#define GL_VENDOR 0x1F00
#define GL_RENDERER 0x1F01
#define GL_VERSION 0x1F02

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    (void) vm; (void) options; (void) reserved;
    return JNI_OK;
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_EGLImpl__1nativeClassInit(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}

JNIEXPORT jlong JNICALL Java_com_google_android_gles_1jni_EGLImpl__1eglGetDisplay(JNIEnv *env, jobject egl, jobject display) {
    (void) env; (void) egl; (void) display;
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglInitialize(JNIEnv *env, jobject egl, jobject display, jintArray version) {
    (void) egl; (void) display;
    if (version != NULL && (*env)->GetArrayLength(env, version) >= 2) {
        jint v[2] = {1, 4};
        (*env)->SetIntArrayRegion(env, version, 0, 2, v);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglChooseConfig(JNIEnv *env, jobject egl, jobject display,
        jintArray attribs, jobjectArray configs, jint size, jintArray num) {
    (void) egl; (void) display; (void) attribs;
    jint count = 1;
    if (configs != NULL && size > 0) {
        jclass impl = (*env)->FindClass(env, "com/google/android/gles_jni/EGLConfigImpl");
        jmethodID init = (*env)->GetMethodID(env, impl, "<init>", "(J)V");
        (*env)->SetObjectArrayElement(env, configs, 0, (*env)->NewObject(env, impl, init, (jlong) 1));
    }
    if (num != NULL) {
        (*env)->SetIntArrayRegion(env, num, 0, 1, &count);
    }
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_google_android_gles_1jni_EGLImpl__1eglCreateContext(JNIEnv *env, jobject egl, jobject display,
        jobject config, jobject share, jintArray attribs) {
    (void) env; (void) egl; (void) display; (void) config; (void) share; (void) attribs;
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_google_android_gles_1jni_EGLImpl__1eglCreatePbufferSurface(JNIEnv *env, jobject egl, jobject display,
        jobject config, jintArray attribs) {
    (void) env; (void) egl; (void) display; (void) config; (void) attribs;
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglMakeCurrent(JNIEnv *env, jobject egl, jobject display,
        jobject draw, jobject read, jobject context) {
    (void) env; (void) egl; (void) display; (void) draw; (void) read; (void) context;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_google_android_gles_1jni_GLImpl__1glGetString(JNIEnv *env, jobject gl, jint name) {
    (void) gl;
    switch (name) {
        case GL_VENDOR:
            return (*env)->NewStringUTF(env, "stubs");
        case GL_RENDERER:
            return (*env)->NewStringUTF(env, "Stand-in GPU");
        case GL_VERSION:
            return (*env)->NewStringUTF(env, "OpenGL ES 2.0 stand-in");
        default:
            return NULL;
    }
}
