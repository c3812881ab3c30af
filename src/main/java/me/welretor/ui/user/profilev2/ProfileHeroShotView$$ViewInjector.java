/*
 * Binds the child views of a ProfileHeroShotView to its fields and unbinds them again. inject
 * looks up eight views by resource id in source, casts each one to the declared type of the
 * matching field and assigns it to target. reset sets the same eight fields back to null. The
 * views are only present after the hero-shot layout has been inflated into the view, so inject has
 * to run after that.
 */
package me.welretor.ui.user.profilev2;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.welretor.R;
import me.welretor.views.CircularPersonView;
import me.welretor.views.ColoredButton;

public class ProfileHeroShotView$$ViewInjector
{
    @SuppressWarnings("unchecked")
    public static void inject(ButterKnife.Finder finder, ProfileHeroShotView target, Object source)
    {
        View view;
        // The quoted field name is only the label used in the failure message when a required id
        // is absent from source.
        view = finder.findRequiredView(source, R.id.hero_shot_img, "field 'mUserImg'");
        target.mUserImg = (CircularPersonView) view;
        view = finder.findRequiredView(source, R.id.hero_shot_button, "field 'mButton'");
        target.mButton = (ColoredButton) view;
        view = finder.findRequiredView(source, R.id.hero_shot_name, "field 'mName'");
        target.mName = (TextView) view;
        view = finder.findRequiredView(source, R.id.hero_shot_title, "field 'mTitle'");
        target.mTitle = (TextView) view;
        view = finder.findRequiredView(source, R.id.hero_shot_company, "field 'mCompany'");
        target.mCompany = (TextView) view;
        view = finder.findRequiredView(source, R.id.hero_shot_linkedin, "field 'mLinkedin'");
        target.mLinkedin = (LinkedinSocialButton) view;
        view = finder.findRequiredView(source, R.id.hero_shot_twitter, "field 'mTwitter'");
        target.mTwitter = (TwitterSocialButton) view;
        view = finder.findRequiredView(source, R.id.hero_shot_facebook, "field 'mFacebook'");
        target.mFacebook = (FacebookSocialButton) view;
    }
    
    /**
     * Clears every field that inject sets, so the view no longer holds references to its children.
     */
    @SuppressWarnings("unchecked")
    public static void reset(ProfileHeroShotView target)
    {
        target.mUserImg = null;
        target.mButton = null;
        target.mName = null;
        target.mTitle = null;
        target.mCompany = null;
        target.mLinkedin = null;
        target.mTwitter = null;
        target.mFacebook = null;
    }
}
