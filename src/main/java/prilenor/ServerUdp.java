/*
 * Receives UDP datagrams on one port and queues each one as a UdpPacket whose text is the datagram
 * decoded as UTF-8. Each packet carries a client id assigned per sender address in order of first
 * appearance. A thread started by the constructor receives forever. Ids come from one counter that
 * the receive loop and addClient both advance under the map's lock.
 */
package prilenor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class ServerUdp implements IServer
{
	private DatagramSocket d_socket;
	private Deque<IPacket> d_msgQueue;
	private int d_port;
	private int d_nextClientId;
	private Map<InetSocketAddress, Integer> d_clientMap;

	public ServerUdp(int port)
	{
		d_port = port;
		d_msgQueue = new ArrayDeque<IPacket>();
		d_clientMap = new HashMap<InetSocketAddress, Integer>();
		d_nextClientId = 0;
		
		try {
			// A bind failure is reported to the caller and no listen thread is started.
			d_socket = new DatagramSocket(d_port);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException(t);
		}
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				listen(d_port);
			}
			
		});
		t.start();
	}
	
	private void listen(int port)
	{
		System.out.println("Listening on port: " + port);
		
		while (true) {
		
			// A fresh buffer is allocated per receive because the queued UdpPacket keeps its
			// DatagramPacket, and a reused buffer would overwrite text not yet read. Datagrams
			// longer than 512 bytes are truncated.
			byte[] buffer = new byte[512];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			
			try {
				
				d_socket.receive(packet);
				InetSocketAddress addr = (InetSocketAddress)packet.getSocketAddress();
				
				// Both this thread and addClient write to the map, so access holds its lock.
				int clientId;
				synchronized(d_clientMap) {
					// The first new address gets 0 and the next new one gets 1. A repeat sender
					// keeps its id.
					if (!d_clientMap.containsKey(addr)) {
						d_clientMap.put(addr, d_nextClientId++);
					}
					clientId = d_clientMap.get(addr);
				}
				
				synchronized(d_msgQueue) {
					d_msgQueue.add(new UdpPacket(clientId, packet));
					d_msgQueue.notify();
				}
				
			} catch (IOException e) {
				// A failed receive is printed and the loop keeps listening.
				e.printStackTrace();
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
		synchronized(d_clientMap) {
			if (!d_clientMap.containsKey(client)) {
				// Registering an address ahead of time reserves its id, so its first datagram is
				// tagged with that same id.
				d_clientMap.put(client, d_nextClientId++);
			}
		}
	}

	@Override
	public void broadcast(byte[] msg, int offset, int length, Object mergeId)
	{
	}

	@Override
	public void asyncSend(IPacket recvPacket, byte[] msg, int offset, int length, Object mergeId)
	{
	}
	
	
	public class UdpPacket implements IPacket
	{
		private String d_msg;
		private DatagramPacket d_packet;
		private int d_clientId;
		
		public UdpPacket(int clientId, DatagramPacket dp)
		{
			d_packet = dp;
			// Decodes only the received length, not the whole 512-byte buffer.
			d_msg = new String(d_packet.getData(), 0, d_packet.getLength(), StandardCharsets.UTF_8);
			d_clientId = clientId;
		}
		
		@Override
		public String getMsg()
		{
			return d_msg;
		}
		
		public SocketAddress getSocket()
		{
			// Returns the address the datagram came from.
			return d_packet.getSocketAddress();
		}

		@Override
		public int getClientId()
		{
			return d_clientId;
		}
	}
}
