/*
 * Plain stand-in for the native lag monitor (libRUMPluginManager.so), so that the Java code runs.
 *
 * It implements the JNI methods of com.netease.rum.nativeInterface.NativeInterface that the Java
 * side calls (isJank, frameCallback, frameCallbackLikeGame, occupyMemory and tryAlloc are not
 * implemented; nothing calls them). It keeps the setInfo* values and the monitor state in memory,
 * reads memory figures from /proc/self, and writes one line per call to stderr; stdout is left
 * alone because Maven surefire uses it as its fork channel.
 *
 * So that tests can see what reached the native side: when the environment variable
 * RUM_STUB_STATE names a file, every change (setInfo*, start/stop/sleep/wakeup, testFunc)
 * rewrites that file with "state=<monitor state>", "testFunc=<last count>" (once called) and one
 * key=value line per stored setInfo* entry.
 *
 * getFullMemoryStatus fills its int[] with PSS figures in kB from /proc/self/smaps, in this layout
 * (the Java class MemoryStatus states the same):
 *   index 0: dalvik heap PSS - mappings whose name starts with "[anon:dalvik-"
 *   index 1: native heap PSS - "[heap]", names starting "[anon:libc_malloc" or "[anon:scudo:",
 *            and anonymous mappings with no name
 *   index 2: stack PSS       - mappings whose name starts with "[stack"
 *   index 3: total swap PSS  - sum of the "SwapPss:" lines over all mappings
 *   index 4: other PSS       - the Pss of every other mapping
 * Only as many entries as the array has are written, at most 5.
 */
#include <jni.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define TAG "[libRUMPluginManager]"

#define INFO_MAX 64

#define MEM_DALVIK 0
#define MEM_NATIVE 1
#define MEM_STACK 2
#define MEM_SWAP 3
#define MEM_OTHER 4
#define MEM_COUNT 5

struct info_entry {
    char *key;
    char *value;
};

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static struct info_entry g_info[INFO_MAX];
static const char *g_monitor_state = "stopped";
static char g_exit_path[PATH_MAX];
static int g_exit_hooked;
static long long g_test_count = -1;

/*
 * Rewrites the RUM_STUB_STATE file, if set, with the current state (through a temporary file
 * and rename, so that a reader never sees half of it); call with g_lock held.
 */
static void write_state_locked(void)
{
    const char *file = getenv("RUM_STUB_STATE");
    char tmp[PATH_MAX];
    FILE *f;
    int i;

    if (!file || !*file || snprintf(tmp, sizeof(tmp), "%s.tmp", file) >= (int)sizeof(tmp)
        || !(f = fopen(tmp, "we")))
        return;
    fprintf(f, "state=%s\n", g_monitor_state);
    if (g_test_count >= 0)
        fprintf(f, "testFunc=%lld\n", g_test_count);
    for (i = 0; i < INFO_MAX; i++) {
        if (g_info[i].key)
            fprintf(f, "%s=%s\n", g_info[i].key, g_info[i].value);
    }
    if (fclose(f) == 0)
        rename(tmp, file);
}

/* ---- setInfo* ---------------------------------------------------------------------------- */

/* Stores key=value in the table (replacing an entry with the same key) and prints it. */
static void store_info(JNIEnv *env, const char *what, jstring jkey, const char *value)
{
    const char *key = jkey ? (*env)->GetStringUTFChars(env, jkey, NULL) : NULL;
    const char *result = "stored";
    int i, free_slot = -1;

    if (!key) {
        fprintf(stderr, TAG " %s key=(null) value=%s ignored\n", what, value);
        return;
    }
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < INFO_MAX; i++) {
        if (g_info[i].key && strcmp(g_info[i].key, key) == 0)
            break;
        if (!g_info[i].key && free_slot < 0)
            free_slot = i;
    }
    if (i < INFO_MAX) {
        char *copy = strdup(value);

        if (copy) {
            free(g_info[i].value);
            g_info[i].value = copy;
            result = "replaced";
        } else {
            result = "dropped (out of memory)";
        }
    } else if (free_slot >= 0) {
        g_info[free_slot].key = strdup(key);
        g_info[free_slot].value = strdup(value);
        if (!g_info[free_slot].key || !g_info[free_slot].value) {
            free(g_info[free_slot].key);
            free(g_info[free_slot].value);
            g_info[free_slot].key = NULL;
            g_info[free_slot].value = NULL;
            result = "dropped (out of memory)";
        }
    } else {
        result = "dropped (table full)";
    }
    write_state_locked();
    pthread_mutex_unlock(&g_lock);

    fprintf(stderr, TAG " %s key=%s value=%s %s\n", what, key, value, result);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
}

JNIEXPORT void JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_setInfo(JNIEnv *env, jobject thiz,
                                                             jstring key, jstring value)
{
    const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;

    (void)thiz;
    store_info(env, "setInfo", key, v ? v : "(null)");
    if (v)
        (*env)->ReleaseStringUTFChars(env, value, v);
}

/* Stores an int value as its decimal text. */
static void store_int(JNIEnv *env, const char *what, jstring key, jint value)
{
    char buf[16];

    snprintf(buf, sizeof(buf), "%d", (int)value);
    store_info(env, what, key, buf);
}

JNIEXPORT void JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_setInfoI(JNIEnv *env, jobject thiz,
                                                              jstring key, jint value)
{
    (void)thiz;
    store_int(env, "setInfoI", key, value);
}

JNIEXPORT void JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_setInfoL(JNIEnv *env, jobject thiz,
                                                              jstring key, jint value)
{
    (void)thiz;
    store_int(env, "setInfoL", key, value);
}

JNIEXPORT void JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_setInfoB(JNIEnv *env, jobject thiz,
                                                              jstring key, jboolean value)
{
    (void)thiz;
    store_info(env, "setInfoB", key, value ? "true" : "false");
}

/* ---- lag monitor state ------------------------------------------------------------------- */

/*
 * Moves the monitor to new_state and prints the resulting state. If only_from is not NULL the
 * move happens only when the current state is only_from.
 */
static void set_monitor_state(const char *what, const char *only_from, const char *new_state)
{
    const char *state;

    pthread_mutex_lock(&g_lock);
    if (!only_from || strcmp(g_monitor_state, only_from) == 0)
        g_monitor_state = new_state;
    state = g_monitor_state;
    write_state_locked();
    pthread_mutex_unlock(&g_lock);

    fprintf(stderr, TAG " %s state=%s\n", what, state);
}

JNIEXPORT void JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_startLagMonitor(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    set_monitor_state("startLagMonitor", NULL, "running");
}

JNIEXPORT void JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_stopLagMonitor(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    set_monitor_state("stopLagMonitor", NULL, "stopped");
}

JNIEXPORT void JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_sleepLagMonitor(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    set_monitor_state("sleepLagMonitor", "running", "sleeping");
}

JNIEXPORT void JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_wakeupLagMonitor(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    set_monitor_state("wakeupLagMonitor", "sleeping", "running");
}

/* ---- testFunc ---------------------------------------------------------------------------- */

/* Spins count iterations on the calling thread: the jank that Java's jankMethod asks for. */
JNIEXPORT void JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_testFunc(JNIEnv *env, jobject thiz,
                                                              jlong count)
{
    volatile jlong i;

    (void)env;
    (void)thiz;
    fprintf(stderr, TAG " testFunc count=%lld\n", (long long)count);
    pthread_mutex_lock(&g_lock);
    g_test_count = (long long)count;
    write_state_locked();
    pthread_mutex_unlock(&g_lock);
    for (i = 0; i < count; i++)
        ;
}

/* ---- hookAppExit ------------------------------------------------------------------------- */

/* atexit handler: leaves <path>/app_exit.temp (content: the pid) after a normal exit. */
static void write_app_exit_file(void)
{
    char file[PATH_MAX + 32];
    char pid[32];
    int fd, len;

    pthread_mutex_lock(&g_lock);
    snprintf(file, sizeof(file), "%s/app_exit.temp", g_exit_path);
    pthread_mutex_unlock(&g_lock);

    fd = open(file, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    if (fd < 0) {
        fprintf(stderr, TAG " app exit: cannot create %s\n", file);
        return;
    }
    len = snprintf(pid, sizeof(pid), "%d\n", (int)getpid());
    if (write(fd, pid, (size_t)len) != len)
        fprintf(stderr, TAG " app exit: cannot write %s\n", file);
    close(fd);
}

JNIEXPORT void JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_hookAppExit(JNIEnv *env, jclass clazz,
                                                                 jstring jpath)
{
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    int first = 0;

    (void)clazz;
    if (!path) {
        fprintf(stderr, TAG " hookAppExit path=(null) ignored\n");
        return;
    }
    pthread_mutex_lock(&g_lock);
    snprintf(g_exit_path, sizeof(g_exit_path), "%s", path);
    if (!g_exit_hooked) {
        g_exit_hooked = 1;
        first = 1;
    }
    pthread_mutex_unlock(&g_lock);

    if (first && atexit(write_app_exit_file) != 0)
        fprintf(stderr, TAG " hookAppExit path=%s atexit failed\n", path);
    else
        fprintf(stderr, TAG " hookAppExit path=%s\n", path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

/* ---- memory ------------------------------------------------------------------------------ */

/* Sums the "Pss:" lines of a smaps-style file, in kB; returns -1 if it cannot be opened. */
static long long sum_pss(const char *file)
{
    char line[512];
    long long total = 0, kb;
    FILE *f = fopen(file, "re");

    if (!f)
        return -1;
    while (fgets(line, sizeof(line), f)) {
        if (sscanf(line, "Pss: %lld", &kb) == 1)
            total += kb;
    }
    fclose(f);
    return total;
}

JNIEXPORT jlong JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_getPssMemory(JNIEnv *env, jclass clazz)
{
    long long pss;

    (void)env;
    (void)clazz;
    pss = sum_pss("/proc/self/smaps_rollup");
    if (pss <= 0)
        pss = sum_pss("/proc/self/smaps");
    if (pss < 0)
        pss = 0;
    fprintf(stderr, TAG " getPssMemory pss=%lld kB\n", pss);
    return (jlong)pss;
}

/* Chooses the getFullMemoryStatus slot for a mapping name (see the layout at the top). */
static int memory_slot(const char *name)
{
    if (name[0] == '\0' || strcmp(name, "[heap]") == 0
        || strncmp(name, "[anon:libc_malloc", 17) == 0 || strncmp(name, "[anon:scudo:", 12) == 0)
        return MEM_NATIVE;
    if (strncmp(name, "[anon:dalvik-", 13) == 0)
        return MEM_DALVIK;
    if (strncmp(name, "[stack", 6) == 0)
        return MEM_STACK;
    return MEM_OTHER;
}

/*
 * Returns 1 if line is a mapping header ("start-end perms offset dev inode [name]") and points
 * *name at the (possibly empty) name, with the trailing newline removed.
 */
static int parse_mapping_header(char *line, char **name)
{
    unsigned long start, end, offset, inode;
    unsigned int major, minor;
    char perms[8];
    int pos = 0;
    size_t len;

    if (sscanf(line, "%lx-%lx %7s %lx %x:%x %lu %n",
               &start, &end, perms, &offset, &major, &minor, &inode, &pos) < 7 || pos == 0)
        return 0;
    *name = line + pos;
    len = strlen(*name);
    while (len > 0 && ((*name)[len - 1] == '\n' || (*name)[len - 1] == ' '))
        (*name)[--len] = '\0';
    return 1;
}

JNIEXPORT void JNICALL
Java_com_netease_rum_nativeInterface_NativeInterface_getFullMemoryStatus(JNIEnv *env,
                                                                         jclass clazz,
                                                                         jintArray array)
{
    long long sums[MEM_COUNT] = { 0 };
    jint values[MEM_COUNT];
    char line[4096];
    char *name;
    long long kb;
    int slot = MEM_OTHER, i;
    jsize n;
    FILE *f;

    (void)clazz;
    f = fopen("/proc/self/smaps", "re");
    if (f) {
        while (fgets(line, sizeof(line), f)) {
            if (parse_mapping_header(line, &name))
                slot = memory_slot(name);
            else if (sscanf(line, "Pss: %lld", &kb) == 1)
                sums[slot] += kb;
            else if (sscanf(line, "SwapPss: %lld", &kb) == 1)
                sums[MEM_SWAP] += kb;
        }
        fclose(f);
    }

    for (i = 0; i < MEM_COUNT; i++)
        values[i] = sums[i] > INT_MAX ? INT_MAX : (jint)sums[i];
    n = array ? (*env)->GetArrayLength(env, array) : 0;
    if (n > MEM_COUNT)
        n = MEM_COUNT;
    if (n > 0)
        (*env)->SetIntArrayRegion(env, array, 0, n, values);

    fprintf(stderr, TAG " getFullMemoryStatus dalvik=%d native=%d stack=%d swap=%d other=%d kB"
            " (%d written)%s\n", (int)values[0], (int)values[1], (int)values[2], (int)values[3],
            (int)values[4], (int)n, f ? "" : " smaps unreadable");
}
