package com.solvalio.viewer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvivik.android.etext.StandIn;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.render.ProgressTextSearch;
import com.solvalio.viewer.render.SearchResult;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.ui.dialogs.SaveAsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The viewer example (mvn test -Dtest=ViewerControllerTest#example): a
 * QPDFViewerView with its ViewerController on an activity, a three-page
 * sample PDF loaded through DocumentLoadTask, then a page and a zoom. The
 * other tests save and search (the sample shows "delta" on page 2 only).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerControllerTest {

	private ViewerController openSample() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		QPDFViewerView viewer = new QPDFViewerView(activity, false);
		activity.setContentView(viewer);
		ViewerController controller = viewer.getController();

		// Run the load in place of a background thread, then let onPostExecute run.
		new DocumentLoadTask(controller).executeOnExecutor(Runnable::run,
				getClass().getResourceAsStream("/com/solvalio/android/pdfProcess/sample.pdf"));
		// Runs onPostExecute and anything else posted to the main looper, so the document is
		// loaded before the controller is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void example() {
		ViewerController controller = openSample();

		controller.gotoPage(2);
		// One zoom step from the fit-width zoom gives 1.5 times that zoom.
		controller.zoomIn(null);
		// Runs the posted page change and zoom before they are checked.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Viewer: page " + controller.getCurrentPage() + " of " + controller.getDocument2().getPageCount()
				+ ", zoom " + controller.getZoom() + " (fit width " + controller.getFitZoom() + ")");
		assertEquals(2, controller.getCurrentPage());
		assertEquals(controller.getFitZoom() * 1.5f, controller.getZoom(), 0.0001f);
	}

	@Test
	public void navigationStopsAtTheEnds() {
		ViewerController controller = openSample();
		// Pages count from 1, and the document opens on page 1.
		assertEquals(1, controller.getCurrentPage());

		// Asking for page 0 leaves the first page showing.
		controller.gotoPage(controller.getCurrentPage() - 1); // previous from the first page
		assertEquals(1, controller.getCurrentPage());

		controller.gotoPage(controller.getCurrentPage() + 1); // next
		assertEquals(2, controller.getCurrentPage());

		controller.gotoPage(controller.getDocument2().getPageCount()); // last
		assertEquals(3, controller.getCurrentPage());

		// Asking for page 4 of 3 leaves the last page showing.
		controller.gotoPage(controller.getCurrentPage() + 1); // next from the last page
		assertEquals(3, controller.getCurrentPage());

		controller.gotoPage(controller.getCurrentPage() - 1); // previous
		assertEquals(2, controller.getCurrentPage());

		controller.gotoPage(1); // first
		assertEquals(1, controller.getCurrentPage());
	}

	@Test
	public void savesACopyAndReopensIt() {
		ViewerController controller = openSample();

		controller.promptSave(); // a stream can't be saved back: the save-as dialog
		Dialog saveAs = ShadowDialog.getLatestDialog();
		assertTrue(saveAs instanceof SaveAsDialog);
		ViewGroup form = (ViewGroup) saveAs.findViewById(android.R.id.content);
		// The form's child 0 is its layout: the name field comes first, the save button second.
		ViewGroup layout = (ViewGroup) form.getChildAt(0);
		((EditText) layout.getChildAt(0)).setText("copy.pdf");
		layout.getChildAt(1).performClick();
		// The save reports by toast, so the test waits for one before checking the path.
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		String copy = new File(ViewerUtils.getRootDirectory(), "copy.pdf").getPath();
		assertEquals("Saved as: " + copy, ShadowToast.getTextOfLatestToast());
		// After the save the document's source is the new file.
		assertEquals(copy, controller.getDocument2().getPDFSource().getPath());
		// Loading by path reads the copy back, proving it was written whole.
		new DocumentLoadTask(controller).executeOnExecutor(Runnable::run, copy);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, controller.getDocument2().getPageCount());
		assertEquals(copy, controller.getDocument2().getFile().getPath());
	}

	@Test
	public void promptsForANameToSaveANewDocument() {
		ViewerController controller = openSample();

		// A new document has no source yet, so saving it must also ask for a name.
		controller.newDocument();
		controller.promptSave();

		assertTrue(ShadowDialog.getLatestDialog() instanceof SaveAsDialog);
	}

	@Test
	public void findsAWordOnPageTwo() {
		ViewerController controller = openSample();

		List<Integer> found = new ArrayList<Integer>();
		// Only the search word is given; the other arguments are null.
		new ProgressTextSearch(controller, "delta", null, null) {
			@Override
			protected void pageFinishedSearch(Vector<SearchResult> results, int pageIndex) {
				// Keeps the base handling of each finished page.
				super.pageFinishedSearch(results, pageIndex);
				if (!results.isEmpty()) {
					// pageIndex counts from 0, so 1 is added to record the page number.
					found.add(pageIndex + 1);
				}
			}
		}.search();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(2), found);
		assertNull(ShadowToast.getTextOfLatestToast()); // no "No match"
	}
}
