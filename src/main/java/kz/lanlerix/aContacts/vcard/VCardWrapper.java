package kz.lanlerix.aContacts.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import kz.lanlerix.aContacts.Utils;

public class VCardWrapper
{
	
	/**
	 * Opens the output file for writing, which creates it or empties an existing one, and queries
	 * the legacy Contacts.People table; nothing is written, and the writer and the cursor are
	 * closed again.
	 */
	public void doExport(String fileName, Context context)
	{
		try
		{
			BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
			ContentResolver cResolver = context.getContentResolver();
			
			Cursor mainCursor = cResolver.query(Contacts.People.CONTENT_URI, null,null,null,null);
			Utils.close(mainCursor);
			writer.close();
		}catch (IOException e)
		{
			e.printStackTrace();
		}
		
		
		
	}
	
	/**
	 * Opens the file and reads its length, but parses nothing; the replace flag is not read. A
	 * missing file is only logged.
	 */
	public void doImport(String fileName, boolean replace)
	{
		try
		{
			File vcfFile = new File(fileName);
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			long fileLength = vcfFile.length();
			reader.close();
		}catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}

}
