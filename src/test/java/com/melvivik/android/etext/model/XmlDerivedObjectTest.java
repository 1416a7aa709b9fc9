package com.melvivik.android.etext.model;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlDerivedObjectTest {

    /**
     * Runs once for the class, so every test here reads with the pull parser.
     */
    @BeforeClass
    public static void usePullParser() {
        XmlDerivedObject.setSimpleLibraryXmlDecoding(false);
    }

    @Test
    public void readsAModelFromAWrappedServerAnswer() throws Exception {
        // The model sits inside a response element whose status attribute tells success from
        // failure.
        String xml = "<?xml version=\"1.0\"?><response status=\"success\"><chapters>"
                + "<chapter chapterid=\"7\" name=\"One\" startpageorder=\"1\" endpageorder=\"3\" pagepdfsize=\"900\"/>"
                + "<chapter chapterid=\"8\" name=\"Two\" startpageorder=\"4\" endpageorder=\"5\"/>"
                + "</chapters></response>";
        Chapter.ChapterList list = XmlDerivedObject.readFromXml(Chapter.ChapterList.class, new StringReader(xml));
        assertEquals(2, list.getChapters().size());
        Chapter first = list.getChapters().get(0);
        assertEquals(7, first.getChapterId());
        assertEquals("One", first.getName());
        assertEquals(3, first.getEndPageOrder());
        assertEquals(900, first.getPagePdfSize());
        // A chapter without a pagepdfsize attribute reads as 0.
        assertEquals(0, list.getChapters().get(1).getPagePdfSize());
    }

    @Test
    public void answersNullForNoRecordsAndThrowsOnAFailureOrAnotherRoot() throws Exception {
        // A success answer holding only "No Records found" reads as null, not as an empty list.
        assertNull(XmlDerivedObject.readFromXml(Chapter.ChapterList.class,
                new StringReader("<response status=\"success\">No Records found</response>")));
        try {
            // A failure status throws even when the body is well formed.
            XmlDerivedObject.readFromXml(Chapter.ChapterList.class, new StringReader(
                    "<response status=\"failure\"><error code=\"1\" reason=\"bad\"/></response>"));
            fail("a failure answer must throw");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("Unsuccessful"));
        }
        try {
            // A chapter directly under response, where chapters was expected, throws too.
            XmlDerivedObject.readFromXml(Chapter.ChapterList.class, new StringReader(
                    "<response status=\"success\"><chapter chapterid=\"1\"/></response>"));
            fail("another root must throw");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("Expected"));
        }
    }
}
