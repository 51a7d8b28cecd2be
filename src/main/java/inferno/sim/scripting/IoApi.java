package inferno.sim.scripting;

import inferno.sim.KB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.logging.Logger;

public class IoApi {
	public final ApiV1 v1;
	private static final Logger LOGGER = Logger.getLogger(IoApi.class.getName());
	private KB d_kb;

	public IoApi(KB kb) {
		d_kb = kb;
		this.v1 = new ApiV1();
	}

	public class ApiV1 {
		public PrintStream out;
		public PrintStream err;
		public InputStream in;

		/**
		 * The streams are read once when the API is built, so later changes to the params are not
		 * seen.
		 */
		public ApiV1() {
			out = IoApi.this.d_kb.getParams().out;
			err = IoApi.this.d_kb.getParams().err;
			in = IoApi.this.d_kb.getParams().in;
		}

		/**
		 * Log a message to the js log. The log level is fixed to Info.
		 */
		public void log(String message) {
			IoApi.LOGGER.info(message);
		}

		public PrintStream openPrintStream(String fn) throws FileNotFoundException {
			// take base directory from the summary output file
			File fRef = new File(IoApi.this.d_kb.getParams().out_summary);

			// The file is resolved against the summary file's folder; an absolute fn or a
			// parentless summary path changes where it lands.
			File f = new File(fRef.getParent(), fn);
			return new PrintStream(f);
		}
	}

}
