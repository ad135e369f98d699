/*
 * Shows a white screen with the "wait.png" image centred, loaded again on every paint.
 */
package app.screens;

import app.IconLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Graphic canvas showing a wait image.
 */
public final class WaitCanvas extends Canvas {
    public WaitCanvas() { super.setFullScreenMode(false); }

    public void paint(Graphics g) {
        // setup background
        g.setColor( 0xFFFFFF );
        g.fillRect( 0, 0, getWidth(), getHeight() );

        // draw image
        Image i = IconLoader.loadIcon( "wait.png" );
        int x = getWidth();
        int y = getHeight();
        int w = i.getWidth();
        int h = i.getHeight();
        // For example, a 240 by 320 canvas and a 40 by 40 image place the image at 100, 140.
        x = (x-w)/2;
        y = (y-h)/2;

        g.drawImage(i,x,y,Graphics.TOP|Graphics.LEFT);

    }
    
}
