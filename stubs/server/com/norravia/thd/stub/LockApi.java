/*
 * Part of the stand-in backend (see StubServer): the SMS code that verifies the lock user's phone, and the
 * Bluetooth locks (looked up by MAC, their open/closed reports with place and phone). No login needed.
 */
package com.norravia.thd.stub;

import com.google.gson.JsonObject;

import java.security.SecureRandom;

class LockApi {
    static final SecureRandom RANDOM = new SecureRandom();

    static void register() {
        StubServer.route("app/phoneVerification/getCode", LockApi::getCode);
        StubServer.route("app/phoneVerification/checkCode", LockApi::checkCode);
        StubServer.route("app/RD/getRD300Info", LockApi::lockInfo);
        StubServer.route("app/RD/updateRD300Status", LockApi::updateStatus);
    }

    static JsonObject codes() {
        return StubServer.state().getAsJsonObject("smsCodes");
    }

    /** Issues a six-digit code for a mobile number (eleven digits from 1) and keeps it: state smsCodes[phone]. */
    static Object getCode(StubServer.Req r) {
        if (!r.p("phoneNumber").matches("1\\d{10}")) {
            throw new StubServer.Fail(500, "手机号格式错误");
        }
        codes().addProperty(r.p("phoneNumber"), String.format("%06d", RANDOM.nextInt(1000000)));
        return null;
    }

    /** Accepts only the code issued to that phone, once. */
    static Object checkCode(StubServer.Req r) {
        if (r.p("code").isEmpty() || !Data.str(codes(), r.p("phoneNumber")).equals(r.p("code"))) {
            throw new StubServer.Fail(500, "验证码错误");
        }
        codes().remove(r.p("phoneNumber"));
        return null;
    }

    static JsonObject lock(String field, String value) {
        JsonObject l = Data.find("locks", field, value);
        if (l == null) {
            throw new StubServer.Fail(500, "设备不存在");
        }
        return l;
    }

    /** The lock registered under the MAC (no colons, any case), with its last reported state. */
    static Object lockInfo(StubServer.Req r) {
        return lock("mac", r.p("mac").toUpperCase());
    }

    /** Records the lock's state (moveFlag 1 open, 0 closed), place and phone. */
    static Object updateStatus(StubServer.Req r) {
        if (!r.p("moveFlag").matches("[01]")) {
            throw new StubServer.Fail(500, "状态错误");
        }
        JsonObject l = lock("devNum", r.p("devNum"));
        for (String k : new String[]{"moveFlag", "address", "lat", "lon", "phoneNumber"}) {
            l.addProperty(k, r.p(k));
        }
        l.addProperty("updateTime", Data.fmt(Data.now()));
        return null;
    }
}
