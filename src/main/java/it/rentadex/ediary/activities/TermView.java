/*
 * Shows the grades of one term, picked by the ID in TERM_ID, by hosting a Grades fragment built
 * for that term. The fragment reaches the database through getActivityDatabase, and this activity
 * passes on to it activity results and subject or grade sync events. When a returned result leaves
 * the term with no grades, the term is marked deleted and the activity closes, reporting the
 * term's ID to its caller.
 */
package it.rentadex.ediary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import it.rentadex.ediary.R;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.GradesDatabaseHelper;
import it.rentadex.ediary.fragments.FragmentInteractionListener;
import it.rentadex.ediary.fragments.Grades;
import it.rentadex.ediary.objects.Term;

public class TermView extends Activity
        implements FragmentInteractionListener
{

    public final static String TERM_ID = "extra_term_id";

    private Term mTerm;
    private Grades mGradesFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voti_quadrimestre_passato);

        // Falls back to ID 0 when the extra is absent; mTerm is used below without a null check,
        // so the lookup must yield a term.
        mTerm = GradesDatabaseHelper.getTerm(getIntent().getExtras().getLong(TERM_ID, 0), getDatabase());

        setTitle(mTerm.getName());

        mGradesFragment = Grades.newInstance(mTerm.getID());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.rootLayout, mGradesFragment)
                .commit();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        /* Delete the term if it has no more grades. */
        if(requestCode == 4 && resultCode == Activity.RESULT_OK)
        {
            // The count is read only after the screen that answered request 4 has returned, so it
            // includes changes saved there.
            if(GradesDatabaseHelper.getGrades(mTerm, getDatabase()).isEmpty())
            {
                mTerm.setDeleted(true);
                // The term is flagged as deleted and saved, not removed from the database.
                GradesDatabaseHelper.editTerm(mTerm, false, getDatabase(), false);
                /* Inform the calling activity that it needs to refresh the UI. */
                Intent resultIntent = new Intent();
                resultIntent.putExtra("extra_term_deleted", mTerm.getID());
                setResult(RESULT_OK, resultIntent);
                // finish() does not end this method, so the fragment below still receives the
                // result.
                finish();
            }
        }

        /* Continue to let Grades fragment have access to onActivityResult(). */
        mGradesFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSubjectSync(Long ID)
    {
        mGradesFragment.onSubjectSync(ID);
    }

    @Override
    protected void onGradeSync(Long ID)
    {
        mGradesFragment.onGradeSync(ID);
    }

    /**
     * Lets the hosted fragment use this activity's database through FragmentInteractionListener.
     */
    @Override
    public Database getActivityDatabase()
    {
        return getDatabase();
    }

}
