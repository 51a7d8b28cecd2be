/*
 * Turns lines from standard input into packets on a message queue, so console commands reach
 * consumers the same way network messages do. Outgoing messages are printed to standard output.
 * The constructor starts a thread that reads until end of input. exec enqueues under the queue's
 * lock and notifies one waiter, the same protocol the servers use.
 */
package prilenor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public class ServerConsole implements IServer, Runnable
{
	
	private Deque<IPacket> d_msgQueue;
	
	
	public ServerConsole()
	{
		d_msgQueue = new ArrayDeque<IPacket>();
		new Thread(this).start();
	}
	
	public void exec(String line)
	{
		IPacket pkt = new IPacket() {
			@Override public String getMsg() { return line; }
			// Every console packet reports client id 0.
			@Override public int getClientId() { return 0; }
		};
		
		synchronized(d_msgQueue) {
			d_msgQueue.add(pkt);
			d_msgQueue.notify();
		}
	}
	
	@Override
	public void run()
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

		String line = null;
		try {
			line = reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			// keep going
		}
		// The loop ends when readLine returns null at end of standard input.
		while (line != null) {
			// add to msg queue
			exec(line);
			
			try {
				line = reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				// keep going
			}
		}
	}

	@Override
	public Deque<IPacket> getMessageQueue()
	{
		return d_msgQueue;
	}

	@Override
	public void addClient(InetSocketAddress client)
	{
		// ignore
	}

	@Override
	public void broadcast(byte[] msg, int offset, int length, Object mergeId)
	{
		System.out.println(new String(msg, offset, length, StandardCharsets.UTF_8));
	}

	@Override
	public void asyncSend(IPacket recvPacket, byte[] msg, int offset, int length, Object mergeId)
	{
		// The console has a single destination, so a reply to one packet is printed like a
		// broadcast and mergeId plays no part.
		broadcast(msg, offset, length, mergeId);
	}
}
