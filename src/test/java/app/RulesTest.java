/*
 * The rules the jobs rest on: templates, conditions, record and service-file parsing, what a sent
 * entry keeps, status codes to error lines, escaping of posted values, and the phone's store.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

import app.flow.PageFlow;
import app.flow.TransactionStep;
import app.net.AppSettings;
import app.section.ChannelSection;
import app.section.DelimitedRecord;
import app.section.RecordFile;
import app.section.SummarySection;
import app.task.Item2;
import app.task.TextUtil;
import store.PersistentStore;

/**
 * Checks the rules the flows depend on by calling the app's classes directly rather than through
 * screens. Phone.boot runs once first, so the MIDlet, its settings and its record store are in
 * place before these calls. Tests share AppSettings and PersistentStore, so values they put stay
 * for the rest of the JVM.
 */
public class RulesTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
	}

	@Test
	public void templatesExpandValuesLabelsDatePartsAndVariables() throws Exception {
		Hashtable items = new Hashtable();
		Item2 city = new Item2("city", "par");
		city.setDisplayValue("Paris");
		items.put("city", city);
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 5, 14, 7);
		items.put("day", new Item2("day", Long.toString(c.getTime().getTime())));
		// Only the month changes, so the second item checks that October prints as 10 next to
		// March's 03.
		c.set(Calendar.MONTH, Calendar.OCTOBER);
		items.put("oct", new Item2("oct", Long.toString(c.getTime().getTime())));
		AppSettings.putVar("zone", "B");
		assertEquals("to par on 05/03/2026 at 14:07",
				TextUtil.expandTemplate("to $city on $day.d/$day.m/$day.y at $day.H:$day.M", items, false));
		assertEquals("10/2026", TextUtil.expandTemplate("$oct.m/$oct.y", items, false));
		assertEquals("to Paris", TextUtil.expandTemplate("to $city", items, true));
		// An unknown name expands to nothing, leaving its spaces, and $$ gives one dollar sign.
		assertEquals("PARK B , 5$", TextUtil.expandTemplate("PARK $zone $nothing, 5$$", items, false));
	}

	@Test
	public void conditionsCompareItemsThenVariables() throws Exception {
		// The smallest service file that gives a flow: a summary with a name and an empty page
		// section.
		PageFlow flow = new PageFlow(RecordFile.parse("#S\nN#x\n#W\n"), null);
		flow.getItemTable().put("pax", new Item2("pax", "8"));
		AppSettings.putVar("mode", "on");
		// A bare 1 is true; with pax 8, = and ! compare as text and > and < compare numbers; a
		// variable that was never set fails its = test.
		assertTrue(TextUtil.matches("1", flow));
		assertTrue(TextUtil.matches("pax=8", flow));
		assertFalse(TextUtil.matches("pax!8", flow));
		assertTrue(TextUtil.matches("pax>5", flow));
		assertFalse(TextUtil.matches("pax<5", flow));
		assertTrue(TextUtil.matches("mode=on", flow));
		assertFalse(TextUtil.matches("unset=on", flow));
	}

	@Test
	public void aPageOfAnUnknownTypeEndsThePages() throws Exception {
		Displayable shown = Phone.current();
		// The page section holds only a record of type Q, which no page type matches, so navigate
		// ends the pages and the screen shown before stays current.
		new PageFlow(RecordFile.parse("#S\nN#x\nU#_x\n#W\nQ#unknown\n"), shown).navigate();
		assertSame(shown, Phone.current());
	}

	@Test
	public void aWordLongerThanALineIsCutWithoutLosingALetter() {
		// A word of 36 letters with no space, wrapped at 60 pixels, must be cut across lines;
		// joining them gives the word back, so no letter is lost or doubled at a cut.
		String word = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder joined = new StringBuilder();
		for (Object line : TextUtil.wrapText(Fonts.plain, word, 60)) {
			joined.append(line);
		}
		assertEquals(word, joined.toString());
	}

	@Test
	public void recordsSplitOnHashKeepDoubledHashAndDropEmptyFields() {
		// A single # splits fields, ## becomes a literal #, fields are trimmed and an all-space
		// one is dropped, leaving A, Go # home, dest, S; an index past the end gives an empty
		// string.
		DelimitedRecord r = new DelimitedRecord("A# Go ## home #  # dest#S#");
		assertEquals(4, r.size());
		assertEquals("Go # home", r.fieldAt(1));
		assertEquals("dest", r.fieldAt(2));
		assertEquals("", r.fieldAt(9));
		// toString ends each field with # and the record with a newline.
		assertEquals("P#k#v#\n", new DelimitedRecord("P#k#v").toString());
	}

	@Test
	public void serviceFilesParseIntoSummaryDetailsAndPages() {
		// A line starting with # opens a section: S summary, D details, W pages; X is not kept, so
		// its record lands in neither count; U holds the URL and the SMS body as two fields.
		RecordFile f = RecordFile.parse("#S\nN#Taxi\nI#taxi\nU#$no#Hi $name\nL#Taxi\nT#3\nS#1\nZ#1\nC#1 EUR\n"
				+ "#D\nP#Book one\n#X\nQ#dropped\n#W\nI#t#p#k\nM#t#b\n");
		SummarySection s = f.getSummary();
		assertEquals("Taxi", s.getNameValue());
		assertEquals("taxi", s.getIdValue());
		assertEquals("$no", s.getUrl());
		assertEquals("Hi $name", s.getSmsBody());
		assertEquals("1 EUR", s.getCost());
		assertTrue(s.isSms());
		assertTrue(f.hasStandardFlag());
		assertTrue(f.isZoned());
		assertTrue(f.isNotGlobal());
		assertEquals(1, f.getDetailSection().size());
		assertEquals(2, f.getPageSection().size());
		// T#3 makes an SMS service; T#2 does not.
		assertFalse(RecordFile.parse("#S\nT#2\n").getSummary().isSms());
	}

	@Test
	public void aSentEntryKeepsReadableItemsAndRestoresEncodedOnes() {
		// Serializing stores the display value as the label, restores an encoded item's raw value,
		// and leaves out an item marked unreadable.
		Vector items = new Vector();
		Item2 plate = new Item2("plate", "AB12");
		plate.setDisplayValue("AB 12");
		items.addElement(plate);
		Item2 pin = new Item2("pin", "1234");
		pin.setEncoded(true);
		items.addElement(pin);
		Item2 secret = new Item2("secret", "x");
		secret.setReadable(false);
		items.addElement(secret);
		ChannelSection entry = new ChannelSection(null, null, null);
		RecordFile.loadInto(entry, RecordFile.serialize("Parking AB12", "parking", items.elements()));
		assertEquals("parking", entry.getInfoValue());
		assertFalse(entry.isSummary());
		assertEquals("AB 12", entry.findEntry("plate").getLabel());
		assertEquals("1234", entry.findEntry("pin").getValue());
		assertNull(entry.findEntry("secret"));
		assertTrue(new ChannelSection("Taxi#S", "taxi", null).isSummary());
	}

	@Test
	public void statusCodesMapToTheirErrorLines() throws Exception {
		// errorText is private and static, so it is reached by reflection and invoked with a null
		// target; each pair maps a status to its help line.
		Method errorText = TransactionStep.class.getDeclaredMethod("errorText", int.class);
		errorText.setAccessible(true);
		int[][] lines = { { 402, 105 }, { 408, 106 }, { 412, 107 }, { 421, 107 }, { 422, 107 }, { 410, 104 },
				{ 500, 103 } };
		for (int[] l : lines) {
			assertEquals("status " + l[0], HelpText.getLine(l[1]), errorText.invoke(null, l[0]));
		}
	}

	@Test
	public void postedValuesEscapeOnlyWhatBreaksAForm() {
		// Space, &, =, %, +, ? and both line-break characters are percent-encoded; # and the
		// accented letter pass through as they are.
		assertEquals("a%20b%26c%3Dd%25e%2Bf%3Fg%0A%0Dé#", new Item2("k", "a b&c=d%e+f?g\n\ré#").getEscapedValue());
	}

	@Test
	public void theStoreKeepsReplacesAndRemovesValues() throws Exception {
		// put replaces an existing key, non-ASCII text included; after remove, get gives an empty
		// string and containsKey false.
		PersistentStore store = PersistentStore.getInstance();
		store.put("rule", "first");
		store.put("rule", "zweite Fassung – ü");
		assertEquals("zweite Fassung – ü", store.get("rule"));
		store.remove("rule");
		assertEquals("", store.get("rule"));
		assertFalse(store.containsKey("rule"));
	}
}
