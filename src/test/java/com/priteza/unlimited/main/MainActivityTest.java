package com.priteza.unlimited.main;

import com.google.android.material.tabs.TabLayout;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {
    @Test
    public void launcherOpensMainActivityWithFiveTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(app instanceof App);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(5, tabs.getTabCount());
    }
}
