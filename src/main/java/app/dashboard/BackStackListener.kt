package app.dashboard

import androidx.fragment.app.FragmentManager
import com.dorbedex.dorbedex.LoginEmailPhoneActivity

/** On every back-stack change of the sign-in screen, shows or hides its pager for the new top page. */
class BackStackListener(private val activity: LoginEmailPhoneActivity) : FragmentManager.OnBackStackChangedListener {
    override fun onBackStackChanged() {
        LoginEmailPhoneActivity.updateViewPagerVisibility(activity)
    }
}
