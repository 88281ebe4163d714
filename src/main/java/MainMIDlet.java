import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas and its thread, shows alerts and a text box for typed input.
 */
public final class MainMIDlet extends MIDlet implements CommandListener {
    /**
     * Set in the constructor so screens can reach the text box, alerts and app properties.
     */
    public static MainMIDlet instance;

    public PhotoFrameCanvas canvas;

    private Display display;
    private TextBox textBox;
    private Command okCommand;
    private Command cancelCommand;

    public MainMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // A later call resumes the canvas that is already running.
        if (canvas != null) {
            display.setCurrent(canvas);
            return;
        }
        display = Display.getDisplay(this);
        // StateManager.loadImages writes into the image table before any screen loads an image.
        if (TextRenderer.images == null) {
            TextRenderer.images = new Image[TextRenderer.imagePaths.length];
        }
        canvas = new PhotoFrameCanvas(this, display);
        display.setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
        // Only flags the canvas; nothing else is released here.
        PhotoFrameCanvas.requestPause();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void showAlert(String title, String text, int timeout, int type) {
        // Only 0 gives an info alert; any other type gives an error alert.
        AlertType alertType = type == 0 ? AlertType.INFO : AlertType.ERROR;
        Alert alert = new Alert(title, text, null, alertType);
        alert.setTimeout(timeout);
        // The canvas comes back once the alert is dismissed or times out.
        display.setCurrent(alert, canvas);
    }

    /**
     * Opens a text box; OK hands its text to the current screen through TextRenderer.sendText.
     */
    public void showTextBox(String title, String text) {
        // Input is limited to 64 characters; initial text longer than that makes the MIDP TextBox
        // constructor throw.
        textBox = new TextBox(title, text, 64, TextField.ANY);
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 2);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Cancel does not call sendText, so the screen keeps its old value; both commands return
        // to the canvas.
        if (command == okCommand) {
            TextRenderer.sendText(textBox.getString());
        }
        display.setCurrent(canvas);
    }
}
