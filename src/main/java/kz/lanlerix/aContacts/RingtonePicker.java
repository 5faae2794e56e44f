/*
 * Shows one folder at a time, starting at external storage. browseTo rebuilds the rows and the
 * title each time it is called. onListItemClick either calls browseTo again, for the parent or a
 * subfolder, or ends the activity with RESULT_OK for a file. currentDirectory is the only state
 * the two share: the up row's target is read from it, so it must always hold the folder on screen.
 */
package kz.lanlerix.aContacts;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File browser for picking a ringtone: lists the folders and the audio files (endings from
 * fileEndingAudio) of the current folder, with a row to go up one level. The chosen file's path
 * goes back to the caller as the result intent's action.
 */
public class RingtonePicker extends ListActivity
{
	private File currentDirectory;
	private String[] audioEndings;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Endings are compared against the lowercased file name, so only lowercase entries in the
		// array can ever match.
		audioEndings = getResources().getStringArray(R.array.fileEndingAudio);
		browseTo(Environment.getExternalStorageDirectory());
	}

	private void browseTo(File directory)
	{
		currentDirectory = directory;
		setTitle(getString(R.string.current_dir) + " " + directory.getAbsolutePath());

		ArrayList<File> entries = new ArrayList<File>();
		// A null entry stands for the row that goes up one level.
		if (directory.getParentFile() != null)
			entries.add(null);

		File[] files = directory.listFiles();
		// listFiles returns null for a folder that can't be read; the list then holds at most the
		// up row.
		if (files != null)
		{
			// File sorts by path, so folders and audio files come mixed in name order rather than
			// folders first.
			Arrays.sort(files);
			for (File f : files)
			{
				if (f.isDirectory() || isAudio(f))
					entries.add(f);
			}
		}
		setListAdapter(new FileAdapter(this, entries));
	}

	private boolean isAudio(File file)
	{
		// For example, "Song.MP3" becomes "song.mp3" and matches if the array holds ".mp3".
		String name = file.getName().toLowerCase();
		for (String ending : audioEndings)
		{
			if (name.endsWith(ending))
				return true;
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File file = (File) getListAdapter().getItem(position);
		if (file == null)
		{
			browseTo(currentDirectory.getParentFile());
		} else if (file.isDirectory())
		{
			browseTo(file);
		} else
		{
			// The path travels as the intent's action, not as data or an extra, so the caller has
			// to read it with getAction.
			setResult(RESULT_OK, new Intent().setAction(file.getAbsolutePath()));
			finish();
		}
	}

	private class FileAdapter extends ArrayAdapter<File>
	{
		FileAdapter(Context context, ArrayList<File> entries)
		{
			super(context, R.layout.file_row, entries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused as it is; icon and text are both set below on every call,
			// so nothing from its earlier item stays visible.
			View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.file_row, parent, false);
			File file = getItem(position);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			TextView text = (TextView) row.findViewById(R.id.text);
			if (file == null)
			{
				icon.setImageResource(R.drawable.uponelevel);
				text.setText(R.string.up_one_level);
			} else
			{
				icon.setImageResource(file.isDirectory() ? R.drawable.folder : R.drawable.audio);
				text.setText(file.getName());
			}
			return row;
		}
	}
}
