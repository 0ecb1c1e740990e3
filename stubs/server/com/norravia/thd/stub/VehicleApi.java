/*
 * Part of the stand-in backend (see StubServer): the vehicle, freeze-cabinet and room lists with their
 * devices' current state, and each asset's curves, alarms and GPS points.
 */
package com.norravia.thd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class VehicleApi {

    static void register() {
        StubServer.route("app/getCarCount", VehicleApi::carCount);
        StubServer.route("app/getCarList", r -> list("cars", "devCurrentStateList", r));
        StubServer.route("app/getCabinetList", r -> list("cabinets", "devCurrentStates", r));
        StubServer.route("app/getRoomList", r -> list("rooms", "devCurrentStateList", r));
        String[] kinds = {"cars", "cabinets", "rooms"}, names = {"Car", "Cabinet", "Room"};
        for (int i = 0; i < 3; i++) {
            String kind = kinds[i];
            StubServer.route("app/get" + names[i] + "InfoAlarm", r -> alarms(kind, r));
            StubServer.route("app/get" + names[i] + "InfoChart", r -> chart(kind, r));
        }
        StubServer.route("app/getCarInfoGps", r -> gps("cars", r));
        StubServer.route("app/getCabinetInfoGps", r -> gps("cabinets", r));
    }

    /** The asset of the request's id in the token's group. */
    static JsonObject asset(String kind, StubServer.Req r) {
        JsonObject a = Data.find(kind, "id", r.p("id"));
        if (a == null || !Data.str(a, "groupCode").equals(Data.group(r))) {
            throw new StubServer.Fail(500, "资产不存在");
        }
        return a;
    }

    static List<JsonObject> devices(JsonObject asset) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement n : asset.getAsJsonArray("devNums")) {
            out.add(Data.device(n.getAsString()));
        }
        return out;
    }

    static Object carCount(StubServer.Req r) {
        int devs = 0, inUse = 0;
        List<JsonObject> cars = Data.ofGroup("cars", Data.group(r));
        for (JsonObject c : cars) {
            devs += c.getAsJsonArray("devNums").size();
            inUse += c.get("state").getAsInt() == 2 ? 1 : 0;
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", cars.size());
        o.addProperty("devCount", devs);
        o.addProperty("inUseCount", inUse);
        return o;
    }

    /** The group's assets matching q (name, number, model or a device number) and state, each with its devices' state. */
    static Object list(String kind, String devField, StubServer.Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : Data.ofGroup(kind, Data.group(r))) {
            boolean q = Data.has(r.p("q"), a, "name", "number", "devName");
            JsonArray devs = new JsonArray();
            for (JsonObject d : devices(a)) {
                q |= Data.has(r.p("q"), d, "devNum");
                devs.add(Data.view(d));
            }
            if (q && (r.p("state").isEmpty() || r.p("state").equals(Data.str(a, "state")))) {
                JsonObject o = a.deepCopy();
                o.remove("devNums");
                if (kind.equals("cabinets")) {
                    o.addProperty("id", Data.str(a, "id"));
                }
                o.add(devField, devs);
                rows.add(o);
            }
        }
        return Data.page(rows, r);
    }

    /** One page of the asset's devices' alarms, filtered as Data.alarms does. */
    static Object alarms(String kind, StubServer.Req r) {
        JsonArray devNums = asset(kind, r).getAsJsonArray("devNums");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : Data.alarms(r)) {
            if (devNums.contains(a.get("devNum"))) {
                rows.add(a);
            }
        }
        return Data.page(rows, r);
    }

    /** One series of readings per device in the window, their extremes and the first device's limits. */
    static Object chart(String kind, StubServer.Req r) {
        long from = Math.max(0, Data.time(r.p("startTime"))), to = Data.time(r.p("endTime"));
        double[] ext = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        JsonArray listTemp = new JsonArray();
        JsonObject o = new JsonObject();
        for (JsonObject d : devices(asset(kind, r))) {
            JsonArray series = new JsonArray();
            for (JsonObject x : Data.readings(d, from, to < 0 ? Data.now() : to)) {
                x.addProperty("devName", Data.str(d, "devName"));
                series.add(x);
                for (int k = 0; k < 4; k++) {
                    double v = Data.num(x, k < 2 ? "temp" : "rh");
                    ext[k] = k % 2 == 0 ? Math.min(ext[k], v) : Math.max(ext[k], v);
                }
            }
            listTemp.add(series);
            for (String f : new String[]{"tempHight", "tempLower", "rhHight", "rhLower"}) {
                if (!o.has(f)) {
                    o.addProperty(f, Data.str(d, f));
                }
            }
        }
        String[] names = {"minTemp", "maxTemp", "minRh", "maxRh"};
        for (int k = 0; k < 4; k++) {
            o.addProperty(names[k], ext[0] > ext[1] ? "" : String.format(Locale.US, "%.1f", ext[k]));
        }
        o.add("listTemp", listTemp);
        return o;
    }

    /** The track points of the asset's devices in the window, oldest first. */
    static Object gps(String kind, StubServer.Req r) {
        List<JsonObject> points = new ArrayList<>();
        for (JsonObject d : devices(asset(kind, r))) {
            JsonArray track = d.has("track") ? d.getAsJsonArray("track") : new JsonArray();
            for (int i = 0; i < track.size(); i++) {
                JsonObject t = track.get(i).getAsJsonObject();
                if (Data.between(Data.str(t, "upTime"), r.p("startTime"), r.p("endTime"))) {
                    JsonObject p = new JsonObject();
                    p.addProperty("gpsId", Data.str(d, "devNum") + "-" + i);
                    p.addProperty("gpsDatetime", Data.str(t, "upTime"));
                    p.add("lat", t.get("lat"));
                    p.add("lng", t.get("lng"));
                    points.add(p);
                }
            }
        }
        points.sort((a, b) -> Data.str(a, "gpsDatetime").compareTo(Data.str(b, "gpsDatetime")));
        JsonArray out = new JsonArray();
        points.forEach(out::add);
        return out;
    }
}
