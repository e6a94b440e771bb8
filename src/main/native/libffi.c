/*
 * libffi.c - JNI library of the Truffle NFI libffi backend.
 *
 * Implements the static natives of com.oracle.truffle.nfi.backend.libffi.LibFFIContext:
 * library loading (dlopen/dlsym), ffi_type and ffi_cif preparation, native calls with
 * argument patching (objects, strings, arrays, TruffleEnv) and libffi closures calling into Java.
 */
#include <jni.h>
#include <ffi.h>
#include <dlfcn.h>
#include <alloca.h>
#include <float.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "trufflenfi.h"

#define JNI_FN(ret, name) JNIEXPORT ret JNICALL Java_com_oracle_truffle_nfi_backend_libffi_LibFFIContext_##name
#define PKG "com/oracle/truffle/nfi/backend/libffi/"
#define UNUSED __attribute__((unused))

#define MAX(a, b) ((a) > (b) ? (a) : (b))
#define MIN(a, b) ((a) < (b) ? (a) : (b))
#define ALIGN_UP(x, a) (((x) + (a) - 1) & ~((size_t) (a) - 1))
#define ALLOCA16(n) ((void *) (((uintptr_t) alloca((n) + 15) + 15) & ~(uintptr_t) 15))
#define PTR(j) ((void *) (intptr_t) (j))
#define JLONG(p) ((jlong) (intptr_t) (p))

/* NativeSimpleType ordinals */
enum { T_VOID, T_UINT8, T_SINT8, T_UINT16, T_SINT16, T_UINT32, T_SINT32, T_UINT64, T_SINT64,
       T_FLOAT, T_DOUBLE, T_FP80, T_FP128, T_POINTER, T_STRING, T_OBJECT, T_NULLABLE };

/* patch tags (NativeArgumentBuffer.TypeTag ordinals) */
enum { TAG_OBJECT, TAG_STRING, TAG_ENV, TAG_BOOLEAN_ARRAY, TAG_BYTE_ARRAY, TAG_CHAR_ARRAY,
       TAG_SHORT_ARRAY, TAG_INT_ARRAY, TAG_LONG_ARRAY, TAG_FLOAT_ARRAY, TAG_DOUBLE_ARRAY };

/* closure argument/return kinds, also retKind of executeNative */
enum { K_PRIMITIVE, K_OBJECT, K_STRING, K_POINTER, K_BUFFER, K_ENV, K_VOID };

/* Java's dlopen flags */
enum { J_RTLD_LAZY = 1, J_RTLD_NOW = 2, J_RTLD_GLOBAL = 4, J_RTLD_LOCAL = 8 };

/* X(tag, JNI type name, element type) for the primitive array patches */
#define ARRAY_PATCHES(X) \
    X(TAG_BOOLEAN_ARRAY, Boolean, jboolean) X(TAG_BYTE_ARRAY, Byte, jbyte) \
    X(TAG_CHAR_ARRAY, Char, jchar) X(TAG_SHORT_ARRAY, Short, jshort) \
    X(TAG_INT_ARRAY, Int, jint) X(TAG_LONG_ARRAY, Long, jlong) \
    X(TAG_FLOAT_ARRAY, Float, jfloat) X(TAG_DOUBLE_ARRAY, Double, jdouble)

/* ---- cached JVM state (set once in JNI_OnLoad) ---- */

static JavaVM *cachedVM;
static jclass objectClass, nativePointerClass, bufferPointerClass, closureClass, linkErrorClass;
static jmethodID nativePointerInit, bufferPointerInit, closureInvoke;

enum { BOX_BYTE, BOX_SHORT, BOX_INT, BOX_LONG, BOX_FLOAT, BOX_DOUBLE, BOX_COUNT };
static struct { jclass cls; jmethodID valueOf; } boxes[BOX_COUNT];

static jclass global_class(JNIEnv *env, const char *name)
{
    jclass local = (*env)->FindClass(env, name);
    jclass global = local ? (*env)->NewGlobalRef(env, local) : NULL;
    (*env)->DeleteLocalRef(env, local);
    return global;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved UNUSED)
{
    static const char *const boxSpecs[BOX_COUNT][2] = {
        { "java/lang/Byte", "(B)Ljava/lang/Byte;" },       { "java/lang/Short", "(S)Ljava/lang/Short;" },
        { "java/lang/Integer", "(I)Ljava/lang/Integer;" }, { "java/lang/Long", "(J)Ljava/lang/Long;" },
        { "java/lang/Float", "(F)Ljava/lang/Float;" },     { "java/lang/Double", "(D)Ljava/lang/Double;" },
    };
    JNIEnv *env;
    int i;

    cachedVM = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK)
        return JNI_ERR;
    if (!(objectClass = global_class(env, "java/lang/Object"))
            || !(nativePointerClass = global_class(env, PKG "NativePointer"))
            || !(bufferPointerClass = global_class(env, PKG "NativeArgumentBuffer$Pointer"))
            || !(closureClass = global_class(env, PKG "LibFFIClosure"))
            || !(linkErrorClass = global_class(env, PKG "NFIUnsatisfiedLinkError")))
        return JNI_ERR;
    nativePointerInit = (*env)->GetMethodID(env, nativePointerClass, "<init>", "(J)V");
    bufferPointerInit = nativePointerInit
            ? (*env)->GetMethodID(env, bufferPointerClass, "<init>", "(Ljava/nio/ByteBuffer;)V") : NULL;
    closureInvoke = bufferPointerInit ? (*env)->GetMethodID(env, closureClass, "invoke",
            "([Ljava/lang/Object;L" PKG "NativeArgumentBuffer$Pointer;)Ljava/lang/Object;") : NULL;
    if (!closureInvoke)
        return JNI_ERR;
    for (i = 0; i < BOX_COUNT; i++) {
        if (!(boxes[i].cls = global_class(env, boxSpecs[i][0]))
                || !(boxes[i].valueOf = (*env)->GetStaticMethodID(env, boxes[i].cls, "valueOf", boxSpecs[i][1])))
            return JNI_ERR;
    }
    return JNI_VERSION_1_8;
}

/* ---- helpers ---- */

static void throw_new(JNIEnv *env, const char *className, const char *message)
{
    jclass cls = (*env)->FindClass(env, className);
    if (cls)
        (*env)->ThrowNew(env, cls, message);
}

static void throw_oom(JNIEnv *env)
{
    throw_new(env, "java/lang/OutOfMemoryError", "malloc failed in libtrufflenfi");
}

/* new byte[] holding the bytes of a C string, without the terminating 0 */
static jbyteArray new_byte_string(JNIEnv *env, const char *s)
{
    jsize len = (jsize) strlen(s);
    jbyteArray array = (*env)->NewByteArray(env, len);
    if (array)
        (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) s);
    return array;
}

/* malloc'd copy of a byte[] of UTF-8 (Java includes the terminating 0; one more is added for safety) */
static char *copy_byte_string(JNIEnv *env, jbyteArray array)
{
    jsize len = (*env)->GetArrayLength(env, array);
    char *s = malloc((size_t) len + 1);
    if (s) {
        (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) s);
        s[len] = 0;
    }
    return s;
}

/* ---- TruffleEnv: the library's env embeds the public TruffleEnv plus the calling thread's JNIEnv ---- */

struct CallEnv {
    TruffleEnv base;     /* must be first: native code gets a pointer to it */
    JNIEnv *jni;
};

static TruffleObject env_newObjectRef(TruffleEnv *e, TruffleObject object)
{
    JNIEnv *env = ((struct CallEnv *) e)->jni;
    return (*env)->NewGlobalRef(env, (jobject) object);
}

static void env_releaseObjectRef(TruffleEnv *e, TruffleObject object)
{
    JNIEnv *env = ((struct CallEnv *) e)->jni;
    (*env)->DeleteGlobalRef(env, (jobject) object);
}

static int env_isSameObject(TruffleEnv *e, TruffleObject a, TruffleObject b)
{
    JNIEnv *env = ((struct CallEnv *) e)->jni;
    return (*env)->IsSameObject(env, (jobject) a, (jobject) b) ? 1 : 0;
}

struct NativeContext {
    TruffleEnv envTemplate;   /* function table copied into each call's CallEnv */
};

JNI_FN(jlong, initializeNativeContext)(JNIEnv *env, jclass cls UNUSED)
{
    struct NativeContext *ctx = malloc(sizeof *ctx);
    if (!ctx) {
        throw_oom(env);
        return 0;
    }
    ctx->envTemplate.newObjectRef = env_newObjectRef;
    ctx->envTemplate.releaseObjectRef = env_releaseObjectRef;
    ctx->envTemplate.isSameObject = env_isSameObject;
    return JLONG(ctx);
}

JNI_FN(void, disposeNativeContext)(JNIEnv *env UNUSED, jclass cls UNUSED, jlong context)
{
    free(PTR(context));
}

/* ---- types ---- */

JNI_FN(jlong, getFFIType)(JNIEnv *env UNUSED, jclass cls UNUSED, jint simpleType)
{
    switch (simpleType) {
    case T_VOID:   return JLONG(&ffi_type_void);
    case T_UINT8:  return JLONG(&ffi_type_uint8);
    case T_SINT8:  return JLONG(&ffi_type_sint8);
    case T_UINT16: return JLONG(&ffi_type_uint16);
    case T_SINT16: return JLONG(&ffi_type_sint16);
    case T_UINT32: return JLONG(&ffi_type_uint32);
    case T_SINT32: return JLONG(&ffi_type_sint32);
    case T_UINT64: return JLONG(&ffi_type_uint64);
    case T_SINT64: return JLONG(&ffi_type_sint64);
    case T_FLOAT:  return JLONG(&ffi_type_float);
    case T_DOUBLE: return JLONG(&ffi_type_double);
#if LDBL_MANT_DIG == 64     /* long double is x87 80-bit extended */
    case T_FP80:   return JLONG(&ffi_type_longdouble);
#elif LDBL_MANT_DIG == 113  /* long double is IEEE quad */
    case T_FP128:  return JLONG(&ffi_type_longdouble);
#endif
    case T_POINTER: case T_STRING: case T_OBJECT: case T_NULLABLE:
        return JLONG(&ffi_type_pointer);
    default:
        return 0;   /* unknown, or not supported on this platform */
    }
}

JNI_FN(jint, getFFITypeSize)(JNIEnv *env UNUSED, jclass cls UNUSED, jlong type)
{
    return (jint) ((ffi_type *) PTR(type))->size;
}

JNI_FN(jint, getFFITypeAlignment)(JNIEnv *env UNUSED, jclass cls UNUSED, jlong type)
{
    return ((ffi_type *) PTR(type))->alignment;
}

/* ---- libraries ---- */

JNI_FN(jlong, loadLibrary)(JNIEnv *env, jclass cls UNUSED, jstring name, jint flags)
{
    int mode = (flags & J_RTLD_LAZY) && !(flags & J_RTLD_NOW) ? RTLD_LAZY : RTLD_NOW;
    const char *cname = NULL;
    void *handle;

    if (flags & J_RTLD_GLOBAL)
        mode |= RTLD_GLOBAL;
    if (flags & J_RTLD_LOCAL)
        mode |= RTLD_LOCAL;
    if (name && !(cname = (*env)->GetStringUTFChars(env, name, NULL)))
        return 0;
    handle = dlopen(cname, mode);   /* NULL name: the process's own symbols */
    if (cname)
        (*env)->ReleaseStringUTFChars(env, name, cname);
    if (!handle) {
        const char *error = dlerror();
        (*env)->ThrowNew(env, linkErrorClass, error ? error : "dlopen failed");
    }
    return JLONG(handle);
}

JNI_FN(void, freeLibrary)(JNIEnv *env UNUSED, jclass cls UNUSED, jlong handle)
{
    if (handle)
        dlclose(PTR(handle));
}

JNI_FN(jlong, lookup)(JNIEnv *env, jclass cls UNUSED, jlong library, jstring name)
{
    const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
    void *symbol;

    if (!cname)
        return 0;
    symbol = dlsym(PTR(library), cname);   /* missing symbol: 0, Java raises the error */
    (*env)->ReleaseStringUTFChars(env, name, cname);
    return JLONG(symbol);
}

/* ---- signatures ---- */

struct Signature {
    ffi_cif cif;          /* first: the cif address is the block address */
    ffi_type *types[];    /* argument types referenced by cif */
};

static const char *status_name(ffi_status status)
{
    switch (status) {
    case FFI_BAD_TYPEDEF: return "FFI_BAD_TYPEDEF";
    case FFI_BAD_ABI:     return "FFI_BAD_ABI";
    case FFI_BAD_ARGTYPE: return "FFI_BAD_ARGTYPE";
    default:              return "unknown status";
    }
}

JNI_FN(jlong, prepareSignature)(JNIEnv *env, jclass cls UNUSED, jlong retType, jint fixedArgCount, jlongArray argTypes)
{
    jsize n = argTypes ? (*env)->GetArrayLength(env, argTypes) : 0;
    struct Signature *sig = malloc(sizeof *sig + (size_t) n * sizeof(ffi_type *));
    ffi_type *rtype = PTR(retType);
    ffi_status status = rtype ? FFI_OK : FFI_BAD_TYPEDEF;
    char message[96];
    jlong *types;
    jsize i;

    if (!sig) {
        throw_oom(env);
        return 0;
    }
    if (n > 0) {
        if (!(types = (*env)->GetLongArrayElements(env, argTypes, NULL))) {
            free(sig);
            return 0;
        }
        for (i = 0; i < n; i++) {
            sig->types[i] = PTR(types[i]);
            if (!sig->types[i])
                status = FFI_BAD_TYPEDEF;   /* e.g. a type unsupported on this platform */
        }
        (*env)->ReleaseLongArrayElements(env, argTypes, types, JNI_ABORT);
    }
    if (status == FFI_OK) {
        if (fixedArgCount < 0)
            status = ffi_prep_cif(&sig->cif, FFI_DEFAULT_ABI, (unsigned) n, rtype, sig->types);
        else if (fixedArgCount > n)
            status = FFI_BAD_ARGTYPE;
        else
            status = ffi_prep_cif_var(&sig->cif, FFI_DEFAULT_ABI, (unsigned) fixedArgCount, (unsigned) n,
                    rtype, sig->types);
    }
    if (status != FFI_OK) {
        free(sig);
        snprintf(message, sizeof message, "ffi_prep_cif failed: %s (%d)", status_name(status), (int) status);
        throw_new(env, "java/lang/IllegalArgumentException", message);
        return 0;
    }
    return JLONG(&sig->cif);
}

/* ---- native calls ---- */

struct Patch {
    jint tag;
    jobject obj;    /* local ref from objects[] */
    void *ptr;      /* pointer value stored in the argument buffer; NULL: nothing to release */
};

/* computes the pointer value of a patch; NULL with a pending exception on failure */
static void *acquire_patch(JNIEnv *env, struct Patch *p, struct CallEnv *callEnv)
{
    if (p->tag == TAG_ENV)
        return callEnv;
    if (!p->obj)
        return NULL;
    switch (p->tag) {
    case TAG_OBJECT:
        return (*env)->NewGlobalRef(env, p->obj);
    case TAG_STRING: {
        char *s = copy_byte_string(env, (jbyteArray) p->obj);
        if (!s)
            throw_oom(env);
        return s;
    }
#define GET_ARRAY(tag, Name, type) \
    case tag: return (*env)->Get##Name##ArrayElements(env, (type##Array) p->obj, NULL);
    ARRAY_PATCHES(GET_ARRAY)
#undef GET_ARRAY
    default:
        throw_new(env, "java/lang/IllegalArgumentException", "unknown patch tag");
        return NULL;
    }
}

/* releases patches [0, count) in reverse order; only uses JNI functions allowed with a pending exception */
static void release_patches(JNIEnv *env, struct Patch *patches, jint count)
{
    while (count-- > 0) {
        struct Patch *p = &patches[count];
        if (!p->ptr)
            continue;
        switch (p->tag) {
        case TAG_OBJECT:
            (*env)->DeleteGlobalRef(env, (jobject) p->ptr);
            break;
        case TAG_STRING:
            free(p->ptr);
            break;
#define RELEASE_ARRAY(tag, Name, type) \
        case tag: (*env)->Release##Name##ArrayElements(env, (type##Array) p->obj, (type *) p->ptr, 0); break;
        ARRAY_PATCHES(RELEASE_ARRAY)
#undef RELEASE_ARRAY
        default:   /* TAG_ENV: nothing to release */
            break;
        }
    }
}

JNI_FN(jobject, executeNative)(JNIEnv *env, jclass cls UNUSED, jlong context, jlong cifAddress, jlong function,
        jbyteArray primArgs, jint patchCount, jintArray patches, jobjectArray objects, jbyteArray ret, jint retKind)
{
    struct NativeContext *ctx = PTR(context);
    ffi_cif *cif = PTR(cifAddress);
    struct CallEnv callEnv = { ctx->envTemplate, env };
    jsize primLen = primArgs ? (*env)->GetArrayLength(env, primArgs) : 0;
    void **avalue = alloca(MAX(cif->nargs, 1u) * sizeof(void *));
    struct Patch *patchList;
    jint *patchCodes;
    size_t size = 0, retSize;
    char *buf;
    void *retBuf;
    jobject result = NULL;
    jint n;
    unsigned i;

    /* 1. argument layout, the same as Java's: avalue[i] holds the offset until buf exists */
    for (i = 0; i < cif->nargs; i++) {
        ffi_type *t = cif->arg_types[i];
        size = ALIGN_UP(size, t->alignment);
        avalue[i] = (void *) (uintptr_t) size;
        size += t->size;
    }
    size = MAX(size, (size_t) primLen);
    buf = ALLOCA16(size);
    if (primLen > 0)
        (*env)->GetByteArrayRegion(env, primArgs, 0, primLen, (jbyte *) buf);
    memset(buf + primLen, 0, size - (size_t) primLen);
    for (i = 0; i < cif->nargs; i++)
        avalue[i] = buf + (uintptr_t) avalue[i];

    /* 2. patches: pointer values written over the argument buffer */
    patchCount = MAX(patchCount, 0);
    patchList = alloca(MAX(patchCount, 1) * sizeof(struct Patch));
    patchCodes = alloca(MAX(patchCount, 1) * sizeof(jint));
    if (patchCount > 0) {
        (*env)->GetIntArrayRegion(env, patches, 0, patchCount, patchCodes);
        if ((*env)->ExceptionCheck(env) || (*env)->EnsureLocalCapacity(env, patchCount + 8) < 0)
            return NULL;
    }
    for (n = 0; n < patchCount; n++) {
        struct Patch *p = &patchList[n];
        size_t offset = (uint32_t) patchCodes[n] >> 4;
        p->tag = patchCodes[n] & 0xF;
        p->ptr = NULL;
        p->obj = (*env)->GetObjectArrayElement(env, objects, n);
        if ((*env)->ExceptionCheck(env))
            break;
        if (offset + sizeof(void *) > size) {
            throw_new(env, "java/lang/IllegalArgumentException", "patch offset outside the argument buffer");
            break;
        }
        p->ptr = acquire_patch(env, p, &callEnv);
        if ((*env)->ExceptionCheck(env))
            break;
        memcpy(buf + offset, &p->ptr, sizeof(void *));
    }
    if (n < patchCount) {
        release_patches(env, patchList, n);   /* patch n holds nothing */
        return NULL;
    }

    /* 3. the call */
    retSize = MAX(MAX((size_t) 16, cif->rtype->size), sizeof(ffi_arg));
    retBuf = ALLOCA16(retSize);
    memset(retBuf, 0, retSize);
    ffi_call(cif, FFI_FN(PTR(function)), retBuf, avalue);

    /* 4. the result, before the patches are released (it may point into them) */
    if (!(*env)->ExceptionCheck(env)) {
        void *value;
        memcpy(&value, retBuf, sizeof value);
        if (retKind == K_OBJECT && value)
            result = (*env)->NewLocalRef(env, (jobject) value);
        else if (retKind == K_STRING && value)
            result = new_byte_string(env, (const char *) value);
        if (ret && !(*env)->ExceptionCheck(env)) {
            jsize len = (*env)->GetArrayLength(env, ret);
            (*env)->SetByteArrayRegion(env, ret, 0, (jsize) MIN((size_t) len, retSize), (const jbyte *) retBuf);
        }
    }

    /* 5. release the patches, copying arrays back */
    release_patches(env, patchList, patchCount);
    return result;
}

/* ---- closures ---- */

struct ClosureData {
    ffi_closure *closure;
    void *code;
    jobject obj;          /* global ref of the LibFFIClosure */
    ffi_cif *cif;
    jint retKind;
    jint argKinds[];      /* cif->nargs entries */
};

/* boxes a primitive argument by its ffi type */
static jobject box_value(JNIEnv *env, unsigned short type, void *p)
{
    jvalue v;
    int box;

    switch (type) {
    case FFI_TYPE_UINT8:  case FFI_TYPE_SINT8:  v.b = *(jbyte *) p;  box = BOX_BYTE;   break;
    case FFI_TYPE_UINT16: case FFI_TYPE_SINT16: v.s = *(jshort *) p; box = BOX_SHORT;  break;
    case FFI_TYPE_UINT32: case FFI_TYPE_SINT32: v.i = *(jint *) p;   box = BOX_INT;    break;
    case FFI_TYPE_UINT64: case FFI_TYPE_SINT64: v.j = *(jlong *) p;  box = BOX_LONG;   break;
    case FFI_TYPE_FLOAT:  v.f = *(jfloat *) p;  box = BOX_FLOAT;  break;
    case FFI_TYPE_DOUBLE: v.d = *(jdouble *) p; box = BOX_DOUBLE; break;
    default: return NULL;
    }
    return (*env)->CallStaticObjectMethodA(env, boxes[box].cls, boxes[box].valueOf, &v);
}

static jobject new_buffer_pointer(JNIEnv *env, void *address, size_t size)
{
    jobject byteBuffer = (*env)->NewDirectByteBuffer(env, address, (jlong) size);
    return byteBuffer ? (*env)->NewObject(env, bufferPointerClass, bufferPointerInit, byteBuffer) : NULL;
}

/* converts one closure argument to a Java object by its kind */
static jobject closure_arg(JNIEnv *env, jint kind, ffi_type *type, void *arg)
{
    switch (kind) {
    case K_PRIMITIVE:
        return box_value(env, type->type, arg);
    case K_POINTER:
        return (*env)->NewObject(env, nativePointerClass, nativePointerInit, JLONG(*(void **) arg));
    case K_STRING:
        return *(char **) arg ? new_byte_string(env, *(char **) arg) : NULL;
    case K_OBJECT:
        return *(jobject *) arg;   /* a handle Java passed out earlier */
    case K_BUFFER:
        return new_buffer_pointer(env, arg, type->size);
    default:                       /* K_ENV */
        return NULL;
    }
}

/* completes the return value after closure.invoke by retKind */
static void store_closure_result(JNIEnv *env, jint retKind, ffi_type *rtype, void *ret, jobject result)
{
    switch (retKind) {
    case K_PRIMITIVE:   /* libffi expects small integers widened to a full ffi_arg */
        switch (rtype->type) {
        case FFI_TYPE_UINT8:  *(ffi_arg *) ret = *(uint8_t *) ret;  break;
        case FFI_TYPE_SINT8:  *(ffi_sarg *) ret = *(int8_t *) ret;  break;
        case FFI_TYPE_UINT16: *(ffi_arg *) ret = *(uint16_t *) ret; break;
        case FFI_TYPE_SINT16: *(ffi_sarg *) ret = *(int16_t *) ret; break;
        case FFI_TYPE_UINT32: *(ffi_arg *) ret = *(uint32_t *) ret; break;
        case FFI_TYPE_SINT32: *(ffi_sarg *) ret = *(int32_t *) ret; break;
        }
        break;
    case K_OBJECT:      /* a new handle, owned by the C caller */
        if (result) {
            jobject handle = (*env)->NewGlobalRef(env, result);
            memcpy(ret, &handle, sizeof handle);
        }
        break;
    case K_STRING:      /* a malloc'd copy, owned by the C caller */
        if (result) {
            char *s = copy_byte_string(env, (jbyteArray) result);
            memcpy(ret, &s, sizeof s);
        }
        break;
    default:            /* POINTER, BUFFER, VOID: Java wrote the return value */
        break;
    }
}

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void closure_handler(ffi_cif *cif, void *ret, void **args, void *userData)
{
    struct ClosureData *data = userData;
    size_t retSize = MAX(MAX(cif->rtype->size, sizeof(ffi_arg)), (size_t) 8);
    JavaVM *vm = cachedVM;
    JNIEnv *env;
    int attached = 0;

    memset(ret, 0, retSize);
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK)
            return;   /* no way to reach Java: the result stays 0 */
        attached = 1;
    }
    if ((*env)->PushLocalFrame(env, 2 * (jint) cif->nargs + 8) == 0) {
        jobjectArray argArray = (*env)->NewObjectArray(env, (jsize) cif->nargs, objectClass, NULL);
        jobject result = NULL;
        unsigned i;

        for (i = 0; argArray && i < cif->nargs; i++) {
            jobject arg = closure_arg(env, data->argKinds[i], cif->arg_types[i], args[i]);
            if ((*env)->ExceptionCheck(env))
                break;
            (*env)->SetObjectArrayElement(env, argArray, (jsize) i, arg);
        }
        if (!(*env)->ExceptionCheck(env)) {
            jobject retBuffer = new_buffer_pointer(env, ret, retSize);
            if (retBuffer)
                result = (*env)->CallObjectMethod(env, data->obj, closureInvoke, argArray, retBuffer);
        }
        clear_exception(env);
        store_closure_result(env, data->retKind, cif->rtype, ret, result);
        clear_exception(env);
        (*env)->PopLocalFrame(env, NULL);
    } else {
        clear_exception(env);
    }
    if (attached)
        (*vm)->DetachCurrentThread(vm);
}

static void free_closure_data(JNIEnv *env, struct ClosureData *data)
{
    if (data->obj)
        (*env)->DeleteGlobalRef(env, data->obj);
    if (data->closure)
        ffi_closure_free(data->closure);
    free(data);
}

JNI_FN(jlongArray, allocateClosure)(JNIEnv *env, jclass cls UNUSED, jlong context UNUSED, jlong cifAddress,
        jobject closure, jintArray argKinds, jint retKind)
{
    ffi_cif *cif = PTR(cifAddress);
    jsize n = argKinds ? (*env)->GetArrayLength(env, argKinds) : 0;
    struct ClosureData *data;
    jlongArray result;
    jlong values[2];

    if ((unsigned) n != cif->nargs) {
        throw_new(env, "java/lang/IllegalArgumentException", "argKinds length differs from the argument count");
        return NULL;
    }
    if (!(data = calloc(1, sizeof *data + (size_t) n * sizeof(jint)))) {
        throw_oom(env);
        return NULL;
    }
    data->cif = cif;
    data->retKind = retKind;
    if (n > 0)
        (*env)->GetIntArrayRegion(env, argKinds, 0, n, data->argKinds);
    if ((*env)->ExceptionCheck(env))
        goto fail;
    if (!(data->closure = ffi_closure_alloc(sizeof(ffi_closure), &data->code))) {
        throw_oom(env);
        goto fail;
    }
    if (ffi_prep_closure_loc(data->closure, cif, closure_handler, data, data->code) != FFI_OK) {
        throw_new(env, "java/lang/IllegalArgumentException", "ffi_prep_closure_loc failed");
        goto fail;
    }
    if (!(data->obj = (*env)->NewGlobalRef(env, closure)) || !(result = (*env)->NewLongArray(env, 2)))
        goto fail;
    values[0] = JLONG(data);
    values[1] = JLONG(data->code);
    (*env)->SetLongArrayRegion(env, result, 0, 2, values);
    return result;

fail:
    free_closure_data(env, data);
    return NULL;
}

JNI_FN(void, freeClosure)(JNIEnv *env, jclass cls UNUSED, jlong data)
{
    if (data)
        free_closure_data(env, PTR(data));
}
