/*
 * Abstract page in a PageFlow form: the flow sets owner and index, asks the page for a screen,
 * feeds it a record, and reads getData once validate passes. The hooks default to a selectable,
 * non-modal page that always continues and is ready.
 */
package app.flow;

import app.HelpText;
import app.section.DelimitedRecord;
import app.task.Item2;

import javax.microedition.lcdui.Displayable;

public abstract class FormPage
{
    /******** Interface ********/
    protected int index = -1;
    protected Item2 data = null;
    protected String label = HelpText.getLine(10);
    protected String caption = HelpText.getLine(3);
    private PageFlow owner = null;

    public final String getLabel()
    {
        return label;
    }

    public final String getCaption()
    {
        return caption;
    }

    protected FormPage()
    {
        // Starts with an Item2 holding null key and value; PageFlow.submitPage stores it under its
        // key when hasNext is true.
        data = new Item2(null, null);
    }

    public boolean isSelectable()
    {
        return true;
    }

    public void onResult(Object result)
    {
    }

    public abstract Displayable createScreen();

    public Item2 getData()
    {
        return data;
    }

    public final PageFlow getOwner()
    {
        return owner;
    }

    public void onEnter()
    {
    }

    public boolean canGoBack()
    {
        return false;
    }

    public boolean hasNext()
    {
        return true;
    }

    public boolean isReady()
    {
        return true;
    }

    /**
     * Read by PageFlow.navigate only when isReady is false: -1 returns to the flow's screen, 0
     * resubmits, and any other value is added to the page index.
     */
    public int getStep()
    {
        return 0;
    }

    public abstract void onText(String value);

    public final void setOwner(PageFlow owner)
    {
        this.owner = owner;
    }

    public abstract void onItem(DelimitedRecord field);

    public abstract boolean validate();

    public final int getIndex()
    {
        return index;
    }

    public final void setIndex(int index)
    {
        this.index = index;
    }

    public void onBack()
    {
    }

    public boolean isModal()
    {
        return false;
    }
}
