package merlin.data;

/**
 * An object that is written to the simulator's input as a JSON text.
 */
public interface IGetJson
{
	/**
	 * The returned text is expected to be valid JSON.
	 */
	public String getJson();
}
