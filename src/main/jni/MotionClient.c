/*
 * MotionClient: the native side of NdkClass. One UDP socket talks to the relay server, which
 * also relays the camera (stubs/MotionServer.java stands in for both).
 *
 * Datagram format, both ways: a 20-byte header of five 32-bit big-endian integers
 *     command, result, arg1, arg2, arg3
 * then the payload: for COMMAND_MOTION_VIDEODATA one whole H.263 frame (arg1 is its lens),
 * for every other command zero or more NUL-terminated UTF-8 strings.
 * Commands are MainActivity's COMMAND_* codes. The client sends:
 *     COMMAND_CLIENT_LOGIN          strings account, password, local IP
 *     COMMAND_P2P_CALLSOMEONE       arg1 lens, string p2pid (the camera's password)
 *     COMMAND_CLIENT_GETCOMPRESSOR  arg1 lens, string p2pid: asks for the video
 *     COMMAND_CLIENT_SETLENS        arg1 lens
 *     COMMAND_CLIENT_RESPONSE       keep-alive
 *     COMMAND_CLIENT_LOGOUT         stop sending video
 * The server and camera answer with the codes that MainActivity.Processing handles; OnUdpRead
 * hands result, arg1 to arg3 and the first two strings on in Udp_Data_Info.
 */
#include <jni.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <poll.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <libavcodec/avcodec.h>

#define COMMAND_P2P_CALLSOMEONE 400
#define COMMAND_CLIENT_LOGIN 500
#define COMMAND_CLIENT_LOGOUT 501
#define COMMAND_CLIENT_SETLENS 502
#define COMMAND_CLIENT_RESPONSE 503
#define COMMAND_CLIENT_GETCOMPRESSOR 504
#define COMMAND_MOTION_VIDEODATA 602

#define HEADER_SIZE 20
#define READ_WAIT_MS 100

static int g_socket = -1;
static struct sockaddr_in g_peer;
static int g_bHavePeer = 0;
static int g_iCurLens = 0;
static int g_iWidth = 0;
static int g_iHeight = 0;
static AVCodecContext *g_decoder = NULL;
static AVFrame *g_frame = NULL;
static AVPacket *g_packet = NULL;

#define NDK(name) Java_com_wf200_motionclient_NdkClass_##name

static void put_int(unsigned char *p, int v)
{
    uint32_t n = htonl((uint32_t)v);
    memcpy(p, &n, 4);
}

static int get_int(const unsigned char *p)
{
    uint32_t n;
    memcpy(&n, p, 4);
    return (int)ntohl(n);
}

/* Sends one command to the server with up to three strings; nothing while no peer is known. */
static int send_command(int command, int arg1, const char *s1, const char *s2, const char *s3)
{
    unsigned char buf[1024];
    const char *strs[3] = { s1, s2, s3 };
    size_t len = HEADER_SIZE;
    int i;

    if (g_socket < 0 || !g_bHavePeer)
        return 0;
    memset(buf, 0, HEADER_SIZE);
    put_int(buf, command);
    put_int(buf + 8, arg1);
    for (i = 0; i < 3 && strs[i] != NULL; i++) {
        size_t n = strlen(strs[i]) + 1;
        if (len + n > sizeof(buf))
            return -1;
        memcpy(buf + len, strs[i], n);
        len += n;
    }
    return (int)sendto(g_socket, buf, len, 0, (struct sockaddr *)&g_peer, sizeof(g_peer));
}

static int send_with_string(JNIEnv *env, int command, int arg1, jstring str)
{
    const char *s = (*env)->GetStringUTFChars(env, str, NULL);
    int ret = send_command(command, arg1, s, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, str, s);
    return ret;
}

JNIEXPORT jint JNICALL NDK(CreateSocket)(JNIEnv *env, jobject self)
{
    struct sockaddr_in local;
    socklen_t len = sizeof(local);

    if (g_socket >= 0)
        close(g_socket);
    g_bHavePeer = 0;
    g_iCurLens = 0;
    g_socket = socket(AF_INET, SOCK_DGRAM, 0);
    if (g_socket < 0)
        return -1;
    memset(&local, 0, sizeof(local));
    local.sin_family = AF_INET;
    local.sin_addr.s_addr = htonl(INADDR_ANY);
    if (bind(g_socket, (struct sockaddr *)&local, sizeof(local)) < 0
            || getsockname(g_socket, (struct sockaddr *)&local, &len) < 0) {
        close(g_socket);
        g_socket = -1;
        return -1;
    }
    return ntohs(local.sin_port);
}

JNIEXPORT jint JNICALL NDK(CloseSocket)(JNIEnv *env, jobject self)
{
    if (g_socket >= 0)
        close(g_socket);
    g_socket = -1;
    return 0;
}

JNIEXPORT jint JNICALL NDK(LoginServer)(JNIEnv *env, jobject self, jstring strIP, jint port,
        jstring localIP, jstring username, jstring password)
{
    const char *ip = (*env)->GetStringUTFChars(env, strIP, NULL);
    const char *local = (*env)->GetStringUTFChars(env, localIP, NULL);
    const char *user = (*env)->GetStringUTFChars(env, username, NULL);
    const char *pass = (*env)->GetStringUTFChars(env, password, NULL);
    int ret = -1;

    memset(&g_peer, 0, sizeof(g_peer));
    g_peer.sin_family = AF_INET;
    g_peer.sin_port = htons((unsigned short)port);
    g_bHavePeer = inet_pton(AF_INET, ip, &g_peer.sin_addr) == 1;
    if (g_bHavePeer)
        ret = send_command(COMMAND_CLIENT_LOGIN, 0, user, pass, local);
    (*env)->ReleaseStringUTFChars(env, strIP, ip);
    (*env)->ReleaseStringUTFChars(env, localIP, local);
    (*env)->ReleaseStringUTFChars(env, username, user);
    (*env)->ReleaseStringUTFChars(env, password, pass);
    return ret;
}

JNIEXPORT jint JNICALL NDK(BeginP2P)(JNIEnv *env, jobject self, jstring p2pid, jint type)
{
    return send_with_string(env, COMMAND_P2P_CALLSOMEONE, type, p2pid);
}

JNIEXPORT jint JNICALL NDK(SendRequest)(JNIEnv *env, jobject self, jstring p2pid, jint type)
{
    return send_with_string(env, COMMAND_CLIENT_GETCOMPRESSOR, type, p2pid);
}

JNIEXPORT jint JNICALL NDK(SendRespone)(JNIEnv *env, jobject self)
{
    return send_command(COMMAND_CLIENT_RESPONSE, 0, NULL, NULL, NULL);
}

JNIEXPORT jint JNICALL NDK(SendDisconnect)(JNIEnv *env, jobject self)
{
    return send_command(COMMAND_CLIENT_LOGOUT, 0, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL NDK(ChangeCurLensID)(JNIEnv *env, jobject self, jint lensID)
{
    send_command(COMMAND_CLIENT_SETLENS, lensID, NULL, NULL, NULL);
}

JNIEXPORT jint JNICALL NDK(GetCurLensID)(JNIEnv *env, jobject self)
{
    return g_iCurLens;
}

JNIEXPORT jint JNICALL NDK(GetH263ImageWidth)(JNIEnv *env, jobject self)
{
    return g_iWidth;
}

JNIEXPORT jint JNICALL NDK(GetH263ImageHeight)(JNIEnv *env, jobject self)
{
    return g_iHeight;
}

JNIEXPORT jlong JNICALL NDK(GetTickCount)(JNIEnv *env, jobject self)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int clip(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* Writes the decoded YUV420P frame through Bitmap.setPixels when the bitmap has its size. */
static void frame_to_bitmap(JNIEnv *env, jobject bitmap, const AVFrame *f)
{
    jint *pixels;
    jintArray array;
    int x, y;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");

    if ((*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I")) != f->width
            || (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I")) != f->height) {
        (*env)->DeleteLocalRef(env, cls);
        return;
    }
    array = (*env)->NewIntArray(env, f->width * f->height);
    pixels = (*env)->GetIntArrayElements(env, array, NULL);
    for (y = 0; y < f->height; y++) {
        const unsigned char *py = f->data[0] + y * f->linesize[0];
        const unsigned char *pu = f->data[1] + (y / 2) * f->linesize[1];
        const unsigned char *pv = f->data[2] + (y / 2) * f->linesize[2];
        for (x = 0; x < f->width; x++) {
            int c = 298 * (py[x] - 16), d = pu[x / 2] - 128, e = pv[x / 2] - 128;
            pixels[y * f->width + x] = (jint)(0xFF000000u
                    | clip((c + 409 * e + 128) >> 8) << 16
                    | clip((c - 100 * d - 208 * e + 128) >> 8) << 8
                    | clip((c + 516 * d + 128) >> 8));
        }
    }
    (*env)->ReleaseIntArrayElements(env, array, pixels, 0);
    (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, f->width, 0, 0, f->width, f->height);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, cls);
}

/* Decodes one H.263 frame of lens; the bitmap takes it when it has the frame's size. */
static void decode_video(JNIEnv *env, jobject bitmap, unsigned char *data, int len, int lens)
{
    if (g_decoder == NULL) {
        g_decoder = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_H263));
        avcodec_open2(g_decoder, g_decoder->codec, NULL);
        g_frame = av_frame_alloc();
        g_packet = av_packet_alloc();
    }
    g_packet->data = data;
    g_packet->size = len;
    if (avcodec_send_packet(g_decoder, g_packet) < 0)
        return;
    while (avcodec_receive_frame(g_decoder, g_frame) == 0) {
        g_iWidth = g_frame->width;
        g_iHeight = g_frame->height;
        g_iCurLens = lens;
        if (bitmap != NULL)
            frame_to_bitmap(env, bitmap, g_frame);
    }
}

static void set_int(JNIEnv *env, jobject obj, jclass cls, const char *name, int v)
{
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), v);
}

/* Puts the NUL-terminated string at *pos (if any) into the field and moves past it. */
static void set_string(JNIEnv *env, jobject obj, jclass cls, const char *name,
        char *buf, int len, int *pos)
{
    jstring str = NULL;
    if (*pos < len) {
        char *end = memchr(buf + *pos, 0, len - *pos);
        if (end != NULL) {
            str = (*env)->NewStringUTF(env, buf + *pos);
            *pos = end - buf + 1;
        }
    }
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"), str);
    if (str != NULL)
        (*env)->DeleteLocalRef(env, str);
}

/* Waits a short time for one datagram; returns its command, or 0 when none came. */
JNIEXPORT jint JNICALL NDK(OnUdpRead)(JNIEnv *env, jobject self, jobject code, jobject bitmap)
{
    static unsigned char buf[65536];
    struct pollfd pfd;
    jclass cls;
    int len, command, pos = HEADER_SIZE;

    pfd.fd = g_socket;
    pfd.events = POLLIN;
    if (poll(&pfd, 1, READ_WAIT_MS) <= 0 || !(pfd.revents & POLLIN))
        return 0;
    len = (int)recv(pfd.fd, buf, sizeof(buf), 0);
    if (len < HEADER_SIZE)
        return 0;
    command = get_int(buf);
    cls = (*env)->GetObjectClass(env, code);
    set_int(env, code, cls, "result", get_int(buf + 4));
    set_int(env, code, cls, "iArg1", get_int(buf + 8));
    set_int(env, code, cls, "iArg2", get_int(buf + 12));
    set_int(env, code, cls, "iArg3", get_int(buf + 16));
    if (command == COMMAND_MOTION_VIDEODATA) {
        decode_video(env, bitmap, buf + HEADER_SIZE, len - HEADER_SIZE, get_int(buf + 8));
    } else {
        set_string(env, code, cls, "strArg1", (char *)buf, len, &pos);
        set_string(env, code, cls, "strArg2", (char *)buf, len, &pos);
    }
    (*env)->DeleteLocalRef(env, cls);
    return command;
}
