package prilenor;

import java.net.InetSocketAddress;
import java.util.Deque;

/**
 * A source of command packets and a way to send text back to its clients.
 */
public interface IServer
{
	/**
	 * @return the queue of packets received and not yet handled. Whoever adds to it or takes from
	 *         it locks the queue itself; adding notifies a waiting consumer.
	 */
	public Deque<IPacket> getMessageQueue();
	
	/**
	 * Makes the server connect out to a client that listens at the given address.
	 */
	public void addClient(InetSocketAddress client);
	
	/**
	 * Sends the bytes to every client. A message with a non-null mergeId replaces a message of the
	 * same mergeId still waiting to be sent.
	 */
	public void broadcast(byte[] msg, int offset, int length, Object mergeId);
	
	/**
	 * Sends the bytes to the client that sent recvPacket (without waiting for them to go out).
	 */
	public void asyncSend(IPacket recvPacket, byte[] msg, int offset, int length, Object mergeId);
}
