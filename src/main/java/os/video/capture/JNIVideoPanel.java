/*
 * Shows live frames from native capture in a Swing panel. The constructor sizes an ARGB image and
 * a matching pixel array and starts native capture at that size. A Swing timer then has native
 * code fill the array, copies it into the image and repaints. paint clears to the background
 * colour and draws the image, and main loads the native library and centres a 640x480 panel in a
 * screen-sized window.
 */
package os.video.capture;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

import os.OSManager;

public class JNIVideoPanel extends JPanel {


	Dimension panelSize;
	Color backgroundColor;
	/**
	 * The timer delay is 1000 divided by this with integer division, so 30 gives 33 ms, about 30
	 * frames a second.
	 */
	int currentFrameRate = 30;
	Timer frameTimer;
	private Dimension pSize;


	private BufferedImage img;
	/**
	 * Holds one int per pixel in row-major order, width*height long; 640x480 gives 307200 entries.
	 */
	int[] pixels;



	public native int[] returnImageIntArray();
	public native void  fillIntImageArray(int[] pixels);

	public native byte[] returnImageByteArray();
	public native void  initializeCapture(int width, int height);
	public native void  destroyCapture();

	public JNIVideoPanel(int width, int height){

		panelSize = new Dimension(width, height);
		backgroundColor = Color.BLACK;
		this.setSize(panelSize);
		this.setBackground(backgroundColor);




		img = new BufferedImage(panelSize.width, panelSize.height, BufferedImage.TYPE_INT_ARGB);
		pixels = new int[panelSize.width * panelSize.height];

		// Runs before the timer is created, so capture is set up before the first
		// fillIntImageArray call.
		initializeCapture(panelSize.width, panelSize.height);

		System.out.println("Initialized Capture");
		System.out.println("Going to rest for a little while");
		System.out.println("Slept for a bit, should be good to go.");

		// pull a new frame from the native capture on every tick and redraw
		frameTimer = new Timer((1000/currentFrameRate), new ActionListener() {
			public void actionPerformed(ActionEvent event){

				fillIntImageArray(pixels);

				// The scan width equals the panel width, so pixels[y*width + x] lands at (x, y).
				img.setRGB(0, 0, panelSize.width, panelSize.height, pixels, 0, panelSize.width);

				System.out.println("Initialized actionPerformed");

				repaint();

			}
		});

		frameTimer.start();

	}

	public static void main(String[] args) {

		// The panel's natives need the library before the panel is made.
		OSManager.loadLibrary(null);
		JWindow j = new JWindow();
		Dimension scrnsize = Toolkit.getDefaultToolkit().getScreenSize();
		int width = (int)scrnsize.getWidth();
		int height = (int)scrnsize.getHeight();
		j.setSize(width, height);
		j.setLocation(0, 0);
		JNIVideoPanel video = new JNIVideoPanel(640,480);
		j.getContentPane().setLayout(null);
		j.getContentPane().setBackground(Color.GRAY);
		// Centres the panel; on a 1920x1080 screen it sits at (640, 300).
		video.setLocation((width-640)/2, (height-480)/2);
		j.getContentPane().add(video);
		j.setVisible(true);



	}

	@Override
	public void paint(Graphics theGraphics){

		Graphics2D bufferGraphics = (Graphics2D)theGraphics;

		System.out.println("Initialized paint");

		bufferGraphics.setColor(backgroundColor);
		bufferGraphics.fillRect(0, 0, panelSize.width, panelSize.height);
		// The background fill comes first so that transparent pixels of the ARGB image show the
		// background colour.
		bufferGraphics.drawImage(img, 0, 0, panelSize.width, panelSize.height, this);

	}
}
