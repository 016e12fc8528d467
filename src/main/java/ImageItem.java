/*
 * Image element in the page tree. It starts at a placeholder size taken from a small bold
 * monospace font. When run, it resolves its source against the root page and loads the picture
 * from a JAR resource or over HTTP. It then resizes itself to the picture plus a 2 px margin, and
 * a bundled broken-image picture stands in when loading fails. After each attempt it clears the
 * page's ready flag and repaints the host canvas. paint draws a black box until an image is
 * loaded.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An IMG element.
 */
public class ImageItem extends UiElement implements Runnable
{
	/**
	 * Class object passed to lookups such as getParentOfClass; it is resolved by name at class
	 * load, and any failure is rethrown as an Error.
	 */
	static final public Class selfClass;
	static
	{
		try
		{
			selfClass = Class.forName ("ImageItem");
		}
		catch (Exception e)
		{
			throw new Error (e.getMessage());
		}
	}

	/**
	 * A link to the resource, usually a local file.
	 */
	final public String source;

	/**
	 * Loaded image.
	 * Can be null.
	 */
	private Image image;

	/**
	 * Reference to the rendering engine.
	 */
	public BrowserCanvas host;

	/**
	 * Reference to the document.
	 */
	public HtmlPage page;

	/**
	 * Reference to the current image loading thread.
	 */
	public Thread loadThread;

	public ImageItem (UiElement parent, String src)
	{
		super (parent, 46);

		Font f = Font.getFont (Font.FACE_MONOSPACE,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Placeholder size before loading: the width of four spaces plus 50 px, and the font
		// height plus 10 px.
		width = f.stringWidth ("    ") + 50;
		height = f.getHeight() + 10;
		source = src;
	}

	private final Image loadImage (String url)
	{
		UiElement root = getRoot();
		if (root != null && root instanceof HtmlPage)
		{
			HtmlPage p = (HtmlPage) root;
			url = p.resolveUrl (url);
		}

		try
		{
			// Any failure in downloading or decoding is caught below.
			byte[] raw = HtmlPage.download (url);
			return Image.createImage (raw, 0, raw.length);
		}
		catch (Exception e)
		{
			/*
			 * Substitute broken image (when applicable).
			 */
			e.printStackTrace();

			try
			{
				// The substitute picture is read from the JAR root; if that also fails the result
				// is null and the element keeps its placeholder size.
				return Image.createImage ("/broken.png");
			}
			catch (Exception ex)
			{
				return null;
			}
		}
	}

	/**
	 * Loads the image.
	 */
	public void run()
	{
		// Waits for an earlier load thread to end, so this load starts only after it finishes.
		if (loadThread != null)
		{
			try
			{
				loadThread.join();
			}
			catch (InterruptedException ie)
			{
			}
		}

		if (page == null)
			page = (HtmlPage) getRoot();

		if (image == null)
		{
			image = null;
			String name = source;

			if (page != null)
				name = page.resolveUrl (name);

			if (name == null)
				return;

			// Absolute http URLs go straight to loadImage; any other name is tried as a JAR
			// resource first and is fetched through loadImage only when no such resource exists.
			if (name.startsWith ("http://"))
			{
				setImage (loadImage (name));
			}
			else
			{
				InputStream in = getClass().getResourceAsStream (name);

				if (in != null)
				{
					try
					{
						// A resource that cannot be decoded is ignored, leaving the image null.
						setImage (Image.createImage (in));
					}
					catch (java.io.IOException ioe)
					{
					}
					finally
					{
						try
						{
							in.close();
						}
						catch (java.io.IOException ioe)
						{
							ioe.printStackTrace();
						}
					}
				}
				else
				{
					setImage (loadImage (name));
				}
			}

			// Clears page.ready after every load attempt, since setImage may have changed this
			// element's size.
			if (page != null)
				page.ready = false;
			// host must be set before run, since it is used here without a check.
			Canvas c = host;
			c.repaint();
		}
	}

	/**
	 * Always uses a small bold monospace font.
	 */
	public final Font getFont()
	{
		return Font.getFont (Font.FACE_MONOSPACE,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public final void paint (Graphics g)
	{
		final int x = this.x;
		final int y = this.y;
		final int width = this.width;
		final int height = this.height;

		// With no image, a black box inset by one pixel marks the placeholder.
		if (image == null)
		{
			g.setColor (0x000000);
			g.fillRect (x + 1, y + 1, width - 1, height - 1);
		}
		else
		{
			if (highlighted)
			{
				g.setColor (getBackgroundColor());
				g.fillRect (x, y, width, height);
			}

			// The 2 px offset matches the 4 px that setImage adds to each dimension.
			g.drawImage (image, x + 2, y + 2, 0);
		}
	}

	public final void setImage (Image i)
	{
		image = i;

		if (i != null)
		{
			// Example: a 40x20 image makes the element 44x24, a 2 px margin on every side; a null
			// image leaves the size unchanged.
			width = i.getWidth() + 4;
			height = i.getHeight() + 4;
		}
	}

}
