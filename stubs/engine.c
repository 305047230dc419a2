/* Stand-in for the game engine's native side, which can't be had here: finish() prints a line and
 * counts, so that EngineStandIn learns that loading has ended. */
#include <jni.h>
#include <stdio.h>

static volatile jint finishCount;

JNIEXPORT void JNICALL
Java_com_quanevo_bfg_placeholder_sharedStorage_SharedStorage_00024staticMethods_finish(JNIEnv *env, jobject self)
{
    printf("engine: shared storage loading has ended\n");
    fflush(stdout);
    finishCount++;
}

JNIEXPORT jint JNICALL
Java_com_quanevo_bfg_placeholder_engine_EngineStandInKt_finishCount(JNIEnv *env, jclass cls)
{
    return finishCount;
}
