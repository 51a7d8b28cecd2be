package prilenor;

/**
 * One command received by a server: a line of text and the client it came from.
 */
public interface IPacket
{
	/** @return the command line, without its line end. */
	public String getMsg();
	
	/** @return the id of the sending client within its server (0 for the console). */
	public int getClientId();
}
