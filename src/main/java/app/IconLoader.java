/*
 * Maps service records to list icons and loads images from the /images/ resource folder. Each
 * image is cached by name in a shared table, so repeated lookups reuse one Image.
 */
package app;

import app.section.DelimitedRecord;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class IconLoader {

	private static Hashtable imageCache = new Hashtable();

	public static Image getServiceIcon(DelimitedRecord record) {
		Image newIcon = loadIcon("serviceitem.png");
		try {
			// The first character of field 2 picks the icon, e.g. '3' gives smsitemplus.png; any
			// other character, or a read that throws, keeps the default.
			switch (record.fieldAt(2).charAt(0)) {
			case '1':
				newIcon = loadIcon("smsitem.png");
				break;
			case '2':
				newIcon = loadIcon("serviceitemplus.png");
				break;
			case '3':
				newIcon = loadIcon("smsitemplus.png");
				break;
			}
		} catch (Exception e) {
		}
		return newIcon;
	}

	public static Image loadIcon(String imageName) {
		Image image = (Image) imageCache.get(imageName);
		// A failed load returns null and is not cached, so a later call tries again.
		if (image == null) {
			try {
				image = Image.createImage("/images/" + imageName);
				imageCache.put(imageName, image);
			} catch (Exception e) {
			}
		}
		return image;
	}
}
