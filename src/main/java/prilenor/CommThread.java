package prilenor;

import java.nio.charset.StandardCharsets;
import java.util.Deque;

/**
 * Takes the packets a server receives, one after another, has the Api handle each, and sends the
 * answer back to the packet's sender. Ends when the Api is told to quit.
 */
public class CommThread extends Thread
{
	private final Api d_api;
	private final IServer d_server;
	
	
	public CommThread(Api api, IServer server, String name)
	{
		super(name);
		d_api = api;
		d_server = server;
	}
	
	@Override
	public void run()
	{
		Deque<IPacket> queue = d_server.getMessageQueue();
		while (!d_api.isQuitting()) {
			
			IPacket pkt;
			synchronized(queue) {
				// Waits in short spells so a quit handled by another thread is noticed.
				while (queue.isEmpty() && !d_api.isQuitting()) {
					try {
						queue.wait(500);
					} catch (InterruptedException e) {
						// An interrupt ends the thread at once, and packets still queued stay
						// unhandled.
						return;
					}
				}
				// The queue can only be empty here once quitting has begun, so the thread ends
				// with nothing left to handle.
				if (queue.isEmpty()) {
					return;
				}
				pkt = queue.removeFirst();
			}
			
			if (!(d_server instanceof ServerConsole)) {
				System.out.printf("[%s] client %d: %s%n", getName(), pkt.getClientId(), pkt.getMsg());
			}
			
			String reply = d_api.exec(pkt);
			// A null reply sends nothing back to the client.
			if (reply != null) {
				// The console prints each message on a line of its own; TCP clients read lines.
				String end = d_server instanceof ServerConsole ? "" : "\n";
				byte[] bytes = (reply + end).getBytes(StandardCharsets.UTF_8);
				d_server.asyncSend(pkt, bytes, 0, bytes.length, null);
			}
		}
	}
}
