/*
 * Lists the terms read from the database and lets the user open, rename, delete or move a term
 * back to the current ones. A long press stores the item's adapter position in the adapter. The
 * context menu and the confirm dialogs both read that same stored position later, so every action
 * applies to the last long-pressed term. Confirmed changes are written with
 * GradesDatabaseHelper.editTerm, mirrored in the shared in-memory list with matching adapter
 * notifications, and followed by a grades commit when sync is enabled. After removals,
 * checkCardsPresence swaps the list for an empty-state container, and RESULT_OK is set for the
 * caller.
 */
package it.rentadex.ediary.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.rentadex.ediary.R;
import it.rentadex.ediary.database.GradesDatabaseHelper;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Term;
import it.rentadex.ediary.statics.SimpleDividerItemDecoration;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class ArchivedTerms extends Activity implements CustomDialogFragment.OnFragmentDialogButtonClickListener
{
	
	/**
	 * The same list instance is handed to the adapter, so every add or remove here must be
	 * followed by the matching adapter notification.
	 */
	private List<Term> mTerms;
	private AdapterTerms mTermsAdapter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(it.rentadex.ediary.R.layout.activity_archivio_voti);

		RecyclerView rvTerms = (RecyclerView) findViewById(it.rentadex.ediary.R.id.rvTerms);
		// Rows never change the RecyclerView's own size, so layout can skip re-measuring it when
		// items change.
		rvTerms.setHasFixedSize(true);
		rvTerms.addItemDecoration(new SimpleDividerItemDecoration(this));
		// Each ViewHolder also sets its own context menu listener, which inflates the menu that
		// onContextItemSelected handles.
		registerForContextMenu(rvTerms);
		
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.scrollToPosition(0);
		rvTerms.setLayoutManager(layoutManager);

		mTerms = GradesDatabaseHelper.getTerms(getDatabase());
		// The adapter keeps this exact list reference rather than a copy of its own, so later
		// edits to mTerms are what it displays.
		mTermsAdapter = new AdapterTerms(mTerms, this);
		rvTerms.setAdapter(mTermsAdapter);
		// Run after the first load so an empty database shows the empty-state container straight
		// away.
		checkCardsPresence();

	}

	/**
	 * Controlla se i quadrimestri sono presenti o meno.
	 * Mostra il card adeguato sulla base del controllo.
	 */
	private void checkCardsPresence()
	{
		RelativeLayout ntsLayout = (RelativeLayout) findViewById(it.rentadex.ediary.R.id.noTermsContainer);
		RecyclerView rvTerms = (RecyclerView) findViewById(it.rentadex.ediary.R.id.rvTerms);
		// Visibility is only toggled when it disagrees with the list. An empty list with a visible
		// RecyclerView hides it and shows the empty card. A non-empty list with a gone
		// RecyclerView reverses that. Otherwise nothing changes.
		if(mTerms.size() == 0 && rvTerms.getVisibility() != View.GONE)
		{
			rvTerms.setVisibility(View.GONE);
			ntsLayout.setVisibility(View.VISIBLE);
		}
		else if(mTerms.size() > 0 && rvTerms.getVisibility() == View.GONE)
		{
			rvTerms.setVisibility(View.VISIBLE);
			ntsLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Filled by the row's long-click listener, which runs before the context menu is shown
		// because it returns false.
		int position = mTermsAdapter.getLongClickedItemPosition();
		final Term selectedTerm = mTerms.get(position);
		switch(item.getItemId())
		{
			case R.id.context_menu_edit :
				DialogFragment dialog = new CustomDialogFragment();
				Bundle dialogData1 = new Bundle();
				dialogData1.putString("title", getResources().getString(it.rentadex.ediary.R.string.rinomina_periodo));
				dialogData1.putString("positive_button", getResources().getString(it.rentadex.ediary.R.string.salva));
				dialogData1.putString("negative_button", getResources().getString(it.rentadex.ediary.R.string.annulla));
				// Asks the dialog for its term-name input view, prefilled with the current name
				// through the "term_name" argument.
				dialogData1.putInt("custom_view_id", CustomDialogFragment.SET_TERM_NAME_VIEW);
				dialogData1.putString("term_name", selectedTerm.getName());
				dialog.setArguments(dialogData1);
				// The fragment tag is the only thing onPositiveButtonPressed uses to tell the
				// three dialogs apart, so it must match the strings compared there.
				dialog.show(getSupportFragmentManager(), "rinomina_quadrimestre");
				return true;
			case R.id.context_menu_delete :
				DialogFragment dialog2 = new CustomDialogFragment();
				Bundle dialogData2 = new Bundle();
				dialogData2.putString("title", getResources().getString(it.rentadex.ediary.R.string.delete_term));
				// The message string is formatted with the term's name as its argument.
				dialogData2.putString("message", getResources().getString(R.string.dialog_delete_term_title, selectedTerm.getName()));
				dialogData2.putString("positive_button", getResources().getString(it.rentadex.ediary.R.string.conferma));
				dialogData2.putString("negative_button", getResources().getString(it.rentadex.ediary.R.string.annulla));
				dialog2.setArguments(dialogData2);
				dialog2.show(getSupportFragmentManager(), "elimina_quadrimestre");
				return true;
			case R.id.context_menu_unarchive:
				DialogFragment dialog3 = new CustomDialogFragment();
				Bundle dialogData3 = new Bundle();
				dialogData3.putString("title", getResources().getString(R.string.move_back_to_current_term));
				dialogData3.putString("message", getResources().getString(R.string.dialog_unarchive_term_description, selectedTerm.getName()));
				dialogData3.putString("positive_button", getResources().getString(R.string.conferma));
				dialogData3.putString("negative_button", getResources().getString(R.string.annulla));
				dialog3.setArguments(dialogData3);
				dialog3.show(getSupportFragmentManager(), "porta_a_corrente");
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	private class AdapterTerms extends RecyclerView.Adapter<AdapterTerms.ViewHolder>
	{

		private List<Term> mTerms;
		private Context mContext;

		/**
		 * Defaults to 0 until the first long press, so it is only meaningful after one.
		 */
		private int mLongClickedItemPosition;

		public AdapterTerms(List<Term> terms, Context context)
		{
			mTerms = terms;
			mContext = context;
		}

		@Override
		public AdapterTerms.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			View nView = inflater.inflate(it.rentadex.ediary.R.layout.item_quadrimestre, parent, false);
			ViewHolder viewHolder = new ViewHolder(nView);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(final ViewHolder viewHolder, int position)
		{
			Term term = mTerms.get(position);
			viewHolder.nomeTextView.setText(term.getName());
			// Shows the archived label, a space, and getCreation formatted as a short date in the
			// device's default locale.
			viewHolder.dataTextView.setText(getResources().getString(it.rentadex.ediary.R.string.archiviato_il) + " " + DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(term.getCreation()));

			//Imposta la posizione dell'elemento premuto a lungo
			viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// getAdapterPosition reflects removals not yet laid out, so it stays aligned
					// with mTerms. Returning false leaves the event unconsumed, so the view's
					// context menu is still created.
					mLongClickedItemPosition = viewHolder.getAdapterPosition();
					return false;
				}
			});
		}

		@Override
		public void onViewRecycled(ViewHolder holder)
		{
			// Drops the listener bound in onBindViewHolder, because it captures this holder.
			holder.itemView.setOnLongClickListener(null);
			super.onViewRecycled(holder);
		}

		@Override
		public int getItemCount()
		{
			return mTerms.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{

			public TextView nomeTextView;
			public TextView dataTextView;

			public ViewHolder(View itemView)
			{
				super(itemView);

				nomeTextView = (TextView) itemView.findViewById(it.rentadex.ediary.R.id.nome_quadrimestre);
				dataTextView = (TextView) itemView.findViewById(it.rentadex.ediary.R.id.data_archiviazione);

				itemView.setOnClickListener(this);
				itemView.setOnCreateContextMenuListener(this);
			}

			@Override
			public void onClick(View view)
			{
				// The layout position indexes into the outer activity's list, which is the same
				// instance this adapter holds.
				Term term = mTerms.get(getLayoutPosition());

				Intent nIntent = new Intent(mContext, TermView.class);
				nIntent.putExtra("extra_term_id", term.getID());
				// Request code 5 is the only one onActivityResult reacts to.
				startActivityForResult(nIntent, 5);
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(it.rentadex.ediary.R.menu.context_menu_edit_delete_terms, menu);
			}
		}

		/**
		 * Dopo un click prolungato su un elemento, ritorna la sua posizione.
		 *
		 * @return La posizione dell'elemento
		 */
		public int getLongClickedItemPosition()
		{
			return mLongClickedItemPosition;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Acts only when TermView returns OK and reports a deleted term id.
		if(resultCode == RESULT_OK && requestCode == 5 && data.hasExtra("extra_term_deleted"))
		{
			for(int i = 0; i < mTerms.size(); i++)
			{
				// Linear scan for the matching id. The first match is removed, notified at the
				// same index, and the loop stops.
				if(mTerms.get(i).getID().equals(data.getLongExtra("extra_term_deleted", 0)))
				{
					mTerms.remove(i);
					mTermsAdapter.notifyItemRemoved(i);
					checkCardsPresence();
					break;
				}
			}
			// Set even when no id matched, so the caller reloads anyway.
			setResult(RESULT_OK);
		}
	}

	@Override
	public void onPositiveButtonPressed(CustomDialogFragment dialog)
	{
		super.onPositiveButtonPressed(dialog);
		// Resolved before branching on the tag, so all three actions use the last long-pressed
		// row.
		Term selectedTerm = mTerms.get(mTermsAdapter.getLongClickedItemPosition());
		if("rinomina_quadrimestre".equals(dialog.getTag()))
		{
			String newName = ((EditText) dialog.getDialog().findViewById(it.rentadex.ediary.R.id.term_name)).getText().toString();
			// An empty name is rejected with a toast, and nothing is saved or synced.
			if(!newName.isEmpty())
			{
				String oldName = selectedTerm.getName();
				selectedTerm.setName(newName);
				GradesDatabaseHelper.editTerm(selectedTerm, false, getDatabase(), false);
				// Rebinding the same position shows the new name, since the Term object in the
				// list was changed in place.
				mTermsAdapter.notifyItemChanged(mTermsAdapter.getLongClickedItemPosition());
				startGradesSync();
				Toast.makeText(this, getResources().getString(it.rentadex.ediary.R.string.periodo_rinominato, oldName, newName), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, it.rentadex.ediary.R.string.inserisci_un_nome_periodo, Toast.LENGTH_LONG).show();
			}			
		}
		else if("elimina_quadrimestre".equals(dialog.getTag()))
		{
			// Deletion persists the term with its deleted flag set, then drops it from the list.
			// The list removal comes before the notification at the same index.
			selectedTerm.setDeleted(true);
			GradesDatabaseHelper.editTerm(selectedTerm, false, getDatabase(), false);
			mTerms.remove(mTermsAdapter.getLongClickedItemPosition());
			mTermsAdapter.notifyItemRemoved(mTermsAdapter.getLongClickedItemPosition());
			checkCardsPresence();
			// selectedTerm is still held locally, so its name stays available after removal from
			// the list.
			Toast.makeText(this, getResources().getString(it.rentadex.ediary.R.string.periodo_eliminato, selectedTerm.getName()), Toast.LENGTH_LONG).show();
			startGradesSync();
			setResult(RESULT_OK);
		}
		else if("porta_a_corrente".equals(dialog.getTag()))
		{
			selectedTerm.setDeleted(true);
			// Same flow as delete, except the last editTerm argument is true and the toast text
			// differs.
			GradesDatabaseHelper.editTerm(selectedTerm, false, getDatabase(), true);
			mTerms.remove(mTermsAdapter.getLongClickedItemPosition());
			mTermsAdapter.notifyItemRemoved(mTermsAdapter.getLongClickedItemPosition());
			checkCardsPresence();
			Toast.makeText(this, getResources().getString(R.string.periodo_de_archiviato, selectedTerm.getName()), Toast.LENGTH_LONG).show();
			startGradesSync();
			setResult(RESULT_OK);
		}
	}
	
	@Override
	public void onNegativeButtonPressed(CustomDialogFragment dialog)
	{
		
	}
	
	private void startGradesSync()
	{
		// Puts a grades commit at the front of the sync queue, but only when sync is enabled.
		if(ApiManager.isSyncEnabled(this))
		{
			ApiManager.addFirst(this, SyncTask.COMMIT_GRADES, new SyncTaskOptions());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			// The toolbar home button behaves exactly like back.
			super.onBackPressed();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onTermSync(Long ID)
	{
		// Reloads every term in place with clear plus addAll, so the adapter keeps the same list
		// reference. Then the adapter and the empty-state container are refreshed.
		mTerms.clear();
		mTerms.addAll(GradesDatabaseHelper.getTerms(getDatabase()));
		mTermsAdapter.notifyDataSetChanged();
		checkCardsPresence();
	}
	
}
