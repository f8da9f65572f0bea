/* Stand-in for the game's native library libcocos2dcpp (engine and game are not rebuilt here):
 * it receives what the activity sends the game through JniHelperMT.SendInfo and prints it. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_renvevio_shuhanjap_JniHelperMT_SendInfo(JNIEnv *env, jclass cls, jstring msg)
{
    const char *s = (*env)->GetStringUTFChars(env, msg, NULL);
    printf("SendInfo: %s\n", s);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, msg, s);
}
