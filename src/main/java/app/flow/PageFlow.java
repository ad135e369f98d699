/*
 * Drives a multi-page form built from the model's page section. advance turns the record at index
 * into a FormPage and pushes it on history, and submitPage validates the current page and stores
 * its data item in items. navigate repeats until a page must be shown or the records run out, then
 * startTransaction starts a TransactionStep. previousScreen and popPage walk history backwards,
 * removing abandoned data.
 */
package app.flow;

import app.BaseMidlet;
import app.HelpText;
import app.net.AppSettings;
import app.section.DelimitedRecord;
import app.section.RecordFile;
import app.section.TypedSection;
import app.task.Item2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class PageFlow implements CommandListener
{
    /******** Interface ********/
    protected Displayable screen = null;
    /**
     * Index of the next record advance will build; popPage resets it to one past the restored
     * page.
     */
    protected int index = 0;
    protected FormPage current = null;
    protected RecordFile model = null;
    protected Hashtable items = null;
    protected Vector history = null;

    public PageFlow(RecordFile model, Displayable parent)
    {
        this.model = model;
        this.screen = parent;
        items = new Hashtable();
        history = new Vector();
        index = 0;
    }
    
    public final void addPage(DelimitedRecord page)
    {
        TypedSection section = this.getModel().getPageSection();
        // Inserted at the number of pages visited, so with three pages in history the record goes
        // to position 3.
        section.insertElementAt(page, history.size());
    }

    public final void removePages(Vector pages)
    {
        Vector section = this.getModel().getPageSection();
        for(int i = 0; i < pages.size(); i++)
        {
            section.removeElement(pages.elementAt(i));
        }
    }

    public final void showPrevious()
    {
        BaseMidlet.instance.setScreen(previousScreen());
    }

    protected final boolean checkValid(FormPage page)
    {
        if(page.validate())
        {
            return true;
        }
        BaseMidlet.instance.showAlert(HelpText.getLine(51), 
            HelpText.getLine(102), this.current.createScreen(), AlertType.WARNING);
        return false;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Commands with priority 2 go back a page; every other command submits.
        if(command.getPriority() == 2)
        {
            this.showPrevious();
            return;
        }
        this.submitPage();
    }

    public void showPage()
    {
        if(this.current.isModal())
        {
            BaseMidlet.instance.setScreen(this.getScreen());
            this.current.onEnter();
            return;
        }
        Displayable screen = this.current.createScreen();
        BaseMidlet.addOkCancel(screen, this.current.getLabel(), 
            this.current.getCaption());
        // When canGoBack is true, the listener is left as createScreen set it; otherwise this flow
        // handles the commands.
        if(!this.current.canGoBack())
        {
            screen.setCommandListener(this);
        }
        BaseMidlet.instance.setScreen(screen);
    }

    public final Displayable getScreen()
    {
        return screen;
    }

    public final RecordFile getModel()
    {
        return model;
    }

    public final Item2 getItem(String key)
    {
        return (Item2) items.get(key);
    }
    
    public final Enumeration elements()
    {
        return items.elements();
    }

    public final Vector listItems()
    {
        Enumeration items = this.items.elements();
        Vector result = new Vector();
        while(items.hasMoreElements())
        {
            result.addElement(items.nextElement());
        }
        return result;
    }

    public final Hashtable getItemTable()
    {
        return items;
    }

    public final FormPage createPage(DelimitedRecord record)
    {
        try
        {
            // The first field names the page type; any failure in creating or filling the page
            // returns null, which RequestStep turns into error 83 and advance into the end of the
            // pages.
            FormPage page = BaseMidlet.createPage(record.fieldAt(0));
            page.setOwner(this);
            page.onItem(record);
            return page;
        }
        catch(Throwable ex)
        {
        }
        return null;
    }

    public final Displayable previousScreen()
    {
        // The current page's data is removed first, so backing out undoes what submitPage stored.
        if(this.current.hasNext())
        {
            Item2 data = this.current.getData();
            this.items.remove(data.getKey());
        }
        popPage();
        if(this.current == null)
        {
            return this.screen;
        }
        // Non-selectable pages are skipped by recursing until a selectable page, or until the
        // start of history, where the flow's screen is returned.
        if(this.current.isSelectable())
        {
            return this.current.createScreen();
        }
        return previousScreen();
    }

    protected final boolean advance()
    {
        Vector pages = this.model.getPageSection();
        /*** Request has no page ***/
        if(pages.size() == 0)
        {
            return true;
        }
        /*** This is the last page ***/
        if(pages.size() < this.index + 1)
        {
            return true;
        }
        FormPage page;
        try
        {
            page = createPage((DelimitedRecord) pages.elementAt(this.index));
        }
        catch(Throwable ex)
        {
            return true;
        }
        if(page == null)
        {
            return true;
        }
        this.current = page;
        this.history.addElement(this.current);
        this.current.setIndex(this.index);
        this.index++;
        return false;
    }

    public final void startTransaction()
    {
        // A summary URL starting with '_' sends no request and just returns to the flow's screen.
        if(this.getModel().getSummary().getUrl().charAt(0) == '_')
        {
            BaseMidlet.instance.setScreen(this.getScreen());
            return;
        }
        boolean isSms = this.getModel().getSummary().isSms();
        FlowRunner runner = new FlowRunner(HelpText.getLine((isSms ? 65 : 56)));
        runner.setStep(new TransactionStep(this, runner, null));
        runner.start();
    }

    public final void submitPage()
    {
        Item2 data = null;
        if(this.checkValid(this.current))
        {
            if(this.current.hasNext())
            {
                data = this.current.getData();
                this.items.put(data.getKey(), data);
                if(data.dirty && data.isReadable() && !data.isEncoded())
                {
                    AppSettings.addSuggestion(data);
                }
            }
            navigate();
        }
    }

    public final void navigate()
    {
        if(advance())
        {
            this.startTransaction();
            return;
        }
        if(!this.current.isReady())
        {
            int step;
            // For example, a page built from record 4 leaves index at 5; a step of 2 makes it 7,
            // so records 5 and 6 are skipped.
            switch(step = this.current.getStep())
            {
                case -1:
                {
                    BaseMidlet.instance.setScreen(this.screen);
                }
                break;
                case 0:
                {
                    this.submitPage();
                }
                break;
                default:
                {
                    this.index += step;
                    navigate();
                }
            }
            return;
        }
        this.showPage();
    }

    protected final void popPage()
    {
        int length;
        // With one page left, history is cleared and current becomes null, which previousScreen reads
        // as having left the flow.
        if((length = this.history.size()) > 1)
        {
            FormPage last = (FormPage) this.history.elementAt(length - 1);
            last.onBack();
            this.history.removeElementAt(length - 1);
            this.current = (FormPage) this.history.lastElement();
            this.index = this.current.getIndex() + 1;
            return;
        }
        FormPage last = (FormPage) this.history.elementAt(length - 1);
        last.onBack();
        this.history.removeAllElements();
        this.current = null;
        this.index = 0;
    }
}
