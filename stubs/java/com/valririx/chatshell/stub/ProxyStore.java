/*
 * Stands in for the chat service behind the IM core's transparent proxy: ImServer hands each
 * transparent_proxy request here, which decodes the chat.Chat request named by its method and
 * answers from the data a test puts in (user config, orders, content cards and templates) and
 * keeps the evaluations it receives.
 */
package com.valririx.chatshell.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.Chat;

public final class ProxyStore {
    private static final int DEFAULT_PAGE_SIZE = 10;

    private final Map<String, Chat.GetUserConfigResponse> userConfigs = new HashMap<>();
    private final Map<String, List<Chat.AppUserOrder>> orders = new HashMap<>();
    private final Map<String, List<Chat.ExtractMoneyOrder>> extractMoneyOrders = new HashMap<>();
    private final Map<String, Chat.ContentBigCard> bigCards = new HashMap<>();
    private final Map<String, Chat.ContentTemplateResponse> templates = new HashMap<>();
    private final Map<String, Chat.EvalCustomerServiceRequest> evaluations = new HashMap<>();
    private final Map<String, String> comments = new HashMap<>();

    /** The config answered to GetUserConfigRequest for userId; its status is set to Ok. */
    public synchronized void putUserConfig(String userId, Chat.GetUserConfigResponse config) {
        userConfigs.put(userId, config.toBuilder().setStatus(ok()).build());
    }

    public synchronized void addOrder(String userId, Chat.AppUserOrder order) {
        listOf(orders, userId).add(order);
    }

    public synchronized void addExtractMoneyOrder(String userId, Chat.ExtractMoneyOrder order) {
        listOf(extractMoneyOrders, userId).add(order);
    }

    public synchronized void putBigCard(String merchantId, int contentTypeId, Chat.ContentBigCard card) {
        bigCards.put(merchantId + "/" + contentTypeId, card);
    }

    public synchronized void putTemplate(String templateId, Chat.ContentTemplateResponse template) {
        templates.put(templateId, template);
    }

    /** The evaluation received for a session, or null. */
    public synchronized Chat.EvalCustomerServiceRequest evaluation(String sessionId) {
        return evaluations.get(sessionId);
    }

    /** The comment received for a session, or null. */
    public synchronized String comment(String sessionId) {
        return comments.get(sessionId);
    }

    /**
     * Answers one proxied request: the encoded chat.Chat response, or null when the method is not
     * one the service offers.
     */
    synchronized ByteString answer(String method, ByteString body) throws InvalidProtocolBufferException {
        MessageLite response;
        switch (method) {
            case "GetUserConfigRequest": {
                Chat.GetUserConfigRequest request = Chat.GetUserConfigRequest.parseFrom(body);
                Chat.GetUserConfigResponse config = userConfigs.get(request.getUserId());
                response = config != null ? config
                        : Chat.GetUserConfigResponse.newBuilder().setStatus(fail("no config for this user")).build();
                break;
            }
            case "AppUserOrderListRequest": {
                Chat.AppUserOrderListRequest request = Chat.AppUserOrderListRequest.parseFrom(body);
                response = Chat.AppUserOrderListResponse.newBuilder().setStatus(ok())
                        .addAllOrderList(page(orders.get(request.getUserId()), request.getPage(), request.getSize()))
                        .build();
                break;
            }
            case "AppUserExtractMoneyListRequest": {
                Chat.AppUserExtractMoneyListRequest request = Chat.AppUserExtractMoneyListRequest.parseFrom(body);
                response = Chat.AppUserExtractMoneyListResponse.newBuilder().setStatus(ok())
                        .addAllOrderList(page(extractMoneyOrders.get(request.getUserId()), request.getPage(), request.getSize()))
                        .build();
                break;
            }
            case "GetPaymentBigCardRequest": {
                Chat.GetContentBigCardRequest request = Chat.GetContentBigCardRequest.parseFrom(body);
                Chat.ContentBigCard card = bigCards.get(request.getMerchantId() + "/" + request.getContentTypeId());
                response = card != null
                        ? Chat.GetContentBigCardResponse.newBuilder().setStatus(ok()).setBigCard(card).build()
                        : Chat.GetContentBigCardResponse.newBuilder().setStatus(fail("no such card")).build();
                break;
            }
            case "DownloadPaymentTemplateRequest": {
                Chat.DownloadContentTemplateRequest request = Chat.DownloadContentTemplateRequest.parseFrom(body);
                Chat.ContentTemplateResponse template = templates.get(request.getId());
                response = template != null
                        ? Chat.DownloadContentTemplateResponse.newBuilder().setStatus(ok())
                                .setTemplate(template.toByteString()).build()
                        : Chat.DownloadContentTemplateResponse.newBuilder().setStatus(fail("no such template")).build();
                break;
            }
            case "EvalCustomerServiceRequest": {
                Chat.EvalCustomerServiceRequest request = Chat.EvalCustomerServiceRequest.parseFrom(body);
                boolean first = !evaluations.containsKey(request.getSessionId());
                if (first) {
                    evaluations.put(request.getSessionId(), request);
                }
                response = Chat.EvalCustomerServiceResponse.newBuilder().setValid(first)
                        .setMessage(first ? "" : "this session is already evaluated").build();
                break;
            }
            case "EvalCommentRequest": {
                Chat.EvalCommentRequest request = Chat.EvalCommentRequest.parseFrom(body);
                boolean evaluated = evaluations.containsKey(request.getSessionId());
                if (evaluated) {
                    comments.put(request.getSessionId(), request.getComment());
                }
                response = Chat.EvalCustomerServiceResponse.newBuilder().setValid(evaluated)
                        .setMessage(evaluated ? "" : "this session is not evaluated").build();
                break;
            }
            default:
                return null;
        }
        return response.toByteString();
    }

    /** Page numbers start at 0. */
    private static <T> List<T> page(List<T> all, int page, int size) {
        if (all == null) {
            return new ArrayList<>();
        }
        int pageSize = size > 0 ? size : DEFAULT_PAGE_SIZE;
        int from = Math.min(all.size(), Math.max(page, 0) * pageSize);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    private static <T> List<T> listOf(Map<String, List<T>> map, String key) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    private static Chat.Status ok() {
        return Chat.Status.newBuilder().setCode(Chat.StatusCode.Ok).build();
    }

    private static Chat.Status fail(String msg) {
        return Chat.Status.newBuilder().setCode(Chat.StatusCode.Unknown).setMsg(msg).build();
    }
}
