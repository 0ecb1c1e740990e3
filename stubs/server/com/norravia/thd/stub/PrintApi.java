/*
 * Part of the stand-in backend (see StubServer): a device's or vehicle's readings for the receipt, the chart (PNG)
 * and report (PDF) drawn from them, the print count of an order, and the upload of an order to the province.
 */
package com.norravia.thd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

class PrintApi {

    static void register() {
        StubServer.route("app/printTemp", r -> printTemp(r, Data.group(r)));
        StubServer.route("app/driver/driverPrintTemp", r -> printTemp(r, null));
        StubServer.route("app/printTempEchartsImg", PrintApi::chart);
        StubServer.route("app/tempReportDownloadPdf", PrintApi::report);
        StubServer.route("app/carPrintTemp", PrintApi::carPrintTemp);
        StubServer.route("app/showUploadHnypzs", r -> Data.find("groups", "groupCode", Data.group(r)).get("showUploadHnypzs"));
        StubServer.route("app/addDevOrderAndUploadHnypzs", PrintApi::upload);
        StubServer.route("app/printOrderSuccess", PrintApi::printed);
    }

    /** The readings in [start, end], one per interval minutes (0: all), oldest first. */
    static List<JsonObject> readings(JsonObject dev, String start, String end, int interval) {
        long s = Data.time(start), e = Data.time(end), last = Long.MIN_VALUE / 2;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : Data.readings(dev, s < 0 ? 0 : s, e < 0 ? Data.now() : e)) {
            long t = Data.time(Data.str(r, "devTempDateTime"));
            if (t - last >= interval * Data.MINUTE) {
                out.add(r);
                last = t;
            }
        }
        return out;
    }

    static String fmt(double v) {
        return String.format(Locale.US, "%.1f", v);
    }

    static Object printTemp(StubServer.Req r, String group) {
        JsonObject dev = Data.device(r.p("devNum"), group);
        List<JsonObject> rows = readings(dev, r.p("startTime"), r.p("endTime"), r.i("interval", 0));
        JsonObject o = new JsonObject();
        for (String k : new String[]{"devNum", "devName", "imei", "tempLower", "tempHight"}) {
            o.addProperty(k, Data.str(dev, k));
        }
        double max = -Double.MAX_VALUE, min = Double.MAX_VALUE, sum = 0;
        boolean qualified = true;
        JsonArray list = new JsonArray();
        for (JsonObject row : rows) {
            double t = Data.num(row, "temp");
            max = Math.max(max, t);
            min = Math.min(min, t);
            sum += t;
            qualified &= row.get("isOverTemp").getAsInt() == 0;
            for (String k : new String[]{"tempLower", "tempHight", "rhLower", "rhHight", "monitorState"}) {
                row.add(k, dev.get(k));
            }
            list.add(row);
        }
        if (!rows.isEmpty()) {
            o.addProperty("tempMax", fmt(max));
            o.addProperty("tempMin", fmt(min));
            o.addProperty("tempAve", fmt(sum / rows.size()));
            o.addProperty("validStartTime", Data.str(rows.get(0), "devTempDateTime"));
            o.addProperty("validEndTime", Data.str(rows.get(rows.size() - 1), "devTempDateTime"));
        }
        o.addProperty("qualified", qualified);
        JsonObject vo = new JsonObject();
        vo.addProperty("currentTempTitle", "温度");
        vo.addProperty("currentRhTitle", "湿度");
        vo.addProperty("currentTempDataUnit", "℃");
        vo.addProperty("currentRhDataUnit", "%RH");
        o.add("equipViewShowVo", vo);
        o.add("list", r.i("sort", 0) == 1 ? reversed(list) : list);
        return o;
    }

    static JsonArray reversed(JsonArray a) {
        JsonArray out = new JsonArray();
        for (int i = a.size() - 1; i >= 0; i--) out.add(a.get(i));
        return out;
    }

    /** The temperature curve with the two limits: 720 x 400, no text. */
    static Object chart(StubServer.Req r) throws Exception {
        JsonObject dev = Data.device(r.p("devNo"));
        List<JsonObject> rows = dev == null ? Collections.emptyList() : readings(dev, r.p("startTime"), r.p("endTime"), 0);
        if (rows.isEmpty()) throw new StubServer.Fail(404, "没有数据");
        double lo = Data.num(dev, "tempLower"), hi = Data.num(dev, "tempHight");
        for (JsonObject row : rows) {
            lo = Math.min(lo, Data.num(row, "temp"));
            hi = Math.max(hi, Data.num(row, "temp"));
        }
        int w = 720, h = 400;
        double top = hi + 1, span = hi - lo + 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(3));
        g.drawLine(20, 10, 20, h - 20);
        g.drawLine(20, h - 20, w - 10, h - 20);
        g.setColor(Color.RED);
        for (String k : new String[]{"tempLower", "tempHight"}) {
            int y = 10 + (int) ((top - Data.num(dev, k)) / span * (h - 30));
            g.drawLine(20, y, w - 10, y);
        }
        g.setColor(Color.BLUE);
        int px = -1, py = -1;
        for (int i = 0; i < rows.size(); i++) {
            int x = 20 + (rows.size() == 1 ? 0 : i * (w - 30) / (rows.size() - 1));
            int y = 10 + (int) ((top - Data.num(rows.get(i), "temp")) / span * (h - 30));
            if (px >= 0) g.drawLine(px, py, x, y);
            px = x;
            py = y;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new StubServer.Raw("image/png", out.toByteArray());
    }

    /** The report of a device's readings as a PDF; an empty body when there is none. */
    static Object report(StubServer.Req r) throws Exception {
        JsonObject dev = Data.device(r.p("devNo"));
        List<JsonObject> rows = dev == null ? Collections.emptyList() : readings(dev, r.p("startTime"), r.p("endTime"), r.i("interval", 0));
        if (rows.isEmpty()) return new StubServer.Raw("application/pdf", new byte[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, out);
        doc.open();
        Font font = new Font(BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED), 10);
        if (r.i("groupNameFlag", 0) == 1) {
            String title = r.p("title").isEmpty() ? Data.str(Data.find("groups", "groupCode", Data.str(dev, "groupCode")), "groupName") : r.p("title");
            doc.add(new Paragraph(title, new Font(font.getBaseFont(), 16)));
        }
        doc.add(new Paragraph("温湿度记录报告", new Font(font.getBaseFont(), 14)));
        doc.add(new Paragraph("设备编号：" + Data.str(dev, "devNum") + "  标识名：" + Data.str(dev, "devName") + "  IMEI：" + Data.str(dev, "imei"), font));
        doc.add(new Paragraph("记录时间：" + Data.str(rows.get(0), "devTempDateTime") + " -- " + Data.str(rows.get(rows.size() - 1), "devTempDateTime")
                + "  温度阈值：" + Data.str(dev, "tempLower") + "℃ -- " + Data.str(dev, "tempHight") + "℃", font));
        PdfPTable table = new PdfPTable(3);
        table.setSpacingBefore(8);
        for (String head : new String[]{"时间", "温度(℃)", "湿度(%RH)"}) table.addCell(new Paragraph(head, font));
        for (JsonObject row : rows) {
            for (String k : new String[]{"devTempDateTime", "temp", "rh"}) table.addCell(new Paragraph(Data.str(row, k), font));
        }
        doc.add(table);
        doc.close();
        return new StubServer.Raw("application/pdf", out.toByteArray());
    }

    /** A vehicle's readings: per time, its devices' temperatures joined by commas ("null" where one has none). */
    static Object carPrintTemp(StubServer.Req r) {
        String group = Data.group(r);
        JsonObject car = Data.find("cars", "id", r.p("id"));
        if (car == null || !Data.str(car, "groupCode").equals(group)) throw new StubServer.Fail(500, "车辆不存在");
        List<JsonObject> devs = new ArrayList<>();
        for (JsonElement num : car.getAsJsonArray("devNums")) devs.add(Data.device(num.getAsString(), group));
        long s = Data.time(r.p("startTime")), end = Data.time(r.p("endTime"));
        JsonArray list = new JsonArray();
        long last = Long.MIN_VALUE / 2;
        for (Map.Entry<String, String[]> e : Data.temps(devs, s < 0 ? 0 : s, end < 0 ? Data.now() : end).entrySet()) {
            long t = Data.time(e.getKey());
            if (t - last < r.i("interval", 0) * Data.MINUTE) continue;
            last = t;
            JsonObject o = new JsonObject();
            o.addProperty("dateTime", e.getKey());
            o.addProperty("temp", String.join(",", e.getValue()));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("devDateAndTempVoList", r.i("sort", 0) == 1 ? reversed(list) : list);
        return o;
    }

    /** Records an order (its stage) from the upload form and answers what the provincial platform took. */
    static Object upload(StubServer.Req r) {
        JsonObject b = r.body == null ? new JsonObject() : r.body.getAsJsonObject();
        String group = Data.group(r);
        Data.device(Data.str(b, "devNum"), group);
        String[][] required = {{"deliveryOrderNo", "发货单号"}, {"forwardingUnit", "发货单位"}, {"receiveCompany", "收货单位"}, {"beginTime", "起运时间"}};
        for (String[] f : required) {
            if (Data.str(b, f[0]).trim().isEmpty()) throw new StubServer.Fail(500, f[1] + "不能为空");
        }
        int id = 0, no = 0;
        for (JsonElement e : Data.all("orders")) {
            id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
            no = Math.max(no, Integer.parseInt(Data.str(e, "orderNo").replaceAll("\\D", "")));
        }
        JsonObject o = b.deepCopy();
        o.addProperty("id", id + 1);
        o.addProperty("orderNo", String.format(Locale.US, "LL%06d", no + 1));
        o.addProperty("groupCode", group);
        o.addProperty("status", 1);
        o.addProperty("category", 1);
        o.addProperty("printTimes", 0);
        o.addProperty("uploadHnypzs", true);
        Data.all("orders").add(o);
        JsonObject answer = new JsonObject();
        answer.add("orderNo", o.get("orderNo"));
        answer.add("deliveryOrderNo", o.get("deliveryOrderNo"));
        return answer;
    }

    /** After a receipt is printed: every stage of the order counts one more print. */
    static Object printed(StubServer.Req r) {
        List<JsonObject> stages = Data.list("orders", o -> Data.str(o, "orderNo").equals(r.p("orderNo")));
        if (stages.isEmpty()) throw new StubServer.Fail(500, "订单不存在");
        for (JsonObject o : stages) o.addProperty("printTimes", o.get("printTimes").getAsInt() + 1);
        JsonObject answer = new JsonObject();
        answer.addProperty("orderNo", r.p("orderNo"));
        answer.add("printTimes", stages.get(0).get("printTimes"));
        return answer;
    }
}
