package fr.ac6.mcu.externaltools.arm_none.linux64;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts the plug-in as the Eclipse host does: Equinox with the bundles of the class path, the
 * stand-in of <code>stubs/</code> and the plug-in directory given as argument (by default
 * <code>target/classes</code>), then prints what each public static call of the plug-in's
 * activator answers.
 */
public class PluginHost {
	private static final String[] CALLS = { "getDefault", "getUniqueIdentifier", "getToolsLocation",
			"getCompilerLocation", "getCompilerFile", "getCompilerTarball" };

	public static void main(String[] args) throws Exception {
		try {
			Bundle plugin = start(args.length > 0 ? args[0] : "target/classes");
			for (String name : CALLS) {
				System.out.println(name + ": " + call(plugin, name));
			}
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/**
	 * Starts Equinox, installs the bundles and starts the plug-in
	 *
	 * @return the plug-in's bundle
	 */
	public static Bundle start(String pluginDirectory) throws Exception {
		System.setProperty("osgi.configuration.area", Files.createTempDirectory("osgi").toUri().toString());
		System.setProperty("eclipse.consoleLog", "true");
		BundleContext context = EclipseStarter.startup(new String[0], null);
		File framework = new File(EclipseStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File jar = new File(entry).getAbsoluteFile();
			if (jar.getName().endsWith(".jar") && !jar.equals(framework)) {
				context.installBundle("reference:" + jar.toURI());
			}
		}
		context.installBundle("reference:" + new File("stubs/org.apache.batik.css").getAbsoluteFile().toURI());
		Bundle plugin = context.installBundle("reference:" + new File(pluginDirectory).getAbsoluteFile().toURI());
		plugin.start();
		return plugin;
	}

	/**
	 * Calls a public static method of the activator class as the plug-in's bundle loads it
	 */
	public static Object call(Bundle plugin, String name) throws Exception {
		return plugin.loadClass(PluginHost.class.getPackageName() + ".MCUCompilerPlugin").getMethod(name).invoke(null);
	}
}
