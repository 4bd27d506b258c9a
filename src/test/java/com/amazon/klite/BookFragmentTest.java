package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BookFragment;
import unnamed.BookTarget;

/** The reader, as the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class BookFragmentTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @Test
    public void openBookShowsTheReaderForTheBook() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BookTarget book = new BookTarget("B00SAMPLE1", true);

        main.openBook(book);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment reader = main.getFragmentManager().findFragmentById(R.id.main_reader_container);
        assertTrue("the reader is " + reader, reader instanceof BookFragment);
        assertEquals(book, reader.getArguments().getParcelable("BookID"));
        assertTrue(reader.isVisible());
        assertTrue(main.bookOpen);
        assertEquals(View.GONE, main.navigationBar.getVisibility());
    }
}
