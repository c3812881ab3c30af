package me.welretor.ui.util;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.IOException;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers of the screens: the event's brand colour and shades of it, tinted drawables and state lists, sizes,
 * the keyboard, and a few intents and bitmaps.
 */
public class UIUtils {

    private static final String TAG = "UIUtils";
    private static final int ROTATION_DURATION_MS = 300;
    private static final int MEDIUM_OPACITY_ALPHA = 0x80;
    private static final int PRESSED_OVERLAY_ALPHA = 0x40;

    private UIUtils() {
    }

    // ------------------------------------------------------------------ colours

    /**
     * @param colorString  a colour as the configuration gives it ("#1B75BB", "1B75BB" or a colour name)
     * @param defaultColor the colour resource to use when the string is blank or not a colour
     * @return the colour
     */
    public static int getCustomColor(String colorString, int defaultColor, Context context) {
        // A null or blank string goes straight to the default colour.
        if (StringUtils.isNotBlank(colorString)) {
            String value = colorString.trim();
            try {
                // parseColor accepts "#RRGGBB", "#AARRGGBB" or a colour name. A bare hex such as
                // "1B75BB" throws, and is tried again below with "#" in front.
                return Color.parseColor(value);
            } catch (IllegalArgumentException e) {
                try {
                    return Color.parseColor("#" + value);
                } catch (IllegalArgumentException e2) {
                    // Neither form parsed. The error is logged and the default colour is used.
                    DDLog.e(TAG, "Not a colour: " + colorString, e2);
                }
            }
        }
        // defaultColor is a colour resource id, not a colour value.
        return context.getResources().getColor(defaultColor);
    }

    /**
     * @return the event's primary (brand) colour, the action bar's colour when the event sets none
     */
    public static int getPrimaryColor(Context context) {
        return getCustomColor(StateManager.getPrimaryColor(context), R.color.action_bar_background, context);
    }

    public static ColorStateList getPrimaryColorStateList(Context context) {
        int primaryColor = getPrimaryColor(context);
        // The pressed colour keeps 80% of the primary colour's brightness.
        int pressedColor = getDarkerPrimaryColorWithHSB(context, 0.8f);
        // The first state set that matches wins. The empty set matches every state, so it must
        // stay last.
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{pressedColor, primaryColor});
    }

    /**
     * @param factor the brightness kept, 0 (black) to 1 (the primary colour)
     * @return the primary colour made darker
     */
    public static int getDarkerPrimaryColorWithHSB(Context context, float factor) {
        int color = getPrimaryColor(context);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // This scales the brightness (V of HSV). V 0.5 with factor 0.8 gives 0.4. The clamp keeps
        // a factor above 1 or below 0 inside 0..1.
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] * factor));
        // The primary colour's alpha is kept.
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * @return the primary colour, half transparent
     */
    public static int getMediumOpacityPrimaryColor(Context context) {
        int color = getPrimaryColor(context);
        // Replaces the alpha with 0x80 (128 of 255). For example, 0xFF1B75BB becomes 0x801B75BB.
        return (color & 0x00FFFFFF) | (MEDIUM_OPACITY_ALPHA << 24);
    }

    /**
     * @param whiteFraction 0 gives the primary colour, 1 white, in between a blend
     * @return the primary colour blended with white
     */
    public static int getWhiteScaledPrimaryColor(Context context, float whiteFraction) {
        int color = getPrimaryColor(context);
        float f = Math.max(0f, Math.min(1f, whiteFraction));
        // Each channel moves the fraction f of the way to 255. Red 27 with f 0.5 gives 27 + 228 ×
        // 0.5 = 141; the cast truncates.
        int red = (int) (Color.red(color) + (255 - Color.red(color)) * f);
        int green = (int) (Color.green(color) + (255 - Color.green(color)) * f);
        int blue = (int) (Color.blue(color) + (255 - Color.blue(color)) * f);
        // The result is always opaque, whatever alpha the primary colour has.
        return Color.argb(255, red, green, blue);
    }

    // ------------------------------------------------------------------ drawables

    /**
     * @return the drawable resource tinted with the colour (the drawable is shared with other users of it)
     */
    public static Drawable colorImageDrawables(int drawableRes, Context context, int color) {
        Drawable drawable = context.getResources().getDrawable(drawableRes);
        if (drawable != null) {
            // SRC_ATOP paints the colour only where the drawable has pixels, keeping its shape and
            // transparency.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    /**
     * @return a copy of the drawable resource tinted with the colour, other users of the resource keep its colours
     */
    public static Drawable colorImageDrawablesAndMutate(int drawableRes, Context context, int color) {
        Drawable drawable = context.getResources().getDrawable(drawableRes);
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the colour filter does not reach
            // other drawables loaded from the same resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    /**
     * Tints the compound drawables (left, top, right, bottom) of the text view.
     */
    public static void updateTextViewDrawableTint(TextView textView, int color) {
        Drawable[] drawables = textView.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) {
                // Mutated so that other views using the same drawables keep their colours.
                drawables[i] = drawables[i].mutate();
                drawables[i].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        // The array is always left, top, right, bottom. setCompoundDrawables uses each drawable's
        // own bounds, unlike the WithIntrinsicBounds variant.
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * @return a background of the normal colour that shows the pressed colour while pressed or selected
     */
    public static StateListDrawable getStateListDrawable(int pressedColor, int normalColor) {
        StateListDrawable states = new StateListDrawable();
        // Pressed and selected both show the pressed colour. The catch-all empty set must stay
        // last because the first matching set wins.
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        states.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(pressedColor));
        states.addState(new int[]{}, new ColorDrawable(normalColor));
        return states;
    }

    /**
     * @return the normal drawable as background, the pressed colour while pressed
     */
    public static StateListDrawable getStateListGradientDrawable(int pressedColor, Drawable normalDrawable) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        // The empty set must stay after the pressed one, or the pressed colour is never shown.
        states.addState(new int[]{}, normalDrawable);
        return states;
    }

    /**
     * @return the background of a row of the navigation drawer: its colour, a shade of the primary colour when pressed
     */
    public static Drawable getNavDrawerStateListDrawable(Context context) {
        int normal = context.getResources().getColor(R.color.v3_navigation_drawer_background_color);
        return getStateListDrawable(getPressedOverlay(context), normal);
    }

    /**
     * @return the background of a promoted row (the first micro apps, the quick actions) of the navigation drawer
     */
    public static Drawable getNavDrawerStateListPromotedDrawable(Context context) {
        int normal = context.getResources().getColor(R.color.v3_promoted_navigation_drawer_background_color);
        return getStateListDrawable(getPressedOverlay(context), normal);
    }

    private static int getPressedOverlay(Context context) {
        // The primary colour with its alpha replaced by 0x40 (64 of 255, about a quarter opaque).
        return (getPrimaryColor(context) & 0x00FFFFFF) | (PRESSED_OVERLAY_ALPHA << 24);
    }

    // ------------------------------------------------------------------ sizes and animation

    public static int convertDPtoPX(int dp, Context context) {
        // applyDimension returns a float and the cast truncates. 10 dp at density 1.5 gives 15 px,
        // but 1 dp at density 0.75 gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenHeightInPx(Context context) {
        return (int) Utils.getScreenHeightInPixels(context);
    }

    /**
     * Animates the changes of the layout of the view group (children appearing, disappearing, resizing).
     */
    public static void setAnimateLayoutTransitionChanges(ViewGroup viewGroup) {
        LayoutTransition transition = viewGroup.getLayoutTransition();
        // An existing transition is reused, so settings made on it elsewhere are kept.
        if (transition == null) {
            transition = new LayoutTransition();
            viewGroup.setLayoutTransition(transition);
        }
        // enableTransitionType and CHANGING exist from API 16. Below that, only the transition's
        // default types run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            transition.enableTransitionType(LayoutTransition.CHANGING);
        }
    }

    /**
     * @return half a turn from upright to upside down, kept at its end
     */
    public static Animation getNormalToInvertedRotationAnimation() {
        return createRotation(0f, 180f);
    }

    /**
     * @return half a turn from upside down back to upright, kept at its end
     */
    public static Animation getInvertedToNormalRotationAnimation() {
        // Goes from 180 to 360 rather than 180 to 0, so it turns on in the same direction as the
        // first half instead of turning back.
        return createRotation(180f, 360f);
    }

    private static Animation createRotation(float from, float to) {
        // The pivot is the centre of the view itself.
        RotateAnimation rotation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(ROTATION_DURATION_MS);
        rotation.setInterpolator(new LinearInterpolator());
        // fillAfter keeps the end rotation drawn after the animation stops. The view's own
        // rotation property is not changed.
        rotation.setFillAfter(true);
        return rotation;
    }

    // ------------------------------------------------------------------ keyboard

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            // With no focused view, the decor view's window token still names the window whose
            // keyboard is hidden.
            focused = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        // The input method shows for the focused view, so focus is requested before asking for the
        // keyboard.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // ------------------------------------------------------------------ intents, bitmaps, security

    /**
     * @return an intent that opens an email app with the given recipient, subject, body and copy recipient
     */
    public static Intent newEmailIntent(String to, String subject, String body, String cc) {
        // ACTION_SENDTO with a mailto: Uri limits the handlers to email apps. A null recipient
        // gives just "mailto:".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
        if (to != null) {
            // EXTRA_EMAIL and EXTRA_CC take arrays of addresses, not a single string.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        return intent;
    }

    /**
     * @return the app's launcher icon as a bitmap (for the large icon of notifications)
     */
    public static Bitmap getAppIconAsBitmap(Context context) {
        Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
        if (icon instanceof BitmapDrawable) {
            // This is the drawable's own bitmap, not a copy. Callers must not recycle or change
            // it.
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Drawables with no intrinsic size report -1. A size of at least 1 keeps createBitmap from
        // throwing on 0 or negative sizes.
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * Turns the bitmap of a photo so that it stands as the camera's orientation tag (in the photo's file) says.
     *
     * @param path the photo's file path (a file:// Uri string is accepted)
     * @return the bitmap turned, or the bitmap itself when it needs no turn or the tag can't be read
     */
    public static Bitmap correctImageOrientation(String path, Bitmap bitmap) {
        if (bitmap == null || path == null) {
            return bitmap;
        }
        String filePath = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
        int degrees;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // A photo without the tag counts as normal, so it is not turned.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                // Any other value, including the mirrored orientations, leaves the bitmap as it
                // is.
                default:
                    degrees = 0;
            }
        } catch (IOException e) {
            DDLog.e(TAG, "Cannot read the orientation of " + path, e);
            degrees = 0;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new bitmap (width and height swap at 90 and 270 degrees). The original is not
        // recycled here. filter true smooths the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A JavaScript interface added to a web view can be reached by any page it loads before Android 4.2, so the
     * web sign-in pages must not get one there.
     *
     * @return true when JavaScript interfaces must not be added to web views on this device
     */
    public static boolean isTwitterOffForSecurity(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
