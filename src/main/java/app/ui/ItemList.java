/*
 * A scrolling list of rows, each an icon and a line of text, with one row highlighted. All rows
 * share one height, the tallest of the font and the icons added. Up and down move the highlight,
 * and paint moves the window just enough to keep the highlighted row whole. The fire key runs the
 * subclass's select and shows any failure over the list.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.AppException;
import app.BaseMidlet;
import app.Fonts;

public abstract class ItemList extends ScrollCanvas
{
	protected Vector items=new Vector();
	private int highlight=0;
	private int rowHeight=Fonts.plain.getHeight()+4;

	public ItemList(String title,boolean fullScreen)
	{
		super(title,fullScreen);
	}

	public final void addItem(String text,Image img)
	{
		items.addElement(new ListItem(text,img));
		if(img!=null && img.getHeight()+4>rowHeight)rowHeight=img.getHeight()+4;
	}

	public final int getSelectedOrMinusOne()
	{
		return items.size()==0? -1 : highlight;
	}

	public final String getItemText(int i)
	{
		return ((ListItem)items.elementAt(i)).getText();
	}

	protected final int getContentHeight(){return items.size()*rowHeight;}

	protected void paint(Graphics g)
	{
		int listH=getListHeight();
		// The window top is -scrollY. It moves up to the highlighted row's top, or down until the
		// row's bottom is inside: row 7 of 30-pixel rows in a 200-pixel list gives scrollY -40.
		if(items.size()>0)
		{
			if(highlight*rowHeight<-scrollY)scrollY=-highlight*rowHeight;
			if((highlight+1)*rowHeight>listH-scrollY)scrollY=listH-(highlight+1)*rowHeight;
		}
		if(needsScrollbar())thumbY=(-scrollY*listH)/getContentHeight();
		firstVisible=-scrollY/rowHeight;
		lastVisible=Math.min(items.size(),(listH-scrollY+rowHeight-1)/rowHeight)-1;

		drawBackground(g);
		g.setFont(Fonts.plain);
		int y=getListTop()+scrollY+firstVisible*rowHeight;
		for(int i=firstVisible;i<=lastVisible;i++)
		{
			ListItem itm=(ListItem)items.elementAt(i);
			g.setColor(0);
			if(i==highlight)
			{
				g.setColor(0x0000CC);
				g.fillRect(0,y,getWidth(),rowHeight);
				g.setColor(0xFFFFFF);
			}
			int x=2;
			Image img=itm.getImage();
			if(img!=null)
			{
				g.drawImage(img,x,y+rowHeight/2,Graphics.LEFT|Graphics.VCENTER);
				x+=img.getWidth()+4;
			}
			g.drawString(itm.getText(),x,y+2,Graphics.TOP|Graphics.LEFT);
			y+=rowHeight;
		}

		drawScrollbar(g);
	}

	protected void keyPressed(int keyCode)
	{
		// The back key goes first: a key with no game action makes getGameAction throw.
		handleBackKey(keyCode);
		switch(getGameAction(keyCode))
		{
		case Canvas.UP:
			if(highlight>0)highlight--;
			repaint();
			break;
		case Canvas.DOWN:
			if(highlight<items.size()-1)highlight++;
			repaint();
			break;
		case Canvas.FIRE:
			try
			{
				select();
			}
			catch(AppException e)
			{
				BaseMidlet.instance.showError(e,this);
			}
			catch(Exception e)
			{
				BaseMidlet.instance.showDefaultError(this);
			}
			break;
		}
	}
}
