/*
 * One row of an ItemList: its text, its icon (null draws none) and a count the owner keeps
 * with it, such as the unread number the main menu shows in the inbox row.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class ListItem
{
	private String text;
	private Image image;
	private int count=0;

	public ListItem(String text,Image image)
	{
		this.text=text;
		this.image=image;
	}

	public final String getText(){return text;}

	public final void setText(String text){this.text=text;}

	public final Image getImage(){return image;}

	public final void setImage(Image image){this.image=image;}

	public final int getCount(){return count;}

	public final void setCount(int count){this.count=count;}
}
