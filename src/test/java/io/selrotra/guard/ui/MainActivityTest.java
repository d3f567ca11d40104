package io.selrotra.guard.ui;

import static io.selrotra.guard.Screens.texts;
import static io.selrotra.guard.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import io.selrotra.guard.Common;
import io.selrotra.guard.GuardApplication;
import io.selrotra.guard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does. */
    @SuppressWarnings("unchecked")
    static MainActivity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(Common.PACKAGE_NAME);
        ResolveInfo target = app.getPackageManager().resolveActivity(launcher, 0);
        return Robolectric.buildActivity((Class<MainActivity>) Class.forName(target.activityInfo.name),
                launcher).setup().get();
    }

    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.app_list);
    }

    @Test
    public void startsThroughTheLauncherAndShowsItsScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GuardApplication);
        MainActivity activity = launch();
        waitFor(() -> list(activity).getAdapter().getItemCount() > 0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("XLR8 Guard", activity.getSupportActionBar().getTitle().toString());
        assertEquals("XLR8 Guard", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mode_menu).getVisibility());
        for (String line : texts(activity.getWindow().getDecorView())) {
            System.out.println(line);
        }
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Selected apps"));
    }
}
