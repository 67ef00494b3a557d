package com.cyledor.cocosplay.host.plugin.context;

import android.content.Context;
import android.content.pm.PackageParser;

import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import dalvik.system.DexClassLoader;

/**
 * Reads a game APK: its parsed manifest, its main activity and the class loaders of its code.
 */
public class CocosPlayPluginContext {

	private static final Map<String, ClassLoader> classLoaders = new HashMap<String, ClassLoader>();

	public static class PluginPackage {

		private final PackageParser.Package parsedPackage;

		PluginPackage(PackageParser.Package parsedPackage) {
			this.parsedPackage = parsedPackage;
		}

		/** The parsed manifest, or null when the APK could not be read. */
		public PackageParser.Package getParsedPackage() {
			return parsedPackage;
		}

		/** The launcher activity, or "" when there is none. */
		public String getMainActivityClassName() {
			String name = parsedPackage == null ? null : CocosPlayHostUtils.getDefaultActivityName(parsedPackage);
			return name == null ? "" : name;
		}
	}

	public static PluginPackage getPluginPackage(String dexPath) {
		try {
			return new PluginPackage(parsePackage(dexPath));
		} catch (Exception e) {
			CocosPlayHostUtils.log("cocosplay", "cannot parse " + dexPath + ": " + e);
			return new PluginPackage(null);
		}
	}

	/** The class loader of the APK at dexPath, shared by every host activity while the file stays the same. */
	public static ClassLoader getClassLoader(Context context, String dexPath, String optPath, String libPath) {
		String key = dexPath + ":" + new File(dexPath).lastModified();
		ClassLoader loader = classLoaders.get(key);
		if (loader == null) {
			loader = createClassLoader(context, dexPath, optPath, libPath, context.getClassLoader());
			classLoaders.put(key, loader);
		}
		return loader;
	}

	public static ClassLoader createClassLoader(Context context, String apkPath, String optPath, String libPath,
			ClassLoader parent) {
		return new DexClassLoader(apkPath, optPath, libPath, parent);
	}

	/** The launcher activity of the APK; throws when the APK cannot be parsed or has none. */
	public static String getMainActivityName(String apkPath) throws Exception {
		String name = CocosPlayHostUtils.getDefaultActivityName(parsePackage(apkPath));
		if (name == null)
			throw new IllegalArgumentException("no launcher activity in " + apkPath);
		return name;
	}

	private static PackageParser.Package parsePackage(String apkPath) throws PackageParser.PackageParserException {
		return new PackageParser().parsePackage(new File(apkPath), 0);
	}
}
