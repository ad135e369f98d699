/*
 * Wraps a string to a pixel width once, when constructed, using the plain or bold font. It then
 * paints the stored lines with a 2-pixel gap above each line.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.Fonts;
import app.task.TextUtil;

public final class TextBlock extends Item2
{
	private Font font;
	private String[] lines=null;

	public TextBlock(String s,int width,boolean isBold)
	{
		super();
		font = (isBold? Fonts.bold : Fonts.plain);

		Vector textlines;
		int textHeight;

		textlines = TextUtil.wrapText(font,s,width);
		// Height is 2 plus the line height plus 2 for each line, so three lines of a 14-pixel font
		// give 2+3*16 = 50.
		textHeight=2;
		lines=new String[textlines.size()];
		int ln_height=font.getHeight();
		for(int i=0; i<textlines.size(); i++)
		{
			lines[i]=textlines.elementAt(i).toString();
			textHeight+=ln_height+2;
		}
		setHeight(textHeight);
	}


	public final void drawItem(Graphics g,int top)
	{
		g.setFont(font);
		for(int i=0;i<lines.length;i++)
		{
			top+=2;
			g.drawString(lines[i],1,top,Graphics.TOP|Graphics.LEFT);
			top+=font.getHeight();
		}
	}

}
