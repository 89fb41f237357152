/*
 * Stand-in for libCoreDecoder.so, the proprietary audio-watermark decoder behind
 * com.alreza.decoder.CD. It implements CD's natives only, with a simple scheme of its own:
 *
 *   The audio (16-bit mono, 8000 Hz) carries a codeword as DTMF digits, one digit per
 *   1024-sample read: '*' starts a codeword, '0'-'9' are its digits and '#' ends it. A read
 *   whose strongest row and column tones hold less than a third of its energy carries no
 *   digit and is skipped. The tones are measured with the Goertzel algorithm.
 *
 * Every read is reported through CEDL.pDR as a PD: mV is the RMS volume, cSS and mSS the
 * share of the energy in the two strongest tones (0-100), sS the colour of that strength
 * (Green from 60, Amber from 30, Red below), tS the buffer's timestamp, cP and cO 0, and ms
 * the decoded codeword on the read that ends one. prD returns that codeword, or null.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define MAX_DIGITS 32

typedef struct {
    int started;
    int count;
    char digits[MAX_DIGITS + 1];
} Decoder;

static const double ROWS[4] = { 697, 770, 852, 941 };
static const double COLS[4] = { 1209, 1336, 1477, 1633 };
static const char KEYS[4][4] = {
    { '1', '2', '3', 'A' }, { '4', '5', '6', 'B' }, { '7', '8', '9', 'C' }, { '*', '0', '#', 'D' } };

/* Mean power of one frequency in the samples: A*A/2 for a tone of amplitude A. */
static double goertzel(const jshort *s, int n, double freq)
{
    double k = 2.0 * cos(2.0 * M_PI * freq / 8000.0), p1 = 0, p2 = 0;
    for (int i = 0; i < n; i++) {
        double p0 = s[i] + k * p1 - p2;
        p2 = p1;
        p1 = p0;
    }
    return (p1 * p1 + p2 * p2 - k * p1 * p2) * 2.0 / ((double)n * n);
}

static void setShort(JNIEnv *env, jobject o, jclass c, const char *name, jshort v)
{
    (*env)->SetShortField(env, o, (*env)->GetFieldID(env, c, name, "S"), v);
}

static void setLong(JNIEnv *env, jobject o, jclass c, const char *name, jlong v)
{
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, name, "J"), v);
}

JNIEXPORT jboolean JNICALL Java_com_alreza_decoder_CD_dV(JNIEnv *env, jclass cls) { return JNI_TRUE; }

JNIEXPORT jboolean JNICALL Java_com_alreza_decoder_CD_eEE(JNIEnv *env, jclass cls) { return JNI_TRUE; }

/* A session holds nothing of its own. Each decoding thread releases its own handles once. */
JNIEXPORT jlong JNICALL Java_com_alreza_decoder_CD_pC(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)calloc(1, 1);
}

JNIEXPORT void JNICALL Java_com_alreza_decoder_CD_pD(JNIEnv *env, jclass cls, jlong session)
{
    free((void *)(intptr_t)session);
}

JNIEXPORT jlong JNICALL Java_com_alreza_decoder_CD_i(JNIEnv *env, jclass cls, jlong session)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Decoder));
}

JNIEXPORT void JNICALL Java_com_alreza_decoder_CD_c(JNIEnv *env, jclass cls, jlong instance)
{
    free((void *)(intptr_t)instance);
}

JNIEXPORT jstring JNICALL Java_com_alreza_decoder_CD_prD(JNIEnv *env, jclass cls, jlong instance,
        jshortArray audio, jint samplesIn, jlong timeStamp, jobject callback)
{
    Decoder *d = (Decoder *)(intptr_t)instance;
    jsize length = (*env)->GetArrayLength(env, audio);
    int n = samplesIn < length ? samplesIn : length;
    if (d == NULL || n <= 0)
        return NULL;
    jshort *s = (*env)->GetShortArrayElements(env, audio, NULL);

    double energy = 0;
    for (int i = 0; i < n; i++)
        energy += (double)s[i] * s[i];
    double rms = sqrt(energy / n);

    int row = 0, col = 0;
    double rowPower = 0, colPower = 0;
    for (int i = 0; i < 4; i++) {
        double r = goertzel(s, n, ROWS[i]), c = goertzel(s, n, COLS[i]);
        if (r > rowPower) { rowPower = r; row = i; }
        if (c > colPower) { colPower = c; col = i; }
    }
    (*env)->ReleaseShortArrayElements(env, audio, s, JNI_ABORT);

    /* A pure tone pair puts all of the mean power (energy / n) into the two tones. */
    double share = energy > 0 ? (rowPower + colPower) / (energy / n) : 0;
    int strength = (int)(share * 100 + 0.5);
    if (strength > 100)
        strength = 100;

    jstring codeword = NULL;
    if (strength >= 33) {
        char key = KEYS[row][col];
        if (key == '*') {
            d->started = 1;
            d->count = 0;
        } else if (key == '#') {
            if (d->started && d->count > 0) {
                d->digits[d->count] = 0;
                codeword = (*env)->NewStringUTF(env, d->digits);
            }
            d->started = 0;
            d->count = 0;
        } else if (d->started && key >= '0' && key <= '9' && d->count < MAX_DIGITS) {
            d->digits[d->count++] = key;
        }
    }

    jclass pdClass = (*env)->FindClass(env, "com/alreza/decoder/PD");
    jobject pd = (*env)->NewObject(env, pdClass, (*env)->GetMethodID(env, pdClass, "<init>", "()V"));
    setShort(env, pd, pdClass, "mV", (jshort)(rms > 32767 ? 32767 : rms));
    setShort(env, pd, pdClass, "cSS", (jshort)strength);
    setShort(env, pd, pdClass, "mSS", (jshort)strength);
    setLong(env, pd, pdClass, "tS", timeStamp);
    setLong(env, pd, pdClass, "cP", 0);
    setLong(env, pd, pdClass, "cO", 0);
    jclass colourClass = (*env)->FindClass(env, "com/alreza/decoder/Colour");
    const char *colour = strength >= 60 ? "Green" : strength >= 30 ? "Amber" : "Red";
    jobject sS = (*env)->GetStaticObjectField(env, colourClass,
            (*env)->GetStaticFieldID(env, colourClass, colour, "Lcom/alreza/decoder/Colour;"));
    (*env)->SetObjectField(env, pd, (*env)->GetFieldID(env, pdClass, "sS", "Lcom/alreza/decoder/Colour;"), sS);
    if (codeword != NULL)
        (*env)->SetObjectField(env, pd, (*env)->GetFieldID(env, pdClass, "ms", "Ljava/lang/String;"), codeword);

    jclass cbClass = (*env)->GetObjectClass(env, callback);
    (*env)->CallVoidMethod(env, callback,
            (*env)->GetMethodID(env, cbClass, "pDR", "(Lcom/alreza/decoder/PD;)V"), pd);
    return codeword;
}
