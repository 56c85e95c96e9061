/*
 * Stand-in for the app's native effect library (libexample.so), which drove the FMOD engine for
 * com.fennero.voicechanger.ResultActivity. It applies no effect: a save copies the input file
 * unchanged to the output path, and a preview is silent (only its state is kept).
 *
 * main(in, out) runs on ResultActivity's effect thread and serves requests until setStateDestroy.
 * The other methods are called from the UI thread; they only change the state below under a lock
 * and wake main. Every callback, ResultActivity.updateScreen(code, percent), is made from a thread
 * running main:
 *   0, p    save progress, p rising from 0 to 100 (ResultHandler ignores code 0)
 *   1, 100  save finished: the output file is complete
 *   2, p    save failed on an I/O error: no output file is left
 *   3, p    save stopped by cancelDecoding (or setStateDestroy): no output file is left
 *   4, 0    a preview was ended by the engine itself: a save starting, or setStateStop.
 *           A preview stopped or replaced through playAudio reports nothing, because
 *           ResultActivity has already updated the selection itself before that call.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define SAVE_STEPS 20        /* progress steps of a save */
#define STEP_PAUSE_MS 10     /* pause after each step: a save takes about 0.2 s */
#define STOP_WAIT_MS 200     /* longest wait in setStateStop for main to report a preview end */
#define COPY_BUF 65536

/* State of one ResultActivity object. Calls for the same object find it by a weak reference. */
struct session {
    struct session *next;
    jweak self;          /* the ResultActivity; weak, so it does not keep the object alive */
    int mains;           /* threads currently inside main() for this object */
    int created;         /* setStateCreate seen */
    int started;         /* between setStateStart and setStateStop */
    int quit;            /* setStateDestroy seen: main returns */
    int preview;         /* effect index of the silent preview, -1 when none */
    long ends_posted;    /* preview ends to report as code 4, ... */
    long ends_taken;     /* ... of which main has started reporting ... */
    long ends_done;      /* ... and has finished (or setStateDestroy dropped them) */
    int save_effect;     /* requested save not yet started, -1 when none */
    int saving;          /* a save is running */
    int cancel;          /* cancelDecoding for the pending or running save */
    char *in;            /* paths given to the latest main() */
    char *out;
};

/* What one main() call needs for its callbacks. */
struct engine {
    JNIEnv *env;
    jobject act;         /* global reference to the ResultActivity */
    jmethodID update;    /* updateScreen(int, int) */
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static struct session *sessions;

static void session_free(JNIEnv *env, struct session *s)
{
    (*env)->DeleteWeakGlobalRef(env, s->self);
    free(s->in);
    free(s->out);
    free(s);
}

/*
 * Returns the session of thiz, creating it when create is set (setStateCreate and main may come in
 * either order). Sessions whose object was collected and that no main serves are dropped here.
 * Called with the lock held.
 */
static struct session *session_get(JNIEnv *env, jobject thiz, int create)
{
    struct session **pp = &sessions;
    struct session *s;

    while ((s = *pp) != NULL) {
        if (s->mains == 0 && (*env)->IsSameObject(env, s->self, NULL)) {
            *pp = s->next;
            session_free(env, s);
            continue;
        }
        if ((*env)->IsSameObject(env, s->self, thiz))
            return s;
        pp = &s->next;
    }
    if (!create)
        return NULL;
    s = calloc(1, sizeof *s);
    if (s == NULL)
        return NULL;
    s->self = (*env)->NewWeakGlobalRef(env, thiz);
    if (s->self == NULL) {
        free(s);
        return NULL;
    }
    s->preview = -1;
    s->save_effect = -1;
    s->next = sessions;
    sessions = s;
    return s;
}

static char *dup_jstring(JNIEnv *env, jstring str)
{
    const char *utf;
    char *copy;

    if (str == NULL)
        return NULL;
    utf = (*env)->GetStringUTFChars(env, str, NULL);
    if (utf == NULL)
        return NULL;
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, str, utf);
    return copy;
}

/* Calls updateScreen(code, percent). Must not be called with the lock held. */
static void report(struct engine *e, int code, int percent)
{
    JNIEnv *env = e->env;

    (*env)->CallVoidMethod(env, e->act, e->update, (jint) code, (jint) percent);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int save_stopped(struct session *s)
{
    int stopped;

    pthread_mutex_lock(&lock);
    stopped = s->cancel || s->quit;
    pthread_mutex_unlock(&lock);
    return stopped;
}

static void pause_ms(long ms)
{
    struct timespec t;

    t.tv_sec = ms / 1000;
    t.tv_nsec = (ms % 1000) * 1000000L;
    while (nanosleep(&t, &t) != 0 && errno == EINTR)
        ;
}

/*
 * Copies in to out in SAVE_STEPS paced steps, reporting progress with code 0. Returns 1 when out
 * is complete, 3 when the save was stopped and 2 on an I/O error; in the last two cases out has
 * been removed. *percent is the last percentage reported.
 */
static int copy_file(struct engine *e, struct session *s, const char *in, const char *out,
                     int *percent)
{
    char *buf;
    FILE *src;
    FILE *dst;
    struct stat st;
    long long total, step, copied = 0;
    int result = 1;

    *percent = 0;
    buf = malloc(COPY_BUF);
    if (buf == NULL)
        return 2;
    src = fopen(in, "rb");
    if (src == NULL || fstat(fileno(src), &st) != 0) {
        fprintf(stderr, "example: cannot read %s: %s\n", in, strerror(errno));
        if (src != NULL)
            fclose(src);
        free(buf);
        return 2;
    }
    if (save_stopped(s)) {
        fclose(src);
        free(buf);
        return 3;
    }
    dst = fopen(out, "wb");
    if (dst == NULL) {
        fprintf(stderr, "example: cannot write %s: %s\n", out, strerror(errno));
        fclose(src);
        free(buf);
        return 2;
    }
    total = st.st_size;
    step = total / SAVE_STEPS + 1;
    report(e, 0, 0);

    while (copied < total) {
        long long left = total - copied < step ? total - copied : step;
        int p;

        if (save_stopped(s)) {
            result = 3;
            break;
        }
        while (left > 0) {
            size_t want = left < COPY_BUF ? (size_t) left : COPY_BUF;
            size_t got = fread(buf, 1, want, src);

            if (got > 0 && fwrite(buf, 1, got, dst) != got) {
                result = 2;
                break;
            }
            copied += got;
            left -= got;
            if (got < want) {
                if (ferror(src))
                    result = 2;
                else
                    total = copied;    /* the file got shorter: what is there is all of it */
                break;
            }
        }
        if (result != 1)
            break;
        p = total > 0 ? (int) (copied * 100 / total) : 100;
        if (p > *percent) {
            *percent = p;
            report(e, 0, p);
        }
        pause_ms(STEP_PAUSE_MS);
    }
    if (result == 1 && *percent < 100) {
        *percent = 100;
        report(e, 0, 100);
    }

    free(buf);
    fclose(src);
    if (fclose(dst) != 0 && result == 1)
        result = 2;
    if (result != 1)
        remove(out);
    return result;
}

/* Runs the requested save. Called and returns with the lock held. */
static void run_save(struct engine *e, struct session *s)
{
    char *in = s->in != NULL ? strdup(s->in) : NULL;
    char *out = s->out != NULL ? strdup(s->out) : NULL;
    int percent = 0;
    int result;

    s->save_effect = -1;
    s->saving = 1;
    pthread_mutex_unlock(&lock);

    result = in != NULL && out != NULL ? copy_file(e, s, in, out, &percent) : 2;

    pthread_mutex_lock(&lock);
    if (result == 1 && (s->cancel || s->quit)) {
        /* Cancelled after the last step: it still counts as cancelled. */
        remove(out);
        result = 3;
    }
    s->saving = 0;
    s->cancel = 0;
    pthread_mutex_unlock(&lock);

    report(e, result, result == 1 ? 100 : percent);
    free(in);
    free(out);

    pthread_mutex_lock(&lock);
}

/* Stops a running preview and queues its code 4 report. Called with the lock held. */
static int end_preview(struct session *s)
{
    if (s->preview < 0)
        return 0;
    s->preview = -1;
    s->ends_posted++;
    pthread_cond_broadcast(&wake);
    return 1;
}

/* Drops the code 4 reports main has not started yet. Called with the lock held. */
static void drop_ends(struct session *s)
{
    s->ends_done += s->ends_posted - s->ends_taken;
    s->ends_taken = s->ends_posted;
}

JNIEXPORT void JNICALL
Java_com_fennero_voicechanger_ResultActivity_main(JNIEnv *env, jobject thiz,
                                                  jstring inputPath, jstring outputPath)
{
    struct engine e;
    struct session *s;
    jclass cls;
    char *in = dup_jstring(env, inputPath);
    char *out = dup_jstring(env, outputPath);

    e.env = env;
    cls = (*env)->GetObjectClass(env, thiz);
    e.update = (*env)->GetMethodID(env, cls, "updateScreen", "(II)V");
    (*env)->DeleteLocalRef(env, cls);
    e.act = e.update != NULL ? (*env)->NewGlobalRef(env, thiz) : NULL;
    if (in == NULL || out == NULL || e.act == NULL) {
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        fprintf(stderr, "example: main cannot start\n");
        free(in);
        free(out);
        if (e.act != NULL)
            (*env)->DeleteGlobalRef(env, e.act);
        return;
    }

    pthread_mutex_lock(&lock);
    s = session_get(env, thiz, 1);
    if (s == NULL) {
        pthread_mutex_unlock(&lock);
        free(in);
        free(out);
        (*env)->DeleteGlobalRef(env, e.act);
        return;
    }
    free(s->in);
    free(s->out);
    s->in = in;
    s->out = out;
    s->mains++;

    while (!s->quit) {
        if (s->ends_taken != s->ends_posted) {
            s->ends_taken++;
            pthread_mutex_unlock(&lock);
            report(&e, 4, 0);
            pthread_mutex_lock(&lock);
            s->ends_done++;
            pthread_cond_broadcast(&wake);
        } else if (s->save_effect >= 0 && !s->saving) {
            run_save(&e, s);
        } else {
            pthread_cond_wait(&wake, &lock);
        }
    }

    s->mains--;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
    (*env)->DeleteGlobalRef(env, e.act);
}

JNIEXPORT void JNICALL
Java_com_fennero_voicechanger_ResultActivity_setStateCreate(JNIEnv *env, jobject thiz)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = session_get(env, thiz, 1);
    if (s != NULL) {
        if (s->quit) {
            /* The object is set up again after a destroy: start from a clean state. */
            s->quit = 0;
            s->started = 0;
            s->preview = -1;
            drop_ends(s);
            s->save_effect = -1;
            s->cancel = 0;
        }
        s->created = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_fennero_voicechanger_ResultActivity_setStateStart(JNIEnv *env, jobject thiz)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = session_get(env, thiz, 0);
    if (s != NULL)
        s->started = 1;
    pthread_mutex_unlock(&lock);
}

/*
 * Stops a preview that is still running and has it reported as code 4, waiting (briefly) until
 * main has made that call, so the message is queued when this returns.
 */
JNIEXPORT void JNICALL
Java_com_fennero_voicechanger_ResultActivity_setStateStop(JNIEnv *env, jobject thiz)
{
    struct session *s;
    struct timespec until;
    long want;

    pthread_mutex_lock(&lock);
    s = session_get(env, thiz, 0);
    if (s != NULL) {
        s->started = 0;
        if (end_preview(s)) {
            want = s->ends_posted;
            clock_gettime(CLOCK_REALTIME, &until);
            until.tv_nsec += STOP_WAIT_MS * 1000000L;
            until.tv_sec += until.tv_nsec / 1000000000L;
            until.tv_nsec %= 1000000000L;
            while (s->ends_done < want && s->mains > 0 && !s->quit) {
                if (pthread_cond_timedwait(&wake, &lock, &until) == ETIMEDOUT)
                    break;
            }
        }
    }
    pthread_mutex_unlock(&lock);
}

/* Ends main. A running save is stopped (reported as code 3); a preview ends without a report. */
JNIEXPORT void JNICALL
Java_com_fennero_voicechanger_ResultActivity_setStateDestroy(JNIEnv *env, jobject thiz)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = session_get(env, thiz, 0);
    if (s != NULL) {
        s->quit = 1;
        s->started = 0;
        s->preview = -1;
        drop_ends(s);
        s->save_effect = -1;
        pthread_cond_broadcast(&wake);
    }
    pthread_mutex_unlock(&lock);
}

/*
 * Tapping the effect that is previewing stops it; tapping another effect starts it (replacing a
 * running preview). Neither reports code 4: ResultActivity has already set the selection. While
 * a save is pending or running the engine is busy and the call is ignored.
 */
JNIEXPORT void JNICALL
Java_com_fennero_voicechanger_ResultActivity_playAudio(JNIEnv *env, jobject thiz, jint effect)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = session_get(env, thiz, 0);
    if (s != NULL && !s->quit && s->save_effect < 0 && !s->saving)
        s->preview = s->preview == effect ? -1 : effect;
    pthread_mutex_unlock(&lock);
}

/* Queues a save for main. A running preview is stopped first and reported as code 4. */
JNIEXPORT void JNICALL
Java_com_fennero_voicechanger_ResultActivity_saveAudio(JNIEnv *env, jobject thiz, jint effect)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = session_get(env, thiz, 0);
    if (s != NULL && !s->quit) {
        end_preview(s);
        s->save_effect = effect < 0 ? 0 : effect;
        pthread_cond_broadcast(&wake);
    }
    pthread_mutex_unlock(&lock);
}

/* Stops the pending or running save; without one it does nothing. */
JNIEXPORT void JNICALL
Java_com_fennero_voicechanger_ResultActivity_cancelDecoding(JNIEnv *env, jobject thiz)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = session_get(env, thiz, 0);
    if (s != NULL && (s->saving || s->save_effect >= 0)) {
        s->cancel = 1;
        pthread_cond_broadcast(&wake);
    }
    pthread_mutex_unlock(&lock);
}
