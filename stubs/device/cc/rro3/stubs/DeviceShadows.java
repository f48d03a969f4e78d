// Device pieces that Robolectric lacks, as shadows that the start and the tests name in @Config:
// - Vulkan: hasSystemFeature(name, version) answers for the Vulkan hardware version set here;
// - Loader: the class loader that the platform builds at process start (through the app's
//   AppComponentFactory on a device), which getClassLoader() hands out while it is set.
package cc.rro3.stubs;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContextImpl;

public final class DeviceShadows {
    /** The device's Vulkan hardware version, 0 for none. */
    public static volatile int vulkan;
    public static volatile ClassLoader loader;

    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Vulkan extends ShadowApplicationPackageManager {
        @Implementation protected boolean hasSystemFeature(String name, int version) {
            if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(name)) return vulkan >= version;
            return super.hasSystemFeature(name);
        }
    }

    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Loader extends ShadowContextImpl {
        @Implementation @Override protected ClassLoader getClassLoader() {
            return loader != null ? loader : super.getClassLoader();
        }
    }
}
