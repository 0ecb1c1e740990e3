/*
 * Part of the stand-in backend (see StubServer): helpers every area's handlers share over the seed's data:
 * times, the token's user and group, filters, paging, devices with their generated readings and alarms.
 */
package com.norravia.thd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

class Data {
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    static final long MINUTE = 60000, DAY = 1440 * MINUTE;

    /** Wall-clock time (new Date(): not Robolectric's clock). */
    static long now() {
        return new Date().getTime();
    }

    static String fmt(long ms) {
        return TIME.format(new Date(ms));
    }

    /** "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; -1 when empty or not a time. */
    static long time(String s) {
        String[] forms = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String f : forms) {
            try {
                return new SimpleDateFormat(f, Locale.US).parse(s.trim()).getTime();
            } catch (ParseException | NullPointerException e) {
                // next form
            }
        }
        return -1;
    }

    /** Fills each array's objects from "defaults", turns "@-3d" / "@90m" / "@2h" into times from now, derives the alarms. */
    static JsonObject load(JsonObject seed) {
        for (Map.Entry<String, JsonElement> d : seed.getAsJsonObject("defaults").entrySet()) {
            for (JsonElement e : seed.getAsJsonArray(d.getKey())) {
                for (Map.Entry<String, JsonElement> f : d.getValue().getAsJsonObject().entrySet()) {
                    if (!e.getAsJsonObject().has(f.getKey())) {
                        e.getAsJsonObject().add(f.getKey(), f.getValue().deepCopy());
                    }
                }
            }
        }
        times(seed);
        JsonArray alarms = new JsonArray();
        for (JsonElement d : seed.getAsJsonArray("devices")) {
            boolean[] was = new boolean[2];
            for (JsonObject r : readings(d.getAsJsonObject(), 0, StubServer.loaded)) {
                for (int k = 0; k < 2; k++) {
                    boolean over = r.get(k == 0 ? "isOverTemp" : "isOverRh").getAsInt() > 0;
                    if (over && !was[k]) {
                        alarms.add(alarm(d.getAsJsonObject(), r, k == 0));
                    }
                    was[k] = over;
                }
            }
        }
        List<JsonElement> sorted = new ArrayList<>();
        alarms.forEach(sorted::add);
        sorted.sort((a, b) -> str(b, "alarmSendDatetime").compareTo(str(a, "alarmSendDatetime")));
        JsonArray ids = new JsonArray();
        for (JsonElement a : sorted) {
            a.getAsJsonObject().addProperty("devalarmId", ids.size() + 1);
            ids.add(a);
        }
        seed.add("alarms", ids);
        return seed;
    }

    static JsonElement times(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                m.setValue(times(m.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, times(a.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsString().matches("@-?\\d+[mhd]")) {
            String s = e.getAsString();
            long unit = s.endsWith("m") ? MINUTE : s.endsWith("h") ? 60 * MINUTE : DAY;
            return new JsonPrimitive(fmt(StubServer.loaded + Long.parseLong(s.substring(1, s.length() - 1)) * unit));
        }
        return e;
    }

    static JsonObject alarm(JsonObject dev, JsonObject r, boolean temp) {
        String hl = temp ? "temp" : "rh", unit = temp ? "℃" : "%RH", value = str(r, temp ? "temp" : "rh");
        boolean high = Double.parseDouble(value) > num(dev, hl + "Hight");
        JsonObject a = new JsonObject();
        for (String k : new String[]{"devNum", "devName", "imei", "groupCode"}) {
            a.addProperty(k, str(dev, k));
        }
        a.addProperty("alarmType", temp ? "T" : "SHT");
        a.addProperty("threshold", (temp ? "温度" : "湿度") + (high ? "上限" : "下限") + str(dev, hl + (high ? "Hight" : "Lower")) + unit);
        a.addProperty("value", value + unit);
        a.addProperty("alarmSendDatetime", str(r, "devTempDateTime"));
        JsonObject x = excursion(dev.getAsJsonObject("read"), time(str(r, "devTempDateTime")));
        boolean handled = x != null && x.has("handled");
        a.addProperty("alarmState", handled ? "已处理" : "未处理");
        a.addProperty("alarmClqk", handled ? str(x, "handled") : "");
        a.addProperty("alarmCtrlDatetime", handled ? fmt(time(str(r, "devTempDateTime")) + 10 * MINUTE) : "");
        return a;
    }

    static JsonArray all(String kind) {
        return StubServer.state().getAsJsonArray(kind);
    }

    static List<JsonObject> list(String kind, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : all(kind)) {
            if (keep.test(e.getAsJsonObject())) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The objects of a kind ("devices", "boxes", "orders"…) that belong to a group. */
    static List<JsonObject> ofGroup(String kind, String groupCode) {
        return list(kind, o -> str(o, "groupCode").equals(groupCode));
    }

    static JsonObject find(String kind, String field, String value) {
        List<JsonObject> l = list(kind, o -> str(o, field).equals(value));
        return l.isEmpty() ? null : l.get(0);
    }

    /** The device of that number or IMEI in the group (any group when null), else the answer 设备不存在. */
    static JsonObject device(String numOrImei, String group) {
        JsonObject d = device(numOrImei);
        if (d == null || group != null && !str(d, "groupCode").equals(group)) {
            throw new StubServer.Fail(500, "设备不存在");
        }
        return d;
    }

    /** A device by its number or IMEI, of any group. */
    static JsonObject device(String numOrImei) {
        JsonObject d = find("devices", "devNum", numOrImei);
        return d != null ? d : find("devices", "imei", numOrImei);
    }

    /** The user of the request's live token, or null. */
    static JsonObject user(StubServer.Req r) {
        Integer id = StubServer.userId(r);
        return id == null ? null : find("users", "userId", String.valueOf(id));
    }

    /** The group of the token's user: the only group whose data the request sees. */
    static String group(StubServer.Req r) {
        JsonObject u = user(r);
        return u == null ? "" : str(u, "groupCode");
    }

    static List<JsonObject> devices(StubServer.Req r) {
        return ofGroup("devices", group(r));
    }

    /** q empty, or contained in one of the fields. */
    static boolean has(String q, JsonObject o, String... fields) {
        boolean in = q.trim().isEmpty();
        for (String f : fields) {
            in |= str(o, f).toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT));
        }
        return in;
    }

    /** The time lies in [start, end]; an empty bound is open. */
    static boolean between(String time, String start, String end) {
        long t = time(time), s = time(start), e = time(end);
        return t >= 0 && (s < 0 || t >= s) && (e < 0 || t <= e);
    }

    /** One page (1-based pageNum in "offset", size in "limit", as the app sends them) in the shape the beans read. */
    static JsonObject page(List<? extends JsonElement> rows, StubServer.Req r) {
        int size = Math.max(1, r.i("limit", 10)), num = Math.max(1, r.i("offset", 1));
        JsonArray list = new JsonArray();
        for (int i = (num - 1) * size; i < Math.min(rows.size(), num * size); i++) {
            list.add(rows.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("pageNum", num);
        o.addProperty("pageSize", size);
        o.addProperty("total", rows.size());
        o.addProperty("pages", (rows.size() + size - 1) / size);
        o.add("list", list);
        return o;
    }

    /** 1 expired, 2 expiring within 30 days, 0 neither. */
    static int expiry(JsonObject dev) {
        long end = time(str(dev, "endDate")), now = now();
        return end < now ? 1 : end <= now + 30 * DAY ? 2 : 0;
    }

    static boolean followed(JsonObject dev, int userId) {
        return dev.has("focuse") && dev.getAsJsonArray("focuse").contains(new JsonPrimitive(userId));
    }

    /** The device as the app reads it: seed fields, group name and the latest reading, without the spec. */
    static JsonObject view(JsonObject dev) {
        JsonObject v = dev.deepCopy();
        for (String k : new String[]{"read", "track", "focuse", "lock"}) {
            v.remove(k);
        }
        JsonObject g = find("groups", "groupCode", str(dev, "groupCode"));
        v.addProperty("groupName", g == null ? "" : str(g, "groupName"));
        JsonObject s = dev.getAsJsonObject("read");
        long end = Math.min(now(), StubServer.loaded - (long) num(s, "stop") * MINUTE);
        List<JsonObject> r = readings(dev, end - (long) num(s, "every") * MINUTE, end);
        if (!r.isEmpty()) {
            JsonObject last = r.get(r.size() - 1);
            v.addProperty("currentTempdata", str(last, "temp"));
            v.addProperty("currentRhdata", str(last, "rh"));
            v.addProperty("lastReportTime", str(last, "devTempDateTime"));
            v.addProperty("lastRhReportTime", str(last, "devTempDateTime"));
            v.add("isOverTemp", last.get("isOverTemp"));
            v.add("isOverRh", last.get("isOverRh"));
        }
        return v;
    }

    /**
     * The device's readings between two times (ms), oldest first, generated from its "read" spec: every N
     * minutes over the last "hours" before the load (and on until now unless it "stop"ped N minutes before
     * the load), a daily wave around temp/rh, and the "exc"ursions (ago, len minutes; t, rh added).
     */
    static List<JsonObject> readings(JsonObject dev, long from, long to) {
        JsonObject s = dev.getAsJsonObject("read");
        long step = (long) num(s, "every") * MINUTE;
        from = Math.max(from, StubServer.loaded - (long) num(s, "hours") * 60 * MINUTE);
        to = Math.min(to, Math.min(now(), StubServer.loaded - (long) num(s, "stop") * MINUTE));
        List<JsonObject> out = new ArrayList<>();
        for (long t = (from + step - 1) / step * step; t <= to; t += step) {
            double day = 2 * Math.PI * (t % DAY) / DAY;
            double noise = (Math.floorMod(t / MINUTE * 7919 + str(dev, "devNum").hashCode(), 21) - 10) / 50.0;
            double temp = num(s, "temp") + num(s, "tAmp") * Math.sin(day) + noise, rh = num(s, "rh") + num(s, "rhAmp") * Math.cos(day) - noise;
            JsonObject x = excursion(s, t);
            if (x != null) {
                temp += num(x, "t");
                rh += num(x, "rh");
            }
            temp = Math.round(temp * 10) / 10.0;
            rh = Math.round(rh * 10) / 10.0;
            JsonObject r = new JsonObject();
            r.addProperty("devNum", str(dev, "devNum"));
            r.addProperty("imei", str(dev, "imei"));
            r.addProperty("devTempDateTime", fmt(t));
            r.addProperty("temp", String.format(Locale.US, "%.1f", temp));
            r.addProperty("rh", String.format(Locale.US, "%.1f", rh));
            r.addProperty("isOverTemp", temp > num(dev, "tempHight") || temp < num(dev, "tempLower") ? 1 : 0);
            r.addProperty("isOverRh", rh > num(dev, "rhHight") || rh < num(dev, "rhLower") ? 1 : 0);
            out.add(r);
        }
        return out;
    }

    /** Per reading time, oldest first, each device's temperature ("null" where one has no reading then). */
    static TreeMap<String, String[]> temps(List<JsonObject> devs, long from, long to) {
        TreeMap<String, String[]> rows = new TreeMap<>();
        for (int k = 0; k < devs.size(); k++) {
            for (JsonObject x : readings(devs.get(k), from, to)) {
                rows.computeIfAbsent(str(x, "devTempDateTime"), t -> {
                    String[] temps = new String[devs.size()];
                    Arrays.fill(temps, "null");
                    return temps;
                })[k] = str(x, "temp");
            }
        }
        return rows;
    }

    static JsonObject excursion(JsonObject spec, long t) {
        if (spec.has("exc")) {
            for (JsonElement e : spec.getAsJsonArray("exc")) {
                long start = StubServer.loaded - (long) num(e.getAsJsonObject(), "ago") * MINUTE;
                if (t >= start && t < start + (long) num(e.getAsJsonObject(), "len") * MINUTE) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The token group's alarms that match the request's devNum, imei, devName, q, alarmState, alarmType and time window. */
    static List<JsonObject> alarms(StubServer.Req r) {
        String g = group(r);
        return list("alarms", a -> str(a, "groupCode").equals(g)
                && (r.p("devNum").isEmpty() || str(a, "devNum").equals(r.p("devNum")))
                && (r.p("imei").isEmpty() || str(a, "imei").equals(r.p("imei")))
                && has(r.p("devName"), a, "devName") && has(r.p("q"), a, "devNum", "devName", "imei")
                && (r.p("alarmState").isEmpty() || str(a, "alarmState").equals(r.p("alarmState")))
                && (r.p("alarmType").isEmpty() || str(a, "alarmType").equals(r.p("alarmType")))
                && between(str(a, "alarmSendDatetime"), r.p("startTime"), r.p("endTime")));
    }

    static String str(JsonElement o, String k) {
        JsonElement v = o.getAsJsonObject().get(k);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    static double num(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
