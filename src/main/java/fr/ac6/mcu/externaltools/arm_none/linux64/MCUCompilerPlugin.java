/*
 * Eclipse plug-in activator that finds an ARM cross-compiler bundled in this plug-in's "tools"
 * directory. start and stop publish and clear a static shared instance, which getDefault returns.
 * getToolsLocation turns the bundle entry into an absolute filesystem path. The compiler lookups
 * scan that path, warning when several candidates match and logging an error when none do. Their
 * logging goes through getDefault(), so they expect the activator to have been started.
 */
package fr.ac6.mcu.externaltools.arm_none.linux64;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class MCUCompilerPlugin extends AbstractUIPlugin {
	public static final String TOOLS_DIRECTORY = "tools";
	public static final String COMPILER_DIRECTORY_PREFIX = "gcc-arm-none-eabi-";
	public static final String BIN_DIRECTORY = "bin";
	public static final String COMPILER_BINARY = "arm-none-eabi-gcc";
	private static final String COMPILER_ARCHIVE_EXT = ".tar.bz2";

	// The plug-in ID
	public static final String PLUGIN_ID = "fr.ac6.mcu.externaltools.arm-none.linux64"; //$NON-NLS-1$

	// The shared instance
	private static MCUCompilerPlugin plugin;
	
	/**
	 * The constructor
	 */
	public MCUCompilerPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after the base class has started, so getDefault returns null before start
		// completes.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the base class stops, so callers see null once shutdown begins.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static MCUCompilerPlugin getDefault() {
		return plugin;
	}

	public static String getUniqueIdentifier() {
		if (getDefault() == null) {
			// No activator instance: fall back to the static plug-in ID
			return PLUGIN_ID;
		}
		// Uses the symbolic name declared by the running bundle rather than the constant.
		return getDefault().getBundle().getSymbolicName();
	}
	
	public static String getToolsLocation() throws URISyntaxException, IOException {
		Bundle bundle = Platform.getBundle(getUniqueIdentifier());
		URL fileURL = bundle.getEntry(TOOLS_DIRECTORY);
		// FileLocator.resolve converts the bundle-relative entry URL into one the platform can
		// open. URIUtil.toURI and File then turn it into an absolute local path.
		return new File(URIUtil.toURI(FileLocator.resolve(fileURL))).getAbsolutePath();
	}

	public static String getCompilerLocation() throws URISyntaxException, IOException {
		// listFiles returns null if the path is not a readable directory, and it gives no ordering
		// guarantee. "First" therefore depends on the file system.
		File[] compilerDirs = new File(getToolsLocation()).listFiles(new FileFilter() {
			@Override
			public boolean accept(File path) {
				// Is directory?
				if (path.isDirectory()) {
					// Check directory name
					if (path.getName().startsWith(COMPILER_DIRECTORY_PREFIX)) {
						// Yes it is, this is our compiler chain path
						return true;
					}
				}
				return false;
			}
		});
		if (compilerDirs != null && compilerDirs.length > 0) {
			if (compilerDirs.length > 1) {
				getDefault().getLog()
						.log(new Status(IStatus.WARNING, PLUGIN_ID,
								String.format(
										"The directory '%s' contains multiple compiler installation, picking the first one '%s'",
										getToolsLocation(), compilerDirs[0].getName())));
			}
			// A match such as tools/gcc-arm-none-eabi-X yields tools/gcc-arm-none-eabi-X/bin.
			return new File(compilerDirs[0], BIN_DIRECTORY).getAbsolutePath();
		} else {
			getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID,
					String.format("The directory '%s' does not contain any compiler installation (folders %s*)",
							getToolsLocation(), COMPILER_DIRECTORY_PREFIX)));
		}
		// Reached only when no matching directory exists; callers must handle null.
		return null;
	}
	
	public static File getCompilerFile() {
		try {
			String location = getCompilerLocation();
			// A null location means the lookup already logged an error, so null is passed on
			// without building a path.
			return location == null ? null : new File(location, COMPILER_BINARY);
		} catch (URISyntaxException e) {
			getDefault().getLog().error(e.getMessage(), e);
		} catch (IOException e) {
			getDefault().getLog().error(e.getMessage(), e);
		}
		return null;
	}
	
	public static File getCompilerTarball() {
		try {
			File[] compilerArchives = new File(getToolsLocation()).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Matches on the name alone, so a directory ending in the extension would also
					// be accepted.
					return name.endsWith(COMPILER_ARCHIVE_EXT);
				}
			});
			if (compilerArchives != null && compilerArchives.length > 0) {
				if (compilerArchives.length > 1) {
					getDefault().getLog()
							.log(new Status(IStatus.WARNING, PLUGIN_ID,
									String.format(
											"The directory '%s' contains more than one %s archive, picking the first one '%s'",
											getToolsLocation(), COMPILER_ARCHIVE_EXT, compilerArchives[0].getName())));
				}
				// As with the compiler directory, which archive comes first depends on listFiles
				// ordering.
				return compilerArchives[0];
			} else {
				getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID,
						String.format("The directory '%s' does not contain any %s archive",
								getToolsLocation(), COMPILER_ARCHIVE_EXT)));
			}
		} catch (URISyntaxException e) {
			getDefault().getLog().error(e.getMessage(), e);
		} catch (IOException e) {
			getDefault().getLog().error(e.getMessage(), e);
		}
		return null;
	}	
}
