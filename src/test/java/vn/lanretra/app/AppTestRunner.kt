/*
 * Runs each test under Robolectric with manifest content provider installation switched on in the
 * sandbox's test environment.
 */
package vn.lanretra.app

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Installs the manifest's ContentProviders as Android does (Robolectric leaves them out), so that
 * androidx.startup's InitializationProvider sets up WorkManager before BniApplication.onCreate.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // The setter is reached by reflection on the environment's runtime class, and it is called
        // before super.beforeTest so the setting is in place when that call prepares the test
        // environment.
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
