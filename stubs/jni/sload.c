/*
 * Stand-in for the app's native library "jni" (an Android build of ffmpeg that can't be had here):
 * the three native methods of com.quadelix.lplayer.SLoad, handing on to Debian's ffprobe and
 * ffmpeg programs.
 *   info(path)  -> for each subtitle stream: its index, the extension to keep ("" when it must be
 *                  converted to SubRip) and its label (title, else language, else "")
 *   start(port, argv, requestId) -> runs argv (an ffmpeg command line) and returns its exit
 *                  status, negative on failure
 *   stop()      -> ends a running extraction and returns the new current request id
 */
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pid_t running = 0;
static int current_request = 0;

/* Runs argv with stdin and stderr on /dev/null; stdout goes to out_fd (or /dev/null when -1). */
static pid_t spawn(char **argv, int out_fd) {
    pid_t pid = fork();
    if (pid == 0) {
        int null_fd = open("/dev/null", O_RDWR);
        dup2(null_fd, 0);
        dup2(out_fd >= 0 ? out_fd : null_fd, 1);
        dup2(null_fd, 2);
        execvp(argv[0], argv);
        _exit(127);
    }
    return pid;
}

static const char *extension_of(const char *codec) {
    if (strcmp(codec, "subrip") == 0 || strcmp(codec, "srt") == 0) return "srt";
    if (strcmp(codec, "ass") == 0 || strcmp(codec, "ssa") == 0) return "ass";
    if (strcmp(codec, "webvtt") == 0) return "vtt";
    return "";
}

JNIEXPORT jobjectArray JNICALL Java_com_quadelix_lplayer_SLoad_info(JNIEnv *env, jobject self, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    char *argv[] = {"ffprobe", "-v", "error", "-select_streams", "s", "-show_entries",
                    "stream=index,codec_name:stream_tags=title,language", "-of", "default=nw=1",
                    (char *) path, NULL};
    int fds[2];
    if (pipe(fds) != 0) {
        (*env)->ReleaseStringUTFChars(env, jpath, path);
        return NULL;
    }
    pid_t pid = spawn(argv, fds[1]);
    close(fds[1]);
    FILE *out = fdopen(fds[0], "r");
    /* up to 64 streams: index, extension, title, language */
    char fields[64][4][256];
    int count = -1;
    char line[1024];
    while (out && fgets(line, sizeof line, out)) {
        line[strcspn(line, "\r\n")] = 0;
        char *value = strchr(line, '=');
        if (!value) continue;
        *value++ = 0;
        if (strcmp(line, "index") == 0) {
            if (count >= 63) break;
            count++;
            memset(fields[count], 0, sizeof fields[count]);
            snprintf(fields[count][0], 256, "%s", value);
        } else if (count >= 0 && strcmp(line, "codec_name") == 0) {
            snprintf(fields[count][1], 256, "%s", extension_of(value));
        } else if (count >= 0 && strcmp(line, "TAG:title") == 0) {
            snprintf(fields[count][2], 256, "%s", value);
        } else if (count >= 0 && strcmp(line, "TAG:language") == 0) {
            snprintf(fields[count][3], 256, "%s", value);
        }
    }
    if (out) fclose(out);
    int status = 0;
    waitpid(pid, &status, 0);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (pid < 0 || !WIFEXITED(status) || WEXITSTATUS(status) != 0) return NULL;

    int streams = count + 1;
    jobjectArray result = (*env)->NewObjectArray(env, streams * 3, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < streams; i++) {
        const char *label = fields[i][2][0] ? fields[i][2] : fields[i][3];
        (*env)->SetObjectArrayElement(env, result, i * 3, (*env)->NewStringUTF(env, fields[i][0]));
        (*env)->SetObjectArrayElement(env, result, i * 3 + 1, (*env)->NewStringUTF(env, fields[i][1]));
        (*env)->SetObjectArrayElement(env, result, i * 3 + 2, (*env)->NewStringUTF(env, label));
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_quadelix_lplayer_SLoad_start(JNIEnv *env, jobject self, jint port, jobjectArray jargs, jint request_id) {
    int argc = (*env)->GetArrayLength(env, jargs);
    char **argv = calloc(argc + 1, sizeof(char *));
    for (int i = 0; i < argc; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, jargs, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
    }
    pthread_mutex_lock(&lock);
    current_request = request_id;
    pid_t pid = spawn(argv, -1);
    running = pid;
    pthread_mutex_unlock(&lock);
    int status = 0;
    int result = -1;
    if (pid > 0 && waitpid(pid, &status, 0) == pid) {
        result = WIFEXITED(status) ? -WEXITSTATUS(status) : -128 - WTERMSIG(status);
    }
    pthread_mutex_lock(&lock);
    running = 0;
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    return result;
}

JNIEXPORT jint JNICALL Java_com_quadelix_lplayer_SLoad_stop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (running > 0) kill(running, SIGTERM);
    int id = ++current_request;
    pthread_mutex_unlock(&lock);
    return id;
}
