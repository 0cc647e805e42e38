/*
 * Shows a full-screen payment card built from a cached card and template, both found by ids passed
 * in the launching Intent. onCreate reads the extras, takes both objects out of ChatMessageCache
 * and wires the view model observers. Only when both are present does it bind the views and stack
 * one block view per template content block; otherwise it finishes at once. The card supplies the
 * QR URL, the copyable contents and the notices, and the template supplies block order, icon and
 * background color.
 */
package chat.ccsdk.com.cc.activity;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.Chat;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.activity.vm.BigCardVM;
import chat.ccsdk.com.cc.data.ChatMessageCache;
import chat.ccsdk.com.cc.view.statusbar.StatusBarUtils;
import chat.ccsdk.com.cc.utils.Util;
import chat.ccsdk.com.cc.view.BigCardInfoView;
import chat.ccsdk.com.cc.view.BigCardQRCodeView;
import chat.ccsdk.com.cc.view.BigCardWarnView;
import chat.ccsdk.com.chat.utils.net.NetActivity;

import java.util.List;

public class BigCardActivity extends NetActivity implements View.OnClickListener {
    /**
     * Extra keys read by initData; a missing type id defaults to 0.
     */
    public static final String PAYMENT_MERCHANT_ID_EXTRA = "payment_merchant_id";
    public static final String PAYMENT_TYPE_ID_EXTRA= "payment_type_id";
    public static final String PAYMENT_TEMPLATE_ID_EXTRA= "payment_template_id";

    private ImageView backButton;
    private TextView albumButton;
    private ConstraintLayout rootLayout;
    private LinearLayout containerLayout;
    private LinearLayout loadingLayout;

    /**
     * Both are set in initData and stay null if the Intent is missing or a cache lookup yields
     * nothing; every block builder dereferences them, so blocks are built only after the null
     * check in onCreate.
     */
    public Chat.ContentBigCard bigCard;
    public Chat.ContentTemplateResponse template;

    private BigCardVM viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_card);
        StatusBarUtils.setStatusBarTransparent(this);

        initData();
        // Both the card and the template are required; if either is missing the screen ends before
        // any findViewById call, so the view fields stay null in that case.
        if (bigCard != null && template != null) {
            initViews();
            populateBlocks();
        } else {
            finishSafely();
        }
    }

    private void initData() {
        if (getIntent() != null) {
            String merchantId = getIntent().getStringExtra(PAYMENT_MERCHANT_ID_EXTRA);
            int typeId = getIntent().getIntExtra(PAYMENT_TYPE_ID_EXTRA, 0);
            String templateId = getIntent().getStringExtra(PAYMENT_TEMPLATE_ID_EXTRA);
            bigCard = ChatMessageCache.getInstance().takeBigCard(merchantId, typeId, true);
            template = ChatMessageCache.getInstance().takeTemplate(templateId, true);
        }

        // handleLoadingState uses loadingLayout, which only initViews assigns, so "show" or "hide" must
        // not arrive before initViews has run.
        viewModel = ViewModelProviders.of(this).get(BigCardVM.class);

        // Both observers are bound to this activity's lifecycle, so they only deliver while it is
        // at least started.
        viewModel.loadingState.observe(this, this::handleLoadingState);
        viewModel.permissionRequest.observe(this, this::handlePermissionRequest);
    }

    private void initViews() {
        backButton = findViewById(R.id.iv_back);
        albumButton = findViewById(R.id.tv_album);
        containerLayout = findViewById(R.id.ll_container);
        rootLayout = findViewById(R.id.constraint_layout);
        loadingLayout = findViewById(R.id.llLoading);

        backButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);

        enableSwipeBack();
    }

    private void populateBlocks() {
        rootLayout.setBackgroundColor(getBackgroundColor());
        List<Chat.ContentBlock> contentBlocks = template.getContentBlockList();
        // Existing children are cleared first, so calling this again rebuilds the list rather than
        // appending to it.
        containerLayout.removeAllViews();
        for (int i = 0; i < contentBlocks.size(); i++) {
            View blockView = createBlockView(contentBlocks.get(i));
            containerLayout.addView(blockView);
            // Only blocks after the first get a 16.7dp top margin, converted to pixels and
            // truncated to int, so three blocks produce two gaps.
            if(i != 0) {
                Util.addMarginTop(blockView, (int) Util.dpToPx(this, 16.7f));
            }
        }
    }

    public int getBackgroundColor() {
        // A null or empty color string, or one that Color.parseColor rejects such as "greenish",
        // falls back to the colorCoinAssetGreen resource; a valid value like "#1E88E5" is used as
        // is.
        if (TextUtils.isEmpty(template.getColor())) {
            return getResources().getColor(R.color.colorCoinAssetGreen);
        } else {
            try {
                return Color.parseColor(template.getColor());
            } catch (IllegalArgumentException e) {
                return getResources().getColor(R.color.colorCoinAssetGreen);
            }
        }
    }

    private View createBlockView(Chat.ContentBlock contentBlock) {
        // Content type 0 builds a QR block, 1 an info block and 2 a warning block; any other value
        // also gets a QR block.
        switch (contentBlock.getContentTypeValue()) {
            case 0:
                return createQrCodeView(contentBlock);
            case 1:
                return createInfoView(contentBlock);
            case 2:
                return createWarnView(contentBlock);
            default:
                return createQrCodeView(contentBlock);
        }
    }

    private BigCardQRCodeView createQrCodeView(Chat.ContentBlock contentBlock) {
        BigCardQRCodeView qrCodeView = new BigCardQRCodeView(this);
        qrCodeView.setActivity(this);
        qrCodeView.setPaymentTemplate(template);
        qrCodeView.setImageUrl(bigCard.getQrcodeUrl());
        qrCodeView.setContentBlock(contentBlock);
        return qrCodeView;
    }

    private BigCardInfoView createInfoView(Chat.ContentBlock contentBlock) {
        BigCardInfoView infoView = new BigCardInfoView(this);
        infoView.setContentBlock(contentBlock);
        // The template icon is handed over as the raw bytes of its protobuf ByteString.
        infoView.setIcon(template.getContentIcon().toByteArray());
        infoView.setContents(bigCard.getCopyableContentsList());
        return infoView;
    }

    private BigCardWarnView createWarnView(Chat.ContentBlock contentBlock) {
        BigCardWarnView warnView = new BigCardWarnView(this);
        warnView.setContentBlock(contentBlock);
        warnView.setNotices(bigCard.getNoticesList());
        return warnView;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The album and back buttons both just close the screen.
        if (id == R.id.tv_album || id == R.id.iv_back) {
            finishSafely();
        }
    }

    @Override
    public void onBeforeFinish() {

    }

    @Override
    public void finishActivity() {
        finish();
        // swipeFinished comes from the base class; when it is set, passing zero resource ids
        // suppresses the exit animation.
        if (swipeFinished) {
            overridePendingTransition(0, 0);
        }
    }

    private void handleLoadingState(String state) {
        // Only "show" and "hide" change visibility; any other value is ignored.
        switch (state) {
            case "show":
                loadingLayout.setVisibility(View.VISIBLE);
                break;
            case "hide":
                loadingLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The flag's value is never read, so every emission opens the save-image permission dialog.
     */
    private void handlePermissionRequest(@Nullable Boolean flag) {
        String text = getResources().getString(R.string.permission_title_save_image);
        showPermissionDialog(text);
    }
}
