/* The test library of the backend's tests: small functions where libc has none that fits. */
#include <stdint.h>
#include <string.h>
#include "trufflenfi.h"

int64_t test_mixed(int8_t a, uint8_t b, int16_t c, uint16_t d, int32_t e, uint32_t f, int64_t g, uint64_t h) {
    return a + b + c + d + e + (int64_t) f + g + (int64_t) h;
}

int8_t test_ret_sint8(void) { return -100; }
uint8_t test_ret_uint8(void) { return 200; }
int16_t test_ret_sint16(void) { return -30000; }
uint16_t test_ret_uint16(void) { return 60000; }
uint32_t test_ret_uint32(void) { return 4000000000u; }

int32_t test_is_null(const void *p) { return p == NULL; }
const void *test_identity(const void *p) { return p; }
int32_t test_read_int(const int32_t *p) { return *p; }

void test_add_int(int32_t *array, int32_t length, int32_t delta) {
    for (int32_t i = 0; i < length; i++) {
        array[i] += delta;
    }
}

double test_sum_double(const double *array, int32_t length) {
    double sum = 0;
    for (int32_t i = 0; i < length; i++) {
        sum += array[i];
    }
    return sum;
}

int32_t test_call_int(int32_t (*callback)(int32_t, int32_t), int32_t a, int32_t b) { return callback(a, b); }
int32_t test_call_string(int32_t (*callback)(const char *), const char *s) { return callback(s); }
int32_t test_strlen_of_callback(const char *(*callback)(void)) { return (int32_t) strlen(callback()); }
TruffleObject test_call_object(TruffleObject (*callback)(TruffleObject), TruffleObject o) { return callback(o); }

long double test_ld_add(long double a, long double b) { return a + b; }
long double test_ld_call(long double (*callback)(long double), long double x) { return callback(x) * 2; }

int32_t test_env_same(TruffleEnv *env, TruffleObject a, TruffleObject b) {
    TruffleObject ref = env->newObjectRef(env, a);
    int32_t same = env->isSameObject(env, ref, b);
    env->releaseObjectRef(env, ref);
    return same;
}
