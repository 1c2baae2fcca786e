/*
 * Shows one image of a slideshow page, built through newInstance with an ImageFile and a
 * consultation flag, which onCreate reads back from the arguments. Half a second after the view is
 * inflated, it looks up the matching health image record: from EmergencyManager in consultation
 * mode, from HealthFileSyncManager otherwise. It reads the bytes locally when they are present and
 * downloads them through a callback when not. The photo starts transparent and fades in once bytes
 * are set, with the stored rotation and a watermark applied. On a missing record or a failed
 * download, a fail icon and a retry button appear, and retry reruns the same load.
 */
package fr.lanrero.lanrero.views;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.HealthFileSyncManager;
import fr.lanrero.lanrero.models.HealthImg;
import fr.lanrero.lanrero.models.ImageFile;
import fr.lanrero.lanrero.utils.AppUtils;

public class ImageSlideFragment extends BasePermissionFragment implements View.OnClickListener {
    private ImageFile imageFile;
    private PhotoView photoView;
    private ProgressBar progressBar;
    private ImageView failImage;
    private Button retryButton;
    private TextView watermarkText;
    /**
     * Chooses where the image record comes from and is also passed to the byte lookup and the
     * download, so all three use the same mode.
     */
    private boolean consultationMode;

    /**
     * Bound to the looper of the thread that constructs the fragment; the delayed load posted on
     * it updates the views from that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Arguments go in a Bundle so they survive the system recreating the fragment; the keys must
     * match the ones read in onCreate.
     */
    public static ImageSlideFragment newInstance(ImageFile imageFile, boolean consultationMode) {
        ImageSlideFragment fragment = new ImageSlideFragment();

        Bundle args = new Bundle();
        args.putParcelable("PARAM_IMAGE_FILE", imageFile);
        args.putBoolean("PARAM_CONSULTATION_MODE", consultationMode);
        fragment.setArguments(args);

        return fragment;
    }

    public ImageSlideFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: imageFile must arrive through newInstance, because loadImage reads its
        // type and name without a null check.
        if(getArguments() != null) {
            this.imageFile = getArguments().getParcelable("PARAM_IMAGE_FILE");
            this.consultationMode = getArguments().getBoolean("PARAM_CONSULTATION_MODE");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_slide_show_image, container, false);

        this.photoView = view.findViewById(R.id.img);
        // Kept fully transparent until bytes are set, so no empty picture shows; both load paths
        // fade it to full opacity over 250 ms.
        this.photoView.setAlpha(0.0f);

        this.progressBar = view.findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.VISIBLE);

        this.failImage = view.findViewById(R.id.imgFail);
        this.failImage.setVisibility(View.GONE);

        this.retryButton = view.findViewById(R.id.btnRetry);
        this.retryButton.setVisibility(View.GONE);
        this.retryButton.setOnClickListener(this);

        this.watermarkText = view.findViewById(R.id.txtWatermarking);

        // The load is deferred 500 ms after inflation, and the spinner made visible above covers
        // the wait.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadImage();
            }
        }, 500);

        return view;
    }

    /**
     * Resets every state view first so a retry starts from a clean screen; the spinner reappears
     * only if a download is needed.
     */
    private void loadImage() {
        this.progressBar.setVisibility(View.GONE);
        this.failImage.setVisibility(View.GONE);
        this.retryButton.setVisibility(View.GONE);

        // Only HEALTH images are handled; any other type leaves every state view hidden and the
        // photo transparent.
        switch (imageFile.getEType()) {
            case HEALTH:
                HealthImg healthImg;
                if (this.consultationMode) {
                    healthImg = EmergencyManager.getInstance().getHealthImg(imageFile.getName());
                } else {
                    healthImg = HealthFileSyncManager.getInstance().getHealthImgByName(imageFile.getName());
                }
                // No record under that name: no download is tried, and the user gets the fail icon
                // and the retry button.
                if (healthImg == null) {
                    this.failImage.setVisibility(View.VISIBLE);
                    this.retryButton.setVisibility(View.VISIBLE);
                } else {
                    // Null means the bytes for this mode and record id are not held locally, which
                    // triggers the download; non-null bytes are shown at once.
                    byte[] bytes = HealthFileSyncManager.getInstance().getImgBytes(this.consultationMode, healthImg.getId());
                    if (bytes == null) {
                        this.progressBar.setVisibility(View.VISIBLE);
                        HealthFileSyncManager.getInstance()
                                .downloadImgFile(this.consultationMode, healthImg, new HealthFileSyncManager.HealthImgCallback() {
                                    @Override
                                    public void onError(ErrorCode error) {
                                        ImageSlideFragment.this.progressBar.setVisibility(View.GONE);
                                        ImageSlideFragment.this.failImage.setVisibility(View.VISIBLE);
                                        ImageSlideFragment.this.retryButton.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onSuccess(HealthImg healthImg) {
                                        // Uses the HealthImg handed back by the callback, which
                                        // shadows the outer record, and reads its file bytes for
                                        // display.
                                        ImageSlideFragment.this.progressBar.setVisibility(View.GONE);
                                        AppUtils.setPhotoBytes(ImageSlideFragment.this.photoView, healthImg.getFile());

                                        int rotation = healthImg.getRotation();
                                        // A rotation of 0 is skipped so an unrotated image keeps
                                        // the view's default; a stored 90, for example, turns the
                                        // photo a quarter turn.
                                        if (rotation != 0) {
                                            photoView.setRotationTo(rotation);
                                        }

                                        ImageSlideFragment.this.photoView.animate().alpha(1.0f).setDuration(250);
                                        AppUtils.applyWatermark(watermarkText);
                                    }
                                });
                    } else {
                        AppUtils.setPhotoBytes(this.photoView, bytes);

                        int rotation = healthImg.getRotation();
                        if (rotation != 0) {
                            photoView.setRotationTo(rotation);
                        }

                        this.photoView.animate().alpha(1.0f).setDuration(250);
                        AppUtils.applyWatermark(this.watermarkText);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadItems() {

    }

    @Override
    public void bindListeners() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry reruns the whole lookup, so a record that has appeared since the first attempt
            // is found this time.
            case R.id.btnRetry:
                loadImage();
                break;
        }
    }
}
