/*
 * Draws a busy screen with a logo, a status message and a bar with a block that moves back and
 * forth. The constructor lays everything out from the logo and message font sizes. startAnimation
 * runs the animation on a new thread, which keeps moving the block and repainting only the bar
 * until setStopped(true) is called. setMessage replaces the text and repaints the whole canvas.
 */
package app.screens;

import app.Fonts;
import app.IconLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  A progress bar canvas.
 */
public final class ProgressCanvas extends Canvas implements Runnable {
    private String message= "";
    private Image logo = IconLoader.loadIcon( "iotalogo.png" );
    /**
     * The animation loop continues while this is false; setting it true stops the thread after its
     * current sleep.
     */
    private volatile boolean stopped = false;
    private int logoX,logoY,barX,barY,barWidth,barHeight,messageX,messageY;
    private int fillX,fillY,fillWidth,step;


    public ProgressCanvas( String title ) {
        stopped = false;
        super.setTitle( title );
    
        int h= logo.getHeight() + 7 + 10 + Fonts.messageFont.getHeight(); 
        logoX= (getWidth() - logo.getWidth())/2;
        logoY= (getHeight() - h)/2;
        messageX = logoX; messageY = logoY + logo.getHeight() + 3;
        // The moving block is a quarter of the bar and moves half its own width each step; a
        // 80-pixel logo gives a 20-pixel block moving 10 pixels.
        barX= logoX; barWidth = logo.getWidth(); fillWidth= barWidth/4;
        step= fillWidth/2;
        barY= messageY + Fonts.messageFont.getHeight() + 3;
        barHeight= 10; fillX= barX;
    }

    protected void paint(Graphics g) {
        // fill screen w/white
        g.setColor( 0x00ffffff );
        g.fillRect( 0, 0, getWidth(), getHeight() );

        // draw logo in middle of screen
        g.drawImage( logo, logoX, logoY, Graphics.TOP | Graphics.LEFT );
        // draw status message
        g.setFont(Fonts.messageFont); g.setColor(0);
        g.drawString( message, messageX, messageY, Graphics.TOP | Graphics.LEFT );

        // progress bar
        g.setColor(128);
        g.drawRect(barX,barY,barWidth,barHeight);
        g.fillRect(fillX,barY,fillWidth,barHeight);
    }

    public void setMessage( String msg ) {
        message= msg;
        super.repaint();
    }

    public void setStopped(boolean r) { stopped= r; }

    public Displayable asDisplayable() { return this; }

    private void sleep() {
        try { Thread.sleep(300); } catch( Exception e ) {}
        // Only the bar area is repainted, so the logo and message are not redrawn on each step.
        super.repaint(barX, barY, barWidth, barHeight);
    }
    
    private void wiggle() {
        boolean fwd= true;
        while( !stopped ) {
            // Move to the right.
            if ( fwd ) {
                fillX+= step;
                // With barX 0 and width 80, the block moves 10, 20 ... until fillX + 20 reaches
                // 80, is clamped to fillX 60 and turns back; it then moves left until it is
                // clamped at 0 and turns again.
                if ( (fillX+fillWidth) >= barX+barWidth ) {
                    fillX= barX + barWidth - fillWidth;
                    fwd= false;
                }
            } else {
                fillX-=step;
                if ( fillX <= barX ) {
                    fillX= barX;
                    fwd= true;
                }
            }
            sleep();
        }
    }

    public void run() {
        wiggle();
    }
    
    /**
     * Each call starts another thread on the same fields.
     */
    public void startAnimation() { Thread t= new Thread(this); t.start();}

}
