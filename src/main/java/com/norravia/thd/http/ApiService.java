/*
 * Declares the backend's HTTP endpoints as Retrofit methods, each returning an RxJava Observable
 * of a BaseInfo wrapper typed to the data that endpoint sends back. HttpHelper.getApi builds the
 * implementation over the shared OkHttp client, so every relative path here resolves against
 * Urls.BASE_URL. The Gson converter decodes responses and encodes @Body objects. Each call runs
 * its request when the Observable is subscribed. Query and form values passed as null are left out
 * of the request, while primitive int parameters are always sent. The endpoints cover login,
 * device lists and counts, alarm and temperature records, vehicle, cabinet and room details,
 * orders, printing, favourites and expiry records.
 */
package com.norravia.thd.http;

import com.norravia.thd.bean.AddOrderBean;
import com.norravia.thd.bean.DeviceArgJson;
import com.norravia.thd.bean.MedicineReceiptFormModel;
import com.norravia.thd.bean.OrderReplyImageBean;
import com.norravia.thd.http.info.AppPrintCommonInfo;
import com.norravia.thd.http.info.AppVersionInfo;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.CarBJInfo;
import com.norravia.thd.http.info.CarCountInfo;
import com.norravia.thd.http.info.CarGpsInfo;
import com.norravia.thd.http.info.CarListInfo;
import com.norravia.thd.http.info.CarQXInfo;
import com.norravia.thd.http.info.DevListInfo;
import com.norravia.thd.http.info.DevStatusListInfo;
import com.norravia.thd.http.info.DeviceArgInfo;
import com.norravia.thd.http.info.DeviceScanResultInfo;
import com.norravia.thd.http.info.DeviceStatusCountInfo;
import com.norravia.thd.http.info.DeviceTrackInfo;
import com.norravia.thd.http.info.ExpireCountInfo;
import com.norravia.thd.http.info.ExpireListInfo;
import com.norravia.thd.http.info.FreezeCabinetBJInfo;
import com.norravia.thd.http.info.FreezeCabinetGpsInfo;
import com.norravia.thd.http.info.FreezeCabinetLisInfo;
import com.norravia.thd.http.info.FreezeCabinetQXInfo;
import com.norravia.thd.http.info.HomeCountInfo;
import com.norravia.thd.http.info.IncubatorCountInfo;
import com.norravia.thd.http.info.IncubatorListInfo;
import com.norravia.thd.http.info.LoginInfo;
import com.norravia.thd.http.info.MedicineExpressOrderInfo;
import com.norravia.thd.http.info.OrderDescInfo;
import com.norravia.thd.http.info.OrderListInfo;
import com.norravia.thd.http.info.OrderReplyImageInfo;
import com.norravia.thd.http.info.PageInfo;
import com.norravia.thd.http.info.PrintBaseInfo;
import com.norravia.thd.http.info.PrintCompanyInfo;
import com.norravia.thd.http.info.PrintDataInfo;
import com.norravia.thd.http.info.PrintWSDInfo;
import com.norravia.thd.http.info.RD300Info;
import com.norravia.thd.http.info.RecordBJCountInfo;
import com.norravia.thd.http.info.RecordBJListInfo;
import com.norravia.thd.http.info.RecordCSInfo;
import com.norravia.thd.http.info.RecordQXTInfo;
import com.norravia.thd.http.info.RecordWDCountInfo;
import com.norravia.thd.http.info.RecordWDListInfo;
import com.norravia.thd.http.info.RoomBJInfo;
import com.norravia.thd.http.info.RoomListInfo;
import com.norravia.thd.http.info.RoomQXInfo;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Parameters bind by position in the method signature, not by name. Many list methods take both
 * limit and offset as int, and their order differs between methods. Swapping them at a call site
 * still compiles but sends the wrong paging values, so check each signature before calling.
 */
public interface ApiService {

    /**
     * 获取注册验证码
     */
    @FormUrlEncoded
    @POST("app/phoneVerification/getCode")
    Observable<BaseInfo<HashMap>> getCode(
            @Field("phoneNumber") String phoneNumber);


    /**
     * 校验注册验证码
     */
    @FormUrlEncoded
    @POST("app/phoneVerification/checkCode")
    Observable<BaseInfo<String>> checkCode(
            @Field("phoneNumber") String phoneNumber,
            @Field("code") String code);


    /**
     * 登录
     */
    @FormUrlEncoded
    @POST("app/login")
    Observable<BaseInfo<LoginInfo>> login(
            @Field("userName") String userName,
            @Field("passWord") String passWord
    );

    /**
     * 修改密码
     */
    @FormUrlEncoded
    @POST("app/modifyPassword")
    Observable<BaseInfo<HashMap>> modifyPassword(
            @Field("userName") String userName,
            @Field("passWord") String passWord,
            @Field("newPassWord") String newPassWord
    );


    /**
     * 首页数量信息
     */
    @GET("app/getHomePageInfo")
    Observable<BaseInfo<HomeCountInfo>> getHomePageInfo(
            @Query("groupCode") String groupCode
    );

    /**
     * 获取版本更新
     */
    @GET("app/getAppUpdate")
    Observable<BaseInfo<AppVersionInfo>> getAppUpdate();

    /**
     * 查询配置列表
     */
    @GET("app/getDevList")
    Observable<BaseInfo<List<DevListInfo>>> getDevList(
            @Query("groupCode") String groupCode
    );

    /**
     * 查询配置列表
     */
    @GET("app/getDevList")
    Observable<BaseInfo<List<DevListInfo>>> getDevList(
            @Query("groupCode") String groupCode,
            @Query("q") String q
    );

    /**
     * 查询配置列表
     */
    @GET("app/getDevList")
    Observable<BaseInfo<List<DevListInfo>>> getDevList(
            @Query("groupCode") String groupCode,
            @Query("q") String q,
            @Query("fromLock") Boolean fromLock
    );

    /**
     * 获取实时列表
     */
    @GET("app/getDevCurrentList")
    Observable<BaseInfo<DevStatusListInfo>> getDevCurrentList(
            @Query("groupCode") String groupCode,
            @Query("devNum") String devNum,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("monitorState") String monitorState,
            @Query("fromLock") Boolean fromLock
    );

    /**
     * 获取实时列表-数量信息
     */
    @GET("app/getDevCurrentCount")
    Observable<BaseInfo<DeviceStatusCountInfo>> getDevCurrentCount(
            @Query("groupCode") String groupCode,
            @Query("fromLock") Boolean fromLock
    );

    /**
     * Here offset comes before limit, the reverse of getCarList. assetType is a primitive int, so
     * it is always sent, while q and state drop out of the URL when null.
     */
    @GET("app/getCabinetList")
    Observable<BaseInfo<FreezeCabinetLisInfo>> getCabinetList(
            @Query("assetType") int assetType,
            @Query("groupCode") String groupCode,
            @Query("q") String q,
            @Query("state") String state,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    /**
     * The order is limit, then offset, then q. With getCabinetList, offset comes first, so copying
     * a call between the two silently swaps the page size and the start index.
     */
    @GET("app/getCarList")
    Observable<BaseInfo<CarListInfo>> getCarList(
            @Query("assetType") int assetType,
            @Query("groupCode") String groupCode,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("q") String q
    );

    /**
     * assetType is a boxed Integer here, unlike the int used by the other list calls, so passing
     * null leaves it out of the query. The result is a generic PageInfo of RoomListInfo rather
     * than a dedicated list type.
     */
    @GET("app/getRoomList")
    Observable<BaseInfo<PageInfo<RoomListInfo>>> getRoomList(
            @Query("assetType") Integer assetType,
            @Query("groupCode") String groupCode,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("q") String q
    );

    /**
     * Takes the same assetType, groupCode and q filters as getBoxList but no paging values, and
     * returns IncubatorCountInfo instead of a page.
     */
    @GET("app/getBoxCount")
    Observable<BaseInfo<IncubatorCountInfo>> getBoxCount(
            @Query("assetType") int assetType,
            @Query("groupCode") String groupCode,
            @Query("q") String q
    );

    /**
     * The filters come first, then limit, then offset. With the same assetType, groupCode and q
     * values, this page lines up with the totals from getBoxCount.
     */
    @GET("app/getBoxList")
    Observable<BaseInfo<IncubatorListInfo>> getBoxList(
            @Query("assetType") int assetType,
            @Query("groupCode") String groupCode,
            @Query("q") String q,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Has the same shape as getDevCurrentList, but adds a required int userId and has no fromLock.
     * addFocuse and deleteFocuse take the same devNum and userId pair.
     */
    @GET("app/getDevCurrentFocuseList")
    Observable<BaseInfo<DevStatusListInfo>> getDevCurrentFocuseList(
            @Query("groupCode") String groupCode,
            @Query("userId") int userId,
            @Query("devNum") String devNum,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("monitorState") String monitorState
    );

    /**
     * Retrofit takes the URL from the annotation, not the method name, so this method calls
     * app/getDevAlarmDataCount. The device is picked by devName, devNum and imei, and any of these
     * left null is omitted.
     */
    @GET("app/getDevAlarmDataCount")
    Observable<BaseInfo<RecordBJCountInfo>> getDevInfoAlarmDataCount(
            @Query("devName") String devName,
            @Query("devNum") String devNum,
            @Query("imei") String imei,
            @Query("groupCode") String groupCode,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );

    /**
     * Takes ten values in a fixed order. alarmClqk and idStr match the parameters of
     * updateDevAlarmData. startTime and endTime are sent as the caller formats them, only
     * URL-encoded.
     */
    @GET("app/getDevAlarmDataList")
    Observable<BaseInfo<RecordBJListInfo>> getDevAlarmDataList(
            @Query("alarmState") String alarmState,
            @Query("alarmType") String alarmType,
            @Query("alarmClqk") String alarmClqk,
            @Query("idStr") String idStr,
            @Query("q") String q,
            @Query("groupCode") String groupCode,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Per-device variant of getDevAlarmDataList. It takes the device as devName, devNum and imei
     * instead of the q and idStr filters, and returns the same RecordBJListInfo.
     */
    @GET("app/getDevInfoAlarmDataList")
    Observable<BaseInfo<RecordBJListInfo>> getDevInfoAlarmDataList(
            @Query("alarmState") String alarmState,
            @Query("alarmType") String alarmType,
            @Query("devName") String devName,
            @Query("devNum") String devNum,
            @Query("imei") String imei,
            @Query("groupCode") String groupCode,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * @param alarmClqk : 处理意见，单个变量
     * @param alarmState : 处理状态，单个变量
     * @param alarmType : 报警类型，单个变量
     * @param groupCode : 账号
     * @param idStr : 批量处理的id号，多个用逗号分开
     */
    @GET("app/updateDevAlarmData")
    Observable<BaseInfo<HashMap>> updateDevAlarmData(
            @Query("alarmClqk") String alarmClqk,
            @Query("alarmState") String alarmState,
            @Query("alarmType") String alarmType,
            @Query("groupCode") String groupCode,
            @Query("idStr") String idStr
    );

    /**
     * Uses the same six parameters in the same order as getDevInfoTempDataChart and
     * getDevInfoAlarmDataCount, so one set of values can drive all three requests.
     */
    @GET("app/getDevInfo")
    Observable<BaseInfo<RecordCSInfo>> getDevInfo(
            @Query("devName") String devName,
            @Query("devNum") String devNum,
            @Query("imei") String imei,
            @Query("groupCode") String groupCode,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );

    /**
     * Takes the same device and time-range parameters as getDevInfo and returns chart data as
     * RecordQXTInfo.
     */
    @GET("app/getDevInfoTempDataChart")
    Observable<BaseInfo<RecordQXTInfo>> getDevInfoTempDataChart(
            @Query("devName") String devName,
            @Query("devNum") String devNum,
            @Query("imei") String imei,
            @Query("groupCode") String groupCode,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );

    /**
     * Same as the getDevInfo parameters plus a trailing int userId. Because it is primitive,
     * userId is always sent, even as 0.
     */
    @GET("app/getDevInfoTempDataDayCount")
    Observable<BaseInfo<RecordWDCountInfo>> getDevInfoTempDataDayCount(
            @Query("devName") String devName,
            @Query("devNum") String devNum,
            @Query("imei") String imei,
            @Query("groupCode") String groupCode,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime,
            @Query("userId") int userId
    );

    /**
     * Unlike its siblings, it takes no devName. limit comes before offset, after the time range.
     */
    @GET("app/getDevInfoTempDataList")
    Observable<BaseInfo<RecordWDListInfo>> getDevInfoTempDataList(
            @Query("devNum") String devNum,
            @Query("imei") String imei,
            @Query("groupCode") String groupCode,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Car, cabinet and room alarm queries all use the order id, groupCode, alarmState, alarmType,
     * limit, offset, startTime, endTime. They differ only in path and result type.
     */
    @GET("app/getCarInfoAlarm")
    Observable<BaseInfo<CarBJInfo>> getCarInfoAlarm(
            @Query("id") int id,
            @Query("groupCode") String groupCode,
            @Query("alarmState") String alarmState,
            @Query("alarmType") String alarmType,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );

    /**
     * Needs only the int id and a time range. No groupCode is sent.
     */
    @GET("app/getCarInfoChart")
    Observable<BaseInfo<CarQXInfo>> getCarInfoChart(
            @Query("id") int id,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );

    /**
     * Returns the points as a plain List inside BaseInfo, with no paging values or paged wrapper.
     */
    @GET("app/getCarInfoGps")
    Observable<BaseInfo<List<CarGpsInfo>>> getCarInfoGps(
            @Query("id") int id,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );

    /**
     * assetType is always sent. groupCode is dropped from the URL when null.
     */
    @GET("app/getCarCount")
    Observable<BaseInfo<CarCountInfo>> getCarCount(
            @Query("assetType") int assetType,
            @Query("groupCode") String groupCode
    );

    /**
     * Mirrors getCarInfoAlarm parameter for parameter against the cabinet path, and returns
     * FreezeCabinetBJInfo.
     */
    @GET("app/getCabinetInfoAlarm")
    Observable<BaseInfo<FreezeCabinetBJInfo>> getCabinetInfoAlarm(
            @Query("id") int id,
            @Query("groupCode") String groupCode,
            @Query("alarmState") String alarmState,
            @Query("alarmType") String alarmType,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );

    /**
     * Same id and time-range arguments as getCarInfoChart, decoded into FreezeCabinetQXInfo.
     */
    @GET("app/getCabinetInfoChart")
    Observable<BaseInfo<FreezeCabinetQXInfo>> getCabinetInfoChart(
            @Query("id") int id,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );

    /**
     * Like getCarInfoGps, the points come back as a bare List inside BaseInfo.
     */
    @GET("app/getCabinetInfoGps")
    Observable<BaseInfo<List<FreezeCabinetGpsInfo>>> getCabinetInfoGps(
            @Query("id") int id,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );

    /**
     * Same eight-parameter order as the car and cabinet alarm queries, decoded into RoomBJInfo.
     */
    @GET("app/getRoomInfoAlarm")
    Observable<BaseInfo<RoomBJInfo>> getRoomInfoAlarm(
            @Query("id") int id,
            @Query("groupCode") String groupCode,
            @Query("alarmState") String alarmState,
            @Query("alarmType") String alarmType,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );

    /**
     * Takes only the room id and a time range, like the car and cabinet chart calls.
     */
    @GET("app/getRoomInfoChart")
    Observable<BaseInfo<RoomQXInfo>> getRoomInfoChart(
            @Query("id") int id,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );
    /**
     * The Gson converter serializes AddOrderBean as the JSON request body. These headers mark both
     * the request and the expected reply as JSON.
     */
    @Headers({"Content-Type: application/json","Accept: application/json"})
    @POST("app/addDevOrder")
    Observable<BaseInfo<HashMap>> addDevOrderInfo(@Body AddOrderBean mAddOrderBean);

    /**
     * id, interval and sort are all primitive ints, so each one is always sent. There are no
     * nullable filters.
     */
    @GET("app/devOrderInfo")
    Observable<BaseInfo<OrderDescInfo>> devOrderInfo(
        @Query("id") int id,
        @Query("interval") int interval,
        @Query("sort") int sort
    );

    /**
     * devNum, groupCode and orderNo each act as an optional filter, omitted when null. limit and
     * offset are always sent.
     */
    @GET("app/getDevOrderInfoPage")
    Observable<BaseInfo<OrderListInfo>> getDevOrderInfoPage(
        @Query("devNum") String devNum,
        @Query("groupCode") String groupCode,
        @Query("orderNo") String orderNo,
        @Query("limit") int limit,
        @Query("offset") int offset
    );

    /**
     * 仓库打印获取企业名称
     * @param operationId 操作人id(当前登录用户id)
     */
    @GET("app/getAppPrintCommonInfoUserByInfoId/{id}")
    Observable<BaseInfo<List<PrintCompanyInfo>>> getAppPrintCompanyInfo(@Path("id") int operationId);

    /**
     * 仓库打印温湿度信息获取
     * @param devid 设备Id
     * @param sort 时间排序
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param interval 间隔：区别是1还是10
     */
    @GET("app/carPrintTemp")
    Observable<BaseInfo<PrintDataInfo>> carPrintTemp(
        @Query("id") int devid,
        @Query("interval") int interval,
        @Query("startTime") String startTime,
        @Query("endTime") String endTime,
        @Query("sort") int sort
    );

    /**
     * 仓库打印获取
     */
    @GET("app/getAppPrintCommonInfo")
    Observable<BaseInfo<PrintBaseInfo>> getAppPrintCommonInfo();
    /**
     * 仓库打印获取
     */
    @GET("app/getAppPrintCommonInfo")
    Observable<BaseInfo<AppPrintCommonInfo>> getAppPrintCommonInfoWithOrgCodes();

    /**
     * 圆形打印温湿度信息获取
     * @param sort 时间排序
     * @param startTime 开始时间（yyyy-MM-dd HH:mm:ss）
     * @param endTime 结束时间（yyyy-MM-dd HH:mm:ss）
     * @param interval 间隔：区别是1还是10
     */
    @GET("app/driver/driverPrintTemp")
    Observable<BaseInfo<PrintWSDInfo>> driverPrintTemp(
        @Query("devNum") String devNum,
        @Query("startTime") String startTime,
        @Query("endTime") String endTime,
        @Query("interval") int interval,
        @Query("sort") int sort
    );

    /**
     * 通过扫一扫条形码查询设备信息
     * @param code 条形码
     */
    @GET("app/getDeviceByScan")
    Observable<BaseInfo<DeviceScanResultInfo>> getDeviceByScan(@Query("q") String code);

    /**
     * 判断二维码查询到的是否是设备
     */
    @GET("app/driver/driverCheckDev")
    Observable<BaseInfo<HashMap>> driverCheckDev(@Query("devNum") String code);

    /**
     * 获取相应设备渲云机器人最近一条信息
     * @param mac 运送设备号码
     */
    @GET("app/RD/getRD300Info")
    Observable<BaseInfo<RD300Info>> getRD300Info(@Query("mac") String mac);

    /**
     * 生产随车单
     * @param deviceNo 设备编号
     * @param startTime 开始时间
     * @param endTime 停止时间
     * @param interval 间隔：区别是1还是10
     * @param sort 时间排序
     */
    @FormUrlEncoded
    @POST("app/printTemp")
    Observable<BaseInfo<PrintWSDInfo>> printTemp(
            @Field("devNum") String deviceNo,
            @Field("startTime") String startTime,
            @Field("endTime") String endTime,
            @Field("interval") int interval,
            @Field("sort") int sort
    );

    /**
     * 获取订单详情
     * @param orderNo 订单号
     */
    @GET("app/driver/getDeliveryOrderInfo")
    Observable<BaseInfo<MedicineExpressOrderInfo>> getDeliveryOrderInfo(@Query("orderNo") String orderNo);

    /**
     * 发送指令到勾兑表
     */
    @POST("app/rjWriteCmdIntoCt2")
    Observable<BaseInfo<Object>> rjWriteCmdIntoCt2(
            @Query("devNum") String devNum,
            @Query("imei") String imei,
            @Query("cmd_value") int type
    );

    /**
     * 渲云机器人发送定位状态和坐标数据
     * @param address 位置
     * @param lat 纬度
     * @param lon 经度
     * @param phoneNumber 手机号码
     * @param imei 设备号码
     * @param moveFlag 移动状态
     */
    @FormUrlEncoded
    @POST("app/RD/updateRD300Status")
    Observable<BaseInfo<Object>> updateRD300Status(
            @Field("address") String address,
            @Field("lat") String lat,
            @Field("lon") String lon,
            @Field("phoneNumber") String phoneNumber,
            @Field("devNum") String imei,
            @Field("moveFlag") String moveFlag
    );

    /**
     * 重新接单功能
     * @param orderNo 订单编号
     */
    @GET("app/driver/getOrderInfo")
    Observable<BaseInfo<OrderDescInfo>> getOrderInfo(
        @Query("orderNo") String orderNo,
        @Query("interval") int interval,
        @Query("sort") int sort
    );

    /**
     * 获取设备GPS历史信息
     * @param devNum 设备编号
     * @param startTime 开始时间 yyyy-MM-dd HH:mm:ss
     * @param endTime 结束时间 yyyy-MM-dd HH:mm:ss
     */
    @GET("app/getGPSTrack")
    Observable<BaseInfo<List<DeviceTrackInfo>>> getGPSTrack(
            @Query("devNum") String devNum,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime
    );

    /**
     * 获取设备参数
     * @param devNum 设备编号
     */
    @GET("app/getUpdateDeviceInfo")
    Observable<BaseInfo<DeviceArgInfo>> getUpdateDeviceInfo(@Query("devNum") String devNum);

    /**
     * 更新设备参数
     * @param info 信息
     */
    @Headers({"Content-Type: application/json","Accept: application/json"})
    @POST("app/updateDevice")
    Observable<BaseInfo> updateDeviceArg(@Body DeviceArgJson info);

    /**
     * 更新设备状态
     * @param devNum 设备号码
     */
    @FormUrlEncoded
    @POST("app/stopMonitor")
    Observable<BaseInfo<Object>> stopMonitor(
            @Field("devNum") String devNum
    );

    /**
     * 改变订单状态
     * @param endTime 结束时间
     * @param orderNo 订单编号
     */
    @FormUrlEncoded
    @PUT("app/driver/modifyOrderStatus")
    Observable<BaseInfo<OrderDescInfo>> modifyOrderStatus(
            @Field("endTime") String endTime,
            @Field("ids") String orderNo
    );

    /**
     * 到店签字回显
     */
    @FormUrlEncoded
    @POST("app/driver/getDevOrderReceipts")
    Observable<BaseInfo<List<OrderReplyImageInfo>>> getDevOrderReceipts(@Field("orderNo") String orderNo);

    /**
     * 到店签字上传
     * @param replyInfo 到店签字上传
     */
    @POST("app/driver/imgCatchUpload")
    Observable<BaseInfo> imgCatchUpload(@Body OrderReplyImageBean replyInfo);

    /**
     * 药品仓库当前用户添加取货凭证
     * @param info 取货凭证
     */
    @Headers({"Content-Type: application/json","Accept: application/json"})
    @POST("app/driver/insertDeliveryOrderReceipt")
    Observable<BaseInfo<Boolean>> insertDeliveryOrderReceipt(
            @Body MedicineReceiptFormModel info
    );

    /**
     * 轨迹修改配送中状态
     */
    @Headers({"Content-Type: application/json","Accept: application/json"})
    @PUT("app/driver/updateDeliveryOrderStatus")
    Observable<BaseInfo<Boolean>> updateDeliveryOrderStatus(
            @Body MedicineReceiptFormModel info
    );

    /**
     * 判断是否显示省平台
     */
    @POST("app/showUploadHnypzs")
    Observable<BaseInfo<Boolean>> isShowUploadProvinceButton();

    /**
     * 修改扫码状态
     * @param orderNo 订单编号
     */
    @GET("app/printOrderSuccess")
    Observable<BaseInfo<HashMap>> printOrderSuccess(@Query("orderNo") String orderNo);

    /**
     * 收藏
     * @param devNum 设备编号
     * @param userId 用户id
     */
    @GET("app/addFocuse")
    Observable<BaseInfo<HashMap>> addFocuse(
        @Query("devNum") String devNum,
        @Query("userId") int userId
    );

    /**
     * 取消收藏
     * @param devNum 设备编号
     * @param userId 用户id
     */
    @GET("app/deleteFocuse")
    Observable<BaseInfo<HashMap>> deleteFocuse(
        @Query("devNum") String devNum,
        @Query("userId") int userId
    );

    /**
     * 有效期登记查询
     * @param devNum 设备编号
     * @param flag 0当前，1历史
     * @param groupCode 设备所属站点
     * @param offset 分页数据
     * @param limit 分页数据
     */
    @GET("app/getExpireList")
    Observable<BaseInfo<ExpireListInfo>> getExpireList(
        @Query("devNum") String devNum,
        @Query("flag") int flag,
        @Query("groupCode") String groupCode,
        @Query("limit") int limit,
        @Query("offset") int offset
    );

    /**
     * 有效期登记列表总数及过期数
     */
    @GET("app/getExpireCount")
    Observable<BaseInfo<ExpireCountInfo>> getExpireCount(@Query("groupCode") String groupCode);
}
