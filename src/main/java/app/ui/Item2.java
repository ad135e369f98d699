/*
 * One item of a PagedScreen's vertical stack: its top offset in the content, its height, and
 * whether it carries the highlight. Subclasses draw themselves at a given y. Only focusable items
 * get the highlight, and onShow is what the fire key does on them.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class Item2
{
	protected int top=0;
	protected int height=0;
	protected boolean selected=false;

	public final int getTop(){return top;}

	public final void setTop(int top){this.top=top;}

	public final int getHeight(){return height;}

	public final void setHeight(int height){this.height=height;}

	public final int getBottom(){return top+height;}

	public boolean isFocusable(){return false;}

	public final void setSelected(boolean selected){this.selected=selected;}

	public abstract void drawItem(Graphics g,int top);

	/**
	 * Plain items do nothing on the fire key; PagedScreen only calls this on focusable items.
	 */
	public void onShow(PagedScreen screen){}
}
