/**
 * Declares the libffi NFI backend module: it depends on the NFI and Truffle APIs, passes word
 * types on to its readers transitively, and offers a language provider and eager library export
 * providers through service loading.
 */
module com.oracle.truffle.truffle_nfi_libffi {
  requires transitive org.graalvm.word;
  requires com.oracle.truffle.truffle_nfi;
  requires org.graalvm.truffle;

  requires jdk.unsupported;

  provides com.oracle.truffle.api.provider.TruffleLanguageProvider with
      com.oracle.truffle.nfi.backend.libffi.LibFFILanguageProvider;
  provides com.oracle.truffle.api.library.provider.EagerExportProvider with
      com.oracle.truffle.nfi.backend.libffi.NativePointerGen.BackendNativePointerLibraryEagerProvider,
      com.oracle.truffle.nfi.backend.libffi.LibFFISymbolGen.BackendNativePointerLibraryEagerProvider,
      com.oracle.truffle.nfi.backend.libffi.LibFFISignatureGen.NFIBackendSignatureLibraryEagerProvider;

  // Deep reflection on the package is opened only to org.graalvm.truffle.runtime.svm.
  opens com.oracle.truffle.nfi.backend.libffi to
      org.graalvm.truffle.runtime.svm;
}
