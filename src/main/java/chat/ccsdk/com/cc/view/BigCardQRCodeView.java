/*
 * Shows a QR-code image from a URL and saves it to the album when the button is tapped. The
 * activity must be set first, or a tap does nothing. The save checks the storage permission, then
 * fetches and writes the bitmap on the IO thread. It then hands the result back to the main
 * thread, which hides the loading state and shows a toast.
 */
package chat.ccsdk.com.cc.view;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.Chat;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.activity.BigCardActivity;
import chat.ccsdk.com.cc.activity.vm.BigCardVM;
import chat.ccsdk.com.cc.utils.FileUtils;
import chat.ccsdk.com.chat.base.WalletThread;
import chat.ccsdk.com.chat.constants.AppPaths;
import chat.ccsdk.com.chat.utils.ImageLoader;
import chat.ccsdk.com.chat.utils.ToastUtils;

/**
 * QR-code block of a payment card: the code image and a button that saves it to the album. Saving
 * asks for the storage permission first (BigCardVM.permissionRequest) and shows the loading overlay
 * (BigCardVM.loadingState "show"/"hide") while the image is fetched and written.
 */
public class BigCardQRCodeView extends LinearLayout {
    private final ImageView qrCodeImage;
    private final TextView saveButton;
    /**
     * Needed both for the view model and for the permission check; while it is null, saving is
     * skipped.
     */
    private BigCardActivity activity;
    private Chat.ContentBlock contentBlock;
    /**
     * Kept from setImageUrl so the save fetches the same address that is displayed.
     */
    private String imageUrl;

    public BigCardQRCodeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_big_card_qrcode, this);
        qrCodeImage = findViewById(R.id.iv_qrcode);
        saveButton = findViewById(R.id.tv_save_qrcode);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveToAlbum();
            }
        });
    }

    public void setActivity(BigCardActivity activity) {
        this.activity = activity;
    }

    /**
     * The save button takes the template's colour.
     */
    public void setPaymentTemplate(Chat.ContentTemplateResponse template) {
        if (!TextUtils.isEmpty(template.getColor())) {
            try {
                // parseColor throws IllegalArgumentException for a string it cannot read, e.g. a
                // colour name it does not know.
                saveButton.setTextColor(Color.parseColor(template.getColor()));
            } catch (IllegalArgumentException e) {
                // the layout's colour stays
            }
        }
    }

    public void setImageUrl(String qrcodeUrl) {
        imageUrl = qrcodeUrl;
        ImageLoader.loadImage(qrcodeUrl, qrCodeImage, null);
    }

    public void setContentBlock(Chat.ContentBlock contentBlock) {
        this.contentBlock = contentBlock;
    }

    private void saveToAlbum() {
        if (activity == null || TextUtils.isEmpty(imageUrl)) {
            return;
        }
        // The view model is the activity's own, so the permission request and loading state reach
        // the activity's observers.
        final BigCardVM viewModel = ViewModelProviders.of(activity).get(BigCardVM.class);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission only the request is raised and the save stops here; nothing
            // here resumes it, so the user has to tap again.
            viewModel.permissionRequest.setValue(true);
            return;
        }
        // Each path below ends in the "hide" posted to the main thread, including a failed
        // download or write.
        viewModel.loadingState.setValue("show");
        // The worker thread keeps only the application context, not the activity.
        final Context appContext = activity.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        WalletThread.post(WalletThread.ID.IO, new Runnable() {
            @Override
            public void run() {
                // A null bitmap skips the write, and the null path then selects the failure toast.
                Bitmap bitmap = FileUtils.getBitmapByUrl(imageUrl);
                final String path = bitmap == null ? null : FileUtils.saveImage(appContext, bitmap, AppPaths.mediaDir);
                if (path != null) {
                    // The scan registers the new file so gallery apps can list it.
                    MediaScannerConnection.scanFile(appContext, new String[]{path}, null, null);
                }
                // LiveData.setValue must run on the main thread, so the result goes back through a
                // handler on the main looper.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        viewModel.loadingState.setValue("hide");
                        ToastUtils.showToast(appContext, path != null ? R.string.big_card_saved : R.string.big_card_save_failed);
                    }
                });
            }
        });
    }
}
