/*
 * Placeholder page whose real page comes from a request. Until a child exists, createScreen starts
 * a RequestStep flow posting an OUID entry and the owner's params to the page's URL, and shows the
 * flow's screen. The request hands its result back through onResult. Once a FormPage arrives it becomes
 * the child, the owner refreshes, and every later query is delegated to the child.
 */
package app.screens;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import app.HelpText;
import app.flow.FlowRunner;
import app.flow.FormPage;
import app.flow.RequestStep;
import app.section.DelimitedRecord;
import app.task.Item2;
import app.task.TextUtil;

public class _O extends FormPage {

	boolean ready = false;
	FormPage child = null;
	Vector items = null;
	String ouid = null;
	String url = null;
	Vector entries = null;

	public _O() {
		this.ready = false;
		this.items = new Vector();
		this.entries = new Vector();
	}

	public final boolean isSelectable() {
		if (child != null) {
			return child.isSelectable();
		}
		return false;
	}

	public final void onResult(Object result) {
		if (result instanceof FormPage) {
			this.child = (FormPage) result;
			// Results that are not FormPages are ignored, so the page keeps waiting without a
			// child.
			this.getOwner().showPage();
		}
	}

	public final void setEntries(Vector values) {
		this.entries = values;
	}

	public final void onBack() {
		// setEntries may store null, so both uses check before touching entries.
		if (entries != null) {
			getOwner().removePages(entries);
		}
	}

	public final void loadItems() {
		if (entries == null) {
			return;
		}
		for (int i = entries.size() - 1; i >= 0; i--) {
			getOwner().addPage((DelimitedRecord) entries.elementAt(i));
		}
	}

	public final Displayable createScreen() {
		if (child == null) {
			FlowRunner newRequest = new FlowRunner(HelpText.getLine(56));
			String serviceId = getOwner().getModel().getSummary().getIdValue();

			// Each request gets its own list: the OUID entry, then the owner's params.
			Vector params = getOwner().listItems();
			for (int i = 0; i < items.size(); i++) {
				params.insertElementAt(items.elementAt(i), i);
			}
			newRequest.setStep(new RequestStep(url, params, this, newRequest, serviceId));
			newRequest.start();
			return newRequest.getScreen();
		}
		return child.createScreen();
	}

	public final Item2 getData() {
		if (child == null) {
			return super.getData();
		}
		return child.getData();
	}

	public final boolean canGoBack() {
		if (child == null) {
			return true;
		}
		return child.canGoBack();
	}

	public final boolean hasNext() {
		// Without a child there is no next page, but going back stays allowed and validate passes.
		if (child == null) {
			return false;
		}
		return child.hasNext();
	}

	public final boolean isReady() {
		if (child != null) {
			return child.isReady();
		}
		// Before the child exists, readiness is the condition from field 1, evaluated once when
		// the record is read.
		return ready;
	}

	public final void onText(String text) {
		if (child != null) {
			child.onText(text);
		}
	}

	public final void onItem(DelimitedRecord record) {
		for (int i = 0; i < record.size(); i++) {
			String s = record.fieldAt(i);
			switch (i) {
			case 1:
				ready = TextUtil.matches(s, getOwner());
				break;
			case 2:
				url = s;
				break;
			case 3:
				ouid = s;
				// Field 3 is also queued as the OUID parameter for the request.
				items.addElement(new Item2("OUID", ouid));
				break;

			default:
				break;
			}
		}
	}

	public final boolean validate() {
		if (child == null) {
			return true;
		}
		return child.validate();
	}
}
