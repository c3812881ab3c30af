package me.welretor.ui.user.profilev2;

import me.welretor.ui.BaseFragment;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;
import me.welretor.ui.views.parallexedtabs.StickyFragmentHelper;

/**
 * A tab of the profile screen. Its content scrolls under the profile's sticky tabs, and it is refreshed with the
 * new profile data whenever the profile reloads.
 */
public abstract class BaseProfileV2Fragment extends BaseFragment implements StickyFragmentHelper {

    /**
     * @param profileV2ViewModel the reloaded profile
     */
    public abstract void updateData(ProfileV2ViewModel profileV2ViewModel);

    @Override
    public abstract ObservableScrollView getScrollView();

    @Override
    public void syncScroll(float offsetY) {
        // getScrollView may return null; nothing scrolls then.
        if (getScrollView() != null) {
            // The offset is negated and cut to whole pixels: an offset of -120.7 scrolls to y 120.
            getScrollView().scrollTo(0, (int) -offsetY);
        }
    }
}
