/*
 * Stateless static helpers for rendering, device services and hashing, each callable on its own
 * with no shared fields. Some methods build on one another: scrollToView depends on the recursive
 * accumulateOffset, and both digest methods format their output through toHex. applyWatermark
 * reads the session and emergency managers when it is called, so the watermark shows whoever is
 * current at that moment. Most helpers take a Context for system services or resources, while
 * isNetworkAvailable uses the application instance instead.
 */
package fr.lanrero.lanrero.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import fr.lanrero.lanrero.LanreRo;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Patient;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;

public class AppUtils
{

    //  -------------------------------------------------
    //  Public methods (custom)
    //  -------------------------------------------------

    public static Bitmap createQrCode(Context ctx, String valueToEncode, int qrCodeDimension, int backgroundColor, boolean withMarge)
    {
        // Renders valueToEncode as a square QR code with qrCodeDimension pixels per side, drawing
        // set modules in black and all other pixels in backgroundColor. It returns null when the
        // encoder rejects the input.
        BitMatrix bitMatrix;
        try
        {
            // The hint map stays empty unless withMarge is true.
            Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);

            if(withMarge)
            {
                // When withMarge is true, the quiet-zone margin is 0, so the code fills the whole
                // bitmap; when it is false, ZXing's default margin is kept.
                hintMap.put(EncodeHintType.MARGIN, 0);
            }

            bitMatrix = new MultiFormatWriter().encode(valueToEncode, BarcodeFormat.QR_CODE, qrCodeDimension, qrCodeDimension, hintMap);

        } catch (IllegalArgumentException | WriterException e)
        {
            // Callers must handle null, for example for empty content or a negative dimension.
            return null;
        }

        // The matrix can be larger than requested when the code needs more modules than pixels, so
        // the bitmap size comes from the matrix rather than from qrCodeDimension.
        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        for (int y = 0; y < bitMatrixHeight; y++)
        {
            // Pixels are stored row-major: pixel (x, y) sits at index y * width + x, so in a
            // 200-pixel-wide matrix, (5, 2) lands at index 405.
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++)
            {
                // Only the background colour can be chosen; set modules always use the platform's
                // black colour resource.
                pixels[offset + x] = bitMatrix.get(x, y) ? ctx.getResources().getColor(android.R.color.black) : backgroundColor;
            }
        }

        // ARGB_8888 keeps the alpha of backgroundColor, so a transparent background stays
        // transparent in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);

        // Each row of pixels is bitMatrixWidth long, so that is the stride.
        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);

        return bitmap;
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) LanreRo.instance.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Returns false both when no network is active and when the active one is not yet
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static String getAndroidId(Context ctx)
    {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Hashes input with SHA-512 and returns 128 lowercase hex characters, or null if the algorithm
     * or the encoding is unavailable.
     */
    public static String sha512Hex(String input)
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA-512");
            String unicode = "ISO-8859-1";
            // The digest covers the ISO-8859-1 bytes of input, so the same text gives the same hex
            // string whatever the device's default charset.
            md.update(input.getBytes(unicode), 0, input.length());
            byte[] sha512hash = md.digest();
            return toHex(sha512hash);
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Same steps as sha512Hex, but with SHA-1, giving 40 hex characters.
     */
    public static String sha1Hex(String input)
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA-1");
            String unicode = "ISO-8859-1";
            md.update(input.getBytes(unicode), 0, input.length());
            byte[] sha1hash = md.digest();
            return toHex(sha1hash);
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            return null;
        }
    }

    public static void vibrate(Context mContext, long time)
    {
        // From API 26 a one-shot VibrationEffect at the device's default amplitude is used; older
        // versions use the deprecated vibrate(long). In both cases time is in milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else
        {
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
        }
    }

    /**
     * Flag 0 hides the keyboard even when it was shown explicitly.
     */
    public static void hideKeyboardFromWindow(Context ctx, IBinder windowToken)
    {
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);
    }

    public static void showTooltip(final Context ctx, View v, int message)
    {
        // message is a string resource id, and its text is rendered as HTML.
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.custom_view_tooltip, null);
        TextView tooltipTxt = layout.findViewById(R.id.tooltipTxt);
        tooltipTxt.setText(Html.fromHtml(ctx.getString(message)));

        // The bubble is screen width / 1.3 wide: a 1080-pixel screen gives 830. With a
        // 100-pixel-wide anchor, the drop-down is then shifted 730 pixels left.
        int width = (int) (ScreenSize.getScreenWidth(ctx) / 1.3f);
        final PopupWindow pwindo = new PopupWindow(layout, width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Tapping the bubble itself dismisses it.
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pwindo.dismiss();
            }
        });

        // Together with setFocusable, this lets a touch outside the popup close it.
        pwindo.setOutsideTouchable(true);
        pwindo.setFocusable(true);
        pwindo.setBackgroundDrawable(ContextCompat.getDrawable(ctx, R.drawable.custom_view_tooltip_bg));
        // setElevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            pwindo.setElevation(ctx.getResources().getDimension(R.dimen.custom_tooltip_elevation));
        }
        // Align the tooltip's right edge with the anchor's right edge
        pwindo.showAsDropDown(v, -(width - v.getWidth()), 0);
    }

    /**
     * Same as hideKeyboardFromWindow, but takes the token from the EditText, which must be
     * attached to a window.
     */
    public static void hideKeyboard(Context ctx, EditText editText)
    {
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void openCustomTab(Context ctx, String url)
    {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // The custom tab's toolbar is tinted with the app's primary colour, and url is parsed as
        // given.
        builder.setToolbarColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(ctx, Uri.parse(url));
    }

    public static void animateFabIcon(final FloatingActionButton fab, final boolean isShow, int src, Animator.AnimatorListener listener)
    {
        // The icon is swapped before the animation starts, so the new image is what scales.
        fab.setImageResource(src);

        // Showing scales from the current size to full size and hiding scales to zero; the FAB's
        // visibility is never changed.
        float scaleVal = isShow ? 1.0f : 0.0f;
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(fab, "scaleX", scaleVal);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(fab, "scaleY", scaleVal);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(250);
        // When showing, the overshoot interpolator with tension 3 makes the button pop past full
        // size before settling; when hiding, the accelerate interpolator makes it speed up as it
        // shrinks away.
        set.setInterpolator(isShow ? new OvershootInterpolator(3f) : new AccelerateInterpolator());
        set.playTogether(animatorX, animatorY);
        if (listener != null)
        {
            set.addListener(listener);
        }
        set.start();
    }

    // Sums the child's offsets up the view hierarchy until the given parent is reached
    private static void accumulateOffset(ViewGroup parent, ViewParent stopHere, View child, Point offset)
    {
        // Each ancestor is cast to ViewGroup, so parent must be an ancestor of child. For example,
        // a view at top 40 inside a LinearLayout at top 200 in the ScrollView gives offset.y = 40
        // + 200 = 240.
        ViewGroup vp = (ViewGroup) stopHere;

        // getLeft and getTop are relative to the immediate parent, so adding them level by level
        // gives the position inside parent.
        offset.x += child.getLeft();
        offset.y += child.getTop();

        // Recursion stops once stopHere is parent, so parent's own position is never added.
        if (vp.equals(parent))
        {
            return;
        }
        else
        {
            accumulateOffset(parent, vp.getParent(), vp, offset);
        }
    }

    public static void setImageUriWithRotation(ImageView imageView, Uri uri, int rotation)
    {
        // A rotation of 0 leaves whatever rotation the view already has.
        if (rotation != 0)
            imageView.setRotation(rotation);
        imageView.setImageURI(uri);
    }

    public static boolean setImageBytesWithRotation(ImageView imageView, byte[] bytes, int rotation)
    {
        if (rotation != 0)
            imageView.setRotation(rotation);
        // bytes must be non-null. decodeByteArray returns null for data it cannot decode; the view
        // is then cleared and false is returned.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        imageView.setImageBitmap(bitmap);
        return bitmap != null;
    }

    public static boolean setPhotoBytes(PhotoView photoView, byte[] bytes)
    {
        // Same decoding and return rule as setImageBytesWithRotation, but with no rotation.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        photoView.setImageBitmap(bitmap);
        return bitmap != null;
    }

    public static void scrollToView(ScrollView scrollViewParent, View view)
    {
        Point childOffset = new Point();
        accumulateOffset(scrollViewParent, view.getParent(), view, childOffset);
        // Only the vertical offset is used; horizontal scroll is reset to 0.
        scrollViewParent.smoothScrollTo(0, childOffset.y);
    }

    public static void applyWatermark(TextView tv)
    {
        // The view becomes a square with sides 1.5 times the screen height: 1920 gives 2880. This
        // lets the text, rotated by -65 degrees, still spread over the whole screen.
        int targetHeight = (int) ((ScreenSize.getScreenHeight(tv.getContext())) * 1.5f);
        ViewGroup.LayoutParams params;
        // The old layout params are replaced by new ones that centre the oversized view. Any
        // layout params other than FrameLayout or RelativeLayout throw.
        if (tv.getLayoutParams() instanceof FrameLayout.LayoutParams)
        {
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(targetHeight, targetHeight);
            frameLayoutParams.gravity = Gravity.CENTER;
            params = frameLayoutParams;
        }
        else
        {
            if (tv.getLayoutParams() instanceof RelativeLayout.LayoutParams)
            {
                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(targetHeight, targetHeight);
                relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                params = relativeLayoutParams;
            }
            else
            {
                throw new ClassCastException("Only FrameLayout.LayoutParams AND RelativeLayout.LayoutParams are supported");
            }
        }
        tv.setLayoutParams(params);
        tv.setRotation(-65);

        // Fields stay empty when neither the session nor the emergency info supplies them.
        String firstName = "", lastName = "", phone = "", codePatient = "";
        // A logged-in user takes priority; emergency info is read only when no user is current.
        if (UserSessionManager.getInstance().getCurrentUser() == null)
        {
            if(EmergencyManager.getInstance().getEmergencyInfo() != null)
            {
                firstName = EmergencyManager.getInstance().getEmergencyInfo().getFirstName();
                lastName = EmergencyManager.getInstance().getEmergencyInfo().getLastName();
                phone = EmergencyManager.getInstance().getEmergencyInfo().getPhone();
            }
        } else {
            firstName = UserSessionManager.getInstance().getCurrentUser().getFirstName();
            lastName = UserSessionManager.getInstance().getCurrentUser().getLastName();
            phone = UserSessionManager.getInstance().getCurrentUser().getPhone();
            // Only a Patient adds a patient code; other users leave it empty.
            if(UserSessionManager.getInstance().getCurrentUser() instanceof Patient)
            {
                codePatient += ((Patient) UserSessionManager.getInstance().getCurrentUser()).getCodePatient();
            }
        }
        // With both names null or empty, the anonymous string stands in as the first name.
        if (ValidationUtils.isNullOrEmpty(firstName) && ValidationUtils.isNullOrEmpty(lastName))
        {
            firstName = tv.getContext().getString(R.string.watermarking_anonymous);
        }
        // DateFormatter receives epoch seconds, which is why the milliseconds are divided by 1000.
        String date = DateFormatter.formatDate(Calendar.getInstance().getTimeInMillis()/1000);
        String hour = DateFormatter.formatHour(Calendar.getInstance().getTimeInMillis()/1000);
        StringBuilder sb = new StringBuilder();
        // The identity line is repeated 500 times, with three spaces between copies, so the
        // enlarged rotated view is filled with text.
        for (int i = 0; i < 500; i++)
        {
            sb.append(firstName).append(" ").append(lastName).append(" ").append(phone).append(" ").append(date).append(" ").append(hour).append(" ").append(codePatient).append("   ");
        }
        tv.setText(sb.toString());
    }

    //  -------------------------------------------------
    //  Private methods
    //  -------------------------------------------------

    private static String toHex(byte[] bytes)
    {
        // Each byte becomes two characters, high nibble first; for example, 0xA3 gives "a3".
        // Masking with 0x0f after >>> removes the bits that sign extension adds to negative bytes.
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
        {
            int i = (b >>> 4) & 0x0f;
            for (int j = 0; j<2; j++)
            {
                // Nibbles 0 to 9 map to '0' to '9' and 10 to 15 map to 'a' to 'f'.
                hex.append((char) (0 <= i && i <= 9 ? '0' + i : 'a' + i - 10));
                i = b & 0x0f;
            }
        }
        return hex.toString();
    }
}
