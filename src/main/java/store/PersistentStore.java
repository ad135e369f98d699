/*
 * Keeps string values under string keys across numbered record stores. Each value is written as
 * UTF-8 chunks into stores T1 to T199. entries maps each key to a comma list of store name and
 * record id pairs. That index is serialized as key#pairs lines and spread over stores I0 to I9.
 * load() must run before get or containsKey can see earlier data, and every put or remove rewrites
 * the whole index. One shared instance comes from getInstance.
 */
package store;

import app.AppException;
import app.section.RecordIndex;
import app.task.DelimitedTokenizer;
import app.task.LineReader;
import app.task.TextUtil;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreFullException;

public final class PersistentStore
{
	/**
	 * Each key maps to a string like "T1,5,T2,3", meaning the value spans record 5 of T1 and
	 * record 3 of T2.
	 */
	private Hashtable entries=new Hashtable();
	private static PersistentStore instance=null;
	
	private PersistentStore()
	{ }


	/**
	 * load() splits each line at its first '#', so the key part ends there.
	 */
	private String serialize()
	{
		StringBuffer sb=new StringBuffer();

		Enumeration en=entries.keys();
		String key=null;
		String value=null;

		while(en.hasMoreElements())
		{
			key=(String)en.nextElement();
			value=(String)entries.get(key);
			sb.append(key);
			sb.append('#');
			sb.append(value);
			sb.append('\n');
		}

		return sb.toString();
	}


	public static PersistentStore getInstance()
	{ if(instance==null) instance=new PersistentStore();
		return instance; }

	
	public final void load()
	{
		try
		{
			//read the serialized index from the I stores
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<10;i++)
			{
				try
				{
					// Index stores are opened without creation, so a missing one reads as an empty
					// string. save split the text at any byte, so the chunks are joined as they are.
					sb.append( new RecordFile("I"+i,false).readString() );
				}catch(Throwable t){ }
			}

			String line=null;

			LineReader lr=new LineReader(sb.toString());
			while( (line=lr.readLine())!=null)
			{
				int eqPos=line.indexOf('#');
				
				// eqPos>0 skips blank lines and lines whose key would be empty.
				if(eqPos>0)
				{
					String key=line.substring(0,eqPos);
					String value=line.substring(eqPos+1);
					entries.put(key,value);
				}
			}

		}catch(Throwable e){ }
	}


	/**
	 * The new value is written before the index changes, so an existing key keeps its old records
	 * until the new ones are stored. A full storage becomes AppException 77.
	 */
	public final void put(String key,String value)
	throws AppException
	{
		try
		{
			String recIDs=(String)entries.get(key);
			if(recIDs==null)
			{
				//save new record id list in hash
				recIDs=writeValue(value);
				entries.put(key,recIDs);
			}else
			{
				//save new record id list in hash
				recIDs=replaceValue(key,value,recIDs);
				entries.put(key,recIDs);
			}

			save();

		}catch(RecordStoreFullException rsfe){ throw new AppException(77); }
	}


	private String replaceValue(String key,String value,String old_recIDs)
	throws RecordStoreFullException
	{
		//store the new value in random store
		String recIDs=writeValue(value);

		//remove the old value from random store
		deleteRecords(old_recIDs);

		return recIDs;
		
	}


	private void save()
	throws AppException
	{
		RecordFile rf=null;
		byte[] byteArray=serialize().getBytes();
		int offset=0;
		int end=0;
		int remaining=byteArray.length;
		int recMax=0;

		// Every index store is cleared, so one that held an earlier, longer index keeps no stale
		// part; once all is saved, the stores left are only opened where they exist.
		for(int i=0;i<10;i++)
		{
			try
			{
				rf=new RecordFile("I"+i,remaining>0);
				rf.open();
				rf.clearRecords();

				//check the memory
				recMax=rf.getRecordStore().getSizeAvailable();

				//if there is memory left, and something left to save
				if(recMax<=0 || remaining==0) continue;

				end=(recMax<remaining? recMax : remaining);

				rf.getRecordStore().addRecord(byteArray,offset,end);
				offset+=end;
				remaining-=end;

			}catch(Throwable e){ }
			finally
			{ try{ rf.close(); }catch(Throwable e){ } }
		}

		//couldn't save the whole array
		if(remaining>0)
			throw new AppException(77);
	}

	//
	//Spreads the value over the T stores and returns
	//the comma separated store name / record id pairs.
	private String writeValue(String value)
	throws RecordStoreFullException
	{
		if(value==null) value="";
		
		byte[] byteArray=TextUtil.toUtf8Bytes(value);
		StringBuffer recIDs=new StringBuffer();
		int offset=0;
		int end=0;
		int remaining=byteArray.length;
		int recMax=0;
		int recID=0;
		int recNum=0;
		RecordFile rf=null;
		
		// Each T store takes as much of the remaining bytes as its free space allows, and adds its
		// name and record id as a pair. If the stores run out first, the chunks already written
		// are deleted before RecordStoreFullException is thrown.
		for(int i=1;i<200;i++) //really start from one
		{
			try
			{
				rf=new RecordFile("T"+i);
				rf.open();
				
				//check the memory
				recMax=rf.getRecordStore().getSizeAvailable();
				
				//if there is memory left
				if(recMax<=0) continue;

				end=(recMax<remaining? recMax : remaining);

				recID=rf.getRecordStore().addRecord(byteArray,offset,end);
				
				recNum++;
				if(recNum>1)recIDs.append(",");
				recIDs.append(rf.getName());
				recIDs.append(",");
				recIDs.append(recID);
				offset+=end;
				remaining-=end;
				
				// all were saved
				if(remaining==0) return recIDs.toString();
				
			}catch(Throwable e){ }
			finally
			{ try{ rf.close(); }catch(Throwable e){ } }
		}

		//delete the partially saved
		if(recIDs.length()>0) deleteRecords(recIDs.toString());
		
		//problem
		throw new RecordStoreFullException();
	}


	private static void deleteRecords(String recIDs)
	{
		int cntr=0;
		String[] tokens=new String[2];
		RecordFile rf=null;

		// Tokens alternate between store name and record id, and every second token completes a
		// pair. Each pair is deleted in its own open/close cycle, and a failure on one pair does
		// not stop the rest.
		DelimitedTokenizer pairs=new DelimitedTokenizer(recIDs,",");
		while(pairs.next())
		{
			tokens[cntr%2]=pairs.getToken();
			if(cntr++%2==1)
			{
				try
				{
					rf=new RecordFile(tokens[0]);
					rf.open();
					rf.deleteRecord(tokens[1]);
				}catch(Throwable t){ }
				finally
				{ try{ rf.close(); }catch(Throwable c){ } }
			}
		}
	}


	/**
	 * Reads the pairs in order and decodes the joined chunks at once, as writeValue split the
	 * UTF-8 bytes anywhere. An unknown key gives an empty string, and a chunk that cannot be read
	 * is skipped.
	 */
	public final String get(String key)
	{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		String recIDs="";

		try
		{
			recIDs=(String)entries.get(key);
			if(recIDs==null)
			{ return ""; }

			int cntr=0;
			String[] tokens=new String[2];
			RecordFile rf=null;

			DelimitedTokenizer pairs=new DelimitedTokenizer(recIDs,",");
			while(pairs.next())
			{
				tokens[cntr%2]=pairs.getToken();
				if(cntr++%2==1)
				{
					try
					{
						rf=new RecordFile(tokens[0]);
						rf.open();
						byte[] chunk=rf.readRecord(tokens[1]);
						bytes.write(chunk,0,chunk.length);
					}catch(Throwable t){}
					finally
					{ try{ rf.close(); }catch(Throwable c){} }
				}
			}
			
		
		}catch(Throwable e){ }

		return TextUtil.fromUtf8(bytes.toByteArray());
	}


	/**
	 * Records are deleted before the key leaves the index, and a failed index save is ignored.
	 */
	public final void remove(String key)
	{
		String recIDs=(String)entries.get(key);
		if(recIDs==null) return;
		deleteRecords(recIDs);
		entries.remove(key);
		try{ save(); }catch(Throwable t){ }
	}


	/**
	 * Builds a RecordIndex keyed by field keyField and loads the text stored under ref into it through
	 * app.section.RecordFile.loadInto. An unknown ref passes an empty string.
	 */
	public static RecordIndex openIndex(String ref,int keyField)
	{
		PersistentStore ps=PersistentStore.getInstance();
		String txt=ps.get(ref);
		RecordIndex rec=new RecordIndex(keyField);
		app.section.RecordFile.loadInto(rec,txt);
		return rec;
	}


	/**
	 * Checks only the in-memory index, so keys saved earlier are reported only after load().
	 */
	public final boolean containsKey(String key) 
	{
		return (entries.get(key)!=null);
	}
}
