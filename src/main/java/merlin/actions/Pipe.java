package merlin.actions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies everything read from a stream (such as the output of a started process) to another
 * stream until the end of the input, so that the process never blocks on a full output buffer.
 * Run it on its own thread.
 */
public class Pipe implements Runnable
{
	private final InputStream d_in;
	private final OutputStream d_out;

	public Pipe(InputStream in, OutputStream out)
	{
		d_in = in;
		d_out = out;
	}

	@Override
	public void run()
	{
		byte[] buf = new byte[4096];
		// Only the input is closed at the end; the output stays open for whoever owns it.
		try (InputStream in = d_in)
		{
			int n;
			while ((n = in.read(buf)) != -1)
			{
				d_out.write(buf, 0, n);
				// Each chunk is flushed, so output shows up as it arrives.
				d_out.flush();
			}
		}
		catch (IOException e)
		{
			// the process closed its end: nothing more to copy
		}
	}
}
