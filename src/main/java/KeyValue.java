/**
 * One parameter of a request, sent form-encoded as name=value.
 */
public final class KeyValue
{
	public String name;
	public String value;

	public KeyValue(String name, String value)
	{
		this.name = name;
		// A plain holder; no encoding is applied here.
		this.value = value;
	}
}
