/*
 * Wraps one named MIDP record store. open() must be called before reads, deletes or clearRecords,
 * and close() after them; readString opens and closes the store itself. Record ids arrive as
 * strings: a non-numeric id reads as no bytes or deletes nothing rather than throwing. readRecord
 * gives a record's raw bytes, as a value's chunks are only decoded once joined.
 */
package store;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
*
* Purpose: Handle MIDP2 record store.
*/
public final class RecordFile
{
	private String name=null;
	private RecordStore store=null;
	/**
	 * When false, open() on a missing store throws RecordStoreNotFoundException instead of
	 * creating the store.
	 */
	private boolean createIfMissing=false;

/**
*
* <p>
* Constructor for file name specification.
* </p>
* 
* @param name
*/
	public RecordFile(String name)
	{  
		this(name,true);
	}
	
	public RecordFile(String name,boolean createIfMissing)
	{
		this.name=name;
		this.createIfMissing=createIfMissing;
	}
	
	public final String getName(){return name;}
	
	public final void close() throws RecordStoreNotOpenException,RecordStoreException
	{
		store.closeRecordStore();
	}

	private byte[] readRecord(int recID) throws RecordStoreNotOpenException,InvalidRecordIDException,RecordStoreException
	{
		return store.getRecord(recID);
	}
	
	public final byte[] readRecord(String strRecID)
	throws RecordStoreNotOpenException,InvalidRecordIDException,RecordStoreException
	{
		try
		{
			return readRecord(Integer.parseInt(strRecID));
			
		}catch(NumberFormatException f){return new byte[0];}
	}
	
	public final void open()
	throws RecordStoreFullException,RecordStoreNotFoundException,RecordStoreException
	{
		store=RecordStore.openRecordStore(name,createIfMissing);
	}
	
	public final RecordStore getRecordStore()
	{ return store; }
	
	
	public final void deleteRecord(String rec_num) throws RecordStoreNotOpenException,InvalidRecordIDException,RecordStoreException
	{
		try{deleteRecord(Integer.parseInt(rec_num));}catch(NumberFormatException e){};
	}


	private void deleteRecord(int rec_num) throws RecordStoreNotOpenException,InvalidRecordIDException,RecordStoreException
	{ store.deleteRecord(rec_num);	}


	public final void clearRecords()
	{
		try
		{
			// keepUpdated is false: the ids are taken before the loop deletes them, as a kept-updated
			// enumeration may stop early or never end while its records go. A delete that fails is
			// skipped.
			RecordEnumeration e=store.enumerateRecords(null,null,false);
			while(e.hasNextElement())
			{
				try{store.deleteRecord(e.nextRecordId());}catch(Throwable t){ }
			}
		}catch(Throwable t){ }
	}
	
	
	//opens the store, reads its first record and closes it again
	public final String readString()
	{
		String res="";
		String recStr=null;
		RecordEnumeration e=null;
		
		try
		{
			this.open();
			e=store.enumerateRecords(null,null,true);
						
			// Any failure, including a missing store, returns an empty string. close runs in
			// finally even when open failed.
			while(e.hasNextElement())
			{
				recStr=new String((byte[])(e.nextRecord()));
				res=recStr;
				break; //only the first one
			}
			
		}catch (Throwable e1){ res=""; }
		finally
		{
			try{ this.close();  }catch (Throwable e2){ }	
		}
		
		return res;
	}
}
