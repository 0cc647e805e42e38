/*
 * Backs the chat screen with server calls sent as protobuf requests through ChatkitCore's
 * transparentProxy, and publishes the results through LiveData. loadBigCard fetches a content card
 * and caches it, then ensureTemplate gets the card's template. It tries the copy saved under the
 * app files directory first and downloads it only when that copy is missing or does not parse.
 * storeTemplate caches the template, ends loading and fires templateReady. Order loaders page
 * through trade or withdrawal orders, keep their own page counters and post to one shared
 * orderListData. The shared ChatMessageCache singleton is cleared when this model is cleared.
 */
package chat.ccsdk.com.cc.activity.vm;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import chat.Chat;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.bean.OrderBean;
import chat.ccsdk.com.cc.data.ChatMessageCache;
import chat.ccsdk.com.chat.c.SingleShotObserver;
import chat.ccsdk.com.cc.utils.FileIOUtils;
import chat.ccsdk.com.cc.utils.FileUtils;
import chat.ccsdk.com.chat.base.WalletThread;
import chat.ccsdk.com.chat.bean.LocalAppMessageBean;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.utils.ToastUtils;
import chat.valririx.com.chat.bean.PaymentBigCardList;

import com.valririx.chatshell.core.ChatkitCore;
import com.google.gson.Gson;
import com.google.protobuf.InvalidProtocolBufferException;

import imcore.Imcore;

import java.util.ArrayList;
import java.util.List;

public class ChatVM extends AndroidViewModel {

    /**
     * Request names passed to transparentProxy to choose the server call.
     */
    private static final String GET_PAYMENT_BIG_CARD_REQUEST = "GetPaymentBigCardRequest";
    private static final String DOWNLOAD_PAYMENT_TEMPLATE_REQUEST = "DownloadPaymentTemplateRequest";

    /**
     * Timeout arguments for transparentProxy: the big-card request passes 15, and the template
     * download and both order lists pass 0.
     */
    private static final Long TIMEOUT = 15L;
    private static final Long NO_TIMEOUT = 0L;

    /**
     * Created lazily by getGson and reused afterwards.
     */
    private Gson gson;

    public LocalAppMessageBean localMessage;
    public Imcore.AppSession appSession;
    public PaymentBigCardList bigCardList;

    public String message;
    public String merchantId;
    public int contentTypeId;
    public String templateId;

    /**
     * True while a big card and its template are loading. Every success or error path of
     * loadBigCard ends by setting it to false.
     */
    public MutableLiveData<Boolean> loadingData = new MutableLiveData<>();
    /**
     * Carries no data: storeTemplate sets null only to notify observers that the template for
     * templateId is cached.
     */
    public MutableLiveData<Void> templateReady = new MutableLiveData<>();
    public MutableLiveData<String> errorMessageData = new MutableLiveData<>();
    public MutableLiveData<List<OrderBean>> orderListData = new MutableLiveData<>();

    /**
     * Both order loaders request this many orders per page. page and extractPage are the
     * zero-based next pages for trade and withdrawal orders.
     */
    public int pageSize = 5;
    public int page = 0;

    // wallet extract
    public int extractPage = 0;
    /**
     * refresh records whether the latest order request of either kind restarted from page 0.
     * extractRefresh records the same for withdrawal orders alone.
     */
    public boolean refresh;
    public boolean extractRefresh;

    /**
     * The order list being shown: 2 = trade (user) orders, 3 = withdrawal (extract-money) orders.
     */
    public int orderListType;

    public boolean firstLoad = true;


    public ChatVM(@NonNull Application application) {
        super(application);
    }

    public Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * 根据卡片类型加载大卡片
     */
    public void loadBigCard(final int contentTypeId, final String merchantId) {
        //设置为加载中
        loadingData.setValue(true);
        // merchantId and contentTypeId are stored because the response handler and observers read
        // them once the reply arrives.
        this.merchantId = merchantId;
        this.contentTypeId = contentTypeId;
        Chat.GetContentBigCardRequest request = Chat.GetContentBigCardRequest.newBuilder()
                .setMerchantId(merchantId)
                .setContentTypeId(contentTypeId)
                .build();
        // The base onChanged runs first for every response, including null. A null response is
        // then dropped, and loadingData stays true.
        new SingleShotObserver<Imcore.TransparentProxyResponse>(
                ChatkitCore.getInstance().transparentProxy(GET_PAYMENT_BIG_CARD_REQUEST,
                        request.toByteArray(), TIMEOUT), null) {
            @Override
            public void onChanged(@Nullable Imcore.TransparentProxyResponse response) {
                handleResponse(response);
            }

            public void handleResponse(@Nullable Imcore.TransparentProxyResponse response) {
                super.onChanged(response);
                if (response == null) {
                    return;
                }
                // There are two status layers: the proxy status, then the status inside the
                // decoded body. A failure at either layer, or a body that cannot be parsed, ends
                // loading and posts an error text.
                if (response.getStatus().getCode() == Imcore.StatusCode.Ok) {
                    Chat.GetContentBigCardResponse cardResponse = null;
                    try {
                        cardResponse = Chat.GetContentBigCardResponse.parseFrom(response.getBody());
                        if (cardResponse.getStatus().getCode() == Chat.StatusCode.Ok) {
                            //缓存到memory
                            Chat.ContentBigCard bigCard = cardResponse.getBigCard();
                            // templateId must be set before ensureTemplate, because the file path,
                            // the download request and the cache key all come from it.
                            templateId = bigCard.getTemplateId();
                            ChatMessageCache.getInstance().putBigCard(merchantId, contentTypeId, bigCard);
                            ensureTemplate();
                        } else {
                            loadingData.setValue(false);
                            errorMessageData.setValue(getErrorMessage(cardResponse.getStatus().getMsg()));
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        loadingData.setValue(false);
                        errorMessageData.setValue(getErrorMessage(null));
                    }
                } else {
                    loadingData.setValue(false);
                    errorMessageData.setValue(getErrorMessage(response.getStatus().getMsg()));
                }
            }
        };
    }

    /**
     * Falls back to the dialog_warning_message string when the server message is null or empty.
     */
    private String getErrorMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return getApplication().getResources().getString(R.string.dialog_warning_message);
        }
        return msg;
    }

    private void ensureTemplate() {
        // The saved template is a file named after templateId in the app files directory. A
        // missing or unparsable file makes storeTemplate return false, which triggers a download.
        byte[] template = FileIOUtils.readFile2BytesByStream(FileUtils.getFilesDir(getApplication(), templateId));
        boolean ok = storeTemplate(template);
        if (!ok) {
            downloadTemplate();
        }
    }

    private void downloadTemplate() {
        Chat.DownloadContentTemplateRequest request = Chat.DownloadContentTemplateRequest.newBuilder()
                .setId(templateId)
                .build();
        new SingleShotObserver<Imcore.TransparentProxyResponse>(
                ChatkitCore.getInstance().transparentProxy(DOWNLOAD_PAYMENT_TEMPLATE_REQUEST,
                        request.toByteArray(), NO_TIMEOUT), null) {
            @Override
            public void onChanged(@Nullable Imcore.TransparentProxyResponse response) {
                handleResponse(response);
            }

            public void handleResponse(@Nullable Imcore.TransparentProxyResponse response) {
                super.onChanged(response);
                if (response == null) {
                    return;
                }
                // Same two-level status checks as loadBigCard, with the same error handling.
                if (response.getStatus().getCode() == Imcore.StatusCode.Ok) {
                    Chat.DownloadContentTemplateResponse templateResponse = null;
                    try {
                        templateResponse = Chat.DownloadContentTemplateResponse.parseFrom(response.getBody());
                        if (templateResponse.getStatus().getCode() == Chat.StatusCode.Ok) {
                            final byte[] templateBytes = templateResponse.getTemplate().toByteArray();
                            // Only bytes that parse are written to disk. The write is posted to
                            // the IO thread, so the memory cache and templateReady update before
                            // the file exists.
                            boolean ok = storeTemplate(templateBytes);
                            if (ok) {
                                WalletThread.post(WalletThread.ID.IO, new Runnable() {
                                    public void run() {
                                        FileIOUtils.writeFileFromBytesByStream(FileUtils.getFilesDir(
                                                getApplication(), templateId),
                                                templateBytes);
                                    }
                                });
                            }
                        } else {
                            loadingData.setValue(false);
                            errorMessageData.setValue(getErrorMessage(templateResponse.getStatus().getMsg()));
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        loadingData.setValue(false);
                        errorMessageData.setValue(getErrorMessage(null));
                    }
                } else {
                    loadingData.setValue(false);
                    errorMessageData.setValue(getErrorMessage(response.getStatus().getMsg()));
                }
            }
        };
    }

    /**
     * Returns false for null data or bytes that do not parse. On success it caches the parsed
     * template under templateId, sets loadingData false and fires templateReady.
     */
    private boolean storeTemplate(byte[] data) {
        if (data != null) {
            Chat.ContentTemplateResponse resp = null;
            try {
                resp = Chat.ContentTemplateResponse.parseFrom(data);
                if (resp != null) {
                    //缓存到memory
                    ChatMessageCache.getInstance().putTemplate(templateId, resp);
                    //设置为加载完成
                    loadingData.setValue(false);
                    //通知模板已就绪
                    templateReady.setValue(null);
                    return true;
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * ChatMessageCache is a shared singleton, so clearing this model also drops cards and
     * templates cached by any other user of that cache.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        ChatMessageCache.getInstance().clear();
    }

    /**
     * Post-increment sends the current page and then advances it. A refresh sends page 0 and
     * leaves page at 1, so the next non-refresh call asks for page 1.
     */
    public void loadOrders(boolean refresh) {
        this.refresh = refresh;
        if (refresh) {
            page = 0;
        }
        Chat.AppUserOrderListRequest request = Chat.AppUserOrderListRequest.newBuilder()
                .setPage(page++)
                .setSize(pageSize)
                .setUserId(SessionManager.currentUserId)
                .build();
        new SingleShotObserver<Imcore.TransparentProxyResponse>(
                ChatkitCore.getInstance().transparentProxy("AppUserOrderListRequest",
                        request.toByteArray(), NO_TIMEOUT), null) {
            @Override
            public void onChanged(@Nullable Imcore.TransparentProxyResponse response) {
                handleResponse(response);
            }

            public void handleResponse(@Nullable Imcore.TransparentProxyResponse response) {
                // Errors here only show a toast. A parse failure is printed and nothing is posted
                // to orderListData.
                super.onChanged(response);
                if (response == null) {
                    return;
                }
                if (response.getStatus().getCode() == Imcore.StatusCode.Ok) {
                    Chat.AppUserOrderListResponse orderResponse = null;
                    try {
                        orderResponse = Chat.AppUserOrderListResponse.parseFrom(response.getBody());
                        if (orderResponse.getStatus().getCode() == Chat.StatusCode.Ok) {
                            List<OrderBean> orderBeanList = new ArrayList<>();
                            for (int i = 0; i < orderResponse.getOrderListList().size(); i++) {
                                // Trade orders fill the first constructor slot, with null for the
                                // withdrawal order and true for the flag.
                                OrderBean orderBean = new OrderBean(orderResponse.getOrderListList().get(i), null, true);
                                orderBeanList.add(orderBean);
                            }
                            orderListData.setValue(orderBeanList);
                        } else {
                            ToastUtils.showToast(getApplication(), orderResponse.getStatus().getMsg());
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showToast(getApplication(), response.getStatus().getMsg());
                }
            }
        };
    }

    /**
     * Uses extractPage instead of page, so trade and withdrawal paging do not disturb each other.
     * It still writes the shared refresh field.
     */
    public void loadExtractMoneyOrders(boolean refresh) {
        this.refresh = refresh;
        this.extractRefresh = refresh;
        if (refresh) {
            extractPage = 0;
        }

        Chat.AppUserExtractMoneyListRequest request = Chat.AppUserExtractMoneyListRequest.newBuilder()
                .setPage(extractPage++)
                .setSize(pageSize)
                .setUserId(SessionManager.currentUserId)
                .build();
        new SingleShotObserver<Imcore.TransparentProxyResponse>(
                ChatkitCore.getInstance().transparentProxy("AppUserExtractMoneyListRequest",
                        request.toByteArray(), NO_TIMEOUT), null) {
            @Override
            public void onChanged(@Nullable Imcore.TransparentProxyResponse response) {
                handleResponse(response);
            }

            public void handleResponse(@Nullable Imcore.TransparentProxyResponse response) {
                super.onChanged(response);
                if (response == null) {
                    return;
                }
                if (response.getStatus().getCode() == Imcore.StatusCode.Ok) {
                    Chat.AppUserExtractMoneyListResponse extractResponse = null;
                    try {
                        extractResponse = Chat.AppUserExtractMoneyListResponse.parseFrom(response.getBody());
                        if (extractResponse.getStatus().getCode() == Chat.StatusCode.Ok) {
                            List<OrderBean> orderBeanList = new ArrayList<>();
                            for (int i = 0; i < extractResponse.getOrderListList().size(); i++) {
                                // Withdrawal orders fill the second slot, with null for the trade
                                // order and false for the flag. The result is posted to the same
                                // orderListData as trade orders.
                                OrderBean orderBean = new OrderBean(null, extractResponse.getOrderListList().get(i), false);
                                orderBeanList.add(orderBean);
                            }
                            orderListData.setValue(orderBeanList);
                        } else {
                            ToastUtils.showToast(getApplication(), extractResponse.getStatus().getMsg());
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showToast(getApplication(), response.getStatus().getMsg());
                }
            }
        };
    }
}
