/*
 * Scrolls a window over a vertical stack of text, link and spacer items, and moves a highlight
 * among the focusable items in view. The add methods record each item's top offset and grow
 * contentHeight. The up and down keys call scrollUp or scrollDown. There, getScrollAmount decides
 * whether the window moves, and refreshVisible rebuilds firstVisible, lastVisible, scrollY and the
 * focusable list for the new window. updateSelection then steps the highlight and rebuilds the
 * item command. The fire key and commands go to activateSelected, or to the subclass's runCommand.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import app.HelpText;
import app.BaseMidlet;
import app.task.IntList;
import app.task.TextUtil;

public abstract class PagedScreen extends ScrollCanvas
{
	protected Vector items=null;
	protected Command action=null;
	private boolean commandAdded=false;
	/**
	 * Holds the indices in items of the focusable items inside the current window. selectedIdx is a
	 * position in this list, while itemSelectedKey keeps the index in items so the highlight can be
	 * found again after refreshVisible rebuilds the list.
	 */
	protected IntList selection=null;
	private int contentHeight=0;
	private int scrollStep=0;
	private int visibleTop=0;
	private boolean lastScrollUp=false;
	private int selectedIdx=-1;
	private int itemSelectedKey=-1;

	public PagedScreen(String title)
	{
		super(title,false);
		
		items=new Vector();
		// Default scroll step is 35% of the list height, so a 200-pixel list scrolls 70 pixels.
		scrollStep=(getListHeight()*35)/100;
		selection=new IntList();
		selectedIdx=-1;
		firstVisible=0;
		thumbY=0;
		visibleTop=0;
		lastScrollUp=false;
	}

	/**
	 * Labels the command after the selected LinkItem. If nothing is selected or the item is not a
	 * LinkItem, the lookup or cast throws and the HelpText label is used instead.
	 */
	final void updateCommand()
	{
		if(commandAdded)removeCommand(action);
		try
		{
			LinkItem theItm=(LinkItem)items.elementAt(itemSelectedKey);
			action=new Command(theItm.getLabel(),Command.ITEM,1);
		}
		catch(Throwable t)
		{
			action=new Command(HelpText.getLine(11),Command.ITEM,1);
		}
		addCommand(action);
		commandAdded=true;
	}


	final void removeItemCommand()
	{
		if(commandAdded)
		{
			removeCommand(action);
			commandAdded=false;
		}
	}

	protected void paint(Graphics g)
	{
		Item2 itm=null;

		g.setColor(0xFFFFFF);
		drawBackground(g);
		int top=getListTop();
		// scrollY is zero or negative, so the first visible item starts above the list top and its
		// hidden part is clipped off.
		top+=scrollY;
		g.setColor(0);
		for(int i=firstVisible;i<=lastVisible;i++)
		{
			if(items.size()>i)
			{
				itm=(Item2)items.elementAt(i);				
				itm.drawItem(g,top);
				top+=itm.getHeight();
			}
		}

		drawScrollbar(g);
	}


	public final void addText(String txt)
	{
		Item2 itm=new TextBlock(txt,getWidth()-6,false);
		itm.setTop(contentHeight);
		items.addElement(itm);
		contentHeight+=itm.getHeight();
	}


	public final void addBoldText(String txt)
	{
		Item2 itm=new TextBlock(txt,getWidth()-6,true);
		itm.setTop(contentHeight);
		items.addElement(itm);
		
		contentHeight+=itm.getHeight();
	}


	public final void addLink(String label,String destTemplate,char type,boolean confirm)
	{
		String dest=TextUtil.expandTemplate(destTemplate,null,false);

		LinkItem itm=new LinkItem(label,dest,getWidth()-6,type);
		itm.confirm=confirm;
		itm.setTop(contentHeight);

		// Before any scrolling, only links that start within the first screen height become
		// selectable. refreshVisible adds the others once they are in view.
		if(contentHeight<getListHeight())
			selection.add(items.size());
		items.addElement(itm);
		contentHeight+=itm.getHeight();
	}



	public final void addSpacer()
	{
		Item2 itm=new SpacerItem();
		itm.setTop(contentHeight);
		items.addElement(itm);
		contentHeight+=itm.getHeight();
	}


	public final int getContentHeight(){return contentHeight;}

	protected void keyPressed(int keycode)
	{
		try
		{
			// The back key goes first: a key with no game action makes getGameAction throw.
			handleBackKey(keycode);
			switch(getGameAction(keycode))
			{
			case Canvas.UP:
				scrollUp();
				repaint();
				break;
			case Canvas.DOWN:
				scrollDown();
				repaint();
				break;
			case Canvas.FIRE:
				activateSelected();
				break;
			}
		}
		catch(IllegalArgumentException e){}
		catch(Exception e){ BaseMidlet.instance.showDefaultError(this); }
	}


	protected final void activateSelected()
	{
		if(selectedIdx>-1)
		{
			// selectedIdx is mapped through selection to reach the actual item in items.
			Item2 itm=(Item2)items.elementAt(selection.get(selectedIdx));
			itm.onShow(this);
		}
	}


	/**
	 * A zero amount means another focusable item is reachable without moving, so only the
	 * highlight steps. Otherwise the window moves up, and refreshVisible then steps the highlight
	 * as well.
	 */
	public final void scrollUp()
	{
		lastScrollUp=true;
		int ssize=getScrollAmount();
		if(ssize==0) //no scrolling value
		{
			updateSelection();
			return;
				
		}else if(needsScrollbar()) //content is taller than the list
		{
			visibleTop-=ssize;
			if(visibleTop<0)
				visibleTop=0;
			// The thumb scales the window top to the list height: visibleTop 70, a 200-pixel list
			// and 400 pixels of content give 35.
			thumbY=(visibleTop*getListHeight())/getContentHeight(); //calculate the scrollbar thumb position
		}
	
		refreshVisible();
	}
	
	
	public final void scrollDown()
	{
		lastScrollUp=false;
		int ssize=getScrollAmount();
		if(ssize==0) //no scrolling value
		{
			updateSelection();
			return;

		}else if(needsScrollbar()) //content is taller than the list
		{
			visibleTop+=ssize;
			// Clamped so that the window bottom never passes the content bottom.
			if(visibleTop>getMaxScroll()) visibleTop=getMaxScroll();
			thumbY=(visibleTop*getListHeight())/getContentHeight(); //calculate the scrollbar thumb position
		}
		
		refreshVisible();
	}


	public final int getMaxScroll()
	{
		return getContentHeight()-getListHeight();
	}


	public final void setStartY(int y)
	{
		contentHeight=y;
	}


	public void commandAction(Command c, Displayable d)
	{
		handleCommand(c);
	}

	
	public final void handleCommand(Command c)
	{
		try
		{
			// Commands are told apart by priority. 1 is the item command from updateCommand, 2
			// goes to the subclass, and anything else goes to select().
			switch(c.getPriority())
			{
			case 1:
				activateSelected();
				break;
			case 2:
				runCommand();
				break;
			
			default:
				select();
			}
		}
		catch(Throwable e){ BaseMidlet.instance.showDefaultError(this); };

	}


	public abstract void runCommand();


	/**
	 * First finds the previously highlighted item again in the rebuilt list by its index in items.
	 * If it is no longer in view, the highlight starts at the last focusable item when scrolling
	 * up, or the first when scrolling down. Otherwise it steps one place in the scroll direction
	 * and stays put at either end.
	 */
	public final void updateSelection()
	{
		Item2 itm=null;
		// With no focusable item in view, the highlight and the item command are dropped.
		if(selection.getSize()==0)
		{
			if(selectedIdx!=-1)
			{
				itm=(Item2)items.elementAt(selection.get(selectedIdx));
				itm.setSelected(false);
			}
			selectedIdx=-1;
			itemSelectedKey=-1;
			removeItemCommand();
			return;
		}

		int itmIdx=0;
		
		if(selectedIdx!=-1)
		{
			boolean sel_itm_found=false;
			for(int i=0;i<selection.getSize();i++)
			{
				itmIdx=selection.get(i);
				if(itmIdx==itemSelectedKey)
				{
					sel_itm_found=true;
					selectedIdx=i;
					break;
				}
			}
			
			if(!sel_itm_found)
			{
				((Item2)items.elementAt(itemSelectedKey)).setSelected(false);
				selectedIdx=-1;
				itemSelectedKey=-1;
			}
		}
		
		
		if(lastScrollUp)
		{
			if(selectedIdx==-1)
			{
				selectedIdx=selection.getSize()-1;
				itm=(Item2)items.elementAt(selection.get(selectedIdx));
				itm.setSelected(true);

			}else if(selectedIdx!=0)
			{
				itm=(Item2)items.elementAt(selection.get(selectedIdx));
				itm.setSelected(false);
				selectedIdx--;
				itm=(Item2)items.elementAt(selection.get(selectedIdx));
				itm.setSelected(true);
			}	

		}else
		{
			if(selectedIdx==-1)
			{
				selectedIdx=0;
				itm=(Item2)items.elementAt(selection.get(selectedIdx));
				itm.setSelected(true);

			}else if(selectedIdx!=selection.getSize()-1)
			{
				itm=(Item2)items.elementAt(selection.get(selectedIdx));
				itm.setSelected(false);
				selectedIdx++;
				itm=(Item2)items.elementAt(selection.get(selectedIdx));
				itm.setSelected(true);
			}
		}

	
		itemSelectedKey=selection.get(selectedIdx);
		
		updateCommand();
	}


	/**
	 * Returns 0 while another focusable item lies in the scroll direction, so only the highlight
	 * moves. If that item is the outermost one and extends past the window, it returns just the
	 * distance needed to reveal it: a last link ending at 260 with the window bottom at 220 gives
	 * 40. With nothing selected, or at the end of the list, it returns scrollStep.
	 */
	public final int getScrollAmount()
	{
		if(selection.getSize()>0 && selectedIdx>-1)
  			if(lastScrollUp)
  			{
  				if(selectedIdx>0)
  				{
  					if(selectedIdx==1)
  					{
						Item2 itm=(Item2)items.elementAt(selection.get(0));
						if(itm.getTop()<visibleTop)
						{
							return visibleTop-itm.getTop();
						}
  					}
  					return 0;
  				}
  				
  			}else
  			{
  				if(selectedIdx<selection.getSize()-1)
  				{
  					if(selectedIdx==selection.getSize()-2)
  					{
						Item2 itm=(Item2)items.elementAt(selection.get(selection.getSize()-1));
						int itm_bottom=itm.getTop()+itm.getHeight();
						int visible_bottom=visibleTop+getListHeight();
						if(itm_bottom>visible_bottom)
						{
							return itm_bottom-visible_bottom;
						}
					}
					return 0;
   				}
  			}
		return scrollStep;
	}


	/**
	 * Walks the items in order. The first item spanning visibleTop becomes firstVisible and fixes
	 * scrollY. Later items are taken in until one reaches past the window bottom, and focusable
	 * ones are recorded along the way.
	 */
	public final void refreshVisible()
	{
		//recalculate visible items

		// 	-firstVisible
		//	-lastVisible
		//	-scrollY

		selection.clear();
		firstVisible=0;
		lastVisible=0;
		scrollY=0;

		Item2 itm;
		boolean need_first=true;

		int visible_bottom=visibleTop+getListHeight();

		for(int i=0;i<items.size();i++)
 		{
			itm=(Item2)items.elementAt(i);
			if(need_first)
			{
				//if this item is inside the visible window
				if(itm.getTop()<=visibleTop && itm.getBottom()>=visibleTop)
				{
					firstVisible=i;
					scrollY=itm.getTop()-visibleTop;
					need_first=false;
					if(itm.isFocusable())selection.add(i);
					//if visible bottom is in this item
					if(itm.getBottom()>=visible_bottom)
					{
						lastVisible=i;
						break;
					}
				}

			}else //process only there is first visible item
			{
				lastVisible=i;
				if(itm.isFocusable())selection.add(i);
				
				// The item that crosses the bottom edge is still kept as lastVisible and is drawn
				// partly.
				if(itm.getBottom()>visible_bottom) break;
			}
		}
		
		updateSelection();
 	}

}
