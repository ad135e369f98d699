/*
 * A focusable link in a PagedScreen: its label is wrapped to a pixel width once, like TextBlock,
 * and drawn in blue and underlined, on a blue bar in white when highlighted. The fire key
 * subscribes to service id dest (type 'S') or hands dest to the platform as a URL (any other
 * type). With confirm set it first asks yes or no in an alert and returns to the screen either way.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.BaseMidlet;
import app.Fonts;
import app.HelpText;
import app.task.TextUtil;

public final class LinkItem extends Item2
{
	boolean confirm=false;
	private String label;
	private String dest;
	private int width;
	private char type;
	private Vector lines;

	public LinkItem(String label,String dest,int width,char type)
	{
		this.label=label;
		this.dest=dest;
		this.width=width;
		this.type=type;
		lines=TextUtil.wrapText(Fonts.plain,label,width);
		// Same layout as TextBlock: 2 pixels, then the line height plus 2 for each line.
		setHeight(2+lines.size()*(Fonts.plain.getHeight()+2));
	}

	public final String getLabel(){return label;}

	public final boolean isFocusable(){return true;}

	public final void drawItem(Graphics g,int top)
	{
		Font f=Fonts.plain;
		g.setFont(f);
		g.setColor(0x0000CC);
		if(selected)
		{
			g.fillRect(0,top,width,getHeight());
			g.setColor(0xFFFFFF);
		}
		for(int i=0;i<lines.size();i++)
		{
			String s=(String)lines.elementAt(i);
			top+=2;
			g.drawString(s,1,top,Graphics.TOP|Graphics.LEFT);
			top+=f.getHeight();
			g.drawLine(1,top-1,f.stringWidth(s),top-1);
		}
		// The items drawn after this one expect black.
		g.setColor(0);
	}

	/**
	 * The alert's SCREEN command is yes and its BACK command no; both put the screen back first.
	 */
	public final void onShow(final PagedScreen screen)
	{
		if(!confirm)
		{
			open(screen);
			return;
		}
		BaseMidlet.instance.confirm(getLabel(),dest,new CommandListener()
		{
			public void commandAction(Command c,Displayable d)
			{
				BaseMidlet.instance.setScreen(screen);
				if(c.getCommandType()==Command.SCREEN)open(screen);
			}
		});
	}

	private void open(PagedScreen screen)
	{
		if(type=='S')
		{
			BaseMidlet.instance.openPage(dest,null);
			return;
		}
		try
		{
			BaseMidlet.instance.launchUrl(dest,false);
		}
		catch(ConnectionNotFoundException e)
		{
			BaseMidlet.instance.showError(HelpText.getLine(79),screen);
		}
	}
}
