/*
 * Lets the Truffle runtime find and create LibFFILanguage. It names the language class, creates an
 * instance, reports no file type detectors and declares NFIBackendFactory as the only service. Its
 * registration attributes repeat the ones on LibFFILanguage.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.TruffleLanguage.ContextPolicy;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.provider.TruffleLanguageProvider;
import com.oracle.truffle.nfi.backend.spi.NFIBackendFactory;

import java.util.Collection;
import java.util.List;

@GeneratedBy(LibFFILanguage.class)
@TruffleLanguage.Registration(id = "nfi-native", name = "nfi-native", version = "0.1", characterMimeTypes = LibFFILanguage.MIME_TYPE, internal = true, services = NFIBackendFactory.class, contextPolicy = ContextPolicy.SHARED)
public final class LibFFILanguageProvider extends TruffleLanguageProvider {

    @Override
    protected String getLanguageClassName() {
        return "com.oracle.truffle.nfi.backend.libffi.LibFFILanguage";
    }

    @Override
    protected Object create() {
        return new LibFFILanguage();
    }

    @Override
    protected List<?> createFileTypeDetectors() {
        return List.of();
    }

    @Override
    protected Collection<String> getServicesClassNames() {
        // Matches the services attribute of the registration, which names NFIBackendFactory as
        // well.
        return List.of("com.oracle.truffle.nfi.backend.spi.NFIBackendFactory");
    }
}
