/*
 * Backs a ViewPager with fragments added in order through addFragment, which records a title and a
 * page id at the same index.
 */
package app.video.list;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public final class TabPagerAdapter extends FragmentPagerAdapter {
    public final ArrayList<Fragment> fragments = new ArrayList<>();
    public final ArrayList<String> titles = new ArrayList<>();
    public final ArrayList<Integer> pageIds = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }

    /**
     * Keeps the three lists the same length, so index i names the same page's fragment, title and
     * id.
     */
    public final void addFragment(int pageId, Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        pageIds.add(pageId);
    }
}
