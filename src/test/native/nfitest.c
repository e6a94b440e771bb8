/* The test library of the NFI libffi backend's tests: small functions where libc has none that fits. */
#include <stdint.h>
#include "trufflenfi.h"

int64_t test_mixed(int8_t a, uint8_t b, int16_t c, uint16_t d, int32_t e, uint32_t f, int64_t g, uint64_t h) {
    return a + b + c + d + e + (int64_t) f + g + (int64_t) h;
}
