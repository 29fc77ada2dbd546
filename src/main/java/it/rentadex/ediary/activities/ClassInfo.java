/*
 * Shows the current class's name, token, member count and a paged list of class activity entries,
 * all read from local storage. It also offers sharing the token, leaving the class, and opening
 * the profile and class edit screens. Network work is queued through ApiManager, and
 * onSyncComplete either reloads the layout after CLASS_ACTIVITIES or moves to ClassJoin after
 * CLASS_LEAVE. Entries are shown ACTIVITIES_TO_SHOW at a time. While fewer than mActivitiesCount
 * are loaded, ActivitiesAdapter keeps a null placeholder at the end of the shared list, rendered
 * as a show-more button that loads the next page.
 */
package it.rentadex.ediary.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.database.ClassInfoDatabaseHelper;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.fcm.CloudMessagingService;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.ClassActivity;
import it.rentadex.ediary.objects.Member;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ClassInfo extends Activity implements CustomDialogFragment.OnFragmentDialogButtonClickListener
{

	/**
	 * Page size used both for the first load and for each show-more click.
	 */
	private static final int ACTIVITIES_TO_SHOW = 50;

	/**
	 * Shared with ActivitiesAdapter, and may hold one null entry that acts as the show-more
	 * placeholder.
	 */
	private List<ClassActivity> mActivities;
	private List<Member> mMembers;
	/**
	 * Total number of stored activities. It is compared with the list size to decide whether a
	 * placeholder is needed.
	 */
	private int mActivitiesCount;

	private ActivitiesAdapter mActivitiesAdapter;
	private MembersAdapter mMembersAdapter;
	private TextView mClassName;
	/**
	 * Captured when the leave button is pressed, and read back in onSyncComplete to unregister
	 * from cloud messages.
	 */
	private String mClassToken;

	/**
	 * Offset of the next page. refreshLayout loads the first page at offset 0, so this starts (and
	 * is reset there to) one page in.
	 */
	private int mShownActivities = ACTIVITIES_TO_SHOW;

	/**
	 * While a download runs the icon is hidden and the progress bar shown. They are restored on
	 * CLASS_ACTIVITIES success or in onSyncError.
	 */
	ImageView mRefreshIcon;
	ProgressBar mRefreshProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(it.rentadex.ediary.R.layout.activity_dati_classe);

		mClassName = (TextView) findViewById(it.rentadex.ediary.R.id.nome_classe_dati);
		TextView classCode = (TextView) findViewById(it.rentadex.ediary.R.id.codice_classe_dati);
		mRefreshIcon = (ImageView) findViewById(it.rentadex.ediary.R.id.refresh);
		mRefreshProgressBar = (ProgressBar) findViewById(it.rentadex.ediary.R.id.refreshingProgressBar);

		final PreferencesManager preferencesManager = new PreferencesManager(this);
		mClassName.setText(preferencesManager.getString(PreferenceKey.CLASS_NAME.getKey()));
		classCode.setText(preferencesManager.getString(PreferenceKey.CLASS_TOKEN.getKey()));

		ListView classActivitiesListView = (ListView) findViewById(it.rentadex.ediary.R.id.activities_list);
		mActivities = new ArrayList<ClassActivity>();
		mMembers = new ArrayList<Member>();

		// At this point the list is empty and mActivitiesCount is still 0, so the constructor adds
		// no placeholder. refreshLayout below fills both.
		mActivitiesAdapter = new ActivitiesAdapter(mActivities);
		classActivitiesListView.setAdapter(mActivitiesAdapter);

		findViewById(it.rentadex.ediary.R.id.share_class_token).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// The shared text is the localized share prompt, a space, then the class token.
				share.putExtra(Intent.EXTRA_TEXT, getResources().getString(it.rentadex.ediary.R.string.share_text) + " " + ClientStatus.getClassToken(ClassInfo.this));

				startActivity(Intent.createChooser(share, getResources().getString(it.rentadex.ediary.R.string.share_token)));
			}
		});

		findViewById(it.rentadex.ediary.R.id.esci_dalla_classe).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mClassToken = PreferencesManager.getString(PreferenceKey.CLASS_TOKEN.getKey(), ClassInfo.this);
				CustomDialogFragment.newInstance(true,
						getResources().getString(it.rentadex.ediary.R.string.conferma_uscita_classe),
						getResources().getString(it.rentadex.ediary.R.string.conferma_uscita_classe_text),
						getResources().getString(it.rentadex.ediary.R.string.exit),
						getResources().getString(it.rentadex.ediary.R.string.annulla)).show(getSupportFragmentManager(), "conferma_uscita_classe");
			}
		});

		findViewById(it.rentadex.ediary.R.id.refresh).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				downloadActivities();
				// The icon swap is undone by onSyncComplete or onSyncError.
				mRefreshIcon.setVisibility(View.GONE);
				mRefreshProgressBar.setVisibility(View.VISIBLE);
			}
		});

		findViewById(it.rentadex.ediary.R.id.layoutPartecipantiContainer).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMembersList();
			}
		});

		// First population of members, activities and counters from the database.
		refreshLayout();
	}

	private void downloadActivities()
	{
		ApiManager.addFirst(this, SyncTask.CLASS_ACTIVITIES, new SyncTaskOptions(true, true, false, true));
	}

	/**
	 * Aggiorna gli elementi del layout.
	 */
	private void refreshLayout()
	{
		// The count is read before the activities are loaded and before notifyDataSetChanged,
		// because the adapter override compares list size with mActivitiesCount. For example, a
		// count of 120 with a first page of 50 gives 50 rows plus a placeholder (51). A count of
		// 30 gives 30 rows and no placeholder.
		mMembers.clear();
		mMembers.addAll(ClassInfoDatabaseHelper.getMembers(getDatabase()));
		mActivitiesCount = ClassInfoDatabaseHelper.getClassActivitiesCount(getDatabase());
		mActivities.clear();
		mActivities.addAll(ClassInfoDatabaseHelper.getClassActivities(ACTIVITIES_TO_SHOW, 0, getDatabase()));
		// Resets the paging offset because the list was rebuilt from offset 0.
		mShownActivities = ACTIVITIES_TO_SHOW;
		mActivitiesAdapter.notifyDataSetChanged();
		mClassName.setText(PreferencesManager.getString(PreferenceKey.CLASS_NAME.getKey(), this));
		TextView nPartecipanti = (TextView) findViewById(it.rentadex.ediary.R.id.numero_partecipanti_dati);
		nPartecipanti.setText(getResources().getString(it.rentadex.ediary.R.string.num_of_people, mMembers.size()));
	}

	/**
	 * Mostra la lista dei membri
	 */
	private void showMembersList()
	{
		// Created lazily on first use and then reused. It reads mMembers directly, so
		// refreshLayout updates reach it.
		if(mMembersAdapter == null)
		{
			mMembersAdapter = new MembersAdapter(mMembers);
		}
		mMembersAdapter.notifyDataSetChanged();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogCentered);
		dialogBuilder.setCancelable(true);
		View dialogView = getLayoutInflater().inflate(it.rentadex.ediary.R.layout.dialog_lista_membri, null);
		((ListView) dialogView.findViewById(it.rentadex.ediary.R.id.listView_membri)).setAdapter(mMembersAdapter);
		dialogBuilder.setView(dialogView);
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		//Controlla se la sincronizzazione è abilitata e mostra elementi diversi
		if(!ApiManager.isSyncEnabled(this))
		{
			findViewById(it.rentadex.ediary.R.id.sync_disabled_container).setVisibility(View.VISIBLE);
			findViewById(it.rentadex.ediary.R.id.class_activities).setVisibility(View.GONE);
		}
		else
		{
			findViewById(it.rentadex.ediary.R.id.sync_disabled_container).setVisibility(View.GONE);
			findViewById(it.rentadex.ediary.R.id.class_activities).setVisibility(View.VISIBLE);
		}

		// The stored value is compared in seconds against UTC milliseconds divided by 1000, and
		// defaults to 0 so a first visit always downloads. For example, a last sync at 1000 skips
		// the download at 1299 but triggers it at 1301.
		Long lastActivitiesSync = PreferencesManager.getLong(PreferenceKey.SYNC_CLASS_ACTIVITIES_DOWNLOAD.getKey(), this, 0l);
		if(lastActivitiesSync + 300 < Utilities.currentTimeMillisUtc() / 1000)
		{
			downloadActivities();
		}
	}

	@Override
	public void onPositiveButtonPressed(CustomDialogFragment dialog)
	{
		super.onPositiveButtonPressed(dialog);
		// Only the leave-confirmation dialog is handled, matched by its fragment tag.
		if("conferma_uscita_classe".equals(dialog.getTag()))
		{
			ApiManager.addFirst(this, SyncTask.CLASS_LEAVE, new SyncTaskOptions(true, true, true, true));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(it.rentadex.ediary.R.menu.menu_dati_classe, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case it.rentadex.ediary.R.id.modifica_profilo :
				Intent profileIntent = new Intent(this, ProfileInfoManage.class);
				// Request codes 6 and 7. Only 7 is handled in onActivityResult.
				startActivityForResult(profileIntent, 6);
				return true;
			case it.rentadex.ediary.R.id.modifica_dati_classe :
				Intent classIntent = new Intent(this, ClassInfoManage.class);
				startActivityForResult(classIntent, 7);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSyncComplete(Bundle response)
	{
		if(response.getBoolean("success") && response.getInt("task") == SyncTask.CLASS_LEAVE)
		{
			// Uses the token captured when leave was pressed, together with the stored OAuth2
			// token.
			CloudMessagingService.unregisterForMessages(mClassToken, PreferencesManager.getString(PreferenceKey.OAUTH2_TOKEN.getKey(), this));
			Intent classJoinIntent = new Intent(this, ClassJoin.class);
			// Clearing the task makes ClassJoin the only activity left. The zero transition
			// suppresses the animation.
			classJoinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(classJoinIntent);
			overridePendingTransition(0, 0);
		}
		else if(response.getBoolean("success") && response.getInt("task") == SyncTask.CLASS_ACTIVITIES)
		{
			mRefreshIcon.setVisibility(View.VISIBLE);
			mRefreshProgressBar.setVisibility(View.GONE);
			// Rebuilds members, count and the first activity page from what the sync stored.
			refreshLayout();
		}
	}

	@Override
	protected void onSyncError()
	{
		mRefreshIcon.setVisibility(View.VISIBLE);
		mRefreshProgressBar.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the class edit result up to the caller and reloads the displayed name from
		// preferences.
		if(requestCode == 7 && resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			mClassName.setText(PreferencesManager.getString(PreferenceKey.CLASS_NAME.getKey(), this));
		}
	}

	private class ActivitiesAdapter extends BaseAdapter
	{

		private List<ClassActivity> aActivities;

		public ActivitiesAdapter(List<ClassActivity> activities)
		{
			aActivities = activities;
			// Appends the placeholder only if the list is already shorter than the current total
			// at construction.
			if(aActivities.size() < mActivitiesCount)
			{
				aActivities.add(null);
			}
		}

		@Override
		public int getCount()
		{
			return aActivities.size();
		}

		@Override
		public Object getItem(int position)
		{
			return aActivities.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(it.rentadex.ediary.R.layout.item_attivita, parent, false);
			}

			ClassActivity activity = aActivities.get(position);
			// A null entry is the placeholder, drawn as the show-more button instead of activity
			// details.
			if(activity == null)
			{
				convertView.findViewById(it.rentadex.ediary.R.id.activityInfoContainer).setVisibility(View.GONE);
				convertView.findViewById(it.rentadex.ediary.R.id.activityShowMoreContainer).setVisibility(View.VISIBLE);

				Button sma = (Button) convertView.findViewById(it.rentadex.ediary.R.id.showMoreActivities);
				// The listener is re-set on each bind because convertView may have been used for a
				// real entry before.
				sma.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						loadMoreClassActivities();
					}
				});
			}
			else
			{
				convertView.findViewById(it.rentadex.ediary.R.id.activityInfoContainer).setVisibility(View.VISIBLE);
				convertView.findViewById(it.rentadex.ediary.R.id.activityShowMoreContainer).setVisibility(View.GONE);

				((TextView) convertView.findViewById(it.rentadex.ediary.R.id.second_row)).setText(activity.getAction());
				((TextView) convertView.findViewById(it.rentadex.ediary.R.id.first_row)).setText(Utilities.formatDate(activity.getTimestamp(), convertView.getContext(), false, true, true));
			}

			return convertView;
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Skipped on an empty list, since the steps below read the last element.
			if(!aActivities.isEmpty())
			{
				// Any existing placeholder is removed first, wherever it sits. After
				// loadMoreClassActivities it is in the middle, with the new page appended after
				// it.
				int placeHolderPosition = aActivities.indexOf(null);
				if(placeHolderPosition != -1)
				{
					aActivities.remove(placeHolderPosition);
				}

				ClassActivity lastElement = aActivities.get(aActivities.size() - 1);
				// The placeholder is re-appended only while entries are still missing. With a
				// count of 120, the second page leaves 100 real rows plus a placeholder, and the
				// third page leaves 120 rows and none.
				if(lastElement != null && aActivities.size() < mActivitiesCount)
				{
					aActivities.add(null);
				}
			}
			// Only once the placeholder is in place, so the list reads the count it will lay out.
			super.notifyDataSetChanged();
		}
	}

	private class MembersAdapter extends BaseAdapter
	{

		private List<Member> aMembri;

		public MembersAdapter(List<Member> members)
		{
			// Keeps the activity's member list reference, so it always shows the latest contents.
			aMembri = members;
		}

		@Override
		public int getCount()
		{
			return aMembri.size();
		}

		@Override
		public Object getItem(int position)
		{
			return aMembri.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(it.rentadex.ediary.R.layout.item_membri, parent, false);
			}

			Member member = aMembri.get(position);
			((TextView) convertView.findViewById(it.rentadex.ediary.R.id.second_row)).setText(member.getUsername());
			((TextView) convertView.findViewById(it.rentadex.ediary.R.id.first_row)).setText(getResources().getString(it.rentadex.ediary.R.string.last_activity, Utilities.formatDate(member.getLastActivity(), convertView.getContext(), false, true, true)));

			return convertView;
		}
	}
	
	private void loadMoreClassActivities()
	{
		// Fetches the next page at the current offset and appends it after the old placeholder.
		// The adapter's notifyDataSetChanged then moves the placeholder to the end or drops it.
		mActivities.addAll(ClassInfoDatabaseHelper.getClassActivities(ACTIVITIES_TO_SHOW, mShownActivities, getDatabase()));
		// Advances the offset by one page, whether or not the page returned a full block.
		mShownActivities += ACTIVITIES_TO_SHOW;
		mActivitiesAdapter.notifyDataSetChanged();
	}

}
