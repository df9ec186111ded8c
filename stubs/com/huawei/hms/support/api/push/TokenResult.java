/*
 * Holds a fixed return code and token; the package-private constructors let only HuaweiPush build
 * one.
 */
package com.huawei.hms.support.api.push;

/**
 * Stand-in for the Huawei HMS token request's result (not served by any registry).
 */
public class TokenResult {

    public static class TokenResp {
        private final int retCode;
        private final String token;

        TokenResp(int retCode, String token) {
            this.retCode = retCode;
            this.token = token;
        }

        public int getRetCode() {
            return retCode;
        }

        public String getToken() {
            return token;
        }
    }

    private final TokenResp tokenRes;

    TokenResult(int retCode, String token) {
        tokenRes = new TokenResp(retCode, token);
    }

    public TokenResp getTokenRes() {
        return tokenRes;
    }
}
