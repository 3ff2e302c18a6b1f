/*
 * Tests the plug-in's activator by running it inside Equinox through PluginHost and calling its
 * public static methods by reflection. Before the host starts, the tools path is placed under a
 * symbolic link whose name contains a space, so the plug-in is installed from such a path. Each
 * test creates compiler directories or archives under it. After each test, those entries are
 * removed and the shared log queue is emptied. Log entries reach that queue through a listener on
 * the log reader service, and assertLogged waits on the queue for a matching entry.
 */
package fr.ac6.mcu.externaltools.arm_none.linux64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogReaderService;

/**
 * Runs the plug-in in Equinox through {@link PluginHost} and checks each of its calls
 */
public class MCUCompilerPluginTest {
	/**
	 * Kept absolute so toolsLocation can compare its path as a string with what getToolsLocation
	 * answers.
	 */
	private static final File TOOLS = new File("target/path with space/tools").getAbsoluteFile();
	/**
	 * Filled by the log listener and cleared after each test, so every test sees only its own
	 * entries.
	 */
	private static final BlockingQueue<LogEntry> LOG = new LinkedBlockingQueue<>();
	private static Bundle plugin;

	@BeforeClass
	public static void startHost() throws Exception {
		Path directory = TOOLS.getParentFile().toPath();
		// Removes a link left by an earlier run, since createSymbolicLink fails when the path
		// already exists; the relative target resolves beside the link, to target/classes.
		Files.deleteIfExists(directory);
		plugin = PluginHost.start(Files.createSymbolicLink(directory, Path.of("classes")).toString());
		BundleContext context = EclipseStarter.getSystemBundleContext();
		// Registered only after start, so entries logged while the plug-in starts are not
		// captured.
		context.getService(context.getServiceReference(LogReaderService.class)).addLogListener(LOG::add);
	}

	@AfterClass
	public static void stopHost() throws Exception {
		EclipseStarter.shutdown();
	}

	@After
	public void clearTools() throws Exception {
		for (File file : TOOLS.listFiles((dir, name) -> name.startsWith(MCUCompilerPlugin.COMPILER_DIRECTORY_PREFIX))) {
			// The bin child goes first because File.delete fails on a non-empty directory; for a
			// plain file this call just fails.
			new File(file, "bin").delete();
			file.delete();
		}
		LOG.clear();
	}

	private static Object call(String name) throws Exception {
		return PluginHost.call(plugin, name);
	}

	private static File make(String name, boolean directory) throws Exception {
		File file = new File(TOOLS, name);
		assertTrue(directory ? new File(file, "bin").mkdirs() : file.createNewFile());
		return file;
	}

	private static void assertLogged(LogLevel level, String text) throws Exception {
		// Entries that do not match are taken off the queue and dropped; the loop ends once ten
		// seconds pass with no new entry.
		for (LogEntry entry; (entry = LOG.poll(10, TimeUnit.SECONDS)) != null;) {
			if (entry.getLogLevel() == level && entry.getMessage().contains(text)) {
				return;
			}
		}
		throw new AssertionError("No " + level + " logged: " + text);
	}

	@Test
	public void lifeCycle() throws Exception {
		assertNotNull(call("getDefault"));
		assertEquals(MCUCompilerPlugin.PLUGIN_ID, call("getUniqueIdentifier"));
		// Once stopped, the instance is gone but the identifier is a constant; the finally block
		// restarts the bundle for later tests.
		plugin.stop();
		try {
			assertNull(call("getDefault"));
			assertEquals(MCUCompilerPlugin.PLUGIN_ID, call("getUniqueIdentifier"));
		} finally {
			plugin.start();
		}
	}

	@Test
	public void toolsLocation() throws Exception {
		assertEquals(TOOLS.getPath(), call("getToolsLocation"));
	}

	@Test
	public void compilerInstallation() throws Exception {
		File bin = new File(make("gcc-arm-none-eabi-10.3-2021.10", true), "bin");
		assertEquals(bin.getPath(), call("getCompilerLocation"));
		assertEquals(new File(bin, "arm-none-eabi-gcc"), call("getCompilerFile"));
	}

	@Test
	public void compilerTarball() throws Exception {
		assertEquals(make("gcc-arm-none-eabi-10.3-2021.10.tar.bz2", false), call("getCompilerTarball"));
	}

	@Test
	public void noCompilerInstallation() throws Exception {
		// A plain file with the directory's name does not count as an installation.
		make("gcc-arm-none-eabi-10.3-2021.10", false);
		assertNull(call("getCompilerLocation"));
		assertLogged(LogLevel.ERROR, "does not contain any compiler installation");
		assertNull(call("getCompilerFile"));
	}

	@Test
	public void noCompilerTarball() throws Exception {
		assertNull(call("getCompilerTarball"));
		assertLogged(LogLevel.ERROR, "does not contain any .tar.bz2 archive");
	}

	@Test
	public void severalCandidates() throws Exception {
		make("gcc-arm-none-eabi-9", true);
		make("gcc-arm-none-eabi-10", true);
		// Either installation may be chosen, so the pattern accepts both.
		assertTrue(((String) call("getCompilerLocation")).matches(".*/gcc-arm-none-eabi-(9|10)/bin"));
		assertLogged(LogLevel.WARN, "contains multiple compiler installation");
		make("gcc-arm-none-eabi-9.tar.bz2", false);
		make("gcc-arm-none-eabi-10.tar.bz2", false);
		assertTrue(((File) call("getCompilerTarball")).getName().matches("gcc-arm-none-eabi-(9|10).tar.bz2"));
		assertLogged(LogLevel.WARN, "contains more than one .tar.bz2 archive");
	}
}
