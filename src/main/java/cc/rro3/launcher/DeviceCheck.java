/*
 * hard returns T.of's result for the first unmet requirement, checking a 64-bit arm64-v8a ABI and
 * then Vulkan 1.1 hardware, or null when both hold. lowRam compares total memory with a fixed
 * floor.
 */
package cc.rro3.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

final class DeviceCheck {
    /**
     * Vulkan packs versions as major<<22 | minor<<12, so 1.1 is 0x400000 + 0x1000 = 0x401000.
     */
    static final int VULKAN_1_1 = 0x401000;
    /**
     * The 3400L literal keeps the product in long arithmetic: 3400 MiB is 3,565,158,400 bytes.
     */
    static final long MIN_RAM = 3400L * 1024 * 1024;

    static String hard(Context ctx) {
        if (Build.SUPPORTED_64_BIT_ABIS.length == 0
                || !Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a"))
            return T.of("dev_arm64");
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, VULKAN_1_1))
            return T.of("dev_vulkan");
        return null;
    }

    static long ram(Context ctx) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        return mi.totalMem;
    }

    static boolean lowRam(Context ctx) {
        return ram(ctx) < MIN_RAM;
    }
}
