/*
 * Minimal MIDlet that shows an empty form titled "Test" with one Exit command and quits when that
 * command is chosen. startApp builds the form and makes it current, and commandAction handles the
 * exit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class DemoMIDlet extends MIDlet implements CommandListener 
{
    
    public void startApp() throws MIDletStateChangeException
    {
        Form form = new Form ("Test");
        form.addCommand (new Command("Exit", Command.EXIT, 1));
        form.setCommandListener (this);

        // A new form is built on every startApp call, including a resume after pauseApp.
        Display.getDisplay (this).setCurrent (form);
    }

    public void pauseApp() 
    {
    }

    public void destroyApp (boolean unconditional) throws MIDletStateChangeException
    {
    }

    public void commandAction (Command c, Displayable d)
    {
        if (c.getCommandType() == Command.EXIT)
        {
            // destroyApp runs before notifyDestroyed because the application manager does not call
            // destroyApp after notifyDestroyed.
            try { destroyApp (false); notifyDestroyed(); } 
            catch (MIDletStateChangeException e) { }
        }   
    }
    
  
}
