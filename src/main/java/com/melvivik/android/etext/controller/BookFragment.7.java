package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.database.asynctasks.SaveNote;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.AnnotatedScrollView;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class BookFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<ActiveBook>,
        ScrollViewController.ScrollViewEventListener,
        MediaPlayerService.MediaPlayerProgressListener, /* Listen for media player events. */
        NoteController.OnNoteChangeListener, /* Listen for note events. */
        HighlightController.OnHighlightChangeListener, /* Listen for highlight events. */
        LinkController.OnLinkChangeListener, /* Listen for link events. */
        AudioBlockController.OnAudioBlockTapListener {

    private Handler mainThreadHandler;
    private long actionBarHideDelay;
    private Runnable actionBarRunnable;
    private boolean showActionBar;
    /**
     * True if the user has selected a link. This is used to suppress the
     * display of the Add Note/Add Highlight popup when a link has been
     * selected.
     */
    private boolean followingLink;
    private ActiveBook activeBook;
    private MultipageAnnotatedScrollView annotationsView;
    private ActionBar ab;
    private boolean bookmarked;
    private LinearLayout newAnnotationPopup;
    private LinearLayout deletePopup; // The popup view for deleting an annotation.
    private PopupIndicatorTriangle popupTriangle;
    private PearsonApplication app;
    private DataStore dataStore;
    private HighlightController hc;
    private NoteController nc;
    private RelativeLayout mainView;
    private View noteViewer;
    private MediaPlayerService mediaPlayerService;
    private MediaPlayerService1 mediaPlayerService1;
    private boolean audioFlowActive; // True while an audio flow is active.
    private RelativeLayout audioplayerview;
    private MenuItem bookmarkItem;

    @Override
    public void onFling(float tX) {
        stopSpeech();
        removeAnnotationControls(false);

        if (tX > 0)
            previousPage();
        else if (tX < 0)
            nextPage();
    }

    @Override
    public void onLinkTap(Region link) {
        if (link != null && !dataStore.isOffline()) {
            followLink(link);
        } else if (link != null && dataStore.isOffline()) {
            followLinksOffline(link);
        }
    }

    @Override
    public void onTap(float x, float y) {
        removeAnnotationControls(false);

        // Has the user tapped an audio block?
        if (annotationsView != null) {
            Flow tappedFlow = annotationsView.getFlow((int) x, (int) y);
            if (tappedFlow != null) {
                // The user has tapped an audio flow; play it.
                playFlow(tappedFlow);
                return;
            }
        }

        // Otherwise, tapping on the book page should show the menu and keep it
        // onscreen for a while.
        if (showActionBar) {
            showActionBar = false;

            mainThreadHandler.removeCallbacks(actionBarRunnable);

            if (!ab.isShowing()) {
                ab.show();
                moveAudioControls(true);
            }

            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
        } else {
            // reset the timer
            mainThreadHandler.removeCallbacks(actionBarRunnable);

            if (!ab.isShowing()) {
                ab.show();
                moveAudioControls(true);
            }

            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
        }
    }

    @Override
    public void onScroll() {
        removeAnnotationControls(false);
    }

    /**
     * Builds a link region from the given link type and value and follows it.
     * For glossary links (type 3) the value is the glossary entry ID,
     * otherwise it is the link URL.
     */
    public void followLink(final int linkType, String linkValue, String isBrowserView) {
        final Region temp = new Region();
        temp.setLinkTypeId(linkType);
        if (linkType == 3) {
            temp.setGlossaryEntryId(linkValue);
        } else {
            temp.setLinkUrl(linkValue);
        }
        if (isBrowserView != null) {
            temp.setIsBrowserView(isBrowserView);
        }
        followLink(temp);
    }

    public void followLink(final Region link) {
        followingLink = true;

        // Fully qualify the link URL.
        String url = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
        
        if(url == null || url.isEmpty()) return;

        final int linkTypeId = link.getLinkTypeId();
        Log.e("Pearson BookActivity", "Active Link TypeId" + linkTypeId);

        // If the audio player is showing, stop the audio before following the link.
        if (mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE) {
            stopAudio1();
            audioplayerview.setVisibility(View.INVISIBLE);
        }

        switch (linkTypeId) {
            case 2:
            case 6:
            case 10:
            case 14:
            case 16:
            {
                /* these link types are not supported */
                Toast toast = Toast.makeText(BookFragment.this.getActivity(),
                        R.string.info_asset_document_not_supported, Toast.LENGTH_SHORT);
                toast.show();

                return;
            }
            case 3: {
                /* this opens the glossary */
                Intent i = new Intent(getActivity(), GlossaryActivity.class);
                i.putExtra("Glossary:SelectedTerm", link.getGlossaryEntryId());
                startActivity(i);
                return;
            }
            case 5: {
                url = url.replace("%20", " ");
                displayPageWithPrintedPageNumber(url);
                return;
            }
            case 8: {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[] {link.getLinkUrl()});
                i.setType("message/rfc822");
                guardedStartActivity(Intent.createChooser(i, "Send mail"),
                        R.string.error_could_not_compose_mail);
                return;
            }
            case 11: {
                if (!dataStore.isOffline()) {
                    String launchurl = generateLtiLaunchUrl(activeBook, link);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchurl));
                    startActivity(browserIntent);
                    return;
                }
                Toast toast = Toast.makeText(BookFragment.this.getActivity(),
                        R.string.info_ltilink_not_supported_offline, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            case 13: {
                if (url.contains(".mov")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BookFragment.this.getActivity());
                    builder.setMessage(R.string.info_video_format_not_supported)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .setTitle(R.string.info);
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                break;
            }
            default:
                break;
        }

        DialogHelper.showDialog(getFragmentManager());
        new HandleLinkTask(link).execute();
    }

    public void followLinksOffline(final Region link) {
        followingLink = true;

        // Fully qualify the link URL.
        String url = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
        
        if(url == null || url.isEmpty()) return;

        final int linkTypeId = link.getLinkTypeId();
        Log.e("Pearson BookActivity", "Active Link TypeId" + linkTypeId);

        // If the audio player is showing, stop the audio before following the link.
        if (mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE) {
            stopAudio1();
            audioplayerview.setVisibility(View.INVISIBLE);
        }

        switch (linkTypeId) {
        case 5: {
            url = url.replace("%20", " ");
            displayPageWithPrintedPageNumber(url);
            return;
        }
        case 11: {
            Toast toast = Toast.makeText(BookFragment.this.getActivity(), R.string.info_ltilink_not_supported_offline, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        case 13: {
            if (url.contains(".mov")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BookFragment.this.getActivity());
                builder.setMessage(R.string.info_video_format_not_supported)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setTitle(R.string.info);
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            break;
        }
        default:
            break;
        }

        DialogHelper.showDialog(getFragmentManager());
        new HandleOfflineLinkTask(link).execute();
    }
    
    private void guardedStartActivity(Intent i, int failureMessageResId) {
        guardedStartActivity(i, R.string.error_generic_title, failureMessageResId);
    }

    private void guardedStartActivity(Intent i, int failureTitleResId, int failureMessageResId) {
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.e("Pearson BookActivity", "Could not find matching activity.", e);
            showAlert(failureTitleResId, failureMessageResId, null);
        }
    }
    
    private void showAlert(int titleResId, int messageResId,
            SimpleAlertDialogFragment.OnDismissListener onDismissListener) {
        SimpleAlertDialogFragment df = SimpleAlertDialogFragment.newInstance(titleResId, messageResId);
        df.setOnDismissListener(onDismissListener);
        df.show(getFragmentManager(), "alert");
    }    

    @Override
    public void onLongPress(float x, float y) {
        if (mediaPlayerService == null || nc == null || hc == null)
            return;

        if (canAnnotatePage(x, y) && !mediaPlayerService.isPlayingOrPaused()
                && nc.showNewAnnotationPopup()
                && hc.showNewAnnotationPopup()) {
            if (!audioFlowActive) { // Show new annotation options.
              if (!followingLink) {
                  showNewAnnotationPopup(x, y);
              } else {
                  followingLink = false;
              }
            }
        }
    }

    private boolean canAnnotatePage(float x, float y) {
        boolean canAnnotate = false;

        if (annotationsView != null) {
            final AnnotatedScrollView sv = annotationsView.scrollViewContainingScreenPoint(x, y);
            if (sv != null) {
                final ActivePage ap = sv.getCurrentPage();
                if (ap != null) {
                    canAnnotate = true;
                }
            }
        }

        return canAnnotate;
    }

    private void updateBookmarkIcon() {
        Resources resources = getResources();

        if (bookmarkItem != null && resources != null) {
            if (bookmarked) {
                bookmarkItem.setIcon(resources.getDrawable(R.drawable.toolbar_bookmark_selected));
            } else {
                bookmarkItem.setIcon(resources.getDrawable(R.drawable.toolbar_bookmark));
            }
        }
    }

    private float dpToPx(float dp) {
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                this.getResources().getDisplayMetrics());

        return pixels;
    }

    private float spToPx(float sp) {
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                this.getResources().getDisplayMetrics());

        return pixels;
    }

    private void showNewAnnotationPopup(final float x, final float y) {
        // Make sure no other annotation controls are displayed.
        removeAnnotationControls(false);

        int triangleW = convertDpToPixel(20);
        int triangleH = convertDpToPixel(20);
        int buffer = convertDpToPixel(5);

        // Create the popup.
        newAnnotationPopup = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.annotation_popup, null);

        // Add a new note.
        Button newNoteButton = (Button) newAnnotationPopup.findViewById(R.id.new_note_button);
        newNoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                annotationsView.setShowNotes(true);

                final AnnotatedScrollView sv = annotationsView.scrollViewContainingScreenPoint(x,
                        y);
                if (sv == null) {
                    Log.e("Pearson BookActivity",
                            String.format(
                                    "Could not find a page associated with the given point (%.0f, %.0f).",
                                    x, y));
                    return;
                }

                final ActivePage ap = sv.getCurrentPage();

                final Note newNote = annotationsView.addNote(new PointF(x, y));
                newNote.setIsNew(true);

                List<Note> notes = ap.getNotes();
                if (notes == null) {
                    notes = new ArrayList<Note>();
                    ap.setNotes(notes);
                }
                notes.add(newNote);
                nc.setActiveNote(newNote);

                // Add the amount of detail needed to create and save the new
                // note.
                final Page page = ap.getPage();
                Log.d("Pearson BookActivity", "New note created at point: (" + newNote.getX() + ", " + newNote.getY()
                        + ") on page " + page.getAbsolutePageNumber());

                // Use a randomly-generated pending ID when uniquely
                // identifying the note but prior to receiving the note's
                // new server ID.
                newNote.setPendingId(new Random().nextLong());
                newNote.setBookId(page.getBookId());
                newNote.setBookEditionId(page.getBookEditionId());
                newNote.setPageOrder(page.getAbsolutePageNumber());
                if (activeBook.getUserBook().getBookServerUserBookId() != 0) {
                    newNote.setUserBookId(activeBook.getUserBook().getBookServerUserBookId());
                } else {
                    newNote.setUserBookId(activeBook.getUserBook().getUserBookId());
                }

                // Add course data, if a course is active.
                final Course activeCourse = activeBook.getActiveCourse();
                if (activeCourse != null) {
                    newNote.setCourseUserId(activeCourse.getCourseUserId());
                    newNote.setCourseId(activeCourse.getCourseId());
                }

                final int userRoleId = app.getUserRoleId();
                newNote.setRoleTypeId(userRoleId);
                Log.d("Pearson BookActivity", "Set role type ID of new note to " + userRoleId);

                newNote.setPageId(page.getPageId());
                newNote.setNoteType(1);
                newNote.setPageNumber(page.getPrintedPageNumber());

                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                newNote.setLastModifiedDate(Long.parseLong(dateFormat.format(new Date())));
                newNote.setShareAcrossCourses("Y"); // Default shared across
                // courses to YES.
                newNote.setShareWithStudents("N"); // Default shared with
                // students to NO.

                // Allow the user to enter in a description for the new note.
                Intent intent = new Intent(getActivity(), NoteEditorActivity.class);
                intent.putExtra("DESCRIPTION", newNote.getDesc());
                intent.putExtra("IS_SHARED", newNote.isShared());

                startActivityForResult(intent, 3);
                removeAnnotationControls(false);
                annotationsView.selectNote(x, y);
                annotationsView.invalidate();
                dataStore.setNewNote(newNote);
            }
        });

        // Add a new highlight.
        Button newHighlightButton = (Button) newAnnotationPopup
                .findViewById(R.id.new_highlight_button);
        newHighlightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                annotationsView.setShowHighlights(true);

                // Hide the Add Note/Add Highlight popup because the
                // highlight has been created.
                removeAnnotationControls(false);

                final AnnotatedScrollView sv = annotationsView.scrollViewContainingScreenPoint(x,
                        y);

                if (sv == null) {
                    Log.e("Pearson BookActivity",
                            String.format(
                                    "Could not find a page associated with the given point (%.0f, %.0f).",
                                    x, y));
                    return;
                }

                final PointF p = new PointF(x, y);

                final Highlight newHighlight = annotationsView.createNewHighlight(p);

                final ActivePage ap = sv.getCurrentPage();
                final Page page = ap.getPage();

                Log.d("Pearson BookActivity", "New highlight created at point: (" + newHighlight.getX() + ", "
                        + newHighlight.getY() + ") on page " + page.getAbsolutePageNumber());

                List<Highlight> highlights = ap.getHighlights();
                if (highlights == null) {
                    highlights = new ArrayList<Highlight>();
                    ap.setHighlights(highlights);
                }
                highlights.add(newHighlight);
                hc.setActiveHighlight(newHighlight);
                newHighlight.setColor(activeBook.getSettings().getDefaultHighlightColor());

                // Use a randomly-generated pending ID when uniquely
                // identifying the highlight but prior to receiving the
                // highlight's new server ID.
                newHighlight.setPendingId(new Random().nextLong());

                newHighlight.setBookId(page.getBookId());
                newHighlight.setBookEditionId(page.getBookEditionId());
                newHighlight.setPageOrder(page.getAbsolutePageNumber());

                if (activeBook.getUserBook().getBookServerUserBookId() != 0) {
                    newHighlight.setUserBookId(activeBook.getUserBook().getBookServerUserBookId());
                } else {
                    newHighlight.setUserBookId(activeBook.getUserBook().getUserBookId());
                }

                // Add course data, if a course is active.
                final Course activeCourse = activeBook.getActiveCourse();
                if (activeCourse != null) {
                    newHighlight.setCourseUserId(activeCourse.getCourseUserId());
                    newHighlight.setCourseId(activeCourse.getCourseId());
                }

                newHighlight.setRoleTypeId(app.getUserRoleId());
                Log.d("Pearson BookActivity", "Set role type ID of new highlight to " + app.getUserRoleId());

                newHighlight.setPageId(page.getPageId());
                newHighlight.setPageNumber(page.getPrintedPageNumber());

                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                newHighlight.setLastModifiedDate(Long.parseLong(dateFormat.format(new Date())));
                newHighlight.setShareAcrossCourses("Y"); // Default shared
                                                         // across courses to
                                                         // YES.

                annotationsView.selectHighlight(p.x, p.y);
                annotationsView.invalidate();
            }

        });

        // Update the UI.
        mainView.addView(newAnnotationPopup);
        popupTriangle = new PopupIndicatorTriangle(getActivity());
        popupTriangle.setLayoutParams(new ViewGroup.LayoutParams(triangleW, triangleH));
        mainView.addView(popupTriangle);

        newAnnotationPopup.setVisibility(View.VISIBLE);
        popupTriangle.setVisibility(View.VISIBLE);
        newAnnotationPopup.measure(0, 0); // Necessary to properly measure it below.

        final float popupW = newAnnotationPopup.getMeasuredWidth();
        final float popupH = newAnnotationPopup.getMeasuredHeight();

        // Move the popup to its current position.
        // Set x-position, generally centering it horizontally.
        popupTriangle.setTranslationX(x - (triangleW / 2));
        newAnnotationPopup.setTranslationX(x - (popupW / 2));

        // Handle popup positioning when press occurs near the edges of
        // the page.
        if (newAnnotationPopup.getX() + popupW > annotationsView.getRight()) {
            // Move the popup back onto the page.
            newAnnotationPopup.setTranslationX(annotationsView.getRight() - popupW - buffer);
        } else if (newAnnotationPopup.getX() < annotationsView.getLeft()) {
            newAnnotationPopup.setTranslationX(annotationsView.getLeft() + buffer);
        }

        if (popupTriangle.getX() + triangleW > annotationsView.getRight()) {
            popupTriangle.setTranslationX(annotationsView.getRight() - triangleW - buffer);
        } else if (popupTriangle.getX() < annotationsView.getLeft() + buffer) {
            popupTriangle.setTranslationX(annotationsView.getLeft() + buffer);
        }

        // Set y-position. The placement varies depending on the position of
        // the click.
        final float verticalCutoff = triangleH + popupH + 10;
        final float annotationPadding = getResources().getDimension(R.dimen.general_popup_padding);

        if (y < verticalCutoff) {
            // Show the popup below the press point.
            popupTriangle.setDirection(3);
            popupTriangle.setTranslationY(y);
            newAnnotationPopup.setTranslationY(popupTriangle.getY() + triangleH + annotationPadding);
        } else {
            // Show the popup above the press point.
            popupTriangle.setDirection(4);
            popupTriangle.setTranslationY(y - triangleH);
            newAnnotationPopup.setTranslationY(popupTriangle.getY() - popupH - annotationPadding);
        }
    }

    @Override
    public void removeAnnotationControls(boolean addingNewAnnotation) {
        Log.d("Pearson BookActivity", ">>>>>>>>> Remove Annotation Controls");

        final Highlight h = hc.getActiveHighlight();
        if (h != null) {
            h.setEditMode(0);
        }

        if (noteViewer != null) {
            mainView.removeView(noteViewer);
        }

        if (newAnnotationPopup != null && !addingNewAnnotation) {
            mainView.removeView(newAnnotationPopup);
        }

        removeDeletePopup(addingNewAnnotation);

        annotationsView.invalidate();
    }

    @Override
    public void removeDeletePopup(boolean addingNewAnnotation) {
        if (deletePopup != null) {
            mainView.removeView(deletePopup);
        }

        if (popupTriangle != null && !addingNewAnnotation) {
            mainView.removeView(popupTriangle);
        }
    }

    @Override
    public void saveNote(Note n) {
        SaveNote saveTask = new SaveNote(dataStore, activeBook.getUserBook(), n,
                annotationsView.new MASVNoteSaveCallback(n.getNoteId(), n.getPendingId()));
        saveTask.execute();
    }
}
