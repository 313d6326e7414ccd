/*
 * Stand-in for the Octopus card reader's native library libocrl.so (served by no registry).
 * The reader is a device: this simulates one with a card of HK$500.0 laid on it, speaking the
 * JSON commands the app sends (trans.request / trans.perform / trans.cancel for deduct,
 * card.enquiry and settle; config.get / config.set; system.upgrade; display.img). A perform is
 * "processing" once, as while the card is being tapped, then done. Amounts are in dimes.
 * jniocrl.c builds the same reader as libjniocrl.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CARD_ID 10003127
#define MAX_LOGS 8

static int connected = 0;
static int balance = 5000;
static int deduct_count = 0, deduct_total = 0;
static int log_amount[MAX_LOGS], log_count = 0;
static char log_time[MAX_LOGS][20];

static int tx_seq = 0, tx_polls = 0, tx_value = 0;
static char tx_type[16] = "";

static int json_int(const char *json, const char *key, int fallback) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\":", key);
    const char *p = strstr(json, pattern);
    return p ? atoi(p + strlen(pattern)) : fallback;
}

static int has(const char *json, const char *text) { return strstr(json, text) != NULL; }

static void now(char *date, char *clock) {
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    strftime(date, 11, "%Y-%m-%d", &tm);
    strftime(clock, 9, "%H:%M:%S", &tm);
}

/* Answers one command into out (of size len); returns the answer's length or -3 when too small. */
static int exchange(const char *cmd, char *out, int len) {
    char buf[4096], date[11], clock[9];
    now(date, clock);
    if (!connected) {
        snprintf(buf, sizeof buf, "{\"result\":\"fail\",\"errorMessage\":[\"Reader not connected\"]}");
    } else if (has(cmd, "\"trans.request\"")) {
        strcpy(tx_type, has(cmd, "\"deduct\"") ? "deduct" : has(cmd, "\"card.enquiry\"") ? "enquiry" : "settle");
        tx_value = json_int(cmd, "transactionValue", 0);
        tx_polls = 0;
        snprintf(buf, sizeof buf, "{\"result\":\"ok\",\"transactionId\":\"TX%06d\"}", ++tx_seq);
    } else if (has(cmd, "\"trans.cancel\"")) {
        tx_type[0] = 0;
        snprintf(buf, sizeof buf, "{\"result\":\"ok\"}");
    } else if (has(cmd, "\"trans.perform\"")) {
        if (!tx_type[0]) {
            snprintf(buf, sizeof buf, "{\"result\":\"fail\",\"retry\":false,\"errorMessage\":[\"No transaction\"]}");
        } else if (tx_polls++ == 0) {
            snprintf(buf, sizeof buf, "{\"result\":\"processing\"}");
        } else if (!strcmp(tx_type, "deduct")) {
            if (tx_value <= 0 || tx_value > balance) {
                snprintf(buf, sizeof buf, "{\"result\":\"fail\",\"retry\":false,\"errorMessage\":[\"Insufficient value on card\"]}");
            } else {
                balance -= tx_value;
                deduct_count++;
                deduct_total += tx_value;
                int slot = log_count++ % MAX_LOGS;
                log_amount[slot] = -tx_value;
                snprintf(log_time[slot], sizeof log_time[slot], "%s %s", date, clock);
                snprintf(buf, sizeof buf,
                    "{\"result\":\"ok\",\"transactionId\":\"TX%06d\",\"transactionData\":{\"cardId\":%d,\"remainingValue\":%d,"
                    "\"transactionValue\":%d,\"date\":\"%s\",\"time\":\"%s\",\"deviceId\":\"SIM-001\",\"lastAddValueType\":1,"
                    "\"lastAddValueDate\":\"%s\",\"schemeName\":[]},\"printData\":[{\"type\":\"line\",\"format\":0,"
                    "\"values\":[\"Octopus no. %d\",\"\",\"\\u516b\\u9054\\u901a\\u865f\\u78bc %d\",\"\"]}]}",
                    tx_seq, CARD_ID, balance, tx_value, date, clock, date, CARD_ID, CARD_ID);
            }
            tx_type[0] = 0;
        } else if (!strcmp(tx_type, "enquiry")) {
            int n = snprintf(buf, sizeof buf, "{\"result\":\"ok\",\"transactionData\":{\"cardId\":%d,\"remainingValue\":%d},\"transactionLogs\":[",
                CARD_ID, balance);
            for (int i = 0; i < 4 && i < log_count; i++) {
                int slot = (log_count - 1 - i) % MAX_LOGS;
                n += snprintf(buf + n, sizeof buf - n, "%s{\"date\":\"%.10s\",\"time\":\"%s\",\"amount\":%d,\"machineId\":\"SIM-001\"}",
                    i ? "," : "", log_time[slot], log_time[slot] + 11, log_amount[slot]);
            }
            snprintf(buf + n, sizeof buf - n, "]}");
            tx_type[0] = 0;
        } else {
            snprintf(buf, sizeof buf, "{\"result\":\"ok\",\"settlementData\":{\"date\":\"%s\",\"time\":\"%s\",\"deductCount\":%d,"
                "\"deductTotal\":%d,\"addValueCount\":0,\"addValueTotal\":0,\"xfilename\":\"XF%s.dat\"}}",
                date, clock, deduct_count, deduct_total, date);
            deduct_count = deduct_total = 0;
            tx_type[0] = 0;
        }
    } else if (has(cmd, "\"config.get\"")) {
        snprintf(buf, sizeof buf, "{\"result\":\"ok\",\"deviceId\":\"SIM-001\",\"firmwareVersion\":\"sim-1.0\"}");
    } else if (has(cmd, "\"system.upgrade\"")) {
        snprintf(buf, sizeof buf, "{\"result\":\"ok\",\"upgrade\":\"up-to-date\"}");
    } else if (has(cmd, "\"config.set\"") || has(cmd, "\"display.img\"")) {
        snprintf(buf, sizeof buf, "{\"result\":\"ok\"}");
    } else {
        snprintf(buf, sizeof buf, "{\"result\":\"fail\",\"errorMessage\":[\"Unknown command\"]}");
    }
    int n = (int) strlen(buf);
    if (n + 1 > len) return -3;
    memcpy(out, buf, n + 1);
    return n;
}

static int do_connect(const char *port) { connected = port != NULL; return connected ? 0 : -1; }

/* com.brabeto.tech.ocrl.OcrlLib */

JNIEXPORT jint JNICALL Java_com_brabeto_tech_ocrl_OcrlLib_connect(JNIEnv *env, jclass cls, jstring port) {
    const char *p = port ? (*env)->GetStringUTFChars(env, port, NULL) : NULL;
    int r = do_connect(p);
    if (p) (*env)->ReleaseStringUTFChars(env, port, p);
    return r;
}

JNIEXPORT void JNICALL Java_com_brabeto_tech_ocrl_OcrlLib_disconnect(JNIEnv *env, jclass cls) { connected = 0; }

static jint exchange_arrays(JNIEnv *env, jbyteArray cmd, jbyteArray rsp, jint size) {
    static char pending[4096];
    char out[4096];
    if (cmd != NULL) {
        jsize n = (*env)->GetArrayLength(env, cmd);
        if (n >= (jsize) sizeof pending) n = sizeof pending - 1;
        (*env)->GetByteArrayRegion(env, cmd, 0, n, (jbyte *) pending);
        pending[n] = 0;
    }
    int r = exchange(pending, out, sizeof out);
    if (r < 0) return r;
    if (r + 1 > size) return -3;
    (*env)->SetByteArrayRegion(env, rsp, 0, r + 1, (const jbyte *) out);
    /* The reader's status: 0 once the answer is in rsp. */
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brabeto_tech_ocrl_OcrlLib_cmdExchange(JNIEnv *env, jclass cls, jbyteArray cmd, jbyteArray rsp, jint size) {
    return exchange_arrays(env, cmd, rsp, size);
}

JNIEXPORT void JNICALL Java_com_brabeto_tech_ocrl_OcrlLib_setLogDirectory(JNIEnv *env, jclass cls, jstring dir) {}

JNIEXPORT jint JNICALL Java_com_brabeto_tech_ocrl_OcrlLib_fileExchange(JNIEnv *env, jclass cls, jstring src, jstring des) {
    return connected ? 0 : -1;
}
