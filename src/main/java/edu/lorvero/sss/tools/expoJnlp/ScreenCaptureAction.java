package edu.lorvero.sss.tools.expoJnlp;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

/**
 * Capture the current screen image of the EVLA Exposure Calculation app and save
 * it to disk as a PNG file.  Includes embedded PNG comments describing the source
 * and conditions of the image.
 */
class ScreenCaptureAction extends AbstractAction {
	private static final long serialVersionUID = -1L;
	
	/** 
	 * The window to "screenshot" and save.
	 */
	private Window target;
	
	/**
	 * A lock used to avoid redundant repeated actions
	 */
	private boolean internalCall;
	
	/**
	 * The bounds of the usable screen area, used to keep the target fully on screen.
	 */
	private int screenMinX, screenMaxX, screenMinY, screenMaxY;
	
	/**
	 * Creates a new action that can be used to save the contents of a window.
	 * If this action is unassociated with a component (i.e. in a menu), then the
	 * target should be changed to match the active window when the user asks to
	 * save the window.  Note that the target may be moved during the save operation
	 * to fit it onto the viewing screen.
	 * The enabled status of the object must be managed by the client.
	 * @param target  the default target for the action.  May be null.
	 */
	ScreenCaptureAction(Window target) {
		super("Save");
		putValue(SHORT_DESCRIPTION, "Saves an image of this app to disk.");
		this.target = target;
		// The maximum window bounds exclude areas such as taskbars. They are read once, so later
		// display changes are not seen. The max values are exclusive edges, for example 0 + 1280 =
		// 1280.
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		screenMinX = screen.x;
		screenMinY = screen.y;
		screenMaxX = screenMinX + screen.width;
		screenMaxY = screenMinY + screen.height;
	}
	
	/**
	 * Sets the current target window for purposes of saving.
	 * @param newTarget  the new target window.
	 */
	void setTarget(Window newTarget) {
		this.target = newTarget;
	}
	
	public void actionPerformed(ActionEvent e) {
		// Without a target there is nothing to capture, so the action does nothing.
		if (target == null)
			return;
		
		boolean weModifiedTheScreen = false;
		if (!internalCall) {
			// What we want ASAP is to capture every drop of our app off the screen
			// with plenty left over on all sides to spare.  If we won't have that,
			// we modify the screen until we will have that.
			
			// Start by making sure the window is full sized
			if (!target.getPreferredSize().equals(target.getSize())) {
				// pack restores the preferred size, so the capture shows the full layout.
				target.pack();
				weModifiedTheScreen = true;
			}
			
			// Next, make sure it's perfectly on screen
			if (movedTarget())
				weModifiedTheScreen = true;
			
			// If we needed to make modifications, schedule a repeat call of this action
			if (weModifiedTheScreen) {
				internalCall = true;
				// The 500 ms single-shot delay lets the window repaint at its new size and place
				// before capture. The action is its own listener, so it runs again with
				// internalCall set.
				Timer t = new Timer(500, this);
				t.setRepeats(false);
				t.start();
				return;
			}
		}
		// Reset here so the next user-triggered save checks size and position again.
		internalCall = false;
		
		// The screen is at the desired size and location. Take the picture.
		BufferedImage capture = captureTarget();

		// Now find out where the user wants to put the screenshot.
		if (capture != null) {			
			JFileChooser fileChooser = new JFileChooser();
			
			if (userWantsToSaveCapture(fileChooser)) {
				File file = fileChooser.getSelectedFile();
				String fileName = file.getName();
				// Only an all-lowercase or all-uppercase ".png" is kept. For example, "shot.Png"
				// becomes "shot.Png.png".
				if (!fileName.endsWith(".png") && !fileName.endsWith(".PNG"))
					file = new File(file.getAbsoluteFile() + ".png");
				writeImageToFile(capture, file);
			}	
		}
	}
	
	/**
	 * Changes the location of the screen capture target such that it is completely on the screen.
	 * @return  true if the screen had to be moved
	 */
	private boolean movedTarget() {
		// Left and top overflow are checked before right and bottom. For example, with a screen
		// from 0 to 1280, a window at x = 1000 with width 400 reaches 1400, so it moves to x =
		// 1280 - 400 = 880.
		boolean moved = false;
		Rectangle bounds = target.getBounds();
		int x = bounds.x;
		int w = bounds.width;
		if (x < screenMinX) {
			x = screenMinX;
			moved = true;
			
		} else if (x+w > screenMaxX) {
			x = screenMaxX - w;
			moved = true;
		}

		int y = bounds.y;
		int h = bounds.height;
		if (y < screenMinY) {
			y = screenMinY;
			moved = true;
			
		} else if (y+h > screenMaxY) {
			y = screenMaxY - h;
			moved = true;
		}
		
		if (moved)
			target.setLocation(x, y);
		return moved;
	}
	
	/**
	 * Captures an image from the screen at exactly the region that the target occupies.
	 * @return  the captured image.
	 */
	private BufferedImage captureTarget() {
		BufferedImage capture = null;
		try {
			// The Robot is built for the window's own screen device, so capture works on the
			// monitor the window is on.
			Robot robot = new Robot(target.getGraphicsConfiguration().getDevice());	
			capture = robot.createScreenCapture(target.getBounds());
		} catch (Exception ex) {	
			ex.printStackTrace();
			// On any failure the user is told and null is returned, which skips the save dialog.
			JOptionPane.showMessageDialog(target, 
					"<html>The automatic screen capture did not work.<br/>Please use an external tool to take a snapshot of your configuration.<br/>System said:<br/>" + ex.getMessage() + "</html>",
					"Snapshot Error", JOptionPane.ERROR_MESSAGE);				
		}
						
		return capture;
	}
	
	private boolean userWantsToSaveCapture(JFileChooser fileChooser) {
		int userChoice = JFileChooser.CANCEL_OPTION;
		// The filter only limits which files are listed. Any typed name is still accepted, and the
		// extension is enforced afterwards.
		fileChooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "PNG files";
			}
			@Override
			public boolean accept(File f) {
				String n = f.getName();
				return f.isDirectory() || n.endsWith(".png") || n.endsWith(".PNG");
			}
			
		});
		userChoice = fileChooser.showSaveDialog(target);			
		return userChoice == JFileChooser.APPROVE_OPTION;
	}
	
	private void writeImageToFile(BufferedImage capture, File file) {
		try {				
			// Null metadata means building the text chunk failed. The image is then written
			// without embedded comments.
			IIOMetadata metaData = buildPngTextMetaData(capture, makePngKeyValuePairs());
			if (metaData != null) {
				IIOImage img = new IIOImage(capture, /*thumbnails=*/null, metaData);
				// Uses the first PNG writer ImageIO offers. This is the same lookup
				// buildPngTextMetaData uses.
				ImageWriter writer = ImageIO.getImageWritersBySuffix("png").next();

				try (FileOutputStream out = new FileOutputStream(file);
						ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
					writer.setOutput(ios);
					writer.write(img);
				} finally {
					writer.dispose();
				}
				
			} else {
				ImageIO.write(capture, "png", file);						
			}
		} catch (Exception ex) {
			StringBuilder msg = new StringBuilder("<html>Problem saving file.  System said:<br/>");
			msg.append("  \"").append(ex.getMessage()).append("\"<br/>");
			msg.append("You may need use an external tool to take a snapshot of your configuration.</html>");
			JOptionPane.showMessageDialog(target,
					msg.toString(), 
					"File Save Error", JOptionPane.ERROR_MESSAGE);				
		}
	}
	
	/**
	 * The pattern gives a timestamp with milliseconds and a numeric zone offset.
	 */
	private static SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * The name of the native PNG metadata format. It must match the root element in
	 * TEXT_CHUNK_START.
	 */
	private static final String PNG_ELEM_NAME = "javax_imageio_png_1.0";
	private static final String TEXT_CHUNK_START =
			"<?xml version='1.0'?><javax_imageio_png_1.0><tEXt>";
	private static final String TEXT_CHUNK_END = "</tEXt></javax_imageio_png_1.0>";
	
	/**
	 * Creates a Map of PNG keys/value pairs that will brand the screen capture.
	 * @return  the map, which will have keys "Author", "Creation Time", "Software",
	 *          "Version", and "BuildDate".
	 */
	private Map<String, String> makePngKeyValuePairs() {
		// A HashMap, so the order of entries in the file is not fixed.
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("Author", "NRAO");
		m.put("Creation Time", DF.format(new Date()));
		m.put("Software", "VLA Exposure Calculator");
		// "?" is written when the launcher did not set these system properties.
		m.put("Version", System.getProperty("version.number", "?"));
		m.put("BuildDate", System.getProperty("build.date", "?"));
		return m;
	}
	
	/**
	 * Builds an XML representation of the TEXT chunk for a standard PNG file.
	 * @param keyValuePairs  the keywords and associated values to embed as standard PNG comments.
	 * @return  the XML text to embed into a standard PNG file.
	 */
	private static String buildPngTextChunkXml(Map<String,String> keyValuePairs) {
		StringBuilder xml = new StringBuilder(TEXT_CHUNK_START);
		for (Map.Entry<String, String> e : keyValuePairs.entrySet()) {
			xml.append("<tEXtEntry");
			// Keys and values are inserted without XML escaping. They must not contain quotes, '&'
			// or '<', otherwise parsing fails and no metadata is written.
			xml.append(" keyword=\"").append(e.getKey()).append('\"');
			xml.append(" value=\"").append(e.getValue()).append('\"');
			xml.append("/>");
		}
		xml.append(TEXT_CHUNK_END);
		return xml.toString();		
	}
	
	private static IIOMetadata buildPngTextMetaData(
			RenderedImage img, Map<String, String> keyValuePairs) {		   
		IIOMetadata metaData = null;
		String xml = buildPngTextChunkXml(keyValuePairs); 
	    StreamSource docSrc = new StreamSource(new StringReader(xml));
		DOMResult domResult = new DOMResult();
		
	    try {
			// An identity transform parses the string into a DOM. The result node is the document,
			// so its first child is the format root that setFromTree expects.
			TransformerFactory.newInstance().newTransformer().transform(docSrc, domResult);
		    Node xmlNode = domResult.getNode();
		    	    
			ImageWriter imgWriter = ImageIO.getImageWritersBySuffix("png").next();
			// Default metadata is built for this image's type before the text entries are applied.
			metaData = imgWriter.getDefaultImageMetadata(
					ImageTypeSpecifier.createFromRenderedImage(img), null);	    	
				metaData.setFromTree(PNG_ELEM_NAME, xmlNode.getFirstChild());
				
	    } catch (Exception ex) {
	    	// If it fails, log the error and continue without metadata.
	    	ex.printStackTrace();
	    }
	    // Stays null if any step above failed, and the caller then writes a plain PNG.
	    return metaData;
	}
	
}
