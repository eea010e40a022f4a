/* The native half of com.pribezo.common.DeviceInfo: encodeId gives the id's bytes as uppercase
 * hexadecimal. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_com_pribezo_common_DeviceInfo_encodeId(JNIEnv *env, jobject self, jstring id)
{
    static const char digits[] = "0123456789ABCDEF";
    const char *text = (*env)->GetStringUTFChars(env, id, NULL);
    size_t length = strlen(text);
    char *hex = malloc(2 * length + 1);
    jstring encoded;

    for (size_t i = 0; i < length; i++) {
        hex[2 * i] = digits[(unsigned char) text[i] >> 4];
        hex[2 * i + 1] = digits[(unsigned char) text[i] & 0x0F];
    }
    hex[2 * length] = '\0';
    (*env)->ReleaseStringUTFChars(env, id, text);

    encoded = (*env)->NewStringUTF(env, hex);
    free(hex);
    return encoded;
}
