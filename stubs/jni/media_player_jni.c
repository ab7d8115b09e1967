/*
 * Stand-in for the native audio engine libmedia-player-jni.so that
 * fi.dormeza.rcshub.service.api.client.media.audio.NativeAudioPlayer loads.
 * It answers as a working engine would: SDP offers and answers built from the
 * codecs, port and address it was given, zero for success, and the
 * mediaSession* callbacks into NativeAudioPlayer as the session opens, starts,
 * stops and closes. It carries no media (no RTP is sent or received).
 * Built by the project's pom.xml with the machine's gcc, so it runs on x86 and Arm.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <net/if.h>

#define MAX_CODECS 16
#define SDP_SIZE 4096

struct codec {
    const char *name;       /* name in the app's settings */
    const char *encoding;   /* SDP encoding name */
    int clock;
    int channels;
    int static_pt;          /* -1: dynamic payload type */
};

static const struct codec KNOWN_CODECS[] = {
    { "amr", "AMR", 8000, 1, -1 },
    { "speex", "speex", 16000, 1, -1 },
    { "opus", "opus", 48000, 2, -1 },
    { "silk", "SILK", 16000, 1, -1 },
    { "g711", "PCMU", 8000, 1, 0 },
    { "g722", "G722", 8000, 1, 9 },
    { "g7221", "G7221", 16000, 1, -1 },
    { "ilbc", "iLBC", 8000, 1, -1 },
};

#define KNOWN_COUNT ((int) (sizeof(KNOWN_CODECS) / sizeof(KNOWN_CODECS[0])))

/* Engine state: one player per process, as NativeAudioPlayer drives it. */
static const struct codec *g_codecs[MAX_CODECS];
static int g_payload_types[MAX_CODECS];
static int g_codec_count = 0;
static int g_hw_rate = 0;
static int g_privacy = 0;
static int g_local_port = 0;
static int g_ipv6 = 0;
static int g_opened = 0;
static int g_started = 0;
static int g_logging = 0;
static long g_session_id = 0;
static char g_remote_address[64];
static int g_remote_port = 0;
static int g_remote_pt = -1;

static void call_back(JNIEnv *env, jobject thiz, const char *method)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "()V");
    if (id != NULL) {
        (*env)->CallVoidMethod(env, thiz, id);
    }
}

static void log_line(const char *text)
{
    if (g_logging) {
        fprintf(stderr, "media-player-jni: %s\n", text);
    }
}

/* First non-loopback address of the wanted family, else the loopback one. */
static void local_address(char *out, size_t size)
{
    struct ifaddrs *list = NULL, *it;
    strncpy(out, g_ipv6 ? "::1" : "127.0.0.1", size);
    out[size - 1] = '\0';
    if (getifaddrs(&list) != 0) {
        return;
    }
    for (it = list; it != NULL; it = it->ifa_next) {
        if (it->ifa_addr == NULL || (it->ifa_flags & IFF_LOOPBACK) || !(it->ifa_flags & IFF_UP)) {
            continue;
        }
        if (!g_ipv6 && it->ifa_addr->sa_family == AF_INET) {
            inet_ntop(AF_INET, &((struct sockaddr_in *) it->ifa_addr)->sin_addr, out, size);
            break;
        }
        if (g_ipv6 && it->ifa_addr->sa_family == AF_INET6) {
            struct sockaddr_in6 *a6 = (struct sockaddr_in6 *) it->ifa_addr;
            if (IN6_IS_ADDR_LINKLOCAL(&a6->sin6_addr)) {
                continue;
            }
            inet_ntop(AF_INET6, &a6->sin6_addr, out, size);
            break;
        }
    }
    freeifaddrs(list);
}

static const char *profile(void)
{
    return g_privacy ? "RTP/SAVP" : "RTP/AVP";
}

static void append(char *sdp, const char *format, ...)
    __attribute__((format(printf, 2, 3)));

static void append(char *sdp, const char *format, ...)
{
    size_t used = strlen(sdp);
    va_list args;
    if (used >= SDP_SIZE - 1) {
        return;
    }
    va_start(args, format);
    vsnprintf(sdp + used, SDP_SIZE - used, format, args);
    va_end(args);
}

static void append_session_header(char *sdp)
{
    char address[INET6_ADDRSTRLEN];
    const char *family = g_ipv6 ? "IP6" : "IP4";
    local_address(address, sizeof(address));
    if (g_session_id == 0) {
        g_session_id = (long) time(NULL);
    }
    append(sdp, "v=0\r\n");
    append(sdp, "o=- %ld %ld IN %s %s\r\n", g_session_id, g_session_id, family, address);
    append(sdp, "s=-\r\n");
    append(sdp, "c=IN %s %s\r\n", family, address);
    append(sdp, "t=0 0\r\n");
}

static void append_rtpmap(char *sdp, const struct codec *codec, int pt)
{
    if (codec->channels > 1) {
        append(sdp, "a=rtpmap:%d %s/%d/%d\r\n", pt, codec->encoding, codec->clock, codec->channels);
    } else {
        append(sdp, "a=rtpmap:%d %s/%d\r\n", pt, codec->encoding, codec->clock);
    }
}

/* An SRTP key for the a=crypto line (base64 of 30 bytes). */
static void append_crypto(char *sdp)
{
    static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char key[41];
    int i;
    for (i = 0; i < 40; i++) {
        key[i] = B64[rand() % 64];
    }
    key[40] = '\0';
    append(sdp, "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:%s\r\n", key);
}

/* The codec of ours an offered payload type stands for, by rtpmap or static number. */
static int find_codec(const char *sdp, int pt)
{
    char pattern[32];
    const char *line;
    int i;
    snprintf(pattern, sizeof(pattern), "a=rtpmap:%d ", pt);
    line = strstr(sdp, pattern);
    for (i = 0; i < g_codec_count; i++) {
        if (line != NULL) {
            const char *name = line + strlen(pattern);
            size_t len = strlen(g_codecs[i]->encoding);
            if (strncasecmp(name, g_codecs[i]->encoding, len) == 0 && name[len] == '/') {
                return i;
            }
        } else if (g_codecs[i]->static_pt == pt) {
            return i;
        }
    }
    return -1;
}

/* Reads "c=IN IPx addr" and "m=audio port proto pt pt ..." of an SDP. */
static int parse_audio(const char *sdp, char *address, size_t size, int *port, int *pts, int max_pts)
{
    const char *c = strstr(sdp, "c=IN ");
    const char *m = strstr(sdp, "m=audio ");
    int count = 0;
    address[0] = '\0';
    if (c != NULL) {
        char value[64];
        if (sscanf(c, "c=IN %*s %63s", value) == 1) {
            strncpy(address, value, size);
            address[size - 1] = '\0';
        }
    }
    if (m == NULL || sscanf(m, "m=audio %d", port) != 1) {
        return -1;
    }
    /* skip "m=audio", the port and the profile */
    {
        const char *p = m;
        int field;
        for (field = 0; field < 3 && p != NULL; field++) {
            p = strchr(p, ' ');
            if (p != NULL) {
                p++;
            }
        }
        while (p != NULL && *p != '\0' && *p != '\r' && *p != '\n' && count < max_pts) {
            char *end;
            long pt = strtol(p, &end, 10);
            if (end == p) {
                break;
            }
            pts[count++] = (int) pt;
            p = end;
            while (*p == ' ') {
                p++;
            }
        }
    }
    return count;
}

JNIEXPORT void JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_staticInitialize(JNIEnv *env, jclass cls)
{
    srand((unsigned) time(NULL));
}

JNIEXPORT void JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_enableLogging(JNIEnv *env, jobject thiz)
{
    g_logging = 1;
}

JNIEXPORT void JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_disableLogging(JNIEnv *env, jobject thiz)
{
    g_logging = 0;
}

/* Keeps the known codecs of the list in its order (null slots and unknown names are skipped). */
JNIEXPORT jint JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_initializePlayer(JNIEnv *env,
        jobject thiz, jint hwSamplingRate, jobjectArray audioCodecs, jboolean privacy)
{
    jsize count = audioCodecs != NULL ? (*env)->GetArrayLength(env, audioCodecs) : 0;
    int next_dynamic = 96;
    jsize i;
    int k;
    g_codec_count = 0;
    g_hw_rate = hwSamplingRate;
    g_privacy = privacy ? 1 : 0;
    for (i = 0; i < count && g_codec_count < MAX_CODECS; i++) {
        jstring name = (jstring) (*env)->GetObjectArrayElement(env, audioCodecs, i);
        const char *chars;
        if (name == NULL) {
            continue;
        }
        chars = (*env)->GetStringUTFChars(env, name, NULL);
        for (k = 0; k < KNOWN_COUNT; k++) {
            if (strcasecmp(chars, KNOWN_CODECS[k].name) == 0) {
                int j, dup = 0;
                for (j = 0; j < g_codec_count; j++) {
                    if (g_codecs[j] == &KNOWN_CODECS[k]) {
                        dup = 1;
                    }
                }
                if (!dup) {
                    g_codecs[g_codec_count] = &KNOWN_CODECS[k];
                    g_payload_types[g_codec_count] = KNOWN_CODECS[k].static_pt >= 0
                            ? KNOWN_CODECS[k].static_pt : next_dynamic++;
                    g_codec_count++;
                }
                break;
            }
        }
        (*env)->ReleaseStringUTFChars(env, name, chars);
        (*env)->DeleteLocalRef(env, name);
    }
    if (g_codec_count == 0) {
        /* No usable codec named: G.711 is always there. */
        g_codecs[0] = &KNOWN_CODECS[4];
        g_payload_types[0] = 0;
        g_codec_count = 1;
    }
    log_line("player initialized");
    return 0;
}

JNIEXPORT void JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_uninitializePlayer(JNIEnv *env,
        jobject thiz)
{
    g_codec_count = 0;
    log_line("player uninitialized");
}

JNIEXPORT jint JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_openMediaSession(JNIEnv *env,
        jobject thiz, jint localPort, jint isIPv6)
{
    g_local_port = localPort;
    g_ipv6 = isIPv6 ? 1 : 0;
    g_opened = 1;
    g_started = 0;
    g_session_id = 0;
    g_remote_port = 0;
    g_remote_pt = -1;
    log_line("media session opened");
    call_back(env, thiz, "mediaSessionOpened");
    return 0;
}

/* All our codecs, in priority order, on the session's port. */
JNIEXPORT jstring JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_createSdpOffer(JNIEnv *env,
        jobject thiz)
{
    char sdp[SDP_SIZE];
    int i;
    sdp[0] = '\0';
    append_session_header(sdp);
    append(sdp, "m=audio %d %s", g_local_port, profile());
    for (i = 0; i < g_codec_count; i++) {
        append(sdp, " %d", g_payload_types[i]);
    }
    append(sdp, "\r\n");
    for (i = 0; i < g_codec_count; i++) {
        append_rtpmap(sdp, g_codecs[i], g_payload_types[i]);
    }
    if (g_privacy) {
        append_crypto(sdp);
    }
    append(sdp, "a=ptime:20\r\n");
    append(sdp, "a=sendrecv\r\n");
    return (*env)->NewStringUTF(env, sdp);
}

/* The first offered codec we have, with the offer's payload type; port 0 (media refused) when none. */
JNIEXPORT jstring JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_createSdpAnswer(JNIEnv *env,
        jobject thiz, jstring offer)
{
    char sdp[SDP_SIZE];
    int pts[32];
    int count, i, chosen = -1, chosen_pt = 0;
    const char *offer_text = offer != NULL ? (*env)->GetStringUTFChars(env, offer, NULL) : "";
    count = parse_audio(offer_text, g_remote_address, sizeof(g_remote_address), &g_remote_port, pts, 32);
    for (i = 0; i < count && chosen < 0; i++) {
        chosen = find_codec(offer_text, pts[i]);
        chosen_pt = pts[i];
    }
    if (offer != NULL) {
        (*env)->ReleaseStringUTFChars(env, offer, offer_text);
    }
    sdp[0] = '\0';
    append_session_header(sdp);
    if (chosen < 0) {
        append(sdp, "m=audio 0 %s 0\r\n", profile());
        g_remote_pt = -1;
    } else {
        append(sdp, "m=audio %d %s %d\r\n", g_local_port, profile(), chosen_pt);
        append_rtpmap(sdp, g_codecs[chosen], chosen_pt);
        if (g_privacy) {
            append_crypto(sdp);
        }
        append(sdp, "a=ptime:20\r\n");
        append(sdp, "a=sendrecv\r\n");
        g_remote_pt = chosen_pt;
    }
    return (*env)->NewStringUTF(env, sdp);
}

/* Zero when the answer accepts audio with one of the offered payload types. */
JNIEXPORT jint JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_setRemoteAnswer(JNIEnv *env,
        jobject thiz, jstring answer)
{
    int pts[32];
    int count, i, j, result = -1;
    const char *text;
    if (answer == NULL) {
        return -1;
    }
    text = (*env)->GetStringUTFChars(env, answer, NULL);
    count = parse_audio(text, g_remote_address, sizeof(g_remote_address), &g_remote_port, pts, 32);
    for (i = 0; i < count && result != 0; i++) {
        for (j = 0; j < g_codec_count; j++) {
            if (g_payload_types[j] == pts[i] && g_remote_port > 0) {
                g_remote_pt = pts[i];
                result = 0;
                break;
            }
        }
    }
    (*env)->ReleaseStringUTFChars(env, answer, text);
    return result;
}

JNIEXPORT jint JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_startMediaSession(JNIEnv *env,
        jobject thiz)
{
    if (!g_opened) {
        return -1;
    }
    g_started = 1;
    log_line("media session started");
    call_back(env, thiz, "mediaSessionStarted");
    return 0;
}

JNIEXPORT void JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_stopMediaSession(JNIEnv *env,
        jobject thiz)
{
    g_started = 0;
    log_line("media session stopped");
    call_back(env, thiz, "mediaSessionStopped");
}

JNIEXPORT void JNICALL
Java_fi_dormeza_rcshub_service_api_client_media_audio_NativeAudioPlayer_closeMediaSession(JNIEnv *env,
        jobject thiz)
{
    if (g_started) {
        g_started = 0;
        call_back(env, thiz, "mediaSessionStopped");
    }
    g_opened = 0;
    log_line("media session closed");
    call_back(env, thiz, "mediaSessionClosed");
}
