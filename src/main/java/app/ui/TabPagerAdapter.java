/*
 * Supplies the login pager's pages: email login at position 0 and phone login at position 1, with
 * the page count set by the caller. getItem returns null past position 1, so pageCount must be 2
 * or less.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.card2.LoginEmailFragment;
import app.card2.LoginPhoneFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private final int pageCount;

    public TabPagerAdapter(FragmentManager fragmentManager, int pageCount) {
        super(fragmentManager);
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new LoginEmailFragment();
        } else if (position == 1) {
            return new LoginPhoneFragment();
        } else {
            return null;
        }
    }
}
