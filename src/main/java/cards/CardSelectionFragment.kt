package cards

import androidx.fragment.app.Fragment

/**
 * The screen for choosing one of the user's cards. Its body is not in the first commit and nothing
 * creates it; the welcome screen only checks whether it is the fragment on top.
 */
class CardSelectionFragment : Fragment()
