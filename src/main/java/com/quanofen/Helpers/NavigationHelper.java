package com.quanofen.Helpers;

/**
 * Steps of the voice navigation reached through PagerActivity.navigationHelper.
 */
public class NavigationHelper {

    /**
     * The place search found nothing: as for an empty places answer, the user is asked once more,
     * then told that no address was found and the task ends.
     */
    public void nothingWasFound() {
        // Delegates to the shared STTHelper instance; this class keeps no state.
        STTHelper.getInstance().sayTryAgainNavigation();
    }
}
