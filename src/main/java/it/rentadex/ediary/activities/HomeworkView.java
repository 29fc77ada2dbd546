/*
 * Shows one homework loaded from the local database by the id passed in the intent, with its
 * subject color, deadline, description and type, and lists its comments below it as chat bubbles.
 * Posting, editing, deleting and refreshing are queued through ApiManager as sync tasks. Their
 * results come back through onSyncComplete, onSyncError, onCommentAdded, onCommentEdited and
 * onHomeworkSync, which patch the shared mComments list and notify the adapter. mEditingComment
 * and the adapter's long-clicked comment together decide whether the floating button posts a new
 * comment or edits the selected one. Changes to the homework are reported to the caller through
 * setResult with an edited or deleted extra.
 */
package it.rentadex.ediary.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.HomeworkComment;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeworkView extends Activity {

    /**
     * Intent extra key under which the caller passes the local homework id; onCreate reads it with
     * getLongExtra.
     */
    public static String HOMEWORK_ID = "homework_id";

    /**
     * The adapter holds this same list instance, so every insert, replace or remove here must be
     * followed by the matching notify call on mCommentsAdapter.
     */
    private List<HomeworkComment> mComments;
    private CommentsAdapter mCommentsAdapter;
    private Homework mHomework;
    private EditText mNewCommentContent;
    private FloatingActionButton mCommentActionFab;
    /**
     * True while the text box holds an existing comment being edited. It is set from the context
     * menu and cleared by a successful edit sync or by the back button.
     */
    private boolean mEditingComment = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualizzazione_compito);
        // Loads the homework by the local id the caller put under HOMEWORK_ID; the rest of
        // onCreate reads mHomework directly.
        if (getIntent().hasExtra(HOMEWORK_ID))
            mHomework = HomeworksDatabaseHelper.getHomework(getIntent().getLongExtra(HOMEWORK_ID, 0L), getDatabase());

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.rootLayout);
        // The refresh spinner takes the subject's color, parsed from its color string.
        mSwipeRefreshLayout.setColorSchemeColors(Color.parseColor(mHomework.getSubject().getColor()));
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner stays on until onSyncComplete or onSyncError turns it off.
                        mSwipeRefreshLayout.setRefreshing(true);
                        onRefreshCalled();
                    }
                }
        );

        // Comments come from the local database first; server changes arrive later through
        // onCommentAdded and onCommentEdited.
        mComments = HomeworksDatabaseHelper.getComments(mHomework, getDatabase());
        mCommentsAdapter = new CommentsAdapter(mComments);
        RecyclerView rvCommenti = (RecyclerView) findViewById(R.id.rvCommenti);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvCommenti.setLayoutManager(layoutManager);
        rvCommenti.setAdapter(mCommentsAdapter);
        // Nested scrolling is off so the list scrolls as part of the outer NestedScrollView
        // instead of on its own.
        rvCommenti.setNestedScrollingEnabled(false);

        //Swipe to refresh only when scrollview on top-most position
        final NestedScrollView mainScrollView = (NestedScrollView) findViewById(R.id.main_scroll_view);
        // Runs on every scroll change. Enabling refresh only at scrollY 0 makes a downward swipe
        // in the middle of the page scroll the content instead of starting a refresh.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrolly = mainScrollView.getScrollY();

                if (scrolly == 0)
                    mSwipeRefreshLayout.setEnabled(true);
                else
                    mSwipeRefreshLayout.setEnabled(false);
            }
        });

        mCommentActionFab = (FloatingActionButton) findViewById(R.id.new_comment_submit);
        mNewCommentContent = (EditText) findViewById(R.id.new_comment_content);
        mCommentActionFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentActionFabClicked();
            }
        });
        // Fills the header views once here; onHomeworkUpdated calls it again after the homework
        // changes.
        updateUiWithHomeworkInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientStatus.clearNotifications(this);
        // Current UTC time in seconds minus 180 is compared with the stored last sync of the
        // comments. With now at 10000 and last sync at 9700, 9820 > 9700 so a refresh starts; with
        // last sync at 9900 it does not. So opening the screen refreshes only when comments are
        // more than three minutes old.
        if (Utilities.currentTimeMillisUtc() / 1000L - 180L
                > HomeworksDatabaseHelper.getCommentsLastSync(mHomework.getID(), getDatabase())) {
            mSwipeRefreshLayout.setRefreshing(true);
            onRefreshCalled();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the spinner and its animation when the screen goes to the background so it is not
        // left spinning on return.
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.destroyDrawingCache();
        mSwipeRefreshLayout.clearAnimation();
    }

    private void updateUiWithHomeworkInfo() {
        TextView materiaAssignment = (TextView) findViewById(R.id.nomeMateria);
        TextView dataAssignment = (TextView) findViewById(R.id.dataCompito);
        TextView descrizioneAssignment = (TextView) findViewById(R.id.descrizioneCompito);
        TextView tipoAssignment = (TextView) findViewById(R.id.tipoCompito);
        ImageView iconaAssignment = (ImageView) findViewById(R.id.icona_compito);

        materiaAssignment.setText(mHomework.getSubject().getName());
        materiaAssignment.setTextColor(Color.parseColor(mHomework.getSubject().getColor()));
        findViewById(R.id.lineaDescrizione).setBackgroundColor(Color.parseColor(mHomework.getSubject().getColor()));
        findViewById(R.id.lineaMateria).setBackgroundColor(Color.parseColor(mHomework.getSubject().getColor()));

        // Shows the full weekday name from the "EEEE" pattern in the default locale, followed by
        // the deadline as a short date in the default locale.
        dataAssignment.setText(new SimpleDateFormat("EEEE").format(mHomework.getDeadline()) +
                " " + DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(mHomework.getDeadline()));
        // The description view is hidden entirely when the content is an empty string.
        if (!mHomework.getContent().isEmpty()) {
            descrizioneAssignment.setVisibility(View.VISIBLE);
            descrizioneAssignment.setText(mHomework.getContent());
        } else
            descrizioneAssignment.setVisibility(View.GONE);

        // Only written and oral tests show the type label and icon; any other type hides both.
        if (mHomework.getType() == Homework.WRITTEN_TEST) {
            tipoAssignment.setVisibility(View.VISIBLE);
            iconaAssignment.setVisibility(View.VISIBLE);
            tipoAssignment.setText(R.string.compito_in_classe);
        } else if (mHomework.getType() == Homework.ORAL_TEST) {
            tipoAssignment.setVisibility(View.VISIBLE);
            iconaAssignment.setVisibility(View.VISIBLE);
            tipoAssignment.setText(R.string.interrogazione);
        } else {
            tipoAssignment.setVisibility(View.GONE);
            iconaAssignment.setVisibility(View.GONE);
        }
    }

    private void commentActionFabClicked() {
        // Empty text only sets an error on the field and sends nothing. Text made of spaces is not
        // empty and is sent.
        String content = mNewCommentContent.getText().toString();
        if (content.isEmpty())
            mNewCommentContent.setError(getResources().getString(R.string.inserisci_commento));
        else {
            Utilities.hideKeyboard(this);
            // In edit mode the target is the comment the adapter recorded when its context menu
            // opened, not a list position.
            if (mEditingComment) {
                Bundle args = new Bundle();
                args.putLong("comment_id", mCommentsAdapter.getLongClickedElement().getID());
                args.putString("comment_content", content);
                // The same edit task deletes a comment when this flag is true, as
                // onPositiveButtonPressed does.
                args.putBoolean("homework_deleted", false);
                // The task is put at the front of the ApiManager queue.
                ApiManager.addFirst(HomeworkView.this, SyncTask.HOMEWORK_COMMENT_EDIT, new SyncTaskOptions(true, true, true, true), args);
            } else {
                Bundle args = new Bundle();
                args.putLong("homework_id", mHomework.getID());
                args.putString("comment_content", content);
                // The text box is not cleared here; onSyncComplete clears it only on success, so a
                // failed post keeps the typed text.
                ApiManager.addFirst(HomeworkView.this, SyncTask.HOMEWORK_COMMENT_POST, new SyncTaskOptions(true, true, true, true), args);
            }
        }
    }

    private void onRefreshCalled() {
        Bundle args = new Bundle();
        args.putLong("homework_id", mHomework.getID());
        // The comments download goes to the front of the queue and the homework download to the
        // back, so the comments download is queued ahead of it.
        ApiManager.addFirst(HomeworkView.this, SyncTask.HOMEWORK_COMMENTS_DOWNLOAD, new SyncTaskOptions(true, true, false, false), args);
        ApiManager.addLast(HomeworkView.this, SyncTask.DOWNLOAD_HOMEWORKS, new SyncTaskOptions(true, true, false, false));
    }

    @Override
    protected void onSyncComplete(Bundle response) {
        // Any finished task stops the spinner, whichever task it was.
        mSwipeRefreshLayout.setRefreshing(false);
        // The input is cleared only after a successful post or edit; downloads and failed tasks
        // leave it as it is.
        if (response.getBoolean("success") && response.getInt("task") == SyncTask.HOMEWORK_COMMENT_POST)
            mNewCommentContent.setText("");
        else if (response.getBoolean("success") && response.getInt("task") == SyncTask.HOMEWORK_COMMENT_EDIT) {
            mEditingComment = false;
            mNewCommentContent.setText("");
            // A successful edit returns the button to post mode: flag reset and send icon
            // restored.
            mCommentActionFab.setImageResource(R.drawable.ic_send_white_36dp);
        }
    }

    @Override
    protected void onSyncError() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCommentAdded(Long ID) {
        // The callback can fire for a comment of any homework, so the comment is inserted only
        // when its homework server id matches this homework's.
        HomeworkComment comment = HomeworksDatabaseHelper.getComment(ID, getDatabase());
        if (mHomework.getServerID().equals(comment.getHomeworkServerID())) {
            // Inserted at index 0, so the new comment appears at the top of the list.
            mComments.add(0, comment);
            mCommentsAdapter.notifyItemInserted(0);
        }
    }

    @Override
    protected void onCommentEdited(Long ID) {
        HomeworkComment comment = HomeworksDatabaseHelper.getComment(ID, getDatabase());
        // contains and indexOf rely on HomeworkComment.equals to match the freshly loaded copy
        // with the one already in the list. A comment now marked deleted is removed; any other is
        // replaced in place.
        if (mHomework.getServerID().equals(comment.getHomeworkServerID()) && mComments.contains(comment)) {
            int itempos = mComments.indexOf(comment);
            if (comment.isDeleted()) {
                mComments.remove(itempos);
                mCommentsAdapter.notifyItemRemoved(itempos);
            } else {
                mComments.set(itempos, comment);
                mCommentsAdapter.notifyItemChanged(itempos);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_visualizzazione_compito, menu);
        // The done checkbox lives inside the menu item's action view, so its clicks are handled
        // here rather than in onOptionsItemSelected.
        final CheckBox checkBox = (CheckBox) menu.findItem(R.id.set_homework_done).getActionView().findViewById(R.id.checkBox);
        checkBox.setChecked(mHomework.isDone());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling saves the done state locally and sets RESULT_OK with the edited id, so
                // the calling screen can update its entry.
                mHomework.setDone(checkBox.isChecked());
                HomeworksDatabaseHelper.editHomework(mHomework, false, getDatabase());
                Intent rIntent = new Intent();
                rIntent.putExtra("extra_homework_edited", mHomework.getID());
                setResult(RESULT_OK, rIntent);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_bar_modifica_compito) {
            Intent nIntent = new Intent(this, HomeworkManage.class);
            nIntent.putExtra("extra_homework_id", mHomework.getID());
            // Request code 3 is the one onActivityResult checks.
            startActivityForResult(nIntent, 3);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 3) {
            // After the edit screen returns OK, the homework is read again from the database by
            // its own id.
            onHomeworkUpdated(HomeworksDatabaseHelper.getHomework(mHomework.getID(), getDatabase()));
        }
    }

    @Override
    protected void onHomeworkSync(Long ID) {
        // Called after a sync stored a homework; onHomeworkUpdated ignores any homework other than
        // the one shown.
        onHomeworkUpdated(HomeworksDatabaseHelper.getHomework(ID, getDatabase()));
    }

    private void onHomeworkUpdated(Homework h) {
        // Homework.equals decides whether the updated homework is the one on screen.
        if (h.equals(mHomework)) {
            mSwipeRefreshLayout.setColorSchemeColors(Color.parseColor(h.getSubject().getColor()));
            // The shown homework is reloaded by its own id rather than taken from h.
            mHomework = HomeworksDatabaseHelper.getHomework(mHomework.getID(), getDatabase());
            Intent resultIntent = new Intent();
            // A deleted homework reports its id as deleted and closes the screen; otherwise its id
            // is reported as edited and the header is redrawn.
            if (mHomework.isDeleted()) {
                resultIntent.putExtra("extra_homework_deleted", mHomework.getID());
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                resultIntent.putExtra("extra_homework_edited", mHomework.getID());
                setResult(RESULT_OK, resultIntent);
                updateUiWithHomeworkInfo();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both actions use the comment the adapter recorded when the context menu opened.
        HomeworkComment selectedComment = mCommentsAdapter.getLongClickedElement();
        switch (item.getItemId()) {
            case R.id.context_menu_edit:
                // Switches the button into edit mode: the text box is filled with the old content,
                // focused, and the icon changes, so the next button click sends
                // HOMEWORK_COMMENT_EDIT.
                mEditingComment = true;
                mNewCommentContent.setText(selectedComment.getContent());
                mNewCommentContent.requestFocusFromTouch();
                mCommentActionFab.setImageResource(R.drawable.ic_edit);
                Utilities.showKeyboard(mNewCommentContent);
                return true;
            case R.id.context_menu_delete:
                DialogFragment dialog = new CustomDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", getResources().getString(R.string.confirm_comment_delete));
                args.putString("positive_button", getResources().getString(R.string.conferma));
                args.putString("negative_button", getResources().getString(R.string.annulla));
                dialog.setArguments(args);
                // The tag "elimina_commento" is what onPositiveButtonPressed checks to know this
                // dialog was confirmed.
                dialog.show(getSupportFragmentManager(), "elimina_commento");
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onPositiveButtonPressed(CustomDialogFragment dialog) {
        super.onPositiveButtonPressed(dialog);
        // Positive presses from any dialog with another tag are ignored here.
        if ("elimina_commento".equals(dialog.getTag())) {
            Bundle args = new Bundle();
            args.putLong("comment_id", mCommentsAdapter.getLongClickedElement().getID());
            // Deletion is sent as an edit task with homework_deleted true and the existing
            // content. When the stored copy comes back marked deleted, onCommentEdited removes it
            // from the list.
            args.putBoolean("homework_deleted", true);
            args.putString("comment_content", mCommentsAdapter.getLongClickedElement().getContent());
            ApiManager.addFirst(HomeworkView.this, SyncTask.HOMEWORK_COMMENT_EDIT, new SyncTaskOptions(true, true, true, true), args);
        }
    }

    @Override
    public void onBackPressed() {
        // Back while editing cancels the edit and keeps the screen open; only a second press
        // leaves.
        if (mEditingComment) {
            mNewCommentContent.setText("");
            mCommentActionFab.setImageResource(R.drawable.ic_send_white_36dp);
            mEditingComment = false;
        } else
            super.onBackPressed();
    }

    /**
     * Adapter over the activity's comment list that also remembers the last comment whose context
     * menu was opened, for the edit and delete actions.
     */
    private class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

        private List<HomeworkComment> mComments;
        /**
         * Set by each ViewHolder constructor from its item view, so it is available before any
         * bind, since a holder is always created before it is bound.
         */
        private Context mContext;
        private HomeworkComment mLongClickedComment;

        public CommentsAdapter(List<HomeworkComment> comments) {
            mComments = comments;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View newView = inflater.inflate(R.layout.item_commento, parent, false);
            ViewHolder vh = new ViewHolder(newView);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            HomeworkComment comment = mComments.get(position);

            viewHolder.content.setText(comment.getContent());
            viewHolder.author.setText(comment.getmAuthor());
            // A comment whose author equals the stored username is aligned right with the right
            // bubble; any other goes left. Both branches set every property because holders are
            // recycled between comments.
            if (comment.getmAuthor().equals(ClientStatus.getUsername(mContext))) {
                // Copies the current layout params so only the gravity changes.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewHolder.bubble.getLayoutParams());
                params.gravity = Gravity.RIGHT;
                viewHolder.bubble.setLayoutParams(params);
                viewHolder.bubble.setGravity(Gravity.RIGHT);
                viewHolder.bubble.setBackground(mContext.getResources().getDrawable(R.drawable.bubble_chat_right));
                viewHolder.content.setGravity(Gravity.RIGHT);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewHolder.bubble.getLayoutParams());
                params.gravity = Gravity.LEFT;
                viewHolder.bubble.setLayoutParams(params);
                viewHolder.bubble.setGravity(Gravity.LEFT);
                viewHolder.bubble.setBackground(mContext.getResources().getDrawable(R.drawable.bubble_chat_left));
                viewHolder.content.setGravity(Gravity.LEFT);
            }
            String dateString = "";
            // When the last edit time differs from the creation time, the "edited" label and the
            // edit time are shown; otherwise the creation time.
            if (!comment.getLastEdit().equals(comment.getCreation())) {
                dateString = dateString.concat(mContext.getResources().getString(R.string.edited) + " ");
                dateString = dateString.concat(formatDate(comment.getLastEdit()));
            } else
                dateString = formatDate(comment.getCreation());
            viewHolder.date.setText(dateString);

        }

        private String formatDate(Date date) {
            Calendar current = Calendar.getInstance();
            Calendar ofDate = Calendar.getInstance();
            ofDate.setTime(date);
            // The year is included only when the comment's year differs from the current year.
            return Utilities.formatDate(date, mContext, false, current.get(Calendar.YEAR) != ofDate.get(Calendar.YEAR), true);
        }

        @Override
        public int getItemCount() {
            return mComments.size();
        }

        /**
         * Null until a context menu has opened on some comment.
         */
        public HomeworkComment getLongClickedElement() {
            return mLongClickedComment;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

            public TextView content;
            public TextView author;
            public TextView date;
            public LinearLayout bubble;

            public ViewHolder(View itemView) {
                super(itemView);
                mContext = itemView.getContext();

                bubble = (LinearLayout) itemView.findViewById(R.id.bubble);
                content = (TextView) itemView.findViewById(R.id.comment_content);
                author = (TextView) itemView.findViewById(R.id.author);
                date = (TextView) itemView.findViewById(R.id.date);

                // Every item gets a long-press context menu, but it is filled only for the user's
                // own comments, so a long press on someone else's comment shows no options.
                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The comment is recorded when the menu opens, so a later edit or delete acts on it
                // even if comments are added or removed meanwhile.
                mLongClickedComment = mComments.get(getLayoutPosition());
                // Edit and delete are offered only when the author equals the stored username.
                if (getLongClickedElement().getmAuthor().equals(ClientStatus.getUsername(mContext))) {
                    getMenuInflater().inflate(R.menu.context_menu_edit_delete, menu);
                }
            }
        }
    }
}
