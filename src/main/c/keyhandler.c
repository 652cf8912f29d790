/*
 * The SDK's key library (JNI for com.cmcc.sso.auth.KeyHandlerNative).
 *
 * It derives the session key (ks) of a login, keeps it in one file per ks name in the ks
 * folder, and computes app tokens from it. Hash is CodecUtil.hash (MD5 hex of the UTF-8 text),
 * called back through JNI:
 *   e (password, SMS code):              ks = hash(ha1:nonce:cnonce)
 *   f, g, h (wap, handshake/datasms, gba): ks = hash(nonce:x), x the cnonce or rand sent
 *   a ks is kept only when mac == hash(ks:authHeader)
 *   d: token = hash(ks:passid:appid:sqn) and one end character, which getToken drops
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define KS_LEN 32

static char ks_dir[4096];

/* hash(text) through CodecUtil.hash; the result is malloc'd, or NULL */
static char *hash(JNIEnv *env, const char *text) {
    jclass codec = (*env)->FindClass(env, "com/cmcc/sso/net/CodecUtil");
    if (codec == NULL) {
        return NULL;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, codec, "hash", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring input = (*env)->NewStringUTF(env, text);
    jstring output = (jstring) (*env)->CallStaticObjectMethod(env, codec, method, input);
    char *result = NULL;
    if (output != NULL && !(*env)->ExceptionCheck(env)) {
        const char *chars = (*env)->GetStringUTFChars(env, output, NULL);
        result = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, output, chars);
    }
    return result;
}

/* the strings joined by ':'; malloc'd */
static char *join(int count, const char **parts) {
    size_t length = 1;
    for (int i = 0; i < count; i++) {
        length += strlen(parts[i]) + 1;
    }
    char *text = calloc(length, 1);
    for (int i = 0; i < count; i++) {
        if (i > 0) {
            strcat(text, ":");
        }
        strcat(text, parts[i]);
    }
    return text;
}

static char *ks_path(const char *ks_name) {
    char *path = malloc(strlen(ks_dir) + strlen(ks_name) + 2);
    sprintf(path, "%s/%s", ks_dir, ks_name);
    return path;
}

/* hash of the strings joined by ':' */
static char *hash_of(JNIEnv *env, int count, const char **parts) {
    char *text = join(count, parts);
    char *result = hash(env, text);
    free(text);
    return result;
}

/* keeps ks under ks_name when mac == hash(ks:authHeader) */
static jboolean keep_if_valid(JNIEnv *env, jstring jks_name, const char *ks, jstring jauth, jstring jmac) {
    if (ks == NULL || jks_name == NULL || jauth == NULL || jmac == NULL) {
        return JNI_FALSE;
    }
    const char *auth = (*env)->GetStringUTFChars(env, jauth, NULL);
    const char *mac = (*env)->GetStringUTFChars(env, jmac, NULL);
    const char *parts[] = { ks, auth };
    char *expected = hash_of(env, 2, parts);
    jboolean valid = expected != NULL && strcmp(expected, mac) == 0;
    (*env)->ReleaseStringUTFChars(env, jauth, auth);
    (*env)->ReleaseStringUTFChars(env, jmac, mac);
    free(expected);
    if (valid) {
        const char *ks_name = (*env)->GetStringUTFChars(env, jks_name, NULL);
        char *path = ks_path(ks_name);
        FILE *file = fopen(path, "w");
        valid = file != NULL && fputs(ks, file) >= 0;
        if (file != NULL) {
            fclose(file);
        }
        free(path);
        (*env)->ReleaseStringUTFChars(env, jks_name, ks_name);
    }
    return valid;
}

/* ks = hash of the given Java strings joined by ':' */
static char *derive(JNIEnv *env, int count, jstring *strings) {
    const char *parts[3];
    for (int i = 0; i < count; i++) {
        if (strings[i] == NULL) {
            for (int j = 0; j < i; j++) {
                (*env)->ReleaseStringUTFChars(env, strings[j], parts[j]);
            }
            return NULL;
        }
        parts[i] = (*env)->GetStringUTFChars(env, strings[i], NULL);
    }
    char *ks = hash_of(env, count, parts);
    for (int i = 0; i < count; i++) {
        (*env)->ReleaseStringUTFChars(env, strings[i], parts[i]);
    }
    return ks;
}

static jboolean two_part(JNIEnv *env, jstring ks_name, jstring nonce, jstring x, jstring auth, jstring mac) {
    jstring strings[] = { nonce, x };
    char *ks = derive(env, 2, strings);
    jboolean kept = keep_if_valid(env, ks_name, ks, auth, mac);
    free(ks);
    return kept;
}

JNIEXPORT void JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_a(JNIEnv *env, jclass cls, jstring dir) {
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(ks_dir, sizeof(ks_dir), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
}

/* deletes every ks file: the files whose name is a 32-digit hex hash */
JNIEXPORT void JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_b(JNIEnv *env, jclass cls) {
    DIR *dir = opendir(ks_dir);
    if (dir == NULL) {
        return;
    }
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        const char *name = entry->d_name;
        if (strlen(name) == KS_LEN && strspn(name, "0123456789abcdef") == KS_LEN) {
            char *path = ks_path(name);
            unlink(path);
            free(path);
        }
    }
    closedir(dir);
}

JNIEXPORT jboolean JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_e(JNIEnv *env, jclass cls,
        jstring ks_name, jstring ha1, jstring nonce, jstring cnonce, jlong lifetime, jstring btid,
        jlong sqn, jstring auth, jstring mac) {
    jstring strings[] = { ha1, nonce, cnonce };
    char *ks = derive(env, 3, strings);
    jboolean kept = keep_if_valid(env, ks_name, ks, auth, mac);
    free(ks);
    return kept;
}

JNIEXPORT jboolean JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_f(JNIEnv *env, jclass cls,
        jstring ks_name, jstring nonce, jstring x, jlong lifetime, jstring btid, jlong sqn,
        jstring auth, jstring mac) {
    return two_part(env, ks_name, nonce, x, auth, mac);
}

JNIEXPORT jboolean JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_g(JNIEnv *env, jclass cls,
        jstring ks_name, jstring nonce, jstring x, jlong lifetime, jstring btid, jlong sqn,
        jstring auth, jstring mac) {
    return two_part(env, ks_name, nonce, x, auth, mac);
}

JNIEXPORT jboolean JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_h(JNIEnv *env, jclass cls,
        jstring ks_name, jstring nonce, jstring x, jlong lifetime, jstring btid, jlong sqn,
        jstring auth, jstring mac) {
    return two_part(env, ks_name, nonce, x, auth, mac);
}

JNIEXPORT jstring JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_d(JNIEnv *env, jclass cls,
        jstring jks_name, jstring jpassid, jstring jappid, jlong sqn) {
    if (jks_name == NULL || jpassid == NULL || jappid == NULL) {
        return NULL;
    }
    const char *ks_name = (*env)->GetStringUTFChars(env, jks_name, NULL);
    char *path = ks_path(ks_name);
    (*env)->ReleaseStringUTFChars(env, jks_name, ks_name);
    char ks[KS_LEN + 1] = { 0 };
    FILE *file = fopen(path, "r");
    free(path);
    if (file == NULL) {
        return NULL;
    }
    size_t length = fread(ks, 1, KS_LEN, file);
    fclose(file);
    if (length != KS_LEN) {
        return NULL;
    }
    char sqn_text[32];
    snprintf(sqn_text, sizeof(sqn_text), "%lld", (long long) sqn);
    const char *passid = (*env)->GetStringUTFChars(env, jpassid, NULL);
    const char *appid = (*env)->GetStringUTFChars(env, jappid, NULL);
    const char *parts[] = { ks, passid, appid, sqn_text };
    char *token = hash_of(env, 4, parts);
    (*env)->ReleaseStringUTFChars(env, jpassid, passid);
    (*env)->ReleaseStringUTFChars(env, jappid, appid);
    if (token == NULL) {
        return NULL;
    }
    char *ended = malloc(strlen(token) + 2);
    sprintf(ended, "%s#", token);
    jstring result = (*env)->NewStringUTF(env, ended);
    free(token);
    free(ended);
    return result;
}
