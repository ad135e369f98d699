/*
 * Synchronises the local service list with the server in two round trips. It posts every locally
 * indexed service, with the stored last-update stamp, to the check endpoint and diffs the returned
 * index against the local one. Services only on the server have their details fetched from a
 * second endpoint and stored under their keys. Services only held locally are dropped from
 * storage, and both kinds are written into log. The shared log buffer is filled by
 * parseNewServices and reportRemoved during execute and shown at its end, so those helpers only
 * make sense inside execute.
 */
package app.flow;

import app.AppException;
import app.HelpText;
import app.BaseMidlet;
import app.net.AppSettings;
import app.net.HttpClient;
import app.net.HttpResponse;
import app.screens.FormScreen;
import app.section.DelimitedRecord;
import app.section.RecordFile;
import app.section.RecordIndex;
import store.PersistentStore;
import app.task.Item2;
import app.task.TextUtil;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * ServiceSync wizard step.
 *
 */
public final class ServiceSync extends FlowStep
{
	/**
	 * log is the report that summarizes service updates.
	 */
	StringBuffer log = new StringBuffer();
	
	/**
	 * Creates the step on the currently shown display.
	 */
	public ServiceSync ( FlowRunner flow )
	{
		super ( flow, BaseMidlet.instance.getCurrent() );
	}
	
	/**
	 * Intersect new index with local index and compute removed elements.
	 * Entries left in newServices afterwards have no local counterpart.
	 */
	private static
	void collectNewServices ( final RecordIndex services, final RecordIndex newServices, final Vector removedServices )
	{
		// Each local record is looked up by its first field in the server index. A miss means the
		// server no longer lists it; a hit removes it from newServices and its tag table, so after
		// the loop only server-only records remain there.
		for (Enumeration e=services.elements();e.hasMoreElements ();)
		{
			final DelimitedRecord service = (DelimitedRecord) e.nextElement ();
			final String key = service.fieldAt ( 0 );
			final Object known = newServices.getByTag().get ( key );
			if ( known == null )
			{
				removedServices.addElement ( service );
			}
			else // Known locally, so it is not a new service
			{
				newServices.removeElement ( known );
				newServices.getByTag ().remove ( key );
			}
		}
	}
	
	/**
	 * Add service entries to param vector by traversing services linearly. Called by {@link #execute()}. Setups
	 * the entry count as "index" and each entry as "param+n" where n is its 1-based position.
	 */
	private static
	void addServiceEntries ( final RecordIndex services, final Vector payload )
	{
		// With two local services the payload becomes index=2, param1=first record, param2=second
		// record; an empty index sends only index=0.
		payload.addElement ( new Item2 ( "index", services.size () + "" ) );
		for ( int i = 0; i < services.size (); i++ )
		{
			final DelimitedRecord service = (DelimitedRecord)services.elementAt ( i );
			final String ref = "param" + ( i + 1 );
			payload.addElement ( new Item2 ( ref, service.toString() ) );
		}
	}
	
	/**
	 * Build a SUID entry holding the comma separated keys of the given services.
	 */
	private static
	Item2 buildSuid ( final Vector newServices )
	{
		final Item2 suid = new Item2 ( "SUID", "" );
		final StringBuffer suidSeq = new StringBuffer ();
		for ( int i = 0; i < newServices.size (); i++ )
		{
			final DelimitedRecord rec = (DelimitedRecord) newServices.elementAt ( i );
			suidSeq.append ( rec.fieldAt ( 0 ) );
			suidSeq.append ( ',' );
		}
		// Drops the trailing comma, so keys a and b give "a,b". The only caller passes a non-empty
		// vector, so there is always a comma to remove.
		suidSeq.setLength ( suidSeq.length() - 1 ); // Trunk last ,
		suid.setValue ( suidSeq.toString () );
		return suid;
	}
	
	/**
	 * Report removed services in log.
	 * @throws AppException On storage error
	 */
	private
	void reportRemoved ( final Vector removedServices ) throws AppException
	{
		if ( removedServices.size () == 0 ) // Nothing to do here
		{
			return;
		}
		// The header is written only when at least one service was removed, so the summary never
		// shows an empty Removed section.
		log.append ("L#\nB#Removed\nL#\n");
		final PersistentStore storage = PersistentStore.getInstance ();
		flow.showMessage ( HelpText.getLine ( 63 ) );
		for ( Enumeration removed = removedServices.elements ();removed.hasMoreElements ();)
		{
			final DelimitedRecord service = (DelimitedRecord) removed.nextElement ();
			// Report this service has been removed:
			log.append ( "P#- ").append ( service.fieldAt ( 1 ) ).append ( "\n" );
			
			// Drop the stored entry of the removed service
			storage.remove ( service.fieldAt ( 0 ) );
		}
	}
	
	@Override
	public final
	void execute () throws AppException
	{
		final AppSettings settings			= AppSettings.instance;
		String lastUpdate					= settings.getLastUpdate();
		client								= new HttpClient ();
		Vector headers						= new Vector ();

		// Send the last update stamp as header
		headers.addElement ( new Item2 ( "IOTA-Last-Update", lastUpdate ) );
		// Send entries
		flow.showMessage ( HelpText.getLine ( 66 ) );
		Vector requestParam					= new Vector ();
		addServiceEntries ( settings.getServiceIndex(), requestParam );
		// The stamp header and all entries go out in one POST, and the response status picks the
		// branch below.
		final HttpResponse response			= client.post ( "http://" + HttpClient.getServer() + "/s/c", requestParam, headers );

		// Checked right after the request so a user abort raises error 80 instead of being judged
		// by its status code.
		if ( client.isCancelled () )
		{
			throw new AppException ( 80 );
		}

		switch ( response.statusCode )
		{
			case HttpConnection.HTTP_OK:
			{
				final Vector removedServices= new Vector ();
				// The new stamp is read here but saved only after the index is rebuilt, so a
				// failure in between keeps the old stamp and the next sync repeats the same diff.
				lastUpdate					= response.getHeader ( "IOTA-Last-Update" );
				final RecordIndex newServices		= new RecordIndex ();
				RecordFile.loadInto ( newServices, response.body.toString() );
				final RecordIndex services	= settings.getServiceIndex ();
				// Only the cached index is dropped before the diff; the stored one stays until
				// TextUtil.buildServiceIndex below replaces it from services, the old records.
				settings.clearServiceIndex();

				collectNewServices ( services, newServices, removedServices );
				
				if ( newServices.size() >= 0 )
				{
					if ( finished )
					{
						throw new AppException ( 80 );
					}
					flow.showMessage ( HelpText.getLine ( 58 ) );
					
					if ( newServices.size() > 0 )
					{
						log.append ( "B#New Services\nL#\n" );
						
						headers.removeAllElements();
						// The reused headers vector is passed in the payload position with null
						// for headers, so the SUID list travels as request parameters.
						headers.addElement ( buildSuid ( newServices ) );
						
						final HttpResponse definitions		= client.post ( "http://" + HttpClient.getServer() + "/s/sd", headers, null );

						if ( client.isCancelled () )
						{
							throw new AppException ( 80 );
						}

						if ( definitions.statusCode != HttpConnection.HTTP_OK )
						{
							throw new AppException( 83 );
						}
						
						flow.showMessage ( HelpText.getLine ( 68 ) );
						// Runs before reportRemoved, so the New Services lines come ahead of the
						// Removed section in log.
						parseNewServices ( definitions.body.toString(), newServices );
					}
					flow.showMessage ( HelpText.getLine ( 66 ) );
					
					// Update local service file to reflect current update:
					// Rebuild index again for persistence
					TextUtil.buildServiceIndex (
						newServices, services, response.body.toString() );
					// Store the new last update stamp:
					settings.setLastUpdate ( lastUpdate );
					settings.resetUpdateState ();
					
					flow.showMessage ( HelpText.getLine ( 63 ) );

					reportRemoved ( removedServices );
				}
			break;}
			// Server rejected the request: reset update state and inform the user
			case HttpConnection.HTTP_BAD_REQUEST:
			{
				// Returns before the summary form, so whatever log holds is not shown.
				settings.resetUpdateState();
				BaseMidlet.instance.showInfo ( HelpText.getLine ( 70 ), BaseMidlet.instance.getCurrent () );
				return;
			}
			// Shows a fixed message form instead of the summary and leaves the update state
			// untouched.
			case HttpConnection.HTTP_BAD_METHOD:
			{
				FormScreen.showForm (
					BaseMidlet.instance.getCurrent(),
					HelpText.getLine ( 28 ),
					HelpText.getLine ( 109 ),
					HelpText.getLine ( 5 ) );
				return;
			}
			default:
			{
				// Any other status becomes error 83, the same code used when the detail request
				// fails.
				throw new AppException ( 83 );
			}
		}

		// Reached only through the 200 branch, since every other case returns or throws.
		FormScreen.showForm (
			BaseMidlet.instance.getCurrent(),
			HelpText.getLine ( 71 ),
			log.toString(),
			HelpText.getLine ( 5 ) );

		System.gc();
	}
	
	/**
	 * Store the "##" separated entries of the body under the keys of the new services, in order.
	 * @throws AppException On storage error
	 */
	private
	void parseNewServices ( final String contentBody, final Vector newServices ) throws AppException
	{
		try
		{
			int offset = 0;
			int entryIndex = 0;
			// Entries are separated by "##"
			for ( int end = contentBody.indexOf ( "##" ); offset < contentBody.length (); end = contentBody.indexOf ( "##", offset ) )
			{
				// For body "x##y##z", x, y and z are stored under the first three new keys: the
				// last entry may lack its "##" and then runs to the end of the body.
				if ( end < 0 )
				{
					end = contentBody.length ();
				}
				final String entry = contentBody.substring ( offset, end ).trim ();
				// Key of the matching new service to store the entry under:
				final DelimitedRecord service = (DelimitedRecord) newServices.elementAt ( entryIndex );
				final String key = service.fieldAt ( 0 );
				log.append ( "P#- ").append ( service.fieldAt ( 1 ) ).append ( "\n" );
				PersistentStore.getInstance ().put ( key, entry );
				offset = ( end + 2 );// Offset +2 for "##"
				entryIndex += 1;
			}
		}
		catch ( IndexOutOfBoundsException e )
		{
			// There are no more entries
			return;
		}
	}
}
