package fr.briretec.mail;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Activité de base des écrans à liste cochable
 */
public class VWebActivity extends Activity
{
	/**
	 * Positions cochées de la liste, dans l'ordre de la liste
	 */
	protected ArrayList<Integer> getCheckedPositions(ListView oListView)
	{
		ArrayList<Integer> aiPositions = new ArrayList<Integer>();
		SparseBooleanArray oCoches = oListView.getCheckedItemPositions();

		for (int i = 0; oCoches != null && i < oCoches.size(); i++)
		{
			if (oCoches.valueAt(i))
				aiPositions.add(oCoches.keyAt(i));
		}

		return aiPositions;
	}
}
