package com.solvalio.viewer.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.solvalio.viewer.QPDFViewerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The viewer example (mvn test -Dtest=ViewerControllerTest#example): a
 * QPDFViewerView with its ViewerController on an activity, a three-page
 * sample PDF loaded through DocumentLoadTask, then a page and a zoom.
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
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void example() {
		ViewerController controller = openSample();

		controller.gotoPage(2);
		controller.zoomIn(null);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Viewer: page " + controller.getCurrentPage() + " of " + controller.getDocument2().getPageCount()
				+ ", zoom " + controller.getZoom() + " (fit width " + controller.getFitZoom() + ")");
		assertEquals(2, controller.getCurrentPage());
		assertEquals(controller.getFitZoom() * 1.5f, controller.getZoom(), 0.0001f);
	}

	@Test
	public void navigationStopsAtTheEnds() {
		ViewerController controller = openSample();
		assertEquals(1, controller.getCurrentPage());

		controller.gotoPage(controller.getCurrentPage() - 1); // previous from the first page
		assertEquals(1, controller.getCurrentPage());

		controller.gotoPage(controller.getCurrentPage() + 1); // next
		assertEquals(2, controller.getCurrentPage());

		controller.gotoPage(controller.getDocument2().getPageCount()); // last
		assertEquals(3, controller.getCurrentPage());

		controller.gotoPage(controller.getCurrentPage() + 1); // next from the last page
		assertEquals(3, controller.getCurrentPage());

		controller.gotoPage(controller.getCurrentPage() - 1); // previous
		assertEquals(2, controller.getCurrentPage());

		controller.gotoPage(1); // first
		assertEquals(1, controller.getCurrentPage());
	}
}
