/*
 * Draws a white screen with the logo centred and two text lines under it: the "Version" setting
 * and a fixed help line. The constructor works out all the positions once from the canvas size,
 * the logo size and the label font height, and paint only uses them.
 */
package app.screens;

import app.Fonts;
import app.HelpText;
import app.IconLoader;
import app.net.AppSettings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  This is the "about" screen that shows the logo and version.
 */
public final class AboutCanvas extends Canvas {
	private Image logo = IconLoader.loadIcon( "iotalogo.png" );
	private int logoX, logoY, labelX, labelY, versionX, versionY;

	public AboutCanvas( String title ) {
		setTitle( title );

		// For example, a 240-pixel-wide canvas and a 100-pixel logo give logoX = 70.
		logoX= (getWidth() - logo.getWidth())/2;
		// Total block height is the logo, 10 pixels of gaps and two text lines, so the whole block
		// is centred vertically.
		int h= logo.getHeight() + 10 + 2 * Fonts.labelFont.getHeight(); 
		logoY= (getHeight() - h)/2;

		labelX= logoX; labelY= logoY + logo.getHeight() + 5;
		// The second line sits one font height plus 5 pixels below the first.
		versionX= labelX; versionY= labelY + (Fonts.labelFont.getHeight() + 5);
	}

	protected void paint( Graphics g ) {
		g.setColor ( 0x00ffffff );
		g.fillRect ( 0, 0, getWidth(), getHeight() );

		// draw logo in middle of screen
		g.drawImage ( logo, logoX, logoY, Graphics.TOP | Graphics.LEFT );

		g.setFont( Fonts.labelFont );
		// draw application version
		g.setColor ( 0 );
		g.drawString ( AppSettings.instance.getSetting( "Version" ), labelX, labelY, Graphics.TOP | Graphics.LEFT );
		g.drawString ( HelpText.getLine(32), versionX, versionY, Graphics.TOP | Graphics.LEFT );
	}
   
}
