/*
 * Stand-in for libOS, the native library of package os: OSSocket's natives, the client side of
 * the SOAP socket to the product's web service, written here (stubs/server stands in for the
 * service). It connects directly or through an HTTP proxy's CONNECT tunnel, writes each request as
 * an HTTP/1.1 POST of a SOAP envelope, and a reader thread reports the responses through
 * OSSocket.handleEvent. OpenSSL does the TLS.
 */
#define _GNU_SOURCE
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/socket.h>
#include <openssl/ssl.h>
#include "common.h"

/* OSSocket's event ids */
enum { INPUT_STREAM_ERROR = -2, OUTPUT_STREAM_ERROR = -1, SOCKET_CONNECTED = 0,
       SOAP_RESPONCE_BEGIN = 1, SOAP_RESPONCE_BODY = 2, SOAP_REQUEST_END = 4,
       FILE_DOWNLOAD_LENGTH = 5, FILE_DOWNLOAD_BYTES = 6, SOAP_REQUEST_CANCEL_END = 7 };
#define PROXY_USRPWD_ERROR 2
#define WS_DOWNLOAD_FILE 12
#define PENDING 256

typedef struct {
    worker_t worker;
    callback_t cb;
    int fd;
    SSL_CTX *ctx;
    SSL *ssl;
    char host[256];
    int port;
    pthread_mutex_t lock;        /* guards the flags and the pending requests */
    pthread_cond_t resumed;
    pthread_mutex_t ssl_lock;    /* one SSL call at a time */
    pthread_mutex_t write_lock;
    int paused, cancel, closing, read_shut, call_exist, reading;
    int failed;                  /* a broken connection is being reported: by a send, or by the
                                    reader until its handler returns */
    int users;                   /* the natives using it now: it is freed only once none is */
    int pending[PENDING];        /* the types of the requests sent and not yet answered */
    int first, count;
    jlong requests;
    unsigned char buffer[8192];  /* what was read and not yet used */
    int start, end;
} sock_t;

static pthread_mutex_t g_users = PTHREAD_MUTEX_INITIALIZER;   /* guards each socket's users */

/* the socket of a handle, counted as used until sock_done; NULL when unknown */
static sock_t *sock_use(jlong handle)
{
    pthread_mutex_lock(&g_users);
    sock_t *s = handle_get(handle, H_SOCKET);
    if (s != NULL)
        s->users++;
    pthread_mutex_unlock(&g_users);
    return s;
}

static void sock_done(sock_t *s)
{
    pthread_mutex_lock(&g_users);
    s->users--;
    pthread_mutex_unlock(&g_users);
}

static void sock_free(void *p)
{
    sock_t *s = p;
    for (;;) {   /* a native still using it (sendSoap on another thread) ends first */
        pthread_mutex_lock(&g_users);
        int users = s->users;
        pthread_mutex_unlock(&g_users);
        if (users == 0)
            break;
        usleep(1000);
    }
    if (s->ssl != NULL)
        SSL_free(s->ssl);
    if (s->ctx != NULL)
        SSL_CTX_free(s->ctx);
    if (s->fd >= 0)
        close(s->fd);
    cb_free(jenv(), &s->cb);
    pthread_mutex_destroy(&s->lock);
    pthread_mutex_destroy(&s->ssl_lock);
    pthread_mutex_destroy(&s->write_lock);
    pthread_cond_destroy(&s->resumed);
    free(s);
}

static void sock_release(void *p)
{
    sock_t *s = p;
    pthread_mutex_lock(&s->lock);
    s->closing = 1;
    pthread_cond_broadcast(&s->resumed);
    pthread_mutex_unlock(&s->lock);
    shutdown(s->fd, SHUT_RDWR);   /* wakes the reader */
    worker_release(&s->worker, sock_free, s);
}

static int tcp_connect(const char *host, int port)
{
    struct addrinfo hints = { 0 }, *list, *a;
    char service[8];
    int fd = -1;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &list) != 0)
        return -1;
    for (a = list; a != NULL && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(list);
    return fd;
}

static jstring java_text(JNIEnv *env, const void *bytes, int length, const char *charset)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    jbyteArray a = java_bytes(env, bytes, length);
    jstring name = (*env)->NewStringUTF(env, charset);
    jstring text = (*env)->NewObject(env, string, init, a, name);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, string);
    return text;
}

static void event(JNIEnv *env, callback_t *cb, int id, jstring data)
{
    cb_call_void(env, cb, "handleEvent", "(ILjava/lang/String;)V", id, data);
    if (data != NULL)
        (*env)->DeleteLocalRef(env, data);
}

static jstring number(JNIEnv *env, long n)
{
    char text[24];
    snprintf(text, sizeof(text), "%ld", n);
    return (*env)->NewStringUTF(env, text);
}

/* ---------------------------------------------------------------- reading and writing */

/* a TLS socket's descriptor doesn't block: an SSL call that wants bytes, or room, to go on has let
   go of the SSL lock and waits for them here; 1 when it is to be made again */
static int ssl_wait(sock_t *s, int error)
{
    if (error != SSL_ERROR_WANT_READ && error != SSL_ERROR_WANT_WRITE)
        return 0;
    struct pollfd p = { s->fd, error == SSL_ERROR_WANT_READ ? POLLIN : POLLOUT, 0 };
    poll(&p, 1, 200);
    return 1;
}

static int write_all(sock_t *s, const char *data, int length)
{
    pthread_mutex_lock(&s->write_lock);
    int done = 0;
    while (done < length) {
        int n;
        if (s->ssl != NULL) {
            pthread_mutex_lock(&s->ssl_lock);
            n = SSL_write(s->ssl, data + done, length - done);
            int error = n <= 0 ? SSL_get_error(s->ssl, n) : SSL_ERROR_NONE;
            pthread_mutex_unlock(&s->ssl_lock);
            if (ssl_wait(s, error))
                continue;
        } else {
            n = send(s->fd, data + done, length - done, MSG_NOSIGNAL);
        }
        if (n <= 0)
            break;
        done += n;
    }
    pthread_mutex_unlock(&s->write_lock);
    return done == length;
}

/* waits while paused; 0 once the socket closes */
static int resumed(sock_t *s)
{
    pthread_mutex_lock(&s->lock);
    while (s->paused && !s->closing)
        pthread_cond_wait(&s->resumed, &s->lock);
    int closing = s->closing;
    pthread_mutex_unlock(&s->lock);
    return !closing && s->worker.running;
}

/* fills the buffer, holding what came while paused; 0 at the end of the stream or on an error */
static int fill(sock_t *s)
{
    for (;;) {
        if (!resumed(s))
            return 0;
        int n;
        if (s->ssl == NULL) {
            n = recv(s->fd, s->buffer, sizeof(s->buffer), 0);
        } else {
            /* the SSL object is shared with the writer, and the descriptor doesn't block: a read
               that wants more bytes (a part of a record, or no application data) lets go of it and
               waits for them in poll, so a write always gets its turn */
            pthread_mutex_lock(&s->ssl_lock);
            n = SSL_read(s->ssl, s->buffer, sizeof(s->buffer));
            int error = n <= 0 ? SSL_get_error(s->ssl, n) : SSL_ERROR_NONE;
            pthread_mutex_unlock(&s->ssl_lock);
            if (ssl_wait(s, error))
                continue;
        }
        if (n <= 0 || !resumed(s))
            return 0;
        s->start = 0;
        s->end = n;
        return n;
    }
}

/* one line without its CRLF into line; -1 at the end of the stream */
static int read_line(sock_t *s, char *line, int size)
{
    int n = 0;
    for (;;) {
        if (s->start == s->end && fill(s) == 0)
            return -1;
        char c = s->buffer[s->start++];
        if (c == '\n')
            break;
        if (c != '\r' && n < size - 1)
            line[n++] = c;
    }
    line[n] = 0;
    return n;
}

/* up to size bytes of what was read; 0 at the end of the stream */
static int read_some(sock_t *s, unsigned char *out, int size)
{
    if (s->start == s->end && fill(s) == 0)
        return 0;
    int n = s->end - s->start < size ? s->end - s->start : size;
    memcpy(out, s->buffer + s->start, n);
    s->start += n;
    return n;
}

/* ---------------------------------------------------------------- the reader */

/* the type of the request that a response answers, -1 when none was sent */
static int pop_request(sock_t *s)
{
    int type = -1;
    pthread_mutex_lock(&s->lock);
    if (s->count > 0) {
        type = s->pending[s->first];
        s->first = (s->first + 1) % PENDING;
        s->count--;
    }
    s->reading = 1;
    pthread_mutex_unlock(&s->lock);
    return type;
}

static int cancelled(sock_t *s)
{
    pthread_mutex_lock(&s->lock);
    int c = s->cancel;
    pthread_mutex_unlock(&s->lock);
    return c;
}

/* reads one response and reports it; 0 when the stream ended */
static int response(JNIEnv *env, sock_t *s)
{
    char line[1024];
    long length = -1;
    int code = 0;
    if (read_line(s, line, sizeof(line)) < 0)
        return 0;
    if (line[0] == 0)
        return 1;
    int type = pop_request(s);
    sscanf(line, "HTTP/%*s %d", &code);
    int n;
    while ((n = read_line(s, line, sizeof(line))) > 0)
        if (strncasecmp(line, "Content-Length:", 15) == 0)
            length = atol(line + 15);
    if (n < 0)
        return 0;
    if (!cancelled(s))
        event(env, &s->cb, SOAP_RESPONCE_BEGIN, number(env, code));

    int file = type == WS_DOWNLOAD_FILE && code == 200;
    if (file && !cancelled(s) && s->worker.running)
        event(env, &s->cb, FILE_DOWNLOAD_LENGTH, number(env, length));
    size_t size = 0, used = 0;
    unsigned char *body = NULL, piece[8192];
    long left = length;
    while (left != 0 && s->worker.running) {
        int got = read_some(s, piece, left < 0 || left > (long)sizeof(piece) ? (int)sizeof(piece) : (int)left);
        if (got == 0)
            break;
        if (left > 0)
            left -= got;
        if (cancelled(s))
            continue;   /* a cancelled response is read and dropped */
        if (file) {
            event(env, &s->cb, FILE_DOWNLOAD_BYTES, java_text(env, piece, got, "ISO-8859-1"));
        } else {
            if (used + got > size) {
                size = (used + got) * 2;
                body = realloc(body, size);
            }
            memcpy(body + used, piece, got);
            used += got;
        }
    }
    if (left > 0) {
        free(body);
        return 0;
    }
    if (!file && !cancelled(s) && s->worker.running)
        event(env, &s->cb, SOAP_RESPONCE_BODY, java_text(env, body, used, "UTF-8"));
    free(body);
    if (s->worker.running) {
        pthread_mutex_lock(&s->lock);
        int was_cancelled = s->cancel;
        s->cancel = s->reading = 0;
        pthread_mutex_unlock(&s->lock);
        event(env, &s->cb, was_cancelled ? SOAP_REQUEST_CANCEL_END : SOAP_REQUEST_END, NULL);
    }
    return length >= 0;   /* without a length the body ran to the end of the stream */
}

static void *run_reader(void *p)
{
    sock_t *s = p;
    JNIEnv *env = jenv();
    while (s->worker.running && response(env, s))
        ;
    /* no report while a failed send reports: its handler closes the socket and waits for this
       thread, which then must not wait for that handler's lock */
    pthread_mutex_lock(&s->lock);
    int report = s->worker.running && !s->closing && !s->read_shut && !s->failed;
    s->failed |= report;
    pthread_mutex_unlock(&s->lock);
    if (report) {
        event(env, &s->cb, INPUT_STREAM_ERROR, (*env)->NewStringUTF(env, "connection closed"));
        /* handled: the thread only ends now, so a send that fails after this reports it */
        pthread_mutex_lock(&s->lock);
        s->failed = 0;
        pthread_mutex_unlock(&s->lock);
    }
    return worker_end(&s->worker);
}

/* ---------------------------------------------------------------- proxy */

/* the proxy's reply head, up to its empty line; the status code, 0 when there is none */
static int proxy_reply(int fd, char *head, int size)
{
    int n = 0, code = 0;
    while (n < size - 1 && recv(fd, head + n, 1, 0) == 1) {
        n++;
        if (n >= 4 && memcmp(head + n - 4, "\r\n\r\n", 4) == 0)
            break;
    }
    head[n] = 0;
    sscanf(head, "HTTP/%*s %d", &code);
    /* a body of the reply is read and dropped */
    char *length = strcasestr(head, "\r\nContent-Length:");
    for (long left = length != NULL ? atol(length + 17) : 0; left > 0; left--) {
        char c;
        if (recv(fd, &c, 1, 0) != 1)
            break;
    }
    return code;
}

/* asks the Java side for the bytes to send the proxy: getProxyMessage(code, head) */
static jbyteArray proxy_message(JNIEnv *env, callback_t *cb, int code, const char *head)
{
    jstring text = head != NULL ? (*env)->NewStringUTF(env, head) : NULL;
    jbyteArray message = cb_call_object(env, cb, "getProxyMessage", "(ILjava/lang/String;)[B",
                                        code, text);
    if (text != NULL)
        (*env)->DeleteLocalRef(env, text);
    return message;
}

static int send_message(JNIEnv *env, int fd, jbyteArray message)
{
    int length;
    char *bytes = java_copy(env, message, &length);
    int sent = send(fd, bytes, length, MSG_NOSIGNAL) == length;
    free(bytes);
    (*env)->DeleteLocalRef(env, message);
    return sent;
}

/* a tunnel through the proxy to the socket's host: the connected descriptor, or -1 */
static int proxy_tunnel(JNIEnv *env, sock_t *s, const char *proxy, int port)
{
    char head[4096];
    int fd = tcp_connect(proxy, port);
    jbyteArray message = proxy_message(env, &s->cb, 0, NULL);
    for (int attempt = 0; fd >= 0 && message != NULL; attempt++) {
        if (!send_message(env, fd, message))
            break;
        int code = proxy_reply(fd, head, sizeof(head));
        if (code == 200)
            return fd;
        if (code == 407 && attempt > 0) {
            cb_call_void(env, &s->cb, "setProxyError", "(B)V", (jbyte)PROXY_USRPWD_ERROR);
            break;
        }
        /* a 407 is answered with credentials; any other reply makes getProxyMessage fail */
        message = proxy_message(env, &s->cb, code, head);
        char c;
        if (message != NULL && (strcasestr(head, "\r\nConnection: close") != NULL
                                || recv(fd, &c, 1, MSG_PEEK | MSG_DONTWAIT) == 0)) {
            close(fd);   /* the proxy closed its side: the answer goes on a new connection */
            fd = tcp_connect(proxy, port);
        }
    }
    if (fd >= 0)
        close(fd);
    return -1;
}

/* ---------------------------------------------------------------- OSSocket's natives */

JNIEXPORT jlong JNICALL Java_os_io_OSSocket_create(JNIEnv *env, jobject self, jboolean ssl,
        jstring hostName, jshort port, jstring proxyHost, jint proxyPort, jstring user,
        jstring password)
{
    if (hostName == NULL)
        return 0;
    sock_t *s = calloc(1, sizeof(sock_t));
    s->fd = -1;
    pthread_mutex_init(&s->lock, NULL);
    pthread_mutex_init(&s->ssl_lock, NULL);
    pthread_mutex_init(&s->write_lock, NULL);
    pthread_cond_init(&s->resumed, NULL);
    const char *host = (*env)->GetStringUTFChars(env, hostName, NULL);
    snprintf(s->host, sizeof(s->host), "%s", host);
    (*env)->ReleaseStringUTFChars(env, hostName, host);
    s->port = (unsigned short)port;   /* OSSocket casts the port to short */
    if (!cb_init(env, &s->cb, self, "os/io/OSSocket")) {
        sock_free(s);
        return 0;
    }
    const char *proxy = proxyHost != NULL ? (*env)->GetStringUTFChars(env, proxyHost, NULL) : NULL;
    if (proxy != NULL && proxy[0] != 0)
        s->fd = proxy_tunnel(env, s, proxy, proxyPort & 0xFFFF);
    else
        s->fd = tcp_connect(s->host, s->port);
    if (proxy != NULL)
        (*env)->ReleaseStringUTFChars(env, proxyHost, proxy);
    if (s->fd >= 0 && ssl) {
        s->ctx = SSL_CTX_new(TLS_client_method());
        s->ssl = SSL_new(s->ctx);
        SSL_set_fd(s->ssl, s->fd);
        SSL_set_tlsext_host_name(s->ssl, s->host);
        if (SSL_connect(s->ssl) != 1) {
            close(s->fd);
            s->fd = -1;
        } else {
            fcntl(s->fd, F_SETFL, fcntl(s->fd, F_GETFL) | O_NONBLOCK);
        }
    }
    /* the connection is reported here, as the connect that succeeds, and the reader (which takes
       this lock first) reports nothing before it */
    pthread_mutex_lock(&s->lock);
    int started = s->fd >= 0 && worker_start(&s->worker, run_reader, s);
    if (started)
        event(env, &s->cb, SOCKET_CONNECTED, NULL);
    pthread_mutex_unlock(&s->lock);
    if (!started) {
        sock_free(s);
        return 0;
    }
    return handle_new(s, H_SOCKET, sock_release);
}

/* appends text to the growing buffer *out, XML-escaped where escape is set */
static void append(char **out, size_t *used, size_t *size, const char *text, int escape)
{
    for (; *text; text++) {
        const char *e = !escape ? NULL : *text == '&' ? "&amp;" : *text == '<' ? "&lt;"
                        : *text == '>' ? "&gt;" : *text == '"' ? "&quot;" : *text == '\'' ? "&apos;" : NULL;
        size_t n = e != NULL ? strlen(e) : 1;
        if (*used + n + 1 > *size) {
            *size = (*used + n + 1) * 2;
            *out = realloc(*out, *size);
        }
        memcpy(*out + *used, e != NULL ? e : text, n);
        *used += n;
    }
}

JNIEXPORT jlong JNICALL Java_os_io_OSSocket_sendSoap(JNIEnv *env, jobject self, jlong handle,
        jint type, jobjectArray params)
{
    sock_t *s = sock_use(handle);
    if (s == NULL)
        return 0;
    size_t size = 512, used = 0;
    char *body = malloc(size), request_type[64];
    append(&body, &used, &size, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
           "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>", 0);
    snprintf(request_type, sizeof(request_type), "<Request type=\"%d\">", type);
    append(&body, &used, &size, request_type, 0);
    int count = params != NULL ? (*env)->GetArrayLength(env, params) : 0;
    for (int i = 0; i < count; i++) {   /* the parameters in their order */
        jstring p = (*env)->GetObjectArrayElement(env, params, i);
        const char *text = p != NULL ? (*env)->GetStringUTFChars(env, p, NULL) : "";
        append(&body, &used, &size, "<param>", 0);
        append(&body, &used, &size, text, 1);
        append(&body, &used, &size, "</param>", 0);
        if (p != NULL) {
            (*env)->ReleaseStringUTFChars(env, p, text);
            (*env)->DeleteLocalRef(env, p);
        }
    }
    append(&body, &used, &size, "</Request></soap:Body></soap:Envelope>", 0);

    char head[512];
    int head_length = snprintf(head, sizeof(head),
                               "POST / HTTP/1.1\r\nHost: %s:%d\r\n"
                               "Content-Type: text/xml; charset=utf-8\r\nSOAPAction: \"%d\"\r\n"
                               "Content-Length: %zu\r\n\r\n", s->host, s->port, type, used);
    pthread_mutex_lock(&s->lock);
    int queued = s->count < PENDING;
    if (queued) {
        s->pending[(s->first + s->count) % PENDING] = type;
        s->count++;
    }
    jlong request = ++s->requests;
    pthread_mutex_unlock(&s->lock);
    int sent = queued && write_all(s, head, head_length) && write_all(s, body, used);
    pthread_mutex_lock(&s->lock);
    int report = !sent && !s->failed;   /* not while the reader reports the connection broken */
    s->failed |= report;
    pthread_mutex_unlock(&s->lock);
    sock_done(s);
    free(body);
    if (!sent) {
        /* the handler may close the socket: s is not touched after it */
        callback_t socket = { self, (*env)->FindClass(env, "os/io/OSSocket") };
        if (report)
            event(env, &socket, OUTPUT_STREAM_ERROR, (*env)->NewStringUTF(env, "write failed"));
        return 0;
    }
    return request;
}

JNIEXPORT void JNICALL Java_os_io_OSSocket_close(JNIEnv *env, jobject self, jlong handle)
{
    sock_t *s = handle_take(handle, H_SOCKET);
    if (s != NULL)
        sock_release(s);
}

JNIEXPORT void JNICALL Java_os_io_OSSocket_shutdownRead(JNIEnv *env, jobject self, jlong handle)
{
    sock_t *s = sock_use(handle);
    if (s == NULL)
        return;
    pthread_mutex_lock(&s->lock);
    s->read_shut = 1;
    pthread_mutex_unlock(&s->lock);
    shutdown(s->fd, SHUT_RD);
    sock_done(s);
}

JNIEXPORT void JNICALL Java_os_io_OSSocket_pause(JNIEnv *env, jobject self, jlong handle,
                                                 jboolean state)
{
    sock_t *s = sock_use(handle);
    if (s == NULL)
        return;
    pthread_mutex_lock(&s->lock);
    s->paused = state;
    pthread_cond_broadcast(&s->resumed);
    pthread_mutex_unlock(&s->lock);
    sock_done(s);
}

JNIEXPORT void JNICALL Java_os_io_OSSocket_cancel(JNIEnv *env, jobject self, jlong handle)
{
    sock_t *s = sock_use(handle);
    if (s == NULL)
        return;
    pthread_mutex_lock(&s->lock);
    /* the response being read, else that of the oldest request still unanswered */
    s->cancel = s->reading || s->count > 0;
    pthread_mutex_unlock(&s->lock);
    sock_done(s);
}

JNIEXPORT void JNICALL Java_os_io_OSSocket_setCallExist(JNIEnv *env, jobject self, jlong handle,
                                                        jboolean flag)
{
    sock_t *s = sock_use(handle);
    if (s != NULL) {
        s->call_exist = flag;
        sock_done(s);
    }
}
