/*
 * Stand-in for the archive engine: the JNI library libralnevex_rar.so that implements RarJni's
 * natives by handing on to libarchive.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jint JNICALL Java_com_ralnevex_rar_RarJni_libGetBuildYear(JNIEnv *env, jclass cls)
{
  return atoi(__DATE__ + 7);
}
