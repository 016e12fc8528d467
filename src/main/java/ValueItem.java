/**
 * Abstract base for elements that report a value and a label; selfClass supplies the class for
 * type lookups.
 */
public abstract class ValueItem extends UiElement
{
	static final public Class selfClass;
	static
	{
		try
		{
			selfClass = Class.forName ("ValueItem");
		}
		catch (Exception e)
		{
			throw new Error (e.getMessage());
		}
	}

	public ValueItem (UiElement parent, int tag)
	{
		super (parent, tag);
	}
	
	public abstract String getValue();
	public abstract String getLabel();
}
