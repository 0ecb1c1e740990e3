/*
 * Part of the stand-in backend (see StubServer): login, password, home counts, alarm counts, device
 * suggestions and the app update with its file.
 */
package com.norravia.thd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class CoreApi {

    static void register() {
        StubServer.route("app/login", CoreApi::login);
        StubServer.route("app/modifyPassword", CoreApi::modifyPassword);
        StubServer.route("app/getHomePageInfo", CoreApi::homePageInfo);
        StubServer.route("app/getDevAlarmDataCount", CoreApi::alarmCount);
        StubServer.route("app/getDevList", CoreApi::devList);
        StubServer.route("app/getAppUpdate", CoreApi::appUpdate);
        StubServer.route("app/getAppUpdate/", CoreApi::appFile);
        StubServer.route("app/getAppPrintCommonInfo", CoreApi::printCommonInfo);
        StubServer.route("app/getAppPrintCommonInfoUserByInfoId/", CoreApi::printPersons);
    }

    /** The group's companies by type: 1 forwarding, 2 receive, 3 delivery (shared by print and orders). */
    static Object printCommonInfo(StubServer.Req r) {
        JsonObject o = new JsonObject();
        String[] names = {"forwarding", "receive", "delivery"};
        for (int type = 1; type <= 3; type++) {
            JsonArray a = new JsonArray();
            for (JsonObject c : Data.ofGroup("printInfo", Data.group(r))) {
                if (c.get("type").getAsInt() == type) a.add(c);
            }
            o.add(names[type - 1], a);
        }
        return o;
    }

    /** The persons of one company (its printInfo id in the path). */
    static Object printPersons(StubServer.Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject p : Data.list("printPersons", p -> Data.str(p, "infoId").equals(r.suffix))) a.add(p);
        return a;
    }

    static Object login(StubServer.Req r) {
        JsonObject u = Data.find("users", "userName", r.p("userName"));
        if (u == null || !Data.str(u, "passWord").equals(r.p("passWord"))) {
            throw new StubServer.Fail(500, "用户名或密码错误");
        }
        JsonObject o = u.deepCopy();
        o.remove("passWord");
        o.addProperty("groupName", Data.str(Data.find("groups", "groupCode", Data.str(u, "groupCode")), "groupName"));
        o.addProperty("token", StubServer.issueToken(u.get("userId").getAsInt()));
        return o;
    }

    static Object modifyPassword(StubServer.Req r) {
        JsonObject u = Data.user(r);
        if (!Data.str(u, "userName").equals(r.p("userName")) || !Data.str(u, "passWord").equals(r.p("passWord"))) {
            throw new StubServer.Fail(500, "原密码错误");
        }
        if (r.p("newPassWord").trim().isEmpty()) {
            throw new StubServer.Fail(500, "新密码不能为空");
        }
        u.addProperty("passWord", r.p("newPassWord"));
        StubServer.dropTokens(u.get("userId").getAsInt());
        return null;
    }

    static Object homePageInfo(StubServer.Req r) {
        String g = Data.group(r);
        int userId = Data.user(r).get("userId").getAsInt(), expired = 0, soon = 0, locks = 0, followed = 0;
        List<JsonObject> devices = Data.devices(r);
        for (JsonObject d : devices) {
            int e = Data.expiry(d);
            expired += e == 1 ? 1 : 0;
            soon += e == 2 ? 1 : 0;
            locks += d.get("lock").getAsBoolean() ? 1 : 0;
            followed += Data.followed(d, userId) ? 1 : 0;
        }
        JsonObject o = new JsonObject();
        String[] kinds = {"boxes", "cars", "cabinets", "rooms"}, counts = {"boxCount", "carCount", "cabinetCount", "roomCount"};
        for (int i = 0; i < kinds.length; i++) {
            int n = Data.ofGroup(kinds[i], g).size();
            o.addProperty(counts[i], n == 0 ? -1 : n);
        }
        o.addProperty("devCount", devices.size());
        o.addProperty("orderCount", Data.ofGroup("orders", g).size());
        o.addProperty("expireCount", expired);
        o.addProperty("expireSoonCount", soon);
        o.addProperty("lockCount", locks);
        o.addProperty("focuseCount", followed);
        return o;
    }

    static Object alarmCount(StubServer.Req r) {
        int t = 0, sht = 0;
        List<JsonObject> alarms = Data.alarms(r);
        for (JsonObject a : alarms) {
            t += "T".equals(Data.str(a, "alarmType")) ? 1 : 0;
            sht += "SHT".equals(Data.str(a, "alarmType")) ? 1 : 0;
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalCount", alarms.size());
        o.addProperty("tcount", t);
        o.addProperty("shtCount", sht);
        return o;
    }

    static Object devList(StubServer.Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject d : Data.devices(r)) {
            if ((!"true".equals(r.p("fromLock")) || d.get("lock").getAsBoolean()) && Data.has(r.p("q"), d, "devNum", "imei", "devName")) {
                out.add(Data.view(d));
            }
        }
        return out;
    }

    static Object appUpdate(StubServer.Req r) {
        JsonObject v = StubServer.state().getAsJsonObject("version").deepCopy();
        v.addProperty("url", "http://" + r.header("Host") + "/app/getAppUpdate/" + Data.str(v, "file"));
        return v;
    }

    /** The update's file: a small zip holding the version info. */
    static Object appFile(StubServer.Req r) throws IOException {
        JsonObject v = StubServer.state().getAsJsonObject("version");
        if (!r.suffix.equals(Data.str(v, "file"))) {
            throw new StubServer.Fail(404, "文件不存在");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("version.json"));
            z.write(v.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new StubServer.Raw("application/vnd.android.package-archive", b.toByteArray());
    }
}
