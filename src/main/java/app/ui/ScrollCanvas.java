/*
 * The base of the app's scrolling canvases: a titled canvas whose list area is the whole canvas,
 * with a white background and a scrollbar at the right edge while the content is taller than the
 * list. Subclasses keep firstVisible, lastVisible, scrollY and thumbY up to date, say how tall
 * their content is, and act on select. The clear key (-8) goes back through onBack.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import app.AppException;
import app.BaseMidlet;

public abstract class ScrollCanvas extends Canvas implements CommandListener
{
	protected int firstVisible=0;
	protected int lastVisible=0;
	/** Where the content starts relative to the list top: zero or negative once scrolled. */
	protected int scrollY=0;
	/** The thumb's offset from the list top, in pixels of the scrollbar. */
	protected int thumbY=0;
	protected boolean hasLinks=false;

	public ScrollCanvas(String title,boolean fullScreen)
	{
		setTitle(title);
		setFullScreenMode(fullScreen);
	}

	protected abstract int getContentHeight();

	public abstract void select() throws AppException;

	protected final int getListTop(){return 0;}

	protected final int getListHeight(){return getHeight();}

	protected final boolean needsScrollbar()
	{
		return getContentHeight()>getListHeight();
	}

	protected final void drawBackground(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,getWidth(),getHeight());
	}

	/**
	 * A 4-pixel grey track with a dark thumb as long as the list's share of the content: a
	 * 200-pixel list over 400 pixels of content gets a 100-pixel thumb.
	 */
	protected final void drawScrollbar(Graphics g)
	{
		if(!needsScrollbar())return;
		int h=getListHeight();
		int x=getWidth()-4;
		g.setColor(0xCCCCCC);
		g.fillRect(x,getListTop(),4,h);
		g.setColor(0x444444);
		g.fillRect(x,getListTop()+thumbY,4,(h*h)/getContentHeight());
	}

	protected final void handleBackKey(int keyCode)
	{
		if(keyCode==-8)onBack();
	}

	public void onBack()
	{
		BaseMidlet.instance.redisplay();
	}

	public final Displayable asDisplayable(){return this;}
}
