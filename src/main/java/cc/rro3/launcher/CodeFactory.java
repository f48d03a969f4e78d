/*
 * Supplies the app's class loader. When files/code/lib under the data directory holds
 * libil2cpp.so, it builds a PathClassLoader that searches that directory for native libraries
 * before the installed ones. Otherwise the platform loader is returned unchanged.
 */
package cc.rro3.launcher;

import android.app.AppComponentFactory;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.io.File;

public class CodeFactory extends AppComponentFactory {
    @Override
    public ClassLoader instantiateClassLoader(ClassLoader parent, ApplicationInfo app) {
        File code = new File(app.dataDir, "files/code/lib");
        File libil2cpp = new File(code, "libil2cpp.so");
        if (!libil2cpp.exists()) return parent;
        String libPath = code.getPath() + File.pathSeparator + app.nativeLibraryDir;
        Log.i("RTKU", "class loader: code layer search path " + libPath);
        // Taking parent.getParent() means the new loader stands in for the platform-created one
        // rather than delegating to it. Classes still load from app.sourceDir.
        return new PathClassLoader(app.sourceDir, libPath, parent.getParent());
    }
}
