// Device pieces that Robolectric lacks, as shadows that the start and the tests name in @Config:
// - Vulkan: hasSystemFeature(name, version) answers for the Vulkan hardware version set here;
// - Loader: the class loader that the platform builds at process start (through the app's
//   AppComponentFactory on a device), which getClassLoader() hands out while it is set;
// - Assets: Resources.addLoaders, which Robolectric's asset manager can't apply to a live theme:
//   the loaders are kept and counted, not applied.
package cc.rro3.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.loader.ResourcesLoader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowStatFs;

public final class DeviceShadows {
    /** The device's Vulkan hardware version, 0 for none. */
    public static volatile int vulkan;
    public static volatile ClassLoader loader;
    public static final java.util.List<ResourcesLoader> assets = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Sets the device up: its ABI, Vulkan version, RAM, free space of the game files' disk and network (null: none). */
    public static void set(Application app, String abi, int vulkanVersion, long ramBytes, long freeBytes, Integer network) {
        ShadowBuild.setSupported64BitAbis(new String[]{abi});
        ShadowBuild.setSupportedAbis(new String[]{abi});
        vulkan = vulkanVersion;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = ramBytes;
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        File ext = app.getExternalFilesDir(null);
        ShadowStatFs.registerStats(ext, (int) Math.max(freeBytes >> 12, ext.getTotalSpace() >> 12), (int) (freeBytes >> 12), (int) (freeBytes >> 12));
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Vulkan extends ShadowApplicationPackageManager {
        @Implementation protected boolean hasSystemFeature(String name, int version) {
            if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(name)) return vulkan >= version;
            return super.hasSystemFeature(name);
        }
    }

    @Implements(Resources.class)
    public static class Assets extends ShadowResources {
        @Implementation protected void addLoaders(ResourcesLoader... loaders) { assets.addAll(java.util.Arrays.asList(loaders)); }
    }

    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Loader extends ShadowContextImpl {
        @Implementation @Override protected ClassLoader getClassLoader() {
            return loader != null ? loader : super.getClassLoader();
        }
    }
}
