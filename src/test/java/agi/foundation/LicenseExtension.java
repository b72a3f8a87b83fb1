package agi.foundation;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Begins each test behind the licence check: while the test runs, {@link ComponentLibrary#getOrbitPropagation()}
 * answers a mock whose {@code validateLicense()} does nothing. The static mock is closed after the test.
 */
public class LicenseExtension implements BeforeEachCallback, AfterEachCallback {
    private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace.create(LicenseExtension.class);

    @Override
    public void beforeEach(ExtensionContext context) {
        ComponentLibrary.LicensedModule module = Mockito.mock(ComponentLibrary.LicensedModule.class);
        MockedStatic<ComponentLibrary> library = Mockito.mockStatic(ComponentLibrary.class);
        library.when(ComponentLibrary::getOrbitPropagation).thenReturn(module);
        context.getStore(NAMESPACE).put(MockedStatic.class, library);
    }

    @Override
    public void afterEach(ExtensionContext context) {
        MockedStatic<?> library = context.getStore(NAMESPACE).remove(MockedStatic.class, MockedStatic.class);
        if (library != null) {
            library.close();
        }
    }
}
