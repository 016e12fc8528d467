public abstract class l extends UiElement
{
	static final public Class selfClass;
	static
	{
		try
		{
			selfClass = Class.forName ("l");
		}
		catch (Exception e)
		{
			throw new Error (e.getMessage());
		}
	}

	public l (UiElement parent, int tag)
	{
		super (parent, tag);
	}
	
	/**
	 * Each subclass supplies its own value and label strings.
	 */
	public abstract String getValue();
	public abstract String getLabel();
}
