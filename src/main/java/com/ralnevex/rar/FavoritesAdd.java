/*
 * Edits the saved favorites. They are kept as two string lists under the "FavNames" and
 * "FavLocations" preference keys, and entries at the same index belong together. The activity
 * fills its two text fields from the launching intent. On OK it writes the name and location back,
 * at the end or at the replaced position. The static helpers read the same lists to show names,
 * look up a location by index, and add defaults when both lists are empty. Each write saves both
 * lists in one editor, so the index pairing holds.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.gpt.winrar.R;

import java.io.File;
import java.util.ArrayList;

public class FavoritesAdd extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		SystemF.setTheme(this,2);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites_add);
		Intent intent=getIntent();
		String name=intent.getStringExtra("favname");
		((EditText)findViewById(R.id.favadd_name)).append(name);
		String loc=intent.getStringExtra("favloc");
		((EditText)findViewById(R.id.favadd_location)).append(loc);
	}

	// OK button pressed.
	public void btnok_clicked(View v)
	{
		String fullName=((EditText)findViewById(R.id.favadd_name)).getText().toString();
		String path=((EditText)findViewById(R.id.favadd_location)).getText().toString();
		SharedPreferences prefs=SystemF.getSharedPref();
		ArrayList<String> names=SystemF.prefStringsRead(prefs,"FavNames");
		ArrayList<String> locs=SystemF.prefStringsRead(prefs,"FavLocations");
		// By default the new entry goes at the end of the list.
		int insert_pos=names.size();

		Intent intent=getIntent();
		boolean replace=intent.getBooleanExtra("favreplace",false);
		if (replace)
		{
			// In replace mode the old entry at favpos is removed from both lists. If favpos is out
			// of range, nothing is removed, but it still becomes the insert position.
			insert_pos=intent.getIntExtra("favpos",0);
			if (insert_pos>=0 && insert_pos<names.size())
			{
				names.remove(insert_pos);
				locs.remove(insert_pos);
			}
		}
		// Names stay unique. For example, replacing index 0 of [A,B,C] with the name C removes A,
		// giving [B,C], then removes C, giving [B], and finally inserts C at 0, giving [C,B].
		for (;;) // Remove all items with same name.
		{
			int index=names.indexOf(fullName);
			if (index>=0 && index<names.size())
			{
				names.remove(index);
				locs.remove(index);
			}
			else
				break;
		}
		// Removing duplicates can shrink the list below insert_pos. For example, appending name A
		// to [A,B] gives insert_pos 2, but removing A leaves [B], so the position is clamped to 1
		// and the result is [B,A].
		if (insert_pos>names.size())
			insert_pos=names.size();
		names.add(insert_pos,fullName);
		locs.add(insert_pos,path);
		SharedPreferences.Editor edit=prefs.edit();
		SystemF.prefStringsSave(edit,"FavNames",names);
		SystemF.prefStringsSave(edit,"FavLocations",locs);
		edit.apply();
		setResult(RESULT_OK);
		finish();
	}

	// Cancel button pressed.
	public void btncancel_clicked(View v)
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	// Help button pressed.
	public void btnhelp_clicked(View v)
	{
		Intent intent=new Intent(this,Help.class);
		intent.putExtra("helptopic","favorites_add.html");
		startActivity(intent);
	}

	public static ArrayList<String> getFavNames()
	{
		SharedPreferences prefs=SystemF.getSharedPref();
		ArrayList<String> names=SystemF.prefStringsRead(prefs,"FavNames");
		// Update removable SD card entry .
		int extcard_pos=names.indexOf(extCardRootName(false));
		// Only the read-only form of the card name is searched, and only its first match is
		// changed. It is shown with the writable label when the card root is writable now.
		if (extcard_pos!=-1 && ExternalCard.isRootWritable())
			names.set(extcard_pos, extCardRootName(true));
		return names;
	}

	public static String getLocation(Activity parent, int n)
	{
		SharedPreferences prefs=SystemF.getSharedPref();
		ArrayList<String> locs=SystemF.prefStringsRead(prefs,"FavLocations");
		// An index past the end returns null. A location that is not an existing directory shows
		// an error and also returns null.
		String loc=n<locs.size() ? locs.get(n) : null;
		if (loc!=null && !(new File(loc)).isDirectory())
		{
			DlgFragment.infoMsg(parent,R.string.error_title,
					String.format(StrF.st(R.string.error_file_open), loc), 4);
			loc=null;
		}
		return loc;
	}

	private static String extCardRootName(boolean writable)
	{
		String name=StrF.st(R.string.navmenu_extsdcard);
		// getFavNames finds the stored entry by rebuilding this exact string, so both must build
		// the label the same way.
		return name+"<br><i>"+StrF.st(writable ? R.string.writable:R.string.read_only)+"</i>";
	}

	public static void initFavList()
	{
		SharedPreferences prefs=SystemF.getSharedPref();
		ArrayList<String> names=SystemF.prefStringsRead(prefs,"FavNames");
		ArrayList<String> locs=SystemF.prefStringsRead(prefs,"FavLocations");
		// Defaults are added in this order: internal storage, the removable card root if a path is
		// found, the card's app folder if one is found, then Downloads.
		if (names.size()==0 && locs.size()==0)
		{
			names.add(StrF.st(R.string.navmenu_sdcard));
			locs.add(Environment.getExternalStorageDirectory().getAbsolutePath());

			String sd=ExternalCard.getPath(false);
			if (sd!=null)
			{
				names.add(extCardRootName(ExternalCard.isRootWritable()));
				locs.add(sd);
			}
			String sd_app_dir=ExternalCard.getPath(true);
			if (sd_app_dir!=null)
			{
				names.add(StrF.st(R.string.navmenu_extsdcard_home)+"<br><i>"+
						StrF.st(R.string.writable)+"</i>");
				locs.add(sd_app_dir);
			}
			names.add(StrF.st(R.string.navmenu_downloads));
			locs.add(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

			SharedPreferences.Editor edit=prefs.edit();
			SystemF.prefStringsSave(edit,"FavNames",names);
			SystemF.prefStringsSave(edit,"FavLocations",locs);
			edit.apply();
		}
	}
}
