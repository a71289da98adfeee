/*
 * An immutable event holding an int type and up to three untyped arguments, delivered through
 * EventBus. MainActivity maps the type to a JavaScript function and forwards only the first
 * argument.
 */
package com.pritario.h5game.common;

public final class EventParam {

    private final int type; // 事件类型
    private final Object args; // 参数1(用于存储不同类型的数据)
    private final Object args2; // 参数2(用于存储不同类型的数据)
    private final Object args3; // 参数3(用于存储不同类型的数据)

    /**
     * The shorter constructors fill the unused argument slots with null.
     */
    public EventParam(int type, Object args) {
        this.type = type;
        this.args = args;
        this.args2 = null;
        this.args3 = null;
    }

    public EventParam(int type, Object args, Object args2) {
        this.type = type;
        this.args = args;
        this.args2 = args2;
        this.args3 = null;
    }

    public EventParam(int type, Object args, Object args2, Object args3) {
        this.type = type;
        this.args = args;
        this.args2 = args2;
        this.args3 = args3;
    }

    public int getType() {
        return type;
    }

    public Object getArgs() {
        return args;
    }

    public Object getArgs2() {
        return args2;
    }

    public Object getArgs3() {
        return args3;
    }

    // 事件类型，以 BASE 为基准依次递增，用于事件的分发
    public interface EventType {
        /**
         * Types run consecutively from BASE + 1 (10001) to BASE + 9 (10009) and are used as
         * SparseArray keys. A new type needs a unique value and an entry in MainActivity's table
         * before it can reach JS.
         */
        int BASE = 10000;
        int ToJsLoginSucc = BASE + 1; // 根渠道登录成功
        int ToJsLoginFail = BASE + 2; // 根渠道登录失败
        int ToJsLogout = BASE + 3; // 根渠道登出
        int ToJsIdentification = BASE + 4; // 实名认证结果
        int ToJsPayResult = BASE + 5; //支付结果
        int ToJsExitGame = BASE + 6; //退出游戏
        int ToJsExitInGame = BASE + 7; //退出游戏
        int ToJsIsSupportAccountSwitch = BASE + 8; //判断渠道是否支持切换账号
        int ToJsChannelCallback = BASE + 9; //渠道侧回调

    }
}
