/*
 * Backs a five-page pager and builds each page's fragment by its index. FragmentStatePagerAdapter
 * calls getItem only when a page needs a fragment. getHomeFragment searches the manager's current
 * fragments for the home page.
 */
package com.priteza.unlimited.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.priteza.unlimited.battle.BattleFragment
import com.priteza.unlimited.profile.CreatePostFragment
import com.priteza.unlimited.providers.youtube.ui.YoutubeFragment
import com.priteza.unlimited.tools.MenuFragment

class MainFragmentAdapter(private val fragmentmanager: FragmentManager) : FragmentStatePagerAdapter(fragmentmanager) {
    /**
     * An index outside 0 to 4 also gets a new HomeFragment.
     */
    override fun getItem(i: Int): Fragment {
        return when (i) {
            0 -> HomeFragment()
            1 -> YoutubeFragment()
            2 -> CreatePostFragment()
            3 -> BattleFragment()
            4 -> MenuFragment()
            else -> HomeFragment()
        }
    }

    fun getHomeFragment(): HomeFragment {
        // The instance the pager holds; getItem builds a new one, returned only while the pager
        // holds none.
        return fragmentmanager.fragments.firstOrNull { it is HomeFragment } as HomeFragment? ?: getItem(0) as HomeFragment
    }

    override fun getCount(): Int {
        return 5
    }

    override fun getPageTitle(i: Int): CharSequence? {
        // No page has a title.
        return null
    }
}
