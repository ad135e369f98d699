/*
 * A thin horizontal rule between form items: 5 pixels high, with a 1-pixel line in the middle
 * drawn across the painted width.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class SpacerItem extends Item2
{
	public SpacerItem()
	{
		setHeight(5);
	}

	public final void drawItem(Graphics g,int top)
	{
		g.drawLine(1,top+2,g.getClipX()+g.getClipWidth()-1,top+2);
	}
}
