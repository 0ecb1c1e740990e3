/*
 * Part of the stand-in backend (see StubServer): cold-chain orders (stages with their readings), adding
 * and ending them, the order's PDF report, receipt images and their upload, and the delivery orders.
 */
package com.norravia.thd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

class OrderApi {

    static void register() {
        StubServer.route("app/getDevOrderInfoPage", OrderApi::page);
        StubServer.route("app/addDevOrder", OrderApi::add);
        StubServer.route("app/getDeviceByScan", OrderApi::scan);
        StubServer.route("app/devOrderInfo", r -> {
            JsonObject s = Data.find("orders", "id", r.p("id"));
            return order(s == null ? "" : Data.str(s, "orderNo"), Data.group(r), r);
        });
        StubServer.route("app/driver/getOrderInfo", r -> order(r.p("orderNo"), null, r));
        StubServer.route("app/driver/modifyOrderStatus", OrderApi::end);
        StubServer.route("app/orderReportDownloadPdf", OrderApi::report);
        StubServer.route("app/driver/uploadOrderImg", r -> upload(r, "order"));
        StubServer.route("app/driver/uploadDeliveryOrderImg", r -> upload(r, "delivery"));
        StubServer.route("app/driver/imgCatchUpload", OrderApi::orderReceipt);
        StubServer.route("app/driver/getDeliveryOrderInfo", OrderApi::delivery);
        StubServer.route("app/driver/updateDeliveryOrderStatus", OrderApi::deliveryStatus);
        StubServer.route("app/driver/insertDeliveryOrderReceipt", OrderApi::deliveryReceipt);
    }

    /** The group's stages, newest first, whose order number contains the search. */
    static Object page(StubServer.Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : Data.ofGroup("orders", Data.group(r))) {
            if (Data.has(r.p("orderNo"), o, "orderNo") && (r.p("devNum").isEmpty() || devices(o).contains(Data.device(r.p("devNum"))))) {
                rows.add(0, view(o));
            }
        }
        return Data.page(rows, r);
    }

    /** A new stage of an order (a new order when its number is new). */
    static Object add(StubServer.Req r) {
        JsonObject b = r.body.getAsJsonObject();
        for (String k : new String[]{"orderNo", "devNum", "beginTime", "endTime"}) {
            if (Data.str(b, k).trim().isEmpty()) throw new StubServer.Fail(500, k + "不能为空");
        }
        JsonObject dev = Data.device(Data.str(b, "devNum"), Data.group(r));
        if (Data.time(Data.str(b, "endTime")) <= Data.time(Data.str(b, "beginTime"))) throw new StubServer.Fail(500, "到达时间须晚于起运时间");
        int id = 0;
        for (JsonElement o : Data.all("orders")) id = Math.max(id, o.getAsJsonObject().get("id").getAsInt());
        JsonObject o = StubServer.state().getAsJsonObject("defaults").getAsJsonObject("orders").deepCopy();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) o.add(e.getKey(), e.getValue());
        o.addProperty("id", id + 1);
        o.addProperty("devNum", Data.str(dev, "devNum"));
        o.addProperty("groupCode", Data.group(r));
        o.addProperty("inputTime", Data.fmt(Data.now()));
        Data.all("orders").add(o);
        return null;
    }

    /** A scanned code (device number or IMEI) of the group's devices. */
    static Object scan(StubServer.Req r) {
        JsonObject d = Data.device(r.p("q").trim());
        if (d == null || !Data.str(d, "groupCode").equals(Data.group(r))) throw new StubServer.Fail(500, "未找到该设备");
        JsonObject o = new JsonObject();
        o.addProperty("devNum", Data.str(d, "devNum"));
        o.addProperty("imei", Data.str(d, "imei"));
        return o;
    }

    /** The order's stages (of the group, when given), oldest first. */
    static List<JsonObject> stages(String orderNo, String group) {
        List<JsonObject> l = Data.list("orders", o -> Data.str(o, "orderNo").equals(orderNo) && (group == null || Data.str(o, "groupCode").equals(group)));
        l.sort((a, b) -> Data.str(a, "beginTime").compareTo(Data.str(b, "beginTime")));
        if (l.isEmpty()) throw new StubServer.Fail(500, "订单不存在");
        return l;
    }

    /** The order with each stage's readings (interval minutes, 0 all; sort 1 newest first) and its goods. */
    static Object order(String orderNo, String group, StubServer.Req r) {
        JsonArray a = new JsonArray(), goods = new JsonArray();
        for (JsonObject s : stages(orderNo, group)) {
            JsonObject v = view(s);
            List<JsonObject> l = readings(s, r.i("interval", 0));
            if (r.i("sort", 0) == 1) Collections.reverse(l);
            v.add("devDateAndTempVoList", StubServer.GSON.toJsonTree(l));
            a.add(v);
        }
        for (JsonObject g : Data.list("goods", g -> Data.str(g, "orderNo").equals(orderNo))) goods.add(g);
        JsonObject o = new JsonObject();
        o.addProperty("orderNo", orderNo);
        o.add("devOrderAndTempDataVoList", a);
        o.add("tmsGoodsTList", goods);
        return o;
    }

    static JsonObject view(JsonObject s) {
        JsonObject v = s.deepCopy();
        JsonObject names = StubServer.state().getAsJsonObject("names");
        v.addProperty("orderTypeName", names.getAsJsonArray("orderType").get(s.get("orderType").getAsInt()).getAsString());
        v.addProperty("statusName", Data.str(names.getAsJsonObject("orderStatus"), Data.str(s, "status")));
        for (String k : new String[]{"beginTime", "endTime"}) {
            String t = Data.str(s, k);
            v.addProperty(k + "Str", t.length() > 16 ? t.substring(0, 16) : t);
        }
        return v;
    }

    static List<JsonObject> devices(JsonObject stage) {
        List<JsonObject> l = new ArrayList<>();
        for (String k : new String[]{"devNum", "devNum2", "devNum3", "devNum4"}) {
            JsonObject d = Data.device(Data.str(stage, k));
            if (d != null) l.add(d);
        }
        return l;
    }

    /** The stage's readings from its start to its end (or now), one per time with each device's temperature. */
    static List<JsonObject> readings(JsonObject stage, int interval) {
        String end = Data.str(stage, "endTime");
        List<JsonObject> out = new ArrayList<>();
        Data.temps(devices(stage), Data.time(Data.str(stage, "beginTime")), end.isEmpty() ? Data.now() : Data.time(end)).forEach((t, temps) -> {
            if (interval > 0 && Data.time(t) / Data.MINUTE % interval != 0) return;
            JsonObject o = new JsonObject();
            o.addProperty("dateTime", t);
            o.addProperty("temp", String.join(",", temps));
            out.add(o);
        });
        return out;
    }

    /** The recipient ends the listed stages at the given time (stages already ended keep their end). */
    static Object end(StubServer.Req r) {
        long t = Data.time(r.p("endTime"));
        List<JsonObject> l = new ArrayList<>();
        for (String id : r.p("ids").split(",")) {
            JsonObject s = Data.find("orders", "id", id.trim());
            if (s == null) throw new StubServer.Fail(500, "订单不存在");
            if (s.get("status").getAsInt() != 3) l.add(s);
        }
        for (JsonObject s : l) {
            if (t < Data.time(Data.str(s, "beginTime"))) throw new StubServer.Fail(500, "结束时间不能早于起运时间");
        }
        for (JsonObject s : l) {
            s.addProperty("status", 3);
            s.addProperty("endTime", Data.fmt(t));
        }
        return null;
    }

    /** The order's report: its stages and their readings as a PDF; an empty body when there is no such order. */
    static Object report(StubServer.Req r) throws Exception {
        if (Data.find("orders", "orderNo", r.p("orderNo")) == null) return new StubServer.Raw("application/pdf", new byte[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, out);
        doc.open();
        BaseFont cjk = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        Font font = new Font(cjk, 10), head = new Font(cjk, 16, Font.BOLD);
        if ("1".equals(r.p("groupNameFlag")) && !r.p("title").isEmpty()) doc.add(new Paragraph(r.p("title"), head));
        doc.add(new Paragraph("冷链订单温度报告  订单号：" + r.p("orderNo"), head));
        for (JsonObject s : stages(r.p("orderNo"), null)) {
            JsonObject v = view(s);
            StringBuilder devs = new StringBuilder();
            for (JsonObject d : devices(s)) devs.append(Data.str(d, "devNum")).append(' ');
            doc.add(new Paragraph("阶段：" + Data.str(v, "orderTypeName") + "  设备：" + devs + " 起运：" + Data.str(s, "beginTime")
                    + "  到达：" + Data.str(s, "endTime"), font));
            PdfPTable table = new PdfPTable(2);
            table.addCell(new Phrase("时间", font));
            table.addCell(new Phrase("温度(℃)", font));
            for (JsonObject t : readings(s, r.i("interval", 0))) {
                table.addCell(new Phrase(Data.str(t, "dateTime"), font));
                table.addCell(new Phrase(Data.str(t, "temp"), font));
            }
            doc.add(table);
        }
        doc.close();
        return new StubServer.Raw("application/pdf", out.toByteArray());
    }

    /** Stores the image of the multipart field "file" and answers its path. */
    static Object upload(StubServer.Req r, String kind) {
        byte[] f = null;
        int b = r.type.indexOf("boundary=");
        String body = new String(r.bytes, StandardCharsets.ISO_8859_1);
        for (String part : b < 0 ? new String[0] : body.split(Pattern.quote("--" + r.type.substring(b + 9).replace("\"", "")))) {
            int h = part.indexOf("\r\n\r\n");
            if (h > 0 && part.substring(0, h).contains("name=\"file\"") && part.endsWith("\r\n")) {
                f = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        boolean jpeg = f != null && f.length > 3 && (f[0] & 0xFF) == 0xFF && (f[1] & 0xFF) == 0xD8;
        boolean png = f != null && f.length > 8 && f[0] == (byte) 0x89 && f[1] == 'P' && f[2] == 'N' && f[3] == 'G';
        if (!jpeg && !png) throw new StubServer.Fail(500, "请上传图片文件");
        String path = "upload/" + kind + "/" + UUID.randomUUID().toString().replace("-", "") + (png ? ".png" : ".jpg");
        JsonObject u = new JsonObject();
        u.addProperty("path", path);
        u.addProperty("kind", kind);
        u.addProperty("data", Base64.getEncoder().encodeToString(f));
        Data.all("uploads").add(u);
        return path;
    }

    static boolean uploaded(String path, String kind) {
        return !Data.list("uploads", u -> Data.str(u, "path").equals(path) && Data.str(u, "kind").equals(kind)).isEmpty();
    }

    /** Records the uploaded receipt images of a cold-chain order. */
    static Object orderReceipt(StubServer.Req r) {
        JsonObject b = r.body.getAsJsonObject();
        stages(Data.str(b, "orderNo"), null);
        JsonArray paths = b.has("paths") ? b.getAsJsonArray("paths") : new JsonArray();
        if (paths.size() == 0) throw new StubServer.Fail(500, "请上传回单图片");
        for (JsonElement p : paths) {
            if (!uploaded(p.getAsString(), "order")) throw new StubServer.Fail(500, "图片不存在：" + p.getAsString());
        }
        for (JsonElement p : paths) {
            JsonObject o = new JsonObject();
            o.addProperty("id", Data.all("orderReceipts").size() + 1);
            o.addProperty("orderNo", Data.str(b, "orderNo"));
            o.addProperty("inputTime", Data.fmt(Data.now()));
            o.addProperty("receiptName", p.getAsString().substring(p.getAsString().lastIndexOf('/') + 1));
            o.addProperty("receiptPath", p.getAsString());
            Data.all("orderReceipts").add(o);
        }
        return null;
    }

    static JsonObject deliveryOrder(String field, String value) {
        JsonObject o = Data.find("deliveryOrders", field, value);
        if (o == null) throw new StubServer.Fail(500, "配送单不存在");
        return o;
    }

    /** A delivery order by its number, with its device's readings over the delivery. */
    static Object delivery(StubServer.Req r) {
        JsonObject o = deliveryOrder("orderNo", r.p("orderNo")), v = o.deepCopy(), d = Data.device(Data.str(o, "devNum"));
        JsonArray temps = new JsonArray();
        String end = Data.str(o, "endTime");
        for (JsonObject x : d == null ? new ArrayList<JsonObject>() : Data.readings(d, Data.time(Data.str(o, "beginTime")), end.isEmpty() ? Data.now() : Data.time(end))) {
            x.addProperty("devName", Data.str(d, "devName"));
            temps.add(x);
        }
        v.add("devTempDataList", temps);
        return v;
    }

    static Object deliveryStatus(StubServer.Req r) {
        JsonObject b = r.body.getAsJsonObject(), o = deliveryOrder("id", Data.str(b, "orderId"));
        if (o.get("status").getAsInt() == 4) throw new StubServer.Fail(500, "订单已结束");
        o.add("status", b.get("orderStatus"));
        if (b.get("orderStatus").getAsInt() == 4) o.addProperty("endTime", Data.fmt(Data.now()));
        return true;
    }

    static Object deliveryReceipt(StubServer.Req r) {
        JsonObject b = r.body.getAsJsonObject(), o = deliveryOrder("id", Data.str(b, "orderId"));
        for (String k : new String[]{"receiveName", "receivePhone", "receiveTime"}) {
            if (Data.str(b, k).trim().isEmpty()) throw new StubServer.Fail(500, k + "不能为空");
        }
        if (!uploaded(Data.str(b, "receiptPath"), "delivery")) throw new StubServer.Fail(500, "回单图片不存在");
        JsonObject c = b.deepCopy();
        c.addProperty("id", Data.all("deliveryReceipts").size() + 1);
        c.addProperty("orderNo", Data.str(o, "orderNo"));
        c.addProperty("inputTime", Data.fmt(Data.now()));
        Data.all("deliveryReceipts").add(c);
        return true;
    }
}
