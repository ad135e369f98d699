/*
 * Shows a startup splash: a centred logo with a caption under it, or the MIDlet name alone if the
 * logo image cannot be made. Full-screen mode is chosen once in the constructor from the
 * Splash-NonFull application property. A key press ends the application only when the canvas was
 * built with exitOnKey set.
 */
package app.screens;

import app.BaseMidlet;
import app.Fonts;
import app.IconLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Graphic canvas showing a splash screen at startup.
 */
public final class SplashCanvas extends Canvas {
	private String label;
	boolean exitOnKey;

	public SplashCanvas( String label, boolean exitOnKey ) {
		this.exitOnKey = exitOnKey;
		this.label= label;

		// config property Splash-NonFull means that the screen should not
		// take the entire screen with no title area or anything.
		boolean fullScreen= true;
		String nonFull= BaseMidlet.instance.getAppProperty( "Splash-NonFull" );
		// Any non-empty value, even "false", turns full-screen mode off.
		if ( nonFull != null && nonFull.length() > 0 ) {
			fullScreen= false;
		}
		setFullScreenMode( fullScreen );
	}

	/**
	 *  Paint the canvas. This is a simple logo and a window caption.
	 */
	protected void paint(Graphics g) {
		int centerX, startY;
		// This icon is used only for sizes; the image actually drawn is created separately below.
		Image logo = IconLoader.loadIcon( "iotalogo.png" );
		centerX= (getWidth() - logo.getWidth())/2;
		startY = (getHeight() - logo.getHeight())/2;

		// clear the background
		g.setColor( 0x00ffffff );
		g.fillRect( 0, 0, getWidth(), getHeight() );

		// draw logo
		try {
			// If Image.createImage throws, the catch block draws the MIDlet-Name property instead
			// of the logo and caption.
			g.drawImage ( 
					Image.createImage ( "/images/iotalogo.png" ), 
					centerX, startY, 
					Graphics.TOP | Graphics.LEFT );

			// show caption
			g.setFont( Fonts.splashFont );
			// The caption is centred on its own measured width, 3 pixels below the logo.
			int splashW = Fonts.splashFont.stringWidth( label );
			g.setColor( 0 );
			g.drawString( 
					label, 
					(getWidth()-splashW)/2, 
					startY + logo.getHeight() + 3,
					Graphics.TOP | Graphics.LEFT );
		} catch ( Exception e ) {
			g.setColor( 0 );
			g.drawString( 
					BaseMidlet.instance.getAppProperty( "MIDlet-Name" ),
					10, getHeight()/2, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 *  Any key quits application.
	 */
	protected void keyPressed(int keyCode) {
		if ( exitOnKey ) BaseMidlet.instance.notifyDestroyed();
	}

}
