/*
 * Accepts TCP connections on one port and gives each client two threads. A reader thread turns
 * each received line into a TcpPacket on the shared message queue. A Broadcaster thread writes
 * queued outgoing byte ranges to that client's socket. broadcast fans data out to every connected
 * client, while asyncSend goes only to the sender of a received packet. When either thread ends,
 * it removes the client and closes its socket.
 */
package prilenor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerTcp implements IServer
{

	private final String d_desc;
	private ServerSocket d_serverSkt;
	private List<ClientTcp> d_clients;
	private Deque<IPacket> d_msgQueue;

	
	
	public ServerTcp(int port, String desc)
	{
		d_desc = desc;
		try {
			// A bind failure surfaces as a RuntimeException from the constructor, and no listener
			// thread is started.
			d_serverSkt = new ServerSocket(port);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		// Reader and broadcaster threads remove clients while broadcast iterates. The list is
		// therefore synchronized, and iteration holds its lock explicitly.
		d_clients = Collections.synchronizedList(new ArrayList<ClientTcp>());
		d_msgQueue = new ArrayDeque<IPacket>();
		
		String tname = String.format("[%s] Client Listener", desc);
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				listenForClients();
			}
		};
		Thread t = new Thread(r, tname);
		t.start();
	}
	
	@Override
	public Deque<IPacket> getMessageQueue()
	{
		return d_msgQueue;
	}
	
	private void listenForClients()
	{
		System.out.println("TCP Server Listening on port: " + d_serverSkt.getLocalPort());
		// Runs for the life of the process. A failed accept is printed and the loop keeps
		// listening.
		while (true) {
			
			try {
				
				Socket clientSkt = d_serverSkt.accept();
				System.out.printf("Connected to: %s:%d%n",
						clientSkt.getInetAddress().getHostName(),
						clientSkt.getPort());

				addClientImpl(clientSkt);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void addClient(InetSocketAddress addr)
	{
		try {
			// Connects outward to the given address, then treats that socket exactly like an
			// accepted one.
			Socket clientSkt = new Socket(addr.getAddress(), addr.getPort());
			System.out.printf("Connected to: %s:%d%n",
					clientSkt.getInetAddress().getHostName(),
					clientSkt.getPort());
			addClientImpl(clientSkt);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void broadcast(byte[] msg, int offset, int length, Object mergeId)
	{
		// One BroadcastData, referencing the caller's array without copying, is shared by every
		// client queue. The bytes therefore must not change until all clients have sent them.
		BroadcastData bd = new BroadcastData(msg, offset, length, mergeId);

		synchronized(d_clients) {
			for (ClientTcp client : d_clients) {
				client.broadcaster.broadcast(bd);
			}
		}
	}

	@Override
	public void asyncSend(IPacket recvPacket, byte[] msg, int offset, int length, Object mergeId)
	{
		// The cast requires that the packet came from this server's own reader threads. A console
		// or UDP packet would throw ClassCastException.
		TcpPacket packet = (TcpPacket)recvPacket;
		packet.d_sender.broadcaster.broadcast(new BroadcastData(msg, offset, length, mergeId));
	}

	private void addClientImpl(Socket clientSocket) throws IOException
	{
		final ClientTcp client;
		synchronized(d_clients) {
			
			// The id is the list size at that moment, so the first client gets 0 and the second
			// gets 1.
			int clientId = d_clients.size();
			client = new ClientTcp(clientId, clientSocket);

			String bcName = String.format("[%s] out: %s", d_desc, client.name);
			// The broadcaster starts before the client joins the list, so broadcast never finds a
			// client whose broadcaster is still null.
			client.beginBroadcast(this, bcName);
			
			d_clients.add(client);
		}
		
		Runnable runner = new Runnable()
		{
			@Override
			public void run()
			{
				try {
					System.out.println("Listening to: " + client.name);
					BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
					
					// readLine strips the line terminator and returns null once the client closes
					// its side, which ends the loop.
					String line = reader.readLine();
					while (line != null) {
						// add to msg queue
						synchronized(d_msgQueue) {
							d_msgQueue.add(new TcpPacket(client, line));
							d_msgQueue.notify();
						}
						
						line = reader.readLine();
					}
					
				} catch (SocketException e) {
					// treat specially to avoid stack trace
					System.err.printf("[%s] %s%n", client.name, e.getMessage());
					// keep going
				} catch (IOException e) {
					e.printStackTrace();
					// keep going
				}
				
				// The broadcaster is stopped first so its thread stops waiting for data. The
				// client is then dropped and its socket closed.
				client.broadcaster.stop();
				removeClient(client);
			}
		};
		
		Thread t = new Thread(runner, String.format("[%s] in : %s", d_desc, client.name));
		t.start();
		
	}

	private void removeClient(ClientTcp client)
	{
		System.out.printf("[%s] %s%n", client.name, "<disconnected>");
		d_clients.remove(client);
		try {
			client.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	
	
	
	/**
	 * An immutable byte range to send, plus an optional key used to replace a still-queued earlier
	 * message.
	 */
	private static class BroadcastData
	{
		public final byte[] data;
		public final int offset;
		public final int len;
		public final Object mergeId;
		
		public BroadcastData(byte[] data, int offset, int len, Object mergeId)
		{
			this.data = data;
			this.offset = offset;
			this.len = len;
			this.mergeId = mergeId;
		}
	}
	
	public static class ClientTcp
	{
		public final int id;
		public final String name;
		public final Socket socket;
		public Broadcaster broadcaster;
		
		public ClientTcp(int id, Socket socket) throws IOException
		{
			this.id = id;
			this.name = String.format("%s:%d", socket.getInetAddress().getHostName(), socket.getPort());
			this.socket = socket;
			
			// Disables Nagle buffering so that short messages go out at once instead of being held
			// for coalescing.
			socket.setTcpNoDelay(true);
		}
		
		public Thread beginBroadcast(ServerTcp server, String threadName)
		{
			this.broadcaster = new Broadcaster(server, this);
			Thread t = new Thread(broadcaster, threadName);
			t.start();
			return t;
		}
	}
	
	private static class Broadcaster implements Runnable
	{
		private final ServerTcp d_server;
		private final ClientTcp d_client;
		private final AtomicBoolean d_running;
		private final Deque<BroadcastData> d_dataQueue;
		
		public Broadcaster(ServerTcp server, ClientTcp client)
		{
			d_server = server;
			d_client = client;
			d_running = new AtomicBoolean(true);
			d_dataQueue = new ArrayDeque<BroadcastData>();
		}
		
		/**
		 * When mergeId is set, a queued entry with an equal mergeId is removed and the new data is
		 * appended at the tail. For example, queue [A(m1), B(none)] plus C(m1) becomes [B, C].
		 * Data with a null mergeId is always appended.
		 */
		public void broadcast(BroadcastData data)
		{
			synchronized(d_dataQueue) {
				
				//
				// skip duplicates: remove existing data
				//
				if (data.mergeId != null) {
					Iterator<BroadcastData> it = d_dataQueue.iterator();
					while (it.hasNext()) {
						BroadcastData next = it.next();
						if (next.mergeId != null) {
							if (next.mergeId.equals(data.mergeId)) {
								it.remove();
								// Only one can exist, so we can stop when we find one.
								break;
							}
						}
					}
				}
				
				d_dataQueue.add(data);
				d_dataQueue.notifyAll();
			}
		}
		
		public void stop()
		{
			// The flag is set before waking the waiter, so run sees it after wait returns and
			// exits.
			d_running.set(false);
			synchronized(d_dataQueue) {
				d_dataQueue.notifyAll();
			}
		}
		
		@Override
		public void run()
		{
			while (d_running.get()) {
			
				BroadcastData bd = null;
				
				// check for queued messages
				synchronized(d_dataQueue) {
					// The wait sits in a loop because a wakeup, spurious or from an interrupt, may
					// find the queue still empty.
					while (d_dataQueue.isEmpty()) {
						try {
							d_dataQueue.wait();
						} catch (InterruptedException e) {
							// ignore and move on
						}

						if (!d_running.get()) return;
					}
					
					// data exists at this point ...
					bd = d_dataQueue.removeFirst();
				}
				
				// send to client
				try {
					
					OutputStream strm = d_client.socket.getOutputStream();
					// Each message is flushed on its own so the client receives it without waiting
					// for later data.
					strm.write(bd.data, bd.offset, bd.len);
					strm.flush();
					
				} catch (IOException e) {
					System.err.printf("Error sending to client %s:%s. Disconnecting.%n",
							d_client.socket.getInetAddress(), d_client.socket.getPort());
					// A failed write removes the client and ends this thread; closing its socket
					// there also ends the reader thread.
					d_server.removeClient(d_client);
					return;
				}
			}
		}
		
	}

	
	/**
	 * Keeps the sending client so that asyncSend can reach that client's broadcaster.
	 */
	public class TcpPacket implements IPacket
	{
		private ClientTcp d_sender;
		private String d_msg;
		
		public TcpPacket(ClientTcp sender, String msg)
		{
			d_sender = sender;
			d_msg = msg;
		}

		@Override
		public String getMsg()
		{
			return d_msg;
		}
		
		public ClientTcp getSender()
		{
			return d_sender;
		}

		@Override
		public int getClientId()
		{
			return d_sender.id;
		}
	}
	
}
