/*
 * Renders the customer-service chat list by extending ChatMessageAdapter with card rows for the
 * small payment card, server messages of the EXTERNAL type, and a local unread tip row.
 * getItemViewType parses each message's JSON content with Gson into ExternalBean and maps its type
 * string to a view type id. createMessageViewHolder inflates the layout and holder for that id,
 * and updateViewHolder parses the content again to fill the holder; any id it does not know goes
 * to the parent adapter. Evaluation cards keep a per-message state in evaluationStates, which
 * setMessages seeds and which moves to 1 or 2 after the server accepts a rating or a comment.
 * Clicks go to ChatActivity when it is the host, to the shared ChatVM, or to openWebPage, which
 * fetches a token before starting a web activity.
 */
package chat.ccsdk.com.cc.adapter;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cameralibrary.util.TextViewStyler;
import chat.Chat;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.activity.ChatActivity;
import chat.ccsdk.com.cc.activity.WorkOrderAllActivity;
import chat.ccsdk.com.cc.activity.WorkOrderDetailActivity;
import chat.ccsdk.com.cc.activity.vm.ChatVM;
import chat.ccsdk.com.cc.data.AvatarBackgroundProvider;
import chat.ccsdk.com.cc.bean.AllWorkOrderListCardBean;
import chat.ccsdk.com.cc.bean.AppUserOrderBean;
import chat.ccsdk.com.cc.bean.CustomerBusyBean;
import chat.ccsdk.com.cc.bean.CustomerRobotFAQBean;
import chat.ccsdk.com.cc.bean.ExtractMoneyOrderBean;
import chat.ccsdk.com.cc.bean.NotifyEndManualServiceMessage;
import chat.ccsdk.com.cc.bean.SendOrderTipsBean;
import chat.ccsdk.com.cc.bean.StartManualServiceMessage;
import chat.ccsdk.com.cc.bean.TriggerEvaluateBean;
import chat.ccsdk.com.cc.bean.WorkOrderBean;
import chat.ccsdk.com.cc.launcher.ChatLauncher;
import chat.ccsdk.com.chat.c.SingleShotObserver;
import chat.ccsdk.com.cc.utils.CommonUtils;
import chat.ccsdk.com.chat.utils.net.NetWorkUtils;
import chat.ccsdk.com.cc.view.dialog.LeaveMessageDialog;
import chat.ccsdk.com.cc.view.dialog.NoTitleTwoButtonDialog;
import chat.ccsdk.com.chat.activity.YsServiceActivity;
import chat.ccsdk.com.chat.adapter.ChatMessageAdapter;
import chat.ccsdk.com.chat.bean.ExternalBean;
import chat.ccsdk.com.chat.bean.LocalAppMessageBean;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.utils.ChatUtils;
import chat.ccsdk.com.chat.utils.ClickFastListener;
import chat.ccsdk.com.chat.utils.ImageLoader;
import chat.ccsdk.com.chat.utils.Logger;
import chat.ccsdk.com.chat.utils.ToastUtils;
import chat.valririx.com.chat.bean.PaymentSmallCard;

import com.valririx.chatshell.core.ChatkitCore;
import com.google.protobuf.InvalidProtocolBufferException;

import imcore.Imcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat adapter that adds customer-service card rows on top of ChatMessageAdapter. It reads the
 * inherited messages list and viewModel, and the inherited helpers bindTimestamp and avatarHelper.
 * The view type ids chosen in getItemViewType and the holder classes built in
 * createMessageViewHolder must stay in step, because updateViewHolder picks its branch with
 * instanceof on the holder.
 */
public class ChatMsgAdapter extends ChatMessageAdapter {
    /**
     * View type ids defined by this adapter; getItemViewType also returns the bare numbers 2, 4, 5
     * and 10 to 16. ORDER_CARD_VIEW_TYPE is returned for both APP_USER_ORDER_CARD and
     * EXTRACT_MONEY_ORDER_CARD, so updateViewHolder checks the type string again to tell the two
     * apart.
     */
    private static final int WELCOME_VIEW_TYPE = 111;
    private static final int ORDER_CARD_VIEW_TYPE = 222;
    private static final int ORDER_LIST_VIEW_TYPE = 333;
    /**
     * Public because it is used two ways: as a view type id and as the locaMessageType value that
     * marks a locally made unread tip message, which getItemViewType tests.
     */
    public static final int LOCAL_MESSAGE_TYPE = 444;

    /**
     * Host activity, used for resources, toasts, dialogs and starting activities.
     */
    private AppCompatActivity activity;
    /**
     * Set only when the host is a ChatActivity and null otherwise. Every click handler that uses
     * it first checks for null and for isFinishing, and does nothing if either check fails.
     */
    private ChatActivity chatActivity;
    /**
     * Taken from the activity-scoped ViewModelProvider, so it is the same ChatVM instance the host
     * activity gets for itself. Order lists and big-card loads are requested through it, and
     * orderListType is written on it before each order load.
     */
    private final ChatVM chatViewModel;
    public ArrayList<String> pendingIds = new ArrayList<>();
    /**
     * Maps an app message id to that evaluation card's local state: 0 shows the rating form, 1
     * shows the rated view with a leave-message prompt, and 2 shows the commented view.
     * updateViewHolder reads the state for each evaluation card, so every TRIGGER_EVALUATE message
     * must have an entry before it is bound.
     */
    private HashMap<Long, Long> evaluationStates = new HashMap<>();

    /**
     * The ChatVM lookup needs a ViewModelStoreOwner; AppCompatActivity is one, and the lookup
     * binds the model's lifetime to this activity.
     */
    public ChatMsgAdapter(AppCompatActivity activity) {
        super(activity);
        this.activity = activity;
        if (activity instanceof ChatActivity) this.chatActivity = (ChatActivity) activity;
        chatViewModel = ViewModelProviders.of(activity).get(ChatVM.class);
    }

    /**
     * Every view type goes through createMessageViewHolder, so this subclass's override also
     * handles creation for the parent's own types through its default branch.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    /**
     * Binding always goes through the payload-aware overload, and the payload list is passed on to
     * updateViewHolder. Every holder this adapter or its parent creates is taken to be a
     * MessageViewHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        updateViewHolder((MessageViewHolder) holder, position, payloads);
    }

    /**
     * Seeds evaluationStates before the list is handed to the parent, so that updateViewHolder
     * finds a state for every evaluation card. A null list is ignored and leaves the current
     * messages unchanged.
     */
    @Override
    public void setMessages(List<LocalAppMessageBean> messages) {
        if (messages == null) return;
        for (int i = 0; i < messages.size(); i++) {
            Imcore.Message serverMessage = messages.get(i).appMessage.getServerMessage();
            // Only EXTERNAL messages are parsed here, and only those whose type is
            // TRIGGER_EVALUATE get an entry.
            if (toViewType(serverMessage.getType()) == Imcore.Message.MessageType.EXTERNAL_VALUE) {
                // A fresh Gson instance parses the content on each pass; a content without a type
                // field gives a null type, and the equals check on the literal is then false.
                if ("TRIGGER_EVALUATE".equals(new com.google.gson.Gson()
                        .fromJson(serverMessage.getContent(), ExternalBean.class).type)) {
                    // 记录评价卡片状态
                    if (evaluationStates.get(messages.get(i).appMessage.getId()) == null)
                        evaluationStates.put(messages.get(i).appMessage.getId(), messages.get(i).appMessage.getLocalState());
                }
            }
        }
        // Runs after the map is filled. A message id that already has an entry keeps its value, so
        // a state set locally after a submit (1 or 2) is not replaced by the stored localState
        // when the list is reloaded.
        super.setMessages(messages);
    }


    /**
     * Picks a view type from the message's own data. A locaMessageType of 0 means a server
     * message: the small payment card uses its protobuf type value directly, and an EXTERNAL
     * message uses the id mapped from its type string. A type string not in the chain, or any
     * other message type, falls through to super.
     */
    @Override
    public int getItemViewType(int position) {
        // The content is parsed again on every call, because no parsed ExternalBean is cached per
        // position.
        if (messages.get(position).locaMessageType == 0) {
            int viewType = toViewType(messages.get(position).appMessage.getServerMessage().getType());
            // TEMPLATE_CONTENT_SMALL_CARD_VALUE is returned as is, and createMessageViewHolder has
            // a case for that same constant.
            if (viewType == Imcore.Message.MessageType.TEMPLATE_CONTENT_SMALL_CARD_VALUE) return viewType;
            else if (viewType == Imcore.Message.MessageType.EXTERNAL_VALUE) {
                // For example, content whose type is WORK_ORDER_CARD returns 11, and
                // createMessageViewHolder turns 11 into a WorkOrderViewHolder.
                ExternalBean externalBean = new com.google.gson.Gson()
                        .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
                if ("WELCOME".equals(externalBean.type)) {
                    return WELCOME_VIEW_TYPE;
                } else if ("NOTIFY_END_MANUAL_SERVICE".equals(externalBean.type)) {
                    return 4;
                } else if ("TRIGGER_EVALUATE".equals(externalBean.type)) {
                    return 5;
                } else if ("START_MANUAL_SERVICE".equals(externalBean.type)) {
                    return 2;
                } else if ("WORK_ORDER_CARD".equals(externalBean.type)) {
                    return 11;
                } else if ("ALL_WORK_ORDER_LIST_CARD".equals(externalBean.type)) {
                    return 10;
                } else if ("ALL_ORDER_LIST_CARD".equals(externalBean.type)) {
                    // 所有账单列表
                    return ORDER_LIST_VIEW_TYPE;
                } else if ("APP_USER_ORDER_CARD".equals(externalBean.type)) {
                    // 用户交易订单信息
                    return ORDER_CARD_VIEW_TYPE;
                } else if ("EXTRACT_MONEY_ORDER_CARD".equals(externalBean.type)) {
                    // 用户提现订单信息
                    return ORDER_CARD_VIEW_TYPE;
                } else if ("SEND_ORDER_GRAY_TIPS".equals(externalBean.type)) {
                    return 12;
                } else if ("SEND_ORDER_TEXT_TIPS".equals(externalBean.type)) {
                    return 13;
                } else if ("CUSTOMER_ROBOT_FAQ".equals(externalBean.type)) {
                    return 14;
                } else if ("CUSTOMER_BUSY".equals(externalBean.type)) {
                    return 15;
                } else if ("CUSTOMER_RESET_TIPS".equals(externalBean.type)) {
                    return 16;
                }
            }
        } else if (messages.get(position).locaMessageType == LOCAL_MESSAGE_TYPE) {
            // Local tip rows skip the server-message parsing above, so their appMessage content is
            // never read here.
            return LOCAL_MESSAGE_TYPE;
        }
        // Plain text, images and the other parent message kinds reach this line, as do unknown
        // EXTERNAL type strings.
        return super.getItemViewType(position);
    }

    /**
     * Inflates each layout against the parent without attaching it, so RecyclerView can add the
     * row itself. UnreadTipViewHolder reuses the welcome layout, and any id without a case is
     * built by the parent adapter.
     */
    @NonNull
    @Override
    public MessageViewHolder createMessageViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view;
        MessageViewHolder viewHolder;
        // Each case must match an id produced by getItemViewType.
        switch (viewType) {
            case Imcore.Message.MessageType.TEMPLATE_CONTENT_SMALL_CARD_VALUE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_small_card, viewGroup, false);
                viewHolder = new PaymentViewHolder(view);
                break;
            case WELCOME_VIEW_TYPE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_welcome, viewGroup, false);
                viewHolder = new WelcomeViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_start_manual_service, viewGroup, false);
                viewHolder = new StartServiceViewHolder(view);
                break;
            case 4:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_end_service, viewGroup, false);
                viewHolder = new NotifyEndViewHolder(view);
                break;
            case 5:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_evaluation, viewGroup, false);
                viewHolder = new EvaluateViewHolder(view);
                break;
            case ORDER_LIST_VIEW_TYPE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_order, viewGroup, false);
                viewHolder = new OrderCardViewHolder(view);
                break;
            case ORDER_CARD_VIEW_TYPE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_order, viewGroup, false);
                viewHolder = new UserOrderViewHolder(view);
                break;
            case 12:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_send_order_gray_tips, viewGroup, false);
                viewHolder = new SendOrderGrayViewHolder(view);
                break;
            case 13:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_send_order_text_tips, viewGroup, false);
                viewHolder = new SendOrderTextViewHolder(view);
                break;
            case 14:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_customer_robot_faq, viewGroup, false);
                viewHolder = new RobotFaqViewHolder(view);
                break;
            case 15:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_customer_busy, viewGroup, false);
                viewHolder = new CustomerBusyViewHolder(view);
                break;
            case 16:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_customer_reset_tip, viewGroup, false);
                viewHolder = new ResetTipViewHolder(view);
                break;
            case 10:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_work_order_all, viewGroup, false);
                viewHolder = new AllWorkOrderViewHolder(view);
                break;
            case 11:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_work_order, viewGroup, false);
                viewHolder = new WorkOrderViewHolder(view);
                break;
            // Reads the same tv_time and tv_content ids as WelcomeViewHolder, which is why the
            // welcome layout can serve here.
            case LOCAL_MESSAGE_TYPE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_welcome, viewGroup, false);
                viewHolder = new UnreadTipViewHolder(view);
                break;
            default:
                return super.createMessageViewHolder(viewGroup, viewType);
        }
        return viewHolder;
    }

    /**
     * Fills each holder type from the message at position, testing with instanceof in a fixed
     * order. Most branches parse the content JSON into ExternalBean first and then parse its
     * content string into a branch-specific bean. A Gson parse failure is not caught here; the
     * order branches catch only JSONException.
     */
    @Override
    public void updateViewHolder(@NonNull MessageViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (holder instanceof PaymentViewHolder) {
            PaymentViewHolder paymentViewHolder = (PaymentViewHolder) holder;
            // The small card body is the whole server content, not the content field of an
            // ExternalBean.
            PaymentSmallCard paymentSmallCard = viewModel.getGson().fromJson(messages.get(position).appMessage.getServerMessage().getContent(), PaymentSmallCard.class);
            // The team id is captured at bind time so that the click handler below sends the team
            // of this message.
            String teamId = messages.get(position).appMessage.getServerMessage().getSession().getTeam().getTeamId();
            bindTimestamp(position, paymentViewHolder.timeView);
            paymentViewHolder.titleView.setText(paymentSmallCard.title);
            paymentViewHolder.descView.setText(paymentSmallCard.content);
            paymentViewHolder.iconView.setImageResource(CommonUtils.getPaymentIcon(paymentSmallCard.icon));
            // Three-argument overload defined below; it takes the team avatar from the current
            // session, not from this message.
            bindTeamAvatar(paymentViewHolder.receiverAvatar, paymentViewHolder.avatarText, position);
            // The big card is requested only when the network is up. Otherwise the warning text is
            // posted to the shared errorMessage.
            paymentViewHolder.rootView.setOnClickListener(new ClickFastListener() {
                @Override
                public void onFastClick(View v) {
                    if (NetWorkUtils.isNetworkAvailable(activity)) {
                        chatViewModel.loadBigCard(paymentSmallCard.payment_type_id, teamId);
                    } else {
                        viewModel.errorMessage.setValue(activity.getResources()
                                .getString(R.string.dialog_warning_message));
                    }
                }
            });
        } else if (holder instanceof WelcomeViewHolder) {
            WelcomeViewHolder welcomeViewHolder = (WelcomeViewHolder) holder;
            bindTimestamp(position, welcomeViewHolder.timeView);
            // The welcome text is the content string of the ExternalBean as is, with no second
            // parse.
            ExternalBean externalBean = viewModel.getGson().fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            welcomeViewHolder.contentView.setText(externalBean.content);
        } else if (holder instanceof NotifyEndViewHolder) {
            NotifyEndViewHolder notifyEndViewHolder = (NotifyEndViewHolder) holder;
            bindTimestamp(position, notifyEndViewHolder.timeView);
            ExternalBean externalBean = viewModel.getGson().fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            // Content is nested JSON: the ExternalBean content is itself JSON for
            // NotifyEndManualServiceMessage, and only its user_text is shown.
            NotifyEndManualServiceMessage manualServiceMessage = viewModel.getGson().fromJson(externalBean.content, NotifyEndManualServiceMessage.class);
            notifyEndViewHolder.contentView.setText(manualServiceMessage.user_text);
        } else if (holder instanceof EvaluateViewHolder) {
            final EvaluateViewHolder evaluateViewHolder = (EvaluateViewHolder) holder;
            ExternalBean externalBean = new com.google.gson.Gson()
                    .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            final TriggerEvaluateBean evaluateBean = new com.google.gson.Gson()
                    .fromJson(externalBean.content, TriggerEvaluateBean.class);

            // The Long from the map is unboxed into a primitive here, so this line depends on
            // setMessages having stored an entry for this message id.
            long localState = evaluationStates.get(messages.get(position).appMessage.getId());
            // State 0 resets the sub-question selections and hides their group, because a recycled
            // holder may still carry a previous card's picks. Values other than 0, 1 and 2 change
            // no layout visibility and keep whatever the holder last showed.
            if (localState == 0) {
                evaluateViewHolder.evaluationLayout.setVisibility(View.VISIBLE);
                evaluateViewHolder.mineMessageLayout.setVisibility(View.GONE);
                evaluateViewHolder.evaluationGroup.setVisibility(View.GONE);
                evaluateViewHolder.solvedBtn.setSelected(false);
                evaluateViewHolder.unsolvedBtn.setSelected(false);
                evaluateViewHolder.goodBtn.setSelected(false);
                evaluateViewHolder.badBtn.setSelected(false);
            } else if (localState == 1) {
                evaluateViewHolder.evaluationLayout.setVisibility(View.GONE);
                evaluateViewHolder.mineMessageLayout.setVisibility(View.VISIBLE);
                evaluateViewHolder.leaveMessageLayout.setVisibility(View.VISIBLE);
                evaluateViewHolder.leaveMessageDoneLayout.setVisibility(View.GONE);
            } else if (localState == 2) {
                evaluateViewHolder.evaluationLayout.setVisibility(View.GONE);
                evaluateViewHolder.mineMessageLayout.setVisibility(View.VISIBLE);
                evaluateViewHolder.leaveMessageLayout.setVisibility(View.GONE);
                evaluateViewHolder.leaveMessageDoneLayout.setVisibility(View.VISIBLE);
            }
            // All three score buttons start selected on each bind. submitEvaluation checks
            // satisfied first, so a submit with no score click sends 5.
            evaluateViewHolder.satisfiedBtn.setSelected(true);
            evaluateViewHolder.ordinaryBtn.setSelected(true);
            evaluateViewHolder.unsatisfiedBtn.setSelected(true);

            // One listener serves all nine controls and branches on the clicked view's id. Each
            // score button selects itself, clears the other two, and reveals the sub-questions;
            // the solved/unsolved and good/bad pairs each keep only one selected.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.tv_evaluate_satisfied) {
                        evaluateViewHolder.satisfiedBtn.setSelected(true);
                        evaluateViewHolder.ordinaryBtn.setSelected(false);
                        evaluateViewHolder.unsatisfiedBtn.setSelected(false);
                        showEvaluationQuestions(evaluateViewHolder, position);
                    } else if (v.getId() == R.id.tv_evaluate_ordinary) {
                        evaluateViewHolder.satisfiedBtn.setSelected(false);
                        evaluateViewHolder.ordinaryBtn.setSelected(true);
                        evaluateViewHolder.unsatisfiedBtn.setSelected(false);
                        showEvaluationQuestions(evaluateViewHolder, position);
                    } else if (v.getId() == R.id.tv_evaluate_unsatisfied) {
                        evaluateViewHolder.satisfiedBtn.setSelected(false);
                        evaluateViewHolder.ordinaryBtn.setSelected(false);
                        evaluateViewHolder.unsatisfiedBtn.setSelected(true);
                        showEvaluationQuestions(evaluateViewHolder, position);
                    } else if (v.getId() == R.id.tv_question_solved) {
                        evaluateViewHolder.solvedBtn.setSelected(true);
                        evaluateViewHolder.unsolvedBtn.setSelected(false);
                    } else if (v.getId() == R.id.tv_question_unsolved) {
                        evaluateViewHolder.solvedBtn.setSelected(false);
                        evaluateViewHolder.unsolvedBtn.setSelected(true);
                    } else if (v.getId() == R.id.tv_attitude_good) {
                        evaluateViewHolder.goodBtn.setSelected(true);
                        evaluateViewHolder.badBtn.setSelected(false);
                    } else if (v.getId() == R.id.tv_attitude_bad) {
                        evaluateViewHolder.goodBtn.setSelected(false);
                        evaluateViewHolder.badBtn.setSelected(true);
                    } else if (v.getId() == R.id.tv_submit) {
                        // Sends whatever selection the holder shows at the moment of the click,
                        // together with the bean parsed at bind time.
                        submitEvaluation(evaluateBean, position, evaluateViewHolder);
                    } else if (v.getId() == R.id.iv_leaveMessage) {
                        // The comment dialog sends its text through submitComment, which moves
                        // this card to state 2 on success.
                        showLeaveMessageDialog(evaluateBean, position);
                    }
                }
            };
            evaluateViewHolder.satisfiedBtn.setOnClickListener(listener);
            evaluateViewHolder.ordinaryBtn.setOnClickListener(listener);
            evaluateViewHolder.unsatisfiedBtn.setOnClickListener(listener);
            evaluateViewHolder.solvedBtn.setOnClickListener(listener);
            evaluateViewHolder.unsolvedBtn.setOnClickListener(listener);
            evaluateViewHolder.goodBtn.setOnClickListener(listener);
            evaluateViewHolder.badBtn.setOnClickListener(listener);
            evaluateViewHolder.submitBtn.setOnClickListener(listener);
            evaluateViewHolder.leaveMessageIcon.setOnClickListener(listener);

            // The team comes from this message's own session, unlike bindAvatar and
            // bindTeamAvatar, which read the current session.
            Imcore.Team team = messages.get(position).appMessage.getServerMessage().getSession().getTeam();
            evaluateViewHolder.customerNo.setText(evaluateBean.customer_nickname + " " + evaluateBean.customer_user_id);
            // The user's avatar is a local icon picked by the session's avatarIndex, not loaded
            // from a URL.
            evaluateViewHolder.mineAvatar.setImageResource(AvatarBackgroundProvider.getInstance().getIconRes(SessionManager.getInstance().avatarIndex));
            String avatarUrl = team.getAvatarUrl();
            // With a team avatar URL, all three peer image views load that same URL and their text
            // initials are hidden.
            if (!TextUtils.isEmpty(avatarUrl)) {
                evaluateViewHolder.customerAvatar.setVisibility(View.VISIBLE);
                evaluateViewHolder.peerAvatar.setVisibility(View.VISIBLE);
                evaluateViewHolder.peerAvatar2.setVisibility(View.VISIBLE);
                evaluateViewHolder.customerAvatarText.setVisibility(View.GONE);
                evaluateViewHolder.peerAvatarText.setVisibility(View.GONE);
                evaluateViewHolder.peerAvatarText2.setVisibility(View.GONE);
                ImageLoader.loadImage(avatarUrl, evaluateViewHolder.customerAvatar, null);
                ImageLoader.loadImage(avatarUrl, evaluateViewHolder.peerAvatar, null);
                ImageLoader.loadImage(avatarUrl, evaluateViewHolder.peerAvatar2, null);
            } else {
                evaluateViewHolder.customerAvatar.setVisibility(View.INVISIBLE);
                evaluateViewHolder.peerAvatar.setVisibility(View.INVISIBLE);
                evaluateViewHolder.peerAvatar2.setVisibility(View.INVISIBLE);
                evaluateViewHolder.customerAvatarText.setVisibility(View.VISIBLE);
                evaluateViewHolder.peerAvatarText.setVisibility(View.VISIBLE);
                evaluateViewHolder.peerAvatarText2.setVisibility(View.VISIBLE);
                evaluateViewHolder.customerAvatarText.setBackgroundResource(AvatarBackgroundProvider.getInstance().getBackgroundRes(team.getAvatarIndex()));
                evaluateViewHolder.peerAvatarText.setBackgroundResource(AvatarBackgroundProvider.getInstance().getBackgroundRes(team.getAvatarIndex()));
                evaluateViewHolder.peerAvatarText2.setBackgroundResource(AvatarBackgroundProvider.getInstance().getBackgroundRes(team.getAvatarIndex()));
                // The initial is the first character of sessionKey, taken through
                // safeSubstring.
                evaluateViewHolder.customerAvatarText.setText(ChatUtils.safeSubstring(viewModel.sessionKey, 0, 1));
                evaluateViewHolder.peerAvatarText.setText(ChatUtils.safeSubstring(viewModel.sessionKey, 0, 1));
                evaluateViewHolder.peerAvatarText2.setText(ChatUtils.safeSubstring(viewModel.sessionKey, 0, 1));
            }
            // The three texts are set in every state, so switching states needs only visibility
            // changes.
            evaluateViewHolder.mineMsgText.setText(evaluateBean.evaluated_text);
            evaluateViewHolder.peerMsgText.setText(evaluateBean.thank_evaluate_text);
            evaluateViewHolder.peerMsgText2.setText(evaluateBean.thank_comment_text);
        } else if (holder instanceof StartServiceViewHolder) {
            StartServiceViewHolder startViewHolder = (StartServiceViewHolder) holder;
            bindTimestamp(position, startViewHolder.timeView);
            ExternalBean externalBean = new com.google.gson.Gson()
                    .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            // Nested parse: StartManualServiceMessage comes from the ExternalBean content string.
            StartManualServiceMessage startServiceMessage = viewModel.getGson().fromJson(externalBean.content, StartManualServiceMessage.class);
            startViewHolder.contentView.setText(startServiceMessage.welcome);
            // The avatar comes from the customer block of the message, not from the session team.
            String avatarUrl = startServiceMessage.customer.avatar_url;
            if (!TextUtils.isEmpty(avatarUrl)) {
                startViewHolder.customerAvatar.setVisibility(View.VISIBLE);
                startViewHolder.customerAvatarText.setVisibility(View.GONE);
                // The failure callback is empty, so a failed load leaves the image view visible
                // and the text initial hidden.
                ImageLoader.loadImage(avatarUrl, startViewHolder.customerAvatar, new ImageLoader.LoadCallback() {
                    @Override
                    public void onFailed() {
                    }
                });
            } else {
                startViewHolder.customerAvatar.setVisibility(View.GONE);
                startViewHolder.customerAvatarText.setVisibility(View.VISIBLE);
                // The initial is shown only for a team that isShowTimestamp reports as known.
                // Otherwise the text is empty and only the background remains.
                startViewHolder.customerAvatarText.setText(SessionManager.getInstance().sessionClickListener.isShowTimestamp(startServiceMessage.customer.team_id) ? ChatUtils.safeSubstring(startServiceMessage.customer.user_name, 0, 1) : "");
                startViewHolder.customerAvatarText.setBackgroundResource(AvatarBackgroundProvider.getInstance().getBackgroundRes(startServiceMessage.customer.avatar_index));
            }
            // Name and user id are joined with one space, the same layout as customerNo in the
            // evaluation card.
            startViewHolder.customerName.setText(startServiceMessage.customer.user_name + " " + startServiceMessage.customer.user_id);
        } else if (holder instanceof WorkOrderViewHolder) {
            WorkOrderViewHolder workOrderViewHolder = (WorkOrderViewHolder) holder;
            ExternalBean externalBean = new com.google.gson.Gson()
                    .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            // WorkOrderBean supplies the id, status, title and url used below.
            final WorkOrderBean workOrderBean = new com.google.gson.Gson().fromJson(externalBean.content, WorkOrderBean.class);

            bindTimestamp(position, workOrderViewHolder.timeView);
            // Runs after bindTimestamp, so this row always shows its time as a full date and time.
            showMessageTime(position, workOrderViewHolder.timeView);
            bindAvatar(workOrderViewHolder.peerAvatar, workOrderViewHolder.peerAvatarText, position);
            String orderNum = String.valueOf(workOrderBean.work_order_id);
            // Ids longer than eight characters are cut to eight and followed by an ellipsis:
            // 1234567890 gives "12345678...", while 12345 stays as is.
            if (orderNum.length() > 8) orderNum = orderNum.substring(0, 8) + "...";
            workOrderViewHolder.numText.setText("工单" + orderNum);
            // Status 1 picks the first label, colour and icon; any other status picks the second
            // set.
            workOrderViewHolder.stateText.setText(workOrderBean.status == 1 ? "已创建" : "已处理完成");
            workOrderViewHolder.stateText.setTextColor(activity.getResources().getColor(
                    workOrderBean.status == 1 ? R.color.color_0b96e3 : R.color.color_59b765));
            Drawable drawable = activity.getResources().getDrawable(workOrderBean.status == 1
                    ? R.drawable.ic_work_order_created : R.drawable.ic_work_order_solved);
            workOrderViewHolder.stateText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            workOrderViewHolder.contentView.setText(workOrderBean.title);

            // The detail page URL is ChatLauncher.workOrderDetailUrlPrefix followed by the bean's
            // url, and openWebPage adds the token before opening it.
            workOrderViewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPage(ChatLauncher.workOrderDetailUrlPrefix + workOrderBean.url,
                            WorkOrderDetailActivity.class);
                }
            });
        } else if (holder instanceof AllWorkOrderViewHolder) {
            AllWorkOrderViewHolder allWorkOrderViewHolder = (AllWorkOrderViewHolder) holder;
            ExternalBean externalBean = new com.google.gson.Gson()
                    .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            final AllWorkOrderListCardBean allWorkOrderBean = new com.google.gson.Gson().fromJson(externalBean.content, AllWorkOrderListCardBean.class);
            // Empty title or subtitle leaves the layout's text as it is; on a recycled holder that
            // is the text last set on it.
            if (!TextUtils.isEmpty(allWorkOrderBean.title)) {
                allWorkOrderViewHolder.contentView.setText(allWorkOrderBean.title);
            }
            if (!TextUtils.isEmpty(allWorkOrderBean.subtitle)) {
                allWorkOrderViewHolder.checkAllBtn.setText(allWorkOrderBean.subtitle);
            }
            bindTimestamp(position, allWorkOrderViewHolder.timeView);
            bindAvatar(allWorkOrderViewHolder.peerAvatar, allWorkOrderViewHolder.peerAvatarText, position);
            // The list page uses workOrderListUrlPrefix with the same token step as the single
            // work order.
            allWorkOrderViewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPage(ChatLauncher.workOrderListUrlPrefix + allWorkOrderBean.url,
                            WorkOrderAllActivity.class);
                }
            });
        } else if (holder instanceof OrderCardViewHolder) {
            OrderCardViewHolder orderCardViewHolder = (OrderCardViewHolder) holder;
            ExternalBean externalBean = new com.google.gson.Gson()
                    .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            bindTimestamp(position, orderCardViewHolder.timeView);
            bindAvatar(orderCardViewHolder.peerAvatar, orderCardViewHolder.peerAvatarText, position);
            // Stays 0 when the content is not valid JSON; clickType is then 0 and a click on the
            // card does nothing.
            int parsedType = 0;
            try {
                JSONObject json = new JSONObject(externalBean.content);
                // optInt returns 0 when "type" is missing or not a number. Type 2 shows the
                // recharge text and icon, and any other value shows the exchange text and icon.
                final int cardType = json.optInt("type");
                orderCardViewHolder.contentView.setText(
                        cardType == 2 ? R.string.item_order_card_recharge : R.string.item_order_card_exchange);
                orderCardViewHolder.workOrderImage.setImageResource(
                        cardType == 2 ? R.drawable.ic_charge : R.drawable.ic_duihuan);
                parsedType = cardType;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The lambda captures a final copy because parsedType is reassigned inside the try.
            final int clickType = parsedType;
            orderCardViewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatActivity == null || chatActivity.isFinishing()) return;
                    // orderListType is set before each request starts. Type 2 loads the trade
                    // orders through the activity, type 3 loads extract-money orders, and any
                    // other type does nothing.
                    if (clickType == 2) {
                        chatViewModel.orderListType = 2;
                        chatActivity.loadUserOrders();
                    } else if (clickType == 3) {
                        chatViewModel.orderListType = 3;
                        chatViewModel.loadExtractMoneyOrders(true);
                    }
                }
            });
        } else if (holder instanceof UserOrderViewHolder) {
            UserOrderViewHolder userOrderViewHolder = (UserOrderViewHolder) holder;
            ExternalBean externalBean = new com.google.gson.Gson()
                    .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);

            // Trade orders carry their data under the "AppUserOrder" key; any other type reaching
            // this holder is read as an extract-money order.
            if ("APP_USER_ORDER_CARD".equals(externalBean.type)) {
                userOrderViewHolder.postOrderTitle.setText(activity.getString(R.string.item_order_title));
                try {
                    JSONObject json = new JSONObject(externalBean.content);
                    // The inner object is read as a string with optString and parsed by Gson. A
                    // missing key gives an empty string, which Gson parses to null, and the next
                    // line then fails.
                    AppUserOrderBean userOrderBean = new com.google.gson.Gson()
                            .fromJson(json.optString("AppUserOrder"), AppUserOrderBean.class);

                    // Both times go through CommonUtils.millisecondLevel before formatting, while
                    // showMessageTime multiplies seconds by 1000 itself.
                    userOrderViewHolder.createTimeText.setText(ChatUtils.formatFullDateTime(CommonUtils.millisecondLevel(userOrderBean.create_time)));
                    userOrderViewHolder.payTimeText.setText(ChatUtils.formatFullDateTime(CommonUtils.millisecondLevel(userOrderBean.pay_time)));
                    userOrderViewHolder.statusText.setText(userOrderBean.status_text);
                    // operating equal to 1 forces the plain dark colour; otherwise the colour
                    // comes from the order status.
                    userOrderViewHolder.statusText.setTextColor(userOrderBean.operating == 1
                            ? ContextCompat.getColor(activity, R.color.color_333)
                            : CommonUtils.getAppOrderStatusColor(activity, userOrderBean.status));
                    // Pay time is shown only when operating is not 1 and status is 1 or 3. For
                    // example, status 3 with operating 0 shows it, and status 3 with operating 1
                    // hides it.
                    userOrderViewHolder.payTimeGroup.setVisibility(userOrderBean.operating != 1
                            && (userOrderBean.status == 1
                            || userOrderBean.status == 3) ? View.VISIBLE : View.GONE);

                    userOrderViewHolder.payTypeOneLabel.setText(R.string.dialog_order_send_pay_way);
                    userOrderViewHolder.orderLabel.setText(R.string.dialog_order_send_order);

                    // order_icon 0 selects the detailed two-part layout with pay way and merchant;
                    // any other value selects the compact one-line layout.
                    if (userOrderBean.order_icon == 0) {
                        userOrderViewHolder.orderTwoLayout.setVisibility(View.VISIBLE);
                        userOrderViewHolder.orderOneLayout.setVisibility(View.GONE);
                        CommonUtils.setPaymentIcon(userOrderBean.order_icon_url, userOrderViewHolder.payTypeIcon);
                        userOrderViewHolder.payTypeText.setText(userOrderBean.order_icon_str);
                        // The amount under the detailed layout is shown only for status 1 or 3.
                        if (userOrderBean.status == 1
                                || userOrderBean.status == 3) {
                            userOrderViewHolder.payTypeTwoMoney.setVisibility(View.VISIBLE);
                            userOrderViewHolder.payTypeTwoMoney.setText(CommonUtils.fenToYuan(activity, userOrderBean.price, true));
                        } else {
                            userOrderViewHolder.payTypeTwoMoney.setVisibility(View.GONE);
                        }
                        userOrderViewHolder.payWayIcon.setImageResource(
                                CommonUtils.getPaymentIcon(userOrderBean.merchant_con_type_code));
                        userOrderViewHolder.payWayText.setText(userOrderBean.merchant_con_type_str);
                        userOrderViewHolder.agentText.setText(userOrderBean.merchant_name);
                        userOrderViewHolder.orderTextAlt.setText(userOrderBean.order_code);
                        // Without a merchant picture, the first character of merchant_name over an
                        // index-based background stands in for it, or an empty string when the
                        // name is empty.
                        if (!TextUtils.isEmpty(userOrderBean.merchant_pic)) {
                            userOrderViewHolder.agentPicText.setVisibility(View.GONE);
                            userOrderViewHolder.agentIcon.setVisibility(View.VISIBLE);
                            ImageLoader.loadTransformedImage(userOrderViewHolder.agentIcon, userOrderBean.merchant_pic, null);
                        } else {
                            userOrderViewHolder.agentPicText.setVisibility(View.VISIBLE);
                            userOrderViewHolder.agentIcon.setVisibility(View.INVISIBLE);
                            userOrderViewHolder.agentPicText.setText(
                                    TextUtils.isEmpty(userOrderBean.merchant_name) ? "" : ChatUtils.safeSubstring(userOrderBean.merchant_name, 0, 1));
                            userOrderViewHolder.agentPicText.setBackgroundResource(
                                    AvatarBackgroundProvider.getInstance().getBackgroundRes(userOrderBean.avatar_index));
                        }
                    } else {
                        // The compact layout colours the amount with the first colour only for
                        // status 1.
                        userOrderViewHolder.orderOneLayout.setVisibility(View.VISIBLE);
                        userOrderViewHolder.orderTwoLayout.setVisibility(View.GONE);
                        CommonUtils.setPaymentIcon(userOrderBean.order_icon_url, userOrderViewHolder.payTypeOneIcon);
                        userOrderViewHolder.payTypeOneText.setText(userOrderBean.order_icon_str);
                        userOrderViewHolder.payTypeOneMoney.setText(CommonUtils.fenToYuan(activity, userOrderBean.price,
                                userOrderBean.operating != 1 && userOrderBean.status == 1));
                        userOrderViewHolder.payTypeOneMoney.setTextColor(activity.getResources().getColor(
                                userOrderBean.status == 1 ? R.color.color_70B601 : R.color.color_333));
                        userOrderViewHolder.orderText.setText(userOrderBean.order_code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Extract-money orders have no pay time, so the group is always hidden here and
                // the labels switch to the extract wording.
                userOrderViewHolder.payTimeGroup.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(externalBean.content);
                    // Read from the "ExtractMoneyOrder" key, the same way as the trade order
                    // above.
                    ExtractMoneyOrderBean orderBean = new com.google.gson.Gson()
                            .fromJson(json.optString("ExtractMoneyOrder"), ExtractMoneyOrderBean.class);

                    userOrderViewHolder.payTypeOneLabel.setText(R.string.dialog_order_extract_pay_way);
                    userOrderViewHolder.orderLabel.setText(R.string.dialog_order_send_order_extract);
                    userOrderViewHolder.postOrderTitle.setText(activity.getString(R.string.item_order_exchange_title));
                    userOrderViewHolder.orderOneLayout.setVisibility(View.VISIBLE);
                    userOrderViewHolder.orderTwoLayout.setVisibility(View.GONE);
                    CommonUtils.setPaymentIcon(orderBean.order_icon_url, userOrderViewHolder.payTypeOneIcon);
                    userOrderViewHolder.payTypeOneText.setText(orderBean.order_icon_str);
                    userOrderViewHolder.payTypeOneMoney.setText(CommonUtils.fenToYuan(activity, orderBean.price, false));
                    userOrderViewHolder.payTypeOneMoney.setTextColor(activity.getResources().getColor(R.color.color_333));
                    // Concatenation with an empty string turns the numeric order id into text.
                    userOrderViewHolder.orderText.setText("" + orderBean.order_id);
                    userOrderViewHolder.createTimeText.setText(ChatUtils.formatFullDateTime(CommonUtils.millisecondLevel(orderBean.create_time)));
                    userOrderViewHolder.statusText.setText(CommonUtils.getExtractMoneyOrderStatus(orderBean.status));
                    userOrderViewHolder.statusText.setTextColor(activity.getResources().getColor(R.color.color_333));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs for both order kinds even when JSON parsing failed above, so the time and
            // avatar are still bound.
            bindTimestamp(position, userOrderViewHolder.timeView);
            // One-argument overload from the parent, not the three-argument bindTeamAvatar in this
            // class.
            bindTeamAvatar(userOrderViewHolder.mineAvatar);
        } else if (holder instanceof SendOrderGrayViewHolder) {
            SendOrderGrayViewHolder grayViewHolder = (SendOrderGrayViewHolder) holder;
            bindTimestamp(position, grayViewHolder.timeView);
            ExternalBean externalBean = new com.google.gson.Gson()
                    .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            SendOrderTipsBean bean = new com.google.gson.Gson().fromJson(externalBean.content, SendOrderTipsBean.class);
            // LinkMovementMethod is what lets the TextView pass taps to the ClickableSpan added by
            // buildHighlightText; without it the highlight would not respond.
            grayViewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            // Type 1 makes a tap on the highlight open the order trigger dialog.
            grayViewHolder.contentView.setText(buildHighlightText(1, bean.content, bean.highlight, bean.color));
        } else if (holder instanceof SendOrderTextViewHolder) {
            SendOrderTextViewHolder textViewHolder = (SendOrderTextViewHolder) holder;
            bindTimestamp(position, textViewHolder.timeView);
            bindAvatar(textViewHolder.peerAvatar, textViewHolder.peerAvatarText, position);
            ExternalBean externalBean = new com.google.gson.Gson()
                    .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            SendOrderTipsBean bean = new com.google.gson.Gson().fromJson(externalBean.content, SendOrderTipsBean.class);
            textViewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            // Type 2 makes a tap on the highlight load the user's trade orders.
            textViewHolder.contentView.setText(buildHighlightText(2, bean.content, bean.highlight, bean.color));
        } else if (holder instanceof RobotFaqViewHolder) {
            RobotFaqViewHolder robotFaqViewHolder = (RobotFaqViewHolder) holder;
            bindTimestamp(position, robotFaqViewHolder.timeView);
            bindAvatar(robotFaqViewHolder.peerAvatar, robotFaqViewHolder.peerAvatarText, position);

            ExternalBean externalBean = new com.google.gson.Gson()
                    .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            final CustomerRobotFAQBean bean = new com.google.gson.Gson().fromJson(externalBean.content, CustomerRobotFAQBean.class);

            robotFaqViewHolder.contentView.setText(bean.answer);
            // The answer goes into both text views; the visibility lines below decide which one is
            // on screen.
            TextViewStyler.style(robotFaqViewHolder.contentView);

            robotFaqViewHolder.textContentView.setText(bean.answer);
            TextViewStyler.style(robotFaqViewHolder.textContentView);

            // The questions group is visible only for a non-null, non-empty related list. Its
            // visibility then chooses the layout: the rich content layout with questions, or the
            // plain text layout without them.
            robotFaqViewHolder.questionsGroup.setVisibility(
                    bean.related_question_list != null && bean.related_question_list.size() > 0 ? View.VISIBLE : View.GONE);
            robotFaqViewHolder.contentLayout.setVisibility(robotFaqViewHolder.questionsGroup.getVisibility() == View.VISIBLE
                    ? View.VISIBLE : View.GONE);
            robotFaqViewHolder.textLayout.setVisibility(robotFaqViewHolder.questionsGroup.getVisibility() == View.VISIBLE
                    ? View.GONE : View.VISIBLE);
            if (robotFaqViewHolder.questionsGroup.getVisibility() == View.VISIBLE) {
                // The holder may be recycled from another FAQ row, so old question rows are
                // removed before new ones are added.
                robotFaqViewHolder.questionContainer.removeAllViews();
                for (int index = 0; index < bean.related_question_list.size(); index++) {
                    // The row is inflated without a parent, so its layout params are set here by
                    // hand.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    View v = LayoutInflater.from(activity).inflate(R.layout.layout_chat_link, null);
                    ((TextView) v.findViewById(R.id.tv_chat_link_name)).setText(bean.related_question_list.get(index));
                    v.setLayoutParams(params);
                    robotFaqViewHolder.questionContainer.addView(v);
                    // A final copy of the loop index, so that each row's click sends its own
                    // question.
                    final int finalIndex = index;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chatActivity == null || chatActivity.isFinishing()) return;
                            // The question text is sent as a quick word, reading the list by the
                            // captured index when clicked.
                            chatActivity.sendQuickWord(bean.related_question_list.get(finalIndex));
                        }
                    });
                }
            }
        } else if (holder instanceof CustomerBusyViewHolder) {
            CustomerBusyViewHolder customerBusyViewHolder = (CustomerBusyViewHolder) holder;
            bindTimestamp(position, customerBusyViewHolder.timeView);
            ExternalBean externalBean = new com.google.gson.Gson()
                    .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            // The busy notice shows only the text field of CustomerBusyBean.
            CustomerBusyBean bean = new com.google.gson.Gson().fromJson(externalBean.content, CustomerBusyBean.class);
            customerBusyViewHolder.contentView.setText(bean.text);
        } else if (holder instanceof ResetTipViewHolder) {
            ResetTipViewHolder resetTipViewHolder = (ResetTipViewHolder) holder;
            bindTimestamp(position, resetTipViewHolder.timeView);
            // Logs the raw content and the parsed text under the tag CCCC on each bind.
            Logger.d("CCCC", "content = " + messages.get(position).appMessage.getServerMessage().getContent());
            ExternalBean externalBean = new com.google.gson.Gson()
                    .fromJson(messages.get(position).appMessage.getServerMessage().getContent(), ExternalBean.class);
            // Reuses SendOrderTipsBean and shows only its content, with no highlight span.
            SendOrderTipsBean bean = new com.google.gson.Gson().fromJson(externalBean.content, SendOrderTipsBean.class);
            Logger.d("CCCC", "bean.text = " + bean.content);
            resetTipViewHolder.contentView.setText(bean.content);
        } else if (holder instanceof UnreadTipViewHolder) {
            UnreadTipViewHolder unreadTipViewHolder = (UnreadTipViewHolder) holder;
            bindTimestamp(position, unreadTipViewHolder.timeView);
            // The tip text is a fixed string resource; the message content is not read.
            unreadTipViewHolder.contentView.setText(R.string.unread_message_tip);
        } else {
            // Holders made by the parent adapter are bound by the parent.
            super.updateViewHolder(holder, position, payloads);
        }
    }

    /**
     * Asks ChatkitCore for an app token and, when the status is Ok, starts clazz with the URL plus
     * a token parameter in the key_web_url extra. A non-Ok status shows the server message as a
     * toast and nothing is opened.
     */
    public void openWebPage(String url, final Class clazz) {
        // The observer is created and not kept; its onChanged receives the token response, and
        // super.onChanged is called before any handling.
        new SingleShotObserver<Imcore.AppGetTokenResponse>(ChatkitCore.getInstance().appGetToken(), null) {
            @Override
            public void onChanged(@Nullable Imcore.AppGetTokenResponse response) {
                super.onChanged(response);
                // A null response ends the call with no toast and no navigation.
                if (response == null) return;
                if (response.getStatus().getCode() != Imcore.StatusCode.Ok) {
                    ToastUtils.showToast(activity, response.getStatus().getMsg());
                    return;
                }
                // The token is appended with "&", so the url must already carry a query string;
                // for example, a url ending "?id=7" becomes "?id=7&token=" followed by the token.
                String newUrl = url + "&token=" + response.getToken();
                Logger.d("ChatConfig", "newUrl =" + newUrl);
                Intent intent = new Intent(activity, clazz);
                intent.putExtra("key_web_url", newUrl);
                activity.startActivity(intent);
            }
        };
    }


    /**
     * Confirming the dialog resends the message at the position captured when the dialog was made.
     * Resending happens only when the given activity is a YsServiceActivity; for any other host,
     * confirming does nothing.
     */
    @Override
    public void showResendDialog(final AppCompatActivity activity, final int position) {
        // 确定重新发送这个文本
        NoTitleTwoButtonDialog resendDialog = new NoTitleTwoButtonDialog(activity,
                new NoTitleTwoButtonDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // 重新发送消息
                        if (activity instanceof YsServiceActivity) {
                            ((YsServiceActivity) activity).resendMessage(messages.get(position).appMessage);
                        }
                    }
                });
        resendDialog.show();
    }

    /**
     * Shows a full date and time for the message, preferring localTime when it is positive and
     * falling back to the server timestamp.
     */
    public void showMessageTime(int position, TextView timeView) {

        // Both sources are in seconds, since the result is multiplied by 1000 below; a localTime
        // of 0 or less is treated as unset.
        long timeStamp = messages.get(position).localTime > 0
                ? messages.get(position).localTime
                : messages.get(position).appMessage.getServerMessage().getTimestamp();
        timeView.setVisibility(View.VISIBLE);
        // For example, a timestamp of 1000 seconds is passed on as 1000000 milliseconds.
        timeView.setText(ChatUtils.formatFullDateTime(timeStamp * 1000));
    }

    /**
     * Common base for every card holder in this adapter; it adds nothing to MessageViewHolder
     * beyond the constructor.
     */
    static class CardViewHolder extends MessageViewHolder {
        CardViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Views of the small payment card. The class is static, unlike the other holders, and its
     * fields are private but still read by the outer adapter.
     */
    public static class PaymentViewHolder extends CardViewHolder {
        private TextView timeView;
        private ImageView iconView;
        private TextView titleView;
        private TextView descView;
        private TextView avatarText;
        private ImageView receiverAvatar;
        private ConstraintLayout rootView;

        PaymentViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            iconView = itemView.findViewById(R.id.iv_paymentIcon);
            titleView = itemView.findViewById(R.id.tv_paymentTitle);
            descView = itemView.findViewById(R.id.tv_paymentDesc);
            avatarText = itemView.findViewById(R.id.tv_avatarYs);
            receiverAvatar = itemView.findViewById(R.id.iv_receiver_avatar);
            rootView = itemView.findViewById(R.id.cl_system_root_view);
        }
    }

    /**
     * Welcome row with a time and a content text only.
     */
    public class WelcomeViewHolder extends CardViewHolder {
        public TextView timeView;
        public TextView contentView;

        WelcomeViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            contentView = itemView.findViewById(R.id.tv_content);
        }
    }

    /**
     * Row that shows user_text from the end-of-manual-service notice.
     */
    public class NotifyEndViewHolder extends CardViewHolder {
        public TextView timeView;
        public TextView contentView;

        NotifyEndViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            contentView = itemView.findViewById(R.id.tv_content);
        }
    }

    /**
     * Start-of-service row. customerType and customerDesc are looked up but not set by
     * updateViewHolder.
     */
    public class StartServiceViewHolder extends CardViewHolder {
        public TextView timeView;
        public TextView contentView;
        TextView customerName;
        TextView customerType;
        TextView customerDesc;
        ImageView customerAvatar;
        TextView customerAvatarText;

        StartServiceViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            contentView = itemView.findViewById(R.id.tv_content);
            customerName = itemView.findViewById(R.id.tv_customer_name);
            customerType = itemView.findViewById(R.id.tv_customer_type);
            customerDesc = itemView.findViewById(R.id.tv_customer_dec);
            customerAvatar = itemView.findViewById(R.id.iv_customer_avatar);
            customerAvatarText = itemView.findViewById(R.id.tv_customer_avatar);
        }
    }

    /**
     * Evaluation card with three areas whose visibility is driven by the local state: the rating
     * form, the user's own rated message, and the peer reply in its prompt or done form.
     */
    public class EvaluateViewHolder extends CardViewHolder {
        ConstraintLayout evaluationLayout; // 配置评价
        ImageView customerAvatar;
        TextView customerAvatarText;
        TextView customerName;
        TextView customerNo;
        Group evaluationGroup;
        TextView satisfiedBtn;
        TextView ordinaryBtn;
        TextView unsatisfiedBtn;
        TextView solvedBtn;
        TextView unsolvedBtn;
        TextView goodBtn;
        TextView badBtn;
        TextView submitBtn;

        RelativeLayout mineMessageLayout;
        ImageView mineAvatar;
        TextView mineMsgText;
        // 待留言
        RelativeLayout leaveMessageLayout;
        ImageView peerAvatar;
        TextView peerAvatarText;
        TextView peerMsgText;
        ImageView leaveMessageIcon;
        // 以留言
        RelativeLayout leaveMessageDoneLayout;
        ImageView peerAvatar2;
        TextView peerAvatarText2;
        TextView peerMsgText2;

        EvaluateViewHolder(View itemView) {
            super(itemView);
            evaluationLayout = itemView.findViewById(R.id.cl_evaluation);
            customerAvatar = itemView.findViewById(R.id.iv_customer_avatar);
            customerAvatarText = itemView.findViewById(R.id.tv_customer_avatar);
            customerName = itemView.findViewById(R.id.tv_customer_name);
            customerNo = itemView.findViewById(R.id.tv_customer_no);
            evaluationGroup = itemView.findViewById(R.id.group_evaluation_item);
            satisfiedBtn = itemView.findViewById(R.id.tv_evaluate_satisfied);
            ordinaryBtn = itemView.findViewById(R.id.tv_evaluate_ordinary);
            unsatisfiedBtn = itemView.findViewById(R.id.tv_evaluate_unsatisfied);
            solvedBtn = itemView.findViewById(R.id.tv_question_solved);
            unsolvedBtn = itemView.findViewById(R.id.tv_question_unsolved);
            goodBtn = itemView.findViewById(R.id.tv_attitude_good);
            badBtn = itemView.findViewById(R.id.tv_attitude_bad);
            submitBtn = itemView.findViewById(R.id.tv_submit);

            mineMessageLayout = itemView.findViewById(R.id.cl_message);
            mineAvatar = itemView.findViewById(R.id.iv_mine_avatar);
            mineMsgText = itemView.findViewById(R.id.tv_mine_msg);

            leaveMessageLayout = itemView.findViewById(R.id.rl_toLeaveMessage);
            peerAvatar = itemView.findViewById(R.id.iv_peer_avatar);
            peerAvatarText = itemView.findViewById(R.id.tv_peer_avatar);
            peerMsgText = itemView.findViewById(R.id.tv_peer_msg);
            leaveMessageIcon = itemView.findViewById(R.id.iv_leaveMessage);

            leaveMessageDoneLayout = itemView.findViewById(R.id.rl_leaveMessageDone);
            peerAvatar2 = itemView.findViewById(R.id.iv_peer_avatar2);
            peerAvatarText2 = itemView.findViewById(R.id.tv_peer_avatar2);
            peerMsgText2 = itemView.findViewById(R.id.tv_peer_msg2);
        }
    }

    /**
     * Holder for the local unread tip row, built on the welcome layout.
     */
    public class UnreadTipViewHolder extends CardViewHolder {
        private TextView timeView;
        private TextView contentView;

        UnreadTipViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            contentView = itemView.findViewById(R.id.tv_content);
        }
    }

    /**
     * Order-list entry card; the click type parsed from the content decides which order list
     * loads.
     */
    public class OrderCardViewHolder extends CardViewHolder {
        private TextView timeView;
        private TextView peerAvatarText;
        private ImageView peerAvatar;
        private TextView contentView;
        private TextView checkAllBtn;
        private ConstraintLayout contentLayout;
        private ImageView workOrderImage;

        OrderCardViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            peerAvatarText = itemView.findViewById(R.id.tv_peer_avatar);
            peerAvatar = itemView.findViewById(R.id.iv_peer_avatar);
            contentView = itemView.findViewById(R.id.tv_content);
            checkAllBtn = itemView.findViewById(R.id.tv_checkAll);
            contentLayout = itemView.findViewById(R.id.rl_msg_content);
            workOrderImage = itemView.findViewById(R.id.iv_work_order);
        }
    }

    /**
     * Row for the customer-busy notice.
     */
    public class CustomerBusyViewHolder extends CardViewHolder {
        private TextView timeView;
        private TextView contentView;

        CustomerBusyViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            contentView = itemView.findViewById(R.id.tv_content);
        }
    }

    /**
     * Card that opens the full work order list page.
     */
    public class AllWorkOrderViewHolder extends CardViewHolder {
        private TextView timeView;
        private TextView peerAvatarText;
        private ImageView peerAvatar;
        private TextView contentView;
        private TextView checkAllBtn;
        private ConstraintLayout contentLayout;

        AllWorkOrderViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            peerAvatarText = itemView.findViewById(R.id.tv_peer_avatar);
            peerAvatar = itemView.findViewById(R.id.iv_peer_avatar);
            contentView = itemView.findViewById(R.id.tv_content);
            checkAllBtn = itemView.findViewById(R.id.tv_checkAll);
            contentLayout = itemView.findViewById(R.id.rl_msg_content);
        }
    }

    /**
     * Card for a single work order showing its number, status and title.
     */
    public class WorkOrderViewHolder extends CardViewHolder {
        private TextView timeView;
        private TextView peerAvatarText;
        private ImageView peerAvatar;
        private TextView contentView;
        private TextView checkDetailBtn;
        private TextView numText;
        private TextView stateText;
        private ConstraintLayout contentLayout;

        WorkOrderViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            peerAvatarText = itemView.findViewById(R.id.tv_peer_avatar);
            peerAvatar = itemView.findViewById(R.id.iv_peer_avatar);
            contentView = itemView.findViewById(R.id.tv_content);
            checkDetailBtn = itemView.findViewById(R.id.tv_checkDetal);
            numText = itemView.findViewById(R.id.tv_num);
            stateText = itemView.findViewById(R.id.tv_state);
            contentLayout = itemView.findViewById(R.id.rl_msg_content);
        }
    }

    /**
     * Robot FAQ answer, holding both the rich layout with related questions and the plain text
     * layout.
     */
    public class RobotFaqViewHolder extends CardViewHolder {
        private TextView timeView;
        private TextView peerAvatarText;
        private ImageView peerAvatar;
        private TextView contentView;
        private Group questionsGroup;
        private LinearLayout questionContainer;
        private ConstraintLayout contentLayout;
        private LinearLayout textLayout;
        private TextView textContentView;

        RobotFaqViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            peerAvatarText = itemView.findViewById(R.id.tv_peer_avatar);
            peerAvatar = itemView.findViewById(R.id.iv_peer_avatar);
            contentView = itemView.findViewById(R.id.tv_content);
            questionsGroup = itemView.findViewById(R.id.group_questions);
            questionContainer = itemView.findViewById(R.id.ll_questionContainer);
            contentLayout = itemView.findViewById(R.id.rl_msg_content);
            textLayout = itemView.findViewById(R.id.rl_msg_text);
            textContentView = itemView.findViewById(R.id.tv_text_content);
        }
    }

    /**
     * Text tip with a peer avatar and a clickable highlight.
     */
    public class SendOrderTextViewHolder extends CardViewHolder {
        private TextView timeView;
        private TextView peerAvatarText;
        private ImageView peerAvatar;
        private TextView contentView;

        SendOrderTextViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            peerAvatarText = itemView.findViewById(R.id.tv_peer_avatar);
            peerAvatar = itemView.findViewById(R.id.iv_peer_avatar);
            contentView = itemView.findViewById(R.id.tv_content);
        }
    }

    /**
     * Gray tip with a clickable highlight and no avatar.
     */
    public class SendOrderGrayViewHolder extends CardViewHolder {
        private TextView timeView;
        private TextView contentView;

        SendOrderGrayViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_content);
            timeView = itemView.findViewById(R.id.tv_time);
        }
    }

    /**
     * Reset tip that shows plain content.
     */
    public class ResetTipViewHolder extends CardViewHolder {
        private TextView timeView;
        private TextView contentView;

        ResetTipViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            contentView = itemView.findViewById(R.id.tv_content);
        }
    }

    /**
     * Order card with two body layouts: the compact one used for extract-money orders and trade
     * orders with a non-zero order_icon, and the detailed one for order_icon 0.
     */
    public class UserOrderViewHolder extends CardViewHolder {
        private TextView timeView;
        private TextView mineAvatarText;
        private ImageView mineAvatar;

        TextView postOrderTitle;

        ConstraintLayout orderOneLayout;
        ConstraintLayout orderTwoLayout;

        TextView createTimeText;
        TextView payTimeText;
        Group payTimeGroup;
        TextView statusText;
        TextView statusConfirmText;

        ImageView payTypeOneIcon;
        TextView payTypeOneText;
        TextView payTypeOneMoney;
        TextView orderText;

        ImageView payTypeIcon;
        TextView payTypeText;
        ImageView payWayIcon;
        TextView payWayText;
        ImageView agentIcon;
        TextView agentPicText;
        TextView agentText;
        TextView payTypeTwoMoney;
        TextView orderTextAlt;

        TextView payTypeOneLabel;
        TextView orderLabel;

        UserOrderViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            mineAvatarText = itemView.findViewById(R.id.tv_mine_avatar);
            mineAvatar = itemView.findViewById(R.id.iv_mine_avatar);

            postOrderTitle = itemView.findViewById(R.id.tv_post_order_title);
            orderOneLayout = itemView.findViewById(R.id.layout_order_one);
            orderTwoLayout = itemView.findViewById(R.id.layout_order_two);
            createTimeText = itemView.findViewById(R.id.tv_create_time_text);
            payTimeText = itemView.findViewById(R.id.tv_pay_time_text);
            payTimeGroup = itemView.findViewById(R.id.group_pay_time);
            statusText = itemView.findViewById(R.id.tv_status_text);
            statusConfirmText = itemView.findViewById(R.id.tv_status_confirm);

            payTypeOneIcon = itemView.findViewById(R.id.iv_pay_type_one);
            payTypeOneText = itemView.findViewById(R.id.tv_pay_type_one_text);
            payTypeOneMoney = itemView.findViewById(R.id.tv_pay_type_one_money);
            orderText = itemView.findViewById(R.id.tv_order_text);

            payTypeIcon = itemView.findViewById(R.id.iv_pay_type);
            payTypeText = itemView.findViewById(R.id.tv_pay_type_text);
            payWayIcon = itemView.findViewById(R.id.iv_pay_way);
            payWayText = itemView.findViewById(R.id.tv_pay_way_text);
            agentIcon = itemView.findViewById(R.id.iv_agent);
            agentPicText = itemView.findViewById(R.id.tv_agent_pic);
            agentText = itemView.findViewById(R.id.tv_agent_text);
            payTypeTwoMoney = itemView.findViewById(R.id.tv_pay_type_two_money);
            orderTextAlt = itemView.findViewById(R.id.tv_orderText);

            payTypeOneLabel = itemView.findViewById(R.id.tv_pay_type_one);
            orderLabel = itemView.findViewById(R.id.tv_order);
        }
    }

    /**
     * Wraps text in a SpannableString and, when highlightText is not empty, makes its first
     * occurrence clickable and coloured. The type picks the click action, which is described by
     * the comment inside.
     */
    public SpannableString buildHighlightText(final int type, String text, String highlightText, String color) {
        // Empty or null highlight text gives the plain text with no spans and no click action.
        if (TextUtils.isEmpty(highlightText)) return new SpannableString(text);

        // Only the first occurrence is used; for example, text "tap here now" with highlight
        // "here" gives start 4 and end 8.
        int start = text.indexOf(highlightText);
        int end = start + highlightText.length();
        SpannableString spannableString = new SpannableString(text);

        // Type 1 opens the order trigger dialog, and any other value opens the order list dialog.
        // Clicks are ignored when the adapter is not hosted by a live ChatActivity.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if (chatActivity == null || chatActivity.isFinishing()) return;
                if (type == 1) {
                    chatActivity.showOrderTriggerDialog();
                } else {
                    chatViewModel.orderListType = 2;
                    chatActivity.loadUserOrders();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the clickable range in the paint's link colour and removes the default
                // underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // INCLUSIVE_EXCLUSIVE means text inserted at the start of the range joins the span, while
        // text inserted at its end does not.
        spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // color must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise parseColor
        // throws IllegalArgumentException.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor(color));
        spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Reveals the solved and attitude questions after a score is picked. When the card is the last
     * item, the activity scrolls to the bottom so that the grown card stays in view.
     */
    public void showEvaluationQuestions(EvaluateViewHolder holder, int position) {
        holder.evaluationGroup.setVisibility(View.VISIBLE);
        if (position == messages.size() - 1 && activity instanceof ChatActivity) {
            if (chatActivity == null || chatActivity.isFinishing()) return;
            chatActivity.scrollToBottom();
        }
    }

    /**
     * Peer avatar for the current session's team. Without a URL it shows the index-based
     * background and an initial controlled by avatarHelper; with a URL the parent class binds it.
     */
    @Override
    public void bindAvatar(ImageView avatarView, TextView avatarText, int position) {
        // Reads the team of the current session, not of the message at position; position is used
        // only when the call is passed to the parent.
        if (TextUtils.isEmpty(viewModel.session.getServerSession().getTeam().getAvatarUrl())) {
            avatarView.setVisibility(View.GONE);
            avatarText.setVisibility(View.VISIBLE);
            avatarText.setBackgroundResource(AvatarBackgroundProvider.getInstance().getBackgroundRes(viewModel.session.getServerSession().getTeam().getAvatarIndex()));
            // The initial is shown only when isShowTimestamp is true for the team. Otherwise only
            // the coloured background is shown.
            avatarText.setText(avatarHelper.isShowTimestamp(viewModel.session.getServerSession().getTeam().getTeamId()) ? ChatUtils.safeSubstring(viewModel.sessionKey, 0, 1) : "");
        } else {
            super.bindAvatar(avatarView, avatarText, position);
        }
    }

    /**
     * Team avatar for the payment card. Without a URL it shows the text form at once; with a URL
     * it loads the image, and on a failed load it changes to the text form with a per-team
     * background from sessionClickListener.
     */
    public void bindTeamAvatar(final ImageView avatarView, final TextView avatarText, int position) {
        String url = viewModel.session.getServerSession().getTeam().getAvatarUrl();
        if (TextUtils.isEmpty(url)) {
            avatarView.setVisibility(View.GONE);
            avatarText.setVisibility(View.VISIBLE);
            avatarText.setBackgroundResource(AvatarBackgroundProvider.getInstance().getBackgroundRes(viewModel.session.getServerSession().getTeam().getAvatarIndex()));
            avatarText.setText(SessionManager.getInstance().sessionClickListener.isShowTimestamp(viewModel.session.getServerSession().getTeam().getTeamId()) ? ChatUtils.safeSubstring(viewModel.sessionKey, 0, 1) : "");
        } else {
            avatarView.setVisibility(View.VISIBLE);
            avatarText.setVisibility(View.GONE);
            String id = viewModel.session.getServerSession().getTeam().getTeamId();
            // isHidden selects the loader: the plain loadImage when false and loadTransformedImage
            // when true; both callbacks handle failure the same way.
            if (!SessionManager.getInstance().sessionClickListener.isHidden(id)) {
                ImageLoader.loadImage(url, avatarView, new ImageLoader.LoadCallback() {
                    @Override
                    public void onFailed() {
                        // Failure is handled after the fact: the image view is hidden and the text
                        // initial shown, using getNameBackground rather than the index-based
                        // background of the no-URL case.
                        avatarView.setVisibility(View.GONE);
                        avatarText.setVisibility(View.VISIBLE);
                        avatarText.setBackground(SessionManager.getInstance().sessionClickListener.getNameBackground(viewModel.session.getServerSession().getTeam().getTeamId()));
                        avatarText.setText(SessionManager.getInstance().sessionClickListener.isShowTimestamp(viewModel.session.getServerSession().getTeam().getTeamId()) ? ChatUtils.safeSubstring(viewModel.sessionKey, 0, 1) : "");
                    }
                });
            } else {
                ImageLoader.loadTransformedImage(avatarView, url, new ImageLoader.LoadCallback() {
                    @Override
                    public void onFailed() {
                        avatarView.setVisibility(View.GONE);
                        avatarText.setVisibility(View.VISIBLE);
                        avatarText.setBackground(SessionManager.getInstance().sessionClickListener.getNameBackground(viewModel.session.getServerSession().getTeam().getTeamId()));
                        avatarText.setText(SessionManager.getInstance().sessionClickListener.isShowTimestamp(viewModel.session.getServerSession().getTeam().getTeamId()) ? ChatUtils.safeSubstring(viewModel.sessionKey, 0, 1) : "");
                    }
                });
            }
        }
    }

    /**
     * Opens the comment dialog for an evaluation card; the card at position changes to state 2
     * only when the server accepts the comment.
     */
    public void showLeaveMessageDialog(final TriggerEvaluateBean bean, final int position) {
        LeaveMessageDialog leaveMessageDialog = new LeaveMessageDialog(activity,
                new LeaveMessageDialog.OnSubmitListener() {
                    @Override
                    public void onSubmit(String msg) {
                        submitComment(bean, msg, position);
                    }
                });
        leaveMessageDialog.show();
    }

    /**
     * Stores the message's local state through ChatkitCore without waiting. Success only writes a
     * log line, and a failed or null response is ignored, so the map in this adapter is what the
     * list shows.
     */
    public void updateLocalState(long appMsgId, long localState) {
        new SingleShotObserver<Imcore.AppUpdateMessageLocalStateResponse>(
                ChatkitCore.getInstance().appUpdateMessageLocalState(appMsgId, localState), null) {
            @Override
            public void onChanged(@Nullable Imcore.AppUpdateMessageLocalStateResponse response) {
                super.onChanged(response);
                if (response == null) return;
                // A non-Ok status does nothing here, and the screen still shows the new state
                // because callers update evaluationStates themselves.
                if (response.getStatus().getCode() == Imcore.StatusCode.Ok) {
                    Logger.info("ChatMsgAdapter", "消息本地state更新成功");
                }
            }
        };
    }

    /**
     * Turns the holder's selections into a rating request and sends it through the transparent
     * proxy under the name EvalCustomerServiceRequest. A valid reply moves the card to state 1
     * both in storage and in evaluationStates and redraws it; an invalid reply or a non-Ok status
     * shows a toast instead.
     */
    public void submitEvaluation(TriggerEvaluateBean bean, final int position, final EvaluateViewHolder holder) {
        // Score is 5, 3 or 1 for satisfied, ordinary or unsatisfied, checked in that order, with 5
        // as the default.
        int score = 5;
        if (holder.satisfiedBtn.isSelected()) {
            score = 5;
        } else if (holder.ordinaryBtn.isSelected()) {
            score = 3;
        } else if (holder.unsatisfiedBtn.isSelected()) {
            score = 1;
        }

        // 0 means no answer, 1 means solved and 2 means unsolved.
        int resolve = 0;
        if (holder.solvedBtn.isSelected()) {
            resolve = 1;
        } else if (holder.unsolvedBtn.isSelected()) {
            resolve = 2;
        }

        // 0 means no answer, 1 means a good attitude and 2 means a bad one. For example, ordinary
        // with unsolved and good sends score 3, resolve 2 and satisfaction 1.
        int satisfaction = 0;
        if (holder.goodBtn.isSelected()) {
            satisfaction = 1;
        } else if (holder.badBtn.isSelected()) {
            satisfaction = 2;
        }
        // The customer-service id and session id come from the evaluation bean; the user id is the
        // static current user id of SessionManager.
        Chat.EvalCustomerServiceRequest request = Chat.EvalCustomerServiceRequest.newBuilder()
                .setCustomerServiceId(bean.customer_user_id)
                .setUserId(SessionManager.currentUserId)
                .setSessionId(bean.customer_session_id)
                .setScore(score)
                .setResolve(resolve)
                .setSatisfaction(satisfaction)
                .build();
        // The request body is the serialized protobuf, and the reply body is parsed below as
        // EvalCustomerServiceResponse.
        new SingleShotObserver<Imcore.TransparentProxyResponse>(
                ChatkitCore.getInstance()
                        .transparentProxy("EvalCustomerServiceRequest", request.toByteArray(), 0), null) {
            @Override
            public void onChanged(@Nullable Imcore.TransparentProxyResponse response) {
                super.onChanged(response);
                if (response == null) return;
                if (response.getStatus().getCode() == Imcore.StatusCode.Ok) {
                    try {
                        Chat.EvalCustomerServiceResponse evalResponse = Chat.EvalCustomerServiceResponse.parseFrom(response.getBody());
                        // An Ok transport status is not enough; the card changes only when the
                        // parsed reply is valid, and its message is shown as a toast otherwise.
                        if (evalResponse.getValid()) {
                            // 将消息的localState更新为已评价, 并刷新
                            updateLocalState(messages.get(position).appMessage.getId(), 1L);
                            // The id is read from position in the reply callback, so the same
                            // index must still point to this card when the reply arrives.
                            evaluationStates.put(messages.get(position).appMessage.getId(), 1L);
                            // Rebinding reads the new state 1 and swaps the rating form for the
                            // rated view.
                            notifyItemChanged(position);
                        } else {
                            ToastUtils.showToast(activity, evalResponse.getMessage());
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showToast(activity, response.getStatus().getMsg());
                }
            }
        };
    }

    /**
     * Sends the user's comment for the evaluation's session under the name EvalCommentRequest. On
     * a valid reply it shows a success toast, stores and records state 2, and redraws the card.
     */
    public void submitComment(TriggerEvaluateBean bean, String comment, final int position) {
        Chat.EvalCommentRequest request = Chat.EvalCommentRequest.newBuilder()
                .setSessionId(bean.customer_session_id)
                .setComment(comment)
                .build();
        // The reply is parsed as the same response type as the rating, and valid is checked the
        // same way.
        new SingleShotObserver<Imcore.TransparentProxyResponse>(
                ChatkitCore.getInstance().transparentProxy("EvalCommentRequest", request.toByteArray(), 0), null) {
            @Override
            public void onChanged(@Nullable Imcore.TransparentProxyResponse response) {
                super.onChanged(response);
                if (response == null) return;
                if (response.getStatus().getCode() == Imcore.StatusCode.Ok) {
                    try {
                        Chat.EvalCustomerServiceResponse evalResponse = Chat.EvalCustomerServiceResponse.parseFrom(response.getBody());
                        if (evalResponse.getValid()) {
                            ToastUtils.showToast(activity, R.string.evaluate_success);
                            // State 2 swaps the leave-message prompt for the done layout when the
                            // card is rebound.
                            updateLocalState(messages.get(position).appMessage.getId(), 2L);
                            evaluationStates.put(messages.get(position).appMessage.getId(), 2L);
                            notifyItemChanged(position);
                        } else {
                            ToastUtils.showToast(activity, evalResponse.getMessage());
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showToast(activity, response.getStatus().getMsg());
                }
            }
        };
    }
}
