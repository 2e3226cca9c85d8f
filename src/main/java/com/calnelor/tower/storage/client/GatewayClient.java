/*
 * Fetches an access token from a gateway by posting the configured clientId and secret as JSON,
 * and caches it in memory for fifteen minutes so repeated getToken calls reuse it. The constructor
 * rejects blank credentials when the bean is created. getToken checks the cached Token, and only
 * when it is missing or expired does it take the instance lock, check again, and call
 * queryTokenFromGateway. The reply is mapped into TokenBody, whose code must equal "1" before its
 * data is used as the token.
 */
package com.calnelor.tower.storage.client;

import java.util.HashMap;
import java.util.Map;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 描述: 获取网关token
 */
@Component
public class GatewayClient {

    private final static Logger logger = LoggerFactory.getLogger(GatewayClient.class);

    private String gateWayDomain;

    private String clientId;

    private String secret;

    /**
     * The single cache shared by all callers; its fields are overwritten in place, so the
     * reference itself never changes.
     */
    private final Token token = new Token();

    @Autowired
    public GatewayClient(@Value("${tower.gateway.domain:http://paas-t.gateway.example}") String gateWayDomain,
                         @Value("${tower.gateway.clientId}") String clientId,
                         @Value("${tower.gateway.secret}") String secret) {
        // Blank credentials fail here, so the bean cannot be created at all rather than failing on
        // the first token request.
        if (!StringUtils.hasText(clientId) || !StringUtils.hasText(secret)) {
            throw new IllegalArgumentException("网关秘钥不能为空, 请确认clientId跟secret已配置!");
        }
        this.gateWayDomain = gateWayDomain;
        this.clientId = clientId;
        this.secret = secret;
    }

    public final String GET_TOKEN_PATH = "/api/client/login";


    public String getToken() {
        // The unlocked check lets callers skip the lock while a valid token is cached; the second
        // check inside the lock stops threads that queued behind a refresh from each calling the
        // gateway again.
        if (!token.hasToken()) {
            synchronized (this) {
                if (!token.hasToken()) {
                    String tokenStr = queryTokenFromGateway();
                    token.setToken(tokenStr);
                    //设置过期时间
                    token.setExpireTime(DateTime.now().plusMinutes(15).getMillis());
                }
            }
        }
        // The token is read again after the lock; its fields are volatile, so this sees the latest
        // token, which may have just expired.
        return token.getToken();
    }

    /**
     * Any failure, including a non-2xx status, a code other than "1" or a network error, is logged
     * and rethrown wrapped in a RuntimeException, so getToken throws and the cached token is left
     * unchanged.
     */
    private String queryTokenFromGateway() {
        try {
            // Serialized as the JSON body with exactly the two keys clientId and secret.
            Map<String, Object> params = new HashMap<>(4);
            params.put("clientId", clientId);
            params.put("secret", secret);
            HttpResponse<TokenBody> httpResponse = Unirest.post(gateWayDomain + GET_TOKEN_PATH)
                    .header("Content-Type", "application/json")
                    .body(params)
                    .asObject(TokenBody.class);
            logger.info("调用网关获取token, url = {}, clientId = {}", gateWayDomain + GET_TOKEN_PATH, clientId);
            // isSuccess is true only for 2xx statuses.
            if (!httpResponse.isSuccess()) {
                throw new RuntimeException("调用网关获取token失败, msg = " + httpResponse.getBody().toString());
            }
            TokenBody tokenBody = httpResponse.getBody();
            // A 2xx status alone is not enough; the body's own code must also signal success.
            if (isFail(tokenBody)) {
                throw new RuntimeException("调用网关获取token失败, msg = " + httpResponse.getBody().toString());
            }
            return tokenBody.getData();
        } catch (Exception e) {
            logger.error("调用网关失败", e);
            throw new RuntimeException(e);
        }
    }

    private boolean isFail(final TokenBody tokenBody) {
        // Putting the literal first makes a null code count as a failure instead of throwing.
        return !"1".equals(tokenBody.getCode());
    }

    /**
     * Holds the token and its expiry in epoch milliseconds.
     */
    class Token {

        private volatile String token;

        private volatile long expireTime;

        String getToken() {
            return token;
        }

        void setToken(String token) {
            this.token = token;
        }

        void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        boolean hasToken() {
            // True only when the text is nonblank and now is strictly before expireTime; the
            // initial expireTime of 0 makes a new instance report no token.
            return StringUtils.hasText(token) && System.currentTimeMillis() < expireTime;
        }
    }

    /**
     * 获取token请求返回body
     */
    public static class TokenBody {

        private String code;

        private String message;

        private String data;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("TokenBody{");
            sb.append("code='").append(code).append('\'');
            sb.append(", message='").append(message).append('\'');
            sb.append(", data='").append(data).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }



    public static class AA {
        private String a;

        public void setA(String a) {
            this.a = a;
        }
    }

}
