/*
 * trufflenfi.h - public header of the Truffle NFI libffi backend.
 *
 * Native code called through the NFI that takes an `env` argument (TruffleEnv *) includes this
 * header to manage the object handles (TruffleObject) the backend passes to it.
 * It does not depend on jni.h.
 */
#ifndef TRUFFLENFI_H
#define TRUFFLENFI_H

#ifdef __cplusplus
extern "C" {
#endif

typedef void *TruffleObject;          /* an object handle the backend passed to native code */

typedef struct __TruffleEnv TruffleEnv;

/* Only valid during the native call it was passed to, and on that call's thread. */
struct __TruffleEnv {
    TruffleObject (*newObjectRef)(TruffleEnv *env, TruffleObject object);     /* new handle, owned by the caller */
    void (*releaseObjectRef)(TruffleEnv *env, TruffleObject object);          /* release a handle from newObjectRef */
    int (*isSameObject)(TruffleEnv *env, TruffleObject a, TruffleObject b);   /* 1 when both refer to the same object */
};

#ifdef __cplusplus
}
#endif

#endif /* TRUFFLENFI_H */
