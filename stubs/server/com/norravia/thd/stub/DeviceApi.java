/*
 * Part of the stand-in backend (see StubServer): incubators, device status lists, favourites, service
 * expiry, a device's readings, curves, alarms, parameters and track, alarm handling and lock commands.
 */
package com.norravia.thd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DeviceApi {

    static void register() {
        StubServer.route("app/getBoxCount", DeviceApi::boxCount);
        StubServer.route("app/getBoxList", r -> Data.page(boxes(r), r));
        StubServer.route("app/getDevCurrentCount", DeviceApi::devCount);
        StubServer.route("app/getDevCurrentList", r -> Data.page(devices(r, false), r));
        StubServer.route("app/getDevCurrentFocuseList", r -> Data.page(devices(r, true), r));
        StubServer.route("app/addFocuse", r -> focuse(r, true));
        StubServer.route("app/deleteFocuse", r -> focuse(r, false));
        StubServer.route("app/getExpireCount", DeviceApi::expireCount);
        StubServer.route("app/getExpireList", DeviceApi::expireList);
        StubServer.route("app/getDevInfoTempDataDayCount", DeviceApi::dayCount);
        StubServer.route("app/getDevInfoTempDataList", r -> {
            List<JsonObject> rows = readings(r);
            Collections.reverse(rows);
            return Data.page(rows, r);
        });
        StubServer.route("app/getDevInfoTempDataChart", DeviceApi::chart);
        StubServer.route("app/getDevInfoAlarmDataList", r -> Data.page(Data.alarms(r), r));
        StubServer.route("app/getDevAlarmDataList", r -> Data.page(Data.alarms(r), r));
        StubServer.route("app/updateDevAlarmData", DeviceApi::handleAlarm);
        StubServer.route("app/getDevInfo", r -> Data.view(device(r)));
        StubServer.route("app/getUpdateDeviceInfo", r -> Data.view(device(r)));
        StubServer.route("app/stopMonitor", r -> {
            device(r).addProperty("monitorState", 0);
            return null;
        });
        StubServer.route("app/updateDevice", DeviceApi::updateDevice);
        StubServer.route("app/getGPSTrack", DeviceApi::track);
        StubServer.route("app/rjWriteCmdIntoCt2", DeviceApi::lockCommand);
    }

    /** The token group's device of the request's devNum (or imei). */
    static JsonObject device(StubServer.Req r) {
        return Data.device(r.p("devNum").isEmpty() ? r.p("imei") : r.p("devNum"), Data.group(r));
    }

    /** The group's incubators of the asset type matching q (name, number or device), with their first device's latest state. */
    static List<JsonObject> boxes(StubServer.Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : Data.ofGroup("boxes", Data.group(r))) {
            JsonArray nums = b.getAsJsonArray("devNums");
            JsonObject row = nums.size() == 0 ? new JsonObject() : Data.view(Data.device(nums.get(0).getAsString()));
            for (String k : new String[]{"name", "number", "state"}) {
                row.add(k, b.get(k));
            }
            if (Data.has(r.p("q"), row, "name", "number", "devNum", "imei")) {
                out.add(row);
            }
        }
        return out;
    }

    static Object boxCount(StubServer.Req r) {
        List<JsonObject> boxes = boxes(r);
        int devs = 0, inUse = 0;
        for (JsonObject b : boxes) {
            devs += b.has("devNum") ? 1 : 0;
            inUse += b.get("state").getAsInt() == 2 ? 1 : 0;
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", boxes.size());
        o.addProperty("devCount", devs);
        o.addProperty("inUseCount", inUse);
        return o;
    }

    /** The group's devices (lock devices only "fromLock", the user's followed ones only "focuse") matching devNum and monitorState ("1" monitoring, "0" any other). */
    static List<JsonObject> devices(StubServer.Req r, boolean focuse) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : Data.devices(r)) {
            boolean on = d.get("monitorState").getAsInt() == 1, state = r.p("monitorState").isEmpty() || r.p("monitorState").equals(on ? "1" : "0");
            if (state && (!"true".equals(r.p("fromLock")) || d.get("lock").getAsBoolean()) && (!focuse || Data.followed(d, r.i("userId", 0)))
                    && Data.has(r.p("devNum"), d, "devNum", "imei", "devName")) {
                out.add(Data.view(d));
            }
        }
        return out;
    }

    static Object devCount(StubServer.Req r) {
        int[] n = new int[3];
        List<JsonObject> all = devices(r, false);
        for (JsonObject d : all) {
            n[d.get("monitorState").getAsInt() % 3]++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("allCount", all.size());
        o.addProperty("isMonitorCount", n[1]);
        o.addProperty("noMonitorCount", n[0]);
        o.addProperty("breakMonitorCount", n[2]);
        return o;
    }

    static Object focuse(StubServer.Req r, boolean add) {
        JsonArray f = device(r).getAsJsonArray("focuse");
        f.remove(new JsonPrimitive(r.i("userId", 0)));
        if (add) {
            f.add(r.i("userId", 0));
        }
        return null;
    }

    static Object expireCount(StubServer.Req r) {
        int[] n = new int[3];
        for (JsonObject d : Data.devices(r)) {
            n[Data.expiry(d)]++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalCount", n[0] + n[1] + n[2]);
        o.addProperty("expireCount", n[1]);
        o.addProperty("expireSoonCount", n[2]);
        return o;
    }

    /** flag 0 all, 1 expired, 2 expiring within 30 days. */
    static Object expireList(StubServer.Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : Data.devices(r)) {
            if ((r.i("flag", 0) == 0 || Data.expiry(d) == r.i("flag", 0)) && Data.has(r.p("devNum"), d, "devNum", "imei", "devName")) {
                out.add(Data.view(d));
            }
        }
        return Data.page(out, r);
    }

    /** The device's readings in the request's window (all of them when it is empty), oldest first. */
    static List<JsonObject> readings(StubServer.Req r) {
        JsonObject d = device(r);
        long s = Data.time(r.p("startTime")), e = Data.time(r.p("endTime"));
        List<JsonObject> rows = Data.readings(d, s < 0 ? 0 : s, e < 0 ? Long.MAX_VALUE : e);
        for (JsonObject row : rows) {
            row.addProperty("devGroupName", Data.str(d, "devName"));
        }
        return rows;
    }

    static Object dayCount(StubServer.Req r) {
        JsonObject d = device(r), o = new JsonObject();
        for (String k : new String[]{"imei", "devNum", "devName", "monitorState"}) {
            o.add(k, d.get(k));
        }
        o.addProperty("dayCount", readings(r).size());
        o.addProperty("isFocuse", Data.followed(d, r.i("userId", 0)) ? 1 : 0);
        return o;
    }

    static Object chart(StubServer.Req r) {
        JsonObject d = device(r), o = new JsonObject();
        List<JsonObject> rows = readings(r);
        JsonArray list = new JsonArray();
        double[] ext = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        for (JsonObject row : rows) {
            list.add(row);
            double t = Data.num(row, "temp"), h = Data.num(row, "rh");
            ext[0] = list.size() == 1 ? t : Math.max(ext[0], t);
            ext[1] = list.size() == 1 ? t : Math.min(ext[1], t);
            ext[2] = list.size() == 1 ? h : Math.max(ext[2], h);
            ext[3] = list.size() == 1 ? h : Math.min(ext[3], h);
        }
        String[] names = {"maxTemp", "minTemp", "maxRh", "minRh"};
        for (int i = 0; i < 4; i++) {
            o.addProperty(names[i], rows.isEmpty() ? "" : String.valueOf(ext[i]));
        }
        for (String k : new String[]{"tempHight", "tempLower", "rhHight", "rhLower"}) {
            o.add(k, d.get(k));
        }
        o.add("listTemp", list);
        return o;
    }

    /** Sets the state and note of the group's alarms in idStr (ids separated by commas). */
    static Object handleAlarm(StubServer.Req r) {
        if (!r.p("alarmState").equals("已处理") && !r.p("alarmState").equals("未处理")) {
            throw new StubServer.Fail(500, "处理状态无效");
        }
        for (String id : r.p("idStr").split(",")) {
            JsonObject a = Data.find("alarms", "devalarmId", id.trim());
            if (a == null || !Data.str(a, "groupCode").equals(Data.group(r))) {
                throw new StubServer.Fail(500, "报警记录不存在");
            }
            a.addProperty("alarmState", r.p("alarmState"));
            a.addProperty("alarmClqk", r.p("alarmClqk"));
            a.addProperty("alarmCtrlDatetime", Data.fmt(Data.now()));
        }
        return null;
    }

    /** Saves the thresholds, name and cycle of a DeviceArgJson body; lower limits must lie below the upper ones. */
    static Object updateDevice(StubServer.Req r) {
        JsonObject b = r.body.getAsJsonObject();
        JsonObject d = Data.device(Data.str(b, "devNum"), Data.group(r));
        String[] keys = {"tempLower", "tempHight", "rhLower", "rhHight", "batteryLower", "devSendCycle"};
        for (String k : keys) {
            try {
                Double.parseDouble(Data.str(b, k));
            } catch (NumberFormatException e) {
                throw new StubServer.Fail(500, "参数格式错误");
            }
        }
        if (Data.num(b, "tempLower") >= Data.num(b, "tempHight") || Data.num(b, "rhLower") >= Data.num(b, "rhHight")) {
            throw new StubServer.Fail(500, "下限须小于上限");
        }
        for (String k : keys) {
            d.addProperty(k, Data.str(b, k));
        }
        d.addProperty("devName", Data.str(b, "devName"));
        d.addProperty("sendCycle", Data.str(b, "devSendCycle"));
        return null;
    }

    static Object track(StubServer.Req r) {
        JsonObject d = device(r);
        JsonArray out = new JsonArray();
        if (d.has("track")) {
            for (JsonElement p : d.getAsJsonArray("track")) {
                if (Data.between(Data.str(p, "upTime"), r.p("startTime"), r.p("endTime"))) {
                    JsonObject o = p.getAsJsonObject().deepCopy();
                    o.addProperty("devNum", Data.str(d, "devNum"));
                    out.add(o);
                }
            }
        }
        return out;
    }

    /** Records an open (40) or close (41) command for a lock device in the state's "lockCmds". */
    static Object lockCommand(StubServer.Req r) {
        JsonObject d = device(r);
        int cmd = r.i("cmd_value", 0);
        if (!d.get("lock").getAsBoolean() || !Data.str(d, "imei").equals(r.p("imei")) || (cmd != 40 && cmd != 41)) {
            throw new StubServer.Fail(500, "指令无效");
        }
        if (!StubServer.state().has("lockCmds")) {
            StubServer.state().add("lockCmds", new JsonArray());
        }
        JsonObject c = new JsonObject();
        c.addProperty("devNum", Data.str(d, "devNum"));
        c.addProperty("imei", r.p("imei"));
        c.addProperty("cmd_value", cmd);
        c.addProperty("time", Data.fmt(Data.now()));
        StubServer.state().getAsJsonArray("lockCmds").add(c);
        return null;
    }
}
