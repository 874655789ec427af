/*
 * An immutable success flag, message and optional payload, which fastjson writes in that key
 * order.
 */
package cn.torrelix.bluetooth.model;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * 返回给js的结果：{"success":…,"msg":"…","data":…}，data为空时不输出
 */
@JSONType(orders = {"success", "msg", "data"})
public class Result {
    private final boolean success;
    private final String msg;
    private final Object data;

    // Leaves data null, so the serialized result has no data key.
    public Result(boolean success, String msg) {
        this(success, msg, null);
    }

    public Result(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
