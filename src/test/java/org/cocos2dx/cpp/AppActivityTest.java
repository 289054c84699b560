/*
 * Starts AppActivity on its own, without the shared base class and its shadows. It checks that the
 * activity becomes the current activity and that the video layout sits inside a frame layout with
 * the activity as its context. It also checks the utility helper's user agent. It then prints the
 * activity's class and the view tree it shows.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxUtilsHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /** The start: also what the README's start command prints. */
    @Test
    public void startsAndSetsTheHelpersGoing() throws Exception {
        // setup takes the activity through create, start and resume.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();

        assertSame(activity, AppActivity.getCurrentActivity());
        FrameLayout videoLayout = videoLayout();
        assertTrue(videoLayout.getParent() instanceof FrameLayout);
        assertSame(activity, videoLayout.getContext());
        assertTrue(Cocos2dxUtilsHelper.getUserAgent(0).startsWith("SchoolFantasy/1.0.0 Webkit/1.0(Android "));

        System.out.println("Current activity: " + AppActivity.getCurrentActivity().getClass().getName());
        System.out.println("It shows:");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    /**
     * Reads the video helper's private current instance, then that instance's layout, by
     * reflection; it throws if either field is missing.
     */
    static FrameLayout videoLayout() throws Exception {
        java.lang.reflect.Field instance = LVideoHelper.class.getDeclaredField("mCurrentInstance");
        instance.setAccessible(true);
        java.lang.reflect.Field layout = LVideoHelper.class.getDeclaredField("mLayout");
        layout.setAccessible(true);
        return (FrameLayout) layout.get(instance.get(null));
    }

    private static void print(View view, String indent) {
        // One line per view: class, size, and a hidden mark for anything not visible. Children are
        // indented two more spaces.
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
