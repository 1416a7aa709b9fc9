/*
 * Hosts the notes manager as a stack of fragment screens with the main menu as its child fragment,
 * and records pushes and pops made through its overrides in the current book's
 * NotesManagerSaveState so the stack can be rebuilt later. Screens open through the show methods
 * or directly via pushNavController, which records each screen's class and, for search results,
 * their argument map before handing over to the parent controller. On a fresh creation,
 * onPostCreate replays the recorded states before the parent's own post-create runs. Whenever the
 * data store reports being offline on resume, a dialog appears whose OK button closes the
 * activity.
 */
package com.melvivik.android.etext.controller.notesmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NavigationController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class NotesManagerActivity extends NavigationController {

    private static final String TAG = "Notes Manager Controller";
    /**
     * Comes from the current book rather than being created here, and must be set in onCreate
     * before the push and pop overrides or loadState use it.
     */
    private NotesManagerSaveState notesManagerSaveState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        setNavTitle(res.getString(R.string.notes_manager_title));
        // Canceled is the result a caller sees unless something later sets another.
        setResult(RESULT_CANCELED);

        notesManagerSaveState = ((PearsonApplication) getApplication()).getCurrentBook().getNotesManagerSaveState();

        GAManager.sendEvent("Book", "Notes Manager accessed", "Notes Manager");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation, so coming back to this screen while
        // offline shows the dialog again.
        if (((PearsonApplication) getApplication()).getDataStore().isOffline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.info);
            builder.setMessage(R.string.you_appear_to_be_offline_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // OK finishes the whole activity rather than only dismissing the dialog.
                    finish();
                }
            });
            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    @Override
    protected FragmentViewController getChildFragment() {
        return new NotesManagerMainFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated from saved state, so the
        // recorded stack is replayed only on a fresh start, and before the parent's post-create.
        if (savedInstanceState == null) {
            loadState();
        }

        super.onPostCreate(savedInstanceState);
    }


    public void showSearchFragment(FragmentViewController fvc) {
        pushNavController(new NotesManagerSearch(fvc));
    }

    public void showChapterSelectionFragment(FragmentViewController fvc) {
        pushNavController(new NotesManagerChapterSelectionFragment(fvc));
    }

    public void showPageRangeFragment(FragmentViewController fvc) {
        pushNavController(new NotesManagerPageRangeFragment(fvc));
    }

    public void showRecentFragment(FragmentViewController fvc) {
        // A single-entry map whose searchnotesbytimestamp flag is the only thing that sets this
        // search apart from the others.
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("searchnotesbytimestamp", "1");

        NotesManagerSearchResult fragment = new NotesManagerSearchResult(fvc, args);
        pushNavController(fragment);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void pushNavController(FragmentViewController navController) {
        Bundle bundle = new Bundle();
        // Only a NotesManagerSearchResult has its argument map saved, under NotesSearchArgs; every
        // other screen is recorded with an empty bundle.
        if (navController instanceof NotesManagerSearchResult) {
            bundle.putSerializable("NotesSearchArgs", ((NotesManagerSearchResult) navController).getArgs());
        }
        // Recording comes before the parent push, so the saved stack already holds this screen
        // when it is shown.
        notesManagerSaveState.pushSaveState(navController.getClass(), bundle);
        super.pushNavController(navController);
    }

    @Override
    public void popNavController() {
        // Popping the record first keeps the saved stack and the shown stack the same depth.
        notesManagerSaveState.popSaveState();
        super.popNavController();
    }

    // Rebuilds the saved navigation stack; only the last state is shown, earlier ones are pushed silently.
    private void loadState() {
        ArrayList<NotesManagerSaveState.ManagerSubState> managerSubStates = notesManagerSaveState.getManagerSubStates();
        for (NotesManagerSaveState.ManagerSubState subState : managerSubStates) {
            Class<?> classState = subState.getClassState();
            try {
                // newInstance needs a no-argument constructor, which each fragment class in these
                // files provides.
                FragmentViewController fvc = (FragmentViewController)classState.newInstance();
                // Restored screens get navInternal as their previous controller instead of the
                // screen that first pushed them.
                fvc.setPreviousController(navInternal);
                // For search results this bundle carries the NotesSearchArgs map saved in
                // pushNavController.
                fvc.setArguments(subState.getArgState());

                // Both branches skip this class's override, so replaying does not record the
                // states a second time; with three saved states, indexes 0 and 1 are pushed
                // silently and index 2 through the parent's normal push.
                if (managerSubStates.indexOf(subState) == managerSubStates.size() - 1) {
                    super.pushNavController(fvc);
                } else {
                    silentPushNavController(fvc);
                }
            } catch (Exception e) {
                // A state whose class cannot be created or cast is logged and skipped, and the
                // loop moves on to the rest.
                Log.v(TAG, "Exception in NotesManagerActivity: " + e.getMessage());
            }
        }
    }

}
