/*
 * Starts the command server. It loads an optional config named by the first argument, then
 * preferences from a file under the APPDATA folder. Next it starts two TCP servers and a console,
 * each drained by its own CommThread into one shared Api, which also receives the async server.
 * The main thread then waits for the console CommThread to finish.
 */
package prilenor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import merlin.MerlinPrefs;

import thunderheadeng.util.TeciProps;

public class Run
{
	public static void main(String[] args)
	{
		Config cfg = new Config();
		boolean propsLoaded = false;
		if (0 < args.length) {
			String fn = args[0];
			propsLoaded = load(cfg, fn);
		}
		
		// Preferences are read before any server starts. If APPDATA is unset, getPropertyFilename
		// throws a NullPointerException that is not caught here, so main ends without opening a
		// port.
		TeciProps appPrefs = readPreferences();
		MerlinPrefs.installAlternate(appPrefs);
		
		// Without a config file, the ports printed below are Config's own defaults and no load
		// command is queued.
		if (!propsLoaded) {
			System.out.printf("No props file. Using default ports. LOAD command must be issued manually.%n");
		}
		System.out.printf("%s=%d%n", "PORT_SYNC", cfg.getInt("PORT_SYNC"));
		System.out.printf("%s=%d%n", "PORT_ASYNC", cfg.getInt("PORT_ASYNC"));
		System.out.printf("%s=%s%n", "PTH_FILE", cfg.getString("PTH_FILE"));
		
		IServer tcpSyncServer  = new ServerTcp(cfg.getInt("PORT_SYNC" ), "TCP Server - sync");
		IServer tcpAsyncServer = new ServerTcp(cfg.getInt("PORT_ASYNC"), "TCP Server - async");
		
		Api api = new Api(cfg, appPrefs, tcpAsyncServer);
		
		new CommThread(api, tcpSyncServer, "TCP sync").start();
		
		new CommThread(api, tcpAsyncServer, "TCP async").start();
		
		ServerConsole console = new ServerConsole();
		Thread consoleInput = new CommThread(api, console, "console");
		consoleInput.start();
		
		// The load command is queued only after the console CommThread has started, and it is
		// handled as if typed at the console.
		if (propsLoaded) {
			console.exec("load");
		}
		
		try {
			consoleInput.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	public static TeciProps readPreferences()
	{
		TeciProps props = new TeciProps();
		final String filename = getPropertyFilename("Pathfinder");
		try {
			// A missing or unreadable file leaves props empty, and the defaults are used.
			props.load(new FileInputStream(filename));
		} catch(IOException e) {
			System.out.println("Error retrieving preferences from file: " + filename);
			System.out.println("Using defaults.");
		}
		return props;
	}
	
	public static String getPropertyFilename(final String appName)
	{
		final String dirSep = File.separator;
		final String userHome = System.getenv("APPDATA");
	
		if (userHome == null) {
			throw new NullPointerException("Unable to locate APPDATA folder.");
		}
		
		// Builds APPDATA, separator, name, separator, name plus ".props", so the name appears both
		// as the folder and as the file stem.
		final String dir = userHome + dirSep + appName + dirSep + appName + ".props";
		System.out.println("Using properties file: " + dir);
		
		return dir;
	}

	
	/**
	 * Catching Throwable means any failure, whether a missing file or bad content, returns false
	 * instead of ending main. The reader is closed in finally on both paths.
	 */
	private static boolean load(Config cfg, String propsFn)
	{
		Reader r = null;
		
		try {
			
			r = new FileReader(propsFn, StandardCharsets.UTF_8);
			System.out.printf("Loading properties from: %s%n", propsFn);
		
			cfg.load(r);
		
			return true;
			
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
			
		} finally {
			try {
				if (r != null) {
					r.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
