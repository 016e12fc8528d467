import java.util.Hashtable;

/**
 * A data container for HTML tags.
 * Holds all attributes of a certain tag.
 */
public class PropertyItem extends UiElement
{
	static final public Class selfClass;
	static
	{
		try
		{
			selfClass = Class.forName ("PropertyItem");
		}
		catch (Exception e)
		{
			throw new Error (e.getMessage());
		}
	}

	private Hashtable table = null;

	public PropertyItem (UiElement parent, int tag)
	{
		super (parent, tag);
	}

	/**
	 * Returns a stored value.
	 */
	public final String getValue (String key)
	{
		if (table == null)
			return null;
		Object value = table.get (key);
		return (value == null) ? null : value.toString();
	}

	/**
	 * Stores a key/value pair in this object.
	 */
	public final void putValue (String key, String value)
	{
		// Null keys or values are ignored, since Hashtable rejects nulls.
		if (key != null && value != null)
		{
			// Created on the first stored pair, so tags without attributes allocate no table.
			if (table == null)
				table = new Hashtable (5);
			table.put (key, value);
		}
	}
}
